package dev.pridaria.flow.client.scratch;

/** Playback state of an animated sprite. */
public interface SpritePlayback {
    /** Number of animation frames of the sprite. */
    int bloodmarks$frameCount();

    /** The frame currently uploaded for this sprite. */
    int bloodmarks$uploadedFrame();
}
