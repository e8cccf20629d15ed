/*
 * Declares three tag keys in the bloodmarks namespace, one on the damage-type registry and two on
 * the block registry, so their members come from data-pack tag files rather than from code.
 */
package dev.pridaria.flow.data;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.block.Block;

/** Blood-related tag keys. */
public final class BloodTags {
    /**
     * Holds only constants and is never instantiated.
     */
    private BloodTags() {
    }
    /** Damage types that never cause blood. */
    public static final TagKey<DamageType> NO_BLOOD = TagKey.create(Registries.DAMAGE_TYPE,
        ResourceLocation.fromNamespaceAndPath("bloodmarks", "no_blood"));
    public static final TagKey<Block> PASSES_THROUGH = TagKey.create(Registries.BLOCK,
        ResourceLocation.fromNamespaceAndPath("bloodmarks", "passes_through"));
    public static final TagKey<Block> SHEDS_BLOOD = TagKey.create(Registries.BLOCK,
        ResourceLocation.fromNamespaceAndPath("bloodmarks", "sheds_blood"));
}
