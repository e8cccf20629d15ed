package dev.pridaria.flow.compat;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;

/**
 * What a body wears beyond its armour, collected from Curios when it is
 * loaded.
 */
public final class WornAccessories {

    /**
     * One worn stack with its coverage.
     */
    public record Piece(ItemStack stack, int coverage) {}

    /**
     * Source of worn pieces: a Curios-backed provider when Curios is loaded, an
     * empty one otherwise, so Curios classes are never loaded without Curios.
     */
    interface Provider {
        List<Piece> collect(LivingEntity entity);
    }

    /**
     * Until init runs, or when Curios is absent, every collect returns an empty list.
     */
    private static Provider provider = entity -> List.of();

    private WornAccessories() {}

    /**
     * Chooses the provider.
     */
    public static void init() {
        // CuriosEquipment is only referenced inside this branch, so its Curios types resolve only
        // when Curios is loaded.
        if (ModList.get().isLoaded("curios")) {
            provider = new CuriosEquipment();
        }
    }

    /**
     * The entity's currently worn accessories.
     *
     * @return the pieces, possibly empty; never null
     */
    public static List<Piece> collect(LivingEntity entity) {
        return provider.collect(entity);
    }
}
