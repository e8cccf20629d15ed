// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.Predicate;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.util.RandomSource;

public class ParticleEngine {
    private final Map<ParticleRenderType, Queue<Particle>> particles = new IdentityHashMap<>();
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();

    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        providers.put(type, registration.create(new Sprites()));
    }

    public void add(Particle particle) {
        particles.computeIfAbsent(particle.getRenderType(), type -> new ArrayDeque<>()).add(particle);
    }

    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle createParticle(T options, double x, double y, double z,
            double xSpeed, double ySpeed, double zSpeed) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options.getType());
        Minecraft minecraft = Minecraft.getInstance();
        if (provider == null || minecraft.level == null) {
            return null;
        }
        Particle particle = provider.createParticle(options, minecraft.level, x, y, z, xSpeed, ySpeed, zSpeed);
        if (particle != null) {
            add(particle);
        }
        return particle;
    }

    public void render(LightTexture lightTexture, Camera camera, float partialTick, Frustum frustum,
            Predicate<ParticleRenderType> renderTypePredicate) {
        for (Map.Entry<ParticleRenderType, Queue<Particle>> entry : particles.entrySet()) {
            if (!renderTypePredicate.test(entry.getKey()) || entry.getValue().isEmpty()) {
                continue;
            }
            BufferBuilder builder = entry.getKey().begin(Tesselator.getInstance(), Minecraft.getInstance().getTextureManager());
            if (builder == null) {
                continue;
            }
            for (Particle particle : entry.getValue()) {
                if (frustum == null || frustum.isVisible(particle.getRenderBoundingBox(partialTick))) {
                    particle.render(builder, camera, partialTick);
                }
            }
            MeshData mesh = builder.build();
            if (mesh != null) {
                BufferUploader.drawWithShader(mesh);
            }
        }
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    private static final class Sprites implements SpriteSet {
        private final List<TextureAtlasSprite> sprites = new ArrayList<>();

        @Override
        public TextureAtlasSprite get(int age, int lifetime) {
            return sprites.isEmpty() ? null : sprites.get(age * (sprites.size() - 1) / Math.max(1, lifetime));
        }

        @Override
        public TextureAtlasSprite get(RandomSource random) {
            return sprites.isEmpty() ? null : sprites.get(random.nextInt(sprites.size()));
        }
    }
}
