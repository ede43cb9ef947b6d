/*
 * Checks two services from outside: the behavioural baseline that behavioral_baseline.yml holds
 * after a player quits, and the anti-lag limiter that refuses spawns in a crowded chunk. Each test
 * opens its own Harness on the plugin jar and waits for the enable line before sending anything.
 */
package com.alpha.ghostac;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.Harness;

/** Services the packet listener and Main feed: the behavioural baseline a session leaves, the anti-lag limiter. */
class ServicesTest {

    @Test
    void aSessionOfClicksTurnsAndMovesLeavesABaselineAtQuit() throws Exception {
        try (Harness server = new Harness(new File(System.getProperty("plugin.jar")))) {
            server.await("Security v1.0 enabled");
            server.send("join Alice op", "join Bob", "tick 20");
            double x = 0.5;
            // Each step is longer than the last: x grows by 0.02·i (0.52, 0.56, 0.62…) and yaw
            // follows -90+3i² (-87, -78, -63…). With clicks, turns and moves all varying, each
            // variance can be above 0.
            for (int i = 1; i <= 12; i++) {
                x += 0.02 * i;
                server.send("swing Bob", "look Bob " + (-90 + 3 * i * i) + " " + i,
                        String.format(Locale.ROOT, "move Bob %.4f 64 0.5 ground", x));
            }
            server.send("quit Bob", "chat Alice /ghost info Bob");
            // Awaiting the lookup failure means the file is read only after the quit has been
            // handled.
            server.await("\\[to Alice\\] .*Player not found\\.");
            Map<String, Double> baseline = new HashMap<>();
            for (String line : Files.readAllLines(new File(server.dir(), "plugins/GhostAC/behavioral_baseline.yml").toPath())) {
                String[] kv = line.trim().split(": ");
                // Only indented "key: value" lines are kept, so top-level section lines are
                // skipped.
                if (kv.length == 2 && line.startsWith("  ")) {
                    baseline.put(kv[0], Double.parseDouble(kv[1]));
                }
            }
            assertTrue(baseline.getOrDefault("cpsVariance", 0.0) > 0, "no CPS samples: " + baseline);
            assertTrue(baseline.getOrDefault("rotationVariance", 0.0) > 0, "no rotation samples: " + baseline);
            assertTrue(baseline.getOrDefault("moveVariance", 0.0) > 0, "no move samples: " + baseline);
        }
    }

    /** With antilag.yml in the data folder before the start, the limiter refuses spawns past its per-chunk limit. */
    @Test
    void antiLagFileBeforeTheStartLimitsSpawnsInAChunk() throws Exception {
        // The map places an empty antilag.yml in the data folder before the server starts.
        try (Harness server = new Harness(Map.of("plugins/GhostAC/antilag.yml", ""),
                new File(System.getProperty("plugin.jar")))) {
            server.await("Security v1.0 enabled");
            for (int i = 0; i < 50; i++) {
                server.send("spawn zombie 3 64 3");
            }
            // The limiter counts a chunk's entities anew every five seconds.
            server.send("tick 120", "spawn zombie 3 64 3", "spawn zombie 3 64 3");
            server.await("Unable to summon ZOMBIE");
        }
    }
}
