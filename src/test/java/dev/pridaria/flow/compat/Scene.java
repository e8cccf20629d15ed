package dev.pridaria.flow.compat;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import dev.pridaria.flow.StartedHost;
import dev.pridaria.flow.client.ClientWorld;
import dev.pridaria.flow.config.BloodMarksConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import standin.Host;

/** What the compat tests put on the started host's world (the host with the other mods installed). */
final class Scene {
    /** The started host, its player having answered the skin-mask question (client.ClientWorld), so no screen opens over the tests. */
    static final Host HOST = ClientWorld.HOST;
    static final ServerLevel LEVEL = HOST.level;

    private Scene() {
    }

    /** The client's level, which the client draws. */
    static ClientLevel client() {
        return Minecraft.getInstance().level;
    }

    /** Dries the client's blocks at once, as turning rain wetness off does, so that the next rain wets them anew. */
    static void dryBlocks() {
        BloodMarksConfig.RAIN_WETS_BLOCKS.set(false);
        HOST.client.tick(1);
        BloodMarksConfig.RAIN_WETS_BLOCKS.set(true);
    }

    /** The blood-pass vertices the last frame drew over this entity's body (ModelBloodPass.isOverlay batches). */
    static List<Vec3> bloodOver(Entity entity) {
        AABB box = entity.getBoundingBox().inflate(0.35);
        Vec3 eye = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        return ClientWorld.overlay(Minecraft.getInstance().renderBuffers().bufferSource().drawn).stream()
                .map(v -> v.at().add(eye)).filter(at -> box.contains(at.x, at.y, at.z)).toList();
    }

    /** Frames, with the local player at this place facing south, until blood shows over the entity (at most ten seconds). */
    static List<Vec3> framesUntilBloodOver(Entity entity, double x, double z) throws InterruptedException {
        Vec3 old = HOST.player.position();
        HOST.player.setPos(x, 64, z);
        HOST.player.setYRot(0F);
        try {
            for (int i = 0; i < 200 && bloodOver(entity).isEmpty(); i++, Thread.sleep(50)) HOST.client.frame(1.0F);
            return bloodOver(entity);
        } finally {
            HOST.player.setPos(old.x, old.y, old.z);
        }
    }

    static ServerPlayer player(String name, double x, double y, double z) {
        ServerPlayer player = HOST.join(new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        player.setPos(x, y, z);
        return player;
    }

    /** A blow from a mob's hand, as its melee attack deals it. */
    static void hit(LivingEntity victim, LivingEntity striker) {
        HOST.ticks.hurt(victim, HOST.ticks.source("mob_attack", striker, striker, null), 6F);
    }

    static Zombie zombie(double x, double y, double z) {
        Zombie zombie = HOST.ticks.spawn(new Zombie(StartedHost.zombie(), LEVEL, 20F));
        zombie.setPos(x, y, z);
        return zombie;
    }

    static void fill(BlockState state, BlockPos from, BlockPos to) {
        for (int x = from.getX(); x <= to.getX(); x++)
            for (int y = from.getY(); y <= to.getY(); y++)
                for (int z = from.getZ(); z <= to.getZ(); z++) LEVEL.setBlockAndUpdate(new BlockPos(x, y, z), state);
    }
}
