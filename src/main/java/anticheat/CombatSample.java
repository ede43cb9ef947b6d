/*
 * Immutable per-move record of position, facing, time and sneak/swim flags.
 */
package anticheat;

public record CombatSample(
        double x,
        double y,
        double z,
        float yaw,
        float pitch,
        long timestamp,
        boolean sneaking,
        boolean swimming
) {
}
