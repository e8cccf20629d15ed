// Stand-in: a plain replacement for the game's CommandSourceStack: who runs a command, where, with which permission level, and the replies it was sent.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final ServerLevel level;
    private final Vec3 position;
    public final int permissionLevel;
    public final List<Component> messages = new ArrayList<>();

    public CommandSourceStack(ServerLevel level, Vec3 position, int permissionLevel) {
        this.level = level;
        this.position = position;
        this.permissionLevel = permissionLevel;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        messages.add(message.get());
    }
}
