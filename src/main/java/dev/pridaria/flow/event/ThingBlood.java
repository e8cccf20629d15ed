/*
 * Decides which non-living entities can carry blood and turns thrown blood striking them into body
 * marks. takes filters by type and box size. contacts builds marks for each hit through marks,
 * which places the hit point in the entity's yaw-turned, size-scaled frame and packs the reversed
 * motion as the impact direction. The marks are merged into the BLOOD_STAINS attachment, and flow
 * gives an easing curve over FLOW_TICKS.
 */
package dev.pridaria.flow.event;

import dev.pridaria.flow.geometry.BloodStains;
import dev.pridaria.flow.geometry.ImpactDirection;
import dev.pridaria.flow.registry.ModAttachments;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.entity.projectile.EyeOfEnder;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ThingBlood {
    static final double MOST_SIZE = 4.0;

    public static final int FLOW_TICKS = 40;

    private ThingBlood() {
    }

    public static boolean takes(Entity entity) {
        if (entity instanceof LivingEntity || entity instanceof ItemEntity || entity instanceof Projectile
                || entity instanceof ExperienceOrb || entity instanceof AreaEffectCloud || entity instanceof Marker
                || entity instanceof Display || entity instanceof Interaction || entity instanceof LightningBolt
                || entity instanceof EyeOfEnder || entity instanceof EvokerFangs) {
            // Living entities, items, projectiles and effect or helper entities never take blood
            // this way.
            return false;
        }
        AABB box = entity.getBoundingBox();
        double x = box.getXsize();
        double y = box.getYsize();
        double z = box.getZsize();
        // The box needs nonzero width in x and z, and no side may exceed 4 blocks.
        return x > 0.0 && z > 0.0 && x <= MOST_SIZE && y <= MOST_SIZE && z <= MOST_SIZE;
    }

    static List<BloodStains.Mark> marks(Entity thing, Vec3 at, Vec3 motion, int count, int color, long seed, long tick) {
        // The horizontal offset from the entity and its yaw go through HitPlaces.frame, and its
        // two results are the horizontal coordinates given to BloodStains.place.
        double[] frame = HitPlaces.frame(at.x - thing.getX(), at.z - thing.getZ(), thing.getYRot());
        // A floor of 0.1 keeps the division away from zero for flat or tiny boxes.
        double width = Math.max(thing.getBbWidth(), 0.1);
        double height = Math.max(thing.getBbHeight(), 0.1);
        int place = BloodStains.place(frame[0] / width, (at.y - thing.getY()) / height, frame[1] / width);
        // The impact direction is the reverse of the blood's motion, turned by the same yaw as the
        // position.
        Vec3 back = motion.scale(-1.0);
        double[] turned = HitPlaces.frame(back.x, back.z, thing.getYRot());
        return BloodStains.puddle(count, color, seed, place, tick, ImpactDirection.pack(turned[0], back.y, turned[1]));
    }

    public static double flow(double age) {
        // The negated test also catches zero, negative and NaN ages.
        if (!(age > 0.0)) {
            return 0.0;
        }
        double share = Math.min(1.0, age / FLOW_TICKS);
        // Eases out, e.g. age 10 gives share 0.25 and 0.4375; age 40 or more gives 1.
        return share * (2.0 - share);
    }

    static void contacts(Entity thing, List<PhysicalBlood.Thrown> hits, int count, int color, RandomSource random, long tick) {
        ArrayList<BloodStains.Mark> marks = new ArrayList<>(count * hits.size());
        for (PhysicalBlood.Thrown hit : hits) {
            // Each hit gets its own seed from the shared random.
            marks.addAll(marks(thing, hit.at(), hit.motion(), count, color, random.nextLong(), tick));
        }
        if (marks.isEmpty()) {
            return;
        }
        BloodStains old = thing.hasData(ModAttachments.BLOOD_STAINS.get())
                ? thing.getData(ModAttachments.BLOOD_STAINS.get()) : BloodStains.EMPTY;
        BloodStains next = old.addBody(marks);
        // addBody returning the same instance is taken as no change, so nothing is written.
        if (next != old) {
            ModAttachments.setStains(thing, next);
        }
    }

}
