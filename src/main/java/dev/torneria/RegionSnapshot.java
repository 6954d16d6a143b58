/*
 * Reads a box of blocks from a server level in budgeted steps, storing each block as an index into
 * a palette of distinct states plus copies of any lectern books, then can encode the result as
 * JSON or write it back. capture must be called until it returns true before transport or restore
 * see every block. position maps a flat index to world coordinates and is shared by capture,
 * restore and the book lookup. ensureLoaded touches every chunk column the box spans.
 */
package dev.torneria;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** The blocks of a selection as they were before an edit, in index order, with its lectern books. */
final class RegionSnapshot {
    final ResourceKey<Level> dimension;
    final RegionBounds bounds;
    final Lecterns lecterns;
    /**
     * palette and paletteIndex are kept in step: palette.get(i) is the state that paletteIndex
     * maps to i.
     */
    private final List<BlockState> palette = new ArrayList<>();
    private final Map<BlockState, Integer> paletteIndex = new HashMap<>();
    /**
     * One palette index per block; entries not yet captured stay 0.
     */
    private final int[] states;
    /**
     * Keyed by flat block index and holding copies, so later changes to a lectern's stack do not
     * reach the snapshot.
     */
    private final Map<Integer, ItemStack> books = new HashMap<>();
    /**
     * Count of blocks read so far, which is also the next index to read; each capture call resumes
     * here.
     */
    private int captured;

    RegionSnapshot(ResourceKey<Level> dimension, RegionBounds bounds) {
        this.dimension = dimension;
        this.bounds = bounds;
        this.lecterns = new Lecterns(bounds);
        this.states = new int[bounds.width() * bounds.height() * bounds.length()];
    }

    /** Reads up to {@code budget} more blocks; true once the whole box is read. */
    boolean capture(ServerLevel level, int budget) {
        // The sum is taken as a long so a large budget cannot overflow; e.g. 60 blocks, 50
        // captured and budget 20 give end 60.
        for (int end = (int) Math.min(states.length, (long) captured + budget); captured < end; captured++) {
            BlockPos position = position(captured);
            BlockState state = level.getBlockState(position);
            Integer index = paletteIndex.get(state);
            if (index == null) {
                // A new distinct state past the limit throws, leaving the capture partial.
                if (palette.size() == CoreLimits.MAX_CAPTURE_PALETTE) {
                    throw new IllegalArgumentException("The selection holds more than "
                            + CoreLimits.MAX_CAPTURE_PALETTE + " different block states.");
                }
                index = palette.size();
                palette.add(state);
                paletteIndex.put(state, index);
            }
            states[captured] = index;
            if (level.getBlockEntity(position) instanceof LecternBlockEntity lectern) {
                lecterns.read(position, lectern);
                if (lectern.hasBook()) books.put(captured, lectern.getBook().copy());
            }
        }
        // True only once every index has been read.
        return captured == states.length;
    }

    JsonObject transport() {
        JsonObject source = new JsonObject();
        source.addProperty("dimension", dimension.identifier().toString());
        source.add("origin", Lecterns.vector(bounds.minX(), bounds.minY(), bounds.minZ()));
        source.add("dimensions", Lecterns.vector(bounds.width(), bounds.height(), bounds.length()));
        JsonArray names = new JsonArray();
        palette.forEach(state -> names.add(BlockStateParser.serialize(state)));
        source.add("palette", names);
        source.addProperty("run_encoding", "base64-u32le");
        int runs = 0;
        // Runs are counted first so the buffer is exactly 12 bytes (three ints) per run.
        for (int index = 0; index < states.length; index++) {
            if (index == 0 || states[index] != states[index - 1]) runs++;
        }
        ByteBuffer encoded = ByteBuffer.allocate(runs * 3 * Integer.BYTES).order(ByteOrder.LITTLE_ENDIAN);
        for (int start = 0, end; start < states.length; start = end) {
            // For states [0,0,1] this writes (0,2,0) then (2,1,1): start, length and palette
            // index.
            for (end = start + 1; end < states.length && states[end] == states[start]; end++) {}
            encoded.putInt(start).putInt(end - start).putInt(states[start]);
        }
        source.addProperty("runs_base64", Base64.getEncoder().encodeToString(encoded.array()));
        return source;
    }

    /** The world position of a block index, index = (y * length + z) * width + x. */
    BlockPos position(int index) {
        // With width 5 and length 3, index 17 gives row 3, so x 2, y 1, z 0 from the minimum
        // corner.
        int row = index / bounds.width();
        return new BlockPos(bounds.minX() + index % bounds.width(), bounds.minY() + row / bounds.length(),
                bounds.minZ() + row % bounds.length());
    }

    void ensureLoaded(ServerLevel level) {
        // Shifting by 4 gives the 16-block chunk coordinate, rounding down for negative positions
        // too.
        for (int x = bounds.minX() >> 4; x <= bounds.maxX() >> 4; x++) {
            for (int z = bounds.minZ() >> 4; z <= bounds.maxZ() >> 4; z++) {
                level.getChunk(x, z);
            }
        }
    }

    void restore(ServerLevel level) {
        for (int index = 0; index < states.length; index++) {
            level.setBlock(position(index), palette.get(states[index]), 259);
        }
        // Books go back only after every block is placed, so the lectern block entities exist, and
        // are copied again each time so repeated restores hand out separate stacks.
        books.forEach((index, book) -> {
            if (level.getBlockEntity(position(index)) instanceof LecternBlockEntity lectern) lectern.setBook(book.copy());
        });
    }
}
