package anticheat;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Catalogue of the checks in this plug-in, by category and name. The checks configuration is
 * seeded and pruned from it (ConfigManager, ConfigMigrator), the API lists its names and sums
 * violation levels by its categories (GhostApiBridge), and PunishmentGate reads its evidence.
 * <p>
 * The names the checks report at run time are hidden strings, so the entries here are written
 * out by hand: one per check class, named after what the class detects, plus the checks that
 * run inline in the packet listener and are gated by name there. Categories and names are lower
 * case, as the configuration paths {@code <category>.<name>} are compared in lower case.
 */
public final class CheckRegistry {

    /** Category that {@link #categoryFor(String)} returns for a name that is not catalogued. */
    public static final String UNCATEGORIZED = "other";

    private static final String HARD = EvidenceLevel.HARD.name().toLowerCase(Locale.ROOT);
    private static final String SOFT = EvidenceLevel.SOFT.name().toLowerCase(Locale.ROOT);

    /** Definitions by {@code category.name}, in catalogue order. */
    private static final Map<String, CheckDefinition> DEFINITIONS;
    /** The same definitions by normalized category and name, for loose lookups. */
    private static final Map<String, CheckDefinition> BY_NORMALIZED_KEY;
    /** The first definition for each normalized check name. */
    private static final Map<String, CheckDefinition> BY_NORMALIZED_NAME;

    static {
        Map<String, CheckDefinition> map = new LinkedHashMap<>();
        // movement
        add(map, "movement", "airjump", HARD);          // AirJumpCheck
        add(map, "movement", "blink", HARD);            // BlinkCheck (and MovementProcessor's packet bursts)
        add(map, "movement", "boatfly", HARD);          // BoatMovementCheck
        add(map, "movement", "bounce", HARD);           // BounceCheck
        add(map, "movement", "bouncehack", HARD);       // BounceCheck2
        add(map, "movement", "climbjump", HARD);        // ClimbJumpCheck
        add(map, "movement", "clip", HARD);             // PhaseCheck
        add(map, "movement", "elytra", HARD);           // ElytraFlight
        add(map, "movement", "elytrastrafe", HARD);     // ElytraCheck2
        add(map, "movement", "elytragroundspoof", HARD); // NoFallElytraSpoofCheck
        add(map, "movement", "entitycontrol", SOFT);    // EntityControlCheck
        add(map, "movement", "falldamage", HARD);       // FallCheck
        add(map, "movement", "fly", HARD);              // FlightCheck
        add(map, "movement", "flysim", HARD);           // FlightCheck2
        add(map, "movement", "gate", HARD);             // PluginGateCheck
        add(map, "movement", "glide", HARD);            // SimulationCheck (steady slow descent)
        add(map, "movement", "glidejump", HARD);        // GlideJumpCheck
        add(map, "movement", "groundspoof", HARD);      // GroundSpoofCheck
        add(map, "movement", "highjump", HARD);         // HighJumpCheck
        add(map, "movement", "jesus_sim", HARD);        // JesusCheck
        add(map, "movement", "jump", HARD);             // JumpCheck
        add(map, "movement", "jumpcadence", SOFT);      // JumpCheck2
        add(map, "movement", "jumpphysics", HARD);      // JumpPhysicsCheck
        add(map, "movement", "jumpprediction", HARD);   // PredictionCheck
        add(map, "movement", "levitation", HARD);       // LevitationCheck
        add(map, "movement", "liquid", SOFT);           // FluidMovementCheck
        add(map, "movement", "liquidwalk", HARD);       // MovementCheck (run by JesusCheck)
        add(map, "movement", "noclip", SOFT);           // NoClipCheck
        add(map, "movement", "nofall", HARD);           // NoFallCheck
        add(map, "movement", "noslow", HARD);           // NoSlowCheck
        add(map, "movement", "offset", HARD);           // OffsetExcessCheck
        add(map, "movement", "omnisprint", HARD);       // OmniSprintCheck
        add(map, "movement", "pathing", SOFT);          // MovementCheck3
        add(map, "movement", "pattern", SOFT);          // MovementPatternCheck
        add(map, "movement", "phase", HARD);            // MovementSimulationCheck
        add(map, "movement", "prediction", HARD);       // MovementPredictionCheck
        add(map, "movement", "predictive", SOFT);       // MovementCheck5
        add(map, "movement", "robotic", SOFT);          // RoboticMovementCheck
        add(map, "movement", "slowdescent", SOFT);      // MovementCheck4
        add(map, "movement", "sneak", HARD);            // SneakCheck
        add(map, "movement", "speed", HARD);            // HorizontalSpeedCheck
        add(map, "movement", "speedsim", HARD);         // SpeedSimCheck
        add(map, "movement", "spider", HARD);           // SpiderSimCheck
        add(map, "movement", "sprint", SOFT);           // SprintCheck
        add(map, "movement", "step", HARD);             // StepCheck
        add(map, "movement", "vehicle", SOFT);          // VehicleMovementCheck
        add(map, "movement", "vehiclewaterwalk", HARD); // VehicleMoveProcessor
        add(map, "movement", "vehiclespeed", SOFT);     // VehicleSpeedCheck
        add(map, "movement", "velocity", HARD);         // VelocityHorizontalCheck
        add(map, "movement", "wallpath", SOFT);         // checks.MovementChecks
        add(map, "movement", "web", HARD);              // WebMovementCheck
        // combat
        add(map, "combat", "aimaccuracy", SOFT);        // AccuracyCheck
        add(map, "combat", "aimanalysis", SOFT);        // CombatCheck3
        add(map, "combat", "aimphysics", SOFT);         // AimPhysicsCheck
        add(map, "combat", "aimsoft", SOFT);            // AimSoftCheck
        add(map, "combat", "attackcooldown", SOFT);     // CombatCheck2
        add(map, "combat", "autoclicker", SOFT);        // packet listener (click rate)
        add(map, "combat", "bedrockaimassist", SOFT);   // BedrockAimAssistCheck
        add(map, "combat", "bedrockautoclicker", SOFT); // AutoClickerCheck
        add(map, "combat", "bedrockkillaura", SOFT);    // BedrockKillAuraCheck
        add(map, "combat", "clickpattern", SOFT);       // ClickPatternCheck
        add(map, "combat", "clickspeed", SOFT);         // ClickSpeedCheck
        add(map, "combat", "criticals", HARD);          // CriticalsCheck
        add(map, "combat", "hitbox", HARD);             // HitboxPacketCheck
        add(map, "combat", "killaura", SOFT);           // YawCheck (rotation modulo resets)
        add(map, "combat", "multiaura", SOFT);          // AuraCheck
        add(map, "combat", "noswing", SOFT);            // CombatCheck
        add(map, "combat", "reach", HARD);              // ReachCheck
        add(map, "combat", "reachhit", HARD);           // ReachCheck2
        add(map, "combat", "reachpacket", HARD);        // ReachPacketCheck
        add(map, "combat", "silentmove", SOFT);         // SilentMoveCheck
        add(map, "combat", "snapback", SOFT);           // RotationCheck
        add(map, "combat", "tpaura", SOFT);             // packet listener (teleport aura)
        add(map, "combat", "wtap", SOFT);               // packet listener (sprint reset)
        // block
        add(map, "block", "autotool", SOFT);            // MiningToolSwitchCheck
        add(map, "block", "cheststealer", SOFT);        // ContainerClickCheck
        add(map, "block", "fastbreak", SOFT);           // BlockBreakCheck
        add(map, "block", "fastplace", HARD);           // FastPlacePacketCheck
        add(map, "block", "interact", SOFT);            // BlockInteractCheck
        add(map, "block", "place", SOFT);               // BlockPlaceCheck
        add(map, "block", "scaffold", HARD);            // ScaffoldCheck
        add(map, "block", "tower", SOFT);               // BlockActionCheck
        add(map, "block", "xray", SOFT);                // XrayCheck
        // inventory
        add(map, "inventory", "autototem", SOFT);       // TotemRefillCheck
        add(map, "inventory", "inventorymove", SOFT);   // InventoryMoveCheck
        // packet
        add(map, "packet", "attackpacket", HARD);       // AttackPacketCheck
        add(map, "packet", "badpackets", HARD);         // BadPacketsAdapter
        add(map, "packet", "flyingtimer", HARD);        // FlyingTimerCheck
        add(map, "packet", "interactpacket", HARD);     // InteractPacketCheck
        add(map, "packet", "packetcombat", HARD);       // PacketReceiveCheck
        add(map, "packet", "packetorder", HARD);        // PacketOrderAdapter
        add(map, "packet", "packetrate", SOFT);         // PacketRateCheck
        add(map, "packet", "timer", SOFT);              // TimerCheck
        // exploit
        add(map, "exploit", "duplicatepackets", SOFT);  // packet listener (repeated packets)
        add(map, "exploit", "pingspoof", SOFT);         // packet listener (held transactions)
        // player
        add(map, "player", "bedleave", SOFT);           // BedLeaveCheck
        add(map, "player", "potion", SOFT);             // PotionCheck
        add(map, "player", "reduceddebug", SOFT);       // ReducedDebugCheck
        DEFINITIONS = Collections.unmodifiableMap(map);

        Map<String, CheckDefinition> byKey = new LinkedHashMap<>();
        Map<String, CheckDefinition> byName = new LinkedHashMap<>();
        for (CheckDefinition definition : map.values()) {
            byKey.put(normalize(definition.category()) + "." + normalize(definition.name()), definition);
            byName.putIfAbsent(normalize(definition.name()), definition);
        }
        BY_NORMALIZED_KEY = byKey;
        BY_NORMALIZED_NAME = byName;
    }

    private CheckRegistry() {
    }

    private static void add(Map<String, CheckDefinition> map, String category, String name, String evidence) {
        map.put(category + "." + name, new CheckDefinition(category, name, evidence));
    }

    /** Every catalogued check, keyed by {@code category.name}; the map cannot be changed. */
    public static Map<String, CheckDefinition> definitions() {
        return DEFINITIONS;
    }

    /**
     * The definition of a check, matched first exactly and then loosely ({@link #normalize}) on
     * category and name; a null category matches the name alone. Null when nothing matches.
     */
    public static CheckDefinition definitionFor(String category, String check) {
        if (check == null) return null;
        if (category != null) {
            CheckDefinition exact = DEFINITIONS.get(category + "." + check);
            if (exact != null) return exact;
            return BY_NORMALIZED_KEY.get(normalize(category) + "." + normalize(check));
        }
        return BY_NORMALIZED_NAME.get(normalize(check));
    }

    /**
     * The category of a check given by name as the checks report it (for example in the violation
     * counts); {@link #UNCATEGORIZED} when the name is not catalogued.
     */
    public static String categoryFor(String check) {
        CheckDefinition definition = definitionFor(null, check);
        return definition == null ? UNCATEGORIZED : definition.category();
    }

    /**
     * Loose form of a check name for comparisons: lower case, without a trailing variant in
     * parentheses, and with everything but letters and digits removed, so "Killaura (B)",
     * "killaura" and "Kill-Aura" compare equal. Null gives the empty string.
     */
    public static String normalize(String name) {
        if (name == null) return "";
        String lower = name.toLowerCase(Locale.ROOT);
        int variant = lower.indexOf('(');
        if (variant > 0) {
            lower = lower.substring(0, variant);
        }
        StringBuilder out = new StringBuilder(lower.length());
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * One catalogued check: its category and name as the configuration paths use them, and its
     * evidence rating, the lower-case name of an {@link EvidenceLevel}.
     */
    public record CheckDefinition(String category, String name, String evidence) {
    }
}
