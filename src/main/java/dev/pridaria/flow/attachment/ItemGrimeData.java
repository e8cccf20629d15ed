/*
 * Stores an item's grime under one NBT key, decoding it with GrimeCodecs and falling back to
 * Grime.CLEAN when the tag is null, the key is absent or parsing fails; write reports whether the
 * tag actually changed.
 */
package dev.pridaria.flow.attachment;

import dev.pridaria.flow.geometry.Grime;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

public final class ItemGrimeData {
    public static final String KEY = "bloodmarks:grime";

    private ItemGrimeData() {
    }

    public static Grime read(CompoundTag tag) {
        if (tag == null || !tag.m_128441_(KEY)) {
            return Grime.CLEAN;
        }
        return GrimeCodecs.CODEC.parse(NbtOps.f_128958_, tag.m_128423_(KEY)).result().orElse(Grime.CLEAN);
    }

    public static boolean write(CompoundTag tag, Grime grime) {
        if (grime.clean()) {
            if (!tag.m_128441_(KEY)) {
                return false;
            }
            tag.m_128473_(KEY);
            return true;
        }

        // Comparing with the decoded value skips re-encoding when nothing would change, so the
        // caller gets false.
        if (read(tag).equals(grime)) {
            return false;
        }

        Optional<Tag> encoded = GrimeCodecs.CODEC.encodeStart(NbtOps.f_128958_, grime).result();
        if (encoded.isEmpty()) {
            return false;
        }

        tag.m_128365_(KEY, encoded.get());
        return true;
    }
}
