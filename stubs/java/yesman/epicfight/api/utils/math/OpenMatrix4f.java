// Stand-in: a plain replacement for the Epic Fight class of this name, written from the mod's callers.
package yesman.epicfight.api.utils.math;

import org.joml.Matrix4f;

public class OpenMatrix4f extends Matrix4f {
    public OpenMatrix4f load(OpenMatrix4f from) {
        set(from);
        return this;
    }

    public OpenMatrix4f mulBack(OpenMatrix4f right) {
        mul(right);
        return this;
    }

    public static OpenMatrix4f removeTranslation(OpenMatrix4f from, OpenMatrix4f dest) {
        dest.set(from);
        dest.setTranslation(0.0F, 0.0F, 0.0F);
        return dest;
    }
}
