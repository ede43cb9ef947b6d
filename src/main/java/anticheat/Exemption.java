package anticheat;

import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Immutable per-frame snapshot; the accessors return the stored flags unchanged.
 */
public record Exemption(
        boolean isGliding,
        boolean recentFirework,
        boolean recentCustomLaunch,
        boolean hasLevitation,
        boolean highSpeedBoost,
        boolean nearClimbable,
        boolean nearStairOrSlab,
        boolean lowTpsMode) {

    /**
     * Creates a snapshot of movement exemptions for one check frame.
     *
     * @param player player being checked
     * @param data player data with recent movement state
     * @param now current timestamp
     * @param nearClimbable precomputed climbable status
     * @param nearStairOrSlab precomputed stair or slab status
     * @param lowTpsMode whether low TPS mode is active
     * @return exemption snapshot
     */
    public static Exemption create(
            Player player,
            PlayerData data,
            long now,
            boolean nearClimbable,
            boolean nearStairOrSlab,
            boolean lowTpsMode) {
        // Read once so the launch check and the snapshot use the same gliding value.
        boolean gliding = player.isGliding();
        // Same clock as now: a boost at 10,000 with now at 14,999 is exempt, but not at 15,000.
        boolean recentFirework = now - data.getLastFireworkBoost() < 5_000L;
        // Airborne or gliding players stay exempt; grounded ones only while a velocity is recent
        boolean recentCustomLaunch = now - data.getLastItemUseTime() < 14_000L
                && (data.getAirTicks() > 0 || gliding || data.getTicksSinceVelocity() < 120);
        // Taken from the live effect only, with no trusted-map lookup.
        boolean levitating = player.hasPotionEffect(PotionEffectType.LEVITATION);
        // The trusted map wins; the live effect is read only when the trusted entry is absent or
        // below 3.
        Integer trustedSpeed = data.getTrustedPotionEffects().get(PotionEffectType.SPEED);
        boolean speedBoosted = trustedSpeed != null && trustedSpeed >= 3;
        if (!speedBoosted) {
            PotionEffect speedEffect = player.getPotionEffect(PotionEffectType.SPEED);
            // Amplifiers are zero-based, so 3 or more means Speed IV or higher.
            speedBoosted = speedEffect != null && speedEffect.getAmplifier() >= 3;
        }
        // Climbable, stair or slab, and low TPS flags come from the caller unchanged.
        return new Exemption(
                gliding,
                recentFirework,
                recentCustomLaunch,
                levitating,
                speedBoosted,
                nearClimbable,
                nearStairOrSlab,
                lowTpsMode);
    }

    /**
     * Returns whether the player is gliding.
     *
     * @return true when glide exemption applies
     */
    public boolean isGliding() {
        return isGliding;
    }

    /**
     * Returns whether the player recently used a firework boost.
     *
     * @return true when firework boost exemption applies
     */
    public boolean recentFirework() {
        return recentFirework;
    }

    /**
     * Returns whether the player recently used an item that may launch them.
     *
     * @return true when custom launch exemption applies
     */
    public boolean recentCustomLaunch() {
        return recentCustomLaunch;
    }

    /**
     * Returns whether levitation is active.
     *
     * @return true when levitation exemption applies
     */
    public boolean hasLevitation() {
        return hasLevitation;
    }

    /**
     * Returns whether high speed effect boosts should be allowed.
     *
     * @return true when speed boost exemption applies
     */
    public boolean highSpeedBoost() {
        return highSpeedBoost;
    }

    /**
     * Returns whether the player is near a climbable block.
     *
     * @return true when climbable exemption applies
     */
    public boolean nearClimbable() {
        return nearClimbable;
    }

    /**
     * Returns whether the player is near stairs or slabs.
     *
     * @return true when stair or slab exemption applies
     */
    public boolean nearStairOrSlab() {
        return nearStairOrSlab;
    }

    /**
     * Returns whether low TPS mode is active.
     *
     * @return true when low TPS mode applies
     */
    public boolean lowTpsMode() {
        return lowTpsMode;
    }
}
