/*
 * Plays whole sessions as move, look, attack, place and click lines and checks which of them flag.
 * Vanilla-like walking, jumping and placing must leave Bob at VL 0 with no failed line, while
 * reach, hovering, blink, chest emptying and an instant totem refill must each raise an alert.
 * start and move are shared with the other test classes, which import them statically. There is
 * one move per tick, and jump and fall heights follow vy = (vy − 0.08) · 0.98 from a start speed.
 */
package com.alpha.ghostac;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import standin.Harness;

/** Packet-driven sessions on the stand-in: a vanilla session gives no flag, cheats give theirs. */
class SessionTest {
    /**
     * Blocks added on x or z by each walking move.
     */
    private static final double WALK = 0.2158;

    /**
     * Waits for the enable line, joins Alice as op (the tests await her alerts and /ghost info
     * answers) plus Bob and Carl, then lets 20 ticks pass.
     */
    static Harness start() throws Exception {
        Harness server = new Harness(new File(System.getProperty("plugin.jar")));
        server.await("Security v1.0 enabled");
        server.send("join Alice op", "join Bob", "join Carl", "tick 20");
        return server;
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator: move("Bob", 0.7158, 64, 0.5, -90, 0, true)
     * gives "move Bob 0.7158 64.00000 0.5000 -90.00 0.00 ground".
     */
    static String move(String name, double x, double y, double z, double yaw, double pitch, boolean ground) {
        return String.format(Locale.ROOT, "move %s %.4f %.5f %.4f %.2f %.2f %s", name, x, y, z, yaw, pitch,
                ground ? "ground" : "air");
    }

    @Test
    void vanillaWalkingAndJumpingRaisesNoAlert() throws Exception {
        try (Harness server = start()) {
            double x = 0.5;
            // tick advances inside the inner loops, and the bound is checked only between cycles
            // of 20 steps plus one jump, so the session may run a few moves past 200.
            for (int tick = 0; tick < 200; ) {
                for (int i = 0; i < 20; i++, tick++) {
                    x += WALK;
                    server.send(move("Bob", x, 64, 0.5, -90, 0, true));
                }
                double y = 64;
                // The jump climbs from 64 by 0.42, then 0.3332, 0.2481… and stops before a step
                // would reach 64 or below. The move after it lands Bob on the ground.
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
            // Carl takes 28 steps, from 0.5 to 6.5424, so he ends about six blocks east of Bob.
            while (cx < 6.5) {
                cx += WALK;
                server.send("idle Bob", move("Carl", cx, 64, 0.5, 90, 0, true));
            }
            double z = 0.5;
            for (int round = 0; round < 3; round++) {
                for (int t = 0; t < 24; t++) {
                    z += WALK;
                    // Both walk along z together. Carl keeps a yaw near 90, toward Bob, with up to
                    // 1.2 degrees of jitter, half of it added to pitch.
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
            // Bob rises in five moves (64.42, 64.7532 … about 65.2492) and stops once the next
            // speed is 0.03 or less. The following 40 moves stay at that height while claiming
            // air.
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
                // After 40 steady moves, Bob sends nothing for 12 ticks. Six moves then go out
                // under pace 0, and pace 50 is set again before the next round.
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

    @Test
    void placingBlocksWhereTheEyesMeetThemRaisesNoAlert() throws Exception {
        placeSixteenBlocksQuietly(4);
    }

    @Test
    void placingBlocksBrisklyRaisesNoAlert() throws Exception {
        placeSixteenBlocksQuietly(2);
    }

    /** Bob places 16 blocks where his eyes meet them, waiting the given ticks before each; no check flags him. */
    static void placeSixteenBlocksQuietly(int ticksBetween) throws Exception {
        try (Harness server = start()) {
            server.send("give Bob cobblestone 16", "idle Bob 40");
            for (int i = 0; i < 16; i++) {
                int bx = 2 + i % 2;
                int bz = i / 2 - 3;
                // The aim point lies 0.2 to 0.8 into the block, varying with i, and is measured
                // from Bob at 0.5. Pitch looks down 1.62 from the eyes. For i = 0 (block 2 64 -3),
                // dx 1.7 and dz -3.3 give yaw about -152.75 and pitch about 23.58.
                double dx = bx + 0.2 + (i * 0.37) % 0.6 - 0.5;
                double dz = bz + 0.2 + (i * 0.53) % 0.6 - 0.5;
                server.send(String.format(Locale.ROOT, "look Bob %.2f %.2f", Math.toDegrees(Math.atan2(-dx, dz)),
                        Math.toDegrees(Math.atan2(1.62, Math.hypot(dx, dz)))), "idle Bob " + ticksBetween,
                        "place Bob " + bx + " 64 " + bz + " cobblestone");
            }
            server.send("tick 5", "chat Alice /ghost info Bob");
            server.await("\\[to Alice\\] VL: 0");
            assertTrue(server.output().stream().noneMatch(l -> l.contains("Bob failed")), "legit placements flagged");
        }
    }

    @Test
    void emptyingAChestInOneTickRaisesAChestStealerAlert() throws Exception {
        try (Harness server = start()) {
            // Slots 27 to 62 are shift-clicked one tick apart, moving the cobblestone into the
            // chest. The second loop then clicks all 27 chest slots back with no idle in between.
            server.send("setblock 1 64 2 chest", "give Bob cobblestone 1728", "idle Bob 40", "use Bob 1 64 2");
            for (int slot = 27; slot < 63; slot++) {
                server.send("click Bob " + slot + " shift", "idle Bob");
            }
            for (int slot = 0; slot < 27; slot++) {
                server.send("click Bob " + slot + " shift");
            }
            // The chest stealer's name and details are not stripped; staff alerts are capped per second, the log not.
            server.await("\\[INFO\\] \\[GhostAC\\] Bob failed \\S+ \\(.+\\) VL 1$");
        }
    }

    @Test
    void refillingATotemAtOnceRaisesAnAlert() throws Exception {
        try (Harness server = start()) {
            server.send("give Bob totem_of_undying 4", "idle Bob 40", "open Bob");
            for (int slot = 37; slot < 40; slot++) {
                // The first fall takes all 20 health, the later ones the 1 a totem leaves.
                int top = slot == 37 ? 94 : 70;
                // Creative lets Bob climb without falling. Survival is set again before the drop
                // so the fall deals damage.
                server.send("gamemode Bob creative");
                for (int y = 65; y <= top; y++) {
                    server.send(move("Bob", 0.5, y, 0.5, 0, 0, false));
                }
                server.send("gamemode Bob survival");
                double y = top;
                for (double vy = -0.0784; y + vy > 64; vy = (vy - 0.08) * 0.98) {
                    y += vy;
                    server.send(move("Bob", 0.5, y, 0.5, 0, 0, false));
                }
                // After landing, slot 37, 38 or 39 is clicked and then slot 45, which puts a totem
                // back into the offhand straight away.
                server.send(move("Bob", 0.5, 64, 0.5, 0, 0, true), "click Bob " + slot, "click Bob 45");
            }
            server.await("\\[to Alice\\] .*Bob failed .*Instant refill.* VL 1$");
        }
    }
}
