package anticheat;

/**
 * Movement domain of a tick, chosen by {@link DomainSelector}; each {@link Predictor} covers one.
 */
public enum MovementDomain {
    GROUND_AIR,
    WATER,
    LAVA,
    ELYTRA,
    RIPTIDE,
    VEHICLE
}
