/*
 * Registers the gamemaster-level command bloodmarks clear_stains with two block positions. It
 * passes the source's level and both corners to DriedGround.clearArea and reports how many dried
 * stains that returned.
 */
package dev.pridaria.flow.event;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "pridaria_flow")
public final class StainCommands {
    private StainCommands() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("bloodmarks")
                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("clear_stains").then(Commands.argument("from", BlockPosArgument.blockPos()).then(Commands.argument("to", BlockPosArgument.blockPos())
                        .executes(ctx -> {
                            BlockPos from = BlockPosArgument.getBlockPos(ctx, "from");
                            BlockPos to = BlockPosArgument.getBlockPos(ctx, "to");
                            int n = DriedGround.clearArea(ctx.getSource().getLevel(), from, to);
                            // The true flag also shows the message to other operators.
                            ctx.getSource().sendSuccess(() -> Component.literal("Cleared " + n + " dried stains"), true);
                            // The cleared count is the command's result, so clearing nothing
                            // yields 0.
                            return n;
                        })))));
    }
}
