package anticheat;

/**
 * How strong the evidence of a check is ({@link Check#evidence()}): a HARD flag stands on its own,
 * a SOFT one only supports others.
 */
public enum EvidenceLevel {
    HARD,
    SOFT
}
