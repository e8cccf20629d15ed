package dev.pridaria.flow.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * How a starting world meets the shared settings file: which shared values it takes,
 * and which settings were edited in the world's own file since it last met the shared
 * one, and so are kept as they are.
 */
final class SettingsMeeting {
    private SettingsMeeting() {}

    /**
     * What meeting the two files works out.
     *
     * @param take the shared values this world takes, by setting key
     * @param replaced the world's values they replace, by the same keys
     * @param kept the settings edited in this world's own file since it last met the
     *             shared one, left as they are
     */
    record Plan(
            Map<String, Object> take, Map<String, Object> replaced, List<String> kept) {}

    /**
     * Works out the meeting. A setting whose value in the world differs from the last
     * meeting's record is kept; otherwise a shared value that differs from the world's
     * is taken.
     *
     * @param world the settings as this world holds them now
     * @param synced the last meeting's record, as text by key; empty when this world
     *               never met the shared file
     * @param shared the shared file's values, by the same keys
     * @return the meeting
     */
    static Plan plan(Map<String, Object> world, Map<String, String> synced, Map<String, Object> shared) {
        LinkedHashMap<String, Object> take = new LinkedHashMap<>();
        LinkedHashMap<String, Object> replaced = new LinkedHashMap<>();
        ArrayList<String> kept = new ArrayList<>();
        for (Map.Entry<String, Object> entry : world.entrySet()) {
            String key = entry.getKey();
            Object now = entry.getValue();
            String was = synced.get(key);
            // A key with no record (a new setting, or a world that never met the shared file)
            // counts as unedited. The comparison is on text because the record holds values
            // written by text().
            if (was != null && !was.equals(text(now))) {
                kept.add(key);
                continue;
            }
            Object to = shared.get(key);
            // A shared value that is missing never replaces the world's. An equal one is neither
            // taken nor listed as replaced.
            if (to != null && !to.equals(now)) {
                take.put(key, to);
                replaced.put(key, now);
            }
        }
        return new Plan(take, replaced, kept);
    }

    /**
     * A value as the record writes it: a list as a bracketed list of quoted strings,
     * with backslashes and quotes escaped; anything else as {@link String#valueOf}.
     */
    static String text(Object value) {
        if (value instanceof List<?> list) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : list) {
                // Anything past the opening bracket means an item is already written, so every
                // item but the first gets a comma before it.
                if (out.length() > 1) {
                    out.append(',');
                }
                // Backslashes are escaped before quotes so the backslashes added for quotes are
                // not doubled; the items a and b"c give ["a","b\"c"].
                out.append('"').append(String.valueOf(item).replace("\\", "\\\\").replace("\"", "\\\""))
                        .append('"');
            }
            return out.append(']').toString();
        }
        return String.valueOf(value);
    }
}
