package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Tracks tiny (sub-threshold) movements per player and provides leniency
 * offsets for horizontal and vertical movement checks, based on:
 * - head-hitting
 * - nearby climbables and fluids
 * - possible skipped ticks and consecutive small moves
 * - standing near a block edge
 */
public class MovementAnalyzer3 {
    
    /**
     * One entry per player UUID, created on first analyze call and kept until cleanup removes it;
     * the offset getters read the same entries.
     */
    private static final ConcurrentHashMap<UUID, PlayerState> playerStates = new ConcurrentHashMap<>();
    
    public static double POINT_THREE_THRESHOLD;
    
    private static double fallbackThreshold;
    
    /**
     * Per-player state tracking for movement analysis
     */
    public static class PlayerState {
        // Threshold tracking
        public boolean lastMovementWasZeroPointZeroThree = false;
        
        // Head-hitting detection
        public boolean headHitterDetected = false;
        
        // Climbable/fluid detection
        public boolean nearClimbableZeroPointThree = false;
        public boolean nearFluidZeroPointThree = false;
        
        // Near-edge detection
        public boolean nearEdgeZeroPointThree = false;
        
        // Accumulators for leniency
        public double horizontalOffset = 0.0;
        public double verticalOffset = 0.0;
        
        // Skipped tick detection
        public boolean possibleSkippedTick = false;
        public double lastDeltaY = 0.0;
        
        // Movement history for skipped tick detection
        public double accumulatedSkippedHorizontal = 0.0;
        public int consecutiveSmallMoves = 0;
        
        // Timestamp
        public long lastUpdateTime = System.currentTimeMillis();
    }
    
    /**
     * Analyzes a movement and updates (or creates) the player's movement state
     */
    public static PlayerState analyze(Player player, PlayerData data, Location from, Location to) {
        // Missing inputs yield a fresh state that is never stored, so the offset getters keep
        // returning whatever the map already holds for that player.
        if (player == null || data == null || from == null || to == null) {
            return new PlayerState();
        }
        
        UUID uuid = player.getUniqueId();
        PlayerState state = playerStates.computeIfAbsent(uuid, k -> new PlayerState());
        
        // Calculate movement deltas
        double deltaX = to.getX() - from.getX();
        double deltaY = to.getY() - from.getY();
        double deltaZ = to.getZ() - from.getZ();
        
        // Resolve physics mode (protocol version affects physics behavior)
        PhysicsMode physics = resolvePhysics(player, data);
        
        // Call ZeroPointZeroThree threshold detection method
        boolean zeroPointZeroThreeDetected = isSubThresholdMovement(deltaX, deltaY, deltaZ, physics.skipThreshold);
        // These flags are overwritten on every call, so the getters only reflect the most recent
        // movement.
        state.lastMovementWasZeroPointZeroThree = zeroPointZeroThreeDetected;
        state.lastDeltaY = deltaY;
        
        // Track accumulative small movements for skipped tick detection
        if (zeroPointZeroThreeDetected) {
            state.consecutiveSmallMoves++;
            double horizontalDist = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
            state.accumulatedSkippedHorizontal += horizontalDist;
            
            // Two or more small moves in a row, or enough accumulated horizontal movement
            state.possibleSkippedTick = state.consecutiveSmallMoves >= 2 || 
                                       state.accumulatedSkippedHorizontal > 0.025;
        } else {
            // Any movement at or above the threshold ends the streak and clears the accumulated
            // distance.
            state.consecutiveSmallMoves = 0;
            state.accumulatedSkippedHorizontal = 0;
            state.possibleSkippedTick = false;
        }
        
        // Detect head-hitting
        if (deltaY > 0 && deltaY < 0.22) {
            // Floor before the cast so that negative heights round down to the correct block; the
            // block at head height and the one above it are both checked.
            Material blockAbove = data.getWorldCache().getBlockType(to.getBlockX(), (int) Math.floor(to.getY() + 1.8), to.getBlockZ());
            Material blockUpper = data.getWorldCache().getBlockType(to.getBlockX(), (int) Math.floor(to.getY() + 1.8) + 1, to.getBlockZ());
            state.headHitterDetected = (blockAbove != null && blockAbove.isSolid()) || 
                                       (blockUpper != null && blockUpper.isSolid());
        } else {
            state.headHitterDetected = false;
        }
        
        // Detect climbable or fluid nearby (check feet and below)
        int x = to.getBlockX();
        int y = to.getBlockY();
        int z = to.getBlockZ();
        Material atFeet = data.getWorldCache().getBlockType(x, y, z);
        Material belowFeet = data.getWorldCache().getBlockType(x, y - 1, z);
        Material aboveFeet = data.getWorldCache().getBlockType(x, y + 1, z);
        
        // Climbables are checked at feet, below and above, but fluids only at feet and below.
        boolean nearClimbable = isClimbable(atFeet) || isClimbable(belowFeet) || isClimbable(aboveFeet);
        state.nearClimbableZeroPointThree = nearClimbable;
        
        boolean nearFluid = isFluid(atFeet) || isFluid(belowFeet);
        state.nearFluidZeroPointThree = nearFluid;
        
        // Detect if near block edge (between 1 and 3 solid blocks around below the feet)
        Material blockN = data.getWorldCache().getBlockType(x, y - 1, z - 1);
        boolean blockSolidN = isSolid(blockN);
        Material blockS = data.getWorldCache().getBlockType(x, y - 1, z + 1);
        boolean blockSolidS = isSolid(blockS);
        Material blockW = data.getWorldCache().getBlockType(x - 1, y - 1, z);
        boolean blockSolidW = isSolid(blockW);
        Material blockE = data.getWorldCache().getBlockType(x + 1, y - 1, z);
        boolean blockSolidE = isSolid(blockE);
        int solidCount = (blockSolidN ? 1 : 0) + (blockSolidS ? 1 : 0) + (blockSolidW ? 1 : 0) + (blockSolidE ? 1 : 0);
        // Zero solid neighbours (open air) and four (fully surrounded) both count as not near an
        // edge; one to three solid blocks count as an edge.
        boolean nearEdge = solidCount > 0 && solidCount < 4;
        state.nearEdgeZeroPointThree = nearEdge;
        
        // Store capped offsets for small movements
        if (state.lastMovementWasZeroPointZeroThree) {
            // Capped at 0.06 regardless of how long the streak runs.
            state.horizontalOffset = Math.min(0.06, state.accumulatedSkippedHorizontal);
            state.verticalOffset = state.headHitterDetected ? 0.04 : 0.02;
        } else {
            state.horizontalOffset = 0.0;
            state.verticalOffset = 0.0;
        }
        
        state.lastUpdateTime = System.currentTimeMillis();
        return state;
    }
    
    /**
     * Detect if a movement delta represents ZeroPointZeroThree threshold movement.
     * Horizontal distance and vertical delta are each checked against the threshold.
     */
    public static boolean isSubThresholdMovement(double dx, double dy, double dz) {
        return isSubThresholdMovement(dx, dy, dz, 0.03);
    }

    public static boolean isSubThresholdMovement(double dx, double dy, double dz, double threshold) {
        // A zero or negative threshold falls back to 0.03.
        double t = threshold <= 0 ? 0.03 : threshold;
        double hDistSq = dx * dx + dz * dz;
        // Squared comparison avoids a square root; dx = dz = 0.02 gives 0.0008, which is below
        // 0.0009 and so passes.
        if (hDistSq >= t * t) return false;
        if (Math.abs(dy) >= t) return false;

        // A movement without any horizontal component is not counted
        double sqrtH = Math.sqrt(hDistSq);
        // A purely vertical move returns false even when it is below the threshold.
        boolean anyHorizontal = sqrtH > 1.0E-6;
        return anyHorizontal;
    }
    
    /**
     * Resolve the physics mode for this player's protocol version.
     */
    private static PhysicsMode resolvePhysics(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        ProtocolAdapter adapter = plugin != null ? plugin.getProtocolVersionAdapter() : null;
        // MODERN is used whenever the plugin, adapter, profile or its physics is unavailable.
        if (adapter == null) return PhysicsMode.MODERN;
        ProtocolAdapter.ProtocolProfile profile = adapter.getProfile(player, data);
        return (profile != null && profile.physics != null) ? profile.physics : PhysicsMode.MODERN;
    }
    
    /**
     * Get leniency adjustment for horizontal movement
     */
    public static double getHorizontalOffset(PlayerData data) {
        if (data == null || data.getUuid() == null) return 0;
        
        PlayerState state = playerStates.get(data.getUuid());
        if (state == null) return 0;
        
        double offset = 0;
        if (state.lastMovementWasZeroPointZeroThree) {
            offset += 0.0393;
        }
        
        // Extra leniency for possible skipped ticks
        if (state.possibleSkippedTick) {
            offset += 0.018;
        }
        
        // Leniency for consecutive small moves
        if (state.consecutiveSmallMoves >= 3) {
            // Three or more small moves always imply possibleSkippedTick, so both bonuses apply
            // together; the min limits this term to 0.06. For example, a small move with a skipped
            // tick, four consecutive moves and an edge gives 0.0393 + 0.018 + 0.04 + 0.015 =
            // 0.1123.
            offset += 0.01 * Math.min(state.consecutiveSmallMoves, 6);
        }
        
        // Edge case leniency
        if (state.nearEdgeZeroPointThree) {
            offset += 0.015;
        }
        
        if (state.horizontalOffset > 0) {
            // The stored offset acts as a floor here rather than being added to the sum.
            offset = Math.max(offset, state.horizontalOffset);
        }
        
        return offset;
    }
    
    /**
     * Get leniency adjustment for vertical movement
     */
    public static double getVerticalOffset(PlayerData data) {
        if (data == null || data.getUuid() == null) return 0;
        
        PlayerState state = playerStates.get(data.getUuid());
        if (state == null) return 0;
        
        // At most 0.028 + 0.032 + 0.018 + 0.015 = 0.093.
        double offset = 0;
        if (state.lastMovementWasZeroPointZeroThree) {
            offset += 0.028;
        }
        
        if (state.headHitterDetected) {
            offset += 0.032;
        }
        
        // Climbable/fluid vertical leniency
        if (state.nearClimbableZeroPointThree || state.nearFluidZeroPointThree) {
            offset += 0.018;
        }
        
        // Skipped tick vertical leniency
        if (state.possibleSkippedTick) {
            offset += 0.015;
        }
        
        return offset;
    }
    
    /**
     * Check if a material is climbable (extensive check)
     */
    private static boolean isClimbable(Material mat) {
        if (mat == null) return false;
        String name = mat.name();
        // The fragments are matched with contains on the enum name, so any material whose name
        // includes one of them counts.
        return mat == Material.LADDER ||
               mat == Material.VINE ||
               mat == Material.SCAFFOLDING ||
               name.contains(materialNameFragments[0]) ||
               name.contains(materialNameFragments[1]) ||
               name.contains(materialNameFragments[2]) ||
               name.contains(materialNameFragments[3]) ||
               name.contains(materialNameFragments[4]);
    }
    
    /**
     * Check if a material is a fluid (water, lava, bubble column or a matching name)
     */
    private static boolean isFluid(Material mat) {
        if (mat == null) return false;
        return mat == Material.WATER || 
               mat == Material.LAVA || 
               mat == Material.BUBBLE_COLUMN ||
               mat.name().contains(materialNameFragments[5]) ||
               mat.name().contains(materialNameFragments[6]);
    }
    
    /**
     * Clean up player state on disconnect
     */
    public static void cleanup(UUID uuid) {
        // ConcurrentHashMap rejects null keys, so uuid must not be null; removing an unknown UUID
        // does nothing.
        playerStates.remove(uuid);
    }
    
    private static boolean isSolid(Material m) {
        return m != null && m.isSolid();
    }
    
    /**
     * Built once during class initialisation, before any call to isClimbable or isFluid can run.
     */
    private static final String[] materialNameFragments = {
        new String(decodeBase64Xor("V9iGRLU="), StandardCharsets.UTF_8),
        new String(decodeBase64Xor("VtSNUa832g=="), StandardCharsets.UTF_8),
        new String(decodeBase64Xor("VcaBUrIw0ww="), StandardCharsets.UTF_8),
        new String(decodeBase64Xor("QtCeRLkv1AXvTg=="), StandardCharsets.UTF_8),
        new String(decodeBase64Xor("TdCMRaMr"), StandardCharsets.UTF_8),
        new String(decodeBase64Xor("VtCcRLQ="), StandardCharsets.UTF_8),
        new String(decodeBase64Xor("TdCeQA=="), StandardCharsets.UTF_8)
    };

    private static byte[] decodeBase64Xor(String data) {
        byte[] bytes = Base64.getDecoder().decode(data);
        int len = bytes.length;
        byte[] key = new byte[16];
        int k = -971045981;
        for (int i = 0; i < 16; i++) {
            // Int overflow wraps, so the fixed seed always produces the same 16 key bytes on every
            // call.
            k = k * 1103515245 + 12345;
            key[i] = (byte) (k >>> 24);
        }
        for (int i = 0; i < len; i++) {
            // The key repeats every 16 bytes for longer inputs.
            bytes[i] ^= key[i % 16];
        }
        return bytes;
    }
}
