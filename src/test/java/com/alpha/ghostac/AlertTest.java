package com.alpha.ghostac;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import standin.Harness;

/** After a flag: the staff alert, the setback at the lagback level and the ban at the threshold. */
class AlertTest {

    /** Swings in one tick: the click-rate check flags the player every few swings. */
    static void rapidSwings(Harness server, String name, int swings) throws Exception {
        for (int i = 0; i < swings; i++) {
            server.send("swing " + name);
        }
    }

    /** Writes settings to config.yml and has the op reload them. */
    static void configure(Harness server, String yaml) throws Exception {
        File config = new File(server.dir(), "plugins/GhostAC/config.yml");
        Files.write(config.toPath(), yaml.getBytes(StandardCharsets.UTF_8));
        server.send("chat Alice /ghost reload");
        server.await("\\[to Alice\\] .*Configuration reloaded");
    }

    static Harness start() throws Exception {
        Harness server = new Harness(new File(System.getProperty("plugin.jar")));
        server.await("Security v1.0 enabled");
        server.send("join Alice op", "join Carl", "tick 5");
        return server;
    }

    @Test
    void flagReachesStaffWithItsViolationLevel() throws Exception {
        try (Harness server = start()) {
            rapidSwings(server, "Carl", 40);
            server.await("\\[INFO\\] \\[GhostAC\\] Carl failed .* VL 1$");
            server.await("\\[to Alice\\] .*Carl failed .* VL 1$");
            server.await("\\[to Alice\\] .*Carl failed .* VL 2$");
        }
    }

    @Test
    void lagbackStartsAtTheConfiguredLevel() throws Exception {
        try (Harness server = start()) {
            configure(server, "checks:\n  '':\n    '':\n      enabled: true\nrollback:\n  enabled: true\n  min_vl_other: 2\n");
            server.send("move Carl 3.5 64 0.5 -90 0 ground", "tick 5");
            rapidSwings(server, "Carl", 40);
            server.await("Carl failed .* VL 1$");
            String next = server.await("Carl failed .* VL 2$|\\[teleport Carl\\]");
            assertFalse(next.startsWith("[teleport"), "no setback below the lagback level");
            server.await("\\[teleport Carl\\]");
        }
    }

    @Test
    void banAtTheThreshold() throws Exception {
        try (Harness server = start()) {
            configure(server, "checks:\n  '':\n    '':\n      enabled: true\n  other:\n    '':\n"
                    + "      threshold: 3\n      punishment_type: ban\n");
            // Punishment waits out the teleport exemption that joining gives.
            server.send("tick 40");
            for (int round = 0; round < 10; round++) {
                rapidSwings(server, "Carl", 20);
                server.send("idle Carl 4");
            }
            server.await("Carl failed .* VL 3$");
            server.await("\\[ban\\] Carl ");
            server.await("\\[kick Carl\\]");
        }
    }
}
