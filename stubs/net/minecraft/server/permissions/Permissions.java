// Stand-in for Minecraft's Permissions: moderator commands need operator level 2.
package net.minecraft.server.permissions;

public final class Permissions {
    public static final Permission COMMANDS_MODERATOR = new Permission(2);
}
