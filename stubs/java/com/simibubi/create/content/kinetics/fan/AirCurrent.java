// Stand-in: a plain replacement for the Create class of this name, written from the mod's callers.
package com.simibubi.create.content.kinetics.fan;

import java.util.ArrayList;
import java.util.List;

import com.simibubi.create.content.kinetics.fan.processing.AllFanProcessingTypes;
import com.simibubi.create.content.kinetics.fan.processing.FanProcessingType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** The air a fan blows over the blocks in front of it, and the entities caught in it. */
public class AirCurrent {
    /** Blocks the current reaches in front of the fan. */
    private static final int RANGE = 5;

    private final EncasedFanBlockEntity source;
    private final Direction direction;
    /** The processing type of each block of the current, counted from the fan. */
    private final FanProcessingType[] types = new FanProcessingType[RANGE];
    private final List<Entity> caughtEntities = new ArrayList<>();
    /** The middle of the fan, and the way the current blows from it. */
    private final Vec3 center, normal;

    public AirCurrent(EncasedFanBlockEntity source, Direction direction) {
        this.source = source;
        this.direction = direction;
        this.center = Vec3.atCenterOf(source.getBlockPos());
        this.normal = Vec3.atLowerCornerOf(direction.getNormal());
    }

    /** One tick: the current laid over the blocks in front, the entities in its bounds caught and affected. */
    public void tick() {
        Level level = source.getLevel();
        BlockPos at = source.getBlockPos();
        FanProcessingType type = AllFanProcessingTypes.NONE;
        for (int i = 0; i < RANGE; i++) {
            at = at.relative(direction);
            // Water the current passes turns it to splashing from there on.
            if (AllFanProcessingTypes.SPLASHING.isValidAt(level, at)) type = AllFanProcessingTypes.SPLASHING;
            types[i] = type;
        }
        caughtEntities.clear();
        caughtEntities.addAll(level.getEntities(null, new AABB(center.add(normal), center.add(normal.scale(RANGE))).inflate(0.5), e -> true));
        tickAffectedEntities(level);
    }

    /** Each caught entity meets the type of the current where it is; splashing puts out its fire. */
    public void tickAffectedEntities(Level world) {
        for (Entity entity : caughtEntities) {
            FanProcessingType type = getTypeAt((float) (entity.position().subtract(center).dot(normal) - 0.5));
            if (type == AllFanProcessingTypes.SPLASHING) entity.clearFire();
        }
    }

    /** The type of the current at this distance from the fan's face. */
    public FanProcessingType getTypeAt(float distance) {
        return types[Math.max(0, Math.min(RANGE - 1, (int) distance))];
    }
}
