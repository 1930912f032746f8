/*
 * Tests portals made from a two-corner selection with /ls portal create. The tests cover the
 * nether portal blocks drawn in the region, travel to the target dimension, saving to portals.json
 * and restoring on restart, the admin list, info, tp and delete commands, and refusals. Setup
 * turns auth off and sets a 125-second minimum play time, so a portal leading back to the lobby is
 * held back just like /lobby. Corners are marked with //pos1 and //pos2 while the player stands in
 * each one.
 */
package id.renvetia.lobbysystems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PortalTest {
    /**
     * Probes one block inside the region and passes only for a nether_portal facing along z.
     */
    private static final String PORTAL_BLOCK = "execute if block 10 66 6 minecraft:nether_portal[axis=z]";

    @TempDir
    Path folder;

    @BeforeEach
    void withoutAuth() throws Exception {
        TestServer.withoutAuth(folder);
        // The play-time minimum only comes into play for the portal that leads back into the
        // overworld.
        TestServer.write(folder, "config/lobby/config.json", "{\"minimumPlaySeconds\": 125}");
    }

    /**
     * The player stands in each corner and marks it, then steps away.
     */
    private static String[] select(String from, String to) {
        // Walking back to 0.5 100 0.5 afterwards keeps the player from standing inside the region
        // when the portal is created.
        return new String[]{"@move alpha " + from, "@alpha //pos1", "@move alpha " + to, "@alpha //pos2", "@move alpha 0.5 100 0.5"};
    }

    private static TestServer withPortal(Path folder) throws Exception {
        TestServer server = new TestServer(folder);
        server.send("op alpha", "@join alpha");
        // The corners 10,65,5 and 10,67,6 give a region 1 wide, 3 high and 2 deep, which is 6
        // blocks in a vertical plane along z.
        server.send(select("10.5 65 5.5", "10.5 67 6.5"));
        // No frame was built here, yet the visual still fills 6 blocks, so no frame is needed.
        assertTrue(server.run("@alpha /ls portal create p1 minecraft:the_nether").contains("[alpha] Visual portal aktif (6 blok, axis=z)."));
        return server;
    }

    @Test
    void portalDrawnInAFrameTakesPlayersToItsTarget() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.send("op alpha", "@join alpha");
            for (int y = 64; y <= 68; y++) {
                for (int z = 4; z <= 7; z++) {
                    // Only the border of y 64–68 and z 4–7 at x 10 gets stone, which leaves the
                    // 2-by-3 inside empty for the portal.
                    if (y == 64 || y == 68 || z == 4 || z == 7) {
                        server.send("setblock 10 " + y + " " + z + " minecraft:stone");
                    }
                }
            }
            server.send(select("10.5 65 5.5", "10.5 67 6.5"));
            server.send("@alpha /ls portal create p1 minecraft:the_nether");
            server.expect("[alpha] Portal p1 dibuat. minecraft:overworld → minecraft:the_nether");
            server.expect("[alpha] Visual portal aktif (6 blok, axis=z).");
            assertTrue(server.run(PORTAL_BLOCK, "execute if block 10 65 5 minecraft:nether_portal[axis=z]").contains("Test passed"));
            // Standing in the region sends alpha through to the nether spawn, since there is no
            // saved nether position yet.
            server.send("@move alpha 10.5 65 5.5", "@wait 10", "@show alpha");
            server.expect("[alpha] Memasuki portal p1 → minecraft:the_nether");
            server.expect("[alpha] in minecraft:the_nether at 8.50 70.00 -3.50");

            server.send(select("20.5 70 20.5", "20.5 72 20.5"));
            // A portal into the overworld lobby obeys the minimum play time and gives the same
            // refusal as /lobby.
            server.send("@alpha /ls portal create p2 minecraft:overworld", "@wait 40", "@move alpha 20.5 70 20.5");
            assertTrue(server.expect("[alpha] Kamu belum bisa kembali ke lobby.").matches(".*Tunggu 2m \\d+s lagi\\."));
        }
    }

    @Test
    void portalBlocksStayAndComeBackAndThePortalIsManaged() throws Exception {
        try (TestServer server = withPortal(folder)) {
            // Stone placed next to a portal block leaves the portal standing, while replacing a
            // portal block with air does remove it until the wait below brings it back.
            assertEquals(List.of("Changed the block at 10, 65, 7", "Test passed", "Changed the block at 10, 66, 6", "Test failed"),
                    server.run("setblock 10 65 7 minecraft:stone", "execute if block 10 65 6 minecraft:nether_portal",
                            "setblock 10 66 6 minecraft:air", PORTAL_BLOCK));
            assertTrue(server.run("@wait 21", PORTAL_BLOCK).contains("Test passed"));
            List<String> lines = server.run("@alpha /ls portal list", "@alpha /ls portal info p1");
            assertTrue(lines.contains("[alpha] - p1 : minecraft:overworld → minecraft:the_nether [visual]"), String.join("\n", lines));
            assertTrue(lines.contains("[alpha] Region: (10, 65, 5) → (10, 67, 6)"));
            assertTrue(lines.contains("[alpha] Visual: nether_portal (axis=z)"));
        }
        // The portal survives the shutdown in portals.json under its name.
        assertTrue(Files.readString(folder.resolve("config/lobby/portals.json")).contains("\"p1\""));
        try (TestServer server = new TestServer(folder)) {
            // On restart, all 6 visual blocks are placed again from the saved portal.
            server.expect("Restored 6 Lobby Systems portal visual block(s) in minecraft:overworld.");
            assertTrue(server.run(PORTAL_BLOCK).contains("Test passed"));
            server.send("op alpha", "@join alpha", "@alpha /ls portal tp p1", "@show alpha");
            server.expect("[alpha] Teleport admin ke portal p1.");
            // The admin teleport lands at x 10.5, the middle of column 10, and z 6.0, halfway
            // across blocks 5 and 6. y is 0.1 above the bottom row.
            server.expect("[alpha] in minecraft:overworld at 10.50 65.10 6.00");
            server.send("@alpha /ls portal delete p1");
            server.expect("[alpha] Portal p1 dihapus. Visual dibersihkan: 6 blok.");
            // After the delete, the probed block no longer holds a portal and info no longer finds
            // p1.
            assertTrue(server.run(PORTAL_BLOCK, "@alpha /ls portal info p1").containsAll(List.of("Test failed", "[alpha] Portal 'p1' tidak ditemukan.")));
        }
    }

    @Test
    void badPortalsAreRefused() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            // This stone sits inside the second selection, which is therefore refused for touching
            // 1 non-empty block.
            server.send("op alpha", "@join alpha", "setblock 30 66 5 minecraft:stone");
            // This first create runs before any selection exists and fails for that reason.
            List<String> lines = server.run("@alpha /ls portal create p1 minecraft:the_nether");
            server.send(select("30.5 65 4.5", "30.5 67 6.5"));
            lines.addAll(server.run("@alpha /ls portal create p1 minecraft:the_nether"));
            // 40 to 42 along x and 4 to 6 along z make the region 3 blocks thick, so it is not a
            // one-block vertical plane.
            server.send(select("40.5 65 4.5", "42.5 67 6.5"));
            lines.addAll(server.run("@alpha /ls portal create p1 minecraft:the_nether"));
            server.send(select("50.5 65 4.5", "50.5 67 6.5"));
            // "bad.name" fails the character rule and minecraft:nowhere is not loaded. The first
            // valid p1 is created and the repeat is refused as a duplicate.
            lines.addAll(server.run("@alpha /ls portal create bad.name minecraft:the_nether", "@alpha /ls portal create p1 minecraft:nowhere",
                    "@alpha /ls portal create p1 minecraft:the_nether", "@alpha /ls portal create p1 minecraft:the_nether"));
            // Only replies to alpha are kept, and each expected text must begin one of them in any
            // order.
            List<String> replies = lines.stream().filter(line -> line.startsWith("[alpha] ")).toList();
            for (String expected : List.of("[alpha] Gagal membuat portal: Make a region selection first.",
                    "[alpha] Gagal membuat portal: Selection menyentuh 1 blok non-kosong.",
                    "[alpha] Gagal membuat portal: Selection visual portal harus berupa bidang vertikal setebal 1 blok.",
                    "[alpha] Nama portal hanya boleh berisi a-z, 0-9, _ dan -.",
                    "[alpha] Target dimension 'minecraft:nowhere' tidak ditemukan atau tidak ter-load.",
                    "[alpha] Portal p1 dibuat.",
                    "[alpha] Portal 'p1' sudah ada. Hapus dulu dengan /ls portal delete p1")) {
                assertTrue(replies.stream().anyMatch(line -> line.startsWith(expected)), expected + " in\n" + String.join("\n", replies));
            }
        }
    }
}
