/*
 * Integration tests that boot one server through Main for the whole class, drive it with /wp
 * commands as text, and wait for the chat lines that show how a prompt job ends. Each test starts
 * its own CoreStandIn, which stopCore stops afterwards. The four cases are a Core that refuses
 * connections, a player's third open job, a Core reporting version 9.4.0, and a plan that reaches
 * past the selection.
 */
package dev.torneria;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraft.server.Main;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import torneria.core.CoreStandIn;

/** How a prompt job ends when Core is missing, refuses it, does not match, or cannot plan it. */
class CoreJobDriverTest {
    static Main server;
    CoreStandIn core;

    @BeforeAll
    static void start() throws Exception {
        // The config is written before Main.start and sets a 250 ms poll interval.
        Files.createDirectories(Path.of("config"));
        Files.writeString(Path.of("config/torneria.json"), "{\"pollMilliseconds\": 250}\n");
        server = Main.start(System.out);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @AfterEach
    void stopCore() {
        core.stop();
    }

    void startCore(String... options) throws Exception {
        // Port 0 and the connection file named by TORNERIA_CONNECTION_FILE come first, then each
        // test's own options.
        core = CoreStandIn.start(Stream.concat(Stream.of("--port", "0", "--connection-file",
                System.getenv("TORNERIA_CONNECTION_FILE")), Stream.of(options)).toArray(String[]::new));
    }

    static void prompt(int x, String text) {
        // Corners x, 1, 0 and x + 3, 3, 3 make the 4×3×4 selection named in the last test.
        server.run("/wp pos1 " + x + " 1 0");
        server.run("/wp pos2 " + (x + 3) + " 3 3");
        server.run("/wp prompt " + text);
    }

    @Test
    void coreNotStartedGivesSetupHelpAfterRefusedConnections() throws Exception {
        startCore();
        // Started and stopped at once, so nothing answers the connection.
        core.stop();
        prompt(0, "fill minecraft:stone");
        server.await("Cannot reach TorneRia Core. Start Core on this computer, then prompt again.", 30_000);
        server.await("Setup help: https://docs.example/torneria", 1_000);
    }

    @Test
    void aThirdOpenJobIsRefusedWithPlayerJobLimit() throws Exception {
        startCore();
        // A 400-tick delay keeps the first jobs open while the next prompts arrive at x 20, 30 and
        // 40; the third prompt is the one expected to be refused.
        server.run("/wp delay 400");
        for (int x = 20; x <= 40; x += 10) prompt(x, "fill minecraft:stone; single minecraft:glass 0 0 0");
        server.await("Not started · ", 10_000);
    }

    @Test
    void aCoreOfAnotherVersionFailsTheJob() throws Exception {
        startCore("--version", "9.4.0");
        prompt(60, "fill minecraft:stone");
        server.await("TorneRia Core 9.4.0 does not work with mod " + Versions.MOD
                + ": the first two version numbers must match.", 10_000);
    }

    @Test
    void aPlanThatFailsFailsTheJob() throws Exception {
        startCore();
        // The fill reaches 9 on each axis, beyond the 4×3×4 box.
        prompt(80, "fill minecraft:glowstone 0 0 0 9 9 9");
        server.await("\"fill minecraft:glowstone 0 0 0 9 9 9\" is outside the 4×3×4 selection", 10_000);
    }
}
