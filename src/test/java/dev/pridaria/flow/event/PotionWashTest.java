/*
 * Checks that a splash potion bursting on the ground washes blood only from nearby bodies. Two
 * zombies are bloodied ten blocks apart, and a potion is dropped onto stone beside the first.
 * After one tick the potion must be gone, the near zombie clean and the far one still bloody.
 */
package dev.pridaria.flow.event;

import static dev.pridaria.flow.event.Stage.HOST;
import static dev.pridaria.flow.event.Stage.LEVEL;
import static org.junit.jupiter.api.Assertions.*;

import dev.pridaria.flow.registry.ModAttachments;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class PotionWashTest {
    /**
     * Each zombie is hit by another zombie 1.2 blocks away on z, and the assertion makes sure it
     * bled before the wash is tested.
     */
    private static Zombie bloodied(double x) {
        Zombie zombie = Stage.zombie(x, 64, 300.5);
        Stage.hit(zombie, Stage.zombie(x, 64, 301.7), 4F);
        assertFalse(zombie.getData(ModAttachments.BLOOD_STAINS.get()).isEmpty());
        return zombie;
    }

    @Test
    void aSplashPotionBurstingOnTheGroundWashesOnlyTheBodiesNearIt() {
        Zombie near = bloodied(2200.5);
        Zombie far = bloodied(2210.5);
        // The stone under the potion gives it a surface to burst on.
        LEVEL.setBlockAndUpdate(new BlockPos(2201, 63, 300), new Block(SoundType.STONE, MapColor.STONE).defaultBlockState());
        ThrownPotion potion = HOST.ticks.spawn(new ThrownPotion(LEVEL, new ItemStack(Items.POTION)));
        potion.setPos(2201.5, 64.5, 300.5);
        // Falling one block per tick from y 64.5, the potion reaches the stone top at y 64 within
        // the single tick.
        potion.setDeltaMovement(new Vec3(0, -1, 0));
        HOST.ticks.tick(1);
        assertTrue(potion.isRemoved());
        assertTrue(near.getData(ModAttachments.BLOOD_STAINS.get()).isEmpty());
        assertFalse(far.getData(ModAttachments.BLOOD_STAINS.get()).isEmpty());
    }
}
