package anticheat;

import com.alpha.ghostac.Main;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * The movement simulation engine behind MovementPredictor: runs the domain's predictor on one move
 * and widens the result by what the frame's exemptions allow.
 */
public final class ExpansionCalculator {

    /** Extra tolerance, in blocks per tick, that each exemption of a frame grants. */
    private static final double STAIR_OR_SLAB_ALLOWANCE = 0.5D;
    private static final double LEVITATION_ALLOWANCE = 0.1D;
    private static final double SPEED_BOOST_ALLOWANCE = 0.15D;
    private static final double FIREWORK_ALLOWANCE = 0.3D;
    private static final double GLIDE_OUTSIDE_DOMAIN_ALLOWANCE = 0.5D;
    private static final double CUSTOM_LAUNCH_ALLOWANCE = 0.6D;

    public ExpansionCalculator() {
    }

    /**
     * Deviation of the move from its prediction in the given domain. A move across worlds, a frame
     * under low TPS, or a domain that no predictor takes yields a clean result.
     */
    public MoveCheckResult calculateMovementDeviation(Player player, Location from, Location to, PlayerData data,
                                                      Exemption exemption, MovementDomain domain) {
        if (player == null || data == null || !LocationWorlds.sameWorld(from, to)) return MoveCheckResult.clean();
        if (exemption != null && exemption.lowTpsMode()) return MoveCheckResult.clean();
        MovementDomain resolved = domain != null ? domain : DomainSelector.select(player, data);
        Predictor predictor = DomainSelector.specialized(resolved, data);
        if (predictor == null) return MoveCheckResult.clean();
        PlayerState2 state = data.predicted();
        PlayerInput input = data.lastTickInput() != null
                ? data.lastTickInput()
                : PlayerInput.fromLocations(from, to, data, System.currentTimeMillis());
        if (!predictor.accepts(player, data, input, state)) return MoveCheckResult.clean();
        MoveCheckResult result = predictor.predict(player, data, from, to, state);
        if (result == null) return MoveCheckResult.clean();
        double allowance = allowance(exemption, resolved, player, data);
        if (allowance <= 0.0D || result.isUnprotected()) return result;
        double tolerance = result.toleranceUsed() + allowance;
        return new MoveCheckResult(Math.max(0.0D, result.deviation() - allowance), tolerance, result.mode(),
                Math.max(result.uncertainty(), tolerance), result.worldKnown(),
                result.predictedDx(), result.predictedDy(), result.predictedDz(), result.unprotected());
    }

    /** Sum of the allowances of the exemptions that hold for this frame. */
    private static double allowance(Exemption exemption, MovementDomain domain, Player player, PlayerData data) {
        if (exemption == null) return 0.0D;
        double total = 0.0D;
        if (exemption.nearStairOrSlab()) total += STAIR_OR_SLAB_ALLOWANCE;
        if (exemption.nearClimbable()) {
            // The fastest climb any nearby climbable allows this client.
            PhysicsMode physics = physics(player, data);
            double climb = Math.max(BlockResolver.upSpeed(BlockResolver.BlockResolution.LADDER, physics),
                    BlockResolver.upSpeed(BlockResolver.BlockResolution.VINE, physics));
            if (physics.scaffoldingMechanic) {
                climb = Math.max(climb, BlockResolver.upSpeed(BlockResolver.BlockResolution.SCAFFOLDING, physics));
            }
            total += climb;
        }
        if (exemption.hasLevitation()) total += LEVITATION_ALLOWANCE;
        if (exemption.highSpeedBoost()) total += SPEED_BOOST_ALLOWANCE;
        if (exemption.recentFirework() && domain != MovementDomain.ELYTRA) total += FIREWORK_ALLOWANCE;
        if (exemption.isGliding() && domain != MovementDomain.ELYTRA) total += GLIDE_OUTSIDE_DOMAIN_ALLOWANCE;
        if (exemption.recentCustomLaunch()) total += CUSTOM_LAUNCH_ALLOWANCE;
        return total;
    }

    private static PhysicsMode physics(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        if (plugin != null && plugin.getProtocolVersionAdapter() != null) {
            ProtocolAdapter.ProtocolProfile profile = plugin.getProtocolVersionAdapter().getProfile(player, data);
            if (profile != null && profile.physics != null) return profile.physics;
        }
        return PhysicsMode.MODERN;
    }
}
