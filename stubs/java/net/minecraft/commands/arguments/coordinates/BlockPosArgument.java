// Stand-in: a plain replacement for the game's BlockPosArgument: reads "x y z", where each part is an integer or ~ with an optional integer offset.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

public class BlockPosArgument implements ArgumentType<Coordinates> {
    public static BlockPosArgument blockPos() {
        return new BlockPosArgument();
    }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).getBlockPos(context.getSource());
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int[] values = new int[3];
        boolean[] relative = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') throw reader.error("Incomplete (expected 3 coordinates)", reader.getCursor());
                reader.skip();
            }
            if (!reader.canRead()) throw reader.error("Incomplete (expected 3 coordinates)", reader.getCursor());
            // Only the ~ relative form is read: the game also accepts ^ local coordinates, which
            // here fail in readInt with a syntax error.
            if (reader.peek() == '~') {
                relative[i] = true;
                reader.skip();
                values[i] = reader.canRead() && reader.peek() != ' ' ? reader.readInt() : 0;
            } else {
                values[i] = reader.readInt();
            }
        }
        return new Coordinates(values[0], values[1], values[2], relative[0], relative[1], relative[2]);
    }
}
