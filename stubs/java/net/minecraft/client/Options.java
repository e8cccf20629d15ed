// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public class Options {
    public final KeyMapping keyAttack = new KeyMapping("key.attack", true, 0);
    private final OptionInstance<Integer> fov = new OptionInstance<>("options.fov", OptionInstance.noTooltip(),
            (caption, value) -> genericValueLabel(caption, Component.literal(String.valueOf(value))),
            new OptionInstance.IntRange(30, 110), 70, value -> {});
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("options.renderDistance", OptionInstance.noTooltip(),
            (caption, value) -> genericValueLabel(caption, Component.literal(String.valueOf(value))),
            new OptionInstance.IntRange(2, 32), 12, value -> {});
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    /**
     * Returns the player's setting alone; the game also caps it by the server's view distance
     * whenever the server has sent one.
     */
    public int getEffectiveRenderDistance() {
        return renderDistance.get();
    }

    public static Component genericValueLabel(Component caption, Component value) {
        return Component.translatable("options.generic_value", caption, value);
    }
}
