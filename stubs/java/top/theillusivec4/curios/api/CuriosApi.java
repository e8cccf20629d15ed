// Stand-in: a plain replacement for the Curios API type of this name, written from the mod's callers.
package top.theillusivec4.curios.api;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.type.capability.ICurio;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.common.inventory.CuriosInventory;

public final class CuriosApi {
    private static final Map<LivingEntity, ICuriosItemHandler> INVENTORIES = new WeakHashMap<>();
    private static final Map<Item, ICurio> CURIOS = new WeakHashMap<>();

    private CuriosApi() {
    }

    /** Players carry the default slots; other entities have no Curios inventory. */
    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        synchronized (INVENTORIES) {
            if (entity instanceof Player) return Optional.of(INVENTORIES.computeIfAbsent(entity, player -> new CuriosInventory()));
            return Optional.ofNullable(INVENTORIES.get(entity));
        }
    }

    /** Makes an item a curio with this behaviour. */
    public static void registerCurio(Item item, ICurio curio) {
        synchronized (CURIOS) {
            CURIOS.put(item, curio);
        }
    }

    public static Optional<ICurio> getCurio(ItemStack stack) {
        synchronized (CURIOS) {
            return Optional.ofNullable(CURIOS.get(stack.getItem()));
        }
    }
}
