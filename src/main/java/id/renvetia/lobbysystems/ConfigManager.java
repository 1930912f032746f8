/*
 * Keeps the active LobbyConfig and reads or writes it as pretty-printed JSON at the shared config
 * path. load parses the file, checks it with validate and only then swaps it in, so a bad file
 * leaves the running config unchanged and load returns false. A missing file is created from the
 * current config. Callers read the live object through get, and save writes whatever that object
 * holds at the time.
 */
package id.renvetia.lobbysystems;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ConfigManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = ConfigPaths.CONFIG;

    private LobbyConfig config = new LobbyConfig();

    public LobbyConfig get() { return config; }

    /**
     * Puts back the config that ran before a reload whose lobbyDimension turned out invalid.
     */
    public void restore(LobbyConfig previous) { this.config = previous; }

    public boolean load() {
        if (!Files.exists(PATH)) {
            save();
            return true;
        }
        try (Reader reader = Files.newBufferedReader(PATH)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            // The key is checked on the raw JSON tree because LobbyConfig has no field for it, so
            // Gson drops it while binding; the save below then writes the file back without it.
            boolean hadDeprecatedGamemodeFlag = root.has("manageDimensionGamemode");
            LobbyConfig loaded = GSON.fromJson(root, LobbyConfig.class);
            if (loaded == null) {
                throw new IllegalArgumentException("Config JSON kosong atau tidak valid.");
            }
            validate(loaded);
            this.config = loaded;
            if (hadDeprecatedGamemodeFlag) {
                LobbySystemsMod.LOGGER.info("Removing deprecated config option manageDimensionGamemode; Lobby Systems now always manages dimension gamemodes.");
                save();
            }
            return true;
        } catch (Exception e) {
            LobbySystemsMod.LOGGER.error("Failed to load {}. Keeping previous config.", PATH, e);
            return false;
        }
    }

    /**
     * Errors are only logged, so callers cannot tell whether the write succeeded.
     */
    public void save() {
        try {
            Files.createDirectories(PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(PATH)) {
                GSON.toJson(config, writer);
            }
        } catch (Exception e) {
            LobbySystemsMod.LOGGER.error("Failed to save {}", PATH, e);
        }
    }

    public Path path() { return PATH; }

    /**
     * Rules: lobbyDimension must be non-null and non-blank, minimumPlaySeconds must be at least 0,
     * and both tick settings must be at least 1.
     */
    private static void validate(LobbyConfig c) {
        if (c.lobbyDimension == null || c.lobbyDimension.isBlank()) throw new IllegalArgumentException("lobbyDimension tidak boleh kosong.");
        if (c.minimumPlaySeconds < 0) throw new IllegalArgumentException("minimumPlaySeconds tidak boleh negatif.");
        if (c.portalCheckIntervalTicks < 1) throw new IllegalArgumentException("portalCheckIntervalTicks minimal 1.");
        if (c.portalCooldownTicks < 1) throw new IllegalArgumentException("portalCooldownTicks minimal 1.");
    }
}
