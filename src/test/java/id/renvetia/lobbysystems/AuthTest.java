/*
 * Drives a TestServer through the login flow against a local ProfileLookupServer that knows only
 * Notch. As a result, the premium path is taken for that name and the local password path for the
 * others. Each test first writes an auth config that points both profile URLs at that server and
 * uses 1000 PBKDF2 iterations. It then sends scripted lines and waits for the expected replies. A
 * fresh lookup server is started before each test and stopped after it.
 */
package id.renvetia.lobbysystems;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import profilelookup.ProfileLookupServer;

class AuthTest {
    @TempDir
    Path folder;
    ProfileLookupServer profiles;

    @BeforeEach
    void startProfiles() throws Exception {
        // Port 0 lets the system pick a free port, which lookupUrl and legacyLookupUrl then
        // report.
        profiles = ProfileLookupServer.start(0, List.of("Notch"));
    }

    @AfterEach
    void stopProfiles() {
        // Stops whichever server is current, including one that a test started again on the same
        // port.
        profiles.stop();
    }

    private TestServer start(int timeoutSeconds) throws Exception {
        // Written before the TestServer is created, so the server reads it at startup;
        // timeoutSeconds becomes authenticationTimeoutSeconds.
        TestServer.write(folder, "config/lobby/auth/config.json", "{\"mojangProfileUrl\": \"" + profiles.lookupUrl()
                + "\", \"legacyMojangProfileUrl\": \"" + profiles.legacyLookupUrl()
                + "\", \"pbkdf2Iterations\": 1000, \"authenticationTimeoutSeconds\": " + timeoutSeconds + "}");
        return new TestServer(folder);
    }

    @Test
    void premiumNameIsLoggedInOnceTheRulesAreAccepted() throws Exception {
        try (TestServer server = start(120)) {
            // The premium message is expected for the lowercase name even though the lookup server
            // was given "Notch".
            server.send("@join notch");
            server.expect("[notch] [dialog] Server Rules");
            server.send("@notch /lobbyauth rules true");
            server.expect("[notch] Lobby Systems: Premium account verified. Auto-login successful.");
        }
    }

    @Test
    void localNameRegistersAndLogsInThroughTheDialogs() throws Exception {
        try (TestServer server = start(120)) {
            server.send("@join alpha");
            // The offline-mode UUID is built from "OfflinePlayer:" plus the name, so seeing it
            // confirms that alpha took the local route.
            UUID offline = UUID.nameUUIDFromBytes("OfflinePlayer:alpha".getBytes(StandardCharsets.UTF_8));
            server.expect("UUID: " + offline);
            server.expect("[alpha] [dialog] Server Rules");
            // Declining the rules brings the rules dialog back instead of kicking the player.
            server.send("@alpha /lobbyauth rules false");
            server.expect("[alpha] You must accept the server rules to continue.");
            server.expect("[alpha] [dialog] Server Rules");
            server.send("@alpha /lobbyauth rules true");
            server.expect("[alpha] [dialog] Create Your Password");
            // "abc" has three characters, which is under the six-character minimum.
            server.send("@alpha /register abc abc");
            server.expect("[alpha] Password must be at least 6 characters.");
            server.send("@alpha /register secret1 other");
            server.expect("[alpha] Passwords do not match.");
            server.send("@alpha /register secret1 secret1");
            server.expect("[alpha] [dialog closed]");
            server.expect("[alpha] Registration successful. You are now logged in.");

            // Once registered, a rejoin skips the rules and registration and opens the login
            // dialog instead.
            server.send("@leave alpha", "@join alpha");
            server.expect("[alpha] [dialog] Welcome Back");
            server.send("@alpha /login wrong");
            // One wrong password leaves two attempts, and the three wrong tries below end with a
            // kick.
            server.expect("[alpha] Incorrect password. 2 attempt(s) remaining.");
            server.send("@alpha /login secret1");
            server.expect("[alpha] Login successful. Welcome back!");

            server.send("@leave alpha", "@join alpha");
            server.expect("[alpha] [dialog] Welcome Back");
            server.send("@alpha /login wrong", "@alpha /login wrong", "@alpha /login wrong");
            server.expect("[alpha] kicked: Too many failed login attempts.");
        }
    }

    @Test
    void chatAndCommandsWaitForTheLogin() throws Exception {
        try (TestServer server = start(120)) {
            server.send("@join alpha");
            server.expect("[alpha] [dialog] Server Rules");
            // run sends all three lines and returns the output. /login gets past the command
            // filter but is refused because the rules have not been accepted yet.
            List<String> lines = server.run("@alpha hello", "@alpha /lobby", "@alpha /login secret1");
            assertTrue(lines.contains("[alpha] You must log in before you can chat."), String.join("\n", lines));
            assertTrue(lines.contains("[alpha] You must log in before you can use commands."));
            assertTrue(lines.contains("[alpha] Please accept the server rules first."));
            // Refused chat must never show up in its broadcast "<name> message" form.
            assertFalse(lines.stream().anyMatch(line -> line.contains("<alpha> hello")));
        }
    }

    @Test
    void playerIsHeldInPlaceAndKickedAfterTheTimeout() throws Exception {
        try (TestServer server = start(2)) {
            server.send("@join alpha");
            server.expect("[alpha] [dialog] Server Rules");
            // The move to 40 64 40 does not stick, because an unauthenticated player is held at
            // the lobby spawn until the timeout kick.
            server.send("@alpha /lobbyauth rules true", "@move alpha 40 64 40", "@wait 2", "@show alpha");
            server.expect("[alpha] in minecraft:overworld at 0.50 100.00 0.50");
            server.expect("[alpha] kicked: Registration timed out after 2 seconds. Please reconnect and create your password.");
        }
    }

    @Test
    void localNameRegistersOnceTheLookupIsAvailableAgain() throws Exception {
        try (TestServer server = start(120)) {
            server.send("@join alpha");
            server.expect("[alpha] [dialog] Server Rules");
            // The port is kept so the lookup server can come back on the same address the config
            // still names.
            int port = new URL(profiles.lookupUrl()).getPort();
            profiles.stop();
            server.send("ls reload", "@alpha /lobbyauth rules true");
            server.expect("[alpha] [dialog] Create Your Password");
            server.send("@alpha /register secret1 secret1");
            // When the lookup cannot be reached, registration is refused as temporarily
            // unavailable rather than treating alpha as a non-premium name.
            server.expect("[alpha] Premium username verification is temporarily unavailable. Try again later.");
            // After the lookup server is back on the same port, the same register command
            // succeeds, so the earlier failure is not remembered.
            profiles = ProfileLookupServer.start(port, List.of("Notch"));
            server.send("@alpha /register secret1 secret1");
            server.expect("[alpha] Registration successful. You are now logged in.");
        }
    }
}
