/*
 * Keeps player data as named sections of one JSON object file at ConfigPaths.PLAYER, currently the
 * "auth" and "positions" keys. A load parses the whole file and maps one section to the caller's
 * type, falling back to the supplied default on any gap or failure. A save reads the current root,
 * replaces only its own section and rewrites the whole file, so saving one section keeps the
 * other. Every read and write runs under one shared lock, so two saves can't interleave and drop
 * each other's section.
 */
package id.renvetia.lobbysystems;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;

public final class PlayerDataStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Static and shared by both sections because they live in the same file.
     */
    private static final Object LOCK = new Object();
    private static final String AUTH = "auth";
    private static final String POSITIONS = "positions";

    private PlayerDataStore() {
    }

    public static <T> T loadAuth(Type type, T fallback) {
        return loadSection(AUTH, type, fallback);
    }

    public static <T> T loadPositions(Type type, T fallback) {
        return loadSection(POSITIONS, type, fallback);
    }

    public static void saveAuth(Object value, Type type) {
        saveSection(AUTH, value, type);
    }

    public static void savePositions(Object value, Type type) {
        saveSection(POSITIONS, value, type);
    }

    private static <T> T loadSection(String name, Type type, T fallback) {
        synchronized (LOCK) {
            try {
                JsonObject root = readRoot();
                JsonElement section = root.get(name);
                // A missing key and an explicit JSON null both mean no saved data, e.g. a file
                // holding only "auth" returns the fallback for positions.
                if (section == null || section.isJsonNull()) {
                    return fallback;
                }
                T loaded = GSON.fromJson(section, type);
                return loaded == null ? fallback : loaded;
            } catch (Exception exception) {
                LobbySystemsMod.LOGGER.error("Failed to load '{}' from {}", name, ConfigPaths.PLAYER, exception);
                return fallback;
            }
        }
    }

    private static void saveSection(String name, Object value, Type type) {
        synchronized (LOCK) {
            try {
                // Reading first preserves the other sections; if the root isn't an object, the
                // exception skips the write and leaves the file untouched.
                JsonObject root = readRoot();
                root.add(name, GSON.toJsonTree(value, type));
                Files.createDirectories(ConfigPaths.PLAYER.getParent());
                try (Writer writer = Files.newBufferedWriter(ConfigPaths.PLAYER)) {
                    GSON.toJson(root, writer);
                }
            } catch (Exception exception) {
                LobbySystemsMod.LOGGER.error("Failed to save '{}' to {}", name, ConfigPaths.PLAYER, exception);
            }
        }
    }

    private static JsonObject readRoot() throws Exception {
        // No file yet means an empty root, and saveSection then creates the file.
        if (!Files.exists(ConfigPaths.PLAYER)) {
            return new JsonObject();
        }
        try (Reader reader = Files.newBufferedReader(ConfigPaths.PLAYER)) {
            JsonElement parsed = JsonParser.parseReader(reader);
            if (parsed == null || parsed.isJsonNull()) {
                return new JsonObject();
            }
            if (!parsed.isJsonObject()) {
                throw new IllegalArgumentException("player.json root must be a JSON object");
            }
            return parsed.getAsJsonObject();
        }
    }
}
