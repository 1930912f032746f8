/*
 * Writes banner-style info logs and reads version strings from the Fabric loader; the gamemode
 * manager and startup use state for their records.
 */
package id.renvetia.lobbysystems;

import net.fabricmc.loader.api.FabricLoader;

public final class LobbyLog {
    private static final String SEPARATOR = "============================================";

    private LobbyLog() {
    }

    /**
     * Version of the mod container with id "renvetia", or "unknown" when it is not loaded.
     */
    public static String modVersion() {
        return FabricLoader.getInstance()
                .getModContainer(LobbySystemsMod.MOD_ID)
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
    }

    /**
     * Falls back to "unknown" when no "minecraft" container is found.
     */
    public static String minecraftVersion() {
        return FabricLoader.getInstance()
                .getModContainer("minecraft")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
    }

    /**
     * Prints a separator, the title line, one line per detail in the order given, then a closing
     * separator; with no details, only the title sits between the separators.
     */
    public static void state(String title, String... details) {
        LobbySystemsMod.LOGGER.info(SEPARATOR);
        LobbySystemsMod.LOGGER.info(" Lobby Systems - {}", title);
        for (String detail : details) {
            LobbySystemsMod.LOGGER.info(" {}", detail);
        }
        LobbySystemsMod.LOGGER.info(SEPARATOR);
    }

    public static void startup() {
        state("STARTING",
                "Version: " + modVersion(),
                "Minecraft: " + minecraftVersion(),
                "Namespace: id.renvetia.lobbysystems",
                "Mod ID: renvetia");
    }
}
