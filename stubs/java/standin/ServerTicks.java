// Stand-in: the running server's part of the host: it ticks the world and posts the NeoForge events a game
// would post around ticks, hits, deaths, respawns, clicks and item use. What the game does, not tests.
package standin;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class ServerTicks {
    /** The game's own damage type tags (from its data pack) for the types the host makes. */
    private static final Map<String, Set<TagKey<DamageType>>> VANILLA_TAGS = Map.of(
            "arrow", Set.of(DamageTypeTags.IS_PROJECTILE), "trident", Set.of(DamageTypeTags.IS_PROJECTILE),
            "thrown", Set.of(DamageTypeTags.IS_PROJECTILE), "fall", Set.of(DamageTypeTags.IS_FALL),
            "in_fire", Set.of(DamageTypeTags.IS_FIRE), "on_fire", Set.of(DamageTypeTags.IS_FIRE),
            "lava", Set.of(DamageTypeTags.IS_FIRE));
    /** Blocks within which a player tracks an entity. */
    private static final double TRACKING = 64.0;

    private final Host host;
    private final Map<Entity, Set<ServerPlayer>> trackers = new WeakHashMap<>();

    ServerTicks(Host host) {
        this.host = host;
    }

    /** Runs server ticks: each player's connection ticks its player, then the level ticks every entity and block entity. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            host.post(new ServerTickEvent.Pre(host.server));
            for (ServerPlayer player : host.level.players()) {
                host.post(new PlayerTickEvent.Pre(player));
                player.tick();
                host.post(new PlayerTickEvent.Post(player));
            }
            host.post(new LevelTickEvent.Pre(host.level));
            host.level.setGameTime(host.level.getGameTime() + 1);
            for (Entity entity : host.level.getEntities(null, everywhere(), e -> true)) {
                entity.setOldPos();
                entity.tickCount++;
                if (host.post(new EntityTickEvent.Pre(entity)).isCanceled()) continue;
                if (!(entity instanceof Player)) entity.tick();
                host.post(new EntityTickEvent.Post(entity));
                track(entity);
            }
            for (LevelChunk chunk : List.copyOf(host.level.loadedChunks()))
                for (BlockEntity blockEntity : List.copyOf(chunk.getBlockEntities().values())) tick(blockEntity);
            host.post(new LevelTickEvent.Post(host.level));
            host.post(new ServerTickEvent.Post(host.server));
        }
    }

    /** Level.tickBlockEntities: a block entity whose block hands out a ticker is ticked by it, after the entities. */
    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tick(T blockEntity) {
        BlockState state = blockEntity.getBlockState();
        BlockEntityTicker<T> ticker = state.getBlock() instanceof EntityBlock block
                ? block.getTicker(host.level, state, (BlockEntityType<T>) blockEntity.getType()) : null;
        if (ticker != null) ticker.tick(host.level, blockEntity.getBlockPos(), state, blockEntity);
    }

    private static AABB everywhere() {
        return new AABB(-3.0E7, -2048, -3.0E7, 3.0E7, 2048, 3.0E7);
    }

    /** A player near an entity starts tracking it, once, as the chunk map tells. */
    private void track(Entity entity) {
        Set<ServerPlayer> seen = trackers.computeIfAbsent(entity, e -> new HashSet<>());
        for (ServerPlayer player : host.level.players()) {
            if (player != entity && player.distanceToSqr(entity) <= TRACKING * TRACKING && seen.add(player)) {
                host.post(new PlayerEvent.StartTracking(player, entity));
            }
        }
    }

    /** Adds an entity to the level as addFreshEntity does, after EntityJoinLevelEvent. */
    public <T extends Entity> T spawn(T entity) {
        if (!host.post(new EntityJoinLevelEvent(entity, entity.level())).isCanceled()) host.level.addFreshEntity(entity);
        return entity;
    }

    /** A damage source of the game's damage type minecraft:type, with its registry key and the game's tags. */
    public DamageSource source(String type, Entity direct, Entity causing, Vec3 at) {
        ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(type));
        DamageType value = new DamageType(type, VANILLA_TAGS.getOrDefault(type, Set.of()));
        return new DamageSource(new Holder.Reference<>(key, value), direct, causing, at);
    }

    /** LivingEntity.actuallyHurt: LivingDamageEvent.Pre, the health loss, LivingDamageEvent.Post; then death. */
    public void hurt(LivingEntity victim, DamageSource source, float amount) {
        float damage = host.post(new LivingDamageEvent.Pre(victim, source, amount)).getNewDamage();
        if (damage > 0) victim.setHealth(victim.getHealth() - damage);
        host.post(new LivingDamageEvent.Post(victim, source, damage));
        if (victim.getHealth() <= 0) die(victim, source);
    }

    /** LivingEntity.die: LivingDeathEvent; a cancelled death leaves the entity standing. */
    public boolean die(LivingEntity victim, DamageSource source) {
        if (host.post(new LivingDeathEvent(victim, source)).isCanceled()) return false;
        victim.setHealth(0);
        return true;
    }

    /** PlayerList.respawn: a new player for the same profile, PlayerEvent.Clone, the old one removed. */
    public ServerPlayer respawn(ServerPlayer old, boolean wasDeath) {
        ServerPlayer clone = new ServerPlayer(host.server, host.level, old.getGameProfile(), 0);
        clone.setPos(old.getX(), old.getY(), old.getZ());
        host.post(new PlayerEvent.Clone(clone, old, wasDeath));
        old.discard();
        host.server.getPlayerList().getPlayers().remove(old);
        host.server.getPlayerList().getPlayers().add(clone);
        host.level.addFreshEntity(clone);
        return clone;
    }

    /** A right click on a block: the event, then (when not cancelled) the item's use as RightClickItem. */
    public InteractionResult useOn(Player player, InteractionHand hand, BlockPos pos) {
        PlayerInteractEvent.RightClickBlock event = host.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos));
        return event.isCanceled() ? event.getCancellationResult() : use(player, hand);
    }

    /** A right click in the air with the item in hand. */
    public InteractionResult use(Player player, InteractionHand hand) {
        PlayerInteractEvent.RightClickItem event = host.post(new PlayerInteractEvent.RightClickItem(player, hand));
        return event.isCanceled() ? event.getCancellationResult() : InteractionResult.PASS;
    }

    /** Releases the use button: the Stop event, then the use ends. */
    public void release(LivingEntity entity) {
        if (entity.isUsingItem()) host.post(new LivingEntityUseItemEvent.Stop(entity, entity.getUseItem(), entity.getUseItemRemainingTicks()));
        entity.stopUsingItem();
    }
}
