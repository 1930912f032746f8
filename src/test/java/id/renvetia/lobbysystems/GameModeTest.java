/*
 * Checks per-dimension gamemode mappings made with the ls gamemode console command on a TestServer
 * with auth turned off. The first test shows that a mapping changes both the players already in
 * the dimension and those who arrive later, and that it is written to gamemodes.json. The second
 * test covers refusal of an unknown mode, sorted listing and removal.
 */
package id.renvetia.lobbysystems;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameModeTest {
    @TempDir
    Path folder;

    @BeforeEach
    void withoutAuth() throws Exception {
        // With auth off, joined players can run commands without going through the rules and
        // password dialogs.
        TestServer.withoutAuth(folder);
    }

    @Test
    void modeOfADimensionAppliesToPlayersThereAndArriving() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            // alpha is already in the nether when the mapping is set, so the count of players
            // changed at once is 1 while beta stays in the overworld.
            server.send("op alpha", "op beta", "@join alpha", "@join beta", "@alpha /ls tp minecraft:the_nether",
                    "ls gamemode set minecraft:the_nether creative", "@show alpha");
            server.expect("Gamemode dimension disimpan. minecraft:the_nether → creative | Player diterapkan sekarang: 1");
            server.expect("[alpha] in minecraft:the_nether at 8.50 70.00 -3.50 facing 0.0 0.0, creative");
            // Whitespace is stripped so the comparison does not depend on how the file is
            // pretty-printed.
            assertEquals("{\"minecraft:the_nether\":\"creative\"}",
                    Files.readString(folder.resolve("config/lobby/dimension/gamemodes.json")).replaceAll("\\s", ""));
            server.send("@show beta", "@beta /ls tp minecraft:the_nether", "@show beta");
            // beta keeps survival in the overworld and only becomes creative on arriving in the
            // nether.
            server.expect("[beta] in minecraft:overworld at 0.50 100.00 0.50 facing 0.0 0.0, survival");
            server.expect("[beta] in minecraft:the_nether at 8.50 70.00 -3.50 facing 0.0 0.0, creative");
        }
    }

    @Test
    void mappingsAreListedSortedRemovedAndChecked() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            // "flying" is refused and the nether mapping stays creative. The second remove finds
            // nothing, and no players have joined, so each applied count is 0.
            List<String> lines = server.run("ls gamemode set minecraft:the_nether creative", "ls gamemode set minecraft:the_end adventure",
                    "ls gamemode set minecraft:the_nether flying", "ls gamemode list", "ls gamemode remove minecraft:the_end",
                    "ls gamemode remove minecraft:the_end", "ls gamemode list");
            // The list is sorted by dimension id, so the_end comes before the_nether; INFO log
            // lines are filtered out first.
            assertEquals(List.of(
                    "Gamemode dimension disimpan. minecraft:the_nether → creative | Player diterapkan sekarang: 0",
                    "Gamemode dimension disimpan. minecraft:the_end → adventure | Player diterapkan sekarang: 0",
                    "Gamemode tidak valid. Pilih survival, creative, adventure, atau spectator.",
                    "Lobby Systems Dimension Gamemodes (2) [authoritative]",
                    "• minecraft:the_end = adventure",
                    "• minecraft:the_nether = creative",
                    "Mapping gamemode dimension dihapus: minecraft:the_end",
                    "Player tidak diubah sampai berpindah dimension atau mapping baru dibuat.",
                    "Tidak ada mapping gamemode untuk dimension 'minecraft:the_end'.",
                    "Lobby Systems Dimension Gamemodes (1) [authoritative]",
                    "• minecraft:the_nether = creative"),
                    lines.stream().filter(line -> !line.startsWith("INFO")).toList());
        }
    }
}
