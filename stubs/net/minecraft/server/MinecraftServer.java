// Stand-in for Minecraft's MinecraftServer.
package net.minecraft.server;

import java.util.function.Consumer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private final Consumer<String> console;
    private final ServerLevel overworld = new ServerLevel(Level.OVERWORLD);
    private final PlayerList playerList = new PlayerList();

    public MinecraftServer(Consumer<String> console) { this.console = console; }
    public PlayerList getPlayerList() { return playerList; }
    /**
     * Only the overworld here; real servers also return nether and end levels.
     */
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return dimension.equals(Level.OVERWORLD) ? overworld : null; }
    public void print(String line) { console.accept(line); }
}
