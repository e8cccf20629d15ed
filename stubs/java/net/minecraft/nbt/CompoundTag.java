// Stand-in: a plain replacement for the game's CompoundTag: named tags kept in a plain map.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag put(String key, Tag value) {
        return tags.put(key, value);
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public Set<String> getAllKeys() {
        return tags.keySet();
    }

    public void putByteArray(String key, byte[] value) {
        tags.put(key, new ByteArrayTag(value));
    }

    public byte[] getByteArray(String key) {
        return tags.get(key) instanceof ByteArrayTag bytes ? bytes.getAsByteArray() : new byte[0];
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag that && tags.equals(that.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        // Prints Java's map form, {key=value}, not the SNBT text of the game's CompoundTag.
        return tags.toString();
    }
}
