package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

/**
 * Stand-in for what the login hands on to the play connection.
 */
public record CommonListenerCookie(GameProfile gameProfile) {
}
