// Stand-in: a plain replacement for the game class net.minecraft.world.entity.projectile.Projectile, written from the mod's callers.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public abstract class Projectile extends Entity {
    public Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    /** As a thrown projectile's tick: a block on the way of this tick's move is hit, else it moves on. */
    @Override
    public void tick() {
        super.tick();
        Vec3 from = position();
        Vec3 to = from.add(getDeltaMovement());
        HitResult hit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        if (hit.getType() != HitResult.Type.MISS) {
            hitTargetOrDeflect(hit);
        } else {
            setPos(to.x, to.y, to.z);
        }
    }

    protected void hitTargetOrDeflect(HitResult result) {
        onHit(result);
    }

    protected void onHit(HitResult result) {
    }
}
