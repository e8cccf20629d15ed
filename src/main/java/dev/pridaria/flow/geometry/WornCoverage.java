/*
 * Maps body heights and accessory slot names onto four one-bit body bands, and picks among
 * coverage masks by band. region buckets a height into a band. choose counts the masks that
 * overlap that band, then uses the seed to return the index of the n-th match, so the same list
 * and seed give the same pick.
 */
package dev.pridaria.flow.geometry;

import java.util.List;
import java.util.Locale;

/**
 * Body band model for worn equipment: which body regions (feet, legs, chest, head) a piece
 * covers, and how deep it has to be submerged to be washed.
 */
public final class WornCoverage {
    public static final int FEET = 1 << 0;
    public static final int LEGS = 1 << 1;
    public static final int CHEST = 1 << 2;
    public static final int HEAD = 1 << 3;
    public static final int ALL = FEET | LEGS | CHEST | HEAD;

    private WornCoverage() {
    }

    public static int region(double height) {
        // For example, 0.5 is at least 0.45 but below 0.75, so it is CHEST; anything below 0.18,
        // negatives included, is FEET.
        return height >= 0.75 ? HEAD : height >= 0.45 ? CHEST : height >= 0.18 ? LEGS : FEET;
    }

    public static int accessory(String identifier) {
        if (identifier == null) {
            return ALL;
        }
        String name = identifier.toLowerCase(Locale.ROOT);
        // Only the text after the last colon is matched, so "x:boots" gives FEET; null and unknown
        // names give ALL.
        int separator = name.lastIndexOf(':');
        if (separator >= 0) {
            name = name.substring(separator + 1);
        }
        return switch (name) {
            case "necklace", "neck", "back", "cape",
                 "body", "chest", "hands", "hand", "ring", "bracelet" -> CHEST;
            case "feet", "shoes", "boots" -> FEET;
            case "legs", "pants", "belt", "waist" -> LEGS;
            case "head", "hat", "face", "eyes", "mask" -> HEAD;
            default -> ALL;
        };
    }

    public static int choose(List<Integer> coverage, double height, long seed) {
        if (coverage.isEmpty() || !Double.isFinite(height)) {
            return -1;
        }
        if (height < 0) {
            // A negative height skips band filtering, so any index can be picked.
            return Math.floorMod(seed, coverage.size());
        }
        int region = region(height);
        int count = 0;
        for (int mask : coverage) {
            if ((mask & region) != 0) {
                count++;
            }
        }
        if (count == 0) {
            return -1;
        }
        // For example, seed 7 with three matching masks gives pick 1, the second match; floorMod
        // keeps negative seeds in range.
        int pick = Math.floorMod(seed, count);
        for (int i = 0; i < coverage.size(); i++) {
            if ((coverage.get(i) & region) == 0) {
                continue;
            }
            if (pick-- == 0) {
                return i;
            }
        }
        return -1;
    }

    public static double washDepth(int coverage, double submerged) {
        if (coverage == FEET) {
            return 0.02;
        }
        if (coverage == LEGS) {
            return 0.45;
        }
        // Only an exact mask matches here; a head-only piece takes the given submerged depth, and
        // combined masks fall through to 0.75.
        if (coverage == HEAD) {
            return submerged;
        }
        return 0.75;
    }
}
