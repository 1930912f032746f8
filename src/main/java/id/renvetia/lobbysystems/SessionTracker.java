/*
 * Tracks, for each player, the dimension last seen and when they last moved into a non-lobby
 * dimension, so a caller can work out how many seconds of a required stay remain. onJoin and
 * onDisconnect reset a player's state, and update is meant to be called repeatedly with the
 * current and lobby dimensions.
 */
package id.renvetia.lobbysystems;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class SessionTracker {
    private final Map<UUID, ResourceKey<Level>> lastDimension = new HashMap<>();
    private final Map<UUID, Long> gameEnteredAtMillis = new HashMap<>();

    public void onJoin(UUID playerId, ResourceKey<Level> dimension) {
        lastDimension.put(playerId, dimension);
        gameEnteredAtMillis.remove(playerId);
    }

    public void onDisconnect(UUID playerId) {
        lastDimension.remove(playerId);
        gameEnteredAtMillis.remove(playerId);
    }

    public void update(UUID playerId, ResourceKey<Level> current, ResourceKey<Level> lobby) {
        // put returns the prior dimension. A null prior (no update since join) or an unchanged one
        // records nothing, so the timer starts only on an actual switch.
        ResourceKey<Level> previous = lastDimension.put(playerId, current);
        if (previous == null || previous.equals(current)) {
            return;
        }

        if (current.equals(lobby)) {
            gameEnteredAtMillis.remove(playerId);
        } else {
            gameEnteredAtMillis.put(playerId, System.currentTimeMillis());
        }
    }

    public long remainingSeconds(UUID playerId, int minimumSeconds) {
        Long enteredAt = gameEnteredAtMillis.get(playerId);
        // With no entry time (in the lobby, or no switch seen yet) the whole minimum remains.
        if (enteredAt == null) {
            return minimumSeconds;
        }

        // Integer division truncates. Entering 25.9 s ago with a 60 s minimum gives elapsed 25 and
        // a result of 35. Both clamps keep the result at zero or above.
        long elapsed = Math.max(0L, (System.currentTimeMillis() - enteredAt) / 1000L);
        return Math.max(0L, minimumSeconds - elapsed);
    }
}
