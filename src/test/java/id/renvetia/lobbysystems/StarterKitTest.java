package id.renvetia.lobbysystems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StarterKitTest {
    @TempDir
    Path folder;

    @BeforeEach
    void withoutAuth() throws Exception {
        TestServer.withoutAuth(folder);
        TestServer.write(folder, "config/lobby/config.json", "{\"minimumPlaySeconds\": 0}");
    }

    /**
     * Keeps the '[name] slot ' lines in output order; drop lines and other players' slots are left
     * out, so an empty list means nothing was shown in any slot.
     */
    private static List<String> slots(List<String> lines, String name) {
        return lines.stream().filter(line -> line.startsWith("[" + name + "] slot ")).toList();
    }

    /**
     * Gives alpha 5 bread and a sword and saves that inventory as kit1 for the Nether; the
     * expected line shows 2 filled slots and that a new kit starts INACTIVE.
     */
    private static TestServer withKit(Path folder) throws Exception {
        TestServer server = new TestServer(folder);
        server.send("op alpha", "op beta", "@join alpha", "@join beta", "give alpha minecraft:bread 5", "give alpha minecraft:iron_sword",
                "@alpha /ls starterkit set kit1 minecraft:the_nether");
        server.expect("[alpha] Starter kit 'kit1' tersimpan untuk minecraft:the_nether dengan 2 slot berisi. Status: INACTIVE.");
        return server;
    }

    @Test
    void activeKitIsDeliveredOnceOnEnteringItsDimension() throws Exception {
        try (TestServer server = withKit(folder)) {
            // Whitespace is stripped so the check does not depend on how the JSON file is
            // indented.
            assertTrue(Files.readString(folder.resolve("config/lobby/starterkit/list.json")).replaceAll("\\s", "")
                    .contains("{\"slot\":0,\"stack\":{\"id\":\"minecraft:bread\",\"count\":5}}"));
            server.send("@alpha /ls starterkit activate kit1");
            server.expect("[alpha] Starter kit 'kit1' sekarang ACTIVE untuk minecraft:the_nether.");
            // Right after the teleport beta has no slots; only after 12 more ticks does the kit
            // arrive in the slots it was saved from.
            assertEquals(List.of(), slots(server.run("@beta /ls tp minecraft:the_nether", "@show beta"), "beta"));
            assertEquals(List.of("[beta] slot 0: 5 minecraft:bread", "[beta] slot 1: 1 minecraft:iron_sword"),
                    slots(server.run("@wait 12", "@show beta"), "beta"));
            assertTrue(Files.readString(folder.resolve("config/lobby/starterkit/recipients.json")).contains("\"kit\": \"kit1\""));

            // With beta now in the recipient history, leaving and re-entering the Nether gives
            // nothing new, so the bread stays at 5, not 10.
            server.send("@wait 40", "@beta /lobby", "@wait 40", "@beta /ls tp minecraft:the_nether", "@wait 12");
            assertEquals(List.of("[beta] slot 0: 5 minecraft:bread", "[beta] slot 1: 1 minecraft:iron_sword"), slots(server.run("@show beta"), "beta"));
            server.send("@alpha /ls starterkit status minecraft:the_nether beta");
            server.expect("[alpha] Status: RECEIVED");
            // After the reset the kit comes again: 5 more bread merge into slot 0 to make 10, and
            // the second sword cannot join the one in slot 1, so it takes slot 2.
            server.send("@alpha /ls starterkit reset minecraft:the_nether beta", "@wait 40", "@beta /lobby", "@wait 40",
                    "@beta /ls tp minecraft:the_nether", "@wait 12");
            server.expect("[alpha] beta: Recipient history untuk minecraft:the_nether sudah di-reset.");
            assertEquals(List.of("[beta] slot 0: 10 minecraft:bread", "[beta] slot 1: 1 minecraft:iron_sword", "[beta] slot 2: 1 minecraft:iron_sword"),
                    slots(server.run("@show beta"), "beta"));
        }
    }

    @Test
    void kitsAreListedLoadedGivenDeactivatedAndDeleted() throws Exception {
        try (TestServer server = withKit(folder)) {
            List<String> lines = server.run("@alpha /ls starterkit activate kit1", "@alpha /ls starterkit list", "@alpha /ls starterkit info kit1",
                    "give alpha minecraft:diamond 3", "@alpha /ls starterkit load kit1", "@show alpha",
                    "@alpha /ls starterkit give kit1 beta", "@alpha /ls starterkit give kit1 beta", "@show beta",
                    "@alpha /ls starterkit deactivate kit1", "@alpha /ls starterkit delete kit1", "@alpha /ls starterkit info kit1");
            for (String expected : List.of("[alpha] • kit1 -> minecraft:the_nether [ACTIVE] | slots: 2", "[alpha] Status: ACTIVE",
                    "[alpha] Starter kit 'kit1' dimuat ke inventory Anda (2 slot berisi). Dimension: minecraft:the_nether.",
                    "[alpha] Starter kit 'kit1' diberikan ke beta. Recipient history tidak diubah.",
                    "[alpha] Starter kit 'kit1' sekarang INACTIVE. Dimension minecraft:the_nether tidak memiliki active starter kit.",
                    "[alpha] Starter kit 'kit1' dihapus.", "[alpha] Starter kit 'kit1' tidak ditemukan.")) {
                assertTrue(lines.contains(expected), expected + " in\n" + String.join("\n", lines));
            }
            // The diamonds given before load no longer show, so load replaces alpha's inventory
            // with the kit instead of adding to it.
            assertEquals(List.of("[alpha] slot 0: 5 minecraft:bread", "[alpha] slot 1: 1 minecraft:iron_sword"), slots(lines, "alpha"));
            assertEquals(List.of("[beta] slot 0: 10 minecraft:bread", "[beta] slot 1: 1 minecraft:iron_sword", "[beta] slot 2: 1 minecraft:iron_sword"),
                    slots(lines, "beta"));
        }
    }

    @Test
    void takenSlotsMoveFullInventoriesDropAndUnreadableKitsChangeNothing() throws Exception {
        try (TestServer server = withKit(folder)) {
            // Stone holds slot 0, so the bread moves to slot 1 and the sword on to slot 2.
            List<String> lines = server.run("give beta minecraft:stone 64", "@alpha /ls starterkit give kit1 beta", "@show beta");
            assertEquals(List.of("[beta] slot 0: 64 minecraft:stone", "[beta] slot 1: 5 minecraft:bread", "[beta] slot 2: 1 minecraft:iron_sword"),
                    slots(lines, "beta"));
            // 2112 is 33 full stacks of 64 stone, leaving no free slot for the sword, which is
            // dropped, while the bread still merges into slot 1 to make 10.
            lines = server.run("give beta minecraft:stone 2112", "@alpha /ls starterkit give kit1 beta", "@show beta");
            assertTrue(lines.contains("[beta] dropped 1 minecraft:iron_sword"), String.join("\n", lines));
            assertTrue(lines.contains("[beta] slot 1: 10 minecraft:bread"));
        }
        TestServer.write(folder, "config/lobby/starterkit/list.json",
                "{\"kits\": {\"broken\": {\"dimension\": \"minecraft:the_nether\", \"inventory\": [{\"slot\": 0, \"stack\": {\"id\": \"minecraft:no_such_item\", \"count\": 1}}]}}}");
        try (TestServer server = new TestServer(folder)) {
            // After the failed load alpha still holds only the 2 apples, so a kit that cannot be
            // read leaves the inventory untouched.
            List<String> lines = server.run("op alpha", "@join alpha", "give alpha minecraft:apple 2", "@alpha /ls starterkit load broken", "@show alpha");
            assertTrue(lines.contains("[alpha] Gagal membaca ItemStack starter kit. Cek console."), String.join("\n", lines));
            assertEquals(List.of("[alpha] slot 0: 2 minecraft:apple"), slots(lines, "alpha"));
        }
    }
}
