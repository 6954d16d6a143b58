// Stand-in for Minecraft's BlockPosArgument: `x y z`, each absolute or `~`/`~N` from the player's block.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

public final class BlockPosArgument implements ArgumentType<Coordinates> {
    public static BlockPosArgument blockPos() { return new BlockPosArgument(); }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).getBlockPos(context.getSource());
    }

    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int[] value = new int[3], relative = new int[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0 && (!reader.canRead() || reader.peek() != ' ')) {
                reader.setCursor(start);
                throw new CommandSyntaxException("Incomplete (expected 3 coordinates)", reader.getString(), start);
            }
            if (i > 0) reader.skip();
            // Only ~ offsets and whole absolute numbers are read here, whereas Minecraft also
            // accepts ^ local coordinates.
            if (reader.canRead() && reader.peek() == '~') {
                reader.skip();
                relative[i] = 1;
                if (!reader.canRead() || reader.peek() == ' ') continue;
            }
            value[i] = reader.readInt();
        }
        return source -> {
            BlockPos base = source.getPlayer() == null ? new BlockPos(0, 0, 0) : source.getPlayer().blockPosition();
            return new BlockPos(value[0] + relative[0] * base.getX(), value[1] + relative[1] * base.getY(),
                    value[2] + relative[2] * base.getZ());
        };
    }
}
