/*
 * Tests the /lobby command, per-dimension position memory and config reload on a TestServer with
 * auth off. Tests write config/lobby/config.json before or during a run, and reload applies those
 * edits. Saved positions are read straight from player.json. One test restarts with the world
 * folder deleted to show that positions survive through the config folder alone.
 */
package id.renvetia.lobbysystems;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LobbyTest {
    @TempDir
    Path folder;

    @BeforeEach
    void withoutAuth() throws Exception {
        TestServer.withoutAuth(folder);
    }

    private void config(String json) throws Exception {
        TestServer.write(folder, "config/lobby/config.json", json);
    }

    @Test
    void lobbyCommandWaitsForTheMinimumPlayTime() throws Exception {
        // 125 seconds is a little over two minutes, so the wait message shows "2m" and a number of
        // seconds.
        config("{\"minimumPlaySeconds\": 125}");
        try (TestServer server = new TestServer(folder)) {
            server.send("op alpha", "@join alpha", "@alpha /lobby");
            // /lobby while already in the lobby is refused instead of being checked against the
            // play time.
            server.expect("[alpha] Kamu sudah berada di lobby.");
            server.send("@alpha /ls tp minecraft:the_nether", "@alpha /lobby");
            // /lobby right after a teleport is refused while that teleport is still being
            // processed.
            server.expect("[alpha] Teleport sebelumnya masih diproses. Tunggu sebentar lalu coba lagi.");
            server.send("@wait 40", "@alpha /lobby");
            // Only the seconds may vary after the wait, so the message is matched with a regex.
            assertTrue(server.expect("[alpha] Kamu belum bisa kembali ke lobby.").matches(".*Tunggu 2m \\d+s lagi\\."));
            // Dropping the minimum to 0 and setting lobbyY to 90 takes effect on reload, and the
            // player then arrives at y 90.00.
            config("{\"minimumPlaySeconds\": 0, \"lobbyY\": 90.0}");
            server.send("ls reload", "@alpha /lobby", "@show alpha");
            server.expect("[alpha] Kamu telah kembali ke lobby.");
            server.expect("[alpha] in minecraft:overworld at 0.50 90.00 0.50");
        }
    }

    @Test
    void positionsAreRememberedPerDimensionAcrossRestarts() throws Exception {
        config("{\"minimumPlaySeconds\": 0}");
        try (TestServer server = new TestServer(folder)) {
            // An unknown dimension id is refused, and the nether, with no saved position yet, uses
            // its spawn at 8.5 70 -3.5.
            server.send("op alpha", "@join alpha", "@alpha /ls tp minecraft:nowhere", "@alpha /ls tp minecraft:the_nether", "@show alpha");
            server.expect("[alpha] Dimension 'minecraft:nowhere' tidak ditemukan atau tidak ter-load.");
            server.expect("Belum ada posisi terakhir, jadi menggunakan spawn dimension.");
            server.expect("[alpha] in minecraft:the_nether at 8.50 70.00 -3.50");
            // The first tp is refused because alpha is already in the nether; the waits keep each
            // teleport from running into one still in progress.
            server.send("@alpha /ls tp minecraft:the_nether", "@move alpha 30 71 -12", "@wait 40", "@alpha /lobby", "@wait 40",
                    "@alpha /ls tp minecraft:the_nether", "@show alpha");
            server.expect("[alpha] Kamu sudah berada di dimension minecraft:the_nether.");
            server.expect("[alpha] Kamu telah kembali ke lobby.");
            server.expect("[alpha] Teleport ke minecraft:the_nether pada posisi terakhirmu.");
            server.expect("[alpha] in minecraft:the_nether at 30.00 71.00 -12.00");
            server.send("@move alpha 31 72 -13", "@wait 40", "@alpha /lobby", "@wait 1201");
            server.run();
            // The file is read while the server still runs, so the nether position at x 31 must
            // already be written without a shutdown.
            JsonObject saved = positions();
            assertTrue(saved.has("minecraft:the_nether"), saved.toString());
            // The lobby dimension gets no entry; only the dimension left for the lobby is
            // remembered.
            assertFalse(saved.has("minecraft:overworld"), saved.toString());
            assertTrue(saved.getAsJsonObject("minecraft:the_nether").get("x").getAsDouble() == 31.0, saved.toString());
            // Moving to 32 without a wait and then closing the server still leaves x 32 in the
            // file, so shutdown saves the latest position.
            server.send("@alpha /ls tp minecraft:the_nether", "@move alpha 32 73 -14");
        }
        assertTrue(positions().getAsJsonObject("minecraft:the_nether").get("x").getAsDouble() == 32.0);
        // With the world folder gone, the position found after restart can only come from
        // player.json.
        deleteTree(folder.resolve("world"));
        try (TestServer server = new TestServer(folder)) {
            server.send("op alpha", "@join alpha", "@alpha /ls tp minecraft:the_nether", "@show alpha");
            server.expect("[alpha] in minecraft:the_nether at 32.00 73.00 -14.00");
        }
    }

    private JsonObject positions() throws Exception {
        // The first key of positions is taken, since alpha is the only player saved in this test.
        JsonObject all = JsonParser.parseString(Files.readString(folder.resolve("config/lobby/player.json"))).getAsJsonObject().getAsJsonObject("positions");
        return all.getAsJsonObject(all.keySet().iterator().next());
    }

    private static void deleteTree(Path root) throws Exception {
        try (var paths = Files.walk(root)) {
            // Reverse order deletes files and subfolders before their parent folders, which must
            // be empty to be deleted.
            paths.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    @Test
    void reloadAppliesTheEditedConfigOrKeepsTheRunningOne() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.send("op alpha", "@join alpha");
            // After reload the lobby is the_end, so /lobby takes alpha to 0.5 100 0.5 there.
            config("{\"lobbyDimension\": \"minecraft:the_end\", \"minimumPlaySeconds\": 0}");
            server.send("@alpha /ls reload", "@alpha /lobby", "@show alpha");
            server.expect("[alpha] Lobby Systems direload. Lobby: minecraft:the_end | Minimum play: 0s | Portals: 0");
            server.expect("[alpha] Kamu telah kembali ke lobby.");
            server.expect("[alpha] in minecraft:the_end at 0.50 100.00 0.50");
            // Broken JSON makes reload fail and keeps the running config, so the_end is still the
            // lobby.
            config("{ not json");
            server.send("@alpha /ls reload", "@wait 40", "@alpha /lobby");
            server.expect("[alpha] Lobby Systems: reload config gagal. Cek console untuk detail JSON.");
            server.expect("[alpha] Kamu sudah berada di lobby.");
            // The file parses, but the value is not a valid dimension id, so the_end stays the
            // lobby.
            config("{\"lobbyDimension\": \"Lobby World\"}");
            server.send("@alpha /ls reload", "@wait 40", "@alpha /lobby");
            server.expect("[alpha] Config terbaca, tetapi lobbyDimension tidak valid: Lobby World");
            server.expect("[alpha] Kamu sudah berada di lobby.");
            // A well-formed id for a dimension that is not loaded is also refused.
            config("{\"lobbyDimension\": \"minecraft:nowhere\"}");
            server.send("@alpha /ls reload");
            server.expect("[alpha] Config terbaca, tetapi lobbyDimension 'minecraft:nowhere' tidak sedang ter-load.");
        }
    }
}
