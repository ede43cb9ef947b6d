package com.alpha.ghostac;

import java.io.IOException;

import org.bukkit.plugin.java.JavaPlugin;

import anticheat.AnalysisExecutor;
import anticheat.AuditLogger;
import anticheat.BanManager;
import anticheat.DataStore;
import anticheat.IntegrityGuard;
import anticheat.LegacyDataMigrator;
import anticheat.LogWriter;
import anticheat.PacketEventsBridge;
import anticheat.PluginFiles;
import anticheat.TpsMonitor;
import anticheat.ViolationLog;

/**
 * The plug-in's start: keeps the instance, loads the configuration, creates and starts the services
 * and registers the listeners; onDisable shuts them down.
 */
public final class Main extends JavaPlugin {
    public static final String VERSION = "1.0";
    private static Main instance;

    private boolean packetEventsPresent;
    private TpsMonitor tpsMonitor;
    private AnalysisExecutor asyncCheckProcessor;
    private AuditLogger auditLogger;
    private ViolationLog violationLog;
    private BanManager banManager;
    private DataStore dataStore;
    private IntegrityGuard integrityGuard;

    public static Main getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;
        saveDefaultConfig();
        PluginFiles.migrateRootClutter(this);
        LegacyDataMigrator.migrate(this);
        packetEventsPresent = PacketEventsBridge.init(this);

        tpsMonitor = new TpsMonitor(this);
        tpsMonitor.start();
        asyncCheckProcessor = new AnalysisExecutor(this);
        auditLogger = new AuditLogger(this);
        violationLog = new ViolationLog(this);
        banManager = new BanManager(this);
        dataStore = new DataStore(this);
        integrityGuard = new IntegrityGuard(this);
        getLogger().info("Security v" + VERSION + " enabled");
    }

    @Override
    public void onDisable() {
        if (packetEventsPresent) {
            PacketEventsBridge.terminate();
        }
        tpsMonitor.stop();
        asyncCheckProcessor.shutdown();
        auditLogger.shutdown();
        violationLog.close();
        LogWriter.close();
        try {
            dataStore.save(this);
        } catch (IOException e) {
            getLogger().warning("Could not save data.yml: " + e.getMessage());
        }
        getServer().getScheduler().cancelTasks(this);
        getLogger().info("Security disabled");
        instance = null;
    }
}
