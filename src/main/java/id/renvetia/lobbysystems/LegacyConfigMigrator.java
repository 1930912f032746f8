/*
 * Moves the two legacy files from the loader's config directory to their ConfigPaths locations,
 * falling back to a copy when moving fails, and logs each outcome.
 */
package id.renvetia.lobbysystems;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.loader.api.FabricLoader;

public final class LegacyConfigMigrator {
    private LegacyConfigMigrator() {
    }

    public static void migrate() {
        Path oldConfig = FabricLoader.getInstance().getConfigDir().resolve("lobby-systems.json");
        Path oldPositions = FabricLoader.getInstance().getConfigDir().resolve("lobby-systems-positions.json");

        migrateOne(oldConfig, ConfigPaths.CONFIG, "configuration");
        migrateOne(oldPositions, ConfigPaths.PLAYER, "player positions");
    }

    private static void migrateOne(Path source, Path target, String label) {
        // Nothing happens when the legacy file is absent or the target already exists, so an
        // existing target is never overwritten and repeat calls do nothing.
        if (!Files.exists(source) || Files.exists(target)) {
            return;
        }

        try {
            // Both move and copy need the target's parent folder to exist.
            Files.createDirectories(target.getParent());
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
            LobbySystemsMod.LOGGER.info("Migrated legacy {}: {} -> {}", label, source, target);
            LobbyLog.state("LEGACY CONFIG MIGRATED", "Type: " + label, "From: " + source, "To: " + target);
        } catch (Exception moveError) {
            // After a failed move, the legacy file remains; the target check above stops later
            // runs copying it again.
            try {
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                LobbySystemsMod.LOGGER.info("Copied legacy {}: {} -> {}", label, source, target);
                LobbyLog.state("LEGACY CONFIG COPIED", "Type: " + label, "From: " + source, "To: " + target);
            } catch (Exception copyError) {
                LobbySystemsMod.LOGGER.error("Failed to migrate legacy {} from {} to {}", label, source, target, copyError);
                LobbyLog.state("LEGACY MIGRATION FAILED", "Type: " + label, "From: " + source, "To: " + target);
            }
        }
    }
}
