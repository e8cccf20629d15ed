// Stand-in host: the client's part of the game on the client distribution: the client mod-bus events at load, the
// join (a client level fed from the server as the game's chunk, entity and particle packets feed it), client ticks
// and frames, as Minecraft.tick and Minecraft.runTick -> GameRenderer.render -> LevelRenderer.renderLevel run them,
// and leaving. No window, GL context or sound device: what is drawn stays in the buffers it was written to.
package standin;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import io.netty.buffer.Unpooled;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentSync;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterRenderBuffersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class ClientSide {
    private static final AABB EVERYWHERE = new AABB(-3.0E7, -2048, -3.0E7, 3.0E7, 2048, 3.0E7);

    private final Host host;
    /** The client's copy of each server entity it was sent, by the server entity. */
    private final Map<Entity, Entity> copies = new IdentityHashMap<>();
    /** What was last sent of each server entity: the server sends what changed. */
    private final Map<Entity, Moved> moved = new IdentityHashMap<>();
    private final Map<Entity, Map<EquipmentSlot, ItemStack>> gear = new IdentityHashMap<>();
    private final List<PreparableReloadListener> reloadListeners = new ArrayList<>();

    /** The part of an entity's state the game's move and entity data packets carry. */
    private record Moved(Vec3 position, float yRot, float xRot, float headRot, float bodyRot, Vec3 motion,
            boolean onGround, boolean shift, boolean sprint, float health) {
        static Moved of(Entity entity) {
            LivingEntity living = entity instanceof LivingEntity l ? l : null;
            return new Moved(entity.position(), entity.getYRot(), entity.getXRot(), living == null ? 0 : living.yHeadRot,
                    living == null ? 0 : living.yBodyRot, entity.getDeltaMovement(), entity.onGround(),
                    entity.isShiftKeyDown(), entity.isSprinting(), living == null ? 0 : living.getHealth());
        }
    }

    ClientSide(Host host) {
        this.host = host;
    }

    // --- load ---

    /** The client's mod-bus events at load, in the game's order: render buffers, reload listeners, particles, then the first resource reload. */
    void load() {
        Minecraft minecraft = Minecraft.getInstance();
        RegisterRenderBuffersEvent buffers = host.modBus.post(new RegisterRenderBuffersEvent());
        buffers.getRenderTypes().forEach(minecraft.renderBuffers()::addFixedBuffer);
        reloadListeners.addAll(host.modBus.post(new RegisterClientReloadListenersEvent()).getListeners());
        RegisterParticleProvidersEvent particles = host.modBus.post(new RegisterParticleProvidersEvent());
        particles.getSpriteSets().forEach((type, registration) -> register(minecraft, type, registration));
        int shaders = reload();
        host.log.add("client loaded: " + particles.getSpriteSets().size() + " particle providers, " + shaders + " shaders, "
                + buffers.getRenderTypes().size() + " render buffers, " + reloadListeners.size() + " reload listeners");
    }

    /** A resource reload (as F3+T): the models are baked (ModifyBakingResult, BakingCompleted), the shaders loaded, the reload listeners run. */
    public int reload() {
        Minecraft minecraft = Minecraft.getInstance();
        host.modBus.post(new ModelEvent.ModifyBakingResult(minecraft.getModelManager().bake()));
        host.modBus.post(new ModelEvent.BakingCompleted());
        RegisterShadersEvent shaders = host.modBus.post(new RegisterShadersEvent(minecraft.getResourceManager()));
        for (RegisterShadersEvent.Registered shader : shaders.getShaders()) shader.onLoaded().accept(shader.shader());
        for (PreparableReloadListener listener : reloadListeners) {
            listener.reload(minecraft.getResourceManager(), Runnable::run, Runnable::run).join();
        }
        return shaders.getShaders().size();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void register(Minecraft minecraft, Object type, Object registration) {
        minecraft.particleEngine.register((net.minecraft.core.particles.ParticleType) type,
                (net.minecraft.client.particle.ParticleEngine.SpriteParticleRegistration) registration);
    }

    // --- joining and leaving ---

    /** The client logs in as this server player: a client level and player, LoggingIn, then what the server shows. */
    public void join(ServerPlayer joined) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = new ClientLevel(Level.OVERWORLD, new DimensionType(false), new Biome(0.8F, true), 1L);
        LocalPlayer player = new LocalPlayer(level, joined.getGameProfile());
        player.setId(joined.getId());
        player.setPos(joined.getX(), joined.getY(), joined.getZ());
        level.addFreshEntity(player);
        minecraft.level = level;
        minecraft.player = player;
        minecraft.setConnection(new ClientPacketListener());
        host.player = joined;
        host.clientPlayer = player;
        copies.put(joined, player);
        AttachmentSync.setClient(level::getEntity, host::deliver);
        host.level.particleSink = this::particles;
        host.level.soundSink = this::sound;
        host.post(new ClientPlayerNetworkEvent.LoggingIn(player));
        AttachmentSync.pair(joined, player);
        sync();
    }

    /**
     * The client leaves the world: LoggingOut, then the client level unloads; the server logs its player out. Joining
     * again is host.join with the same profile (a new server player, as a reconnect makes).
     */
    public void leave() {
        Minecraft minecraft = Minecraft.getInstance();
        host.post(new ClientPlayerNetworkEvent.LoggingOut(minecraft.player));
        host.post(new LevelEvent.Unload(minecraft.level));
        minecraft.particleEngine.clearParticles();
        minecraft.level = null;
        minecraft.player = null;
        minecraft.setConnection(null);
        host.clientPlayer = null;
        host.disconnected();
        copies.clear();
        moved.clear();
        gear.clear();
        host.level.particleSink = sent -> {
        };
        host.level.soundSink = (except, played) -> {
        };
        AttachmentSync.setClient(id -> null, Runnable::run);
        ServerPlayer left = host.player;
        host.player = null;
        host.post(new PlayerEvent.PlayerLoggedOutEvent(left));
        left.discard();
        host.server.getPlayerList().getPlayers().remove(left);
    }

    // --- what the server sends ---

    /** The client's copy of a server entity (the same type and id), once the server has sent it. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> T copyOf(Entity entity) {
        sync();
        return (T) copies.get(entity);
    }

    /**
     * Hands the client what the server shows it, as the game's packets do: the blocks of the server's chunks, each
     * entity (added with its synced attachments, moved, re-equipped, removed), each when it changed.
     */
    public void sync() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        for (LevelChunk chunk : host.level.loadedChunks()) {
            LevelChunk shown = level.getChunk(chunk.getPos().x, chunk.getPos().z);
            chunk.blocks().forEach((pos, state) -> {
                if (shown.getBlockState(pos) != state) shown(shown, pos, state);
            });
            for (BlockPos pos : new ArrayList<>(shown.blocks().keySet())) {
                if (!chunk.blocks().containsKey(pos)) shown(shown, pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
            }
        }
        for (Entity entity : host.level.getEntities(null, EVERYWHERE, e -> true)) {
            Entity copy = copies.get(entity);
            if (copy == null && (copy = add(level, entity)) == null) continue;
            update(entity, copy);
        }
        copies.entrySet().removeIf(entry -> {
            if (!entry.getKey().isRemoved()) return false;
            if (entry.getValue() != host.clientPlayer) entry.getValue().discard();
            moved.remove(entry.getKey());
            gear.remove(entry.getKey());
            return true;
        });
    }

    /** A block the client is sent: set in its chunk, its section marked for meshing, as the game's block update does. */
    private static void shown(LevelChunk shown, BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        shown.setBlockState(pos, state, false);
        Minecraft.getInstance().levelRenderer.setSectionDirty(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
    }

    private Entity add(ClientLevel level, Entity entity) {
        Entity copy;
        if (entity instanceof Player player && host.clientPlayer != null && player.getUUID().equals(host.clientPlayer.getUUID())) {
            copy = host.clientPlayer;
        } else if (entity instanceof Player player) {
            copy = new AbstractClientPlayer(level, player.getGameProfile()) {
            };
        } else {
            copy = entity.getType().create(level);
        }
        if (copy == null) return null;
        copy.setId(entity.getId());
        copies.put(entity, copy);
        if (copy != host.clientPlayer) {
            copy.setPos(entity.getX(), entity.getY(), entity.getZ());
            copy.setOldPos();
            level.addFreshEntity(copy);
            host.post(new EntityJoinLevelEvent(copy, level));
        }
        AttachmentSync.pair(entity, copy);
        return copy;
    }

    private void update(Entity entity, Entity copy) {
        Moved now = Moved.of(entity);
        if (!now.equals(moved.put(entity, now))) {
            // The own player's position packet and moves of more than 8 blocks are teleports: no interpolation from before.
            boolean teleport = copy == host.clientPlayer || copy.position().distanceToSqr(now.position) > 64.0;
            copy.setPos(now.position.x, now.position.y, now.position.z);
            if (teleport) copy.setOldPos();
            copy.setYRot(now.yRot);
            copy.setXRot(now.xRot);
            copy.setDeltaMovement(now.motion);
            copy.setOnGround(now.onGround);
            copy.setShiftKeyDown(now.shift);
            copy.setSprinting(now.sprint);
            if (copy instanceof LivingEntity living) {
                living.yHeadRot = now.headRot;
                living.yBodyRot = now.bodyRot;
                living.setHealth(now.health);
            }
        }
        if (entity instanceof LivingEntity living && copy instanceof LivingEntity shown) {
            Map<EquipmentSlot, ItemStack> sent = gear.computeIfAbsent(entity, e -> new EnumMap<>(EquipmentSlot.class));
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack stack = living.getItemBySlot(slot);
                if (!same(sent.getOrDefault(slot, ItemStack.EMPTY), stack)) {
                    sent.put(slot, stack.copy());
                    shown.setItemSlot(slot, stack.copy());
                }
            }
        }
        if (entity instanceof LivingEntity living && copy instanceof LivingEntity shown && copy != host.clientPlayer) {
            shown.setUsingSent(living.isUsingItem(), living.getUsedItemHand());
        }
        if (entity instanceof ItemEntity item && copy instanceof ItemEntity shown) {
            Map<EquipmentSlot, ItemStack> sent = gear.computeIfAbsent(entity, e -> new EnumMap<>(EquipmentSlot.class));
            if (!same(sent.getOrDefault(EquipmentSlot.MAINHAND, ItemStack.EMPTY), item.getItem())) {
                sent.put(EquipmentSlot.MAINHAND, item.getItem().copy());
                shown.setItem(item.getItem().copy());
            }
        }
    }

    private static boolean same(ItemStack a, ItemStack b) {
        return a.getCount() == b.getCount() && ItemStack.isSameItemSameComponents(a, b);
    }

    /** The game's particle packet: the options go through their stream codec, then count 0 is one particle with the given motion, more are spread. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void particles(ServerLevel.SentParticles sent) {
        if (!sent.to().contains(host.player)) return;
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        StreamCodec codec = sent.options().getType().streamCodec();
        codec.encode(buffer, sent.options());
        host.deliver(() -> {
            ParticleOptions options = (ParticleOptions) codec.decode(buffer);
            ClientLevel level = Minecraft.getInstance().level;
            if (level == null) return;
            if (sent.count() == 0) {
                level.addParticle(options, sent.x(), sent.y(), sent.z(), sent.speed() * sent.dx(), sent.speed() * sent.dy(), sent.speed() * sent.dz());
                return;
            }
            java.util.Random random = new java.util.Random(level.getRandom().nextLong());
            for (int i = 0; i < sent.count(); i++) {
                level.addParticle(options, sent.x() + random.nextGaussian() * sent.dx(), sent.y() + random.nextGaussian() * sent.dy(),
                        sent.z() + random.nextGaussian() * sent.dz(), random.nextGaussian() * sent.speed(),
                        random.nextGaussian() * sent.speed(), random.nextGaussian() * sent.speed());
            }
        });
    }

    /** The game's sound packet: a sound the server played reaches the client when its player is in earshot and not the one left out. */
    private void sound(Player except, Level.Played played) {
        double range = played.volume() > 1.0F ? 16.0 * played.volume() : 16.0;
        if (except == host.player || host.player.distanceToSqr(played.x(), played.y(), played.z()) > range * range) return;
        host.deliver(() -> {
            ClientLevel level = Minecraft.getInstance().level;
            if (level != null) level.playLocalSound(played.x(), played.y(), played.z(), played.sound(), played.source(), played.volume(), played.pitch(), false);
        });
    }

    // --- ticks and frames ---

    /**
     * Runs client ticks: the server's answers to the client's payloads, ClientTickEvent.Pre, what arrived from the
     * server, the client level's entities (players between PlayerTickEvent.Pre and Post, each between
     * EntityTickEvent.Pre and Post), the particles, ClientTickEvent.Post.
     */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            host.received();
            host.post(new ClientTickEvent.Pre());
            if (Minecraft.getInstance().screen != null) Minecraft.getInstance().screen.tick();
            Minecraft minecraft = Minecraft.getInstance();
            ClientLevel level = minecraft.level;
            if (level != null) {
                List<Entity> entities = new ArrayList<>();
                level.entitiesForRendering().forEach(entities::add);
                for (Entity entity : entities) {
                    entity.setOldPos();
                    entity.yRotO = entity.getYRot();
                    entity.xRotO = entity.getXRot();
                    if (entity instanceof LivingEntity living) {
                        living.yBodyRotO = living.yBodyRot;
                        living.yHeadRotO = living.yHeadRot;
                    }
                }
                sync();
                // The client's clock runs on its own each tick; the server's time packets only move it ahead.
                level.setGameTime(Math.max(level.getGameTime() + 1, host.level.getGameTime()));
                level.setRainLevel(host.level.getRainLevel(1.0F));
                for (Entity entity : entities) {
                    if (entity.isRemoved()) continue;
                    entity.tickCount++;
                    if (host.post(new EntityTickEvent.Pre(entity)).isCanceled()) continue;
                    if (entity instanceof Player player) host.post(new PlayerTickEvent.Pre(player));
                    entity.tick();
                    if (entity instanceof Player player) host.post(new PlayerTickEvent.Post(player));
                    host.post(new EntityTickEvent.Post(entity));
                }
                minecraft.particleEngine.tick();
            }
            host.post(new ClientTickEvent.Post());
        }
    }

    /** Draws one frame at this partial tick: what arrived, RenderFrameEvent.Pre, the level (its stages, entities, particles), Post. */
    public void frame(float partialTick) {
        sync();
        DeltaTracker delta = runsNormally -> partialTick;
        host.post(new RenderFrameEvent.Pre(delta));
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != null) {
            minecraft.gameRenderer.getMainCamera().setup(minecraft.level, minecraft.getCameraEntity(), false, false, partialTick);
            minecraft.levelRenderer.renderLevel(delta, minecraft.gameRenderer.getMainCamera());
        }
        host.post(new RenderFrameEvent.Post(delta));
    }
}
