package dev.pridaria.flow.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import dev.pridaria.flow.StartedHost;
import dev.pridaria.flow.client.scratch.ModelBloodPass;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;
import standin.Host;

/** What the client tests put on the started host: ground, mobs, and what a frame drew. */
public final class ClientWorld {
    public static final Host HOST = StartedHost.get();

    static {
        // The player answered the skin-mask question of an earlier visit, so no screen opens over the tests.
        SkinMasks.prompted();
    }

    private ClientWorld() {
    }

    public static ClientLevel level() {
        return Minecraft.getInstance().level;
    }

    /** minecraft:stone, registered on first use and then given its model by a resource reload, as the game's blocks have theirs. */
    public static synchronized Block stone() {
        boolean known = BuiltInRegistries.BLOCK.getOptional(ResourceLocation.parse("minecraft:stone")).isPresent();
        Block stone = StartedHost.registered(BuiltInRegistries.BLOCK, "minecraft:stone", new Block(SoundType.STONE, MapColor.STONE));
        if (!known) HOST.client.reload();
        return stone;
    }

    /** A square floor of the block, side blocks wide, its top at y + 1. */
    public static void floor(BlockState state, int x, int y, int z, int side) {
        for (int i = 0; i < side; i++) for (int j = 0; j < side; j++) HOST.level.setBlockAndUpdate(new BlockPos(x + i, y, z + j), state);
    }

    public static Zombie zombie(double x, double y, double z) {
        Zombie zombie = HOST.ticks.spawn(new Zombie(StartedHost.zombie(), HOST.level, 20F));
        zombie.setPos(x, y, z);
        return zombie;
    }

    /** A zombie's blow from beside the victim. */
    public static void hit(Zombie victim, float damage) {
        Zombie striker = zombie(victim.getX(), victim.getY(), victim.getZ() - 1);
        HOST.ticks.hurt(victim, HOST.ticks.source("mob_attack", striker, striker, null), damage);
        striker.discard();
    }

    /** The meshes one frame drew. */
    public static List<BufferUploader.Drawn> frame(float partialTick) {
        int before = BufferUploader.DRAWN.size();
        HOST.client.frame(partialTick);
        synchronized (BufferUploader.DRAWN) {
            return new ArrayList<>(BufferUploader.DRAWN.subList(before, BufferUploader.DRAWN.size()));
        }
    }

    public static int vertices(List<BufferUploader.Drawn> drawn) {
        return drawn.stream().mapToInt(each -> each.state().vertexCount()).sum();
    }

    /** A vertex the game's buffer source drew: where it lies, relative to the camera, and its colour. */
    public record BloodVertex(Vec3 at, int red, int green, int blue) {
        public boolean isRed() {
            return red > 2 * green && red > 2 * blue;
        }
    }

    /** The blood-pass vertices (ModelBloodPass.isOverlay batches) among these batches the game's buffer source drew. */
    public static List<BloodVertex> overlay(List<MultiBufferSource.Drawn> batches) {
        return drawn(batches, ModelBloodPass::isOverlay);
    }

    /** The vertices of the batches of these render types among those the game's buffer source drew. */
    public static List<BloodVertex> drawn(List<MultiBufferSource.Drawn> batches, Predicate<RenderType> types) {
        List<BloodVertex> found = new ArrayList<>();
        for (MultiBufferSource.Drawn batch : batches) {
            if (!types.test(batch.type())) continue;
            VertexFormat format = batch.state().format();
            int position = format.getOffset(VertexFormatElement.POSITION);
            int color = format.getOffset(VertexFormatElement.COLOR);
            for (int i = 0; i < batch.state().vertexCount(); i++) {
                int at = i * format.getVertexSize();
                found.add(new BloodVertex(new Vec3(batch.vertices().getFloat(at + position), batch.vertices().getFloat(at + position + 4),
                        batch.vertices().getFloat(at + position + 8)), batch.vertices().get(at + color) & 255,
                        batch.vertices().get(at + color + 1) & 255, batch.vertices().get(at + color + 2) & 255));
            }
        }
        return found;
    }
}
