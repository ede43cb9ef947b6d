/*
 * Drives the /ghost staff command end to end. Each test opens a Harness on the plugin jar, sends
 * scripted lines for joins, chat, clicks, held items and ticks, and awaits an output line that
 * matches a regex. The steps are strictly ordered: each await is meant to match the answer to the
 * step just sent, and later steps depend on state left by earlier ones, such as an open panel or
 * an active spectate.
 */
package com.alpha.ghostac;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Harness;

/** The staff command /ghost, each sub-command as an op runs it, and the GUIs it opens. */
class CommandTest {

    @Test
    void subCommandsAnswerStaffAndRefuseOthers() throws Exception {
        // The jar path comes from the plugin.jar system property. Try-with-resources closes the
        // server even when an await or assertion fails.
        try (Harness server = new Harness(new File(System.getProperty("plugin.jar")))) {
            server.await("Security v1.0 enabled");
            // Alice joins as op and Bob without, so the same command can be tried from both sides.
            server.send("join Alice op", "join Bob", "tick 5");

            server.send("chat Bob /ghost");
            server.await("\\[to Bob\\] No permission\\.");
            server.send("chat Alice /ghost help");
            server.await("\\[to Alice\\] /ghost spy - Toggle command spy");
            server.send("chat Alice /ghost");
            // The regex pins panel slots 10 to 12 to their items, which is why clicking slot 12
            // next opens the Checks list.
            server.await("\\[inventory Alice\\] Control panel: 10=BELL Alert settings 11=BARRIER Bans 12=BOOK Checks");
            server.send("click Alice 12");
            server.await("\\[inventory Alice\\] Checks: 0=");
            server.send("close Alice", "chat Alice /ghost alerts");
            server.await("\\[inventory Alice\\] Alert settings: 0=PLAYER_HEAD Alice");
            server.send("close Alice", "chat Alice /ghost reload");
            server.await("\\[to Alice\\] .*Configuration reloaded\\.");
            // Reset comes before info, so the VL line awaited below must read 0.
            server.send("chat Alice /ghost reset Bob");
            server.await("\\[to Alice\\] .*Reset flags for Bob");
            server.send("chat Alice /ghost info Bob");
            server.await("\\[to Alice\\] GhostAC Info - Bob \\(Vanilla\\)");
            server.await("\\[to Alice\\] VL: 0");
            server.send("chat Alice /ghost info Nobody");
            server.await("\\[to Alice\\] .*Player not found\\.");
            server.send("chat Alice /ghost prob Bob");
            server.await("\\[to Alice\\] .*Probability for Bob");
            server.await("\\[to Alice\\] Overall: \\d+\\.\\d%");
            server.send("chat Alice /ghost suspicious");
            server.await("\\[to Alice\\] .*Suspicious online players:");
            // Bob sends no swings, so after 25 ticks the action bar must show CPS 0 and peak 0.
            server.send("chat Alice /ghost cps Bob", "tick 25");
            server.await("\\[actionbar Alice\\] .*Bob » CPS: 0 \\| Peak: 0");
            // Spectating Bob teleports Alice to Bob's join spot, 0.5 64.0 0.5. Unspectate then
            // only has to produce some teleport line.
            server.send("chat Alice /ghost cps off", "chat Alice /ghost spectate Bob", "tick 2");
            server.await("\\[teleport Alice\\] 0\\.5 64\\.0 0\\.5");
            server.send("chat Alice /ghost unspectate", "tick 2");
            server.await("\\[teleport Alice\\]");
            server.send("chat Alice /ghost banhammer");
            server.await("\\[to Alice\\] .*You received a generic Ban Hammer!");
            server.send("chat Alice /ghost replayaudit");
            server.await("\\[to Alice\\] .*replay");
            // Spy is switched on in the same send, before Bob's /help, so the echoed command is
            // expected after the enabled notice.
            server.send("chat Alice /ghost spy", "chat Bob /help");
            server.await("\\[to Alice\\] .*Command spy enabled\\.");
            server.await("\\[to Alice\\] \\[Spy\\] Bob: /help");
            // Completions for "re" come back in the order reload, reset, replayaudit. The trailing
            // space on the next line asks for the player argument, which is answered with the
            // online names.
            server.send("tab Alice /ghost re");
            server.await("\\[tab Alice\\] reload reset replayaudit");
            server.send("tab Alice /ghost info ");
            server.await("\\[tab Alice\\] Alice Bob");
        }
    }

    @Test
    void playerDataLivesFromJoinToQuit() throws Exception {
        try (Harness server = new Harness(new File(System.getProperty("plugin.jar")))) {
            server.await("Security v1.0 enabled");
            server.send("join Alice op", "join Bob", "tick 2", "chat Alice /ghost info Bob");
            server.await("\\[to Alice\\] GhostAC Info - Bob");
            // After the quit, the same lookup must fail, so the per-player data is gone.
            server.send("quit Bob", "chat Alice /ghost info Bob");
            server.await("\\[to Alice\\] .*Player not found\\.");
        }
    }

    @Test
    void recordedReplayPlaysFromThePanel() throws Exception {
        try (Harness server = AlertTest.start()) {
            AlertTest.configure(server, "replay:\n  mode: ENABLED\nchecks:\n  '':\n    '':\n      enabled: true\n");
            AlertTest.rapidSwings(server, "Carl", 40);
            server.await("Carl failed .* VL 1$");
            // The recording is saved once Carl has left.
            server.send("quit Carl");
            File replays = new File(server.dir(), "plugins/GhostAC/replays");
            // Polls up to 600 times at 100 ms each, about a minute, until a recording file appears
            // in the replays folder.
            for (int i = 0; i < 600 && replays.list().length == 0; i++) {
                Thread.sleep(100);
            }
            // Slot 13 of the panel lists the saved recordings. Each is named after Carl with a
            // number and the .arc suffix.
            server.send("chat Alice /ghost", "click Alice 13");
            server.await("\\[inventory Alice\\] Replays: 0=PAPER Carl_\\d+\\.arc 49=OAK_DOOR Back");
            server.send("click Alice 0");
            server.await("\\[actionbar Alice\\] Replay: Carl \\| \\d+% \\| Speed: 1\\.0x");
        }
    }

    @Test
    void spectateToolsTeleportInspectAndStop() throws Exception {
        try (Harness server = AlertTest.start()) {
            server.send("move Alice 0.5 64 1.5 ground", "chat Alice /ghost spectate Carl", "tick 2");
            server.await("\\[teleport Alice\\] 0\\.5 64\\.0 0\\.5");
            // Carl moves, then the hotbar tool in slot 0 teleports Alice to his new spot. The tool
            // in slot 4 prints his info, and slot 8 ends spectating and returns her to 0.5 64 1.5,
            // where she stood before.
            server.send("move Carl 0.5 64 -0.5 ground", "hold Alice 0", "eat Alice");
            server.await("\\[teleport Alice\\] 0\\.5 64\\.0 -0\\.5");
            server.send("hold Alice 4", "eat Alice");
            server.await("\\[to Alice\\] GhostAC Info - Carl \\(Vanilla\\)");
            server.send("hold Alice 8", "eat Alice");
            server.await("\\[teleport Alice\\] 0\\.5 64\\.0 1\\.5");
        }
    }

    /** Spectating staff stay hidden from a later joiner; one who quits while spectating comes back as before. */
    @Test
    void staffWhoQuitsWhileSpectatingRejoinsAsBefore() throws Exception {
        try (Harness server = AlertTest.start()) {
            // Alice holds five dirt when she starts spectating, so her inventory after rejoining
            // shows whether it was restored.
            server.send("give Alice dirt 5", "chat Alice /ghost spectate Carl", "join Dave");
            server.await("\\[gamemode Alice\\] CREATIVE");
            server.await("\\[hide Dave\\] Alice");
            server.send("quit Alice");
            server.await("\\[gamemode Alice\\] SURVIVAL");
            server.send("join Alice", "open Alice");
            server.await("\\[inventory Alice\\] Player:");
            // containsAll searches the whole output so far, so the show lines may have appeared
            // anywhere and in any order.
            assertTrue(server.output().containsAll(List.of("[show Carl] Alice", "[show Dave] Alice",
                    "[inventory Alice] Player: 0=DIRT")), "Alice is not back as before she spectated");
        }
    }
}
