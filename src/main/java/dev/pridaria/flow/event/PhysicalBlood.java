package dev.pridaria.flow.event;

import dev.pridaria.flow.geometry.DropFlight;
import dev.pridaria.flow.geometry.DropPixels;
import dev.pridaria.flow.geometry.SprayPlan;
import dev.pridaria.flow.geometry.SprayReach;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Follows spray drops through the air and finds which nearby entities they land on.
 */
final class PhysicalBlood {

    /** Largest margin of the pool slab around an item entity. */
    static final double MAX_POOL = 0.40;

    /** Height band above an item's bottom in which a drop counts as landing beside it. */
    static final double FOOT_LOW = 0.005;
    static final double FOOT_HIGH = 0.06;

    private PhysicalBlood() {
    }

    /** Whether a blow was ranged, melee, or something else. */
    static SprayPlan.Kind kind(LivingEntity victim, DamageSource source) {
        Entity direct = source.getDirectEntity();
        // Ranged is tested first, so a projectile whose owner is living never counts as melee.
        if (source.is(DamageTypeTags.IS_PROJECTILE) || direct instanceof Projectile || shot(source)) {
            return SprayPlan.Kind.RANGED;
        }
        // Melee: another living entity struck directly.
        if (source.getEntity() instanceof LivingEntity striker && striker != victim
            && direct == striker) {
            return SprayPlan.Kind.MELEE;
        }
        return SprayPlan.Kind.OTHER;
    }

    /** Damage types from the TaCZ gun mod count as shots. */
    private static boolean shot(DamageSource source) {
        return source.typeHolder().unwrapKey()
            .map(key -> "tacz".equals(key.location().getNamespace()))
            .orElse(false);
    }

    /**
     * The way the blow travelled, as a unit vector: a ranged hit's own motion, a melee hit's
     * line from the striker's eye, otherwise from the source position or entity.
     */
    static Vec3 direction(LivingEntity victim, DamageSource source, SprayPlan.Kind kind, Vec3 entry) {
        Vec3 centre = victim.getBoundingBox().getCenter();

        Entity direct = source.getDirectEntity();
        Vec3 way = null;
        if (kind == SprayPlan.Kind.RANGED && direct != null) {
            Vec3 motion = direct.getDeltaMovement();
            if (motion.lengthSqr() > 1.0E-6) {
                way = motion;
            }
        }
        if (way == null && kind == SprayPlan.Kind.MELEE
            && source.getEntity() instanceof LivingEntity striker) {
            // Entry is preferred to the centre, so the line ends where the blow landed.
            way = (entry != null ? entry : centre).subtract(striker.getEyePosition());
        }
        if (way == null) {
            Vec3 from = source.getSourcePosition();
            // The source position comes first, then the causing entity's position.
            if (from == null && source.getEntity() != null) {
                from = source.getEntity().position();
            }
            if (from != null) {
                way = centre.subtract(from);
            }
        }

        // No usable source: pick a random horizontal direction.
        if (way == null || way.lengthSqr() < 1.0E-8) {
            double angle = victim.getRandom().nextDouble() * Math.PI * 2;
            way = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
        }
        return way.normalize();
    }

    /**
     * Where a line entering the body at {@code entry} along {@code way} leaves its hitbox,
     * or {@code null} when it does not.
     */
    static Vec3 exit(LivingEntity victim, Vec3 entry, Vec3 way) {
        AABB box = victim.getBoundingBox();
        // The box diagonal plus one always reaches beyond the box. Clipping from there back to the
        // entry finds the far face. For example, a 0.6 × 1.8 × 0.6 box gives about 2.99.
        double across = Math.sqrt(
            box.getXsize() * box.getXsize() + box.getYsize() * box.getYsize() + box.getZsize() * box.getZsize()) + 1.0;
        Optional<Vec3> through = box.clip(entry.add(way.scale(across)), entry);
        return through.orElse(null);
    }

    /**
     * A followed drop: the entity it struck, with the step, point and motion of the contact,
     * or no entity when it struck nothing.
     */
    record Thrown(SprayPlan.Drop drop, int stop, Entity on, Vec3 at, Vec3 motion) {
        @Override
        public boolean equals(Object other) {
            // Entities compare by their own equals, and absent fields match only absent fields.
            return other instanceof Thrown that && ((drop == that.drop || drop != null && drop.equals(that.drop))
                && stop == that.stop && (on == that.on || on != null && on.equals(that.on))
                && (at == that.at || at != null && at.equals(that.at))
                && (motion == that.motion || motion != null && motion.equals(that.motion)));
        }

        @Override
        public int hashCode() {
            return ((((drop == null ? 0 : drop.hashCode()) * 31 + stop) * 31 + (on == null ? 0 : on.hashCode())) * 31
                + (at == null ? 0 : at.hashCode())) * 31 + (motion == null ? 0 : motion.hashCode());
        }
    }

    /**
     * Follows every drop and reports the first nearby entity each one strikes with a clear
     * path through the blocks.
     */
    static List<Thrown> follow(ServerLevel level, LivingEntity victim, List<SprayPlan.Drop> drops, Vec3 near, double floor) {
        var result = new ArrayList<Thrown>(drops.size());
        if (drops.isEmpty()) {
            return result;
        }

        // Candidates lie within 6 blocks on each axis of near.
        double reach = 3.0 + 3.0;
        List<Entity> candidates = level.getEntities(
            victim, new AABB(near, near).inflate(reach), entity -> target(entity, victim));

        SprayPlan.Drop first = drops.get(0);
        // Margin of the pool slab around items, from the size and spread of the first drop.
        double pool = Math.min(MAX_POOL, DropPixels.width(DropPixels.count(first.size())) * 0.5 * Math.max(1, first.spread()));
        int slabs = 0;
        for (Entity candidate : candidates) {
            if (candidate instanceof ItemEntity) {
                slabs++;
            }
        }
        // Six bounds per box: one box per candidate, plus a pool slab per item.
        double[] boxes = new double[(candidates.size() + slabs) * 6];
        // Which candidate each box belongs to, and whether it is a pool slab.
        int[] owner = new int[candidates.size() + slabs];
        boolean[] beside = new boolean[owner.length];
        int at = 0;
        for (int i = 0; i < candidates.size(); i++) {
            AABB box = candidates.get(i).getBoundingBox();
            // Grown by 0.02 so that drops grazing an entity still count.
            put(boxes, at, box.minX - 0.02, box.minY - 0.02, box.minZ - 0.02,
                box.maxX + 0.02, box.maxY + 0.02, box.maxZ + 0.02);
            owner[at++] = i;
            // A thin slab around an item's bottom: drops landing in it land beside the item.
            if (candidates.get(i) instanceof ItemEntity) {
                // The slab spans from 0.005 to 0.06 above the item's bottom, widened by pool on
                // each side.
                put(boxes, at, box.minX - pool, box.minY + FOOT_LOW, box.minZ - pool,
                    box.maxX + pool, box.minY + FOOT_HIGH, box.maxZ + pool);
                beside[at] = true;
                owner[at++] = i;
            }
        }

        for (SprayPlan.Drop drop : drops) {
            // With no candidates, every drop reports no contact. The flight is followed down to 2
            // below floor.
            DropFlight.Contact contact = candidates.isEmpty() ? null : DropFlight.first(
                drop.x(), drop.y(), drop.z(), drop.vx(), drop.vy(), drop.vz(),
                boxes, floor - 2, SprayReach.drag(drop.size()));

            // A contact only counts when no block stands in the way.
            if (contact == null || !clear(level, drop, contact)) {
                // Every drop gets exactly one Thrown, in drop order, so result index i matches
                // drop i.
                result.add(new Thrown(drop, 0, null, null, null));
                continue;
            }
            // contact.box indexes owner and beside. A drop landing beside an item reports step 0.
            result.add(new Thrown(drop, beside[contact.box()] ? 0 : contact.step(),
                candidates.get(owner[contact.box()]),
                new Vec3(contact.x(), contact.y(), contact.z()),
                new Vec3(contact.vx(), contact.vy(), contact.vz())));
        }

        return result;
    }

    private static void put(double[] boxes, int at, double minX, double minY, double minZ,
                            double maxX, double maxY, double maxZ) {
        int i = at * 6;
        boxes[i] = minX;
        boxes[i + 1] = minY;
        boxes[i + 2] = minZ;
        boxes[i + 3] = maxX;
        boxes[i + 4] = maxY;
        boxes[i + 5] = maxZ;
    }

    /** Items, entities that take blood, and living entities other than the victim. */
    private static boolean target(Entity entity, LivingEntity victim) {
        // The victim, dead entities and spectators are never targets.
        if (entity == victim || !entity.isAlive() || entity.isSpectator()) {
            return false;
        }
        if (entity instanceof ItemEntity) {
            return true;
        }
        return ThingBlood.takes(entity) || entity instanceof LivingEntity;
    }

    /** Whether the drop's path up to the contact passes no block. */
    private static boolean clear(ServerLevel level, SprayPlan.Drop drop, DropFlight.Contact contact) {
        double x = drop.x(), y = drop.y(), z = drop.z();
        double vx = drop.vx(), vy = drop.vy(), vz = drop.vz();
        double drag = SprayReach.drag(drop.size());
        // Each leg is clipped against colliders and any fluid, so water or lava also blocks a
        // contact.
        for (int step = 1; step <= contact.step(); step++) {
            Vec3 from = new Vec3(x, y, z);
            // The last leg ends at the contact point itself.
            Vec3 to = step == contact.step() ? new Vec3(contact.x(), contact.y(), contact.z())
                : from.add(vx, vy, vz);

            if (level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY,
                CollisionContext.empty())).getType() != HitResult.Type.MISS) {
                return false;
            }
            // One step of the flight: horizontal drag and gravity.
            x += vx;
            y += vy;
            z += vz;
            vx *= drag;
            vz *= drag;
            vy -= 0.0441F;
        }
        return true;
    }
}
