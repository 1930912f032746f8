package net.minecraft.network;

import net.minecraft.network.chat.Component;

/**
 * Stand-in for why a connection closed.
 */
public record DisconnectionDetails(Component reason) {
}
