package com.alpha.ghostac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import standin.Harness;

/** After a flag: the staff alert and its log line, the setback, the punishment, the ban hammer and the API. */
class AlertTest {

    /** Bursts of twenty swings a tick: the click-rate check flags the player every few swings. */
    static void rapidSwings(Harness server, String name, int swings) throws Exception {
        for (int i = 1; i <= swings; i++) {
            server.send("swing " + name);
            if (i % 20 == 0) {
                server.send("tick 1");
            }
        }
    }

    /** Writes settings to config.yml and has the op reload them. */
    static void configure(Harness server, String yaml) throws Exception {
        File config = new File(server.dir(), "plugins/GhostAC/config.yml");
        Files.write(config.toPath(), yaml.getBytes(StandardCharsets.UTF_8));
        server.send("chat Alice /ghost reload");
        server.await("\\[to Alice\\] .*Configuration reloaded");
    }

    /** Starts the server with the plug-in and any further plug-ins; Alice (op) and Carl join. */
    static Harness start(File... morePlugins) throws Exception {
        Harness server = new Harness(new File(System.getProperty("plugin.jar")), morePlugins);
        server.await("Security v1.0 enabled");
        server.send("join Alice op", "join Carl", "tick 5");
        return server;
    }

    @Test
    void flagReachesStaffAndTheViolationLog() throws Exception {
        try (Harness server = start()) {
            rapidSwings(server, "Carl", 120);
            server.await("\\[INFO\\] \\[GhostAC\\] Carl failed .* VL 1$");
            server.await("\\[to Alice\\] .*Carl failed .* VL 1$");
            server.await("\\[to Alice\\] .*Carl failed .* VL 2$");
            server.send("tick 5", "stop");
            server.await("Security disabled");
            long flags = server.output().stream().filter(l -> l.startsWith("[INFO] [GhostAC] Carl failed")).count();
            assertEquals(flags, Files.readAllLines(new File(server.dir(), "plugins/GhostAC/violations.txt").toPath())
                    .stream().filter(l -> l.contains("Carl")).count(), "one violations.txt line a flag");
        }
    }

    /** With tps-pause.min-tps above the 20 TPS the server reaches, checks pause and a cheat raises nothing. */
    @Test
    void checksPauseBelowTheMinimumTps() throws Exception {
        try (Harness server = start()) {
            configure(server, "checks:\n  '':\n    '':\n      enabled: true\ntps-pause:\n  min-tps: 21\n");
            rapidSwings(server, "Carl", 40);
            server.send("tick 5", "chat Alice /ghost info Carl");
            server.await("\\[to Alice\\] VL: 0");
            assertFalse(server.output().stream().anyMatch(l -> l.contains("Carl failed")), "flagged while paused");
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

    /** Threshold 3 with the given punishment (2 hours for a tempban); Carl clicks until he reaches it. */
    static void clickToTheThreshold(Harness server, String punishment) throws Exception {
        configure(server, "checks:\n  '':\n    '':\n      enabled: true\n  other:\n    '':\n"
                + "      threshold: 3\n      punishment_type: " + punishment + "\n      punishment_duration_hours: 2\n");
        // Punishment waits out the teleport exemption that joining gives.
        server.send("tick 40");
        for (int round = 0; round < 10; round++) {
            rapidSwings(server, "Carl", 20);
            server.send("idle Carl 4");
        }
        server.await("Carl failed .* VL 3$");
    }

    @ParameterizedTest
    @CsvSource({"ban, \\[ban\\] Carl ", "tempban, \\[command\\] tempban Carl 2h ", "kick, \\[kick Carl\\]"})
    void punishmentAtTheThreshold(String punishment, String line) throws Exception {
        try (Harness server = start()) {
            clickToTheThreshold(server, punishment);
            server.await(line);
            server.await("Carl left the game");
        }
    }

    /** A player hit with the ban hammer is banned, kicked and refused when he joins again. */
    @Test
    void banHammerBansTheHitPlayer() throws Exception {
        try (Harness server = start()) {
            server.send("chat Alice /ghost banhammer", "attack Alice Carl");
            server.await("\\[ban\\] Carl .*Banned by Alice");
            server.await("\\[kick Carl\\]");
            server.send("join Carl");
            server.await("\\[kick Carl\\] You are banned");
        }
    }

    /** A second plug-in, probe.Probe, built from the given class body against the plug-in's API. */
    static File probePlugin(String body) throws Exception {
        Path work = Files.createTempDirectory("probe");
        Path source = work.resolve("probe/Probe.java");
        Files.createDirectories(source.getParent());
        Files.writeString(source, "package probe;\n"
                + "public class Probe extends org.bukkit.plugin.java.JavaPlugin implements org.bukkit.event.Listener {\n"
                + "  @Override public void onEnable() { getServer().getPluginManager().registerEvents(this, this); }\n"
                + body + "}\n");
        String classpath = System.getProperty("java.class.path") + File.pathSeparator + System.getProperty("plugin.jar");
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classpath, "-d", work.toString(),
                source.toString());
        if (rc != 0) {
            throw new AssertionError("the probe plug-in did not compile");
        }
        File jar = work.resolve("probe.jar").toFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("plugin.yml"));
            out.write("name: Probe\nversion: '1'\nmain: probe.Probe\ndepend: [GhostAC]\n".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new JarEntry("probe/Probe.class"));
            out.write(Files.readAllBytes(work.resolve("probe/Probe.class")));
        }
        return jar;
    }

    /** Carl clicks too fast while the probe plug-in is loaded; no flag of his may count. */
    static void clicksWithoutAFlag(File probe, String probeLine) throws Exception {
        try (Harness server = start(probe)) {
            rapidSwings(server, "Carl", 40);
            server.await(probeLine);
            server.send("tick 5", "chat Alice /ghost info Carl");
            server.await("\\[to Alice\\] VL: 0");
            assertFalse(server.output().stream().anyMatch(l -> l.contains("Carl failed")), "a stopped flag was counted");
        }
    }

    /** Another plug-in that cancels every GhostFlagEvent: the flag goes no further. */
    @Test
    void cancelledFlagEventStopsTheFlag() throws Exception {
        clicksWithoutAFlag(probePlugin("  @org.bukkit.event.EventHandler\n"
                + "  public void onFlag(com.alpha.ghostac.api.event.GhostFlagEvent e) {\n"
                + "    e.setCancelled(true);\n"
                + "    getLogger().info(\"cancelled flag of \" + e.getPlayer().getName());\n"
                + "  }\n"), "\\[INFO\\] \\[Probe\\] cancelled flag of Carl");
    }

    /** Another plug-in exempts each joining player through GhostAPI, which finds the registered provider. */
    @Test
    void playerExemptedThroughTheApiIsNotFlagged() throws Exception {
        clicksWithoutAFlag(probePlugin("  @org.bukkit.event.EventHandler\n"
                + "  public void onJoin(org.bukkit.event.player.PlayerJoinEvent e) {\n"
                + "    com.alpha.ghostac.api.GhostAPI.exemptPlayer(e.getPlayer(), 60000L,"
                + " com.alpha.ghostac.api.GhostAPI.ExemptionType.ALL);\n"
                + "    getLogger().info(\"exempted \" + e.getPlayer().getName() + \" \" + com.alpha.ghostac.api.GhostAPI.isAvailable());\n"
                + "  }\n"), "\\[INFO\\] \\[Probe\\] exempted Carl true");
    }

    /**
     * Another plug-in reads the flagged player's level through GhostAPI on each GhostFlagPostEvent and cancels
     * GhostPunishEvent: the ban at the threshold does not happen.
     */
    @Test
    void apiReadsLevelsAndCancelledPunishEventStopsThePunishment() throws Exception {
        try (Harness server = start(probePlugin("  @org.bukkit.event.EventHandler\n"
                + "  public void onPost(com.alpha.ghostac.api.event.GhostFlagPostEvent e) {\n"
                + "    getLogger().info(\"VL \" + e.getViolationLevel() + \" read \""
                + " + com.alpha.ghostac.api.GhostAPI.getViolationLevel(e.getPlayer(), e.getCheckName()));\n"
                + "  }\n"
                + "  @org.bukkit.event.EventHandler\n"
                + "  public void onPunish(com.alpha.ghostac.api.event.GhostPunishEvent e) {\n"
                + "    e.setCancelled(true);\n"
                + "    getLogger().info(\"cancelled \" + e.getPunishmentType() + \" of \" + e.getPlayer().getName());\n"
                + "  }\n"))) {
            clickToTheThreshold(server, "ban");
            server.await("\\[INFO\\] \\[Probe\\] VL (\\d+) read \\1$");
            server.await("\\[INFO\\] \\[Probe\\] cancelled ban of Carl");
            server.send("tick 5", "chat Alice /ghost info Carl");
            server.await("\\[to Alice\\] GhostAC Info - Carl");
            assertFalse(server.output().stream().anyMatch(l -> l.startsWith("[ban]")), "a cancelled punishment banned");
        }
    }
}
