/*
 * Remembers, per player and per dimension, the last position and rotation the player had in that
 * dimension, and saves them through PlayerDataStore's positions section. update compares each new
 * snapshot with the previous one and stores the old dimension's last position when the dimension
 * changed, while captureCurrent and onDisconnect store the current position directly. One
 * dimension can be excluded: it is never stored or returned, and its saved entries are purged.
 * Writes are deferred behind a dirty flag until saveIfDirty or save is called.
 */
package id.renvetia.lobbysystems;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class PositionManager {
    private static final Type DATA_TYPE = new TypeToken<Map<String, Map<String, PlayerPosition>>>() {}.getType();

    /**
     * Maps player UUID string to dimension identifier string to position, the shape written to
     * disk.
     */
    private final Map<String, Map<String, PlayerPosition>> positions = new HashMap<>();
    /**
     * Last snapshot seen per online player, removed on disconnect.
     */
    private final Map<UUID, Snapshot> snapshots = new HashMap<>();
    private ResourceKey<Level> excludedDimension;
    private boolean dirty;

    public void load() {
        positions.clear();
        // A missing or unreadable section yields the empty fallback.
        Map<String, Map<String, PlayerPosition>> loaded = PlayerDataStore.loadPositions(DATA_TYPE, new HashMap<>());
        if (loaded != null) {
            positions.putAll(loaded);
        }
    }

    public void setExcludedDimension(ResourceKey<Level> dimension) {
        this.excludedDimension = dimension;
        // Purged right away and saved if anything was removed, so positions already saved for that
        // dimension are dropped from the file too.
        purgeExcludedDimension();
        saveIfDirty();
    }

    public void update(ServerPlayer player) {
        UUID uuid = player.getUUID();
        Snapshot current = Snapshot.from(player);
        Snapshot previous = snapshots.put(uuid, current);

        // Only a dimension change stores anything, and what it stores is the previous snapshot,
        // e.g. moving from the overworld to the nether records the overworld spot seen on the
        // prior call.
        if (previous != null && !previous.dimension.equals(current.dimension)) {
            store(uuid, previous.dimension, previous.position);
        }
    }

    public void captureCurrent(ServerPlayer player) {
        Snapshot snapshot = Snapshot.from(player);
        snapshots.put(player.getUUID(), snapshot);
        store(player.getUUID(), snapshot.dimension, snapshot.position);
    }

    public void onDisconnect(ServerPlayer player) {
        // Captures before the snapshot is removed so the position in the current dimension is kept
        // as well.
        captureCurrent(player);
        snapshots.remove(player.getUUID());
        saveIfDirty();
    }

    public PlayerPosition get(UUID uuid, ResourceKey<Level> dimension) {
        if (isExcluded(dimension)) {
            return null;
        }
        Map<String, PlayerPosition> byDimension = positions.get(uuid.toString());
        if (byDimension == null) {
            return null;
        }
        return byDimension.get(dimension.identifier().toString());
    }

    public void saveIfDirty() {
        if (!dirty) {
            return;
        }
        save();
    }

    public void save() {
        // Runs before every write so an excluded dimension never reaches the file, even if it was
        // loaded from it.
        purgeExcludedDimension();
        PlayerDataStore.savePositions(positions, DATA_TYPE);
        dirty = false;
    }

    private void store(UUID uuid, ResourceKey<Level> dimension, PlayerPosition position) {
        if (isExcluded(dimension)) {
            return;
        }
        positions
                .computeIfAbsent(uuid.toString(), ignored -> new HashMap<>())
                .put(dimension.identifier().toString(), position);
        dirty = true;
    }

    private boolean isExcluded(ResourceKey<Level> dimension) {
        return excludedDimension != null && excludedDimension.equals(dimension);
    }

    private void purgeExcludedDimension() {
        if (excludedDimension == null) {
            return;
        }

        String dimensionId = excludedDimension.identifier().toString();
        boolean changed = false;
        for (Map<String, PlayerPosition> byDimension : positions.values()) {
            if (byDimension.remove(dimensionId) != null) {
                changed = true;
            }
        }

        // Players left with no dimensions are dropped entirely.
        if (positions.entrySet().removeIf(entry -> entry.getValue().isEmpty())) {
            changed = true;
        }

        if (changed) {
            dirty = true;
            LobbySystemsMod.LOGGER.info("Removed persisted lobby positions for dimension {}.", dimensionId);
        }
    }

    private record Snapshot(ResourceKey<Level> dimension, PlayerPosition position) {
        static Snapshot from(ServerPlayer player) {
            return new Snapshot(
                    player.level().dimension(),
                    new PlayerPosition(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot())
            );
        }
    }
}
