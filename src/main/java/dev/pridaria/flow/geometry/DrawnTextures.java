/*
 * Returns the normalized key when the listed test accepts it, or when the raw texture ends in .png
 * and passes image; null if normalization throws or neither applies.
 */
package dev.pridaria.flow.geometry;

import java.util.function.Predicate;

public final class DrawnTextures {
    private DrawnTextures() {
    }

    public static String key(String texture, Predicate<String> listed, Predicate<String> image) {
        String key;
        try {
            key = TextureRuleSet.normalizeKey(texture);
        } catch (RuntimeException invalid) {
            return null;
        }
        if (listed.test(key)) return key;
        return texture.endsWith(".png") && image.test(texture) ? key : null;
    }
}
