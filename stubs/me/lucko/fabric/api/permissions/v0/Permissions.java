// Stand-in for fabric-permissions-api's Permissions: answers what the console `permission` line set.
package me.lucko.fabric.api.permissions.v0;

import net.fabricmc.fabric.api.util.TriState;
import net.minecraft.commands.CommandSourceStack;

public final class Permissions {
    public static TriState getPermissionValue(CommandSourceStack source, String permission) {
        Boolean value = source.getPlayer() == null ? null : source.getPlayer().permissionNodes.get(permission);
        return value == null ? TriState.DEFAULT : TriState.of(value);
    }
}
