/*
 * Immutable yaw and pitch reading paired with the time it was taken.
 */
package anticheat;

public record RotationSample(float yaw, float pitch, long timestamp) {
}
