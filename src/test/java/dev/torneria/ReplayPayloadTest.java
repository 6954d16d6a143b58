/*
 * Checks that ReplayPayload.parse accepts a well-formed two-block fill payload and refuses eight
 * altered copies of it, each with its exact IllegalArgumentException message.
 */
package dev.torneria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class ReplayPayloadTest {
    // A 2×1×1 selection filled with stone: one run (start 0, length 2, palette 0).
    private static final String VALID = """
            {"result_version": 2, "run_encoding": "base64-u32le", "dimensions": [2, 1, 1],
             "palette": ["minecraft:stone"], "operation_count": 1,
             "plan": {"summary": "s", "operations": [{"op": "fill", "block": "minecraft:stone", "min": [0, 0, 0], "max": [1, 0, 0]}]},
             "operations": [{"index": 0, "op": "fill", "run_count": 1, "runs_base64": "AAAAAAIAAAAAAAAA", "writes": 2, "dynamic_match": false}]}
            """;

    /**
     * Parses VALID anew on each call, so one case's change never reaches another.
     */
    private static JsonObject payload(Consumer<JsonObject> change) {
        JsonObject payload = JsonParser.parseString(VALID).getAsJsonObject();
        change.accept(payload);
        return payload;
    }

    /**
     * The first encoded operation from the top-level operations array, not from plan.operations.
     */
    private static JsonObject encoded(JsonObject payload) {
        return payload.getAsJsonArray("operations").get(0).getAsJsonObject();
    }

    @Test
    void refusesMalformedPayloads() {
        // The untouched payload parses, and runs()[1] of its one operation is 2, the length given
        // in the fixture comment.
        assertEquals(2, ReplayPayload.parse(payload(p -> {})).operations.getFirst().runs()[1]);
        // Map.of needs distinct keys, so every expected message must differ. The iteration order
        // is unspecified, which does no harm because each case builds a fresh payload.
        Map<String, Consumer<JsonObject>> cases = Map.of(
                "Update Core and the mod together: a complete result payload is required.",
                p -> p.addProperty("result_version", 1),
                "Operation outside selection.",
                p -> p.getAsJsonObject("plan").getAsJsonArray("operations").get(0).getAsJsonObject()
                        .add("max", JsonParser.parseString("[2, 0, 0]")),
                "Placement run exceeds selection or palette bounds.",
                p -> encoded(p).addProperty("runs_base64", "AAAAAAMAAAAAAAAA"),
                "Invalid result placement count.",
                p -> encoded(p).addProperty("writes", 1),
                "Invalid placement data length.",
                p -> encoded(p).addProperty("runs_base64", "AAAAAAIAAAA="),
                "Operation matching mode changed.",
                p -> encoded(p).addProperty("dynamic_match", true),
                "Inconsistent result operation counts.",
                p -> p.addProperty("operation_count", 2),
                "Malformed complete result payload.",
                p -> p.remove("plan"));
        cases.forEach((message, change) -> assertEquals(message,
                assertThrows(IllegalArgumentException.class, () -> ReplayPayload.parse(payload(change))).getMessage()));
    }
}
