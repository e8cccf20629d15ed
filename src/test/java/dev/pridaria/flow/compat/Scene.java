package dev.pridaria.flow.compat;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import dev.pridaria.flow.StartedHost;
import dev.pridaria.flow.config.BloodMarksConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.state.BlockState;
import standin.Host;

/** What the compat tests put on the started host's world (the host with the other mods installed). */
final class Scene {
    static final Host HOST = StartedHost.get();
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

    static ServerPlayer player(String name, double x, double y, double z) {
        ServerPlayer player = HOST.join(new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        player.setPos(x, y, z);
        return player;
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
