package dev.pridaria.flow.util;

import dev.pridaria.flow.config.BloodMarksConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PotionItem;

/**
 * Maps pourable carrier items to the leftover they become, read from the
 * {@code pourItems} config as {@code carrier} or {@code carrier=leftover}.
 */
public final class PourItems {

    private PourItems() {}

    /**
     * The default entries: a water bucket leaves a bucket, a potion a glass bottle.
     */
    public static final List<String> DEFAULTS = List.of(
            "minecraft:water_bucket=minecraft:bucket",
            "minecraft:potion=minecraft:glass_bottle");

    /**
     * Requires a lowercase namespace:path. A bare path without a namespace fails.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    /**
     * Check that an entry is {@code id} or {@code carrier=leftover}, so one typo cannot
     * disable the whole list.
     *
     * @param entry The candidate entry.
     * @return Whether the entry is well-formed.
     */
    public static boolean valid(Object entry) {
        // Non-string config values are rejected.
        if (!(entry instanceof String text)) return false;
        int at = text.indexOf('=');
        // Only the first "=" splits the entry, and a second "=" fails the leftover pattern.
        return at < 0
                ? ID.matcher(text).matches()
                : ID.matcher(text.substring(0, at)).matches()
                && ID.matcher(text.substring(at + 1)).matches();
    }

    private static List<? extends String> readFrom;
    private static Map<Item, Item> table = Map.of();

    /**
     * Rebuilds only when the config list instance changes.
     *
     * @return The carrier-to-leftover table.
     */
    public static synchronized Map<Item, Item> table() {
        List<? extends String> now = BloodMarksConfig.get(BloodMarksConfig.POUR_ITEMS);
        // The config list is compared by reference. A rebuild happens only when the config returns
        // a different list object.
        if (now != readFrom) {
            table = parse(now);
            readFrom = now;
        }
        return table;
    }

    /**
     * Skip invalid entries and unknown carriers; an unknown leftover becomes AIR.
     *
     * @param entries Configured entries.
     * @return The built table.
     */
    static Map<Item, Item> parse(List<? extends String> entries) {
        HashMap<Item, Item> out = new HashMap<>();
        for (String entry : entries) {
            if (!valid(entry)) continue;
            int at = entry.indexOf('=');
            // The carrier must exist in the item registry and must not be air.
            Item item = item(at < 0 ? entry : entry.substring(0, at));
            if (item == null || item == Items.AIR) continue;
            // A bare carrier derives its leftover. An explicit leftover missing from the registry
            // becomes AIR.
            Item left = at < 0 ? leftover(item) : item(entry.substring(at + 1));
            out.put(item, left == null ? Items.AIR : left);
        }
        // For duplicate carriers, the later entry wins. The returned table is unmodifiable.
        return Map.copyOf(out);
    }

    private static Item item(String id) {
        ResourceLocation location = ResourceLocation.tryParse(id);
        // An unknown id yields null instead of going through a registry lookup.
        return location == null || !BuiltInRegistries.ITEM.containsKey(location)
                ? null : BuiltInRegistries.ITEM.get(location);
    }

    /**
     * Know the vessel's crafting remainder, with special-cased buckets and bottles.
     *
     * @param item The carrier item.
     * @return AIR when the carrier has no remainder, otherwise its leftover.
     */
    public static Item leftover(Item item) {
        // Every BucketItem leaves a plain bucket, whatever it holds.
        if (item instanceof BucketItem) return Items.BUCKET;
        if (item instanceof PotionItem) return Items.GLASS_BOTTLE;
        Item remainder = item.getCraftingRemainingItem();
        return remainder == null ? Items.AIR : remainder;
    }

    /**
     * Use {@code carrier} alone when nothing is left over, or {@code carrier=leftover}.
     *
     * @param item The carrier to configure.
     * @return The normalized entry.
     */
    public static String entry(Item item) {
        Item left = leftover(item);
        String id = BuiltInRegistries.ITEM.getKey(item).toString();
        // A bare id round-trips: parse derives the same leftover again through leftover().
        return left == Items.AIR ? id
                : id + "=" + BuiltInRegistries.ITEM.getKey(left);
    }

    /**
     * Remove or append {@code item} by carrier id, keeping the rest of the list.
     *
     * @param entries Current entries.
     * @param item The item to toggle.
     * @return The new list.
     */
    public static List<String> toggled(List<? extends String> entries, Item item) {
        String id = BuiltInRegistries.ITEM.getKey(item).toString();
        ArrayList<String> out = new ArrayList<>();
        boolean removed = false;
        for (String entry : entries) {
            int at = entry.indexOf('=');
            // Removes every entry with this carrier, including duplicates and ones with another
            // leftover.
            if ((at < 0 ? entry : entry.substring(0, at)).equals(id)) removed = true;
            else out.add(entry);
        }
        // The item is appended only when nothing was removed, so the call toggles.
        if (!removed) out.add(entry(item));
        return out;
    }
}
