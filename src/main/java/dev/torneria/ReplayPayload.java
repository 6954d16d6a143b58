/*
 * Checks a versioned JSON build result and turns it into an immutable replay. The replay holds the
 * selection size, the block palette, a copy of the plan, decoded placement runs for each
 * operation, and selected model settings. parse walks plan operations and encoded operations side
 * by side by index, checking that they agree. It decodes each operation's base64 little-endian run
 * triples of (start, length, palette index) and keeps running totals against CoreLimits. Null,
 * illegal-state and arithmetic exceptions raised while reading are rethrown as
 * IllegalArgumentException. The constructor is private, so an instance exists only after parse has
 * walked the whole payload.
 */
package dev.torneria;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

final class ReplayPayload {
    /**
     * The only accepted values of a plan operation's "op" field; parse rejects anything else.
     */
    private static final Set<String> SHAPES = Set.of(
            "fill", "single", "replace", "hollow_box", "solid_ellipsoid",
            "hollow_ellipsoid", "solid_cylinder", "hollow_cylinder", "line");

    final JsonObject plan;
    final List<String> palette;
    final int width;
    final int height;
    final int length;
    final List<Operation> operations;
    /**
     * Holds only those of the five listed response fields that are present, each deep-copied.
     */
    final JsonObject modelSettings;
    final String draftSummary;

    private ReplayPayload(
            JsonObject response, List<Operation> operations,
            List<String> palette, int[] dimensions) {
        this.plan = response.getAsJsonObject("plan").deepCopy();
        JsonElement draftPlanSummary = response.get("draft_plan_summary");
        // Null when the field is absent or not a primitive, otherwise stripped text, which may be
        // empty; SummaryBook treats null and empty differently.
        this.draftSummary = draftPlanSummary != null && draftPlanSummary.isJsonPrimitive()
                ? draftPlanSummary.getAsString().strip() : null;
        this.palette = List.copyOf(palette);
        this.operations = List.copyOf(operations);
        this.width = dimensions[0];
        this.height = dimensions[1];
        this.length = dimensions[2];
        this.modelSettings = new JsonObject();
        for (String field : new String[] {
                "provider", "model", "reasoning_effort", "fast_mode", "token_usage"}) {
            if (response.has(field)) {
                modelSettings.add(field, response.get(field).deepCopy());
            }
        }
    }

    static ReplayPayload parse(JsonObject response) {
        try {
            // Both the version number and the run encoding name must match exactly, because the
            // decoding below assumes unsigned 32-bit little-endian triples; a missing run_encoding
            // fails with a NullPointerException that the catch below rewraps.
            if (!response.has("result_version")
                    || integer(response.get("result_version")) != 2
                    || !"base64-u32le".equals(response.get("run_encoding").getAsString())) {
                throw new IllegalArgumentException("Update Core and the mod together: a complete result payload is required.");
            }
            JsonArray dimensionArray = response.getAsJsonArray("dimensions");
            if (dimensionArray.size() != 3) {
                throw new IllegalArgumentException("Invalid result dimensions.");
            }
            int[] dimensions = new int[3];
            // Kept as a long because the product of three axes, each up to MAX_AXIS, can exceed
            // int range before it is compared with MAX_BLOCKS.
            long volume = 1L;
            for (int axis = 0; axis < 3; axis++) {
                dimensions[axis] = integer(dimensionArray.get(axis));
                if (dimensions[axis] < 1 || dimensions[axis] > CoreLimits.MAX_AXIS) {
                    throw new IllegalArgumentException("Invalid result dimensions.");
                }
                volume *= dimensions[axis];
            }
            if (volume > CoreLimits.MAX_BLOCKS) {
                throw new IllegalArgumentException("Result selection is too large.");
            }
            // The palette must hold between 1 and 196,608 entries, each a JSON string; run palette
            // indexes are later checked against its size.
            List<String> palette = strings(response.getAsJsonArray("palette"), 196_608);
            JsonArray planOperations = response.getAsJsonObject("plan").getAsJsonArray("operations");
            JsonArray encodedOperations = response.getAsJsonArray("operations");
            int count = integer(response.get("operation_count"));
            // operation_count must agree with both the plan's operation list and the encoded list,
            // so the loop below can index both arrays safely.
            if (count < 0 || count > CoreLimits.MAX_OPERATIONS
                    || count != planOperations.size()
                    || count != encodedOperations.size()) {
                throw new IllegalArgumentException("Inconsistent result operation counts.");
            }

            List<Operation> operations = new ArrayList<>();
            long totalRunBytes = 0L;
            long totalWrites = 0L;
            // Records whether any earlier operation used a list of block choices; it is updated
            // only at the end of each pass, so it never includes the current operation.
            boolean hasChoice = false;
            for (int operation = 0; operation < count; operation++) {
                JsonObject planOperation = planOperations.get(operation).getAsJsonObject();
                String kind = planOperation.get("op").getAsString();
                if (!SHAPES.contains(kind)) {
                    throw new IllegalArgumentException("Unknown plan operation.");
                }
                JsonElement block = planOperation.get("block");
                // A block is either one string or a non-empty list of at most MAX_BLOCK_CHOICES
                // strings; here the values are only checked, not kept.
                if (block.isJsonArray()) {
                    strings(block.getAsJsonArray(), CoreLimits.MAX_BLOCK_CHOICES);
                } else {
                    string(block);
                }
                if (kind.equals("replace")) {
                    strings(planOperation.getAsJsonArray("match"), CoreLimits.MAX_BLOCK_CHOICES);
                    bool(planOperation.get("preserve_properties"));
                }
                // single uses "at", line uses "start" and "end", every other shape uses "min" and
                // "max"; each vector needs three integers with 0 <= v < the matching dimension.
                String[] vectors = kind.equals("single") ? new String[] {"at"}
                        : kind.equals("line") ? new String[] {"start", "end"}
                        : new String[] {"min", "max"};
                for (String name : vectors) {
                    JsonArray vector = planOperation.getAsJsonArray(name);
                    if (vector.size() != 3) {
                        throw new IllegalArgumentException("Invalid operation coordinates.");
                    }
                    for (int axis = 0; axis < 3; axis++) {
                        int value = integer(vector.get(axis));
                        if (value < 0 || value >= dimensions[axis]) {
                            throw new IllegalArgumentException("Operation outside selection.");
                        }
                    }
                }
                JsonObject encodedOperation = encodedOperations.get(operation).getAsJsonObject();
                int runCount = integer(encodedOperation.get("run_count"));
                // Each run is three 4-byte integers, so 10 runs need 120 bytes; the long cast
                // keeps large run counts from overflowing.
                long runBytes = runCount * (long) Integer.BYTES * 3;
                totalRunBytes += runBytes;
                // The byte total is cumulative over all operations, so MAX_REPLAY_BYTES caps the
                // whole replay, not each operation.
                if (runCount < 0 || totalRunBytes > CoreLimits.MAX_REPLAY_BYTES) {
                    throw new IllegalArgumentException("Complete replay exceeds 64 MiB.");
                }
                if (integer(encodedOperation.get("index")) != operation
                        || !kind.equals(encodedOperation.get("op").getAsString())) {
                    throw new IllegalArgumentException("Operation order does not match the plan.");
                }
                // A replace is expected to be flagged dynamic_match exactly when some earlier
                // operation had a block list; for example [fill with a list, replace] expects
                // false then true.
                boolean expected = kind.equals("replace") && hasChoice;
                if (bool(encodedOperation.get("dynamic_match")) != expected) {
                    throw new IllegalArgumentException("Operation matching mode changed.");
                }

                String encoded = string(encodedOperation.get("runs_base64"));
                // runBytes is a multiple of 12, so it divides by 3 exactly and the base64 text
                // needs no padding; one run is 12 bytes, which is 16 characters.
                if (encoded.length() != (runBytes / 3) * 4) {
                    throw new IllegalArgumentException("Invalid placement data length.");
                }
                byte[] bytes = Base64.getDecoder().decode(encoded);
                if (bytes.length != runBytes) {
                    throw new IllegalArgumentException("Truncated placement data.");
                }
                int[] runs = new int[runCount * 3];
                ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(runs);
                long cursor = 0L;
                long writes = 0L;
                for (int run = 0; run < runs.length; run += 3) {
                    int start = runs[run];
                    int runLength = runs[run + 1];
                    int paletteIndex = runs[run + 2];
                    // Runs must be sorted and non-overlapping, must have a length of at least 1,
                    // must end within the volume and must point into the palette. For example,
                    // (0,4,a) then (4,2,b) passes, but (0,4,a) then (3,1,b) fails because 3 <
                    // cursor 4. Because cursor starts at 0, this also rejects a negative start.
                    if (start < cursor || runLength < 1 || (long) start + runLength > volume
                            || paletteIndex < 0 || paletteIndex >= palette.size()) {
                        throw new IllegalArgumentException("Placement run exceeds selection or palette bounds.");
                    }
                    cursor = (long) start + runLength;
                    writes += runLength;
                }
                totalWrites += writes;
                // The decoded write count must equal the declared "writes", and the sum over all
                // operations must stay within MAX_WORK.
                if (writes != integer(encodedOperation.get("writes"))
                        || totalWrites > CoreLimits.MAX_WORK) {
                    throw new IllegalArgumentException("Invalid result placement count.");
                }
                operations.add(new Operation(runs, expected));
                hasChoice = hasChoice || block.isJsonArray();
            }
            return new ReplayPayload(response, operations, palette, dimensions);
        } catch (NullPointerException | IllegalStateException | ArithmeticException error) {
            throw new IllegalArgumentException("Malformed complete result payload.", error);
        }
    }

    /**
     * runs stores flat (start, length, paletteIndex) triples in payload order; dynamicMatch is the
     * flag checked above.
     */
    record Operation(int[] runs, boolean dynamicMatch) {}

    /**
     * intValueExact rejects fractions and values outside int range, such as 2.5 or 3000000000,
     * with an ArithmeticException that parse rewraps.
     */
    private static int integer(JsonElement value) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("Expected an integer in result payload.");
        }
        return value.getAsBigDecimal().intValueExact();
    }

    private static boolean bool(JsonElement value) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
            throw new IllegalArgumentException("Expected a boolean in result payload.");
        }
        return value.getAsBoolean();
    }

    private static String string(JsonElement value) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException("Expected text in result payload.");
        }
        return value.getAsString();
    }

    /**
     * Rejects empty lists and lists longer than limit, and requires every element to be a JSON
     * string.
     */
    private static List<String> strings(JsonArray values, int limit) {
        if (values.isEmpty() || values.size() > limit) {
            throw new IllegalArgumentException("Invalid block list length.");
        }
        List<String> result = new ArrayList<>(values.size());
        for (JsonElement value : values) {
            result.add(string(value));
        }
        return result;
    }
}
