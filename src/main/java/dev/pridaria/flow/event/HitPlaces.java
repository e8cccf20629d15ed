package dev.pridaria.flow.event;

import dev.pridaria.flow.api.PridaRiaApi;
import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.geometry.BloodStains;
import dev.pridaria.flow.geometry.ImpactDirection;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.SplittableRandom;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Where on a body a blow landed, and which way it came.
 */
public final class HitPlaces {

    private HitPlaces() {
    }

    /**
     * The place on a body where a blow landed, or {@code 0} when there is no way to know.
     * A place given by another mod wins over inference.
     */
    public static int victim(LivingEntity victim, DamageSource source) {
        int given = PridaRiaApi.bodyPlace(victim, source);
        if (given != 0) {
            // Clear the top flag bit of a given place.
            return given & 0x7fffffff;
        }
        Vec3 point = ownPoint(victim, source);
        return point == null ? 0 : local(victim, point);
    }

    /**
     * The direction a blow came <em>from</em>, packed in the body's own frame by
     * {@link ImpactDirection#pack(double, double, double)}. {@code 0} when the blow has no
     * direction of its own.
     */
    public static int approach(LivingEntity victim, DamageSource source) {
        // A fall comes from below.
        if (source.is(DamageTypeTags.IS_FALL)) {
            return ImpactDirection.pack(0, -1, 0);
        }
        Vec3 hit = point(victim, source);
        if (hit == null) {
            return 0;
        }
        Vec3 toward = null;

        Entity direct = source.getDirectEntity();
        // Preference order: a living striker's eye, then a direct entity's reversed motion or
        // centre, then the source position.
        if (direct instanceof LivingEntity striker && striker != victim) {
            toward = striker.getEyePosition().subtract(hit);
        } else if (direct != null && direct != victim) {
            Vec3 motion = direct.getDeltaMovement();
            // Motion points where the entity is heading, so it is reversed to point back where the
            // blow came from. The threshold of 1e-6 is about 0.001 blocks per tick.
            toward = motion.lengthSqr() > 1.0E-6 ? motion.scale(-1)
                : direct.position().add(0, direct.getBbHeight() * 0.5, 0).subtract(hit);
        }
        if (toward == null && source.getSourcePosition() != null) {
            toward = source.getSourcePosition().subtract(hit);
        }
        if (toward == null) {
            return 0;
        }

        // Only the horizontal part is turned into the body's frame. The vertical part stays in
        // world terms.
        double[] local = frame(toward.x, toward.z, victim.yBodyRot);
        return ImpactDirection.pack(local[0], toward.y, local[1]);
    }

    /**
     * The place on the striker's own body that faces the victim, at about two thirds of
     * the striker's height.
     */
    public static int striker(LivingEntity striker, LivingEntity victim) {
        AABB box = striker.getBoundingBox();
        Vec3 toward = victim.getBoundingBox().getCenter().subtract(box.getCenter());
        // The direction is flattened to horizontal, so the height stays fixed at 0.65 of the
        // striker's height.
        Vec3 point = surface(box, new Vec3(toward.x, 0, toward.z), box.minY + striker.getBbHeight() * 0.65);
        return local(striker, point);
    }

    /**
     * Spreads marks over the side of the body nearest the centre place. Only the place is
     * rewritten and flagged; seed, colour, strength and age are kept.
     */
    public static List<BloodStains.Mark> splash(List<BloodStains.Mark> marks, int centre) {
        if (centre == 0 || marks.isEmpty()) {
            return marks;
        }
        double x = BloodStains.placeX(centre);
        double z = BloodStains.placeZ(centre);
        var out = new ArrayList<BloodStains.Mark>(marks.size());
        // At most four groups of marks; each group shares one position.
        int batch = Math.max(1, (marks.size() + 3) / 4);
        for (int i = 0; i < marks.size(); i++) {
            BloodStains.Mark mark = marks.get(i);
            // Seeded from the group's first mark, so the whole group lands together.
            SplittableRandom random = new SplittableRandom(marks.get(i / batch * batch).seed());
            double lateral = (random.nextDouble() - 0.5) * 1.5;
            // Height is jittered by up to ±0.55 around the centre, then kept within 0.08 to 0.97
            // of the body.
            double y = Math.clamp(BloodStains.placeY(centre) + (random.nextDouble() - 0.5) * 1.1, 0.08, 0.97);
            // The face is chosen on the axis where the centre lies further out. copySign places
            // the mark half a width out on that side, and lateral spans −0.75 to 0.75 along the
            // face.
            int place = Math.abs(z) >= Math.abs(x)
                ? BloodStains.place(lateral, y, Math.copySign(0.5, z))
                : BloodStains.place(Math.copySign(0.5, x), y, lateral);
            // The top bit flags a place as rewritten here; victim strips that bit from given
            // places.
            out.add(new BloodStains.Mark(mark.seed(), mark.color(), mark.strength(), place | 0x80000000, mark.depositedAt()));
        }
        // The result cannot be changed, while an empty input or a centre of 0 returns the input
        // list itself.
        return List.copyOf(out);
    }

    /** {@link #victim} as a world point. */
    static Vec3 point(LivingEntity victim, DamageSource source) {
        int given = PridaRiaApi.bodyPlace(victim, source);
        return given != 0 ? world(victim, given) : ownPoint(victim, source);
    }

    /**
     * Where a blow landed on the body, inferred from the damage source, or {@code null}
     * when it cannot be told.
     */
    public static Vec3 ownPoint(LivingEntity victim, DamageSource source) {
        AABB box = victim.getBoundingBox();

        // A fall lands at the feet.
        if (source.is(DamageTypeTags.IS_FALL)) {
            return new Vec3(victim.getX(), box.minY + 0.02, victim.getZ());
        }

        Entity direct = source.getDirectEntity();
        if (direct instanceof LivingEntity striker && striker != victim) {
            // Aimed places apply only to players, and only when the config allows it.
            if (striker instanceof Player player && BloodMarksConfig.get(BloodMarksConfig.WOUNDS_WHERE_AIMED)) {
                int aimed = StrikeAims.place(player, victim);
                if (aimed != 0) {
                    return world(victim, aimed);
                }
            }
            // Follow the striker's view into the slightly grown hitbox.
            Vec3 eye = striker.getEyePosition();
            // An 8-block ray along the view. The 0.1 growth lets grazing hits count.
            Optional<Vec3> aim = box.inflate(0.1).clip(eye, eye.add(striker.getViewVector(1).scale(8)));
            if (aim.isPresent()) {
                return aim.get();
            }
            // Otherwise the side facing the striker's eye.
            return surface(box, eye.subtract(box.getCenter()), eye.y);
        }

        // A projectile or other direct entity: trace its motion through the hitbox.
        if (direct != null && direct != victim) {
            Vec3 motion = direct.getDeltaMovement();
            Vec3 at = direct.position().add(0, direct.getBbHeight() * 0.5, 0);
            if (motion.lengthSqr() > 1.0E-6) {
                // Traces from two ticks behind to two ticks ahead of the entity, against a box
                // grown by 0.2.
                Optional<Vec3> through = box.inflate(0.2).clip(at.subtract(motion.scale(2)), at.add(motion.scale(2)));
                if (through.isPresent()) {
                    return through.get();
                }
            }
            return surface(box, at.subtract(box.getCenter()), at.y);
        }

        Vec3 from = source.getSourcePosition();
        // Fire and sourceless damage have no side to land on.
        if (from == null || source.is(DamageTypeTags.IS_FIRE)) {
            return null;
        }
        // The side facing the source position.
        return surface(box, from.subtract(box.getCenter()), from.y);
    }

    /** The point a blow meets on the hitbox's side, on the side it came from. */
    static Vec3 surface(AABB box, Vec3 direction, double height) {
        Vec3 centre = box.getCenter();
        double dx = direction.x;
        double dz = direction.z;
        // Keep the height slightly inside the box.
        double low = box.minY + 0.05;
        double high = box.maxY - 0.05;
        // When the box is under 0.1 tall, low exceeds high and the centre height is used instead.
        double y = low <= high ? Math.clamp(height, low, high) : centre.y;

        // Scale the direction so it just reaches the box's side.
        double halfX = box.getXsize() * 0.5;
        double halfZ = box.getZsize() * 0.5;
        // Reach is how many half-widths the direction spans on its longer axis, and dividing by it
        // lands the point on that side. For example, half-width 0.3 and direction (0.6, 0.3) give
        // reach 2 and the point centre + (0.3, 0.15). The 1e-6 floor avoids division by zero for
        // flat boxes.
        double reach = Math.max(Math.abs(dx) / Math.max(halfX, 1.0E-6), Math.abs(dz) / Math.max(halfZ, 1.0E-6));
        // A direction that is straight up or down has no side, so the centre column is used.
        if (reach < 1.0E-9) {
            return new Vec3(centre.x, y, centre.z);
        }
        return new Vec3(centre.x + dx / reach, y, centre.z + dz / reach);
    }

    /** The world point of a {@link BloodStains} place, given the body's width and height. */
    static Vec3 world(LivingEntity entity, int place) {
        // The 0.1 floors match local, and they keep a zero-size body from collapsing every place.
        double width = Math.max(entity.getBbWidth(), 0.1);
        double height = Math.max(entity.getBbHeight(), 0.1);
        double[] offset = GrimeHandler.world(
            BloodStains.placeX(place) * width,
            BloodStains.placeZ(place) * width,
            entity.yBodyRot);
        return new Vec3(
            entity.getX() + offset[0],
            entity.getY() + BloodStains.placeY(place) * height,
            entity.getZ() + offset[1]);
    }

    /**
     * Where a world point sits on a body, as a {@link BloodStains} place: horizontal offsets
     * in the body's own frame divided by its width, and height divided by its height.
     */
    public static int local(LivingEntity entity, Vec3 point) {
        double[] frame = frame(point.x - entity.getX(), point.z - entity.getZ(), entity.yBodyRot);
        double width = Math.max(entity.getBbWidth(), 0.1);
        double height = Math.max(entity.getBbHeight(), 0.1);
        return BloodStains.place(
            frame[0] / width,
            (point.y - entity.getY()) / height,
            frame[1] / width);
    }

    /** @return the horizontal offset rotated into the body's own frame. */
    public static double[] frame(double dx, double dz, double bodyYaw) {
        // Turns the offset by the body's yaw. For example, yaw 90 with dx 1 and dz 0 gives (0,
        // −1).
        double yaw = Math.toRadians(bodyYaw);
        double sin = Math.sin(yaw);
        double cos = Math.cos(yaw);
        return new double[]{
            dx * cos + dz * sin,
            -dx * sin + dz * cos};
    }
}
