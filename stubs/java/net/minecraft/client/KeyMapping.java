// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    private final boolean mouse;
    private final int code;
    private boolean down;

    public KeyMapping(String name, boolean mouse, int code) {
        this.name = name;
        this.mouse = mouse;
        this.code = code;
    }

    public boolean matches(int keyCode, int scanCode) {
        return !mouse && code == keyCode;
    }

    public boolean matchesMouse(int button) {
        return mouse && code == button;
    }

    public boolean isDown() {
        return down;
    }
}
