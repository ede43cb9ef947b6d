package anticheat;

/**
 * Kind of client packet handed to {@link Check#onPacket(PredictionResult, PacketKind, Object)}.
 */
public enum PacketKind {
    /** Player flying, position, rotation or position-and-rotation packet. */
    FLYING,
    /** Interaction with an entity. */
    ATTACK,
    /** Block placement or item use. */
    PLACE,
    /** Block digging. */
    BREAK,
    /** Any other packet. */
    OTHER
}
