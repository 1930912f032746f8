/*
 * Exercises per-dimension gamerule overrides through the ls gamerule console command and the file
 * config/lobby/dimension/gamerules.json. The tests cover a set that leaves other dimensions alone,
 * paged and sorted listing, reset to defaults, refusal of bad values and unavailable rules, rules
 * applied from the file at startup, and value suggestions that follow the rule type. Each test
 * gets a new temporary folder, so no saved rules carry over.
 */
package id.renvetia.lobbysystems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameRuleTest {
    @TempDir
    Path folder;

    private String savedRules() throws Exception {
        // Whitespace is removed so the JSON can be compared as text whatever its formatting.
        return Files.readString(folder.resolve("config/lobby/dimension/gamerules.json")).replaceAll("\\s", "");
    }

    @Test
    void ruleSetForOneDimensionLeavesTheOthers() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.send("ls gamerule set minecraft:the_nether minecraft:keep_inventory true");
            server.expect("Gamerule dimension disimpan. minecraft:the_nether | minecraft:keep_inventory = true");
            // Only the changed rule is stored, nested under its dimension id.
            assertEquals("{\"minecraft:the_nether\":{\"minecraft:keep_inventory\":true}}", savedRules());
            assertTrue(server.run("ls gamerule minecraft:the_nether").contains("• minecraft:keep_inventory = true"));
            // The overworld still shows the default false, so the override applies to the nether
            // only.
            assertTrue(server.run("ls gamerule minecraft:overworld").contains("• minecraft:keep_inventory = false"));
        }
    }

    @Test
    void listingIsSortedAndPaged() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            List<String> first = server.run("ls gamerule minecraft:the_nether");
            assertTrue(first.contains("Lobby Systems Gamerules [1/2]"), String.join("\n", first));
            // 16 rules with 10 per page give two pages: 10 on the first and 6 on the second.
            assertTrue(first.contains("Dimension: minecraft:the_nether | Rules: 16 | Skipped: 1"));
            List<String> listed = first.stream().filter(line -> line.startsWith("• ")).toList();
            assertEquals(10, listed.size());
            assertEquals("• minecraft:advance_time = true", listed.get(0));
            // Comparing the page with a sorted copy of itself checks that it is in alphabetical
            // order.
            assertEquals(listed.stream().sorted().toList(), listed);
            assertTrue(first.contains("Halaman selanjutnya: /ls gamerule minecraft:the_nether --page 2"));
            List<String> second = server.run("ls gamerule minecraft:the_nether --page 2");
            assertEquals(6, second.stream().filter(line -> line.startsWith("• ")).count());
            assertTrue(second.contains("Halaman terakhir."));
            // A page number past the end shows the last page, 2/2.
            assertTrue(server.run("ls gamerule minecraft:the_nether --page 9").contains("Lobby Systems Gamerules [2/2]"));
        }
    }

    @Test
    void resetReturnsTheDefaultAndRemovesTheEntry() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.send("ls gamerule set minecraft:the_nether minecraft:random_tick_speed 9",
                    "ls gamerule set minecraft:the_nether minecraft:keep_inventory true",
                    "ls gamerule reset minecraft:the_nether minecraft:random_tick_speed");
            // The reset reports the default 3, and its entry is dropped from the file, leaving
            // only keep_inventory.
            server.expect("Gamerule dimension di-reset ke default. minecraft:the_nether | minecraft:random_tick_speed = 3");
            assertEquals("{\"minecraft:the_nether\":{\"minecraft:keep_inventory\":true}}", savedRules());
            server.send("ls gamerule reset minecraft:the_nether minecraft:random_tick_speed");
            // Resetting a rule that has no override still reports the default and notes that there
            // was no config entry.
            server.expect("minecraft:random_tick_speed = 3 (config override sebelumnya tidak ada)");
        }
    }

    @Test
    void badValuesAndUnavailableRulesAreRefused() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            List<String> lines = server.run("ls gamerule set minecraft:the_nether minecraft:keep_inventory maybe",
                    "ls gamerule set minecraft:the_nether minecraft:nope true",
                    "ls gamerule set minecraft:the_nether minecraft:max_minecart_speed 3");
            assertEquals(List.of("Value 'maybe' tidak valid untuk gamerule minecraft:keep_inventory.",
                    "Gamerule 'minecraft:nope' tidak ditemukan/tersedia di dimension ini.",
                    "Gamerule 'minecraft:max_minecart_speed' tidak ditemukan/tersedia di dimension ini."), lines);
        }
    }

    @Test
    void rulesInTheFileApplyWhenTheLevelsLoad() throws Exception {
        // The file is written before the server starts, so its rules are applied while the levels
        // load, as the WORLD LOAD log block shows.
        TestServer.write(folder, "config/lobby/dimension/gamerules.json", "{\"minecraft:the_nether\": {\"minecraft:random_tick_speed\": 7}}");
        try (TestServer server = new TestServer(folder)) {
            server.expect("DIMENSION GAMERULES WORLD LOAD");
            server.expect("Dimension: minecraft:the_nether");
            // In sorted order random_tick_speed falls on page 2, where the nether shows 7 from the
            // file and the overworld keeps 3.
            assertTrue(server.run("ls gamerule minecraft:the_nether --page 2").contains("• minecraft:random_tick_speed = 7"));
            assertTrue(server.run("ls gamerule minecraft:overworld --page 2").contains("• minecraft:random_tick_speed = 3"));
        }
    }

    @Test
    void valueSuggestionsFollowTheRuleType() throws Exception {
        // Suggestions need a joined player, so only this test turns auth off.
        TestServer.withoutAuth(folder);
        try (TestServer server = new TestServer(folder)) {
            // The trailing space asks for suggestions for the value argument. The boolean rule
            // offers true and false, and the integer rule offers 3.
            server.send("op alpha", "@join alpha",
                    "@suggest alpha /ls gamerule set minecraft:the_nether minecraft:keep_inventory ",
                    "@suggest alpha /ls gamerule set minecraft:the_nether minecraft:random_tick_speed ");
            server.expect("[alpha] suggestions: true, false");
            server.expect("[alpha] suggestions: 3");
        }
    }
}
