package id.renvetia.lobbysystems;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartupTest {
    @TempDir
    Path folder;

    @Test
    void freshStartWritesDefaultsAndIsReady() throws Exception {
        // The files are checked only after the try block has stopped the server and waited for it
        // to exit.
        try (TestServer server = new TestServer(folder)) {
            server.expect("Lobby Systems - READY");
        }
        Path lobby = folder.resolve("config/lobby");
        for (String file : List.of("config.json", "auth/config.json", "auth/rules.json", "portals.json", "dimension/gamemodes.json",
                "dimension/gamerules.json", "starterkit/list.json", "starterkit/recipients.json")) {
            assertTrue(Files.exists(lobby.resolve(file)), file);
        }
    }

    @Test
    void legacyConfigIsMovedAndItsLobbyUsed() throws Exception {
        Files.createDirectories(folder.resolve("config"));
        Files.writeString(folder.resolve("config/lobby-systems.json"), "{\"lobbyDimension\": \"minecraft:the_end\"}");
        // expect searches forward from the last match, so these three lines must appear in this
        // order.
        try (TestServer server = new TestServer(folder)) {
            server.expect("LEGACY CONFIG MIGRATED");
            server.expect("CONFIG LOADED");
            server.expect("Lobby dimension: minecraft:the_end");
        }
        assertFalse(Files.exists(folder.resolve("config/lobby-systems.json")));
        assertTrue(Files.readString(folder.resolve("config/lobby/config.json")).contains("minecraft:the_end"));
    }

    @Test
    void invalidConfigKeepsDefaults() throws Exception {
        Files.createDirectories(folder.resolve("config/lobby"));
        Files.writeString(folder.resolve("config/lobby/config.json"), "{ not json");
        try (TestServer server = new TestServer(folder)) {
            server.expect("CONFIG LOAD FAILED");
            // expect returns the whole matched line, so endsWith checks that the dimension printed
            // after the label falls back to the overworld default.
            assertTrue(server.expect("Lobby dimension:").endsWith("Lobby dimension: minecraft:overworld"));
        }
    }
}
