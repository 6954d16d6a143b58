// Stand-in for Minecraft's CommandSourceStack: a player, or the console when null.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;

public record CommandSourceStack(MinecraftServer server, ServerPlayer getPlayer) {
    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (getPlayer == null) throw new CommandSyntaxException("A player is required to run this command here");
        return getPlayer;
    }

    public PermissionSet permissions() { return permission -> (getPlayer == null ? 4 : getPlayer.permissionLevel) >= permission.level(); }
    public void sendSystemMessage(Component message) { server.print("[" + name() + "] " + message.getString()); }
    public void sendFailure(Component message) { server.print("[" + name() + "] ! " + message.getString()); }
    private String name() { return getPlayer == null ? "Server" : getPlayer.getGameProfile().name(); }
}
