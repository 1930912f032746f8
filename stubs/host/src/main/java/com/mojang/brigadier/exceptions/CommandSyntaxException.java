package com.mojang.brigadier.exceptions;

/**
 * Stand-in for Brigadier's command error, carrying the message the player is shown.
 */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message, null, false, false);
    }
}
