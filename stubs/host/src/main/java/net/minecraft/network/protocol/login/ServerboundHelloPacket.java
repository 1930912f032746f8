package net.minecraft.network.protocol.login;

import java.util.UUID;

/**
 * Stand-in for the client's first login packet: the name it asks to play as.
 */
public record ServerboundHelloPacket(String name, UUID profileId) {
}
