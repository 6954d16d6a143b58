// Stand-in for Minecraft's Block.
package net.minecraft.world.level.block;

import java.util.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.Property;

public class Block {
    private final String id;
    private final StateDefinition definition;
    private final BlockState defaultState;

    public Block(String id, Property<?>... properties) {
        this.id = id;
        definition = new StateDefinition(List.of(properties));
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        // Each property defaults to its first value; real blocks register their defaults
        // explicitly.
        for (Property<?> property : properties) values.put(property, property.getPossibleValues().getFirst());
        defaultState = new BlockState(this, values);
    }

    public StateDefinition getStateDefinition() { return definition; }
    public BlockState defaultBlockState() { return defaultState; }
    public String toString() { return id; }
}
