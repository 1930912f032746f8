/*
 * Forces each player's gamemode to the one configured for the dimension they are in, using a
 * dimension-to-mode map stored as JSON. tick compares each online player's dimension with the last
 * one recorded and applies the mode on every change. After beginJoinEnforcement marks a join, tick
 * also re-applies the mode at ticks 1, 5 and 20. applyForPlayer and applyToDimension apply the
 * mode on demand and record the dimension, so tick does not apply it again. onDisconnect clears
 * both per-player maps.
 */
package id.renvetia.lobbysystems;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

public final class DimensionGameModeManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type MAP_TYPE = new TypeToken<LinkedHashMap<String, String>>() {}.getType();
    private static final Path PATH = ConfigPaths.DIMENSION_GAMEMODES;

    /**
     * Maps a trimmed, lower-cased dimension id to a mode name; only entries whose mode parses are
     * kept.
     */
    private final Map<String, String> configured = new LinkedHashMap<>();
    /**
     * Holds the dimension id each player had at the last tick or apply; a missing entry counts as
     * a change.
     */
    private final Map<UUID, String> lastDimension = new ConcurrentHashMap<>();
    /**
     * Counts ticks per player since beginJoinEnforcement; the entry is removed once the final
     * stage runs.
     */
    private final Map<UUID, Integer> joinSyncTicks = new ConcurrentHashMap<>();
    private static final int JOIN_SYNC_FINAL_TICK = 20;

    public boolean load() {
        if (!Files.exists(PATH)) {
            save();
            return true;
        }
        try (Reader reader = Files.newBufferedReader(PATH)) {
            // Parsing runs before clear, so a file that fails to parse keeps the old map. An empty
            // file yields null and leaves the map cleared.
            Map<String, String> loaded = GSON.fromJson(reader, MAP_TYPE);
            configured.clear();
            if (loaded != null) {
                for (Map.Entry<String, String> entry : loaded.entrySet()) {
                    // Normalized keys can collide, e.g. "Minecraft:Overworld" and
                    // "minecraft:overworld"; the later entry wins.
                    String dimension = normalizeDimension(entry.getKey());
                    String mode = normalizeMode(entry.getValue());
                    if (dimension.isBlank()) {
                        LobbySystemsMod.LOGGER.warn("Skipping blank dimension in {}", PATH);
                        continue;
                    }
                    if (parseMode(mode) == null) {
                        LobbySystemsMod.LOGGER.warn("Skipping invalid gamemode '{}' for dimension '{}' in {}", entry.getValue(), dimension, PATH);
                        continue;
                    }
                    configured.put(dimension, mode);
                }
            }
            return true;
        } catch (Exception e) {
            LobbySystemsMod.LOGGER.error("Failed to load {}. Keeping previous dimension gamemode config.", PATH, e);
            return false;
        }
    }

    /**
     * Returns false when writing fails; the in-memory map is kept either way.
     */
    public boolean save() {
        try {
            Files.createDirectories(PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(PATH)) {
                GSON.toJson(configured, MAP_TYPE, writer);
            }
            return true;
        } catch (Exception e) {
            LobbySystemsMod.LOGGER.error("Failed to save {}", PATH, e);
            return false;
        }
    }

    public void tick(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            UUID uuid = player.getUUID();
            String dimension = player.level().dimension().identifier().toString();
            // previous is null for a player not seen yet, so the first tick after joining also
            // counts as a change.
            String previous = lastDimension.put(uuid, dimension);
            if (!dimension.equals(previous)) {
                applyConfiguredMode(player, dimension, true);
            }

            Integer elapsed = joinSyncTicks.get(uuid);
            if (elapsed != null) {
                // Example: beginJoinEnforcement stores 0, so the next tick computes 1, runs a
                // stage and stores 1. Stages run again at 5 and 20, and at 20 the entry is
                // removed.
                int next = elapsed + 1;

                // Re-apply the dimension gamemode at a few stages after join.
                if (next == 1 || next == 5 || next == JOIN_SYNC_FINAL_TICK) {
                    applyJoinSyncStage(player, dimension, next);
                }

                if (next >= JOIN_SYNC_FINAL_TICK) {
                    joinSyncTicks.remove(uuid);
                } else {
                    joinSyncTicks.put(uuid, next);
                }
            }
        }
    }

    public void beginJoinEnforcement(UUID uuid) {
        joinSyncTicks.put(uuid, 0);
    }

    /**
     * Dimensions with no configured mode get no log. Otherwise the mode is applied without the
     * applied-log, and this stage logs its own before and after, even when nothing changed.
     */
    private void applyJoinSyncStage(ServerPlayer player, String dimension, int tick) {
        String configuredMode = configured.get(normalizeDimension(dimension));
        if (configuredMode == null) {
            return;
        }

        GameType before = player.gameMode.getGameModeForPlayer();
        applyConfiguredMode(player, dimension, false);
        GameType after = player.gameMode.getGameModeForPlayer();
        LobbyLog.state("JOIN GAMEMODE SYNC",
                "Player: " + player.getName().getString(),
                "Dimension: " + dimension,
                "Expected: " + configuredMode,
                "Before: " + gameTypeName(before),
                "After: " + gameTypeName(after),
                "Stage: +" + tick + " tick" + (tick == JOIN_SYNC_FINAL_TICK ? " / final" : ""));
    }

    /**
     * The four known modes get fixed names; any other value falls back to its lower-cased
     * toString.
     */
    private static String gameTypeName(GameType type) {
        if (type == null) {
            return "unknown";
        }
        if (type == GameType.SURVIVAL) {
            return "survival";
        }
        if (type == GameType.CREATIVE) {
            return "creative";
        }
        if (type == GameType.ADVENTURE) {
            return "adventure";
        }
        if (type == GameType.SPECTATOR) {
            return "spectator";
        }
        return type.toString().toLowerCase();
    }

    /**
     * Returns whether the mode changed; recording the dimension keeps the next tick from treating
     * it as a move.
     */
    public boolean applyForPlayer(ServerPlayer player, boolean log) {
        String dimension = player.level().dimension().identifier().toString();
        boolean changed = applyConfiguredMode(player, dimension, log);
        lastDimension.put(player.getUUID(), dimension);
        return changed;
    }

    /**
     * Dropping both entries makes a rejoin start with a fresh dimension check.
     */
    public void onDisconnect(UUID uuid) {
        lastDimension.remove(uuid);
        joinSyncTicks.remove(uuid);
    }

    public String get(String dimension) {
        return configured.get(normalizeDimension(dimension));
    }

    public Map<String, String> all() {
        // An immutable snapshot; Map.copyOf does not keep insertion order.
        return Map.copyOf(configured);
    }

    public boolean set(String dimension, String mode) {
        String normalizedDimension = normalizeDimension(dimension);
        String normalizedMode = normalizeMode(mode);
        // A blank dimension or an unknown mode is rejected without touching the map.
        if (normalizedDimension.isBlank() || parseMode(normalizedMode) == null) {
            return false;
        }
        configured.put(normalizedDimension, normalizedMode);
        // The entry stays in memory even if the save fails; the return value reports only the
        // write.
        return save();
    }

    public boolean remove(String dimension) {
        String key = normalizeDimension(dimension);
        if (configured.remove(key) == null) {
            return false;
        }
        // The save result is ignored, so true means only that an entry existed.
        save();
        return true;
    }

    public int applyToDimension(MinecraftServer server, String dimension) {
        int changed = 0;
        String normalized = normalizeDimension(dimension);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // The player's id string is compared exactly with the trimmed, lower-cased argument.
            if (player.level().dimension().identifier().toString().equals(normalized)) {
                if (applyConfiguredMode(player, normalized, false)) {
                    changed++;
                }
                lastDimension.put(player.getUUID(), normalized);
            }
        }
        return changed;
    }

    private boolean applyConfiguredMode(ServerPlayer player, String dimension, boolean log) {
        String configuredMode = configured.get(normalizeDimension(dimension));
        if (configuredMode == null) return false;

        GameType gameType = parseMode(configuredMode);
        if (gameType == null) return false;

        // The boolean from setGameMode drives both the log and the value returned to callers.
        boolean changed = player.setGameMode(gameType);
        if (log && changed) {
            LobbyLog.state("DIMENSION GAMEMODE APPLIED",
                    "Player: " + player.getName().getString(),
                    "Dimension: " + dimension,
                    "Gamemode: " + configuredMode);
        }
        return changed;
    }

    /**
     * Accepts any case and surrounding spaces, e.g. " Creative " gives CREATIVE; anything else
     * gives null.
     */
    public static GameType parseMode(String raw) {
        if (raw == null) return null;
        return switch (raw.trim().toLowerCase()) {
            case "survival" -> GameType.SURVIVAL;
            case "creative" -> GameType.CREATIVE;
            case "adventure" -> GameType.ADVENTURE;
            case "spectator" -> GameType.SPECTATOR;
            default -> null;
        };
    }

    private static String normalizeMode(String raw) {
        return raw == null ? "" : raw.trim().toLowerCase();
    }

    /**
     * Null becomes "", which set and load treat as blank and reject.
     */
    private static String normalizeDimension(String raw) {
        return raw == null ? "" : raw.trim().toLowerCase();
    }
}
