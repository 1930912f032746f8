package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/**
 * Stand-in for whoever receives a command's replies: a player or the server console.
 */
public interface CommandSource {
    void sendSystemMessage(Component message);
}
