package dev.pridaria.flow.client;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * Which entity, if any, is currently being drawn as a mask's preview, and the texture to
 * draw it with.
 */
public final class SkinMaskPreview {
    /**
     * Only one subject at a time; begin() replaces any earlier one.
     */
    private static Entity entity;
    private static ResourceLocation texture;

    private SkinMaskPreview() {}

    /** Marks one entity as the preview subject, drawn with the given texture. */
    static void begin(Entity shown, ResourceLocation preview) {
        entity = shown;
        texture = preview;
    }

    static void end() {
        entity = null;
        texture = null;
    }

    /** The replacement texture when {@code candidate} is the current preview subject, else null. */
    public static ResourceLocation texture(Entity candidate) {
        // Matches by identity, not equals(). A null candidate never matches, even when no subject
        // is set.
        return candidate != null && candidate == entity ? texture : null;
    }
}
