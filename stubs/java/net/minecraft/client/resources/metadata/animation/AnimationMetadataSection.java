// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package net.minecraft.client.resources.metadata.animation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;

public class AnimationMetadataSection {
    public static final int UNKNOWN_SIZE = -1;
    public static final MetadataSectionSerializer<AnimationMetadataSection> SERIALIZER =
            new MetadataSectionSerializer<>() {
                @Override
                public String getMetadataSectionName() {
                    return "animation";
                }

                @Override
                public AnimationMetadataSection fromJson(JsonObject json) {
                    List<Frame> frames = new ArrayList<>();
                    // No value is checked here: a frame time below 1 or a negative frame index is
                    // kept, where the game's reader rejects it.
                    int frameTime = json.has("frametime") ? json.get("frametime").getAsInt() : 1;
                    if (json.has("frames")) {
                        for (JsonElement entry : json.getAsJsonArray("frames")) {
                            if (entry.isJsonPrimitive()) {
                                frames.add(new Frame(entry.getAsInt(), -1));
                            } else {
                                JsonObject frame = entry.getAsJsonObject();
                                frames.add(new Frame(frame.get("index").getAsInt(),
                                        frame.has("time") ? frame.get("time").getAsInt() : -1));
                            }
                        }
                    }
                    int width = json.has("width") ? json.get("width").getAsInt() : UNKNOWN_SIZE;
                    int height = json.has("height") ? json.get("height").getAsInt() : UNKNOWN_SIZE;
                    boolean interpolate = json.has("interpolate") && json.get("interpolate").getAsBoolean();
                    return new AnimationMetadataSection(frames, width, height, frameTime, interpolate);
                }
            };

    private final List<Frame> frames;
    private final int frameWidth;
    private final int frameHeight;
    private final int defaultFrameTime;
    private final boolean interpolatedFrames;

    public AnimationMetadataSection(List<Frame> frames, int frameWidth, int frameHeight, int defaultFrameTime,
            boolean interpolatedFrames) {
        this.frames = List.copyOf(frames);
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.defaultFrameTime = defaultFrameTime;
        this.interpolatedFrames = interpolatedFrames;
    }

    public FrameSize calculateFrameSize(int imageWidth, int imageHeight) {
        if (frameWidth != UNKNOWN_SIZE) {
            return new FrameSize(frameWidth, frameHeight != UNKNOWN_SIZE ? frameHeight : imageHeight);
        }
        if (frameHeight != UNKNOWN_SIZE) return new FrameSize(imageWidth, frameHeight);
        int side = Math.min(imageWidth, imageHeight);
        return new FrameSize(side, side);
    }

    public void forEachFrame(FrameOutput output) {
        for (Frame frame : frames) output.accept(frame.index, frame.time < 0 ? defaultFrameTime : frame.time);
    }

    public record Frame(int index, int time) {
    }

    @FunctionalInterface
    public interface FrameOutput {
        void accept(int index, int time);
    }
}
