package net.minecraft.server.network;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Stand-in for the game's play connection of one player: chat, commands, movement, kicks and
 * the disconnect.
 */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final Connection connection;
    private final MinecraftServer server;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        player.connection = this;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public boolean isConnected() {
        return connection.isConnected();
    }

    /**
     * Puts the client at the position; the console client takes it at once.
     */
    public void teleport(double x, double y, double z, float yaw, float pitch) {
        player.snapTo(x, y, z, yaw, pitch);
    }

    /**
     * Kicks the player; the server handles the closed connection on its next tick.
     */
    public void disconnect(Component reason) {
        if (connection.isConnected()) {
            MinecraftServer.print("[" + player.getGameProfile().name() + "] ", "kicked: " + reason.getString());
            connection.disconnect(reason);
        }
    }

    public void handleChat(ServerboundChatPacket packet) {
        server.getPlayerList().broadcastSystemMessage(Component.literal("<" + player.getGameProfile().name() + "> " + packet.message()));
    }

    public void handleChatCommand(ServerboundChatCommandPacket packet) {
        server.getCommands().performCommand(player.createCommandSourceStack(), packet.command());
    }

    public void handleMovePlayer(double x, double y, double z, float yaw, float pitch) {
        player.snapTo(x, y, z, yaw, pitch);
    }

    public void onDisconnect(DisconnectionDetails details) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, server);
        server.getPlayerList().remove(player);
    }

    /**
     * The client's connection, which the console client closes when it leaves.
     */
    public Connection getConnection() {
        return connection;
    }
}
