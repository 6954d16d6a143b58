/*
 * Reads a token count and a completeness flag from a JSON reply and renders them as a short text
 * suffix. A missing, non-numeric, fractional, negative or out-of-range count collapses to UNKNOWN,
 * which renders as nothing.
 */
package dev.torneria;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

record TokenUsage(Long totalTokens, boolean complete) {
    static final TokenUsage UNKNOWN = new TokenUsage(null, false);

    static TokenUsage from(JsonObject remote) {
        if (remote == null || !remote.has("token_usage") || !remote.get("token_usage").isJsonObject()) {
            return UNKNOWN;
        }
        JsonObject usage = remote.getAsJsonObject("token_usage");
        JsonElement total = usage.get("total_tokens");
        if (total == null || total.isJsonNull() || !total.isJsonPrimitive()
                || !total.getAsJsonPrimitive().isNumber()) {
            return UNKNOWN;
        }
        try {
            // longValueExact throws for values like 1.5 or beyond long range, and the catch turns
            // that into UNKNOWN.
            long count = total.getAsBigDecimal().longValueExact();
            if (count < 0) return UNKNOWN;
            // complete is true only for a JSON boolean true; absent or non-boolean values count as
            // false.
            boolean complete = usage.has("complete") && usage.get("complete").isJsonPrimitive()
                    && usage.getAsJsonPrimitive("complete").isBoolean() && usage.get("complete").getAsBoolean();
            return new TokenUsage(count, complete);
        } catch (ArithmeticException | NumberFormatException ignored) {
            return UNKNOWN;
        }
    }

    String suffix() {
        // A count of 12345 with complete false gives " · 12,345+ tokens"; a null or zero count
        // gives an empty string.
        return totalTokens == null || totalTokens == 0 ? ""
                : " · " + String.format(Locale.ROOT, "%,d", totalTokens)
                + (complete ? "" : "+") + " tokens";
    }
}
