/*
 * An inclusive box of block coordinates with its sizes, an overlap test, and evenly spaced points
 * along its twelve outer edges passed to a callback.
 */
package dev.torneria;

/** An inclusive block box. */
record RegionBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    @FunctionalInterface
    interface Point { void accept(double x, double y, double z); }

    int width() { return maxX - minX + 1; }
    int height() { return maxY - minY + 1; }
    int length() { return maxZ - minZ + 1; }

    /**
     * Boxes that share even one block overlap. Boxes that only touch, one ending at 5 and the next
     * starting at 6, do not.
     */
    boolean intersects(RegionBounds other) {
        return minX <= other.maxX && other.minX <= maxX && minY <= other.maxY && other.minY <= maxY
                && minZ <= other.maxZ && other.minZ <= maxZ;
    }

    /** Hands out points along the 12 outer edges of the box, at most {@code segments} per edge. */
    void edges(int segments, Point consumer) {
        double[] low = {minX, minY, minZ};
        // The high side is max + 1, so the edges trace the outer faces of the last blocks.
        double[] high = {maxX + 1.0, maxY + 1.0, maxZ + 1.0};
        for (int axis = 0; axis < 3; axis++) {
            int a = (axis + 1) % 3, b = (axis + 2) % 3;
            double span = high[axis] - low[axis];
            // For x from 0 to 3 the span is 4, and segments 10 give min(10, 5) = 5 points at 0, 1,
            // 2, 3 and 4. segments 1 gives the midpoint, and segments 0 gives nothing.
            int points = (int) Math.min(segments, span + 1);
            for (int corner = 0; corner < 4; corner++) {
                double[] point = new double[3];
                point[a] = (corner & 1) == 0 ? low[a] : high[a];
                point[b] = (corner & 2) == 0 ? low[b] : high[b];
                for (int i = 0; i < points; i++) {
                    point[axis] = points == 1 ? low[axis] + span / 2 : low[axis] + span * i / (points - 1);
                    consumer.accept(point[0], point[1], point[2]);
                }
            }
        }
    }
}
