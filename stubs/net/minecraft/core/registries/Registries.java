// Stand-in for Minecraft's Registries.
package net.minecraft.core.registries;

import net.minecraft.resources.*;
import net.minecraft.world.level.block.Block;

public final class Registries {
    public static final ResourceKey<Block> BLOCK = new ResourceKey<>(new Identifier("minecraft", "block"));
}
