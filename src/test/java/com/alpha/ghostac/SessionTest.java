package com.alpha.ghostac;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import standin.Harness;

/** Packet-driven sessions on the stand-in: a vanilla session gives no flag, cheats give theirs. */
class SessionTest {
    private static final double WALK = 0.2158;

    static Harness start() throws Exception {
        Harness server = new Harness(new File(System.getProperty("plugin.jar")));
        server.await("Security v1.0 enabled");
        server.send("join Alice op", "join Bob", "join Carl", "tick 20");
        return server;
    }

    static String move(String name, double x, double y, double z, double yaw, double pitch, boolean ground) {
        return String.format(Locale.ROOT, "move %s %.4f %.5f %.4f %.2f %.2f %s", name, x, y, z, yaw, pitch,
                ground ? "ground" : "air");
    }

    @Test
    void vanillaWalkingAndJumpingRaisesNoAlert() throws Exception {
        try (Harness server = start()) {
            double x = 0.5;
            for (int tick = 0; tick < 200; ) {
                for (int i = 0; i < 20; i++, tick++) {
                    x += WALK;
                    server.send(move("Bob", x, 64, 0.5, -90, 0, true));
                }
                double y = 64;
                for (double vy = 0.42; y + vy > 64; vy = (vy - 0.08) * 0.98, tick++) {
                    y += vy;
                    x += WALK;
                    server.send(move("Bob", x, y, 0.5, -90, 0, false));
                }
                x += WALK;
                server.send(move("Bob", x, 64, 0.5, -90, 0, true));
            }
            server.send("tick 5", "chat Alice /ghost info Bob");
            server.await("\\[to Alice\\] VL: 0");
            assertTrue(server.output().stream().noneMatch(l -> l.contains("Bob failed")), "a vanilla session flagged");
        }
    }

    @Test
    void attackingFromSixBlocksRaisesReach() throws Exception {
        try (Harness server = start()) {
            double cx = 0.5;
            while (cx < 6.5) {
                cx += WALK;
                server.send("idle Bob", move("Carl", cx, 64, 0.5, 90, 0, true));
            }
            double z = 0.5;
            for (int round = 0; round < 3; round++) {
                for (int t = 0; t < 24; t++) {
                    z += WALK;
                    double jitter = Math.sin(t * 1.7 + round) * 1.2;
                    server.send(move("Bob", 0.5, 64, z, 0, 0, true),
                            move("Carl", cx, 64, z, 90 + jitter, jitter / 2, true));
                }
                server.send("attack Carl Bob");
            }
            server.await("\\[to Alice\\] .*Carl failed .* VL 1$");
        }
    }

    @Test
    void hoveringInTheAirRaisesAFlightAlert() throws Exception {
        try (Harness server = start()) {
            server.send("idle Bob 40");
            double y = 64;
            for (double vy = 0.42; vy > 0.03; vy = (vy - 0.08) * 0.98) {
                y += vy;
                server.send(move("Bob", 0.5, y, 0.5, 0, 0, false));
            }
            for (int i = 0; i < 40; i++) {
                server.send(move("Bob", 0.5, y, 0.5, 0, 0, false));
            }
            server.await("\\[to Alice\\] .*Bob failed .* VL 1$");
        }
    }

    @Test
    void movesHeldBackAndSentAtOnceRaiseABlinkAlert() throws Exception {
        try (Harness server = start()) {
            double x = 0.5;
            for (int blink = 0; blink < 3; blink++) {
                for (int i = 0; i < 40; i++) {
                    x += WALK;
                    server.send(move("Bob", x, 64, 0.5, -90, 0, true));
                }
                server.send("tick 12", "pace 0");
                for (int i = 0; i < 6; i++) {
                    x += WALK;
                    server.send(move("Bob", x, 64, 0.5, -90, 0, true));
                }
                server.send("pace 50");
            }
            server.await("\\[to Alice\\] .*Bob failed Blink .* VL 1$");
        }
    }

}
