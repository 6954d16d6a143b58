// Stand-in for Minecraft's Level: flat (stone below y 0, grass_block at y 0, air above); changes stored sparsely.
package net.minecraft.world.level;

import java.util.*;
import net.minecraft.core.*;
import net.minecraft.resources.*;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.*;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public class Level {
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(new Identifier("minecraft", "overworld"));
    private final ResourceKey<Level> dimension;
    private final Map<Long, BlockState> changed = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final RandomSource random = new RandomSource();

    public Level(ResourceKey<Level> dimension) { this.dimension = dimension; }
    public ResourceKey<Level> dimension() { return dimension; }
    public RegistryAccess registryAccess() { return new RegistryAccess(); }
    public RandomSource getRandom() { return random; }
    public boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < -64 || pos.getY() >= 320; }
    /**
     * Always true; a real level reports only loaded chunks.
     */
    public boolean hasChunkAt(BlockPos pos) { return true; }
    public LevelChunk getChunk(int chunkX, int chunkZ) { return new LevelChunk(); }
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(key(pos)); }
    public BlockState getBlockState(BlockPos pos) { return changed.getOrDefault(key(pos), terrain(pos)); }

    /**
     * Ignores flags: no neighbour updates, block physics or client sync happen, unlike the real
     * setBlock.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockState old = getBlockState(pos);
        if (isOutsideBuildHeight(pos) || old.equals(state)) return false;
        long key = key(pos);
        if (state.equals(terrain(pos))) changed.remove(key);
        else changed.put(key, state);
        if (state.getBlock() != Blocks.LECTERN) blockEntities.remove(key);
        else if (old.getBlock() != Blocks.LECTERN) blockEntities.put(key, new LecternBlockEntity());
        return true;
    }

    private BlockState terrain(BlockPos pos) {
        int y = pos.getY();
        return (y == 0 ? Blocks.GRASS_BLOCK : y < 0 && y >= -64 ? Blocks.STONE : Blocks.AIR).defaultBlockState();
    }

    private static long key(BlockPos pos) {
        return ((long) pos.getX() << 38) ^ ((long) (pos.getZ() & 0x3FFFFFF) << 12) ^ (pos.getY() & 0xFFF);
    }
}
