package net.minecraft.network.protocol.game;

/**
 * Stand-in for a command the client typed, without its leading slash.
 */
public record ServerboundChatCommandPacket(String command) {
}
