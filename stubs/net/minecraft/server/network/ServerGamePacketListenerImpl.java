// Stand-in for Minecraft's ServerGamePacketListenerImpl: sent sounds go to the DEBUG log.
package net.minecraft.server.network;

import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerPlayer;
import org.slf4j.LoggerFactory;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    /**
     * Takes only sound packets; the real send takes any.
     */
    public void send(ClientboundSoundPacket packet) {
        LoggerFactory.getLogger("Connection").debug("Sound to {}: {}", player.getGameProfile().name(), packet.sound().value().location());
    }
}
