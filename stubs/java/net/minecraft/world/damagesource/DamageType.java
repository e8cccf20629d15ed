// Stand-in: a plain replacement for the game class net.minecraft.world.damagesource.DamageType, written from the mod's callers.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.tags.TagKey;

public final class DamageType {
    private final String msgId;
    private final Set<TagKey<DamageType>> tags;

    public DamageType(String msgId, Set<TagKey<DamageType>> tags) {
        this.msgId = msgId;
        this.tags = Set.copyOf(tags);
    }

    public boolean is(TagKey<DamageType> tag) {
        return tags.contains(tag);
    }

    @Override
    public String toString() {
        return "DamageType[" + msgId + "]";
    }
}
