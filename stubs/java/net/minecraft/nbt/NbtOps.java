// Stand-in: a plain replacement for the game's NbtOps, reading and writing the stand-in tags.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    public Tag createLong(long value) {
        return LongTag.valueOf(value);
    }

    public Tag createFloat(float value) {
        return FloatTag.valueOf(value);
    }

    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    public Tag createList(List<Tag> values) {
        // Always a ListTag; the game's NbtOps packs a list of only long, int or byte tags into the
        // matching array tag.
        ListTag list = new ListTag();
        list.addAll(values);
        return list;
    }

    public Tag createLongList(long[] values) {
        return new LongArrayTag(values.clone());
    }

    public Tag createMap(Map<String, Tag> entries) {
        CompoundTag compound = new CompoundTag();
        entries.forEach(compound::put);
        return compound;
    }

    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag number ? DataResult.success(number.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
    }

    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag string ? DataResult.success(string.value()) : DataResult.error(() -> "Not a string: " + input);
    }

    /**
     * A ByteArrayTag gives an error here; the game's NbtOps reads any collection tag, byte arrays
     * included, as a list.
     */
    public DataResult<List<Tag>> getList(Tag input) {
        if (input instanceof ListTag list) return DataResult.success(new ArrayList<>(list));
        if (input instanceof LongArrayTag longs) {
            List<Tag> out = new ArrayList<>();
            for (long value : longs.getAsLongArray()) out.add(LongTag.valueOf(value));
            return DataResult.success(out);
        }
        return DataResult.error(() -> "Not a list: " + input);
    }

    public DataResult<long[]> getLongList(Tag input) {
        if (input instanceof LongArrayTag longs) return DataResult.success(longs.getAsLongArray().clone());
        if (input instanceof ListTag list) {
            long[] out = new long[list.size()];
            for (int i = 0; i < out.length; i++) {
                if (!(list.get(i) instanceof NumericTag number)) return DataResult.error(() -> "Not a number list: " + input);
                out[i] = number.getAsNumber().longValue();
            }
            return DataResult.success(out);
        }
        return DataResult.error(() -> "Not a long array: " + input);
    }

    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag compound)) return DataResult.error(() -> "Not a compound: " + input);
        Map<String, Tag> out = new LinkedHashMap<>();
        for (String key : compound.getAllKeys()) out.put(key, compound.get(key));
        return DataResult.success(out);
    }
}
