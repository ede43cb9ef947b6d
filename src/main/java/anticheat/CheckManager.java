package anticheat;

import com.alpha.ghostac.Main;
import com.alpha.ghostac.engine.check.impl.combat.AimPhysicsCheck;
import com.alpha.ghostac.engine.check.impl.combat.HitboxPacketCheck;
import com.alpha.ghostac.engine.check.impl.combat.ReachPacketCheck;
import com.alpha.ghostac.engine.check.impl.movement.NoFallElytraSpoofCheck;
import com.alpha.ghostac.engine.check.impl.movement.SpeedSimCheck;
import com.alpha.ghostac.engine.check.impl.movement.SpiderSimCheck;
import com.alpha.ghostac.engine.check.impl.packet.BadPacketsAdapter;
import com.alpha.ghostac.engine.check.impl.packet.FastPlacePacketCheck;
import com.alpha.ghostac.engine.check.impl.packet.PacketOrderAdapter;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import org.bukkit.Location;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Registers checks and dispatches them to the packet, post-prediction, rotation, place and break pipelines.
 */
public final class CheckManager {
    private final PlayerData data;
    private final List<RegisteredCheck> packetChecks = new ArrayList<>();
    private final List<RegisteredCheck> postPredictionChecks = new ArrayList<>();
    private final List<RegisteredCheck> rotationChecks = new ArrayList<>();
    private final List<RegisteredCheck> placeChecks = new ArrayList<>();
    private final List<RegisteredCheck> breakChecks = new ArrayList<>();

    private static final class RegisteredCheck {
        final Check check;
        final String name;
        final String lowerName;
        final boolean flyGuard;
        final String cacheKey;

        RegisteredCheck(Check check) {
            this.check = check;
            final String checkName = check == null ? null : check.name();
            final String category = check == null ? null : check.category();
            this.name = checkName;
            this.lowerName = checkName == null ? "" : checkName.toLowerCase(Locale.ROOT);
            this.flyGuard = lowerName.equals("fly") || lowerName.equals("nofall") || lowerName.equals("nofall_sim");
            this.cacheKey = ConfigManager.enabledCacheKey(category, checkName);
        }
    }

    public CheckManager(PlayerData data) {
        this.data = data;
    }

    public void registerDefaults() {
        // Post-prediction checks.
        registerPostPrediction(new FlightCheck2(data));

        registerPostPrediction(new GroundSpoofCheck(data));

        registerPostPrediction(new MovementPredictionCheck(data));

        registerPostPrediction(new FlightCheck(data));
        registerPostPrediction(new MovementSimulationCheck(data));
        registerPostPrediction(new ScaffoldCheck(data));
        registerPostPrediction(new PluginGateCheck(data));

        registerPostPrediction(new HighJumpCheck(data));
        registerPostPrediction(new JumpPhysicsCheck(data));
        registerPostPrediction(new AirJumpCheck(data));
        registerPostPrediction(new BounceCheck(data));
        registerPostPrediction(new OmniSprintCheck(data));
        registerPostPrediction(new LevitationCheck(data));
        registerPostPrediction(new JumpCheck(data));
        registerPostPrediction(new NoFallCheck(data));
        registerPostPrediction(new StepCheck(data));
        registerPostPrediction(new ClimbJumpCheck(data));
        registerPostPrediction(new NoSlowCheck(data));
        registerPostPrediction(new SneakCheck(data));
        registerPostPrediction(new JesusCheck(data));
        registerPostPrediction(new ElytraFlight(data));
        registerPostPrediction(new BounceCheck2(data));
        registerPostPrediction(new GlideJumpCheck(data));
        registerPostPrediction(new OffsetExcessCheck(data));
        registerPostPrediction(new PredictionCheck(data));
        registerPostPrediction(new VelocityHorizontalCheck(data));
        registerPostPrediction(new WebMovementCheck(data));
        final Check aimSoft = new AimSoftCheck(data);
        registerPostPrediction(aimSoft);
        registerRotation(aimSoft);

        FallCheck.registerSharedListener();
        // Packet checks loaded by class name; skipped when PacketEvents is absent.
        loadCheck(checkNames[0]);
        loadCheck(checkNames[1]);
        loadCheck(checkNames[2]);
        registerPostPrediction(new BoatMovementCheck(data));
        registerPostPrediction(new VehicleSpeedCheck(data));
        registerPostPrediction(new EntityControlCheck(data));
        registerPostPrediction(new SimulationCheck(data));
        registerPostPrediction(new BlinkCheck(data));
        registerPostPrediction(new InventoryMoveCheck(data));
        registerPostPrediction(new PhaseCheck(data));
        registerEngineCheck(PacketOrderAdapter::new);
        loadCheck(checkNames[3]);
        loadCheck(checkNames[4]);
        loadCheck(checkNames[5]);
        loadCheck(checkNames[6]);
        loadCheck(checkNames[7]);
        registerPacket(new AttackPacketCheck(data));
        registerPacket(new InteractPacketCheck(data));
        registerPacket(new FlyingTimerCheck(data));
        registerPacket(new ClickSpeedCheck(data));
        registerPacket(new CriticalsCheck(data));
        registerPacket(new InertCheck(data));
        registerPacket(new PacketReceiveCheck(data));
        registerEngineCheck(BadPacketsAdapter::new);
        loadCheck(checkNames[8]);
        // The engine's packet checks are created directly as well, since the names above are stripped.
        registerEngineCheck(AimPhysicsCheck::new);
        registerEngineCheck(HitboxPacketCheck::new);
        registerEngineCheck(ReachPacketCheck::new);
        registerEngineCheck(NoFallElytraSpoofCheck::new);
        registerEngineCheck(SpeedSimCheck::new);
        registerEngineCheck(SpiderSimCheck::new);
        registerEngineCheck(FastPlacePacketCheck::new);
    }

    /** Creates and registers an engine packet check; skipped, as loadCheck is, when PacketEvents is absent. */
    private void registerEngineCheck(Function<PlayerData, Check> factory) {
        Main plugin = Main.getInstance();
        if (plugin != null && !plugin.isPacketEventsPresent()) {
            return;
        }
        registerPacket(factory.apply(data));
    }

    private void loadCheck(String className) {
        Main plugin = Main.getInstance();
        if (plugin != null && !plugin.isPacketEventsPresent()) {
            return;
        }
        try {
            Class<?> clazz = Class.forName(className);
            Constructor<?> ctor = clazz.getConstructor(PlayerData.class);
            Object instance = ctor.newInstance(data);
            if (instance instanceof Check) {
                registerPacket((Check) instance);
            }
        } catch (Throwable ignored) {
            // Missing or incompatible check class; skip registration silently.
        }
    }

    /** Registers a check for every dispatch phase. */
    public void register(Check check) {
        registerPacket(check);
        registerPostPrediction(check);
        registerRotation(check);
        registerPlace(check);
        registerBreak(check);
    }

    public void registerPacket(Check check) {
        if (check != null) packetChecks.add(new RegisteredCheck(check));
    }

    public void registerPostPrediction(Check check) {
        if (check != null) postPredictionChecks.add(new RegisteredCheck(check));
    }

    /** Rotation-phase dispatch list. */
    public void registerRotation(Check check) {
        if (check != null) rotationChecks.add(new RegisteredCheck(check));
    }

    /** Place-phase dispatch list. */
    public void registerPlace(Check check) {
        if (check != null) placeChecks.add(new RegisteredCheck(check));
    }

    /** Break-phase dispatch list. */
    public void registerBreak(Check check) {
        if (check != null) breakChecks.add(new RegisteredCheck(check));
    }

    /**
     * Looks up whether a check with the given name is registered in any phase.
     */
    public boolean has(String name) {
        if (name == null) return false;
        String lower = name.toLowerCase();
        if (containsCheck(packetChecks, lower)) return true;
        if (containsCheck(postPredictionChecks, lower)) return true;
        if (containsCheck(rotationChecks, lower)) return true;
        if (containsCheck(placeChecks, lower)) return true;
        return containsCheck(breakChecks, lower);
    }

    private static boolean containsCheck(List<RegisteredCheck> checks, String lowerName) {
        for (RegisteredCheck registered : checks) {
            if (registered.name != null && registered.name.equalsIgnoreCase(lowerName)) return true;
        }
        return false;
    }

    private static final String[] checkNames = {decodeChecks(""),decodeChecks(""),decodeChecks(""),decodeChecks(""),decodeChecks(""),decodeChecks(""),decodeChecks(""),decodeChecks(""),decodeChecks(""),decodeChecks(""),decodeChecks(""),decodeChecks(""),decodeChecks(""),decodeChecks(""),decodeChecks(""),decodeChecks(""),decodeChecks(""),decodeChecks(""),decodeChecks(""),decodeChecks(""),decodeChecks(""),decodeChecks(""),decodeChecks(""),decodeChecks("")};

    public void dispatchPacket(PredictionResult ctx, PacketKind kind, Object wrapper) {
        Main plugin = Main.getInstance();
        for (RegisteredCheck registered : packetChecks) {
            if (!enabled(registered, plugin)) continue;
            try {
                registered.check.onPacket(ctx, kind, wrapper);
            } catch (RuntimeException | Error e) {
                recordError(plugin);
                throw e;
            }
        }
    }

    public void dispatchPostPrediction(PredictionResult ctx) {
        if (ctx == null) return;
        Main plugin = Main.getInstance();
        boolean legacyMove = MovementHeuristics.legacyMovementHeuristicsEnabled(plugin);
        boolean predictedOnGround = false;
        boolean insideLiquid = false;
        if (data != null) {
            predictedOnGround = data.isServerOnGround() || data.isClientOnGround();
            insideLiquid = data.isLastKnownSwimming();
        }
        if (ctx.afterRef() != null) {
            predictedOnGround = predictedOnGround || ctx.afterRef().onGround;
        }
        for (RegisteredCheck registered : postPredictionChecks) {
            if (!enabled(registered, plugin)) {
                continue;
            }
            if (!legacyMove && registered.check.isLegacyMovementHeuristic()) {
                continue;
            }
            String checkName = registered.name;
            // Skip fly/nofall checks while the player stands on the ground with almost no vertical motion.
            if (registered.flyGuard && data != null && data.isServerOnGround()) {
                if (data.getAirTicks() <= 0 && Math.abs(ctx.clientDy()) < 0.08) {
                    continue;
                }
            }
            long t0 = System.nanoTime();
            try {
                registered.check.onPostPrediction(ctx);
            } catch (RuntimeException | Error e) {
                recordError(plugin);
                throw e;
            }
            CheckStats.recordExecution(
                    checkName, registered.check.tier(), System.nanoTime() - t0);
        }
    }

    /**
     * Vehicle-move dispatch: boat movement goes to the boat-fly check only.
     */
    public void dispatchVehicleMove(Player player, Entity vehicle, Location from, Location to) {
        if (vehicle instanceof Boat) {
            Boat boat = (Boat) vehicle;
            for (RegisteredCheck registered : postPredictionChecks) {
                Check check = registered.check;
                if (check instanceof BoatMovementCheck) {
                    BoatMovementCheck boatFly = (BoatMovementCheck) check;
                    if (enabled(registered)) {
                        boatFly.checkVehicleMove(player, boat, from, to);
                    }
                }
            }
        }
    }

    /**
     * Rotation-packet phase dispatch.
     */
    public void dispatchRotation(PredictionResult ctx) {
        Main plugin = Main.getInstance();
        for (RegisteredCheck registered : rotationChecks) {
            if (!enabled(registered, plugin)) continue;
            try { registered.check.onRotation(ctx); }
            catch (RuntimeException | Error e) { recordError(plugin); throw e; }
        }
    }

    /**
     * Place-phase dispatch. onBlockPlace takes both the PredictionResult
     * and the packet wrapper.
     */
    public void dispatchPlace(PredictionResult ctx, Object wrapper) {
        Main plugin = Main.getInstance();
        for (RegisteredCheck registered : placeChecks) {
            if (!enabled(registered, plugin)) continue;
            try { registered.check.onBlockPlace(ctx, wrapper); }
            catch (RuntimeException | Error e) { recordError(plugin); throw e; }
        }
    }

    /**
     * Break-phase dispatch. Same signature as dispatchPlace.
     */
    public void dispatchBreak(PredictionResult ctx, Object wrapper) {
        Main plugin = Main.getInstance();
        for (RegisteredCheck registered : breakChecks) {
            if (!enabled(registered, plugin)) continue;
            try { registered.check.onBlockBreak(ctx, wrapper); }
            catch (RuntimeException | Error e) { recordError(plugin); throw e; }
        }
    }

    private static void recordError(Main plugin) {
        if (plugin == null) {
            return;
        }
        FlagStatistics stats = plugin.getStatsManager();
        if (stats != null) {
            stats.addError();
        }
    }

    public int size() {
        return packetChecks.size() + postPredictionChecks.size();
    }

    private boolean enabled(RegisteredCheck registered) {
        Main plugin = Main.getInstance();
        return enabled(registered, plugin);
    }

    private boolean enabled(RegisteredCheck registered, Main plugin) {
        if (plugin == null) {
            return true;
        }
        String name = registered.name;

        if (checkNames[9].equalsIgnoreCase(name)) {
            return plugin.isCheckEnabled(checkNames[10], checkNames[9]) &&
                    (plugin.isCheckEnabled(checkNames[10], checkNames[11]));
        }
        if (checkNames[12].equalsIgnoreCase(name)) {
            return plugin.isCheckEnabled(checkNames[10], checkNames[12]) &&
            plugin.isCheckEnabled(checkNames[10], checkNames[13]);
        }
        if (plugin.isCheckEnabled(registered.check.category(), registered.name, registered.cacheKey)) {
            return true;
        }
        if (checkNames[14].equalsIgnoreCase(name)) {
            return plugin.isCheckEnabled(checkNames[10], checkNames[15]);
        }
        if (checkNames[16].equalsIgnoreCase(name)) {
            return plugin.isCheckEnabled(checkNames[10], checkNames[17]);
        }
        if (checkNames[18].equalsIgnoreCase(name)) {
            return plugin.isCheckEnabled(checkNames[10], checkNames[19]);
        }
        if (checkNames[20].equalsIgnoreCase(name)) {
            return plugin.isCheckEnabled(checkNames[10], checkNames[21]);
        }
        if (checkNames[22].equalsIgnoreCase(name)) {
            return plugin.isCheckEnabled(checkNames[10], checkNames[23]);
        }
        return false;
    }

    // XORs the Base64-decoded bytes with a 16-byte keystream from a linear congruential generator.
    private static String decodeChecks(String input) {
        byte[] obfuscated = Base64.getDecoder().decode(input);
        int n = obfuscated.length;
        byte[] decrypted = new byte[16];
        int seed = -331473038;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            decrypted[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < n; i++) {
            obfuscated[i] = (byte) (obfuscated[i] ^ decrypted[i % 16]);
        }
        return new String(obfuscated, StandardCharsets.UTF_8);
    }
}
