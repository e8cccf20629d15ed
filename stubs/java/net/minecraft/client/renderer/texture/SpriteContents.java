// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.stream.IntStream;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;

public class SpriteContents implements AutoCloseable {
    private final ResourceLocation name;
    final int width;
    final int height;
    private final NativeImage originalImage;
    public NativeImage[] byMipLevel;
    private final int[] frames;

    public SpriteContents(ResourceLocation name, FrameSize size, NativeImage image, AnimationMetadataSection animation) {
        this.name = name;
        this.width = size.width();
        this.height = size.height();
        this.originalImage = image;
        // Only the full-size image is held; the game adds the lower mip levels later.
        this.byMipLevel = new NativeImage[] {image};
        int columns = Math.max(1, image.getWidth() / width);
        int count = columns * Math.max(1, image.getHeight() / height);
        IntStream.Builder played = IntStream.builder();
        boolean[] any = {false};
        if (animation != null) {
            animation.forEachFrame((index, time) -> {
                played.add(index);
                any[0] = true;
            });
        }
        this.frames = any[0] ? played.build().toArray() : IntStream.range(0, count).toArray();
    }

    public ResourceLocation name() {
        return name;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public NativeImage getOriginalImage() {
        return originalImage;
    }

    public IntStream getUniqueFrames() {
        return IntStream.of(frames).distinct();
    }

    public boolean isTransparent(int frame, int x, int y) {
        int columns = Math.max(1, originalImage.getWidth() / width);
        int px = x + frame % columns * width;
        int py = y + frame / columns * height;
        return (originalImage.getPixelRGBA(px, py) >>> 24) == 0;
    }

    private int getFrameCount() {
        return frames.length;
    }

    /** Uploads the frame's cell of the sprite's own images to the atlas at x, y. */
    private void uploadFrame(int x, int y, int frame) {
        int columns = Math.max(1, originalImage.getWidth() / width);
        upload(x, y, frame % columns * width, frame / columns * height, byMipLevel);
    }

    void upload(int x, int y, int frameX, int frameY, NativeImage[] mips) {
        for (int level = 0; level < byMipLevel.length; level++) {
            mips[level].upload(level, x >> level, y >> level, frameX >> level, frameY >> level, width >> level,
                    height >> level, byMipLevel.length > 1, false, false, false);
        }
    }

    public SpriteTicker createTicker() {
        if (frames.length <= 1) return null;
        return new SpriteTicker() {
            private int frame;

            @Override
            public void tickAndUpload(int x, int y) {
                // This moves to the next listed frame on every tick, ignoring frame times and
                // interpolation, whereas the game holds each frame for its time.
                frame = (frame + 1) % frames.length;
                uploadFrame(x, y, frames[frame]);
            }

            @Override
            public void close() {
            }
        };
    }

    @Override
    public void close() {
        for (NativeImage image : byMipLevel) {
            if (image != null) image.close();
        }
    }
}
