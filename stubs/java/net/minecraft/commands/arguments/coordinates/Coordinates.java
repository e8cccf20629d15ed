// Stand-in: a plain replacement for the game's Coordinates: three block coordinates, each absolute or relative (~) to the source's position.
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public record Coordinates(int x, int y, int z, boolean relativeX, boolean relativeY, boolean relativeZ) {
    public BlockPos getBlockPos(CommandSourceStack source) {
        Vec3 at = source.getPosition();
        BlockPos origin = BlockPos.containing(at.x, at.y, at.z);
        return new BlockPos(relativeX ? origin.getX() + x : x, relativeY ? origin.getY() + y : y, relativeZ ? origin.getZ() + z : z);
    }
}
