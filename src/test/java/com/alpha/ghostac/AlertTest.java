package com.alpha.ghostac;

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

import standin.Harness;

/** After a flag: the staff alert, the setback at the lagback level and the ban at the threshold. */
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

    static Harness start() throws Exception {
        Harness server = new Harness(new File(System.getProperty("plugin.jar")));
        server.await("Security v1.0 enabled");
        server.send("join Alice op", "join Carl", "tick 5");
        return server;
    }

    @Test
    void flagReachesStaffWithItsViolationLevel() throws Exception {
        try (Harness server = start()) {
            rapidSwings(server, "Carl", 120);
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
        try (Harness server = new Harness(new File(System.getProperty("plugin.jar")), probe)) {
            server.await("Security v1.0 enabled");
            server.send("join Alice op", "join Carl", "tick 5");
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
}
