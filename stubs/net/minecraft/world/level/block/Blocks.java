// Stand-in for Minecraft's Blocks: the stand-in world's small block set, properties in name order.
package net.minecraft.world.level.block;

import java.util.*;
import net.minecraft.world.level.block.state.properties.Property;

public final class Blocks {
    private static final Map<String, Block> BY_ID = new HashMap<>();
    private static final Property<String> FACING = values("facing", "north", "south", "west", "east");
    private static final Property<Boolean> WATERLOGGED = flag("waterlogged");
    public static final Block AIR = add("air"), STONE = add("stone"), GRASS_BLOCK = add("grass_block"),
            LECTERN = add("lectern", FACING, flag("has_book"), flag("powered"));

    static {
        for (String id : List.of("dirt", "cobblestone", "oak_planks", "stone_bricks", "glass", "glowstone")) add(id);
        add("oak_stairs", FACING, values("half", "bottom", "top"),
                values("shape", "straight", "inner_left", "inner_right", "outer_left", "outer_right"), WATERLOGGED);
        add("iron_chain", values("axis", "y", "x", "z"), WATERLOGGED);
    }

    /**
     * Minecraft's Blocks has no byId; lookups go through the block registry.
     */
    public static Optional<Block> byId(String id) { return Optional.ofNullable(BY_ID.get(id)); }

    private static Property<String> values(String name, String... values) { return new Property<>(name, List.of(values)); }
    private static Property<Boolean> flag(String name) { return new Property<>(name, List.of(false, true)); }

    private static Block add(String name, Property<?>... properties) {
        Block block = new Block("minecraft:" + name, properties);
        BY_ID.put(block.toString(), block);
        return block;
    }
}
