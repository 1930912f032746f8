package net.minecraft.network;

import net.minecraft.network.chat.Component;

/**
 * Stand-in for a client's network connection: open until it is closed with a reason.
 */
public class Connection {
    private Component disconnectReason;

    public boolean isConnected() {
        return disconnectReason == null;
    }

    public void disconnect(Component reason) {
        if (disconnectReason == null) {
            disconnectReason = reason;
        }
    }

    public DisconnectionDetails getDisconnectionDetails() {
        return new DisconnectionDetails(disconnectReason);
    }
}
