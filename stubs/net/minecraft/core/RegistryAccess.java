// Stand-in for Minecraft's RegistryAccess: only blocks are registered.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.*;

public final class RegistryAccess {
    @SuppressWarnings("unchecked")
    public <T> HolderLookup<T> lookupOrThrow(ResourceKey<T> registry) { return id -> (java.util.Optional<T>) Blocks.byId(id); }
}
