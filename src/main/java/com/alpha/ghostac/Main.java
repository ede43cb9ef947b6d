/*
 * Runs the plug-in's life cycle and turns check flags into consequences on a Bukkit server.
 * onEnable stores the static instance, migrates and loads configuration, builds the services in an
 * order where later ones take earlier ones as arguments, registers every listener gathered in one
 * list, the command and the API provider, schedules repeating tasks and creates data for players
 * already online. Per-player state lives in playerData keyed by UUID: createData fills it on join
 * and cleanupPlayerState tears it down, while entityIdCache maps entity ids to entities for packet
 * code. sendAlert takes a check's flag through gates, counting, staff messages, setback,
 * punishment and logging; onDisable stops the services, saves data and clears the shared maps.
 */
package com.alpha.ghostac;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;

import com.alpha.ghostac.api.GhostAPIProvider;

import anticheat.*;

/**
 * The plug-in's start: keeps the instance, loads the configuration, creates and starts the services,
 * registers the listeners, the command and the API provider, keeps each online player's PlayerData,
 * and turns each check's flag into alerts, setbacks, punishments and logs. onDisable shuts it all down.
 */
public final class Main extends JavaPlugin implements Listener {
    /**
     * Shown in the log line that onEnable writes once start-up has finished.
     */
    public static final String VERSION = "1.0";
    /** Entities by entity id, for packet handlers that only see ids. */
    public static final Map<Integer, Entity> entityIdCache = new ConcurrentHashMap<>();
    /**
     * Set first in onEnable, so objects built during start-up can call getInstance. Cleared last
     * in onDisable, so getInstance returns null before enabling and after disabling.
     */
    private static Main instance;

    /** Staff permission: the command, alerts and GUIs. */
    public static final String PERMISSION_STAFF = "ghostac.staff";
    /** Players with this permission are never flagged. */
    public static final String PERMISSION_BYPASS = "ghostac.bypass";
    /** Plug-in administrators, who may see the plug-in's commands. */
    public static final String PERMISSION_ADMIN = "ghostac.admin";

    /**
     * Volatile so a value set by softReload is seen by other threads that read it. While false,
     * sendAlert returns at its first gate and nothing is counted or punished.
     */
    public volatile boolean anticheatEnabled = true;
    public final Map<String, OfflineProfile> offlineProfiles = new ConcurrentHashMap<>();
    /**
     * Concurrent map with public access: other classes read and write it directly. Nothing in this
     * class reads it.
     */
    public final Map<UUID, Long> lastSpectateSoundTime = new ConcurrentHashMap<>();

    /**
     * One PlayerData per tracked UUID. createData uses put, so a second call for the same player
     * replaces the old data. getData returns null for anyone missing from the map, so every caller
     * here checks for null.
     */
    private final Map<UUID, PlayerData> playerData = new ConcurrentHashMap<>();
    /**
     * A key's presence marks that player as spectating. onJoin hides such players from newcomers,
     * and cleanupPlayerState ends their spectating when they leave.
     */
    private final Map<UUID, SpectateState> spectateStates = new ConcurrentHashMap<>();
    /**
     * Epoch second of the most recent alert. Together with alertsThisSecond it forms the fixed
     * one-second window that allowAlertNow counts in.
     */
    private final AtomicLong alertSecond = new AtomicLong();
    private final AtomicInteger alertsThisSecond = new AtomicInteger();
    /**
     * Holds whether the previous isTpsPauseActive call saw a pause, so a pause is counted in the
     * stats only when it starts, not on every call made during it.
     */
    private final AtomicBoolean tpsPaused = new AtomicBoolean();
    /**
     * Persistent-data keys namespaced to this plug-in. Items carry a byte under them, so the ban
     * hammer and the spectate tools are recognised by that tag rather than by their material or
     * name.
     */
    private NamespacedKey banHammerKey;
    private NamespacedKey spectateItemKey;

    /**
     * Set once in onEnable. usingPacketEvents becomes true only after the packet listener has
     * started, and disablePacketEventsFallback can turn it back to false while packetEventsPresent
     * stays true.
     */
    private boolean packetEventsPresent;
    private boolean usingPacketEvents;
    /**
     * Rebuilt from the configuration in onEnable and softReload. pipelineFlags hands out the
     * current instance.
     */
    private CheckSettings checkSettings;
    private ConfigManager configManager;
    private TpsMonitor tpsMonitor;
    private MovementProcessor movementProcessor;
    private SetbackManager rollbackManager;
    private PingTracker transactionPingManager;
    private AnalysisExecutor asyncCheckProcessor;
    private FlagStatistics statsManager;
    private BaselineManager sessionTracker;
    private AltDetector altDetector;
    private ClientDetector clientDetectionEngine;
    private AttackRateLimiter attackRateDamageLimiter;
    private CombatMitigation combatMitigation;
    private PacketTimingChecks exploitProcessor;
    private CpsWatcher cpsMonitor;
    private DiscordAlerter discordAlerter;
    private AuditLogger auditLogger;
    private ViolationLog violationLog;
    private BanManager banManager;
    private DataStore dataStore;
    private UnbanGui unbanGui;
    private ReplayManager replayManager;
    private ReplayManager2 replayViewer;
    private IntegrityGuard integrityGuard;
    private UpdateChecker updateChecker;
    private PlayerScores suspiciousPlayerTracker;
    private MovementCheck2 predictionRunner;
    private ProtocolAdapter protocolVersionAdapter;
    private BedrockSessionTracker bedrockSessionTracker;
    private FalsePositiveFilter falsePositiveFilter;
    private ExpansionCalculator simulationEngine;
    private GuiManager guiManager;
    private MovementListener2 groundSpoofCheck;
    private NoFallListener noFallCheck;
    private YawCheck rotationModuloResetCheck;
    private AutoClickerCheck bedrockAutoClickerCheck;
    private ContainerClickCheck chestStealerCheck;
    private ReachCheck combatProcessor;
    private PendingAttackQueue packetReachQueueEngine;
    private TickClickPattern packetFingerprint;
    private PingInflationGuard backtrackLatencyGuard;
    private VariantSplit variantManager;
    private PositionHistory entityPositionBuffer;
    private AutoClickListener autoClickListener;
    private LagLimiter lagLimiter;
    private EntityHealthMasker packetListener;
    /**
     * Everything passed to Bukkit's registerEvents, including this class and a lagLimiter added
     * earlier in onEnable. cleanupPlayerState walks the same list to run each listener's
     * per-player cleanup.
     */
    private final List<Listener> listeners = new ArrayList<>();
    /**
     * These checks are not registered as listeners. onAttack calls handleCheck on each of them, in
     * insertion order, for every attack made by a tracked player.
     */
    private final List<AbstractCheck> attackChecks = new ArrayList<>();
    /**
     * Built in registerListeners but not registered as a listener. onInventoryClick and
     * onResurrect call it directly.
     */
    private TotemRefillCheck totemRefillCheck;

    /**
     * Null outside the enabled period; see the instance field.
     */
    public static Main getInstance() {
        return instance;
    }

    /** What PlayerEventListener keeps of a player at quit, for the offline inspect GUI. */
    public static class OfflineProfile {
        /**
         * These fields are plain public slots: this class neither copies nor checks what a caller
         * stores in them.
         */
        public ItemStack[] inventory;
        public ItemStack[] armor;
        public ItemStack[] enderChest;
        public List<PotionEffect> effects;
        public int playtimeTicks;
        public double health;
        public int food;
        public GameMode gamemode;
        public World world;
    }

    /** A staff member's own state while spectating, restored when spectating ends. */
    private static final class SpectateState {
        /**
         * Captured once, when the state is built, and written back to the staff member by
         * restoreSpectateInventory.
         */
        private final ItemStack[] contents;
        private final ItemStack[] armor;
        private final GameMode gameMode;
        private final Location location;

        /**
         * Captures the inventory as it is at construction, so saveSpectateInventory must run
         * before giveSpectateItems clears it. Run the other way round, the saved contents would be
         * the spectate tools.
         */
        private SpectateState(Player staff) {
            this.contents = staff.getInventory().getContents();
            this.armor = staff.getInventory().getArmorContents();
            this.gameMode = staff.getGameMode();
            this.location = staff.getLocation();
        }
    }

    @Override
    public void onEnable() {
        // Comes before anything else, so the constructors called below can already reach the
        // plug-in through getInstance.
        instance = this;
        // Writes the bundled config.yml only when none exists, so the getConfig reads below always
        // have a file behind them.
        saveDefaultConfig();
        banHammerKey = new NamespacedKey(this, "ban_hammer");
        spectateItemKey = new NamespacedKey(this, "spectate_item");
        // The file migrations run before the first configuration value is read, so every value
        // read afterwards comes from the migrated layout.
        PluginFiles.migrateRootClutter(this);
        LegacyDataMigrator.migrate(this);
        anticheatEnabled = getConfig().getBoolean("enabled", true);
        // Built before ConfigMigrator, which takes it as an argument.
        configManager = new ConfigManager(this);
        // The limiter is created only when antilag.yml already exists. Otherwise lagLimiter stays
        // null, getLagLimiter returns null and softReload skips it.
        if (new java.io.File(getDataFolder(), "antilag.yml").exists()) {
            lagLimiter = new LagLimiter(this);
            listeners.add(lagLimiter);
        }
        new ConfigMigrator(this, configManager).migrate();
        BlockFriction.configure(this);
        StreakGuard.configure(this);
        // Read after BlockFriction and StreakGuard are configured, from the same loaded
        // configuration.
        checkSettings = CheckSettings.from(getConfig());

        // The bridge looks PacketEvents up under names that are stripped in this build; its plug-in name finds it.
        packetEventsPresent = PacketEventsBridge.init(this)
                || getServer().getPluginManager().isPluginEnabled("packetevents");

        // Started early because isTpsPauseActive and the stats timer read its TPS. isLowTps
        // returns false while it is still null.
        tpsMonitor = new TpsMonitor(this);
        tpsMonitor.start();
        movementProcessor = new MovementProcessor(this);
        // Needs the movement processor, so it must be built after it.
        rollbackManager = new SetbackManager(this, movementProcessor);
        transactionPingManager = new PingTracker(this);
        asyncCheckProcessor = new AnalysisExecutor(this);
        statsManager = new FlagStatistics(this);
        sessionTracker = new BaselineManager(this);
        // Takes the session tracker, so the order of these two lines matters.
        altDetector = new AltDetector(this, sessionTracker);
        clientDetectionEngine = new ClientDetector(this);
        attackRateDamageLimiter = new AttackRateLimiter(this);
        combatMitigation = new CombatMitigation(this);
        exploitProcessor = new PacketTimingChecks(this);
        cpsMonitor = new CpsWatcher(this);
        // Started at once, unlike the services above that are only constructed.
        cpsMonitor.start();
        discordAlerter = new DiscordAlerter(this);
        auditLogger = new AuditLogger(this);
        violationLog = new ViolationLog(this);
        banManager = new BanManager(this);
        dataStore = new DataStore(this);
        unbanGui = new UnbanGui(this);
        replayManager = new ReplayManager(this);
        integrityGuard = new IntegrityGuard(this);
        updateChecker = new UpdateChecker(this);
        updateChecker.start();
        suspiciousPlayerTracker = new PlayerScores();
        predictionRunner = new MovementCheck2(this);
        protocolVersionAdapter = new ProtocolAdapter(this);
        bedrockSessionTracker = new BedrockSessionTracker(this);
        falsePositiveFilter = new FalsePositiveFilter(this);
        simulationEngine = new ExpansionCalculator();
        guiManager = new GuiManager(this);
        combatProcessor = new ReachCheck();
        packetReachQueueEngine = new PendingAttackQueue(this);
        packetFingerprint = new TickClickPattern(this);
        backtrackLatencyGuard = new PingInflationGuard();
        variantManager = new VariantSplit();
        entityPositionBuffer = new PositionHistory();

        // These checks are fields because registerListeners adds them to the listener list and
        // cleanupPlayerState calls their cleanup, so they must exist before registerListeners
        // runs.
        groundSpoofCheck = new MovementListener2(this);
        noFallCheck = new NoFallListener(this);
        rotationModuloResetCheck = new YawCheck();
        bedrockAutoClickerCheck = new AutoClickerCheck();
        chestStealerCheck = new ContainerClickCheck(this);
        autoClickListener = new AutoClickListener(this);
        // Must come after every field it adds to the list has been built. A null entry would fail
        // at registerEvents.
        registerListeners();

        // The packet listener starts only after the Bukkit listeners are registered.
        // reinjectOnlinePlayers covers players who were already connected when the plug-in was
        // enabled.
        if (packetEventsPresent) {
            packetListener = new EntityHealthMasker(this);
            packetListener.run();
            usingPacketEvents = true;
            PacketEventsBridge.reinjectOnlinePlayers(this);
        }

        GhostCommandExecutor command = new GhostCommandExecutor(this);
        // Requires "ghost" to be declared in plugin.yml, since getCommand returns null for an
        // undeclared command. One object serves as both executor and tab completer.
        getCommand("ghost").setExecutor(command);
        getCommand("ghost").setTabCompleter(command);
        // Lets other plug-ins obtain the API through Bukkit's services manager. onDisable removes
        // it again with unregisterAll.
        getServer().getServicesManager().register(GhostAPIProvider.class, new GhostApiBridge(), this,
                ServicePriority.Normal);

        // Periods are in ticks, with 20 ticks to a second at full speed: potion checks run every
        // second, suspicion scores and the check settings from disk every 5 seconds, and TPS stats
        // and the entity id cache sweep every minute. Each first run waits one full period.
        AsyncTasks.runTimer(this, () -> PotionCheck.runCycle(this), 20L, 20L);
        AsyncTasks.runTimer(this, this::refreshSuspicious, 100L, 100L);
        AsyncTasks.runTimer(this, configManager::refreshChecksFromDisk, 100L, 100L);
        AsyncTasks.runTimer(this, () -> statsManager.recordTps(tpsMonitor.getTPS()), 1200L, 1200L);
        // Drops entities that are no longer valid and were never removed by onDeath. Players are
        // kept and leave only through onQuit.
        AsyncTasks.runTimer(this, () -> entityIdCache.values()
                .removeIf(entity -> !(entity instanceof Player) && !entity.isValid()), 1200L, 1200L);
        // Unlike the timers above, this one is scheduled through runAsyncTimer.
        AsyncTasks.runAsyncTimer(this, () -> {
            ChunkCache.getInstance().cleanupStale();
            MaterialCache.getInstance().cleanup();
            ExemptionManager.cleanupExpired();
        }, 1200L, 1200L);
        // Removes logs older than the configured number of days, 30 when the key is absent.
        auditLogger.cleanupOldLogs(getConfig().getInt("logs.keep-days", 30));

        // Players already online when the plug-in is enabled fire no join event, so they get their
        // data and variant here.
        for (Player online : getServer().getOnlinePlayers()) {
            createData(online);
            variantManager.assignVariant(online);
        }
        getLogger().info("Security v" + VERSION + " enabled");
    }

    private void registerListeners() {
        // Main itself is a listener, and registering it is what puts its own @EventHandler methods
        // into effect.
        listeners.add(this);
        listeners.add(new PlayerEventListener(this));
        listeners.add(MaterialCache.getInstance());
        listeners.add(guiManager);
        listeners.add(movementProcessor);
        listeners.add(groundSpoofCheck);
        listeners.add(noFallCheck);
        listeners.add(rotationModuloResetCheck);
        listeners.add(bedrockAutoClickerCheck);
        listeners.add(chestStealerCheck);
        listeners.add(autoClickListener);
        listeners.add(new AnchorListener(this));
        listeners.add(new AntiCheatListener(this));
        listeners.add(new BedLeaveCheck(this));
        listeners.add(new BedPlaceListener(this));
        listeners.add(new BlockActionCheck(this));
        listeners.add(new BlockBreakCheck(this));
        listeners.add(new BlockBreakListener(this));
        listeners.add(new BlockInteractCheck(this));
        listeners.add(new BlockPlaceCheck(this));
        listeners.add(new CombatCheck2(this));
        listeners.add(new CombatExemptions(this));
        listeners.add(new CommandProbeListener(this, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")));
        listeners.add(new ConsumeListener(this));
        listeners.add(new CrystalAuraListener(this));
        listeners.add(new DamageListener(this));
        listeners.add(new EatDelayListener(this));
        listeners.add(new FastPlaceListener(this));
        listeners.add(new InteractListener(this));
        listeners.add(new InventoryGuard(this));
        listeners.add(new JumpCheck2(this));
        listeners.add(new MacroListener(this));
        listeners.add(new MiningToolSwitchCheck(this));
        listeners.add(new MoveCheckListener(this));
        listeners.add(new MovementCheck3(this));
        listeners.add(new MovementCheck4(this));
        listeners.add(new checks.MovementChecks(this));
        listeners.add(new MovementListener(this));
        listeners.add(new MovementListener4(this));
        listeners.add(new MovementPatternCheck(this));
        listeners.add(new NoClipCheck(this));
        listeners.add(new PlayerInputTracker(this));
        listeners.add(new ReachCheck2(this));
        listeners.add(new ReachCheckListener(this));
        listeners.add(new ReducedDebugCheck(this));
        listeners.add(new RoboticMovementCheck(this));
        listeners.add(new RotationListener(this));
        listeners.add(new SneakListener(this));
        listeners.add(new SoupConsumeListener(this));
        listeners.add(new SprintCheck(this));
        listeners.add(new TextLimitListener(this));
        listeners.add(new VehicleMoveListener(this));
        listeners.add(new XrayCheck(this));
        // Built here, but neither object is added to listeners, so Bukkit never calls them
        // directly.
        replayViewer = new ReplayManager2(this);
        totemRefillCheck = new TotemRefillCheck(this);
        // Order of insertion is the order in which onAttack runs them. bedrockAutoClickerCheck is
        // also a listener, so it gets Bukkit events as well as attacks.
        attackChecks.add(new AccuracyCheck());
        attackChecks.add(new ClickPatternCheck());
        attackChecks.add(new SilentMoveCheck());
        attackChecks.add(new BedrockKillAuraCheck());
        attackChecks.add(new BedrockAimAssistCheck());
        attackChecks.add(bedrockAutoClickerCheck);
        // Registration happens only after the list is complete, so every listener added above, and
        // the earlier lagLimiter, is registered exactly once.
        for (Listener listener : listeners) {
            getServer().getPluginManager().registerEvents(listener, this);
        }
    }

    @Override
    public void onDisable() {
        // The packet listener shuts down before PacketEvents is terminated, while the library it
        // uses is still available.
        if (packetListener != null) {
            packetListener.shutdown();
        }
        if (packetEventsPresent) {
            PacketEventsBridge.terminate();
        }
        // These services were created unconditionally in onEnable, so there are no null checks
        // here.
        tpsMonitor.stop();
        cpsMonitor.stop();
        rollbackManager.shutdown();
        asyncCheckProcessor.shutdown();
        auditLogger.shutdown();
        violationLog.close();
        LogWriter.close();
        // A failed save is logged and shutdown carries on, so the rest of the cleanup still runs.
        try {
            dataStore.save(this);
        } catch (IOException e) {
            getLogger().warning("Could not save data.yml: " + e.getMessage());
        }
        // Repeating tasks are cancelled before the maps they read are cleared below.
        AsyncTasks.cancelAll(this);
        getServer().getServicesManager().unregisterAll(this);
        playerData.clear();
        entityIdCache.clear();
        entityPositionBuffer.clearAll();
        getLogger().info("Security disabled");
        // Cleared last, so the cleanup steps above can still reach the plug-in through
        // getInstance.
        instance = null;
    }

    // ---- players' data ----

    /** Creates the joining player's data before the other join handlers run; spectating staff stay hidden from them. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        // LOWEST priority runs this before other join handlers, so a handler calling getData for
        // the joining player finds its data.
        createData(event.getPlayer());
        // applyVanish hid each spectator only from players who were online at that time, so each
        // newcomer has to hide them here.
        for (Player online : getServer().getOnlinePlayers()) {
            if (spectateStates.containsKey(online.getUniqueId())) {
                event.getPlayer().hidePlayer(this, online);
            }
        }
    }

    /** Keeps the entity id cache free of players who left. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Only the id cache entry is removed here; the player's data is removed by
        // cleanupPlayerState.
        entityIdCache.remove(event.getPlayer().getEntityId());
    }

    /** Entities by id, for the packet listener's attack targets. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSpawn(EntitySpawnEvent event) {
        // ignoreCancelled keeps cancelled spawns out of the cache, and MONITOR runs this after
        // every other handler has had the chance to cancel.
        entityIdCache.put(event.getEntity().getEntityId(), event.getEntity());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(EntityDeathEvent event) {
        // Players stay in the cache when they die and leave it only in onQuit.
        if (!(event.getEntity() instanceof Player)) {
            entityIdCache.remove(event.getEntity().getEntityId());
        }
    }

    private void createData(Player player) {
        // Creates fresh data, replacing any existing entry, so the getData call a few lines down
        // returns this new object.
        playerData.put(player.getUniqueId(), new PlayerData(player));
        entityIdCache.put(player.getEntityId(), player);
        sessionTracker.onPlayerJoin(player);
        altDetector.onPlayerJoin(player);
        clientDetectionEngine.onPlayerJoin(player);
        // A brand stored under this UUID before the data existed is applied now, both to the data
        // and to client detection.
        String brand = EntityHealthMasker.consumePendingConfigBrand(player.getUniqueId());
        if (brand != null) {
            getData(player).setClientType(brand);
            clientDetectionEngine.analyzeHandshake(player, brand);
        }
        if (updateChecker.isUpdateAvailable()) {
            updateChecker.notifyIfNeeded(player);
        }
    }

    public PlayerData getData(Player player) {
        // Null for a null player and for any player without data, for example one who quit or
        // joined before the plug-in was enabled without passing through createData.
        return player == null ? null : playerData.get(player.getUniqueId());
    }

    public Collection<PlayerData> getActivePlayerData() {
        // A live view of the map's values, not a copy. Iterating it while players join or leave
        // does not throw, as ConcurrentHashMap's views are weakly consistent.
        return playerData.values();
    }

    public int getTrackedPlayerCount() {
        return playerData.size();
    }

    /** Called when a player quits: every per-player cleanup, then the data goes. */
    public void cleanupPlayerState(Player player) {
        // Each service drops its own state for the player, then listeners and static caches do the
        // same. The player's data is removed last, so any cleanup that looks it up through getData
        // still finds it.
        UUID uuid = player.getUniqueId();
        sessionTracker.onPlayerQuit(player);
        altDetector.onPlayerQuit(player);
        clientDetectionEngine.onPlayerQuit(player);
        attackRateDamageLimiter.cleanup(uuid);
        combatMitigation.cleanup(uuid);
        rollbackManager.cleanup(player);
        transactionPingManager.cleanup(player);
        bedrockSessionTracker.cleanup(player);
        discordAlerter.removePlayer(uuid);
        cpsMonitor.disable(player);
        suspiciousPlayerTracker.remove(uuid);
        groundSpoofCheck.cleanup(uuid);
        noFallCheck.cleanup(uuid);
        rotationModuloResetCheck.cleanup(uuid);
        autoClickListener.resetPlayerData(uuid);
        packetReachQueueEngine.cleanup(uuid);
        packetFingerprint.cleanup(uuid);
        entityPositionBuffer.clear(uuid);
        for (Listener listener : listeners) {
            cleanupListener(listener, player);
        }
        if (packetListener != null) {
            packetListener.cleanupPlayer(uuid);
        }
        FluidMovementCheck.cleanup(uuid);
        MovementCheck5.cleanup(uuid);
        MovementPredictor3.cleanup(uuid);
        AuraCheck.cleanup(player);
        RotationCheck.cleanup(player);
        TimerCheck.cleanup(player);
        BrandCache.remove(uuid);
        PositionTracker.cleanup(uuid);
        ExemptionManager.removeCheckExemptions(uuid);
        // Ends an active spectate by running the ghost unspectate command as the leaving player.
        // The state is then removed whether or not that command removed it.
        if (spectateStates.containsKey(uuid)) {
            getServer().dispatchCommand(player, "ghost unspectate");
        }
        spectateStates.remove(uuid);
        playerData.remove(uuid);
    }

    /**
     * The first matching type wins and each listener gets at most one call. Listeners of any type
     * not named here get no cleanup; some cleanups take the Player, others only the UUID.
     */
    private static void cleanupListener(Listener listener, Player player) {
        UUID uuid = player.getUniqueId();
        if (listener instanceof AnchorListener l) l.cleanup(uuid);
        else if (listener instanceof BedPlaceListener l) l.cleanup(uuid);
        else if (listener instanceof BlockActionCheck l) l.cleanup(player);
        else if (listener instanceof BlockBreakCheck l) l.cleanup(uuid);
        else if (listener instanceof BlockBreakListener l) l.cleanup(uuid);
        else if (listener instanceof BlockInteractCheck l) l.cleanup(uuid);
        else if (listener instanceof CombatCheck2 l) l.cleanup(uuid);
        else if (listener instanceof FastPlaceListener l) l.cleanup(uuid);
        else if (listener instanceof InteractListener l) l.cleanup(uuid);
        else if (listener instanceof InventoryGuard l) l.cleanup(uuid);
        else if (listener instanceof MacroListener l) l.cleanup(uuid);
        else if (listener instanceof MovementListener l) l.cleanup(uuid);
        else if (listener instanceof MovementListener4 l) l.cleanup(uuid);
        else if (listener instanceof ReachCheckListener l) l.cleanup(uuid);
        else if (listener instanceof RoboticMovementCheck l) l.cleanup(player);
        else if (listener instanceof RotationListener l) l.cleanup(uuid);
        else if (listener instanceof SprintCheck l) l.cleanup(uuid);
        else if (listener instanceof XrayCheck l) l.cleanup(player);
    }

    /** Lowers a player's damage by the attack-rate and the soft mitigation reductions, before the checks see it. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        // Runs at HIGH, before the MONITOR handler onAttack on the same event, so the attack
        // checks see the damage after these reductions.
        if (event.getDamager() instanceof Player attacker) {
            attackRateDamageLimiter.applyDamage(attacker, event, System.currentTimeMillis());
            combatMitigation.apply(attacker, getData(attacker), event);
        }
    }

    /** Logs each command a player runs, to the command log and Discord. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        // MONITOR with ignoreCancelled logs only commands that were not cancelled, with the full
        // message including its arguments.
        auditLogger.logCommand(event.getPlayer().getName(), event.getMessage());
        discordAlerter.sendCommandLog(event.getPlayer(), event.getMessage(), isAuthorized(event.getPlayer()));
    }

    /** Hands each attack by a player to the checks that judge a player's attacks. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAttack(EntityDamageByEntityEvent event) {
        // MONITOR with ignoreCancelled runs after onBanHammer at HIGHEST, so a ban-hammer hit,
        // which that handler cancels, never reaches the attack checks.
        if (event.getDamager() instanceof Player attacker) {
            PlayerData data = getData(attacker);
            if (data != null) {
                for (AbstractCheck check : attackChecks) {
                    check.handleCheck(attacker, data, event);
                }
            }
        }
    }

    /** Hands inventory clicks to the container and totem checks. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        // Only clicks by players with data reach the two checks; the chest check runs before the
        // totem check.
        if (event.getWhoClicked() instanceof Player player) {
            PlayerData data = getData(player);
            if (data != null) {
                chestStealerCheck.handleCheck(player, data, event);
                totemRefillCheck.handleCheck(player, data, event);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onResurrect(EntityResurrectEvent event) {
        // As a MONITOR handler with ignoreCancelled, this sees only resurrections that were not
        // cancelled.
        if (event.getEntity() instanceof Player player) {
            PlayerData data = getData(player);
            if (data != null) {
                totemRefillCheck.handleCheck(player, data, event);
            }
        }
    }

    // ---- configuration and state ----

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public CheckSettings pipelineFlags() {
        return checkSettings;
    }

    public boolean isAnticheatEnabled() {
        return anticheatEnabled;
    }

    public boolean isCheckEnabled(String category, String check) {
        return configManager.isCheckEnabled(category, check);
    }

    public boolean isCheckEnabled(String category, String check, String cacheKey) {
        return configManager.isCheckEnabled(category, check, cacheKey);
    }

    public boolean isBedrockOnlyMode() {
        return configManager.isBedrockOnlyMode();
    }

    public boolean isAutomaticRuntime() {
        return configManager.isAutomaticMode();
    }

    public boolean isRollbackEnabled() {
        // Read from the configuration on each call, so a reload takes effect at once; true when
        // the key is absent.
        return getConfig().getBoolean("rollback.enabled", true);
    }

    public boolean isImpossibleActionBlockEnabled() {
        return getConfig().getBoolean("block-impossible-actions", true);
    }

    public boolean punishmentBool(String key, boolean def) {
        return getConfig().getBoolean("punishment." + key, def);
    }

    public ReplayMode getReplayMode() {
        // Case-insensitive: the configured text is upper-cased before valueOf, and any name
        // valueOf rejects falls back to DISABLED.
        String mode = getConfig().getString("replay.mode", ReplayMode.DISABLED.name());
        try {
            return ReplayMode.valueOf(mode.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return ReplayMode.DISABLED;
        }
    }

    /** Checks pause while the server's TPS is under the configured floor; each pause counts once in the stats. */
    public boolean isTpsPauseActive() {
        // getAndSet returns the previous state, so a pause is counted only on a change from not
        // paused to paused. Calls that see low, low, normal, low TPS therefore count two pauses.
        boolean paused = getConfig().getBoolean("tps-pause.enabled", true) && isLowTps();
        if (!tpsPaused.getAndSet(paused) && paused) {
            statsManager.addTpsPause();
        }
        return paused;
    }

    public boolean isLowTps() {
        // Uses 15.0 when no floor is configured, and stays false until the TPS monitor exists.
        return tpsMonitor != null && tpsMonitor.getTPS() < getConfig().getDouble("tps-pause.min-tps", 15.0);
    }

    public boolean isPacketEventsPresent() {
        return packetEventsPresent;
    }

    public boolean isUsingPacketEvents() {
        return usingPacketEvents;
    }

    /** Falls back to the Bukkit events when the packet pipeline fails. */
    public void disablePacketEventsFallback(String reason) {
        // Only the first call after start-up logs its reason; later calls find the flag already
        // false and do nothing.
        if (usingPacketEvents) {
            usingPacketEvents = false;
            getLogger().warning("Packet checks disabled, Bukkit events only: " + reason);
        }
    }

    public void reportCriticalError(Throwable error, String context) {
        getLogger().log(java.util.logging.Level.SEVERE, "Error in " + context, error);
        statsManager.addError();
    }

    /** Reloads the configuration files and what is built from them. */
    public void softReload() {
        // The configuration is reloaded first, so the values read below come from disk. Services
        // built in onEnable stay as they are; only those with a reload method pick up new
        // settings.
        reloadConfig();
        anticheatEnabled = getConfig().getBoolean("enabled", true);
        configManager.reloadAllConfigs();
        checkSettings = CheckSettings.from(getConfig());
        BlockFriction.configure(this);
        StreakGuard.configure(this);
        discordAlerter.reload();
        autoClickListener.reload();
        // A limiter that was never created at enable is not created now, even if antilag.yml has
        // appeared since.
        if (lagLimiter != null && new java.io.File(getDataFolder(), "antilag.yml").exists()) {
            lagLimiter.reload();
        }
    }

    // ---- services ----

    public TpsMonitor getTpsMonitor() {
        return tpsMonitor;
    }

    public MovementProcessor getMovementProcessor() {
        return movementProcessor;
    }

    public SetbackManager getRollbackManager() {
        return rollbackManager;
    }

    public PingTracker getTransactionPingManager() {
        return transactionPingManager;
    }

    public AnalysisExecutor getAsyncCheckProcessor() {
        return asyncCheckProcessor;
    }

    public FlagStatistics getStatsManager() {
        return statsManager;
    }

    public BaselineManager getSessionTracker() {
        return sessionTracker;
    }

    public ClientDetector getClientDetectionEngine() {
        return clientDetectionEngine;
    }

    public AttackRateLimiter getAttackRateDamageLimiter() {
        return attackRateDamageLimiter;
    }

    public PacketTimingChecks getExploitProcessor() {
        return exploitProcessor;
    }

    public CpsWatcher getCpsMonitor() {
        return cpsMonitor;
    }

    public PlayerScores getSuspiciousPlayerTracker() {
        return suspiciousPlayerTracker;
    }

    public MovementCheck2 getPredictionRunner() {
        return predictionRunner;
    }

    public ProtocolAdapter getProtocolVersionAdapter() {
        return protocolVersionAdapter;
    }

    public BedrockSessionTracker getBedrockSessionTracker() {
        return bedrockSessionTracker;
    }

    public FalsePositiveFilter getFalsePositiveFilter() {
        return falsePositiveFilter;
    }

    public ExpansionCalculator getSimulationEngine() {
        return simulationEngine;
    }

    public GuiManager getGuiManager() {
        return guiManager;
    }

    public ReplayManager getReplayManager() {
        return replayManager;
    }

    public ReplayManager2 getReplayViewer() {
        return replayViewer;
    }

    public MovementListener2 getGroundSpoofCheck() {
        return groundSpoofCheck;
    }

    public NoFallListener getNoFallCheck() {
        return noFallCheck;
    }

    public YawCheck getRotationModuloResetCheck() {
        return rotationModuloResetCheck;
    }

    public AutoClickerCheck getBedrockAutoClickerCheck() {
        return bedrockAutoClickerCheck;
    }

    public ContainerClickCheck getChestStealerCheck() {
        return chestStealerCheck;
    }

    public ReachCheck getCombatProcessor() {
        return combatProcessor;
    }

    public PendingAttackQueue getPacketReachQueueEngine() {
        return packetReachQueueEngine;
    }

    public TickClickPattern getPacketFingerprint() {
        return packetFingerprint;
    }

    public PingInflationGuard getBacktrackLatencyGuard() {
        return backtrackLatencyGuard;
    }

    public VariantSplit getVariantManager() {
        return variantManager;
    }

    public PositionHistory getEntityPositionBuffer() {
        return entityPositionBuffer;
    }

    private void refreshSuspicious() {
        // Run every 5 seconds by a timer from onEnable; players without data are skipped.
        for (Player online : getServer().getOnlinePlayers()) {
            PlayerData data = getData(online);
            if (data != null) {
                suspiciousPlayerTracker.refresh(online, data);
            }
        }
    }

    // ---- permissions and messages ----

    public boolean isAuthorized(Player player) {
        // Operators count as staff even without the permission node.
        return player.isOp() || player.hasPermission(PERMISSION_STAFF);
    }

    public boolean hasBypass(Player player) {
        return player.hasPermission(PERMISSION_BYPASS);
    }

    public boolean isPluginAdmin(Player player) {
        return player.isOp() || player.hasPermission(PERMISSION_ADMIN);
    }

    public String getBrandName() {
        return getDescription().getName();
    }

    /** The brand name, each letter shaded from aqua to dark aqua, in brackets. */
    public String getGradientPrefix() {
        // Each letter takes shade i * 3 / length, splitting the name into three runs. A 7-letter
        // name gives indices 0,0,0,1,1,2,2: three aqua letters, two dark aqua, two blue. An empty
        // name skips the loop, so there is never a division by zero.
        String brand = getBrandName();
        ChatColor[] shades = {ChatColor.AQUA, ChatColor.DARK_AQUA, ChatColor.BLUE};
        StringBuilder sb = new StringBuilder().append(ChatColor.DARK_GRAY).append('[');
        for (int i = 0; i < brand.length(); i++) {
            sb.append(shades[i * shades.length / brand.length()]).append(brand.charAt(i));
        }
        return sb.append(ChatColor.DARK_GRAY).append(']').append(ChatColor.RESET).toString();
    }

    /** A message from the configuration's messages section, or the default; raw, with & colour codes. */
    public String getMessage(String key, String def) {
        return getConfig().getString("messages." + key, def);
    }

    /** A message with the prefix filled in and its colour codes applied. */
    public String formatMessage(String key, String def) {
        // Colour codes are applied before the callers fill their own placeholders, so an & in a
        // player name or check detail stays literal text.
        return ChatColor.translateAlternateColorCodes('&', getMessage(key, def).replace("%prefix%", getGradientPrefix()));
    }

    /** A client brand as shown to staff: no colour or control characters, at most 64 characters. */
    public String cleanClientString(String raw) {
        if (raw == null) {
            return "";
        }
        // Colours are stripped first, then control characters, then surrounding whitespace, and
        // only then is the string cut to 64 characters.
        String s = ChatColor.stripColor(raw).replaceAll("\\p{Cntrl}", "").trim();
        return s.length() > 64 ? s.substring(0, 64) : s;
    }

    /** A plug-in message string: a VarInt length, then that many UTF-8 bytes; a payload without one is read whole. */
    public String decodePluginString(byte[] payload) {
        // Reads up to five VarInt bytes of 7 bits each, low bits first. Payload 05 followed by 5
        // bytes: length 5 and i 1, and 1 + 5 equals the payload length of 6, so bytes 1 to 5 are
        // decoded. Text without a prefix, starting with 0x61, reads as length 97, which does not
        // match, so the whole payload is decoded. An empty payload gives an empty string.
        int length = 0;
        int shift = 0;
        int i = 0;
        while (i < payload.length && i < 5) {
            byte b = payload[i++];
            length |= (b & 0x7F) << shift;
            shift += 7;
            if ((b & 0x80) == 0) {
                // A length that has overflowed to a negative value, or any length that does not
                // end exactly at the payload's end, drops to the whole-payload fallback.
                if (length >= 0 && i + length == payload.length) {
                    return new String(payload, i, length, StandardCharsets.UTF_8);
                }
                break;
            }
        }
        return new String(payload, StandardCharsets.UTF_8);
    }

    public void playNotificationSound(Player player) {
        // Sound, volume and pitch all come from the configuration; nothing plays when sound is
        // turned off.
        if (configManager.isSoundEnabled()) {
            player.playSound(player.getLocation(), configManager.getAlertSound(), configManager.getAlertVolume(),
                    configManager.getAlertPitch());
        }
    }

    /** A player's violation counts at quit, to the audit log's violations file. */
    public void appendViolationLog(String playerName, Map<String, Integer> violations) {
        auditLogger.logViolation(playerName, "quit", violations);
    }

    // ---- after a flag ----

    public void sendAlert(Player player, String check, String details, Cancellable event) {
        // A null category makes the full overload look the category up by the check's name.
        sendAlert(player, check, details, event, null);
    }

    /**
     * A check flagged: the gates, the event, the count, the staff alert, the setback, the punishment,
     * the logs, Discord, the post event and replay recording, in that order.
     */
    public void sendAlert(Player player, String check, String details, Cancellable event, String category) {
        // Cheapest gates first: the global switch, the plug-in's enabled state and a null player.
        if (!anticheatEnabled || !isEnabled() || player == null) {
            return;
        }
        String cat = category != null ? category : CheckRegistry.categoryFor(check);
        // Because of short-circuiting, isTpsPauseActive runs, and can count a pause, only for
        // flags that passed the gates before it.
        if (!configManager.isCheckConfiguredEnabled(cat, check) || hasBypass(player) || isTpsPauseActive()) {
            return;
        }
        UUID uuid = player.getUniqueId();
        if (ExemptionManager.isCheckExempt(uuid, check) || ExemptionManager.isPlayerExempt(uuid, exemptionOf(cat))) {
            return;
        }
        PlayerData data = getData(player);
        if (data == null) {
            return;
        }
        String info = details == null ? "" : details;
        // The evaluation's score is used as the confidence passed to events and logs; its allow
        // decision is used later to gate punishment.
        CheckEvaluator.Evaluation evaluation = PunishmentGate.gate(player, data, cat, check, info, 1.0);
        double confidence = evaluation.score();
        // A preview of the next VL for the cancellable event. If a listener cancels it, fire
        // returns true and nothing is counted.
        int next = data.getCheckViolationCounts().getOrDefault(check, 0) + 1;
        if (GhostEvents.fire(player, check, CheckRegistry.normalize(check), cat, info, next, confidence)) {
            return;
        }

        // Counted only after the event passed, so the event's next value and this vl agree.
        int vl = data.incrementCheckViolation(check);
        CheckStats.recordAlert(check);
        statsManager.addFlag(check);

        String message = formatMessage("alert", "%prefix% &f%player% &7failed &b%check% &7(%details%) &cVL %vl%")
                .replace("%player%", player.getName()).replace("%check%", check)
                .replace("%details%", info).replace("%vl%", String.valueOf(vl));
        // The console line is written for every counted flag, whatever the staff alert limit says.
        getLogger().info(player.getName() + " failed " + check + " (" + info + ") VL " + vl);
        // The per-second limit suppresses only staff chat and sounds; the setback, punishment and
        // logs below still run.
        if (allowAlertNow()) {
            for (Player staff : getServer().getOnlinePlayers()) {
                if (isAuthorized(staff) && guiManager.hasAlertsEnabled(staff)) {
                    staff.sendMessage(message);
                    // At most one alert sound per staff member per second, kept by the flagged
                    // player's data.
                    if (data.tryLockAlertSound(staff.getUniqueId(), System.currentTimeMillis(), 1000L)) {
                        guiManager.playAlertSound(staff);
                    }
                }
            }
        }

        // Cancels the event only when one was passed and cancelling is configured; the setback
        // runs either way once vl reaches the configured level.
        if (configManager.isLagbackEnabled(cat, check) && vl >= configManager.getLagbackVl(cat, check)) {
            if (event != null && configManager.isLagbackEventCancelEnabled(cat, check)) {
                event.setCancelled(true);
            }
            rollbackManager.teleportToSafeLocation(player, data, player.getLocation());
        }

        int threshold = configManager.getViolationThreshold(cat, check);
        // Punishes only when vl has reached the threshold, the evaluation allows it and the
        // punishment gate agrees.
        if (vl >= threshold && evaluation.allow()
                && PunishmentGate.allowPunishment(data, cat, check, vl, threshold, false, false)) {
            punish(player, data, cat, check, vl, threshold);
        }

        // These logs receive every counted flag, including those whose staff message was
        // rate-limited.
        violationLog.record(uuid, player.getName(), check, vl, confidence, info);
        auditLogger.logAlert(check, player.getName(), info);
        discordAlerter.sendAlert(player, check, info, vl, confidence);
        GhostEvents.firePost(player, check, CheckRegistry.normalize(check), cat, info, vl, confidence);
        // Only DISABLED turns recording off; any other mode starts a recording for this check.
        if (getReplayMode() != ReplayMode.DISABLED) {
            replayManager.startRecording(player, check);
        }
    }

    private static ExemptionManager.ExemptionCategory exemptionOf(String category) {
        // A switch on a null String would throw a NullPointerException, so null becomes "". Any
        // unknown category maps to ALL.
        switch (category == null ? "" : category) {
            case "movement":
                return ExemptionManager.ExemptionCategory.MOVEMENT;
            case "combat":
                return ExemptionManager.ExemptionCategory.COMBAT;
            case "block":
                return ExemptionManager.ExemptionCategory.BLOCK;
            default:
                return ExemptionManager.ExemptionCategory.ALL;
        }
    }

    /** At most getMaxAlertsPerSecond staff alerts a second, over all players. */
    private boolean allowAlertNow() {
        // Fixed one-second window: the first call in a new second resets the counter. With a limit
        // of 5, a sixth alert in the same second is refused and the next second starts again at 1.
        long second = System.currentTimeMillis() / 1000L;
        if (alertSecond.getAndSet(second) != second) {
            alertsThisSecond.set(0);
        }
        return alertsThisSecond.incrementAndGet() <= configManager.getMaxAlertsPerSecond();
    }

    /** The configured punishment: kick, tempban or ban. */
    private void punish(Player player, PlayerData data, String category, String check, int vl, int threshold) {
        // Any type other than kick, tempban or ban, "none" for example, returns before anything is
        // counted.
        String type = configManager.getPunishmentType(category, check).toLowerCase(Locale.ROOT);
        if (!type.equals("kick") && !type.equals("tempban") && !type.equals("ban")) {
            return;
        }
        // The event sees the punishment count it would become; cancelling it leaves the count and
        // the stats unchanged.
        if (GhostEvents.firePunish(player, check, CheckRegistry.normalize(check), category, type, vl, threshold,
                data.getPunishmentCount() + 1)) {
            return;
        }
        data.incrementPunishmentCount();
        statsManager.addPunishment();
        String reason = formatMessage("punish_reason", "%prefix% Unfair advantage (%check%)").replace("%check%", check);
        if (type.equals("kick")) {
            statsManager.addKick();
            auditLogger.logBan(player.getName(), reason, "0h", type);
            player.kickPlayer(reason);
            return;
        }
        // A ban becomes 0 hours, meaning permanent. A tempban duration is in milliseconds and
        // divided down to whole hours with a floor of 1: 5,400,000 ms gives 1 h, and 1,800,000 ms
        // gives 0, which is raised to 1.
        int hours = type.equals("ban") ? 0
                : (int) Math.max(1L, configManager.getPunishmentDuration(category, check) / 3_600_000L);
        statsManager.addBan();
        // Permanent bans are passed to the ban manager as 876,000 hours (24 × 365 × 100), while
        // AdvancedBanHook receives 0 and the audit log says permanent.
        banManager.executeOnlineBan(player, check, reason, hours == 0 ? 24 * 365 * 100 : hours);
        AdvancedBanHook.getInstance().executeBan(player, hours, reason);
        auditLogger.logBan(player.getName(), reason, hours == 0 ? "permanent" : hours + "h", type);
        // Kicks only a player who is still online after the bans were executed.
        if (player.isOnline()) {
            player.kickPlayer(reason);
        }
    }

    // ---- staff tools ----

    public void openMainGUI(Player player) {
        guiManager.openMainGUI(player);
    }

    public void openOfflineInspectGUI(Player viewer, String targetName, OfflineProfile profile) {
        guiManager.openOfflineInspectGUI(viewer, targetName, profile);
    }

    public ItemStack createItem(Material material, int amount, String name, String... lore) {
        return guiManager.createItem(material, amount, name, lore);
    }

    public FileConfiguration getBansConfig() {
        return banManager.getBansConfig();
    }

    public String getBansTitle() {
        return formatMessage("bans_title", "%prefix% &8Bans");
    }

    public BanManager getBanManager() {
        return banManager;
    }

    public UnbanGui getUnbanGui() {
        return unbanGui;
    }

    /**
     * The anti-lag limiter, or null: LagLimiter saves its default settings under a resource name that is
     * stripped in this build, so it throws when it is created on a server without its settings file.
     */
    public LagLimiter getLagLimiter() {
        return lagLimiter;
    }

    public void saveSpectateInventory(Player staff) {
        // Overwrites any earlier saved state for the same staff member.
        spectateStates.put(staff.getUniqueId(), new SpectateState(staff));
    }

    public void restoreSpectateInventory(Player staff) {
        // Removing first means a second restore call finds nothing and returns early, so the state
        // is restored only once.
        SpectateState state = spectateStates.remove(staff.getUniqueId());
        if (state == null) {
            return;
        }
        staff.getInventory().setContents(state.contents);
        staff.getInventory().setArmorContents(state.armor);
        staff.setGameMode(state.gameMode);
        // Inventory, armour and game mode are set directly; only the teleport goes through
        // AsyncTasks.
        AsyncTasks.teleport(staff, state.location);
    }

    /** Hides the staff member from every other online player. */
    public void applyVanish(Player staff) {
        // Players who join later are covered by onJoin, which hides spectators from each newcomer.
        for (Player other : getServer().getOnlinePlayers()) {
            if (!other.equals(staff)) {
                other.hidePlayer(this, staff);
            }
        }
    }

    public void removeVanish(Player staff) {
        for (Player other : getServer().getOnlinePlayers()) {
            other.showPlayer(this, staff);
        }
    }

    /** Empties the staff member's inventory and hands out the spectate tools for the target. */
    public void giveSpectateItems(Player staff, Player target) {
        // The cleared inventory was saved beforehand by saveSpectateInventory. The tools go into
        // hotbar slots 0, 4 and 8: first, middle and last.
        staff.getInventory().clear();
        staff.getInventory().setItem(0, spectateItem(Material.COMPASS, "&bTeleport to " + target.getName()));
        staff.getInventory().setItem(4, spectateItem(Material.BOOK, "&bInspect " + target.getName()));
        staff.getInventory().setItem(8, spectateItem(Material.BARRIER, "&cStop spectating"));
    }

    private ItemStack spectateItem(Material material, String name) {
        ItemStack item = createItem(material, 1, ChatColor.translateAlternateColorCodes('&', name));
        ItemMeta meta = item.getItemMeta();
        // isSpectateItem checks only that the key is present, not its value.
        meta.getPersistentDataContainer().set(spectateItemKey, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        return item;
    }

    public void removeAllSpectateItems(Player staff) {
        ItemStack[] contents = staff.getInventory().getContents();
        // Clears by slot index, so tagged items are removed wherever the staff member has moved
        // them.
        for (int i = 0; i < contents.length; i++) {
            if (isSpectateItem(contents[i])) {
                staff.getInventory().setItem(i, null);
            }
        }
    }

    private boolean isSpectateItem(ItemStack item) {
        return item != null && item.hasItemMeta()
                && item.getItemMeta().getPersistentDataContainer().has(spectateItemKey, PersistentDataType.BYTE);
    }

    /** A spectate tool used: the compass teleports to the target, the book shows its info, the barrier ends spectating. */
    @EventHandler
    public void onSpectateTool(PlayerInteractEvent event) {
        // Ignores every item without the spectate tag, so normal compasses, books and barriers
        // behave as usual.
        if (!isSpectateItem(event.getItem())) {
            return;
        }
        // Cancelling stops the tools' normal use, such as placing the barrier block.
        event.setCancelled(true);
        Player staff = event.getPlayer();
        Player target = getData(staff).getSpectatingTarget();
        switch (event.getItem().getType()) {
            // The target comes from the staff member's data; the book and the barrier act by
            // running ghost commands as the staff member.
            case COMPASS -> AsyncTasks.teleport(staff, target.getLocation());
            case BOOK -> getServer().dispatchCommand(staff, "ghost info " + target.getName());
            case BARRIER -> getServer().dispatchCommand(staff, "ghost unspectate");
            default -> { }
        }
    }

    /** Gives the staff member the ban hammer: a player it hits is banned by that staff member. */
    public void giveGenericBanHammer(Player staff) {
        // The hammer is marked with the ban-hammer key; onBanHammer recognises it by that tag
        // alone.
        ItemStack hammer = createItem(Material.NETHERITE_AXE, 1,
                ChatColor.translateAlternateColorCodes('&', "&4Ban Hammer"),
                ChatColor.GRAY + "Hit a player to ban them");
        ItemMeta meta = hammer.getItemMeta();
        meta.getPersistentDataContainer().set(banHammerKey, PersistentDataType.BYTE, (byte) 1);
        hammer.setItemMeta(meta);
        staff.getInventory().addItem(hammer);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBanHammer(EntityDamageByEntityEvent event) {
        // Acts only when an authorised staff member hits another player.
        if (!(event.getDamager() instanceof Player staff) || !(event.getEntity() instanceof Player target)
                || !isAuthorized(staff)) {
            return;
        }
        ItemStack held = staff.getInventory().getItemInMainHand();
        // Only a hammer held in the main hand triggers a ban.
        if (held == null || !held.hasItemMeta()
                || !held.getItemMeta().getPersistentDataContainer().has(banHammerKey, PersistentDataType.BYTE)) {
            return;
        }
        // No damage is dealt, and since the event is now cancelled, the MONITOR handlers with
        // ignoreCancelled, onAttack among them, skip this hit.
        event.setCancelled(true);
        String reason = formatMessage("banhammer_reason", "%prefix% Banned by %staff%").replace("%staff%", staff.getName());
        // 720 hours (30 days) when banhammer.hours is not set.
        int hours = getConfig().getInt("banhammer.hours", 24 * 30);
        banManager.executeOnlineBan(target, "banhammer", reason, hours);
        auditLogger.logBan(target.getName(), reason, hours + "h", "banhammer");
        discordAlerter.sendStaffBanLog(staff, target.getName(), "ban", reason, hours);
        staff.sendMessage(formatMessage("banhammer_done", "%prefix% &7Banned &f%player%").replace("%player%", target.getName()));
        // Kicks with the same reason that was stored with the ban.
        target.kickPlayer(reason);
    }

}
