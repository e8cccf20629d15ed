package dev.pridaria.flow.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.geometry.BloodCloud;

import java.util.Arrays;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A cloud of dilute blood motes spreading out in water, drawn with the
 * {@link BloodDecalRenderType} pass.
 */
final class BloodWaterParticle extends TextureSheetParticle {
	private final BloodCloud cloud;
	private final int color;

	/** Where the last mote was, so {@link #render} does not allocate one per mote per frame. */
	private final double[] at = new double[3];

	/** Height of the water surface above the cloud, updated each tick. */
	private double surface;

	BloodWaterParticle(ClientLevel level, Vec3 at, int color) {
		// Every mote is placed relative to this point, and the first surface check cuts off motes
		// at or just below the water surface.
		super(level, at.x, at.y - 0.015, at.z);
		setSprite(BloodStreamSprites.water());
		// No collision: the cloud drifts freely through the water.
		this.hasPhysics = false;
		this.gravity = 0;
		this.friction = 0.85F;
		this.xd = (this.random.nextDouble() - 0.5) * 0.012;
		// Sinks slowly.
		this.yd = -0.003;
		this.zd = (this.random.nextDouble() - 0.5) * 0.012;
		this.lifetime = 40 + this.random.nextInt(17);
		this.cloud = new BloodCloud(this.random.nextLong(), this.lifetime);
		// Only the RGB bits are kept, so any alpha byte in the argument is dropped. Each mote's
		// own visibility is passed to the renderer separately.
		this.color = color & 0xFFFFFF;
		// getRenderBoundingBox inflates the bounds by this amount.
		this.quadSize = (float) this.cloud.reach();
		// This is a placeholder until the first tick measures the real surface.
		this.surface = at.y;
	}

	/**
	 * Recently started clouds, so impacts close together in space and time spawn only one.
	 */
	static final int RECENT = 32;
	static final int NEAR_TICKS = 10;
	static final double NEAR = 0.6;
	private static final long[] begunAt = new long[RECENT];
	private static final double[] begunX = new double[RECENT];
	private static final double[] begunY = new double[RECENT];
	private static final double[] begunZ = new double[RECENT];
	private static int next;

	static {
		// Half of Long.MIN_VALUE keeps now - begunAt from overflowing. With Long.MIN_VALUE itself,
		// the difference would wrap negative, fall below NEAR_TICKS, and make empty slots look
		// recent.
		Arrays.fill(begunAt, Long.MIN_VALUE / 2);
	}

	/**
	 * Spawns a cloud at the given point, unless effects are off, the sprites are not loaded yet, or
	 * a cloud started nearby within the last few ticks.
	 */
	static void spawn(ClientLevel level, Vec3 at, int color) {
		if (!BloodMarksConfig.get(BloodMarksConfig.BLOOD_EFFECTS_ENABLED) || BloodStreamSprites.sprites == null) return;
		long now = level.getGameTime();
		for (int i = 0; i < RECENT; i++) {
			// A start is treated as close if it came under 10 ticks ago and lies within 0.6 blocks
			// (0.36 squared).
			if (now - begunAt[i] < NEAR_TICKS && at.distanceToSqr(begunX[i], begunY[i], begunZ[i]) < NEAR * NEAR) return;
		}
		begunAt[next] = now;
		begunX[next] = at.x;
		begunY[next] = at.y;
		begunZ[next] = at.z;
		// This is a ring of 32 slots. If more than 32 clouds start within NEAR_TICKS, the oldest
		// are forgotten.
		next = (next + 1) % RECENT;
		Minecraft.getInstance().particleEngine.add(new BloodWaterParticle(level, at, color));
	}

	// How strongly flowing water pushes the cloud.
	private static final double CURRENT = 0.006;

	@Override
	public void tick() {
		// Effects may be switched off while the cloud is alive.
		if (!BloodMarksConfig.get(BloodMarksConfig.BLOOD_EFFECTS_ENABLED)) {
			this.remove();
			return;
		}
		super.tick();
		// super.tick removes the particle once its lifetime runs out, and the water lookup must
		// not run after that.
		if (this.removed) return;
		water();
	}

	/**
	 * Removes the cloud once it leaves water, lets flowing water carry it, and finds the surface
	 * above it.
	 */
	private void water() {
		// The position is mutable so the surface walk can move it in place.
		BlockPos.MutableBlockPos pos = BlockPos.containing(this.x, this.y, this.z).mutable();
		FluidState fluid = this.level.getFluidState(pos);
		if (!fluid.is(FluidTags.WATER)) {
			this.remove();
			return;
		}
		if (!fluid.isSource()) {
			Vec3 flow = fluid.getFlow(this.level, pos);
			this.xd += flow.x * CURRENT;
			this.yd += flow.y * CURRENT;
			this.zd += flow.z * CURRENT;
		}
		// Walk up to the top of the water column, at most 16 blocks.
		FluidState top = fluid;
		for (int up = 0; up < 16; up++) {
			FluidState above = this.level.getFluidState(pos.move(0, 1, 0));
			if (!above.is(FluidTags.WATER)) {
				// This steps back to the topmost water block, so its height is the one used.
				pos.move(0, -1, 0);
				break;
			}
			top = above;
		}
		// For example, a top block at y 63 with fluid height 0.9 gives a surface of 63.9.
		this.surface = pos.getY() + top.getHeight(this.level, pos);
	}

	/**
	 * The motes spread beyond the particle's own bounds; inflating them keeps the cloud from being
	 * culled while parts of it are still in view.
	 */
	public AABB getRenderBoundingBox(float partialTick) {
		return getBoundingBox().inflate(this.quadSize);
	}

	/**
	 * Sampled once per tick and held.
	 */
	private int lightAge = -1;
	private int light;

	@Override
	protected int getLightColor(float partialTick) {
		if (this.lightAge != this.age) {
			this.lightAge = this.age;
			this.light = super.getLightColor(partialTick);
		}
		return this.light;
	}

	public void render(VertexConsumer buffer, Camera camera, float partial) {
		double cx = Mth.lerp(partial, this.xo, this.x);
		double cy = Mth.lerp(partial, this.yo, this.y);
		double cz = Mth.lerp(partial, this.zo, this.z);
		double t = this.age + partial;
		int light = getLightColor(partial);
		// Motes at or just below the surface are not drawn.
		double top = this.surface - 1.0 / 64;
		// Advance the cloud to this frame once, then read each mote.
		this.cloud.at(t);
		for (int i = 0, n = this.cloud.motes(); i < n; i++) {
			float shown = this.cloud.at(i, this.at);
			if (shown > 0 && cy + this.at[1] < top) {
				BloodDropRenderer.renderFleck(0, cx + this.at[0], cy + this.at[1], cz + this.at[2], 0.5F / 16, this.color, shown, light, buffer, camera);
			}
		}
	}

	public ParticleRenderType getRenderType() {
		return BloodDecalRenderType.INSTANCE;
	}
}
