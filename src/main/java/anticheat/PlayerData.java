package anticheat;

import com.alpha.ghostac.Main;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Per-player state: violation buffers and counters, the prediction and movement state, setbacks,
 * velocity, combat, rotation, timer and block/inventory bookkeeping, plus the player's own parts
 * (its checks, world view, histories and task queue). Main creates one when the player joins and
 * drops it at quit. Packet threads and the player's own thread both use it, so collections are
 * guarded and counters that several threads bump are atomic.
 */
public final class PlayerData {

    /** Client ticks are 50 ms apart. */
    private static final long TICK_MS = 50L;
    /** Tick distance returned by the "ticks since" getters while the event never happened. */
    private static final int NEVER_TICKS = Integer.MAX_VALUE / 2;
    /** Deviation step above which a simulation deviation counts as a hit (see DeviationTracker). */
    private static final double DEVIATION_STEP = 0.03;

    private static long now() {
        return System.currentTimeMillis();
    }

    private static <T> void push(Deque<T> deque, T value, int max) {
        deque.addLast(value);
        while (deque.size() > max) deque.pollFirst();
    }

    private static <T> List<T> lastN(Deque<T> deque, int n) {
        List<T> all = new ArrayList<>(deque);
        return all.size() <= n ? all : new ArrayList<>(all.subList(all.size() - n, all.size()));
    }

    // ── Identity, lifecycle and per-player parts ─────────────────────────────────────────────────

    private final Player player;
    private final UUID uuid;
    private final long joinTime;
    private final LayeredBlockView worldCache;
    private final CheckManager checks;
    private final FrameHistory clientDeltaHistory = new FrameHistory();
    private final StateRewindBuffer rewindHistory = new StateRewindBuffer();
    private final TaskQueue actor = new TaskQueue();
    private final AtomicBoolean actorDrainScheduled = new AtomicBoolean();
    private final MovementUncertainty uncertainty = new MovementUncertainty();
    private final VelocityTracker velocityImpulse = new VelocityTracker();
    private final ImpulseQueue velocityQueue = new ImpulseQueue(velocityImpulse);
    private final TransactionQueue teleportQueue = new TransactionQueue();
    private final PlayerState2 predicted = new PlayerState2();
    private final PlayerState2 lastClient = new PlayerState2();
    private final CombatTrackingEngine combatTracking = new CombatTrackingEngine();
    private final CompensatedEntities compensatedEntities = new CompensatedEntities();
    private final CorrelationTimeline correlationTimeline = new CorrelationTimeline();
    private final SuspicionScorer hypotheses = new SuspicionScorer();
    private final WaterColumnTracker geyserTracker = new WaterColumnTracker();
    private final ClickTracker containerClickTracker;
    private final DeviationTracker deviations = new DeviationTracker();
    private final SensitivityEstimator sensitivity = new SensitivityEstimator();
    private final MovementHistory movementHistory = new MovementHistory();
    private final LocationHistory locationHistory = new LocationHistory();
    /** Violation buffers by check key; a buffer never drops below zero through decrementBuffer. */
    private final CheckSlots buffers = new CheckSlots(key -> new CheckSlots.DecayingValue(0.0, 0.0, false));

    /** One behaviour signal (a named hint of automation) with its strength and time. */
    private record Signal(String name, double strength, long time) {
    }

    private final Deque<Signal> signals = new ArrayDeque<>();

    /**
     * Creates the data of a joining (or already online) player: its world view on the player's
     * current world, and its checks with the default set registered.
     */
    public PlayerData(Player player) {
        this.player = player;
        this.uuid = player.getUniqueId();
        this.joinTime = now();
        this.lastTeleportTime = joinTime;
        this.lastExternalTeleportTime = joinTime;
        this.graceStart = joinTime;
        World world = player.getWorld();
        this.worldCache = new LayeredBlockView(uuid, world != null ? world.getUID() : null);
        this.containerClickTracker = new ClickTracker(player);
        this.checks = new CheckManager(this);
        this.checks.registerDefaults();
    }

    public Player getPlayer() { return player; }
    public UUID getUuid() { return uuid; }
    /** Wall-clock time the data was created, i.e. when the player joined. */
    public long getJoinTime() { return joinTime; }
    public CheckManager checks() { return checks; }
    public LayeredBlockView getWorldCache() { return worldCache; }
    public TaskQueue actor() { return actor; }
    public CombatTrackingEngine getCombatTrackingEngine() { return combatTracking; }
    public CompensatedEntities compensatedEntities() { return compensatedEntities; }
    public CorrelationTimeline getPacketCorrelationTimeline() { return correlationTimeline; }
    public SuspicionScorer hypotheses() { return hypotheses; }
    /** The bubble-column ("geyser") tracker fed by the movement predictor. */
    public WaterColumnTracker geyserTracker() { return geyserTracker; }

    /** The player's transaction clock held by the ping manager, or null while there is none. */
    public TransactionClock clock() {
        Main plugin = Main.getInstance();
        if (plugin == null || plugin.getTransactionPingManager() == null) return null;
        return plugin.getTransactionPingManager().clockOf(uuid);
    }

    /** True when this call may schedule an actor drain, false while one is already scheduled. */
    public boolean tryScheduleActorDrain() {
        return actorDrainScheduled.compareAndSet(false, true);
    }

    /** Ends a drain, so the next one can be scheduled. */
    public void finishActorDrain() {
        actorDrainScheduled.set(false);
    }

    /** Points the world view at the player's current world (join, respawn, world change). */
    public void updateWorldCache() {
        World world = player.getWorld();
        if (world != null && !world.getUID().equals(worldCache.getWorldUid())) {
            worldCache.setWorldUid(world.getUID());
        }
    }

    /**
     * Writes a block the player changed into the world view. The flags describe the new block and
     * only choose a stand-in material when no type is given.
     */
    public void updateBlockCache(Location location, Material type, boolean solid, boolean liquid, boolean climbable) {
        if (location == null || location.getWorld() == null) return;
        if (!location.getWorld().getUID().equals(worldCache.getWorldUid())) return;
        Material material = type;
        if (material == null) {
            material = solid ? Material.STONE : liquid ? Material.WATER : climbable ? Material.LADDER : Material.AIR;
        }
        worldCache.updateBlock(location.getBlockX(), location.getBlockY(), location.getBlockZ(),
                MaterialCache.encodeMaterial(material));
    }

    /** Records a behaviour signal; signals older than a minute are dropped. */
    public synchronized void registerSignal(String name, double strength, long now) {
        push(signals, new Signal(name, strength, now), 256);
        while (!signals.isEmpty() && now - signals.peekFirst().time() > 60_000L) signals.pollFirst();
    }

    /** Number of signals with this name within windowMs before now. */
    public synchronized int countRecentSignals(String name, long now, long windowMs) {
        int count = 0;
        for (Signal s : signals) {
            if (now - s.time() <= windowMs && (name == null ? s.name() == null : name.equals(s.name()))) count++;
        }
        return count;
    }

    /**
     * Resets what /ghost reset clears: violation levels, buffers, counters and histories. The
     * player's identity, world view, checks, teleport and setback state stay.
     */
    public void fullReset() {
        synchronized (this) {
            checkViolations.clear();
            buffers.clear();
            signals.clear();
            recentFlags.clear();
            combatCorrelation = 0.0;
            punishmentCount = 0;
            trustScore = 0.5;
            elytraHoverViolations = 0;
            elytraSpeedViolations = 0;
            smoothAimViolations = 0;
            snapAimViolations = 0;
            predictionAimViolations = 0.0;
            predAccuracyEwma = 0.0;
            horizontalDeviationEwma = 0.0;
            webExcessEwma = 0.0;
            phaseCounter = 0;
            bhopStreak = 0;
            identicalFlyingStreak = 0;
            fixedCursorStreak = 0;
            scaffoldConsecutive = 0;
            budgetTimeouts = 0;
            totalCombatHits = 0;
            criticalCombatHits = 0;
            clickTimes.clear();
            clickIntervals.clear();
            attackTimes.clear();
            attackIntervals.clear();
            attackAngles.clear();
            yawOffsetsToTarget.clear();
            pitchOffsetsToTarget.clear();
            rotationHistory.clear();
            critSamples.clear();
            critVerdicts.clear();
            minedBlocks.clear();
            miningAngles.clear();
            breakDirections.clear();
            totemTimes.clear();
            crystalTimes.clear();
            elytraMovements.clear();
            critSequences.clear();
            reachDistances.clear();
            totalBlocksMined = 0;
            hiddenOresFound = 0;
            aimMlEwma = 0.0;
            aimMlSamples = 0;
            peakCps = 0;
        }
        synchronized (clickSamples) {
            clickSamples.clear();
        }
        sensitivity.clearSession();
        hypotheses.reset();
        resetTimerTracking();
        resetMovementEWMA();
        resetConsecutiveDeviations();
        clientDeltaHistory.clear();
        rewindHistory.clear();
        movementHistory.clearMovementSnapshots();
        movementHistory.clearCombatHistory();
        locationHistory.clear();
    }

    // ── Client / platform info (brand, version, Bedrock, declared input) ─────────────────────────

    private volatile boolean bedrockPlayer;
    private volatile boolean clientOnGround;
    private volatile String clientType;
    private volatile double clientTypeConfidence;
    private volatile String clientVersion;
    private volatile InputMode inputMode = InputMode.UNKNOWN;
    private volatile long inputModeCheckedAt;
    private volatile boolean declaredInput;
    private volatile boolean lastDeclaredForward;
    private volatile boolean lastDeclaredBackward;
    private volatile boolean lastDeclaredLeft;
    private volatile boolean lastDeclaredRight;
    private volatile boolean lastDeclaredSneak;
    private volatile boolean lastDeclaredSprint;
    private long lastBedrockAimAssistEvaluation;
    private long lastBedrockAutoClickerEvaluation;
    private long lastBedrockKillAuraEvaluation;
    private Boolean oldCombatPlugin;

    public boolean isBedrockPlayer() { return bedrockPlayer; }
    public void setBedrockPlayer(boolean bedrockPlayer) { this.bedrockPlayer = bedrockPlayer; }
    public boolean isClientOnGround() { return clientOnGround; }
    public void setClientOnGround(boolean clientOnGround) { this.clientOnGround = clientOnGround; }
    public String getClientType() { return clientType; }
    public void setClientType(String clientType) { this.clientType = clientType; }
    public void setClientTypeConfidence(double confidence) { this.clientTypeConfidence = confidence; }
    /** Protocol number of the client as text, or null while unknown. */
    public String getClientVersion() { return clientVersion; }
    public void setClientVersion(String clientVersion) { this.clientVersion = clientVersion; }
    public long getLastBedrockAimAssistEvaluation() { return lastBedrockAimAssistEvaluation; }
    public void setLastBedrockAimAssistEvaluation(long time) { this.lastBedrockAimAssistEvaluation = time; }
    public long getLastBedrockAutoClickerEvaluation() { return lastBedrockAutoClickerEvaluation; }
    public void setLastBedrockAutoClickerEvaluation(long time) { this.lastBedrockAutoClickerEvaluation = time; }
    public long getLastBedrockKillAuraEvaluation() { return lastBedrockKillAuraEvaluation; }
    public void setLastBedrockKillAuraEvaluation(long time) { this.lastBedrockKillAuraEvaluation = time; }
    public PlayerState2 lastClient() { return lastClient; }

    /** The detected client with its confidence, e.g. for /ghost info. */
    public String formatClientWithConfidence() {
        String type = clientType == null || clientType.isEmpty() ? "Vanilla" : clientType;
        double confidence = clientTypeConfidence;
        if (confidence <= 0.0 || confidence >= 1.0) return type;
        return type + " (" + Math.round(confidence * 100.0) + "%)";
    }

    /** Movement keys the client declared (player input packet or event). */
    public void applyDeclaredInput(boolean forward, boolean backward, boolean left, boolean right,
                                   boolean sneak, boolean sprint) {
        lastDeclaredForward = forward;
        lastDeclaredBackward = backward;
        lastDeclaredLeft = left;
        lastDeclaredRight = right;
        lastDeclaredSneak = sneak;
        lastDeclaredSprint = sprint;
        declaredInput = true;
    }

    public boolean hasDeclaredInput() { return declaredInput; }
    public boolean isLastDeclaredForward() { return lastDeclaredForward; }
    public boolean isLastDeclaredBackward() { return lastDeclaredBackward; }
    public boolean isLastDeclaredLeft() { return lastDeclaredLeft; }
    public boolean isLastDeclaredRight() { return lastDeclaredRight; }
    public boolean isLastDeclaredSneak() { return lastDeclaredSneak; }
    public boolean isLastDeclaredSprint() { return lastDeclaredSprint; }

    /** True while a declared movement key is held. */
    public boolean hasActiveDirectionalInput() {
        return declaredInput && (lastDeclaredForward || lastDeclaredBackward || lastDeclaredLeft || lastDeclaredRight);
    }

    /**
     * Input device of a Bedrock player as Geyser or Floodgate report it; UNKNOWN for Java players.
     * An unknown answer is asked again at most every 5 seconds.
     */
    public InputMode getBedrockInputMode() {
        if (!bedrockPlayer) return InputMode.UNKNOWN;
        InputMode mode = inputMode;
        long now = now();
        if (mode == InputMode.UNKNOWN && now - inputModeCheckedAt >= 5_000L) {
            inputModeCheckedAt = now;
            mode = ClientPlatformDetector.detect(player);
            inputMode = mode == null ? InputMode.UNKNOWN : mode;
        }
        return inputMode;
    }

    /** A Bedrock player on touch input, or one whose device cannot be told (most are phones). */
    public boolean isMobile() {
        if (!bedrockPlayer) return false;
        InputMode mode = getBedrockInputMode();
        return mode != InputMode.KEYBOARD_MOUSE && mode != InputMode.CONTROLLER;
    }

    /** Key of a check for this player's platform: the key itself for Java, key.mode for Bedrock. */
    public String platformKey(String key) {
        return bedrockPlayer ? key + "." + getBedrockInputMode().tag() : key;
    }

    /** True while a bubble column ("geyser") is pushing the player. */
    public boolean isGeyserExempt() {
        return geyserTracker.isActive(now());
    }

    /** Protocol number of the client, 0 while unknown. */
    private int clientProtocol() {
        String version = clientVersion;
        if (version == null) return 0;
        try {
            return Integer.parseInt(version.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Pre-1.9 combat: a 1.8 client (protocol below 107) or the OldCombatMechanics plug-in on the
     * server.
     */
    public boolean hasOldCombatMechanics() {
        int protocol = clientProtocol();
        if (protocol > 0 && protocol < 107) return true;
        Boolean plugin = oldCombatPlugin;
        if (plugin == null) {
            try {
                plugin = Bukkit.getPluginManager().isPluginEnabled("OldCombatMechanics");
            } catch (Throwable t) {
                plugin = Boolean.FALSE;
            }
            oldCombatPlugin = plugin;
        }
        return plugin;
    }

    // ── Violation buffers, VL counters, trust and alert bookkeeping ──────────────────────────────

    /** One flag of a check (a violation or a recorded check flag) and its time. */
    private record Flag(String check, long time) {
    }

    private final Map<String, Integer> checkViolations = new ConcurrentHashMap<>();
    private final Deque<Flag> recentFlags = new ArrayDeque<>();
    private final AtomicLong violationSequence = new AtomicLong();
    private final Map<UUID, Long> alertSoundLocks = new ConcurrentHashMap<>();
    private final Map<PotionEffectType, Integer> trustedPotionEffects = new ConcurrentHashMap<>();
    private double combatCorrelation;
    private long combatCorrelationAt;
    private int punishmentCount;
    private double trustScore = 0.5;
    private int elytraHoverViolations;
    private int elytraSpeedViolations;
    private long lastKolmogorovEvaluation;
    private int smoothAimViolations;
    private int snapAimViolations;
    private long lastSmoothViolation;
    private long lastSnapViolation;
    private long lastSneakSprintAlertTime;
    private double predictionAimViolations;

    private static String key(String key) {
        return key == null ? "" : key;
    }

    public double getBuffer(String key) {
        CheckSlots.DecayingValue value = buffers.getIfPresent(key(key));
        return value == null ? 0.0 : value.get();
    }

    public void setBuffer(String key, double value) {
        buffers.slot(key(key)).set(value);
    }

    public void incrementBuffer(String key, double amount) {
        buffers.slot(key(key)).increase(amount);
    }

    /** Lowers a buffer, never below zero. */
    public void decrementBuffer(String key, double amount) {
        CheckSlots.DecayingValue value = buffers.getIfPresent(key(key));
        if (value != null) value.decrease(amount, 0.0);
    }

    private synchronized void noteFlag(String check, long now) {
        push(recentFlags, new Flag(key(check), now), 128);
        while (!recentFlags.isEmpty() && now - recentFlags.peekFirst().time() > 60_000L) recentFlags.pollFirst();
        violationSequence.incrementAndGet();
    }

    /** Raises the violation level of a check by one and returns the new level. */
    public int incrementCheckViolation(String check) {
        int level = checkViolations.merge(key(check), 1, Integer::sum);
        noteFlag(check, now());
        return level;
    }

    /** Notes that a check flagged, without raising its violation level. */
    public void recordCheckFlag(String check) {
        noteFlag(check, now());
    }

    /** Violation level by check name (the live map). */
    public Map<String, Integer> getCheckViolationCounts() { return checkViolations; }

    /** Sum of all violation levels. */
    public int getViolationCount() {
        int total = 0;
        for (int level : checkViolations.values()) total += level;
        return total;
    }

    /** Rises by one with every violation or check flag; used to see whether a tick flagged. */
    public long getViolationSequence() { return violationSequence.get(); }

    /** Flags within the last 60 seconds. */
    public synchronized int getRecentViolationCount() {
        long now = now();
        int count = 0;
        for (Flag flag : recentFlags) if (now - flag.time() <= 60_000L) count++;
        return count;
    }

    /** 0 to 1: grows with the number of different checks that flagged within 30 seconds. */
    public synchronized double getCrossCheckCorrelationBonus() {
        long now = now();
        List<String> distinct = new ArrayList<>();
        for (Flag flag : recentFlags) {
            if (now - flag.time() <= 30_000L && !distinct.contains(flag.check())) distinct.add(flag.check());
        }
        return distinct.size() <= 1 ? 0.0 : Math.min(1.0, (distinct.size() - 1) / 3.0);
    }

    /** 0 to 1: how strongly the behaviour signals of the last minute point at automation. */
    public synchronized double getBehavioralRiskScore() {
        long now = now();
        double sum = 0.0;
        for (Signal s : signals) {
            long age = now - s.time();
            if (age >= 0 && age <= 60_000L) sum += s.strength() * (1.0 - age / 60_000.0);
        }
        return sum <= 0.0 ? 0.0 : 1.0 - Math.exp(-sum / 4.0);
    }

    /** Adds combat correlation evidence; the score halves every 30 seconds and stays within 0..1. */
    public synchronized void addCombatCorrelation(double amount) {
        long now = now();
        combatCorrelation = Math.max(0.0, Math.min(1.0, decayedCorrelation(now) + amount));
        combatCorrelationAt = now;
    }

    public synchronized double getCombatCorrelationScore() {
        return decayedCorrelation(now());
    }

    private double decayedCorrelation(long now) {
        if (combatCorrelationAt == 0L) return combatCorrelation;
        return combatCorrelation * Math.pow(0.5, Math.max(0L, now - combatCorrelationAt) / 30_000.0);
    }

    public int getPunishmentCount() { return punishmentCount; }
    /** Counts a punishment (kick or ban) carried out for this player. */
    public synchronized void incrementPunishmentCount() { punishmentCount++; }

    public int getElytraHoverViolations() { return elytraHoverViolations; }
    public void incrementElytraHoverViolations() { elytraHoverViolations++; }
    public void setElytraHoverViolations(int value) { elytraHoverViolations = value; }
    public int getElytraSpeedViolations() { return elytraSpeedViolations; }
    public void incrementElytraSpeedViolations() { elytraSpeedViolations++; }
    public void setElytraSpeedViolations(int value) { elytraSpeedViolations = value; }
    public long getLastKolmogorovEvaluation() { return lastKolmogorovEvaluation; }
    public void setLastKolmogorovEvaluation(long time) { lastKolmogorovEvaluation = time; }
    public long getLastSneakSprintAlertTime() { return lastSneakSprintAlertTime; }
    public void setLastSneakSprintAlertTime(long time) { lastSneakSprintAlertTime = time; }
    public double getPredictionAimViolations() { return predictionAimViolations; }
    public void setPredictionAimViolations(double value) { predictionAimViolations = value; }
    public int getSmoothAimViolations() { return smoothAimViolations; }
    public int getSnapAimViolations() { return snapAimViolations; }
    /** Time the smooth-aim count last rose. */
    public long getLastSmoothViolation() { return lastSmoothViolation; }
    /** Time the snap-aim count last rose. */
    public long getLastSnapViolation() { return lastSnapViolation; }

    public void setSmoothAimViolations(int value) {
        if (value > smoothAimViolations) lastSmoothViolation = now();
        smoothAimViolations = value;
    }

    public void setSnapAimViolations(int value) {
        if (value > snapAimViolations) lastSnapViolation = now();
        snapAimViolations = value;
    }

    /** 0 (distrusted) to 1 (trusted); a new player starts at 0.5. */
    public synchronized double getTrustScore() { return trustScore; }
    public synchronized void incrementTrust(double amount) { trustScore = Math.min(1.0, trustScore + amount); }
    public synchronized void decrementTrust(double amount) { trustScore = Math.max(0.0, trustScore - amount); }

    /**
     * Effect amplifiers the server gave the player, replaced by the active effects; a levitation
     * effect also marks the levitation time.
     */
    public void syncTrustedEffects(Collection<PotionEffect> effects) {
        trustedPotionEffects.clear();
        if (effects == null) return;
        for (PotionEffect effect : effects) {
            if (effect == null || effect.getType() == null) continue;
            trustedPotionEffects.put(effect.getType(), effect.getAmplifier());
            if (PotionEffectType.LEVITATION.equals(effect.getType())) markLevitationEffect(now());
        }
    }

    public Map<PotionEffectType, Integer> getTrustedPotionEffects() {
        return Collections.unmodifiableMap(trustedPotionEffects);
    }

    /**
     * For a staff member: true (and locks the sound for cooldownMs) when an alert about target may
     * play its sound now.
     */
    public boolean tryLockAlertSound(UUID target, long now, long cooldownMs) {
        if (target == null) return false;
        Long until = alertSoundLocks.get(target);
        if (until != null && now < until) return false;
        alertSoundLocks.put(target, now + cooldownMs);
        return true;
    }

    /** Drops the alert sound lock about a player who left. */
    public void clearAlertSoundLocksFor(UUID target) {
        if (target != null) alertSoundLocks.remove(target);
    }

    // ── Prediction / simulation engine state ─────────────────────────────────────────────────────

    private volatile boolean blockPredictedOffsets;
    private volatile long blockPredictedOffsetsSince;
    private volatile PredictionResult lastTickContext;
    private volatile long lastTickContextAt;
    private volatile PlayerInput lastTickInput;
    private volatile MoveContext lastMoveFrame;
    private volatile Exemption packetPredictionExemption;
    private double horizontalDeviationEwma;
    private double predAccuracyEwma;
    private double webExcessEwma;
    private boolean simulatedOnSupport;
    private int budgetTimeouts;

    public FrameHistory clientDeltaHistory() { return clientDeltaHistory; }
    public StateRewindBuffer rewindHistory() { return rewindHistory; }
    public MovementUncertainty uncertainty() { return uncertainty; }
    public PlayerState2 predicted() { return predicted; }
    public MoveContext lastMoveFrame() { return lastMoveFrame; }
    /** Stores the frame of the latest Bukkit move for the checks that read lastMoveFrame. */
    public void setLastMoveFrame(MoveContext frame) { this.lastMoveFrame = frame; }
    public PredictionResult lastTickContext() { return lastTickContext; }
    public PlayerInput lastTickInput() { return lastTickInput; }
    public void setLastTickInput(PlayerInput input) { this.lastTickInput = input; }
    public double getPredAccuracyEwma() { return predAccuracyEwma; }
    public void setPredAccuracyEwma(double value) { predAccuracyEwma = value; }
    public boolean wasSimulatedOnSupport() { return simulatedOnSupport; }
    public void setSimulatedOnSupport(boolean value) { simulatedOnSupport = value; }

    public boolean blockPredictedOffsets() { return blockPredictedOffsets; }

    /** Freezes (true) or releases predicted offsets; the freeze start is kept for its expiry. */
    public void setBlockPredictedOffsets(boolean block) {
        if (block && !blockPredictedOffsets) blockPredictedOffsetsSince = now();
        blockPredictedOffsets = block;
    }

    /** True when predicted offsets have been frozen for longer than freezeMs. */
    public boolean isPredictedOffsetFreezeExpired(long now, long freezeMs) {
        return blockPredictedOffsets && now - blockPredictedOffsetsSince > freezeMs;
    }

    /**
     * Stores the result of the latest prediction tick, folds its horizontal offset into the
     * horizontal deviation average and updates the suspicion weights.
     */
    public void setLastTickContext(PredictionResult context) {
        this.lastTickContext = context;
        this.lastTickContextAt = now();
        if (context == null) return;
        double horizontal = Math.hypot(context.offsetX(), context.offsetZ());
        if (Double.isFinite(horizontal)) {
            synchronized (this) {
                horizontalDeviationEwma = horizontalDeviationEwma * 0.8 + horizontal * 0.2;
            }
        }
        if (context.uncertainty() != null) {
            PlayerInput input = context.input();
            boolean skip03 = input != null && !input.hasPos();
            hypotheses.update(context, bedrockPlayer, isVelocityExempt(), skip03);
        }
    }

    /** Milliseconds since the last prediction tick, Long.MAX_VALUE before the first. */
    public long millisSinceLastTickContext() {
        long at = lastTickContextAt;
        return at == 0L ? Long.MAX_VALUE : Math.max(0L, now() - at);
    }

    public boolean hasRecentTickContext(long withinMs) {
        return lastTickContext != null && millisSinceLastTickContext() <= withinMs;
    }

    /** Stores an exemption state for the next packet prediction (offered by the move handler). */
    public synchronized void offerPacketPredictionExemption(Exemption exemption) {
        this.packetPredictionExemption = exemption;
    }

    /** Takes the exemption state offered for the next packet prediction, or null. */
    public synchronized Exemption consumePacketPredictionExemption() {
        Exemption exemption = packetPredictionExemption;
        packetPredictionExemption = null;
        return exemption;
    }

    /** Feeds a tick's simulation deviation into the average, the streak and the hit window. */
    public synchronized void recordSimDeviation(double deviation) {
        if (Double.isFinite(deviation)) deviations.recordDeviation(Math.abs(deviation), DEVIATION_STEP);
    }

    public synchronized double getMovementEWMA() { return deviations.ewma(); }
    public synchronized void resetMovementEWMA() { deviations.resetEwma(); }
    public synchronized int getConsecutiveDeviations() { return deviations.consecutiveDeviations(); }
    public synchronized void resetConsecutiveDeviations() { deviations.resetConsecutive(); }
    /** Deviation hits among the last n ticks. */
    public synchronized int getDeviationHitsInWindow(int n) { return deviations.hitsInWindow(n); }
    public synchronized double getHorizontalDeviationEwma() { return horizontalDeviationEwma; }

    public synchronized int getSimTicks() { return deviations.simTicks(); }
    public synchronized void incrementSimTicks() { deviations.incrementSimTicks(); }
    public synchronized boolean isSimValid() { return deviations.simValid(); }
    public synchronized void setSimValid(boolean valid) { deviations.setSimValid(valid); }
    public synchronized void setLastSimUpdate(long time) { deviations.setLastSimUpdate(time); }
    public synchronized double getSimVelX() { return deviations.simVelX(); }
    public synchronized double getSimVelY() { return deviations.simVelY(); }
    public synchronized double getSimVelZ() { return deviations.simVelZ(); }
    /** Sets the simulated velocity, which also marks the simulation valid. */
    public synchronized void setSimVelocity(double x, double y, double z) { deviations.setSimVelocity(x, y, z); }

    /** Sustained excess inside cobweb: a moving average of the excess values passed in. */
    public synchronized double updateWebExcessEwma(double excess) {
        webExcessEwma = webExcessEwma * 0.75 + Math.max(0.0, excess) * 0.25;
        return webExcessEwma;
    }

    /** Counts a simulation search that ran out of its time budget. */
    public synchronized void incrementBudgetTimeout() { budgetTimeouts++; }

    /** A fresh search budget for one simulation: 48 candidates within 50 microseconds. */
    public SearchBudget simulationBudget() {
        return SearchBudget.of(48);
    }

    /**
     * Starts the movement context afresh after a gap or an invalid tick: predicted and client
     * states, delta and rewind histories, the frozen-offset state and the last tick result.
     */
    public void reinitializeMovementContext() {
        predicted.resetFrom(new PlayerState2());
        lastClient.resetFrom(new PlayerState2());
        clientDeltaHistory.clear();
        rewindHistory.clear();
        blockPredictedOffsets = false;
        lastTickContext = null;
        lastTickContextAt = 0L;
        uncertainty.clearTickTransient();
    }

    /**
     * Forgets the simulation (join, respawn, world change): the movement context, simulated
     * velocity, sim ticks and fall state.
     */
    public void resetSimulationState() {
        reinitializeMovementContext();
        synchronized (this) {
            deviations.resetCore();
            simulatedOnSupport = false;
            simulatedFallDistance = 0.0;
            cleanGroundTicks = 0;
        }
        geyserTracker.reset();
    }

    /**
     * Puts the predicted and last client states on a setback or teleport target with no velocity,
     * and remembers the exact target for the client's answer.
     */
    public void syncPredictedSetback(double x, double y, double z, float yaw, float pitch) {
        predicted.captureClient(x, y, z, yaw, pitch, false);
        predicted.velX = 0.0;
        predicted.velY = 0.0;
        predicted.velZ = 0.0;
        lastClient.captureClient(x, y, z, yaw, pitch, false);
        lastClient.velX = 0.0;
        lastClient.velY = 0.0;
        lastClient.velZ = 0.0;
        clientDeltaHistory.clear();
        synchronized (this) {
            deviations.setSimVelocity(0.0, 0.0, 0.0);
            setbackX = x;
            setbackY = y;
            setbackZ = z;
            setbackYaw = yaw;
            setbackPitch = pitch;
            setbackKnown = true;
            setbackAwaitingResponse = true;
        }
    }

    // ── Movement state: ground, air, fall, jump, fluids, web, climb, vehicles, phase ─────────────

    private volatile boolean serverOnGround;
    private volatile boolean lastOnGround;
    private volatile int groundTicks;
    private volatile int airTicks;
    private int airFreeTicks;
    private double airPrevDy;
    private int lastAirPhaseTicks;
    private boolean lastAirPhaseGrounded;
    private int lastAirPhaseTick;
    private int jumpTicks;
    private long lastJumpTime;
    private int bhopStreak;
    private int cleanGroundTicks;
    private volatile int fallingTicks;
    private volatile double serverFallDistance;
    private volatile double lastCompletedFallDistance;
    private double simulatedFallDistance;
    private double lastCompletedSimulatedFallDistance;
    private volatile double lastHorizontalDistance;
    private volatile double lastYMotion;
    private volatile double prevYMotion;
    private volatile long lastIceTime;
    private volatile int lastLiquidTick = -NEVER_TICKS;
    private volatile int lastSlimeBounceTick = -NEVER_TICKS;
    private volatile int lastStandingOnBoatTick = -NEVER_TICKS;
    private volatile boolean lastKnownSwimming;
    private volatile boolean onSlabOrStair;
    private volatile boolean wasInVehicle;
    private volatile long lastVehicleExitTime;
    private volatile Location lastVehicleLocation;
    private double[][] cachedBoatBoxes;
    private long cachedBoatBoxesAt;
    private Location climbEntryLocation;
    private int consecutiveSurfaceFloatTicks;
    private int consecutiveWebTicks;
    private int consecutiveWebMatchTicks;
    private int lastConfirmedWebTick = -NEVER_TICKS;
    private double webEntrySpeedH;
    private double webEntrySpeedV;
    private int lastAnimationTick = -NEVER_TICKS;
    private long lastAnimationTime;
    private long lastBedLeaveTime;
    private volatile boolean lastFlyingOnGround;
    private volatile boolean swungThisTick;
    private boolean noClipLastToOverlap;
    private Location noClipTrapOrigin;
    private int phaseCounter;
    private long jesusGroundSince;
    private int jesusGroundStreak;

    public int getAirTicks() { return airTicks; }
    public void setAirTicks(int ticks) { airTicks = ticks; }
    public int getAirFreeTicks() { return airFreeTicks; }
    public void setAirFreeTicks(int ticks) { airFreeTicks = ticks; }
    public double getAirPrevDy() { return airPrevDy; }
    public void setAirPrevDy(double dy) { airPrevDy = dy; }
    public int getJumpTicks() { return jumpTicks; }
    public void incrementJumpTicks() { jumpTicks++; }
    /** A jump started this tick. */
    public void resetJumpTicks() { jumpTicks = 0; }
    public long getLastJumpTime() { return lastJumpTime; }
    public void setLastJumpTime(long time) { lastJumpTime = time; }
    public void incrementBhopStreak() { bhopStreak++; }
    public void resetBhopStreak() { bhopStreak = 0; }
    public void incrementCleanGroundTicks() { cleanGroundTicks++; }
    public void resetCleanGroundTicks() { cleanGroundTicks = 0; }
    public double[][] getCachedBoatBoxes() { return cachedBoatBoxes; }
    public long getCachedBoatBoxesAt() { return cachedBoatBoxesAt; }

    /** Caches the boat boxes near the player, stamped with the time. */
    public void setCachedBoatBoxes(double[][] boxes) {
        cachedBoatBoxes = boxes;
        cachedBoatBoxesAt = now();
    }

    public Location getClimbEntryLocation() { return climbEntryLocation; }
    public void setClimbEntryLocation(Location location) { climbEntryLocation = location == null ? null : location.clone(); }
    public void clearClimbEntryLocation() { climbEntryLocation = null; }
    public void incrementConsecutiveSurfaceFloatTicks() { consecutiveSurfaceFloatTicks++; }
    public void resetConsecutiveSurfaceFloatTicks() { consecutiveSurfaceFloatTicks = 0; }
    public int getFallingTicks() { return fallingTicks; }
    public void resetFallingTicks() { fallingTicks = 0; }
    public int getGroundTicks() { return groundTicks; }
    public boolean isServerOnGround() { return serverOnGround; }
    /** Ground by the blocks under the feet (as isServerOnGround), not by the client's flag. */
    public boolean isActuallyOnGround() { return serverOnGround; }
    /** Ground state before the last move. */
    public boolean wasLastOnGround() { return lastOnGround; }
    public double getServerFallDistance() { return serverFallDistance; }
    /** Fall distance of the last fall that ended on the ground. */
    public double getLastCompletedFallDistance() { return lastCompletedFallDistance; }
    public double getLastHorizontalDistance() { return lastHorizontalDistance; }
    public double getLastYMotion() { return lastYMotion; }
    public double getPrevYMotion() { return prevYMotion; }
    public long getLastIceTime() { return lastIceTime; }
    public int getLastLiquidTick() { return lastLiquidTick; }
    public int getLastSlimeBounceTick() { return lastSlimeBounceTick; }
    public int getLastStandingOnBoatTick() { return lastStandingOnBoatTick; }
    public void setLastStandingOnBoatTick(int tick) { lastStandingOnBoatTick = tick; }
    public boolean isLastKnownSwimming() { return lastKnownSwimming; }
    public boolean isOnSlabOrStair() { return onSlabOrStair; }
    public long getLastVehicleExitTime() { return lastVehicleExitTime; }
    public Location getLastVehicleLocation() { return lastVehicleLocation; }
    public void setLastVehicleLocation(Location location) { lastVehicleLocation = location == null ? null : location.clone(); }
    public int getLastAnimationTick() { return lastAnimationTick; }
    public void setLastAnimationTick(int tick) { lastAnimationTick = tick; }
    public long getLastAnimationTime() { return lastAnimationTime; }
    public void setLastAnimationTime(long time) { lastAnimationTime = time; }
    public long getLastBedLeaveTime() { return lastBedLeaveTime; }
    public void setLastBedLeaveTime(long time) { lastBedLeaveTime = time; }
    public boolean getLastFlyingOnGround() { return lastFlyingOnGround; }
    public void setLastFlyingOnGround(boolean onGround) { lastFlyingOnGround = onGround; }
    /** Set by an arm swing, cleared by the next movement packet. */
    public boolean isSwungThisTick() { return swungThisTick; }
    public void setSwungThisTick(boolean swung) { swungThisTick = swung; }
    public boolean isNoClipLastToOverlap() { return noClipLastToOverlap; }
    public void setNoClipLastToOverlap(boolean overlap) { noClipLastToOverlap = overlap; }
    public Location getNoClipTrapOrigin() { return noClipTrapOrigin; }
    public void setNoClipTrapOrigin(Location origin) { noClipTrapOrigin = origin == null ? null : origin.clone(); }
    public int getPhaseCounter() { return phaseCounter; }
    public void incrementPhaseCounter() { phaseCounter++; }
    public void decrementPhaseCounter() { phaseCounter = Math.max(0, phaseCounter - 1); }

    /** The airborne phase a flight check measured at tickNow. */
    public void noteAirPhase(int air, boolean grounded, int tickNow) {
        lastAirPhaseTicks = air;
        lastAirPhaseGrounded = grounded;
        lastAirPhaseTick = tickNow;
    }

    public synchronized void addSimulatedFallDistance(double distance) {
        if (distance > 0.0 && Double.isFinite(distance)) simulatedFallDistance += distance;
    }

    public synchronized double getSimulatedFallDistance() { return simulatedFallDistance; }
    public synchronized double getLastCompletedSimulatedFallDistance() { return lastCompletedSimulatedFallDistance; }

    /** Ends a simulated fall; a fall that was under way is kept as the last completed one. */
    public synchronized void resetSimulatedFallDistance() {
        if (simulatedFallDistance > 0.0) lastCompletedSimulatedFallDistance = simulatedFallDistance;
        simulatedFallDistance = 0.0;
    }

    public int getConsecutiveWebTicks() { return consecutiveWebTicks; }
    public void setConsecutiveWebTicks(int ticks) { consecutiveWebTicks = ticks; }
    public void setConsecutiveWebMatchTicks(int ticks) { consecutiveWebMatchTicks = ticks; }
    public void markConfirmedWebTick(int tick) { lastConfirmedWebTick = tick; }
    public double getWebEntrySpeedH() { return webEntrySpeedH; }
    public double getWebEntrySpeedV() { return webEntrySpeedV; }

    public void setWebEntrySpeeds(double horizontal, double vertical) {
        webEntrySpeedH = horizontal;
        webEntrySpeedV = vertical;
    }

    public void resetWebTracking() {
        consecutiveWebTicks = 0;
        consecutiveWebMatchTicks = 0;
        webEntrySpeedH = 0.0;
        webEntrySpeedV = 0.0;
        lastConfirmedWebTick = -NEVER_TICKS;
    }

    /** Out of the web at tick: a brief exit (two ticks at most) keeps the streak, a longer one ends it. */
    public void softResetWebTracking(int tick) {
        if (tick - lastConfirmedWebTick > 2) {
            resetWebTracking();
        } else {
            consecutiveWebMatchTicks = 0;
        }
    }

    /** Counts consecutive ground claims the client makes while over liquid. */
    public void recordJesusGroundPacket(boolean onGround, long now) {
        Location at = lastRawMovementPacketLocation;
        boolean overLiquid = at != null
                && worldCache.isLiquid(at.getBlockX(), (int) Math.floor(at.getY() - 0.1), at.getBlockZ());
        if (onGround && overLiquid) {
            if (jesusGroundStreak == 0) jesusGroundSince = now;
            jesusGroundStreak++;
        } else {
            jesusGroundStreak = 0;
            jesusGroundSince = 0L;
        }
    }

    /** True within ms of the join or of the last respawn or world change. */
    public boolean isInGracePeriod(long ms) {
        return now() - Math.max(joinTime, graceStart) < ms;
    }

    /**
     * Location of the player at a (fractional) client tick, interpolated between the recorded
     * position packets around it; the oldest or newest one outside the recorded span, null
     * before any.
     */
    public synchronized Location getInterpolatedLocation(double tick) {
        if (positionHistory.isEmpty()) return null;
        TickFrame before = null;
        TickFrame after = null;
        for (TickFrame frame : positionHistory) {
            if (frame.tick <= tick) before = frame;
            if (frame.tick >= tick && after == null) after = frame;
        }
        if (before == null) return after.location.clone();
        if (after == null || after.tick == before.tick) return before.location.clone();
        return TickFrame.getInterpolated(before, after, (tick - before.tick) / (after.tick - before.tick));
    }

    /**
     * Updates the server's view of a move: ground by the blocks under the feet, ground and fall
     * counters, vertical motion, and the last ice, liquid, slime, slab/stair and vehicle exit.
     */
    public void updateMotion(Location from, Location to) {
        if (from == null || to == null) return;
        long now = now();
        int tick = tickCount.get();
        double dx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double dz = to.getZ() - from.getZ();
        lastHorizontalDistance = Math.hypot(dx, dz);
        prevYMotion = lastYMotion;
        lastYMotion = dy;

        int bx = to.getBlockX();
        int by = to.getBlockY();
        int bz = to.getBlockZ();
        boolean known = worldCache.hasKnownData() && worldCache.isKnown(bx, by, bz);
        boolean ground;
        Material below;
        Material feet;
        boolean liquid;
        if (known) {
            ground = BlockSupport.hasSupportBelow(worldCache, to.getX(), to.getY(), to.getZ());
            below = worldCache.getBlockType(bx, (int) Math.floor(to.getY() - 0.2), bz);
            feet = worldCache.getBlockType(bx, by, bz);
            liquid = worldCache.isLiquid(bx, by, bz) || worldCache.isLiquid(bx, by + 1, bz);
        } else {
            ground = player.isOnGround();
            below = Material.AIR;
            feet = Material.AIR;
            liquid = player.isInWater();
        }
        lastOnGround = serverOnGround;
        serverOnGround = ground;
        groundTicks = ground ? groundTicks + 1 : 0;

        String belowName = below == null ? "" : below.name();
        String feetName = feet == null ? "" : feet.name();
        if (belowName.contains("ICE")) lastIceTime = now;
        if (below == Material.SLIME_BLOCK || feet == Material.SLIME_BLOCK) lastSlimeBounceTick = tick;
        onSlabOrStair = belowName.endsWith("_SLAB") || belowName.endsWith("_STAIRS")
                || feetName.endsWith("_SLAB") || feetName.endsWith("_STAIRS");
        if (liquid) lastLiquidTick = tick;
        lastKnownSwimming = liquid || player.isSwimming();

        if (player.isRiptiding()) lastRiptideTime = now;
        boolean inVehicle = player.isInsideVehicle();
        if (wasInVehicle && !inVehicle) lastVehicleExitTime = now;
        wasInVehicle = inVehicle;

        if (ground || liquid || player.isGliding() || PlayerStates.isCreativeOrSpectator(player)) {
            if (ground && serverFallDistance > 0.0) lastCompletedFallDistance = serverFallDistance;
            serverFallDistance = 0.0;
            fallingTicks = 0;
        } else if (dy < 0.0) {
            serverFallDistance -= dy;
            fallingTicks++;
        }
        refreshDamageTimes(now);
    }

    // ── Packet-level movement: flying packets, positions, post-movement packet order ─────────────

    /** One arrival of a position during blink tracking. */
    private record Arrival(long time, double x, double y, double z) {
    }

    private final AtomicInteger tickCount = new AtomicInteger();
    /** Per-tick positions, the last 48: as many as MovementPatternCheck reads. */
    private final Deque<TickFrame> positionHistory = new ArrayDeque<>();
    private final Deque<Arrival> blinkArrivals = new ArrayDeque<>();
    private final Deque<Long> sprintCommands = new ArrayDeque<>();
    private final Deque<Long> sprintToggleTimes = new ArrayDeque<>();
    private volatile Location lastRawMovementPacketLocation;
    private volatile long lastPositionPacketTime;
    private volatile boolean packetHorizontalCollision;
    private int identicalFlyingStreak;
    private boolean lastFlyingHasPosition;
    private double lastFlyingX;
    private double lastFlyingY;
    private double lastFlyingZ;
    private long lastShiftTime;
    private boolean postFlyingSeen;
    private boolean postHeldPending;
    private int postMask;
    private int postTickEnds;

    /** Client ticks seen (one per flying packet). */
    public int getTickCount() { return tickCount.get(); }
    public int getIdenticalFlyingStreak() { return identicalFlyingStreak; }
    public void incrementIdenticalFlyingStreak() { identicalFlyingStreak++; }
    public void resetIdenticalFlyingStreak() { identicalFlyingStreak = 0; }
    public void setLastFlyingHasPosition(boolean hasPosition) { lastFlyingHasPosition = hasPosition; }
    public double getLastFlyingX() { return lastFlyingX; }
    public void setLastFlyingX(double x) { lastFlyingX = x; }
    public double getLastFlyingY() { return lastFlyingY; }
    public void setLastFlyingY(double y) { lastFlyingY = y; }
    public double getLastFlyingZ() { return lastFlyingZ; }
    public void setLastFlyingZ(double z) { lastFlyingZ = z; }
    public long getLastPositionPacketTime() { return lastPositionPacketTime; }
    /** Position (with rotation) of the last movement packet that carried one. */
    public Location getLastRawMovementPacketLocation() {
        Location location = lastRawMovementPacketLocation;
        return location == null ? null : location.clone();
    }
    public boolean hasPacketHorizontalCollision() { return packetHorizontalCollision; }
    public long getLastShiftTime() { return lastShiftTime; }
    public void setLastShiftTime(long time) { lastShiftTime = time; }

    /**
     * One client tick: advances the tick count, ages the location history, decays confirmed
     * velocities and drops stale velocity and teleport entries.
     */
    public void noteFlyingPacket(long now) {
        tickCount.incrementAndGet();
        if (player.isRiptiding()) lastRiptideTime = now;
        synchronized (this) {
            locationHistory.tickAges();
        }
        velocityQueue.tick(0.91, 0.98);
        velocityQueue.cleanup(now(), 1000L);
        teleportQueue.cleanup(now(), 5000L);
    }

    /**
     * Stores a position packet: the raw location, the per-tick position and location histories,
     * the movement timeline and the packet's horizontal collision flag.
     */
    public void recordPositionPacket(double x, double y, double z, float yaw, float pitch,
                                     boolean horizontalCollision, long now) {
        World world = player.getWorld();
        Location current = new Location(world, x, y, z, yaw, pitch);
        Location previous = lastRawMovementPacketLocation;
        boolean sneaking = player.isSneaking();
        boolean swimming = player.isSwimming();
        int ping = getPing();
        int tick = tickCount.get();
        synchronized (this) {
            push(positionHistory, new TickFrame(tick, current.clone(), sneaking, ping), 48);
            locationHistory.record(tick, current, sneaking, ping);
        }
        movementHistory.recordMove(previous, current, now, sneaking, swimming, (int) lastTransactionId, ping,
                horizontalCollision);
        lastRawMovementPacketLocation = current;
        lastPositionPacketTime = now;
        packetHorizontalCollision = horizontalCollision;
    }

    /** Per-tick positions, oldest first (a copy). */
    public synchronized Deque<TickFrame> getPositionHistory() {
        return new ArrayDeque<>(positionHistory);
    }

    /** The newest count timeline entries, newest first. */
    public List<TimelineEntry> getRecentMovementTimeline(int count) {
        List<TimelineEntry> all = movementHistory.timelineList();
        return all.size() <= count ? all : new ArrayList<>(all.subList(0, Math.max(0, count)));
    }

    /** Drops the queued movement snapshots (teleport, world change, quit). */
    public void clearPacketMovementSnapshots() {
        movementHistory.clearMovementSnapshots();
    }

    /** Notes a position that arrived during blink tracking. */
    public synchronized void recordBlinkArrival(long now, double x, double y, double z) {
        push(blinkArrivals, new Arrival(now, x, y, z), 40);
    }

    /** A movement or tick-end packet: sprint commands counted per tick start over. */
    public synchronized void noteMovementBoundary() {
        sprintCommands.clear();
    }

    /** A sprint start or stop from the client. */
    public synchronized void noteSprintCommand(long now) {
        sprintCommands.addLast(now);
        push(sprintToggleTimes, now, 40);
    }

    /** Sprint commands in the current tick that came at most windowMs before now. */
    public synchronized int sprintCommandsInBurst(long now, long windowMs) {
        int count = 0;
        for (long time : sprintCommands) if (now - time <= windowMs) count++;
        return count;
    }

    /** Times of the recent sprint toggles, oldest first. */
    public synchronized List<Long> getSprintToggleTimes() {
        return new ArrayList<>(sprintToggleTimes);
    }

    /**
     * Exempt from movement checks: an API movement exemption, flying, or creative or spectator
     * mode.
     */
    public boolean isMovementExempt() {
        if (ExemptionManager.isPlayerExempt(uuid, ExemptionManager.ExemptionCategory.MOVEMENT)) return true;
        return player.isFlying() || PlayerStates.isCreativeOrSpectator(player);
    }

    /** A movement packet in this tick: later packets of the tick are recorded by postRecord. */
    public synchronized void postMarkFlying() {
        postFlyingSeen = true;
        postHeldPending = true;
    }

    /** Records a packet kind (bit flag) that came after the movement packet of this tick. */
    public synchronized void postRecord(int flag) {
        if (postFlyingSeen) postMask |= flag;
    }

    /** True once per tick for the first held-item change after the movement packet. */
    public synchronized boolean consumePostHeldSeen() {
        boolean seen = postFlyingSeen && postHeldPending;
        if (seen) postHeldPending = false;
        return seen;
    }

    /** Tick end: returns the packets recorded after movement in this tick and starts a new tick. */
    public synchronized int postConsumeTickEnd() {
        int mask = postMask;
        postMask = 0;
        postFlyingSeen = false;
        postHeldPending = false;
        postTickEnds++;
        return mask;
    }

    /** Tick-end packets seen so far. */
    public synchronized int getPostTickEnds() { return postTickEnds; }

    // ── Setback, teleport, anchor and rollback state ─────────────────────────────────────────────

    /** Largest squared distance at which a client position counts as the answer to a setback. */
    private static final double SETBACK_MATCH_SQ = 0.03 * 0.03;

    private volatile long lastTeleportTime;
    private volatile long lastExternalTeleportTime;
    private volatile long graceStart;
    private volatile int teleportExemptionTicks;
    private volatile long teleportExemptionAt;
    private volatile int teleportSettleTicks;
    private volatile long teleportSettleAt;
    private volatile boolean internalSetback;
    private volatile long internalSetbackAt;
    private volatile long setbackResponseAt;
    private double setbackX;
    private double setbackY;
    private double setbackZ;
    private float setbackYaw;
    private float setbackPitch;
    private boolean setbackKnown;
    private boolean setbackAwaitingResponse;
    private volatile boolean anchorFrozen;
    private volatile long anchorFrozenAt;
    private volatile Location persistentRollbackLocation;
    private volatile Location rollbackLocation;
    private volatile boolean constantTpbackActive;
    private Location preSpectateLocation;
    private GameMode preSpectateMode;
    private Player spectatingTarget;

    public long getLastTeleportTime() { return lastTeleportTime; }
    public long getTimeSinceTeleport() { return Math.max(0L, now() - lastTeleportTime); }
    /** Time since a teleport that did not come from this plug-in's setbacks. */
    public long getTimeSinceExternalTeleport() { return Math.max(0L, now() - lastExternalTeleportTime); }
    /** Time since the last teleport less the ping, i.e. roughly since the client applied it. */
    public long getTimeSinceTeleportAdjusted() { return Math.max(0L, getTimeSinceTeleport() - getPing()); }

    /** A server teleport sent with the ping id that confirms it. */
    public void addTeleportEntry(Location location, int transactionId) {
        if (location == null) return;
        teleportQueue.add(location, transactionId);
        long now = now();
        lastTeleportTime = now;
        if (!internalSetback) lastExternalTeleportTime = now;
    }

    /** Exempts movement for the given client ticks (join, respawn, world change): a teleport. */
    public void setTeleportExemption(int ticks) {
        long now = now();
        teleportExemptionTicks = ticks;
        teleportExemptionAt = now;
        lastTeleportTime = now;
        lastExternalTeleportTime = now;
        graceStart = now;
    }

    public int getTeleportExemptionTicks() { return teleportExemptionTicks; }
    public void tickDownTeleportExemption() { if (teleportExemptionTicks > 0) teleportExemptionTicks--; }

    /**
     * Exempt while exemption ticks remain (bounded by their time, should no tick count them down)
     * or a server teleport is not yet confirmed.
     */
    public boolean isTeleportExempt() {
        long now = now();
        int ticks = teleportExemptionTicks;
        if (ticks > 0 && now - teleportExemptionAt <= ticks * TICK_MS + 1000L) return true;
        teleportQueue.cleanup(now, 5000L);
        return teleportQueue.hasPending();
    }

    public int getTeleportSettleTicks() { return teleportSettleTicks; }

    public void setTeleportSettleTicks(int ticks) {
        teleportSettleTicks = Math.max(0, ticks);
        teleportSettleAt = now();
    }

    /** Settling after a setback: at least ticks more client ticks. */
    public void applyInternalSetbackSettle(int ticks) {
        if (ticks > teleportSettleTicks) setTeleportSettleTicks(ticks);
    }

    /** Shortens a running settle period to at most ticks. */
    public void capTeleportSettle(int ticks) {
        if (teleportSettleTicks > ticks) teleportSettleTicks = Math.max(0, ticks);
    }

    public boolean isTeleportSettling() {
        int ticks = teleportSettleTicks;
        return ticks > 0 && now() - teleportSettleAt <= ticks * TICK_MS + 1000L;
    }

    /** A setback teleport from this plug-in was sent. */
    public void markInternalSetbackTeleport() {
        long now = now();
        internalSetback = true;
        internalSetbackAt = now;
        lastTeleportTime = now;
    }

    /** The player arrived at the setback target. */
    public synchronized void markInternalSetbackConverged() {
        internalSetback = false;
        setbackAwaitingResponse = false;
    }

    public void clearInternalSetbackTeleport() { internalSetback = false; }

    /** A setback is under way (cleared by convergence, or after 3 seconds at most). */
    public boolean hasSetbackPending() {
        return internalSetback && now() - internalSetbackAt < 3000L;
    }

    /**
     * True (once) when a client position answers the pending setback or a pending server
     * teleport: it lies on the target. The answer time is kept for getSetbackResponseAt.
     */
    public boolean consumeSetbackResponse(double x, double y, double z) {
        synchronized (this) {
            if (setbackAwaitingResponse && distanceSq(x, y, z, setbackX, setbackY, setbackZ) <= SETBACK_MATCH_SQ) {
                setbackAwaitingResponse = false;
                setbackResponseAt = now();
                return true;
            }
        }
        for (PendingTransaction pending : teleportQueue.queue()) {
            Location target = pending.location;
            if (distanceSq(x, y, z, target.getX(), target.getY(), target.getZ()) <= SETBACK_MATCH_SQ) {
                teleportQueue.confirm(pending.transactionId);
                setbackResponseAt = now();
                return true;
            }
        }
        return false;
    }

    private static double distanceSq(double x1, double y1, double z1, double x2, double y2, double z2) {
        double dx = x1 - x2;
        double dy = y1 - y2;
        double dz = z1 - z2;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Time the client last answered a setback or teleport, 0 before any. */
    public long getSetbackResponseAt() { return setbackResponseAt; }

    /** The exact last setback target in the given world, or null before any. */
    public synchronized Location exactSetbackLocation(World world) {
        if (!setbackKnown) return null;
        return new Location(world, setbackX, setbackY, setbackZ, setbackYaw, setbackPitch);
    }

    public boolean isAnchorFrozen() { return anchorFrozen; }

    /** The safe anchor setbacks return to. */
    public Location getPersistentRollbackLocation() {
        Location location = persistentRollbackLocation;
        return location == null ? null : location.clone();
    }

    /** Moves the safe anchor to a clean ground position, unless the anchor is frozen. */
    public void updateSafeAnchor(Location location) {
        if (location == null || anchorFrozen) return;
        persistentRollbackLocation = location.clone();
    }

    /** Sets and freezes the anchor: clean ground no longer moves it until it is released. */
    public synchronized void freezeAnchorAt(Location location) {
        if (location == null) return;
        persistentRollbackLocation = location.clone();
        anchorFrozen = true;
        anchorFrozenAt = now();
        cleanGroundTicks = 0;
    }

    /** Freezes the current anchor, if there is one and it is not frozen yet. */
    public synchronized void freezeAnchorIfNeeded() {
        if (anchorFrozen || persistentRollbackLocation == null) return;
        anchorFrozen = true;
        anchorFrozenAt = now();
        cleanGroundTicks = 0;
    }

    /** Releases a frozen anchor after 20 clean ground ticks with no setback under way. */
    public synchronized void tryReleaseFrozenAnchor() {
        if (anchorFrozen && cleanGroundTicks >= 20 && !hasSetbackPending()) anchorFrozen = false;
    }

    /** Releases an anchor frozen for longer than staleMs. */
    public synchronized void releaseStaleAnchor(long now, long staleMs) {
        if (anchorFrozen && now - anchorFrozenAt > staleMs) anchorFrozen = false;
    }

    /** Forgets the safe anchor. */
    public synchronized void clearPersistentRollback() {
        persistentRollbackLocation = null;
        anchorFrozen = false;
    }

    public Location getRollbackLocation() {
        Location location = rollbackLocation;
        return location == null ? null : location.clone();
    }

    public void setRollbackLocation(Location location) { rollbackLocation = location == null ? null : location.clone(); }
    public boolean isConstantTpbackActive() { return constantTpbackActive; }
    public void setConstantTpbackActive(boolean active) { constantTpbackActive = active; }
    public Location getPreSpectateLocation() { return preSpectateLocation; }
    public void setPreSpectateLocation(Location location) { preSpectateLocation = location == null ? null : location.clone(); }
    public GameMode getPreSpectateMode() { return preSpectateMode; }
    public void setPreSpectateMode(GameMode mode) { preSpectateMode = mode; }
    public Player getSpectatingTarget() { return spectatingTarget; }
    public void setSpectatingTarget(Player target) { spectatingTarget = target; }

    // ── Elytra, glide, riptide and firework ──────────────────────────────────────────────────────

    private final Deque<MovementSample> elytraMovements = new ArrayDeque<>();
    private int elytraBoostCount;
    private int elytraConsecutiveBoosts;
    private double elytraDistanceThisFlight;
    private int elytraGroundTouchTicks;
    private int elytraInvalidPitchTicks;
    private volatile long elytraLandingTime;
    private double elytraMomentum;
    private long elytraStartTime;
    private double elytraStartY;
    private int elytraTicksWithoutBoost;
    private float lastElytraPitch;
    private float lastElytraYaw;
    private double lastElytraSpeed;
    private boolean wasElytraEquipped;
    private volatile long lastFireworkBoost;
    private volatile long lastRealFireworkBoost;
    private volatile long lastGlideTime;
    private volatile long lastRiptideTime;
    private volatile boolean serverGliding;
    private volatile long lastServerGlideAt;

    /** One hover violation fewer, not below zero. */
    public void decayElytraHover() { elytraHoverViolations = Math.max(0, elytraHoverViolations - 1); }
    /** One speed violation fewer, not below zero. */
    public void decayElytraSpeed() { elytraSpeedViolations = Math.max(0, elytraSpeedViolations - 1); }
    /** Dive momentum loses a tenth per tick; tiny rests drop to zero. */
    public void decayElytraMomentum() {
        elytraMomentum *= 0.9;
        if (elytraMomentum < 1.0E-4) elytraMomentum = 0.0;
    }
    public void setElytraBoostCount(int count) { elytraBoostCount = count; }
    public void resetElytraConsecutiveBoosts() { elytraConsecutiveBoosts = 0; }
    public void addElytraDistance(double distance) { elytraDistanceThisFlight += distance; }
    public double getElytraDistanceThisFlight() { return elytraDistanceThisFlight; }
    public void setElytraDistanceThisFlight(double distance) { elytraDistanceThisFlight = distance; }
    public int getElytraGroundTouchTicks() { return elytraGroundTouchTicks; }
    public void incrementElytraGroundTouchTicks() { elytraGroundTouchTicks++; }
    public void setElytraGroundTouchTicks(int ticks) { elytraGroundTouchTicks = ticks; }
    public void setElytraInvalidPitchTicks(int ticks) { elytraInvalidPitchTicks = ticks; }
    public long getElytraLandingTime() { return elytraLandingTime; }
    public void setElytraLandingTime(long time) { elytraLandingTime = time; }
    public void addElytraMomentum(double amount) { elytraMomentum += amount; }
    public double getElytraMomentum() { return elytraMomentum; }
    public void setElytraMomentum(double momentum) { elytraMomentum = momentum; }
    public long getElytraStartTime() { return elytraStartTime; }
    public void setElytraStartTime(long time) { elytraStartTime = time; }
    public double getElytraStartY() { return elytraStartY; }
    public void setElytraStartY(double y) { elytraStartY = y; }
    public int getElytraTicksWithoutBoost() { return elytraTicksWithoutBoost; }
    public void incrementElytraTicksWithoutBoost() { elytraTicksWithoutBoost++; }
    public void setElytraTicksWithoutBoost(int ticks) { elytraTicksWithoutBoost = ticks; }
    public float getLastElytraPitch() { return lastElytraPitch; }
    public void setLastElytraPitch(float pitch) { lastElytraPitch = pitch; }
    public float getLastElytraYaw() { return lastElytraYaw; }
    public void setLastElytraYaw(float yaw) { lastElytraYaw = yaw; }
    public void setLastElytraSpeed(double speed) { lastElytraSpeed = speed; }
    public boolean wasElytraEquipped() { return wasElytraEquipped; }
    public void setWasElytraEquipped(boolean equipped) { wasElytraEquipped = equipped; }
    public long getLastGlideTime() { return lastGlideTime; }
    public void setLastGlideTime(long time) { lastGlideTime = time; }
    public long getLastRiptideTime() { return lastRiptideTime; }
    public long getLastFireworkBoost() { return lastFireworkBoost; }
    /** Firework boosts that came while the player was really gliding. */
    public long getLastRealFireworkBoost() { return lastRealFireworkBoost; }

    /** A firework used; it counts as a real boost only while the server has the player gliding. */
    public void setLastFireworkBoost(long time) {
        lastFireworkBoost = time;
        if (serverGliding || player.isGliding()) {
            lastRealFireworkBoost = time;
            elytraBoostCount++;
            elytraConsecutiveBoosts++;
        }
    }

    public synchronized void addElytraMovement(double horizontalSpeed, double dy, float pitch, long time) {
        push(elytraMovements, new MovementSample(horizontalSpeed, dy, pitch, time), 40);
    }

    public synchronized void clearElytraMovements() { elytraMovements.clear(); }

    /** The newest count glide samples, oldest first. */
    public synchronized List<MovementSample> getRecentElytraMovements(int count) {
        return lastN(elytraMovements, count);
    }

    /**
     * The server's own glide state on each movement packet: a glide keeps the last glide time,
     * its end is the elytra landing.
     */
    public void observeServerGlide(boolean gliding, long now) {
        if (gliding) {
            lastServerGlideAt = now;
            lastGlideTime = now;
        } else if (serverGliding) {
            elytraLandingTime = now;
        }
        serverGliding = gliding;
    }

    /** The server has the player gliding, seen within the last second. */
    public boolean isGenuineGliding(long now) {
        return serverGliding && now - lastServerGlideAt <= 1000L;
    }

    /** The server saw the player gliding within windowMs before now. */
    public boolean isGenuineGlideRecent(long now, long windowMs) {
        long at = lastServerGlideAt;
        return at > 0L && now - at <= windowMs;
    }

    // ── Velocity, knockback, explosions and wind charges ─────────────────────────────────────────

    private volatile long lastVelocityTime;
    private volatile long lastRealVelocityTime;
    private volatile long lastExplosionTime;
    private volatile int lastVelocityTick = -NEVER_TICKS;
    private volatile int lastServerVelocityTick = -NEVER_TICKS;
    private volatile int lastWindChargeTick = -NEVER_TICKS;
    private Vector lastServerVelocity;

    public VelocityTracker velocityImpulse() { return velocityImpulse; }
    /** Velocities sent to the player and not yet decayed, oldest first. */
    public Deque<VelocityTransaction> getVelocityQueue() { return velocityQueue.queue(); }
    public long getLastVelocityTime() { return lastVelocityTime; }
    public long getLastExplosionTime() { return lastExplosionTime; }
    /** Tick of the last wind-charge burst (a burst reaches the client as an explosion). */
    public int getLastWindChargeTick() { return lastWindChargeTick; }
    /** Ticks since a velocity was sent or confirmed by the client. */
    public int getTicksSinceVelocity() { return Math.max(0, tickCount.get() - lastVelocityTick); }
    /** Ticks since the server sent the last velocity. */
    public int getTicksSinceServerVelocity() { return Math.max(0, tickCount.get() - lastServerVelocityTick); }

    /** A knockback velocity sent between two ping ids (start and end). */
    public void addVelocityEntry(Vector velocity, int startId, int endId, boolean explosion) {
        if (velocity == null) return;
        velocityQueue.add(velocity, startId, endId, explosion);
        lastVelocityTime = now();
        lastVelocityTick = tickCount.get();
    }

    /** An explosion impulse sent with the ping id that confirms it. */
    public void addExplosionVelocity(Vector velocity, int transactionId) {
        if (velocity == null) return;
        velocityQueue.add(velocity, transactionId, true);
        long now = now();
        lastExplosionTime = now;
        lastVelocityTime = now;
        lastVelocityTick = tickCount.get();
        lastWindChargeTick = tickCount.get();
    }

    /** The velocity the server last sent; one that moves the player counts as real velocity. */
    public void recordServerVelocity(Vector velocity) {
        if (velocity == null) return;
        lastServerVelocity = velocity.clone();
        lastServerVelocityTick = tickCount.get();
        if (velocity.lengthSquared() > 1.0E-4) lastRealVelocityTime = now();
    }

    /** Velocities that cannot move the player: zero-length, non-finite, or a repeat of the last one. */
    public boolean shouldIgnoreMovementVelocity(Vector velocity) {
        if (velocity == null) return true;
        double lengthSq = velocity.lengthSquared();
        if (!Double.isFinite(lengthSq) || lengthSq < 1.0E-6) return true;
        Vector last = lastServerVelocity;
        return last != null && last.equals(velocity) && getTicksSinceServerVelocity() <= 1;
    }

    /** The client confirmed a ping id: matching velocities start to apply. */
    private void confirmVelocity(int id) {
        boolean matched = false;
        for (VelocityTransaction tx : velocityQueue.queue()) {
            if (tx.transactionId == id || tx.startId == id || tx.endId == id) matched = true;
        }
        velocityQueue.confirm(id);
        if (matched) {
            lastVelocityTime = now();
            lastVelocityTick = tickCount.get();
        }
    }

    public boolean hasRealVelocityWithin(long ms) {
        long at = lastRealVelocityTime;
        return at > 0L && now() - at <= ms;
    }

    /** An explosion impulse is still queued. */
    public boolean hasExplosionVelocity() { return velocityQueue.hasExplosion(); }

    /** An explosion impulse is queued or came within 2.5 seconds. */
    public boolean hasRecentExplosionVelocity() {
        return hasExplosionVelocity() || now() - lastExplosionTime < 2500L;
    }

    /**
     * A velocity is pending confirmation, or its confirmed impulse is still decaying (within 3
     * seconds of the velocity).
     */
    public boolean isVelocityExempt() {
        long now = now();
        if (velocityImpulse.hasConfirmedImpulse() && now - lastVelocityTime <= 3000L) return true;
        velocityQueue.cleanup(now, 1000L);
        for (VelocityTransaction tx : velocityQueue.queue()) {
            if (!tx.isAcked()) return true;
        }
        return false;
    }

    /** Knockback within the last 10 ticks, or pending, can push the target out of reach. */
    public boolean isReachVelocityExempt() {
        return isVelocityExempt() || getTicksSinceVelocity() < 10;
    }

    /** Within 40 ticks of a wind-charge burst. */
    public boolean isWindChargeExempt() {
        return tickCount.get() - lastWindChargeTick < 40;
    }

    public boolean wasRecentlyDamagedWithVelocity() {
        return wasRecentlyDamaged() && hasRealVelocityWithin(1500L);
    }

    // ── Combat: attacks, reach, aim, clicks and CPS, criticals, totems, crystals ─────────────────

    /** A position sample for the packet-criticals analysis. */
    private record CritSample(double y, boolean onGround, long time) {
    }

    /** Click delays in milliseconds, read and cleared by the click checks. */
    public final List<Integer> clickSamples = Collections.synchronizedList(new ArrayList<>());
    private final Deque<Long> clickTimes = new ArrayDeque<>();
    private final Deque<Long> clickIntervals = new ArrayDeque<>();
    private final Deque<Long> attackTimes = new ArrayDeque<>();
    private final Deque<Long> attackIntervals = new ArrayDeque<>();
    private final Deque<Double> attackAngles = new ArrayDeque<>();
    private final Deque<Double> reachDistances = new ArrayDeque<>();
    private final Deque<Long> totemTimes = new ArrayDeque<>();
    private final Deque<Long> crystalTimes = new ArrayDeque<>();
    private final Deque<CritSample> critSamples = new ArrayDeque<>();
    private final Deque<Long> critVerdicts = new ArrayDeque<>();
    private final Deque<Long> critSequences = new ArrayDeque<>();
    private volatile long lastAttackTime;
    private volatile long lastAttackPacketTime;
    private final AtomicLong attackSequence = new AtomicLong();
    private final AtomicLong swingPacketCount = new AtomicLong();
    private volatile long lastUseEntityTime;
    private volatile long lastSwingTime;
    private volatile int lastSwingTick = -NEVER_TICKS;
    private volatile int lastTargetId = -1;
    private volatile int pendingAttackTick;
    private volatile long lastTotemPopTime;
    private volatile long lastDamageTime;
    private volatile long lastEnvironmentalDamageTime;
    private volatile long deathAt;
    private volatile RayTracer.ReachResult lastReachVerdict;
    private volatile long lastReachVerdictSequence = -1L;
    private volatile CompensatedEntities.EntitySample lastCompensatedTargetSample;
    private volatile long lastPacketReachJudged;
    private volatile long lastPacketReachCancelled;
    private volatile long lastPacketHitboxJudged;
    private volatile boolean blockingPacketLevel;
    private int blockingTicks;
    private double aimMlEwma;
    private int aimMlSamples;
    private double cachedAimMlScore;
    private int totalCombatHits;
    private int criticalCombatHits;
    private int peakCps;
    private volatile long lastEntityContactAt;
    private long entityContactSampleTime;
    private Location tpAuraAnchorLocation;
    private long tpAuraAnchorTime;
    private double tpAuraX = Double.NaN;
    private double tpAuraY;
    private double tpAuraZ;

    /** Latest attack seen by any path (attack packet, attack timing, combat hit). */
    public long getLastAttackTime() { return lastAttackTime; }
    public long getLastAttackPacketTime() { return lastAttackPacketTime; }

    /** An attack packet: also starts a new attack for the reach verdict cache. */
    public void setLastAttackPacketTime(long time) {
        lastAttackPacketTime = time;
        lastAttackTime = Math.max(lastAttackTime, time);
        attackSequence.incrementAndGet();
    }

    public long getLastUseEntityTime() { return lastUseEntityTime; }
    public void setLastUseEntityTime(long time) { lastUseEntityTime = time; }
    public long getLastSwingTime() { return lastSwingTime; }
    public void setLastSwingTime(long time) { lastSwingTime = time; }
    /** An arm-swing packet; the same swing time as setLastSwingTime. */
    public void setLastSwingPacketTime(long time) { lastSwingTime = time; }
    public int getLastSwingTick() { return lastSwingTick; }
    public void setLastSwingTick(int tick) { lastSwingTick = tick; }
    public int getLastTargetId() { return lastTargetId; }
    public void setLastTargetId(int id) { lastTargetId = id; }
    /** Tick of an attack that came without a swing, 0 when none is pending. */
    public void setPendingAttackTick(int tick) { pendingAttackTick = tick; }
    public long getLastTotemPopTime() { return lastTotemPopTime; }
    public void setLastTotemPopTime(long time) { lastTotemPopTime = time; }
    public boolean isBlockingPacketLevel() { return blockingPacketLevel; }
    public void setBlockingPacketLevel(boolean blocking) { blockingPacketLevel = blocking; }
    public int getBlockingTicks() { return blockingTicks; }
    public void setBlockingTicks(int ticks) { blockingTicks = ticks; }
    /** Blocking with a shield or sword, by the packets or by the server. */
    public boolean isBlocking() { return blockingPacketLevel || player.isBlocking(); }
    public double getAimMlEwma() { return aimMlEwma; }
    public void setAimMlEwma(double value) { aimMlEwma = value; }
    public int getAimMlSamples() { return aimMlSamples; }
    public void incrementAimMlSamples(int count) { aimMlSamples += count; }
    public void setCachedAimMlScore(double score) { cachedAimMlScore = score; }
    public double pushAimSoftSessionScore(double score) { return sensitivity.pushSessionScore(score); }
    public void setLastCompensatedTargetSample(CompensatedEntities.EntitySample sample) { lastCompensatedTargetSample = sample; }
    public long getEntityContactSampleTime() { return entityContactSampleTime; }
    public void setEntityContactSampleTime(long time) { entityContactSampleTime = time; }

    /** The reach verdict of the current attack, null when none was evaluated for it yet. */
    public RayTracer.ReachResult lastReachVerdict() {
        return lastReachVerdictSequence == attackSequence.get() ? lastReachVerdict : null;
    }

    public void setLastReachVerdict(RayTracer.ReachResult verdict) {
        lastReachVerdict = verdict;
        lastReachVerdictSequence = attackSequence.get();
    }

    /** Packet reach judged an attack; cancelled when it was flagged and set back. */
    public void markPacketReachJudged(boolean cancelled) {
        long now = now();
        lastPacketReachJudged = now;
        if (cancelled) lastPacketReachCancelled = now;
    }

    public void markPacketHitboxJudged() { lastPacketHitboxJudged = now(); }

    /** Counts an arm-swing (animation) packet. */
    public void incrementSwingPacketCount() { swingPacketCount.incrementAndGet(); }

    /**
     * 0 to 1: support from the packet combat checks within 10 seconds; 1 when packet reach
     * cancelled a hit, 0.5 when packet reach or hitbox judged the attacks reliably.
     */
    public double getGrimCombatBoost() {
        long now = now();
        if (lastPacketReachCancelled > 0L && now - lastPacketReachCancelled <= 10_000L) return 1.0;
        long judged = Math.max(lastPacketReachJudged, lastPacketHitboxJudged);
        return judged > 0L && now - judged <= 10_000L ? 0.5 : 0.0;
    }

    public synchronized void addReachDistance(double distance) {
        if (Double.isFinite(distance)) push(reachDistances, distance, 20);
    }

    /** An attack at now: returns the attacks within windowMs, this one included. */
    public synchronized int recordAttackPacket(long now, long windowMs) {
        Long previous = attackTimes.peekLast();
        if (previous != null && now >= previous) push(attackIntervals, now - previous, 50);
        push(attackTimes, now, 50);
        lastAttackTime = Math.max(lastAttackTime, now);
        int count = 0;
        for (long time : attackTimes) if (now - time <= windowMs) count++;
        return count;
    }

    /** Intervals between attacks, oldest first. */
    public synchronized List<Long> getAttackDeltas() { return new ArrayList<>(attackIntervals); }
    /** Intervals between attacks, oldest first (the same intervals as getAttackDeltas). */
    public synchronized List<Long> getRecentAttackIntervals() { return new ArrayList<>(attackIntervals); }

    /** The player's own attacks stopped slowing them: none within the last 10 ticks. */
    public boolean isOwnAttackChainExhausted(long now) {
        return now - lastAttackTime >= 10 * TICK_MS;
    }

    public synchronized void addAttackAngle(double angle) { push(attackAngles, angle, 30); }
    public synchronized List<Double> getRecentAttackAngles() { return new ArrayList<>(attackAngles); }

    /** A hit the player landed, critical or not. */
    public synchronized void recordCombatHit(boolean critical) {
        totalCombatHits++;
        if (critical) criticalCombatHits++;
        lastAttackTime = Math.max(lastAttackTime, now());
    }

    public synchronized int getTotalCombatHits() { return totalCombatHits; }

    /** Share of critical hits among the recorded hits. */
    public synchronized double getCriticalRateCombat() {
        return totalCombatHits == 0 ? 0.0 : (double) criticalCombatHits / totalCombatHits;
    }

    /** A click (arm swing); updates the CPS and the peak. */
    public synchronized void addClick() {
        long now = now();
        Long previous = clickTimes.peekLast();
        if (previous != null && now >= previous) push(clickIntervals, now - previous, 100);
        push(clickTimes, now, 100);
        peakCps = Math.max(peakCps, getCPS());
    }

    /** Clicks within the last second. */
    public synchronized int getCPS() {
        long now = now();
        int count = 0;
        for (long time : clickTimes) if (now - time <= 1000L) count++;
        return count;
    }

    /** Clicks within the last second, as the CPS monitor shows it. */
    public int getLiveCps() { return getCPS(); }
    public synchronized int getPeakCps() { return Math.max(peakCps, getCPS()); }
    public synchronized void resetPeakCps() { peakCps = 0; }
    public synchronized List<Long> getClickIntervals() { return new ArrayList<>(clickIntervals); }

    /** A click delay in milliseconds; the newest 50 are kept. */
    public void addClickSample(int delay) {
        synchronized (clickSamples) {
            clickSamples.add(delay);
            while (clickSamples.size() > 50) clickSamples.remove(0);
        }
    }

    /** Mean, variance, skewness and excess kurtosis of the click delays. */
    private double[] clickMoments() {
        List<Integer> samples;
        synchronized (clickSamples) {
            samples = new ArrayList<>(clickSamples);
        }
        int n = samples.size();
        if (n < 2) return new double[] {0.0, 0.0, 0.0, 0.0};
        double mean = 0.0;
        for (int s : samples) mean += s;
        mean /= n;
        double m2 = 0.0;
        double m3 = 0.0;
        double m4 = 0.0;
        for (int s : samples) {
            double d = s - mean;
            m2 += d * d;
            m3 += d * d * d;
            m4 += d * d * d * d;
        }
        m2 /= n;
        m3 /= n;
        m4 /= n;
        if (m2 <= 0.0) return new double[] {mean, 0.0, 0.0, 0.0};
        return new double[] {mean, m2, m3 / Math.pow(m2, 1.5), m4 / (m2 * m2) - 3.0};
    }

    public double getClickVariance() { return clickMoments()[1]; }
    public double getCPSSkewness() { return clickMoments()[2]; }
    public double getCPSKurtosis() { return clickMoments()[3]; }

    public synchronized void addCrystalInteractTimestamp(long time) {
        push(crystalTimes, time, 40);
        while (!crystalTimes.isEmpty() && time - crystalTimes.peekFirst() > 10_000L) crystalTimes.pollFirst();
    }

    /** Crystal interactions of the last 10 seconds, newest first. */
    public synchronized List<Long> getRecentCrystalTimestamps() {
        long now = now();
        while (!crystalTimes.isEmpty() && now - crystalTimes.peekFirst() > 10_000L) crystalTimes.pollFirst();
        List<Long> newestFirst = new ArrayList<>(crystalTimes);
        Collections.reverse(newestFirst);
        return newestFirst;
    }

    /** A totem moved into the hand. */
    public synchronized void recordTotemUsage() { push(totemTimes, now(), 20); }

    /** Intervals between totem uses, oldest first. */
    public synchronized List<Long> getTotemIntervals() {
        List<Long> intervals = new ArrayList<>();
        Long previous = null;
        for (long time : totemTimes) {
            if (previous != null) intervals.add(time - previous);
            previous = time;
        }
        return intervals;
    }

    /** Standard deviation of the totem intervals, 0 with fewer than two. */
    public double getTotemIntervalSD() {
        List<Long> intervals = getTotemIntervals();
        if (intervals.size() < 2) return 0.0;
        double mean = 0.0;
        for (long i : intervals) mean += i;
        mean /= intervals.size();
        double sum = 0.0;
        for (long i : intervals) sum += (i - mean) * (i - mean);
        return Math.sqrt(sum / intervals.size());
    }

    /** Entities touched the player at now (count of them). */
    public void noteEntityContact(long now, int count) {
        if (count > 0) lastEntityContactAt = now;
    }

    public boolean hasRecentEntityContact(long now, long windowMs) {
        long at = lastEntityContactAt;
        return at > 0L && now - at <= windowMs;
    }

    public void addEntityPosition(int entityId, TrackedPosition position) {
        if (position != null) combatTracking.addHistory(entityId, position);
    }

    public TrackedPosition getEntityPosition(int entityId) { return combatTracking.latest(entityId); }
    public List<TrackedPosition> getEntityPositionHistory(int entityId) { return combatTracking.history(entityId); }
    public void updateEntityPosition(int entityId, double x, double y, double z) { combatTracking.update(entityId, x, y, z); }

    public void updateEntityPosition(int entityId, double x, double y, double z, float yaw, float pitch) {
        combatTracking.update(entityId, x, y, z, yaw, pitch);
    }

    public void markEntityRemoved(int entityId) { combatTracking.markRemoved(entityId); }

    /** Recent positions of the player for the ray tracer, newest first. */
    public List<CombatSample> getPacketCombatHistory() { return movementHistory.combatHistoryList(); }
    public void clearPacketCombatHistory() { movementHistory.clearCombatHistory(); }

    public long getLastDamageTime() {
        refreshDamageTimes(now());
        return lastDamageTime;
    }

    public void setLastDamageTime(long time) { lastDamageTime = time; }

    public long getLastEnvironmentalDamageTime() {
        refreshDamageTimes(now());
        return lastEnvironmentalDamageTime;
    }

    /** Damage within the last second. */
    public boolean wasRecentlyDamaged() {
        long now = now();
        refreshDamageTimes(now);
        return now - lastDamageTime < 1000L;
    }

    /**
     * Reads a fresh hit from the server's damage immunity ticks (set to the maximum when the
     * player is hurt, then counted down), and whether an entity or the environment caused it.
     */
    private void refreshDamageTimes(long now) {
        int max = player.getMaximumNoDamageTicks();
        int left = player.getNoDamageTicks();
        if (max <= 0 || left <= max / 2) return;
        long hurtAt = now - (long) (max - left) * TICK_MS;
        if (hurtAt > lastDamageTime) lastDamageTime = hurtAt;
        EntityDamageEvent cause = player.getLastDamageCause();
        if (cause != null && !(cause instanceof EntityDamageByEntityEvent) && hurtAt > lastEnvironmentalDamageTime) {
            lastEnvironmentalDamageTime = hurtAt;
        }
    }

    /** True while the player is dead; the first call after death starts the death clock. */
    public boolean isInDeathWindow() {
        boolean dead = player.isDead() || player.getHealth() <= 0.0;
        if (!dead) {
            deathAt = 0L;
            return false;
        }
        if (deathAt == 0L) deathAt = now();
        return true;
    }

    /** Milliseconds since the death clock started, -1 while alive. */
    public long getTimeSinceDeath() {
        long at = deathAt;
        return at == 0L ? -1L : now() - at;
    }

    /** Position or status sample of a movement packet for the criticals analysis. */
    public synchronized void recordPacketCritSample(double y, boolean onGround, long now) {
        push(critSamples, new CritSample(y, onGround, now), 24);
    }

    /** A movement packet without position: the server's y with the packet's ground flag. */
    public synchronized void recordPacketCritStatusSample(double y, boolean onGround, long now) {
        push(critSamples, new CritSample(y, onGround, now), 24);
    }

    /**
     * Airborne samples within windowMs before now that sit a small step (up to 0.2) above the last
     * ground sample before them; -1 when a real jump (0.3 or more) lies in the window.
     */
    private int critOffsets(long now, long windowMs) {
        double groundY = Double.NaN;
        int offsets = 0;
        for (CritSample sample : critSamples) {
            boolean inWindow = now - sample.time() <= windowMs && sample.time() <= now;
            if (sample.onGround()) {
                groundY = sample.y();
                continue;
            }
            if (!inWindow || Double.isNaN(groundY)) continue;
            double rise = sample.y() - groundY;
            if (rise >= 0.3) return -1;
            if (rise > 1.0E-4 && rise <= 0.2) offsets++;
        }
        return offsets;
    }

    /** Small airborne y-offsets from the ground within the 250 ms before an attack (packet crits). */
    public synchronized boolean matchesPacketCriticalsSignature(long now) {
        return critOffsets(now, 250L) >= 1;
    }

    /** Two or more y-offsets within 100 ms, or offsets again after two crit verdicts in 3 seconds. */
    public synchronized boolean matchesStrongPacketCriticalsSignature(long now) {
        if (critOffsets(now, 100L) >= 2) return true;
        int verdicts = 0;
        for (long time : critVerdicts) if (now - time <= 3000L) verdicts++;
        return verdicts >= 2 && critOffsets(now, 250L) >= 1;
    }

    /** Length of the y-offset sequence within 500 ms before now (0 for none or a real jump). */
    public synchronized int analyzePacketCritSequence(long now) {
        return Math.max(0, critOffsets(now, 500L));
    }

    /** Keeps the time of each attack the crit signature matched. */
    public synchronized void recordPacketCritVerdict(long now, boolean signature) {
        if (signature) push(critVerdicts, now, 20);
    }

    /** Keeps the time of each attack that had a crit offset sequence. */
    public synchronized void recordPacketCritSequence(long now, int length) {
        if (length > 0) push(critSequences, now, 20);
    }

    /** An attack from origin at now: anchors the teleport-aura watch. */
    public synchronized void markTpAuraAttack(Location origin, long now) {
        if (origin == null) return;
        tpAuraAnchorLocation = origin.clone();
        tpAuraAnchorTime = now;
        tpAuraX = origin.getX();
        tpAuraY = origin.getY();
        tpAuraZ = origin.getZ();
    }

    /** Distance from the previous position to this one, 0 for the first; moves the cursor on. */
    public synchronized double advanceTpAuraStep(double x, double y, double z) {
        double step = Double.isNaN(tpAuraX) ? 0.0 : Math.sqrt(distanceSq(x, y, z, tpAuraX, tpAuraY, tpAuraZ));
        tpAuraX = x;
        tpAuraY = y;
        tpAuraZ = z;
        return step;
    }

    public synchronized Location getTpAuraAnchorLocation() {
        return tpAuraAnchorLocation == null ? null : tpAuraAnchorLocation.clone();
    }

    public synchronized long getTpAuraAnchorTime() { return tpAuraAnchorTime; }

    /**
     * The position lies farther from the attack anchor than sprint-jumping covers in the time
     * since the attack (0.7 blocks a tick, plus one block).
     */
    public synchronized boolean isTpAuraSuspicious(Location current) {
        Location anchor = tpAuraAnchorLocation;
        if (anchor == null || current == null || !LocationWorlds.sameWorld(anchor, current)) return false;
        long ticks = Math.max(0L, now() - tpAuraAnchorTime) / TICK_MS + 1L;
        double reachable = 0.7 * ticks + 1.0;
        return anchor.distanceSquared(current) > reachable * reachable;
    }

    // ── Rotation, sensitivity and look samples ───────────────────────────────────────────────────

    private final Deque<RotationSample> rotationHistory = new ArrayDeque<>();
    private final Deque<Float> yawOffsetsToTarget = new ArrayDeque<>();
    private final Deque<Float> pitchOffsetsToTarget = new ArrayDeque<>();
    private final double[] yawMotionHistory = new double[3];
    private final int[] keystateHistory = new int[3];
    private final Deque<float[]> placeCursors = new ArrayDeque<>();
    private int lookSamplesSinceSolve;
    private float lastFlyingYaw;
    private float lastFlyingPitch;
    private boolean lastFlyingHasRotation;
    private boolean packetRotation;
    private float packetRotationYaw;
    private float packetRotationPitch;
    private boolean rotationResetPending;
    private float rotationResetBaselineYaw;
    private long rotationResetSince;
    private int rotationResetTargetId;
    private int fixedCursorStreak;

    private static float wrapDegrees(float angle) {
        float wrapped = angle % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }

    /**
     * A look (rotation) of the client: the rotation history, the yaw and pitch deltas for the
     * sensitivity estimate, and the aim offsets to the current target while in combat.
     */
    public synchronized void recordLookSample(float yaw, float pitch, long now) {
        RotationSample previous = rotationHistory.peekLast();
        push(rotationHistory, new RotationSample(yaw, pitch, now), 100);
        if (previous != null) {
            float yawDelta = Math.abs(wrapDegrees(yaw - previous.yaw()));
            float pitchDelta = Math.abs(pitch - previous.pitch());
            sensitivity.addDeltas(yawDelta, pitchDelta);
            if (++lookSamplesSinceSolve >= 10 && sensitivity.yawSampleCount() >= 8) {
                lookSamplesSinceSolve = 0;
                SensitivitySolver.SensitivityResult result = sensitivity.solveYaw();
                if (result != null && result.resolved) {
                    sensitivity.setSensitivityStep(result.step);
                    sensitivity.setSensitivity((float) result.sensitivity);
                }
            }
        }
        recordAimOffset(yaw, pitch, now);
    }

    /** Angle from the player's eyes to the last attacked entity, kept while attacks are recent. */
    private void recordAimOffset(float yaw, float pitch, long now) {
        if (now - lastAttackTime > 3000L) return;
        TrackedPosition target = combatTracking.latest(lastTargetId);
        Location eye = lastRawMovementPacketLocation;
        if (target == null || eye == null) return;
        double dx = target.getX() - eye.getX();
        double dy = target.getY() + 0.9 - (eye.getY() + 1.62);
        double dz = target.getZ() - eye.getZ();
        double horizontal = Math.hypot(dx, dz);
        if (horizontal < 1.0E-3) return;
        float targetYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float targetPitch = (float) -Math.toDegrees(Math.atan2(dy, horizontal));
        push(yawOffsetsToTarget, wrapDegrees(targetYaw - yaw), 40);
        push(pitchOffsetsToTarget, targetPitch - pitch, 40);
    }

    public synchronized RotationSample getLastRotation() { return rotationHistory.peekLast(); }
    /** Recent looks, oldest first (a copy). */
    public synchronized Deque<RotationSample> getRotationHistory() { return new ArrayDeque<>(rotationHistory); }
    /** Yaw offsets between the look and the direction to the target, oldest first. */
    public synchronized List<Float> getRecentYawOffsetsToTarget() { return new ArrayList<>(yawOffsetsToTarget); }
    public synchronized List<Float> getRecentPitchOffsetsToTarget() { return new ArrayList<>(pitchOffsetsToTarget); }
    /** Absolute yaw deltas, newest first (up to 60). */
    public List<Float> getAllYawDeltas() { return sensitivity.allYaw(); }
    public List<Float> getYawDeltas() { return sensitivity.allYaw(); }
    public List<Float> getRecentYawDeltas(int count) { return sensitivity.recentYaw(count); }
    /** Absolute pitch deltas, newest first (up to 20). */
    public List<Float> getPitchDeltas() { return sensitivity.recentPitch(); }
    /** Absolute pitch deltas paired with the yaw deltas, newest first. */
    public List<Float> getAlignedPitchDeltas() { return sensitivity.recentAlignedPitch(60); }
    /** Yaw step of the player's mouse sensitivity, 0 until it is resolved. */
    public double getSensitivityStep() { return sensitivity.sensitivityStep(); }

    public float getLastFlyingYaw() { return lastFlyingYaw; }
    public void setLastFlyingYaw(float yaw) { lastFlyingYaw = yaw; }
    public float getLastFlyingPitch() { return lastFlyingPitch; }
    public void setLastFlyingPitch(float pitch) { lastFlyingPitch = pitch; }
    public void setLastFlyingHasRotation(boolean hasRotation) { lastFlyingHasRotation = hasRotation; }

    public synchronized void recordPacketRotation(float yaw, float pitch) {
        packetRotation = true;
        packetRotationYaw = yaw;
        packetRotationPitch = pitch;
    }

    public synchronized boolean hasPacketRotation() { return packetRotation; }
    public synchronized float getPacketRotationYaw() { return packetRotationYaw; }
    public synchronized float getPacketRotationPitch() { return packetRotationPitch; }
    public synchronized void clearPacketRotation() { packetRotation = false; }

    /** Watches for a yaw snap back to baselineYaw after an attack on targetId. */
    public synchronized void armRotationReset(float baselineYaw, long now, int targetId) {
        rotationResetPending = true;
        rotationResetBaselineYaw = baselineYaw;
        rotationResetSince = now;
        rotationResetTargetId = targetId;
    }

    public synchronized void clearRotationReset() { rotationResetPending = false; }
    public synchronized boolean isRotationResetPending() { return rotationResetPending; }
    public synchronized float getRotationResetBaselineYaw() { return rotationResetBaselineYaw; }
    public synchronized long getRotationResetSince() { return rotationResetSince; }
    public synchronized int getRotationResetTargetId() { return rotationResetTargetId; }

    /**
     * One tick's yaw motion with the declared movement keys (bits forward 1, backward 2, left 4,
     * right 8); index 2 is the newest of the three kept.
     */
    public synchronized void updateKeystateSnapHistory(float yawMotion, boolean forward, boolean backward,
                                                      boolean left, boolean right) {
        yawMotionHistory[0] = yawMotionHistory[1];
        yawMotionHistory[1] = yawMotionHistory[2];
        yawMotionHistory[2] = yawMotion;
        keystateHistory[0] = keystateHistory[1];
        keystateHistory[1] = keystateHistory[2];
        keystateHistory[2] = (forward ? 1 : 0) | (backward ? 2 : 0) | (left ? 4 : 0) | (right ? 8 : 0);
    }

    public synchronized double[] getYawMotionHistory() { return yawMotionHistory.clone(); }
    public synchronized int[] getKeystateHistory() { return keystateHistory.clone(); }

    /** Cursor position of a block placement; the same cursor as the last one extends the streak. */
    public synchronized void recordPlaceCursor(float x, float y, float z) {
        float[] last = placeCursors.peekLast();
        if (last != null && Math.abs(last[0] - x) < 1.0E-4F && Math.abs(last[1] - y) < 1.0E-4F
                && Math.abs(last[2] - z) < 1.0E-4F) {
            fixedCursorStreak++;
        } else {
            fixedCursorStreak = 0;
        }
        push(placeCursors, new float[] {x, y, z}, 20);
    }

    public synchronized int getFixedCursorStreak() { return fixedCursorStreak; }
    public synchronized void resetFixedCursorStreak() { fixedCursorStreak = 0; }

    /**
     * The last 12 placements used only the block centre or edges (cursor values 0, 0.5 or 1),
     * which a mouse hardly ever hits.
     */
    public synchronized boolean hasRoboticPlaceCursorPattern() {
        if (placeCursors.size() < 12) return false;
        int checked = 0;
        Iterator<float[]> it = placeCursors.descendingIterator();
        while (it.hasNext() && checked < 12) {
            float[] cursor = it.next();
            for (float value : cursor) {
                if (!isGridValue(value)) return false;
            }
            checked++;
        }
        return true;
    }

    private static boolean isGridValue(float value) {
        return Math.abs(value) < 1.0E-4F || Math.abs(value - 0.5F) < 1.0E-4F || Math.abs(value - 1.0F) < 1.0E-4F;
    }

    // ── Timer, transactions, ping, tick timing and lag ───────────────────────────────────────────

    private final Map<Integer, Long> transactionSentAt = new ConcurrentHashMap<>();
    private final Deque<Integer> pingSamples = new ArrayDeque<>();
    private final Deque<Long> packetTimestamps = new ArrayDeque<>();
    private final Deque<Double> tickDurations = new ArrayDeque<>();
    private final Deque<Double> timerSamples = new ArrayDeque<>();
    private final Deque<Long> timerDeltas = new ArrayDeque<>();
    private volatile long lastMovePacketTime;
    private volatile long lastPacketTime;
    private volatile int movePackets;
    private volatile long lastTransactionId;
    private volatile int transactionPing;
    private volatile long transactionPingAt;
    private volatile int rawTransactionPing;
    private volatile long lagSpikeUntil;
    private volatile long postIdleResumeUntil;
    private long lastTickDurationAt;
    private float packetTimerAccumulator;
    private double timerScore;
    private double timerBurstDebt;
    private double timerAccelerationScore;
    private double timerDrift;
    private int timerSubtleCount;

    public long getLastMovePacketTime() { return lastMovePacketTime; }
    public void setLastMovePacketTime(long time) { lastMovePacketTime = time; }
    public long getLastPacketTime() { return lastPacketTime; }
    public void setLastPacketTime(long time) { lastPacketTime = time; }
    public int getMovePackets() { return movePackets; }
    public void setMovePackets(int count) { movePackets = count; }
    /** Id of the last transaction (ping, teleport or window confirmation) the client confirmed. */
    public long getLastTransactionId() { return lastTransactionId; }
    public int getTransactionPing() { return transactionPing; }
    public int getRawTransactionPing() { return rawTransactionPing; }

    /** Round trip of the last confirmed transaction ping; also a sample of the ping spread. */
    public synchronized void setTransactionPing(int ping) {
        transactionPing = ping;
        transactionPingAt = now();
        push(pingSamples, ping, 20);
    }

    /** The transaction round trip when one was measured within 10 seconds, else the server's ping. */
    public int getPing() {
        if (transactionPingAt > 0L && now() - transactionPingAt <= 10_000L) return transactionPing;
        return Math.max(0, player.getPing());
    }

    /** Spread (standard deviation, ms) of the recent transaction round trips. */
    public synchronized double getPingVariance() {
        int n = pingSamples.size();
        if (n < 2) return 0.0;
        double mean = 0.0;
        for (int p : pingSamples) mean += p;
        mean /= n;
        double sum = 0.0;
        for (int p : pingSamples) sum += (p - mean) * (p - mean);
        return Math.sqrt(sum / n);
    }

    /** A transaction (ping) id was sent to the client. */
    public void recordTransactionSent(int id) {
        long now = now();
        transactionSentAt.put(id, now);
        if (transactionSentAt.size() > 256) transactionSentAt.values().removeIf(sent -> now - sent > 30_000L);
    }

    /** The client answered a transaction id: its raw round trip. */
    public void recordTransactionAck(int id) {
        acknowledgeSent(id);
    }

    /**
     * A confirmation from the client (pong, teleport or window): velocities and teleports waiting
     * on it apply.
     */
    public void confirmTransaction(int id) {
        acknowledgeSent(id);
        confirmVelocity(id);
        teleportQueue.confirm(id);
    }

    /** A sent transaction id came back: the raw round trip and the last confirmed id (ids rise). */
    private synchronized void acknowledgeSent(int id) {
        Long sent = transactionSentAt.remove(id);
        if (sent == null) return;
        rawTransactionPing = (int) Math.max(0L, now() - sent);
        if (id > lastTransactionId) lastTransactionId = id;
    }

    /** Transactions answered far later than keep-alives: the client holds them back. */
    public boolean isPingSpoofing() {
        int raw = rawTransactionPing;
        return raw >= 250 && raw - player.getPing() > 150;
    }

    /** Lag spiking, a wide ping spread, or a transaction unanswered for over a second. */
    public boolean isConnectionUnstable() {
        if (isLagSpiking() || getPingVariance() > 50.0) return true;
        long now = now();
        for (long sent : transactionSentAt.values()) {
            if (now - sent > 1000L && now - sent < 30_000L) return true;
        }
        return false;
    }

    /**
     * Called on a movement packet before its time is stored: a gap of more than 4 ticks since the
     * previous one starts a lag spike lasting a second plus the gap (at most 2 s more).
     */
    public void updateLagSpike() {
        long last = lastMovePacketTime;
        if (last <= 0L) return;
        long now = now();
        long gap = now - last;
        if (gap > 4 * TICK_MS) lagSpikeUntil = Math.max(lagSpikeUntil, now + 1000L + Math.min(gap, 2000L));
    }

    public boolean isLagSpiking() { return now() < lagSpikeUntil; }

    /** The player acts again after a long idle: timing is unreliable for 3 seconds. */
    public void resumeFromIdleActivity() {
        long now = now();
        postIdleResumeUntil = now + 3000L;
        lagSpikeUntil = Math.max(lagSpikeUntil, now + 1000L);
        resetTimerTracking();
    }

    public boolean isInPostIdleResume() { return now() < postIdleResumeUntil; }

    /** Locations the player had about ping milliseconds ago (for lag compensation). */
    public synchronized List<Location> getHistoryForPing(int ping) { return locationHistory.getHistoryForPing(ping); }

    /** Time of a movement tick: the gap to the previous one becomes a tick duration. */
    public synchronized void recordTickDuration(long time) {
        if (lastTickDurationAt > 0L && time >= lastTickDurationAt) {
            push(tickDurations, (double) (time - lastTickDurationAt), 40);
        }
        lastTickDurationAt = time;
    }

    public synchronized double[] getTickDurationHistory() {
        double[] history = new double[tickDurations.size()];
        int i = 0;
        for (double d : tickDurations) history[i++] = d;
        return history;
    }

    /** Time of a movement packet for the packet-rate checks; the newest 40 are kept. */
    public synchronized void addPacketTimestamp(long time) { push(packetTimestamps, time, 40); }
    public synchronized Queue<Long> getPacketTimestamps() { return new ArrayDeque<>(packetTimestamps); }

    /** Gaps between the kept movement packet times, oldest first. */
    public synchronized List<Long> getPacketIntervals() {
        List<Long> intervals = new ArrayList<>();
        Long previous = null;
        for (long time : packetTimestamps) {
            if (previous != null) intervals.add(time - previous);
            previous = time;
        }
        return intervals;
    }

    public synchronized void setPacketTimerAccumulator(float value) { packetTimerAccumulator = value; }

    /** Starts the packet timing window over. */
    public synchronized void resetTimerPacketWindow() {
        packetTimerAccumulator = 0.0F;
        packetTimestamps.clear();
    }

    /**
     * A movement interval (ms) with the movement rate it gives: the rate and delta samples, the
     * balance (50 ms minus the interval, summed), the burst debt and the acceleration score.
     */
    public synchronized void recordTimerMovement(double rate, long delta) {
        push(timerSamples, rate, 60);
        push(timerDeltas, delta, 60);
        double ahead = TICK_MS - delta;
        timerScore = Math.max(-200.0, Math.min(1000.0, timerScore + ahead));
        timerBurstDebt = Math.max(0.0, timerBurstDebt + ahead);
        double speedUp = delta > 0 ? ((double) TICK_MS / delta - 1.0) * 100.0 : 0.0;
        timerAccelerationScore = timerAccelerationScore * 0.9 + speedUp * 0.1;
    }

    public synchronized List<Double> getTimerSamples() { return new ArrayList<>(timerSamples); }
    public synchronized List<Long> getTimerDeltas() { return new ArrayList<>(timerDeltas); }
    public synchronized double getTimerScore() { return timerScore; }
    public synchronized void addTimerScore(double amount) { timerScore = Math.max(-200.0, timerScore + amount); }
    public synchronized double getTimerBurstDebt() { return timerBurstDebt; }
    public synchronized void addTimerBurstDebt(double amount) { timerBurstDebt = Math.max(0.0, timerBurstDebt + amount); }
    public synchronized double getTimerAccelerationScore() { return timerAccelerationScore; }

    /** After a timer flag: the time the client gained is taken back. */
    public synchronized void compensateTimer() {
        timerScore = 0.0;
        timerBurstDebt = 0.0;
        timerDrift = 0.0;
    }

    /** Adds an interval to the drift (time the client ran ahead, never below 0) and returns it. */
    public synchronized double recordTimerDrift(long interval) {
        timerDrift = Math.max(0.0, timerDrift + (TICK_MS - interval));
        return timerDrift;
    }

    public synchronized void resetTimerDrift() { timerDrift = 0.0; }
    public synchronized void scaleTimerDrift(double factor) { timerDrift *= factor; }
    public synchronized int getTimerSubtleCount() { return timerSubtleCount; }
    public synchronized void incrementTimerSubtleCount() { timerSubtleCount++; }
    public synchronized void resetTimerSubtleCount() { timerSubtleCount = 0; }
    public synchronized void decayTimerSubtleCount() { timerSubtleCount = Math.max(0, timerSubtleCount - 1); }

    /** Forgets all timer state: samples, balance, debt, acceleration, drift and the subtle count. */
    public synchronized void resetTimerTracking() {
        timerSamples.clear();
        timerDeltas.clear();
        timerScore = 0.0;
        timerBurstDebt = 0.0;
        timerAccelerationScore = 0.0;
        timerDrift = 0.0;
        timerSubtleCount = 0;
    }

    // ── Blocks: mining, digging, placing, x-ray, scaffold ────────────────────────────────────────

    /** One mined block. */
    private record MinedBlock(Material type, boolean hidden, long time) {
    }

    private final Deque<MinedBlock> minedBlocks = new ArrayDeque<>();
    private final Deque<Double> miningAngles = new ArrayDeque<>();
    private final Deque<Vector> breakDirections = new ArrayDeque<>();
    private int totalBlocksMined;
    private int hiddenOresFound;
    private volatile boolean digging;
    private volatile long diggingSince;
    private volatile long lastBlockBreak;
    private volatile long lastBlockPlace;
    private volatile Location lastBlockLocation;
    private Material lastBlockType;
    private int scaffoldConsecutive;
    private long lastBlockInteractionTime;
    private Location lastDigBlock;
    private long lastToolTime;
    private int pendingPlaceTick;
    private int digSamples;
    private double digPrevX;
    private double digPrevY;
    private double digPrevZ;
    private double digLastX;
    private double digLastY;
    private double digLastZ;

    private static boolean isOre(Material type) {
        String name = type == null ? "" : type.name();
        return name.endsWith("_ORE") || name.equals("ANCIENT_DEBRIS");
    }

    /** A mined block; hidden marks an ore that touched no air. */
    public synchronized void addMinedBlock(Material type, boolean hidden) {
        push(minedBlocks, new MinedBlock(type, hidden, now()), 500);
        totalBlocksMined++;
        if (hidden) hiddenOresFound++;
    }

    public synchronized int getTotalBlocksMined() { return totalBlocksMined; }
    public synchronized int getHiddenOresFound() { return hiddenOresFound; }

    /** Share of ores among the recently mined blocks (up to 500). */
    public synchronized double getXrayRatio() {
        if (minedBlocks.isEmpty()) return 0.0;
        int ores = 0;
        for (MinedBlock block : minedBlocks) if (isOre(block.type())) ores++;
        return (double) ores / minedBlocks.size();
    }

    /** Diamond ores mined within windowMs. */
    public synchronized int getDiamondsMinedInLastWindow(long windowMs) {
        long now = now();
        int count = 0;
        for (MinedBlock block : minedBlocks) {
            boolean diamond = block.type() != null && block.type().name().endsWith("DIAMOND_ORE");
            if (diamond && now - block.time() <= windowMs) count++;
        }
        return count;
    }

    public synchronized void addBreakDirection(Vector direction) {
        if (direction != null) push(breakDirections, direction.clone(), 30);
    }

    public synchronized void addMiningAngle(double angle) { push(miningAngles, angle, 30); }
    public synchronized List<Double> getMiningAngles() { return new ArrayList<>(miningAngles); }

    /** Digging started. */
    public void updateDigging() {
        digging = true;
        diggingSince = now();
    }

    public void stopDigging() { digging = false; }

    /** Digging that started within the last 10 seconds and has not stopped. */
    public boolean isDigging() { return digging && now() - diggingSince < 10_000L; }

    /** A dig packet: the time of the last block break. */
    public void updateBlockBreak() { lastBlockBreak = now(); }
    public long getLastBlockBreak() { return lastBlockBreak; }
    public boolean wasBlockBrokenRecently() { return now() - lastBlockBreak < 1000L; }

    /**
     * A block placement at location: the last place time and block, and the run of placements
     * each under the feet and next to the previous one within a second.
     */
    public synchronized void updateBlockPlace(Location location, Material type) {
        if (location == null) return;
        long now = now();
        Location previous = lastBlockLocation;
        Location feet = lastRawMovementPacketLocation;
        boolean underFeet = feet != null && location.getBlockY() < feet.getY();
        boolean adjacent = previous != null && LocationWorlds.sameWorld(previous, location)
                && previous.distanceSquared(location) <= 2.25;
        scaffoldConsecutive = underFeet && adjacent && now - lastBlockPlace <= 1000L ? scaffoldConsecutive + 1 : 1;
        lastBlockPlace = now;
        lastBlockLocation = location.clone();
        lastBlockType = type;
    }

    public long getLastBlockPlace() { return lastBlockPlace; }
    public Location getLastBlockLocation() {
        Location location = lastBlockLocation;
        return location == null ? null : location.clone();
    }
    public boolean wasBlockPlacedRecently() { return now() - lastBlockPlace < 1000L; }
    public synchronized int getScaffoldConsecutive() { return scaffoldConsecutive; }
    public void setLastBlockInteractionTime(long time) { lastBlockInteractionTime = time; }
    public Location getLastDigBlock() { return lastDigBlock; }
    public void setLastDigBlock(Location location) { lastDigBlock = location == null ? null : location.clone(); }
    public long getLastToolTime() { return lastToolTime; }
    public void setLastToolTime(long time) { lastToolTime = time; }
    public int getPendingPlaceTick() { return pendingPlaceTick; }
    public void setPendingPlaceTick(int tick) { pendingPlaceTick = tick; }

    /** A position of the player for the dig-reach path: the last two are kept. */
    public synchronized void recordDigPosition(double x, double y, double z) {
        if (digSamples == 0) {
            digPrevX = x;
            digPrevY = y;
            digPrevZ = z;
        } else {
            digPrevX = digLastX;
            digPrevY = digLastY;
            digPrevZ = digLastZ;
        }
        digLastX = x;
        digLastY = y;
        digLastZ = z;
        digSamples++;
    }

    public synchronized void resetDigPosition() { digSamples = 0; }
    public synchronized int getDigSamples() { return digSamples; }
    public synchronized double getDigPrevX() { return digPrevX; }
    public synchronized double getDigPrevY() { return digPrevY; }
    public synchronized double getDigPrevZ() { return digPrevZ; }
    public synchronized double getDigLastX() { return digLastX; }
    public synchronized double getDigLastY() { return digLastY; }
    public synchronized double getDigLastZ() { return digLastZ; }

    // ── Inventory, items and eating ──────────────────────────────────────────────────────────────

    private volatile boolean inventoryOpen;
    private volatile long lastInventoryOpenTime;
    private volatile int inventoryOpenTick = -NEVER_TICKS;
    private volatile long lastInventoryClearTime;
    private volatile long lastInventoryClickTime;
    private long lastContainerClickTime;
    private int invWalkMoveTicks;
    private double invWalkMoveH;
    private long invWalkMoveAt;
    private long eatStartTime;
    private long lastEatTime;
    private long lastSoupTime;
    private long lastItemSwitch;
    private volatile long lastUseItemTime;
    private volatile boolean usingItem;
    private volatile int usingItemTicks;
    private volatile long lastLevitationEffectTime;

    public ClickTracker getContainerClickTracker() { return containerClickTracker; }
    public boolean isInventoryOpen() { return inventoryOpen; }

    /** Opening keeps the open time and tick; closing keeps the time the view was cleared. */
    public void setInventoryOpen(boolean open) {
        if (open && !inventoryOpen) {
            lastInventoryOpenTime = now();
            inventoryOpenTick = tickCount.get();
        } else if (!open && inventoryOpen) {
            lastInventoryClearTime = now();
        }
        inventoryOpen = open;
    }

    public long getLastInventoryOpenTime() { return lastInventoryOpenTime; }
    /** Time the player's inventory view was last closed (cleared). */
    public long getLastInventoryClearTime() { return lastInventoryClearTime; }
    /** Client ticks since the inventory was last opened. */
    public int getTicksSinceInventoryOpen() { return Math.max(0, tickCount.get() - inventoryOpenTick); }
    public long getLastInventoryClickTime() { return lastInventoryClickTime; }
    public void setLastInventoryClickTime(long time) { lastInventoryClickTime = time; }
    public long getLastContainerClickTime() { return lastContainerClickTime; }
    public void setLastContainerClickTime(long time) { lastContainerClickTime = time; }

    /** A horizontal step while the inventory is open; small steps or a closed inventory end the run. */
    public synchronized void trackInvWalkStep(double distance, long now) {
        if (!inventoryOpen || distance < 0.05) {
            invWalkMoveTicks = 0;
            return;
        }
        invWalkMoveTicks++;
        invWalkMoveH = distance;
        invWalkMoveAt = now;
    }

    public synchronized void resetInvWalkMovement() {
        invWalkMoveTicks = 0;
        invWalkMoveH = 0.0;
    }

    public synchronized int getInvWalkMoveTicks() { return invWalkMoveTicks; }
    public synchronized double getInvWalkMoveH() { return invWalkMoveH; }
    public synchronized long getInvWalkMoveAt() { return invWalkMoveAt; }
    public long getEatStartTime() { return eatStartTime; }
    public void setEatStartTime(long time) { eatStartTime = time; }
    public long getLastEatTime() { return lastEatTime; }
    public void setLastEatTime(long time) { lastEatTime = time; }
    public long getLastSoupTime() { return lastSoupTime; }
    public void setLastSoupTime(long time) { lastSoupTime = time; }
    public long getLastItemSwitch() { return lastItemSwitch; }
    public void setLastItemSwitch(long time) { lastItemSwitch = time; }
    public long getLastUseItemTime() { return lastUseItemTime; }
    public void setLastUseItemTime(long time) { lastUseItemTime = time; }
    /** The same item-use time as getLastUseItemTime. */
    public long getLastItemUseTime() { return lastUseItemTime; }
    public boolean isUsingItem() { return usingItem; }
    public void setUsingItem(boolean using) { usingItem = using; }
    public int getUsingItemTicks() { return usingItemTicks; }
    public void setUsingItemTicks(int ticks) { usingItemTicks = ticks; }
    public long getLastLevitationEffectTime() { return lastLevitationEffectTime; }

    /** The player had levitation at time. */
    public void markLevitationEffect(long time) {
        if (time > lastLevitationEffectTime) lastLevitationEffectTime = time;
    }
}
