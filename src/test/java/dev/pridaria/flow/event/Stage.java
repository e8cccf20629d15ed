/*
 * Shared fixture used by the event tests. It holds the started host, its server level and the
 * zombie entity type, and adds helpers that spawn zombies, join players and fill blocks. It deals
 * a melee hit and collects the spatter particles sent inside a box. All state lives in the one
 * started host, so entities and blocks from one test stay in the world for the next. That is why
 * the tests use separate coordinates.
 */
package dev.pridaria.flow.event;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import dev.pridaria.flow.StartedHost;
import dev.pridaria.flow.particle.SpatterOptions;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import standin.Host;

/** What the gameplay tests put on the started host's world: their own bodies, players and blocks. */
final class Stage {
    static final Host HOST = StartedHost.get();
    static final ServerLevel LEVEL = HOST.level;
    static final EntityType<Zombie> ZOMBIE = StartedHost.zombie();

    private Stage() {
    }

    static Zombie zombie(double x, double y, double z) {
        // Spawned through the host's ticker before it is moved, so the zombie is placed after it
        // is in the level.
        Zombie zombie = HOST.ticks.spawn(new Zombie(ZOMBIE, LEVEL, 20F));
        zombie.setPos(x, y, z);
        return zombie;
    }

    static ServerPlayer player(String name, double x, double y, double z) {
        // The UUID comes from the name's UTF-8 bytes (a name-based UUID), so the same name always
        // gives the same player identity. Callers pick distinct names for distinct players.
        ServerPlayer player = HOST.join(new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        player.setPos(x, y, z);
        return player;
    }

    /** A blow from a striker's hand, as the game's melee attack deals it. */
    static void hit(LivingEntity victim, LivingEntity striker, float damage) {
        // Players deal "player_attack" and others "mob_attack"; the striker is both the direct and
        // the causing entity of the damage.
        HOST.ticks.hurt(victim, HOST.ticks.source(striker instanceof Player ? "player_attack" : "mob_attack", striker, striker, null), damage);
    }

    static void fill(BlockState state, BlockPos from, BlockPos to) {
        // Bounds are inclusive on each axis, and a from coordinate above its to coordinate places
        // nothing on that axis.
        for (int x = from.getX(); x <= to.getX(); x++)
            for (int y = from.getY(); y <= to.getY(); y++)
                for (int z = from.getZ(); z <= to.getZ(); z++) LEVEL.setBlockAndUpdate(new BlockPos(x, y, z), state);
    }

    /** The blood drops the server has thrown so far inside a box. */
    static List<SpatterOptions> spatters(AABB box) {
        // Reads the level's particle log under its monitor and keeps only SpatterOptions whose
        // position lies in the box.
        synchronized (LEVEL.particlesSent) {
            return LEVEL.particlesSent.stream().filter(p -> box.contains(p.x(), p.y(), p.z()))
                    .map(p -> p.options()).filter(SpatterOptions.class::isInstance).map(SpatterOptions.class::cast).toList();
        }
    }
}
