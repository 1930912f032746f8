package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Stand-in for the game's login: an online-mode server asks the session server to verify the
 * client (a plain stand-in check that every console client passes, with a profile id of its
 * own); an offline-mode login takes the offline profile. Then the player is placed.
 */
public class ServerLoginPacketListenerImpl {
    private final MinecraftServer server;
    private final Connection connection;
    private String requestedUsername;

    public ServerLoginPacketListenerImpl(MinecraftServer server, Connection connection) {
        this.server = server;
        this.connection = connection;
    }

    public void handleHello(ServerboundHelloPacket packet) {
        this.requestedUsername = packet.name();
        if (this.server.usesAuthentication()) {
            // The console client answers the encryption request at once with its session.
            this.verifySession();
        } else {
            this.startClientVerification(UUIDUtil.createOfflineProfile(this.requestedUsername));
        }
    }

    private void verifySession() {
        UUID onlineId = UUID.nameUUIDFromBytes(("OnlinePlayer:" + requestedUsername).getBytes(StandardCharsets.UTF_8));
        startClientVerification(new GameProfile(onlineId, requestedUsername));
    }

    /**
     * A player already online under that name or id is kicked first, as in the game.
     */
    public void startClientVerification(GameProfile profile) {
        for (ServerPlayer online : List.copyOf(server.getPlayerList().getPlayers())) {
            if (online.getUUID().equals(profile.id()) || online.getGameProfile().name().equalsIgnoreCase(profile.name())) {
                online.connection.disconnect(Component.literal("You logged in from another location"));
            }
        }
        server.handleDisconnections();
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
        server.getPlayerList().placeNewPlayer(connection, player, new CommonListenerCookie(profile));
    }
}
