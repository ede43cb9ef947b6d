package anticheat;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * MovementAnalyzer2
 *
 * Purpose:
 * - Analyze a single movement step (from -> to) for a player.
 * - Consult the per-player WorldCache (if present) to detect "ghost" (spoofed/virtual) blocks.
 * - Return a small AnalysisState describing which flags were observed and optional hints.
 *
 * Missing caches or arguments do not throw; a state is always returned.
 */
public final class MovementAnalyzer2 {

    // Conservative thresholds
    private static final double GHOST_DETECTION_MOVEMENT_THRESHOLD = 0.01; // horizontal move threshold to consider "possible ghost collision"

    /**
     * Static-only utility; no instances.
     */
    private MovementAnalyzer2() {}

    /**
     * AnalysisState returned by analyze(). Fields are intentionally simple and primitive
     * so the caller can interpret them.
     */
    public static final class AnalysisState {
        public boolean possibleGhostSide;      // true if we observed possible sideways ghost collision
        public boolean possibleGhostUnder;     // true if the support under the player disagrees with the cache
        public double extraHorizontal;         // additional horizontal allowance
        public double extraVertical;           // additional vertical allowance
        public boolean regionSparse;           // whether the WorldCache region around the target cell is a ghost risk (or no cache exists)
    }

    /**
     * Analyze a single move for glitches.
     *
     * @param p       Player instance (bukkit Player)
     * @param data    PlayerData of the player
     * @param from    from Location
     * @param to      to Location
     * @return AnalysisState with findings (never null; empty if any argument is null)
     */
    public static AnalysisState analyze(Player p, PlayerData data, Location from, Location to) {
        AnalysisState state = new AnalysisState();
        // Any null argument yields all flags false and zero allowances.
        if (p == null || data == null || from == null || to == null) return state;

        // obtain WorldCache for this player
        LayeredBlockView cache = data.getWorldCache();
        if (cache == null) {
            // No cache: mark the region sparse and grant small allowances.
            state.regionSparse = true;
            // This is the only path that returns non-zero allowances, and it sets no ghost flags.
            state.extraHorizontal = 0.25;
            state.extraVertical = 0.25;
            return state;
        }

        // Tick the player's WorldCache so it can update tracked player regions.
        cache.tickPlayerRegion(to.getBlockX(), to.getBlockY(), to.getBlockZ());

        // quick refs
        double measuredVertical = to.getY() - from.getY();
        boolean serverOnGround = p.isOnGround();
 // Bukkit's own flag (server perspective)
        boolean cacheSolidBelow = false;

        // Get the blocks in the player's column from WorldCache
        int bx = to.getBlockX();
        // Offsetting by 0.03 before flooring makes a player standing exactly on a block top read
        // the supporting block: y=64.0 gives by=63, while y=64.5 gives by=64.
        int by = (int) Math.floor(to.getY() - 0.03);
        int bz = to.getBlockZ();

        // helper: whether cache region sparse (feet cell or the cell below)
        if (cache.isGhostRisk(bx, by, bz)) {
            state.regionSparse = true;
        } else if (cache.isGhostRisk(bx, by - 1, bz)) {
            state.regionSparse = true;
        }

        // read block materials from cache (may be null)
        Material atFeet = cache.getBlockType(bx, by, bz);
        Material below = cache.getBlockType(bx, by - 1, bz);
        // Checking both cells keeps an exact block-top stance (support in the feet cell) and a
        // mid-block stance (support one cell lower) from both flagging missing support.
        cacheSolidBelow = isSolidBlock(below) || isSolidBlock(atFeet); // if either cell is solid, treat ground present

        // Ghost detection logic:
        // 1) If server reports onGround == true and the move is not upwards (fall <= 0)
        //    but the world cache shows NO solid support beneath (cacheSolidBelow == false) -> possible ghost under.
        if (serverOnGround && measuredVertical <= 0.0) {
            if (!cacheSolidBelow) {
                state.possibleGhostUnder = true;
            }
        }

        // 2) If server reports not onGround, the player is falling faster than -0.08 and cache indicates solid below,
        // the cell below may be spoofed when the cache does not actually know it.
        if (!serverOnGround) {
            // Strictly below -0.08; a fall of exactly -0.08 is not flagged.
            if (measuredVertical < -0.08 && cacheSolidBelow) {
                if (!cache.isKnown(bx, by - 1, bz)) {
                    state.possibleGhostUnder = true;
                }
            }
        }

        // 3) Horizontal/side ghost: compute horizontal delta and collision candidates from cache
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        // Manhattan sum, so a small diagonal step still passes the threshold: dx=0.006, dz=0.006
        // gives 0.012 > 0.01.
        double horizontalDelta = Math.abs(dx) + Math.abs(dz);

        if (horizontalDelta > GHOST_DETECTION_MOVEMENT_THRESHOLD) {
            // compute primary movement side based on dx/dz sign
            int nudgeX = (int) Math.signum(dx);
            int nudgeZ = (int) Math.signum(dz);

            // candidate lateral cell
            Material side = cache.getBlockType(bx + nudgeX * 1, to.getBlockY(), bz + nudgeZ * 1);
            Material sideTop = cache.getBlockType(bx + nudgeX * 1, to.getBlockY() + 1, bz + nudgeZ * 1);

            // Path is free in the cache, but the X-neighbour is solid while moving on both axes -> possible side ghost
            if (!isSolidBlock(side) && !isSolidBlock(sideTop)) {
                // Only the X neighbour is examined here; the Z neighbour is never checked.
                Material diagonal = cache.getBlockType(bx + nudgeX, to.getBlockY(), bz);
                if (isSolidBlock(diagonal) && Math.abs(dx) > 0.03 && Math.abs(dz) > 0.03) {
                    state.possibleGhostSide = true;
                }
            }

            // The lateral cell is unknown to the cache
            if (!cache.isKnown(bx + nudgeX * 1, by, bz + nudgeZ * 1)) {
                // An unknown lateral cell flags a side ghost whatever the solidity checks above
                // found.
                state.possibleGhostSide = true;
            }
        }

        // no extra allowances when a cache is present
        state.extraHorizontal = 0;
        state.extraVertical = 0;

        return state;
    }

    private static boolean isSolidBlock(Material mat) {
        if (mat == null) return false;
        // unknown (null) materials count as not solid
        return mat.isSolid();
    }
}
