/*
 * Holds up to two corners of a player's selection in one dimension. It turns them into ordered
 * RegionBounds and refuses boxes that break the per-side or total block limit.
 */
package dev.torneria;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** The two corners of one player's selection, in one dimension; a corner is null until it is set. */
record Selection(ResourceKey<Level> dimension, BlockPos first, BlockPos second) {
    boolean complete() {
        return first != null && second != null;
    }

    RegionBounds bounds(int maxBlocks) {
        if (!complete()) {
            throw new IllegalArgumentException("Set both corners first with /wp pos1 and /wp pos2, or use /wp select.");
        }
        // Corners may come in any order; the min and max on each axis make the box.
        RegionBounds bounds = new RegionBounds(
                Math.min(first.getX(), second.getX()), Math.min(first.getY(), second.getY()),
                Math.min(first.getZ(), second.getZ()), Math.max(first.getX(), second.getX()),
                Math.max(first.getY(), second.getY()), Math.max(first.getZ(), second.getZ()));
        // Sizes are longs so the three-way product cannot overflow int; sides of 2000 multiply to
        // 8,000,000,000. Corners 0, 1, 0 and 3, 3, 3 give 4 × 3 × 4 = 48 blocks.
        long width = (long) bounds.maxX() - bounds.minX() + 1;
        long height = (long) bounds.maxY() - bounds.minY() + 1;
        long length = (long) bounds.maxZ() - bounds.minZ() + 1;
        // The per-side limit is tested before the total block count.
        if (Math.max(width, Math.max(height, length)) > CoreLimits.MAX_AXIS) {
            throw new IllegalArgumentException("Selection " + size(width, height, length) + " is too large: each side may be at most "
                    + CoreLimits.MAX_AXIS + " blocks.");
        }
        if (width * height * length > maxBlocks) {
            throw new IllegalArgumentException("Selection " + size(width, height, length) + " is too large: the limit is "
                    + maxBlocks + " blocks.");
        }
        return bounds;
    }

    static String size(long width, long height, long length) {
        // Example: size(4, 3, 4) gives 4×3×4 (48 blocks).
        return width + "×" + height + "×" + length + " (" + width * height * length + " blocks)";
    }
}
