// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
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
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.util.RandomSource;

/**
 * Queues new particles by render type, ticks them and evicts the oldest, creates them through
 * providers keyed by particle type, and draws each type's queue into one buffer.
 */
public class ParticleEngine {
    private final Map<ParticleRenderType, Queue<Particle>> particles = new IdentityHashMap<>();
    private final Queue<Particle> particlesToAdd = new ArrayDeque<>();
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();

    /** The game's own providers, registered before any mod's, for the particles the mod spawns. */
    public ParticleEngine() {
        // Only this type gets a game provider here, where the game registers one for each of its
        // types, so createParticle returns null for any other type that no mod registers.
        register(ParticleTypes.FALLING_WATER, sprites -> (options, level, x, y, z, dx, dy, dz) -> {
            TextureSheetParticle drip = DripParticle.createWaterFallParticle(options, level, x, y, z, dx, dy, dz);
            drip.pickSprite(sprites);
            return drip;
        });
    }

    /** The provider made from a sprite set holding the sprites the type's definition (particles/NAME.json) lists. */
    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        providers.put(type, registration.create(new Sprites(BuiltInRegistries.PARTICLE_TYPE.getKey(type))));
    }

    /** A particle joins at the end of the next tick, as in the game. */
    public void add(Particle particle) {
        particlesToAdd.add(particle);
    }

    /** Ticks every particle, drops the dead ones, then takes in those added since (at most 16384 per render type). */
    public void tick() {
        for (Queue<Particle> queue : particles.values()) {
            for (java.util.Iterator<Particle> it = queue.iterator(); it.hasNext(); ) {
                Particle particle = it.next();
                particle.tick();
                if (!particle.isAlive()) it.remove();
            }
        }
        for (Particle particle; (particle = particlesToAdd.poll()) != null; ) {
            Queue<Particle> queue = particles.computeIfAbsent(particle.getRenderType(), type -> new ArrayDeque<>());
            if (queue.size() >= 16384) queue.poll();
            queue.add(particle);
        }
    }

    public void clearParticles() {
        particles.clear();
        particlesToAdd.clear();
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

    /**
     * Unlike the game, this never touches lightTexture, which the game turns on before drawing and
     * off after, and it sets no particle shader.
     */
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
        private static final ResourceLocation ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/particles.png");

        private final ResourceLocation type;
        private List<TextureAtlasSprite> sprites;

        Sprites(ResourceLocation type) {
            this.type = type;
        }

        /**
         * Read on first use from the type's definition (particles/NAME.json): its textures (textures/particle/NAME.png),
         * stitched side by side; a type without a definition shows the missing sprite.
         */
        private List<TextureAtlasSprite> sprites() {
            if (sprites != null) return sprites;
            sprites = new ArrayList<>();
            ResourceManager resources = Minecraft.getInstance().getResourceManager();
            ResourceLocation definition = ResourceLocation.fromNamespaceAndPath(type.getNamespace(), "particles/" + type.getPath() + ".json");
            if (resources.getResource(definition).isEmpty()) {
                sprites.add(Minecraft.getInstance().getModelManager().getAtlas(ATLAS).getSprite(ResourceLocation.withDefaultNamespace("missingno")));
                return sprites;
            }
            List<SpriteContents> contents = new ArrayList<>();
            try (var reader = resources.getResource(definition).get().openAsReader()) {
                for (JsonElement name : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("textures")) {
                    ResourceLocation sprite = ResourceLocation.parse(name.getAsString());
                    ResourceLocation file = ResourceLocation.fromNamespaceAndPath(sprite.getNamespace(), "textures/particle/" + sprite.getPath() + ".png");
                    try (InputStream in = resources.getResource(file).orElseThrow(() -> new java.io.FileNotFoundException(file.toString())).open()) {
                        NativeImage image = NativeImage.read(in);
                        contents.add(new SpriteContents(sprite, new FrameSize(image.getWidth(), image.getHeight()), image, null));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            int width = Math.max(1, contents.stream().mapToInt(SpriteContents::width).sum());
            int height = Math.max(1, contents.stream().mapToInt(SpriteContents::height).max().orElse(1));
            int x = 0;
            for (SpriteContents sprite : contents) {
                sprites.add(new TextureAtlasSprite(ATLAS, sprite, width, height, x, 0));
                x += sprite.width();
            }
            return sprites;
        }

        @Override
        public TextureAtlasSprite get(int age, int lifetime) {
            // The index is age times (count − 1) over lifetime: 3 sprites, age 5 and lifetime 10
            // give 5 * 2 / 10 = 1. The game divides by lifetime itself, so a zero lifetime throws
            // there; Math.max avoids that here.
            return sprites().isEmpty() ? null : sprites.get(age * (sprites.size() - 1) / Math.max(1, lifetime));
        }

        @Override
        public TextureAtlasSprite get(RandomSource random) {
            return sprites().isEmpty() ? null : sprites.get(random.nextInt(sprites.size()));
        }
    }
}
