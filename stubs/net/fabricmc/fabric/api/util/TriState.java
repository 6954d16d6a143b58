// Stand-in for Fabric API's TriState.
package net.fabricmc.fabric.api.util;

import java.util.function.BooleanSupplier;

public enum TriState {
    FALSE, DEFAULT, TRUE;

    public static TriState of(boolean value) { return value ? TRUE : FALSE; }
    public boolean orElseGet(BooleanSupplier fallback) { return this == DEFAULT ? fallback.getAsBoolean() : this == TRUE; }
}
