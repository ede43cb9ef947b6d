package com.alpha.ghostac;

import java.io.File;

import org.junit.jupiter.api.Test;

import standin.Harness;

/** The plug-in starts on the stand-in server, a player joins and quits, and the plug-in stops. */
class StartTest {

    @Test
    void enablesJoinsQuitsAndDisables() throws Exception {
        try (Harness server = new Harness(new File(System.getProperty("plugin.jar")))) {
            server.await("\\[INFO\\] \\[GhostAC\\] Security v1.0 enabled");
            server.send("join Alice op");
            server.await("Alice joined the game");
            server.send("quit Alice");
            server.await("Alice left the game");
            server.send("stop");
            server.await("\\[INFO\\] \\[GhostAC\\] Security disabled");
            server.await("Server stopped");
        }
    }
}
