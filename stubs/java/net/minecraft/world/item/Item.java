// Stand-in: a plain replacement for the game class net.minecraft.world.item.Item, written from the mod's callers.
package net.minecraft.world.item;

import java.util.Set;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/** An item with a stack size, a crafting remainder and no default components. */
public class Item {
    private static final DataComponentMap NO_COMPONENTS = new DataComponentMap() {
        @Override
        public Set<DataComponentType<?>> keySet() {
            return Set.of();
        }

        @Override
        public <T> T get(DataComponentType<? extends T> type) {
            return null;
        }
    };

    private final int maxStackSize;
    private final Item craftingRemainingItem;

    public Item(int maxStackSize, Item craftingRemainingItem) {
        this.maxStackSize = maxStackSize;
        this.craftingRemainingItem = craftingRemainingItem;
    }

    public DataComponentMap components() {
        // The game's items carry default components such as the max stack size, but this map is
        // empty and its get always answers null.
        return NO_COMPONENTS;
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    public Item getCraftingRemainingItem() {
        return craftingRemainingItem;
    }

    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // This is always 0 here, while the game takes the duration from the stack's food
        // component.
        return 0;
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        return stack;
    }

    /** The block the player looks at within reach, or a miss. */
    protected static BlockHitResult getPlayerPOVHitResult(Level level, Player player, ClipContext.Fluid fluid) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(player.blockInteractionRange()));
        // This uses an empty collision context, while the game builds the context from the player.
        return level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, fluid, CollisionContext.empty()));
    }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "unregistered_item" : id.getPath();
    }
}
