// Stand-in: a plain replacement for the game class net.minecraft.world.entity.LivingEntity, written from the mod's callers.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;

/** A living entity with health and one stack per equipment slot. */
public class LivingEntity extends Entity {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private final float maxHealth;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public boolean swinging;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private InteractionHand usedItemHand = InteractionHand.MAIN_HAND;
    /** A client copy's using flag, as the server's entity data sends it: the copy counts its ticks of use on its own. */
    private boolean usingSent;

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level, float maxHealth) {
        super(type, level);
        this.maxHealth = maxHealth;
        this.health = maxHealth;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, maxHealth));
    }

    public float getMaxHealth() {
        return maxHealth;
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && health > 0.0F;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && !isUsingItem()) {
            var start = NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(this, stack, stack.getUseDuration(this)));
            if (start.isCanceled()) {
                return;
            }
            useItem = stack;
            useItemRemaining = start.getDuration();
            usedItemHand = hand;
        }
    }

    /** The living part of a tick: it stands on whatever collides under its feet, and the item in use goes on. */
    @Override
    public void tick() {
        super.tick();
        BlockPos below = BlockPos.containing(getX(), getY() - 1.0E-3, getZ());
        setOnGround(!level().getBlockState(below).getCollisionShape(level(), below).isEmpty());
        updatingUsingItem();
    }

    /** One tick of use: the Tick event may change the ticks left; at none left the use completes. */
    protected void updatingUsingItem() {
        if (!isUsingItem()) {
            return;
        }
        if (getItemInHand(usedItemHand) != useItem) {
            stopUsingItem();
            return;
        }
        var tick = NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Tick(this, useItem, useItemRemaining));
        useItemRemaining = tick.isCanceled() ? -1 : tick.getDuration();
        if (--useItemRemaining == 0 && !level().isClientSide) {
            completeUsingItem();
        }
    }

    protected void completeUsingItem() {
        if (useItem.isEmpty()) {
            return;
        }
        triggerItemUseEffects(useItem, 16);
        ItemStack result = useItem.finishUsingItem(level(), this);
        if (result != useItem) {
            setItemSlot(usedItemHand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, result);
        }
        stopUsingItem();
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty() && (useItemRemaining > 0 || usingSent);
    }

    /** The server's using flag and hand arriving at a client copy: the item in that hand is in use from here, or none. */
    public void setUsingSent(boolean using, InteractionHand hand) {
        if (using == usingSent) return;
        usingSent = using;
        useItem = using ? getItemInHand(hand) : ItemStack.EMPTY;
        useItemRemaining = using ? useItem.getUseDuration(this) : 0;
        usedItemHand = hand;
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public InteractionHand getUsedItemHand() {
        return usedItemHand;
    }

    public int getUseItemRemainingTicks() {
        return useItemRemaining;
    }

    public int getTicksUsingItem() {
        return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0;
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    protected void triggerItemUseEffects(ItemStack stack, int count) {
    }

    public boolean isSleeping() {
        return getPose() == Pose.SLEEPING;
    }

    public boolean isFallFlying() {
        return getPose() == Pose.FALL_FLYING;
    }

    public boolean isVisuallySwimming() {
        return getPose() == Pose.SWIMMING;
    }

    public boolean isAutoSpinAttack() {
        return getPose() == Pose.SPIN_ATTACK;
    }

    public float getScale() {
        return 1.0F;
    }

    public float getAgeScale() {
        return 1.0F;
    }
}
