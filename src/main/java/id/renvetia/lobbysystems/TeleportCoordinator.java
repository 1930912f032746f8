/*
 * Limits each player to one teleport at a time with a tick-based lock. teleport preloads the
 * destination chunk, records an expiry tick, and then moves the player. It clears the lock again
 * if the move returns null. tick advances the shared counter and drops expired entries, and
 * isLocked compares against that counter, so locks only expire as tick keeps being called.
 * onDisconnect discards a departing player's entry.
 */
package id.renvetia.lobbysystems;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

public final class TeleportCoordinator {

    // Ticks during which a player cannot start another teleport.
    private static final int TELEPORT_LOCK_TICKS = 40;
    /**
     * Each value is the counter value at which the lock ends, and an entry counts as locked only
     * while it is greater than currentTick.
     */
    private final Map<UUID, Long> lockedUntilTick = new HashMap<>();
    /**
     * Starts at 0 and is advanced only by tick(), so it is unrelated to any world's game time.
     */
    private long currentTick;

    public void onDisconnect(UUID player) {
        lockedUntilTick.remove(player);
    }

    public void tick() {
        currentTick++;
        // For example, a lock taken at counter 10 stores 50 and is removed once the counter
        // reaches 50.
        lockedUntilTick.entrySet().removeIf(entry -> entry.getValue() <= currentTick);
    }

    public boolean isLocked(ServerPlayer player) {
        // An absent player defaults to 0, which never exceeds currentTick because the counter
        // starts at 0 and only grows.
        return lockedUntilTick.getOrDefault(player.getUUID(), 0L) > currentTick;
    }

    public boolean teleport(ServerPlayer player, ServerLevel target, double x, double y, double z, float yaw, float pitch) {
        if (isLocked(player)) {
            player.sendSystemMessage(Component.literal("§eTeleport sebelumnya masih diproses. Tunggu sebentar lalu coba lagi."));
            return false;
        }

        ResourceKey<Level> from = player.level().dimension();
        ResourceKey<Level> to = target.dimension();
        // Flooring before the shift maps negative coordinates to the right chunk: x = -0.5 floors
        // to -1, and -1 >> 4 is -1, whereas a plain cast would give 0 and chunk 0.
        int cx = ((int) Math.floor(x)) >> 4;
        int cz = ((int) Math.floor(z)) >> 4;
        target.getChunk(cx, cz);

        // The lock is stored before the move, so a further request within 40 counter ticks is
        // refused even while this one is still in progress.
        lockedUntilTick.put(player.getUUID(), currentTick + TELEPORT_LOCK_TICKS);
        // Zero velocity and an empty relative set make the position and rotation absolute.
        TeleportTransition tp = new TeleportTransition(
                target,
                new Vec3(x, y, z),
                Vec3.ZERO,
                yaw,
                pitch,
                Set.of(),
                TeleportTransition.DO_NOTHING
        );
        LobbyLog.state("TELEPORT", "Player: " + player.getName().getString() + " (" + player.getUUID() + ")",
                "From: " + from.identifier(), "To: " + to.identifier(),
                "Position: [" + String.format("%.2f", x) + ", " + String.format("%.2f", y) + ", " + String.format("%.2f", z) + "]");
        ServerPlayer result = player.teleport(tp);
        // A null result means the player was not moved, so the lock is removed to allow an
        // immediate retry.
        if (result == null) {
            lockedUntilTick.remove(player.getUUID());
            LobbySystemsMod.LOGGER.warn("Teleport failed for {}: {} -> {}", player.getUUID(), from.identifier(), to.identifier());
            LobbyLog.state("TELEPORT FAILED", "Player: " + player.getName().getString() + " (" + player.getUUID() + ")",
                    "From: " + from.identifier(), "To: " + to.identifier());
            return false;
        }
        return true;
    }
}
