/*
 * Finds the world-space centre of one plan operation from its corner arrays, which are relative to
 * the region's minimum corner.
 */
package dev.torneria;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** The world position of the centre of one plan operation. */
final class OperationCenter {
    private OperationCenter() {}

    static double[] of(JsonObject operation, RegionBounds bounds) {
        // An operation with "at" uses it as both corners; otherwise it uses start and end, or min
        // and max when start is absent.
        String[] names = operation.has("at") ? new String[] {"at", "at"}
                : operation.has("start") ? new String[] {"start", "end"} : new String[] {"min", "max"};
        JsonArray first = operation.getAsJsonArray(names[0]);
        JsonArray second = operation.getAsJsonArray(names[1]);
        int[] origin = {bounds.minX(), bounds.minY(), bounds.minZ()};
        double[] center = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            // The average of both corners plus half a block: min 0 and max 1 on x with origin 100
            // give 100 + 0.5 + 0.5 = 101.0, the boundary between the two blocks.
            center[axis] = origin[axis] + (first.get(axis).getAsInt() + second.get(axis).getAsInt()) / 2.0 + 0.5;
        }
        return center;
    }
}
