package com.alpha.ghostac;

import static com.alpha.ghostac.SessionTest.move;
import static com.alpha.ghostac.SessionTest.start;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import standin.Harness;

/** Each check on a cheat it catches, and where cheap the legit play next to it that it leaves alone. */
class CheckTest {

    /** Bob and Carl idle side by side until the join's teleport and lag-spike exemptions have passed. */
    static void warmUp(Harness server) throws Exception {
        for (int i = 0; i < 80; i++) {
            server.send("idle Bob", "idle Carl");
        }
    }

    /** Waits for the staff alert that flags the player. */
    static void awaitAlert(Harness server, String name) throws Exception {
        server.await("\\[to Alice\\] .*" + name + " failed .* VL \\d+$");
    }

    /** Asks for the player's violation level and checks that it is 0. */
    static void assertQuiet(Harness server, String name) throws Exception {
        server.send("tick 5", "chat Alice /ghost info " + name);
        assertEquals("[to Alice] VL: 0", server.await("\\[to Alice\\] VL: "), name + " was flagged");
    }

    @Test
    void threeMovesOfTwentyFiveBlocksFlag() throws Exception {
        threeMovesFlag(25);
    }

    @Test
    void threeMovesOfFortyBlocksFlag() throws Exception {
        threeMovesFlag(40);
    }

    /** Carl moves three times along x by the given blocks, each in one tick, and is flagged. */
    static void threeMovesFlag(double blocks) throws Exception {
        try (Harness server = start()) {
            warmUp(server);
            server.send(move("Carl", 0.5 + blocks, 64, 0.5, 0, 0, true),
                    move("Carl", 0.5 + 2 * blocks, 64, 0.5, 0, 0, true),
                    move("Carl", 0.5 + 3 * blocks, 64, 0.5, 0, 0, true));
            awaitAlert(server, "Carl");
        }
    }

    @Test
    void walkingOnAirWhileClaimingGroundFlags() throws Exception {
        try (Harness server = start()) {
            warmUp(server);
            for (int i = 1; i <= 20; i++) {
                server.send(move("Carl", 0.5 + i * 0.2, 70, 0.5, -90, 0, true));
            }
            awaitAlert(server, "Carl");
        }
    }

    @Test
    void pitchBeyondNinetyFlags() throws Exception {
        try (Harness server = start()) {
            warmUp(server);
            server.send("look Carl 0 95");
            awaitAlert(server, "Carl");
        }
    }

    @Test
    void attackingWhileLookingAwayFlagsAndFacingTheTargetDoesNot() throws Exception {
        try (Harness server = start()) {
            // Carl stands two blocks south of Bob, both looking south: Bob faces Carl, Carl turns his back on Bob.
            server.send(move("Carl", 0.5, 64, 2.5, 0, 0, true));
            warmUp(server);
            server.send("attack Bob Carl", "attack Bob Carl", "attack Carl Bob", "attack Carl Bob", "idle Bob",
                    "idle Carl");
            awaitAlert(server, "Carl");
            assertQuiet(server, "Bob");
        }
    }

    @Test
    void nukerAndXrayFlag() throws Exception {
        try (Harness server = start()) {
            server.send("fill -2 64 2 2 66 3 tnt", "give Bob diamond_pickaxe");
            // Diamond ores two blocks apart in the stone, each hidden on all six sides.
            for (int x = -4; x <= 2; x += 2) {
                for (int z = -2; z <= 2; z += 2) {
                    server.send(String.format("setblock %d 61 %d diamond_ore", x, z));
                }
            }
            warmUp(server);
            server.send("pace 1");
            for (int x = -2; x <= 2; x++) {
                server.send(String.format("break Carl %d 64 2", x), String.format("break Carl %d 64 3", x),
                        String.format("break Carl %d 65 2", x), String.format("break Carl %d 65 3", x),
                        String.format("break Carl %d 66 2", x), String.format("break Carl %d 66 3", x));
            }
            server.send("pace 50");
            awaitAlert(server, "Carl");
            for (int x = -4; x <= 2; x += 2) {
                for (int z = -2; z <= 2; z += 2) {
                    server.send(String.format("break Bob %d 61 %d", x, z));
                }
            }
            awaitAlert(server, "Bob");
        }
    }

    @Test
    void twentyPlacementsInATickFlag() throws Exception {
        try (Harness server = start()) {
            server.send("give Carl stone 64");
            warmUp(server);
            for (int x = -2; x <= 2; x++) {
                for (int z = 2; z <= 5; z++) {
                    server.send(String.format("place Carl %d 64 %d stone", x, z));
                }
            }
            awaitAlert(server, "Carl");
        }
    }

    @Test
    void twentyInventoryClicksInATickFlag() throws Exception {
        try (Harness server = start()) {
            warmUp(server);
            server.send("open Bob");
            for (int i = 0; i < 20; i++) {
                server.send("click Bob " + (9 + i));
            }
            awaitAlert(server, "Bob");
        }
    }
}
