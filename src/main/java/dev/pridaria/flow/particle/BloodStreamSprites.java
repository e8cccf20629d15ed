package dev.pridaria.flow.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

// Holds the blood stream sprite set, captured by a provider that spawns no particles itself.
public final class BloodStreamSprites {
    /**
     * Null until a provider is constructed, so callers check for null first. The most recently
     * built provider replaces it.
     */
    public static SpriteSet sprites;
    static final int WATER = 0, FILL = 1, FLECK = 2;
    private static final int LAST = 4;

    private BloodStreamSprites() {
    }

    /// Sprite at the given index of the stream sprite set.
    static TextureAtlasSprite sprite(int index) {
        // The set scales the index against LAST, so indices are meant to run from 0 to LAST.
        return sprites.get(index, LAST);
    }

    public static TextureAtlasSprite water() {
        return sprite(WATER);
    }

    public static TextureAtlasSprite fill() {
        return sprite(FILL);
    }

    public static class Provider implements ParticleProvider<BloodStreamOptions> {
        public Provider(SpriteSet atlasSprites) {
            sprites = atlasSprites;
        }

        /// Only captures the sprite set; stream particles are added directly, so this creates nothing.
        @Override
        public Particle createParticle(BloodStreamOptions unused, ClientLevel world, double px, double py, double pz, double vx, double vy, double vz) {
            return null;
        }
    }
}
