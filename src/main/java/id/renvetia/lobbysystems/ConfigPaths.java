/*
 * Fixes where each lobby config file lives: a "lobby" folder under the Fabric config directory,
 * with auth, dimension and starterkit subfolders for their own files. Every path is resolved once,
 * when the class is first loaded.
 */
package id.renvetia.lobbysystems;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class ConfigPaths {
    public static final Path DIRECTORY = FabricLoader.getInstance().getConfigDir().resolve("lobby");
    public static final Path CONFIG = DIRECTORY.resolve("config.json");
    public static final Path PLAYER = DIRECTORY.resolve("player.json");
    public static final Path PORTALS = DIRECTORY.resolve("portals.json");
    public static final Path AUTH_DIRECTORY = DIRECTORY.resolve("auth");
    public static final Path AUTH_CONFIG = AUTH_DIRECTORY.resolve("config.json");
    public static final Path AUTH_RULES = AUTH_DIRECTORY.resolve("rules.json");
    public static final Path DIMENSION_DIRECTORY = DIRECTORY.resolve("dimension");
    public static final Path DIMENSION_GAMEMODES = DIMENSION_DIRECTORY.resolve("gamemodes.json");
    public static final Path DIMENSION_GAMERULES = DIMENSION_DIRECTORY.resolve("gamerules.json");
    public static final Path STARTER_KIT_DIRECTORY = DIRECTORY.resolve("starterkit");
    public static final Path STARTER_KITS = STARTER_KIT_DIRECTORY.resolve("list.json");
    public static final Path STARTER_KIT_RECIPIENTS = STARTER_KIT_DIRECTORY.resolve("recipients.json");

    /**
     * Private, so the class serves only as a holder of constants.
     */
    private ConfigPaths() {
    }
}
