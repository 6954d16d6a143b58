// Stand-in for Minecraft's BlockState: equal by block and property values.
package net.minecraft.world.level.block.state;

import java.util.*;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.world.level.block.*;
import net.minecraft.world.level.block.state.properties.Property;

@SuppressWarnings("unchecked")
public record BlockState(Block getBlock, Map<Property<?>, Comparable<?>> values) {
    public boolean isAir() { return getBlock == Blocks.AIR; }
    public Collection<Property<?>> getProperties() { return values.keySet(); }
    /**
     * A property the block lacks gives null here; the real getValue throws
     * IllegalArgumentException.
     */
    public <T extends Comparable<T>> T getValue(Property<T> property) { return (T) values.get(property); }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property) || !property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set " + property.getName() + "=" + value + " on " + getBlock);
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return new BlockState(getBlock, changed);
    }

    public String toString() { return BlockStateParser.serialize(this); }
}
