/*
 * Lets a sneaking player pour a pourable container over themselves. begin intercepts the
 * right-click, registers the player in STARTED and starts item use. start forces a 32-tick
 * duration for registered users, and tick cancels the use when sneaking stops, the player dies or
 * the item stops qualifying. finish, given the completing stack, washes and extinguishes the
 * player on the server and returns what is left. STARTED is shared by these handlers and cleared
 * by tick, stop, playerTick and finish, so an entry lasts only while a pour started here is
 * running.
 */
package dev.pridaria.flow.event;

import dev.pridaria.flow.mixin.ItemPovInvoker;
import dev.pridaria.flow.util.PourItems;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * 潜行时使用水瓶、水桶等容器, 把水倒在自己身上: 读条由本类接管 (固定 32 刻),
 * 完成后清洗身体、灭火, 并退回空容器。
 */
@EventBusSubscriber(modid = "pridaria_flow")
public final class WaterPour {

    private WaterPour() {}

    /** 由本类发起的倒水读条 (弱引用, 实体回收后自动移除)。 */
    private static final Map<LivingEntity, Boolean> STARTED = Collections.synchronizedMap(new WeakHashMap<>());

    /** 倒完后留下的容器物品; {@code null} 表示该物品不可倒。 */
    public static Item container(ItemStack stack) {
        // PourItems.table() maps each pourable item to what remains after pouring; items absent
        // from it cannot be poured, and Items.AIR as the remainder means nothing is handed back
        // (see finish).
        Item left = PourItems.table().get(stack.getItem());
        if (left == null) return null;
        if (stack.getItem() instanceof PotionItem
                && !water(stack.get(DataComponents.POTION_CONTENTS))) {
            return null; // 非水药水不可倒
        }
        return left;
    }

    private static boolean water(PotionContents contents) {
        return contents != null
                && contents.is(Potions.WATER)
                && !contents.hasEffects(); // 只认无效果的纯水
    }

    /** 实体是否正在倒水。 */
    public static boolean pouring(LivingEntity entity) {
        // All three conditions must hold, so sneaking while using an unrelated item does not
        // count.
        return entity.isUsingItem()
                && entity.isShiftKeyDown()
                && container(entity.getUseItem()) != null;
    }

    /**
     * 读条已进行的刻数。物品自身没有使用时长时, 按 32 刻的倒水读条由剩余刻数推算;
     * 剩余刻数不为正时返回其相反数。
     */
    public static int ticks(LivingEntity entity) {
        // Items with their own use duration keep the vanilla count; for the rest the count comes
        // from the 32 ticks forced in start, e.g. 20 ticks remaining gives 12.
        if (entity.getUseItem().getUseDuration(entity) > 0) return entity.getTicksUsingItem();
        int remaining = entity.getUseItemRemainingTicks();
        return remaining > 0 ? 32 - remaining : -remaining;
    }

    /**
     * At LOW priority, a click canceled by an earlier handler never reaches begin, because
     * canceled events are not delivered to ordinary subscribers.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void useItem(PlayerInteractEvent.RightClickItem event) {
        begin(event);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void useOnBlock(PlayerInteractEvent.RightClickBlock event) {
        begin(event);
    }

    private static void begin(PlayerInteractEvent event) {
        Player player = event.getEntity();
        ItemStack stack = event.getItemStack();
        // Together with the 10-tick cooldown set in finish, the cooldown check keeps a new pour
        // from starting right after one completes.
        if (player.isShiftKeyDown()
                && player.isAlive()
                && !player.isSpectator()
                && !player.isUsingItem()
                && container(stack) != null
                && !player.getCooldowns().isOnCooldown(stack.getItem())) {
            // The return comes before any cancel, so vanilla placement or pickup still runs for
            // that click.
            if (aimedAtBlock(player, stack)) return; // 桶瞄准方块时交给原版处理
            // 接管本次右键
            if (event instanceof PlayerInteractEvent.RightClickItem item) {
                // Canceling with CONSUME keeps the item's own use behaviour from running for this
                // click.
                item.setCanceled(true);
                item.setCancellationResult(InteractionResult.CONSUME);
            } else if (event instanceof PlayerInteractEvent.RightClickBlock block) {
                block.setCanceled(true);
                block.setCancellationResult(InteractionResult.CONSUME);
            }
            // Registration must come before startUsingItem, because starting use fires
            // LivingEntityUseItemEvent.Start, and start only sets the 32-tick duration for
            // entities already in STARTED.
            STARTED.put(player, Boolean.TRUE);
            player.startUsingItem(event.getHand());
            // 未能开始读条时撤销登记
            if (!player.isUsingItem()) STARTED.remove(player);
        }
    }

    /**
     * Only buckets can defer, and only when the ray cast from ItemPovInvoker.bloodmarks$pov,
     * ignoring fluids, hits a block.
     */
    static boolean aimedAtBlock(Player player, ItemStack stack) {
        return stack.getItem() instanceof BucketItem
                && ItemPovInvoker.bloodmarks$pov(player.level(), player, ClipContext.Fluid.NONE).getType()
                        == HitResult.Type.BLOCK;
    }

    // 倒水读条固定 32 刻
    @SubscribeEvent
    public static void start(LivingEntityUseItemEvent.Start event) {
        // Checking STARTED leaves ordinary uses, such as drinking a water bottle without sneaking,
        // at their vanilla duration.
        if (STARTED.containsKey(event.getEntity())
                && container(event.getItem()) != null) {
            event.setDuration(32);
        }
    }

    /** 每刻检查: 松开潜行、死亡或物品不可倒时中止读条; 第 9 刻播放倒出声。 */
    @SubscribeEvent
    public static void tick(LivingEntityUseItemEvent.Tick event) {
        LivingEntity entity = event.getEntity();
        if (!STARTED.containsKey(entity)) return;
        // Any failed condition ends the whole pour; the player has to click again to restart it.
        if (!entity.isShiftKeyDown() || !entity.isAlive() || container(event.getItem()) == null) {
            STARTED.remove(entity);
            entity.stopUsingItem();
            return;
        }
        // getDuration is the remaining tick count, so 32 - duration equals 9 when 23 ticks remain,
        // nine ticks into the pour.
        if (entity.level() instanceof ServerLevel level
                && 32 - event.getDuration() == 9) {
            level.playSound(
                    null, // 不排除任何玩家
                    entity.getX(),
                    entity.getY(),
                    entity.getZ(),
                    event.getItem().getItem() instanceof BucketItem
                            ? SoundEvents.BUCKET_EMPTY
                            : SoundEvents.BOTTLE_EMPTY,
                    entity.getSoundSource(),
                    0.9F,
                    1.0F);
        }
    }

    @SubscribeEvent
    public static void stop(LivingEntityUseItemEvent.Stop event) {
        STARTED.remove(event.getEntity());
    }

    /** 玩家已不在使用物品时清除登记。 */
    @SubscribeEvent
    public static void playerTick(PlayerTickEvent.Post event) {
        // Catches any use that ended without tick, stop or finish removing the entry.
        if (!event.getEntity().isUsingItem()) STARTED.remove(event.getEntity());
    }

    /** 读条完成: 倒出水 + 取回容器 (空瓶/空桶)。 */
    public static ItemStack finish(ItemStack stack, LivingEntity entity) {
        // The single remove both tests and clears the registration, so finish acts at most once
        // per pour.
        if (STARTED.remove(entity) == null) return null; // 非本系统发起, 不处理
        Item empty = container(stack);
        if (empty != null && entity instanceof Player player) {
            // The client gets the stack back unchanged; washing, sounds, the stat and the cooldown
            // happen only on the server.
            if (!(entity.level() instanceof ServerLevel level)) return stack; // 客户端只返回原物品
            BodyWashing.washAll(player);
            player.clearFire(); // 同时灭火
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.PLAYER_SPLASH, player.getSoundSource(), 0.3F, 1.3F);
            player.awardStat(Stats.ITEM_USED.get(stack.getItem()));
            // begin checks this cooldown.
            player.getCooldowns().addCooldown(stack.getItem(), 10);
            if (empty == Items.AIR) { // 无容器可退: 直接消耗物品
                // Players with instabuild keep the item.
                if (!player.getAbilities().instabuild) stack.shrink(1);
                return stack;
            }
            // createFilledResult shrinks the poured stack and hands the player a new stack of the
            // leftover item.
            return ItemUtils.createFilledResult(stack, player, new ItemStack(empty));
        }
        // Reached when the item is no longer pourable or the user is not a player; the
        // registration is already cleared.
        return null; // 现已不可倒或不是玩家: 不处理
    }
}
