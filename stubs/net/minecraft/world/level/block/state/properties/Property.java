// Stand-in for Minecraft's Property: its first possible value is the default.
package net.minecraft.world.level.block.state.properties;

import java.util.*;

public record Property<T extends Comparable<T>>(String getName, List<T> getPossibleValues) {
    public String getName(T value) { return String.valueOf(value); }
    public Optional<T> getValue(String text) { return getPossibleValues.stream().filter(value -> getName(value).equals(text)).findFirst(); }
}
