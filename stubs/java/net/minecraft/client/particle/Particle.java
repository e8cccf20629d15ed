// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;

/**
 * Ages a particle each tick, moving it by its speed under gravity and friction, with its box kept
 * at its position.
 */
public abstract class Particle {
    protected final ClientLevel level;
    protected final RandomSource random = RandomSource.create();
    protected double xo;
    protected double yo;
    protected double zo;
    protected double x;
    protected double y;
    protected double z;
    protected double xd;
    protected double yd;
    protected double zd;
    protected boolean onGround;
    protected boolean hasPhysics = true;
    protected boolean removed;
    protected int age;
    protected int lifetime;
    protected float gravity;
    protected float friction = 0.98F;
    protected float rCol = 1.0F;
    protected float gCol = 1.0F;
    protected float bCol = 1.0F;
    protected float alpha = 1.0F;
    private float bbWidth = 0.2F;
    private float bbHeight = 0.2F;
    private AABB bb;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
        this.lifetime = (int) (4.0F / (random.nextFloat() * 0.9F + 0.1F));
    }

    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            remove();
            return;
        }
        yd -= 0.04 * gravity;
        move(xd, yd, zd);
        xd *= friction;
        yd *= friction;
        zd *= friction;
        if (onGround) {
            xd *= 0.7F;
            zd *= 0.7F;
        }
    }

    /**
     * Unlike the game, which clips the step against blocks when hasPhysics is set and marks
     * landing, this moves freely and leaves onGround false.
     */
    public void move(double dx, double dy, double dz) {
        if (dx != 0.0 || dy != 0.0 || dz != 0.0) {
            setPos(x + dx, y + dy, z + dz);
        }
        onGround = false;
    }

    public abstract void render(VertexConsumer buffer, Camera camera, float partialTick);

    public abstract ParticleRenderType getRenderType();

    protected int getLightColor(float partialTick) {
        BlockPos pos = BlockPos.containing(x, y, z);
        return level.hasChunkAt(pos) ? LevelRenderer.getLightColor(level, pos) : 0;
    }

    public Particle scale(float scale) {
        bbWidth *= scale;
        bbHeight *= scale;
        setPos(x, y, z);
        return this;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        double half = bbWidth / 2.0F;
        this.bb = new AABB(x - half, y, z - half, x + half, y + bbHeight, z + half);
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public AABB getRenderBoundingBox(float partialTick) {
        return getBoundingBox();
    }

    public boolean isAlive() {
        return !removed;
    }

    public void remove() {
        removed = true;
    }
}
