// Stand-in for Minecraft's LevelChunk: all chunks are always loaded.
package net.minecraft.world.level.chunk;

public class LevelChunk {}
