/*
 * Owns the named portal definitions, loads and saves them as JSON at ConfigPaths.PORTALS, and on
 * each server tick decides whether a player standing in a portal box is handed to a
 * caller-supplied trigger. Names are trimmed and lower-cased before every lookup, create and
 * delete. The portals map is the source of truth, and byDimension indexes its entries by source
 * dimension so that tick and isManagedVisualBlock scan only the current dimension's portals. Every
 * mutating method rebuilds that index. Per-player cooldowns are counted against an internal
 * counter that only tick advances.
 */
package id.renvetia.lobbysystems;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class PortalManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = ConfigPaths.PORTALS;

    private final Map<String, PortalDefinition> portals = new LinkedHashMap<>();
    /**
     * Lists hold the portals map's own entries in its insertion order, so where portals overlap,
     * the one created first is tried first in tick.
     */
    private final Map<String, List<Map.Entry<String, PortalDefinition>>> byDimension = new HashMap<>();
    /**
     * Tick value before which a player can't trigger a portal; entries are dropped once that tick
     * is reached.
     */
    private final Map<UUID, Long> cooldownUntil = new HashMap<>();
    private long tick;

    public boolean load() {
        portals.clear();
        // A missing file is written out empty so that it exists for editing.
        if (!Files.exists(PATH)) {
            save();
            rebuildIndex();
            return true;
        }

        try (Reader reader = Files.newBufferedReader(PATH)) {
            PortalData data = GSON.fromJson(reader, PortalData.class);
            if (data != null && data.portals != null) {
                portals.putAll(data.portals);
            }
            // One invalid entry throws here, and the catch below then empties the whole list
            // instead of keeping the valid entries.
            validateAll();
            rebuildIndex();
            return true;
        } catch (Exception exception) {
            LobbySystemsMod.LOGGER.error("Failed to load {}. Keeping portal list empty.", PATH, exception);
            portals.clear();
            rebuildIndex();
            return false;
        }
    }

    public void save() {
        try {
            Files.createDirectories(PATH.getParent());
            PortalData data = new PortalData();
            data.portals.putAll(portals);
            try (Writer writer = Files.newBufferedWriter(PATH)) {
                GSON.toJson(data, writer);
            }
        } catch (Exception exception) {
            LobbySystemsMod.LOGGER.error("Failed to save portals to {}", PATH, exception);
        }
    }

    public boolean create(String name, PortalDefinition portal) {
        String key = normalizeName(name);
        // Duplicate names are refused and the stored portal is left alone; validate throws for a
        // bad name or an incomplete definition before anything is stored.
        if (portals.containsKey(key)) {
            return false;
        }
        validate(key, portal);
        portals.put(key, portal);
        rebuildIndex();
        save();
        return true;
    }

    public boolean delete(String name) {
        PortalDefinition removed = portals.remove(normalizeName(name));
        if (removed == null) {
            return false;
        }
        rebuildIndex();
        save();
        return true;
    }

    public PortalDefinition get(String name) {
        return portals.get(normalizeName(name));
    }

    public Set<String> names() {
        // Read-only live view of the keys, which are already normalized.
        return Collections.unmodifiableSet(portals.keySet());
    }

    public int size() {
        return portals.size();
    }

    public boolean isManagedVisualBlock(String dimension, int x, int y, int z) {
        List<Map.Entry<String, PortalDefinition>> candidates = byDimension.get(dimension);
        if (candidates == null || candidates.isEmpty()) {
            return false;
        }

        // Tests the block's center, e.g. block (3, 64, -2) is checked at (3.5, 64.5, -1.5), so the
        // block counts only if it lies inside the box.
        double blockCenterX = x + 0.5;
        double blockCenterY = y + 0.5;
        double blockCenterZ = z + 0.5;
        for (Map.Entry<String, PortalDefinition> entry : candidates) {
            PortalDefinition portal = entry.getValue();
            if (portal.hasNetherPortalVisual() && portal.contains(blockCenterX, blockCenterY, blockCenterZ)) {
                return true;
            }
        }
        return false;
    }

    public void tick(MinecraftServer server, int intervalTicks, int cooldownTicks, PortalTrigger trigger) {
        tick++;
        // Expired cooldowns are pruned on every call, so the map only holds players who are still
        // waiting.
        cooldownUntil.entrySet().removeIf(entry -> entry.getValue() <= tick);

        // Keep the vanilla portal cooldown up for players standing inside a
        // Nether portal visual, so the portal blocks never send them anywhere.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            String dimension = player.level().dimension().identifier().toString();
            List<Map.Entry<String, PortalDefinition>> candidates = byDimension.get(dimension);
            if (candidates == null) {
                continue;
            }

            for (Map.Entry<String, PortalDefinition> entry : candidates) {
                PortalDefinition portal = entry.getValue();
                if (portal.hasNetherPortalVisual() && portal.contains(player.getX(), player.getY(), player.getZ())) {
                    player.setPortalCooldown(20);
                    break;
                }
            }
        }

        // Trigger checks run every intervalTicks calls, e.g. 10 gives ticks 10, 20, 30; zero or
        // negative values are treated as 1.
        if (tick % Math.max(1, intervalTicks) != 0) {
            return;
        }

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (cooldownUntil.getOrDefault(player.getUUID(), 0L) > tick) {
                continue;
            }

            String dimension = player.level().dimension().identifier().toString();
            List<Map.Entry<String, PortalDefinition>> candidates = byDimension.get(dimension);
            if (candidates == null || candidates.isEmpty()) {
                continue;
            }

            for (Map.Entry<String, PortalDefinition> entry : candidates) {
                PortalDefinition portal = entry.getValue();
                if (!portal.contains(player.getX(), player.getY(), player.getZ())) {
                    continue;
                }
                if (trigger.activate(player, entry.getKey(), portal)) {
                    // A cooldown starts only when the trigger reports success, e.g. at tick 100
                    // with cooldownTicks 40 the player can trigger again at tick 140.
                    cooldownUntil.put(player.getUUID(), tick + Math.max(1, cooldownTicks));
                }
                // The loop stops at the first box that contains the player even if the trigger
                // declined, so later overlapping portals aren't tried.
                break;
            }
        }
    }

    public void suppress(UUID uuid, int ticks) {
        // Blocks triggers for at least one tick from the current counter and replaces any cooldown
        // already set, even a longer one.
        cooldownUntil.put(uuid, tick + Math.max(1, ticks));
    }

    public void onDisconnect(UUID uuid) {
        cooldownUntil.remove(uuid);
    }

    private void validateAll() {
        for (Map.Entry<String, PortalDefinition> entry : portals.entrySet()) {
            validate(entry.getKey(), entry.getValue());
        }
    }

    private static void validate(String name, PortalDefinition portal) {
        // The pattern allows only lower case, so names must be normalized first, and a file
        // holding any other name fails the whole load.
        if (!name.matches("[a-z0-9_-]+")) {
            throw new IllegalArgumentException("Nama portal hanya boleh berisi a-z, 0-9, _ dan -: " + name);
        }
        if (portal == null || portal.sourceDimension == null || portal.sourceDimension.isBlank()
                || portal.targetDimension == null || portal.targetDimension.isBlank()
                || portal.min == null || portal.max == null) {
            throw new IllegalArgumentException("Portal '" + name + "' tidak lengkap.");
        }
    }

    private void rebuildIndex() {
        byDimension.clear();
        for (Map.Entry<String, PortalDefinition> entry : portals.entrySet()) {
            // Keyed by sourceDimension exactly as written, so it must equal the dimension
            // identifier string used in tick.
            byDimension
                    .computeIfAbsent(entry.getValue().sourceDimension, ignored -> new ArrayList<>())
                    .add(entry);
        }
    }

    public static String normalizeName(String name) {
        // Throws on null; e.g. " Lobby_A " becomes "lobby_a".
        return name.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns true when the player was actually handled, and only that starts the cooldown.
     */
    @FunctionalInterface
    public interface PortalTrigger {
        boolean activate(ServerPlayer player, String portalName, PortalDefinition portal);
    }
}
