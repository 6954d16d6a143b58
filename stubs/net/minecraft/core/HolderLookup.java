// Stand-in for Minecraft's HolderLookup.
package net.minecraft.core;

import java.util.Optional;

public interface HolderLookup<T> {
    Optional<T> get(String id);
}
