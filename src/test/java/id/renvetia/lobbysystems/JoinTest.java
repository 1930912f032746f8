/*
 * Checks that a player who left while in the nether joins again in the overworld lobby at 0.5 100
 * 0.5, with the nether position kept for a later /ls tp. The pre-login placement log shows that
 * the saved data was read from the nether.
 */
package id.renvetia.lobbysystems;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JoinTest {
    @TempDir
    Path folder;

    @Test
    void playerWhoLeftInTheNetherJoinsInTheLobbyAndCanGoBack() throws Exception {
        TestServer.withoutAuth(folder);
        try (TestServer server = new TestServer(folder)) {
            // The player moves and waits before leaving, and the same coordinates 20 70 21 are
            // expected back after the return teleport.
            server.send("op alpha", "@join alpha", "@alpha /ls tp minecraft:the_nether", "@move alpha 20 70 21", "@wait 2", "@leave alpha", "@join alpha");
            server.expect("PLAYER PRE-LOGIN PLACEMENT");
            server.expect("Loaded from: minecraft:the_nether");
            server.expect("[alpha] joined minecraft:overworld at 0.50 100.00 0.50");
            server.send("@alpha /ls tp minecraft:the_nether", "@show alpha");
            server.expect("[alpha] Teleport ke minecraft:the_nether pada posisi terakhirmu.");
            server.expect("[alpha] in minecraft:the_nether at 20.00 70.00 21.00");
        }
    }
}
