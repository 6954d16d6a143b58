// Stand-in for Minecraft's BlockStateParser: reads and writes `minecraft:id[name=value,...]`.
package net.minecraft.commands.arguments.blocks;

import java.util.*;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockStateParser {
    public record BlockResult(BlockState blockState) {}

    /**
     * allowNbt is ignored in this stub, whereas Minecraft, when it is true, also reads a trailing
     * {...} block-entity tag.
     */
    public static BlockResult parseForBlock(HolderLookup<Block> blocks, String input, boolean allowNbt) throws CommandSyntaxException {
        int open = input.indexOf('[');
        String name = open < 0 ? input : input.substring(0, open), id = name.contains(":") ? name : "minecraft:" + name;
        Block block = blocks.get(id).orElseThrow(() -> new CommandSyntaxException("Unknown block type '" + id + "'"));
        BlockState state = block.defaultBlockState();
        if (open < 0) return new BlockResult(state);
        if (!input.endsWith("]")) throw new CommandSyntaxException("Expected closing ] for block state properties");
        String properties = input.substring(open + 1, input.length() - 1);
        // A property given twice is applied twice here, with the last value winning, while
        // Minecraft rejects a property that is set more than once.
        for (String pair : properties.isBlank() ? new String[0] : properties.split(",", -1)) {
            String[] parts = (pair + "=").split("=", -1);
            Property<?> property = block.getStateDefinition().getProperty(parts[0].strip());
            if (property == null) throw new CommandSyntaxException("Block " + id + " does not have property '" + parts[0].strip() + "'");
            state = with(state, property, parts[1].strip(), id);
        }
        return new BlockResult(state);
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value, String id)
            throws CommandSyntaxException {
        T parsed = property.getValue(value).orElseThrow(() -> new CommandSyntaxException(
                "Block " + id + " does not accept '" + value + "' for " + property.getName() + " property"));
        return state.setValue(property, parsed);
    }

    public static String serialize(BlockState state) {
        StringJoiner properties = new StringJoiner(",", "[", "]").setEmptyValue("");
        for (Property<?> property : state.getProperties()) properties.add(property.getName() + "=" + valueName(state, property));
        return state.getBlock() + properties.toString();
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }
}
