// Stand-in: a plain replacement for the game class net.minecraft.world.entity.Entity, written from the mod's callers.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentHolder;
import net.neoforged.neoforge.fluids.FluidType;

/** Plain entity state: position, old position, motion, a box from the type's size, flags. */
public class Entity extends AttachmentHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid;
    protected final RandomSource random;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    public double xo;
    public double yo;
    public double zo;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public int tickCount;
    protected boolean onGround;
    public boolean isInPowderSnow;
    public boolean wasInPowderSnow;
    private int remainingFireTicks;
    private int ticksFrozen;
    private boolean invisible;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private Pose pose = Pose.STANDING;
    private Entity vehicle;
    private boolean removed;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.random = RandomSource.create();
        this.uuid = new UUID(random.nextLong(), random.nextLong());
        this.bb = makeBoundingBox();
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public RandomSource getRandom() {
        return random;
    }

    public MinecraftServer getServer() {
        return level instanceof net.minecraft.server.level.ServerLevel server ? server.getServer() : null;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public Vec3 position() {
        return position;
    }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(getX()), (int) Math.floor(getY()), (int) Math.floor(getZ()));
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(blockPosition());
    }

    /** The block under the feet. */
    public BlockPos getOnPos() {
        // Always the block 0.2 below the feet; the game first prefers the supporting block its
        // collision step found.
        return new BlockPos((int) Math.floor(getX()), (int) Math.floor(getY() - 0.2), (int) Math.floor(getZ()));
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.bb = makeBoundingBox();
    }

    /** Where the entity stood before this tick's move, for drawing between ticks: here, now. */
    public void setOldPos() {
        xo = getX();
        yo = getY();
        zo = getZ();
    }

    protected AABB makeBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(getX() - half, getY(), getZ() - half, getX() + half, getY() + getBbHeight(), getZ() + half);
    }

    public AABB getBoundingBox() {
        return bb;
    }

    /**
     * Fixed at the type's size here, whereas the game's size follows pose and scale.
     */
    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    /**
     * Always 85% of the height, the game's default; types with their own eye height get none here.
     */
    public float getEyeHeight() {
        return getBbHeight() * 0.85F;
    }

    public double getEyeY() {
        return getY() + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    /**
     * partialTick is ignored here; the game blends the previous and current rotation when it is
     * below 1.
     */
    public Vec3 getViewVector(float partialTick) {
        float pitch = xRot * ((float) Math.PI / 180F);
        float yaw = -yRot * ((float) Math.PI / 180F);
        float cosYaw = (float) Math.cos(yaw);
        float sinYaw = (float) Math.sin(yaw);
        float cosPitch = (float) Math.cos(pitch);
        float sinPitch = (float) Math.sin(pitch);
        return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 point) {
        return position.distanceToSqr(point);
    }

    public double distanceToSqr(double x, double y, double z) {
        return position.distanceToSqr(x, y, z);
    }

    public boolean onGround() {
        return onGround;
    }

    /** How far above the box's bottom the fluid of this type reaches inside the box, or 0. */
    public double getFluidTypeHeight(FluidType fluidType) {
        // Worked out from the blocks on every call, where the game returns heights it stores while
        // the entity ticks.
        if (level == null) {
            return 0.0;
        }
        AABB box = getBoundingBox();
        double height = 0.0;
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    FluidState state = level.getFluidState(pos);
                    double top = y + state.getHeight(level, pos);
                    if (!state.isEmpty() && state.getType().getFluidType() == fluidType && top >= box.minY) {
                        height = Math.max(height, Math.min(top, box.maxY) - box.minY);
                    }
                }
            }
        }
        return height;
    }

    public boolean isInWater() {
        return getFluidTypeHeight(Fluids.WATER.getFluidType()) > 0.0;
    }

    public boolean isInLava() {
        return getFluidTypeHeight(Fluids.LAVA.getFluidType()) > 0.0;
    }

    /**
     * Only fire ticks count here; the game also applies fire immunity and, on clients, the synced
     * flag.
     */
    public boolean isOnFire() {
        return remainingFireTicks > 0;
    }

    public void clearFire() {
        this.remainingFireTicks = 0;
    }

    public int getTicksFrozen() {
        return ticksFrozen;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public Pose getPose() {
        return pose;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    /**
     * Only sets the flag; the game also takes the entity out of its level.
     */
    public void discard() {
        this.removed = true;
    }

    /** The entity's own tick; plain entities do nothing of their own here. */
    public void tick() {
    }

    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    protected boolean getSharedFlag(int flag) {
        // Read from fields rather than synced data; the swimming, glowing and elytra flags give
        // false.
        return switch (flag) {
            case 0 -> isOnFire();
            case 1 -> shiftKeyDown;
            case 3 -> sprinting;
            case 5 -> invisible;
            default -> false;
        };
    }
}
