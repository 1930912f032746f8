package net.minecraft.network.protocol.game;

/**
 * Stand-in for a chat message from the client.
 */
public record ServerboundChatPacket(String message) {
}
