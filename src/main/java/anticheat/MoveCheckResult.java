/*
 * Immutable outcome of a movement check: the deviation from the prediction, the tolerance applied,
 * a mode label, an uncertainty value, whether world state was known, predicted deltas, and the
 * protection domain the prediction fell in. Shorter constructors and factories fill unspecified
 * fields with zeros, true and ProtectionDomain.NONE. Mode labels for the clean and unknown-world
 * cases come from a string pool built once at class load. unprotectedDomain falls back to
 * worldKnown and mode when the domain field is NONE.
 */
package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public record MoveCheckResult(
        double deviation,
        double toleranceUsed,
        String mode,
        double uncertainty,
        boolean worldKnown,
        double predictedDx,
        double predictedDy,
        double predictedDz,
        ProtectionDomain unprotected
) {

    // ---- Obfuscated string pool (XOR + Base64) ----
    private static final String[] stringPool = {
        new String(decodeBytes("CgCEHmM="), StandardCharsets.UTF_8),
        new String(decodeBytes("HAKKEWLyBvVV2j6KoA=="), StandardCharsets.UTF_8)
    };

    /**
     * Normalises a null domain to NONE, so unprotected() and the domain checks below never see
     * null.
     */
    public MoveCheckResult {
        if (unprotected == null) {
            unprotected = ProtectionDomain.NONE;
        }
    }

    public MoveCheckResult(double deviation, double toleranceUsed) {
        // Defaults to mode "normal", zero uncertainty, a known world and zero predicted deltas.
        this(deviation, toleranceUsed, "normal", 0.0, true, 0.0, 0.0, 0.0, ProtectionDomain.NONE);
    }

    public MoveCheckResult(double deviation, double toleranceUsed, String mode, double uncertainty, boolean worldKnown) {
        this(deviation, toleranceUsed, mode, uncertainty, worldKnown, 0.0, 0.0, 0.0, ProtectionDomain.NONE);
    }

    public MoveCheckResult(double deviation, double toleranceUsed, String mode, double uncertainty, boolean worldKnown, double predictedDx, double predictedDy, double predictedDz) {
        this(deviation, toleranceUsed, mode, uncertainty, worldKnown, predictedDx, predictedDy, predictedDz, ProtectionDomain.NONE);
    }

    public MoveCheckResult withPredicted(double dx, double dy, double dz) {
        // preserve the unprotected domain when creating a derived result
        return new MoveCheckResult(deviation, toleranceUsed, mode, uncertainty, worldKnown, dx, dy, dz, unprotected);
    }

    public static MoveCheckResult clean() {
        // Zero deviation and tolerance with the first pooled mode label, the same label
        // unprotected(NONE) uses.
        return new MoveCheckResult(0.0, 0.0, stringPool[0], 0.0, true, 0.0, 0.0, 0.0, ProtectionDomain.NONE);
    }

    /**
     * Convenience factory: produce a MoveCheckResult marked as unprotected.
     * If `domain` is NONE it behaves like no unprotected area.
     */
    public static MoveCheckResult unprotected(ProtectionDomain domain) {
        // A null domain is treated as NONE.
        ProtectionDomain d = (domain == null) ? ProtectionDomain.NONE : domain;

        String mode;
        switch (d) {
            case NONE -> mode = stringPool[0];
            case UNKNOWN_WORLD -> mode = stringPool[1];
            // Any other domain uses its constant name in lower case as the mode.
            default -> mode = d.name().toLowerCase();
        }

        // Only UNKNOWN_WORLD marks the world as unknown; every result from this factory carries
        // uncertainty 1.0.
        boolean worldKnown = (d != ProtectionDomain.UNKNOWN_WORLD);
        return new MoveCheckResult(0.0, 0.0, mode, 1.0, worldKnown, 0.0, 0.0, 0.0, d);
    }

    /**
     * Create a MoveCheckResult flagged as unknown world domain.
     */
    public static MoveCheckResult unknownWorld() {
        return unprotected(ProtectionDomain.UNKNOWN_WORLD);
    }

    /**
     * Get the unprotected domain for this result.
     * Returns ProtectionDomain.NONE if not set or result does not represent an unprotected domain.
     */
    public ProtectionDomain unprotectedDomain() {

        // explicit field should take precedence if set
        if (unprotected != ProtectionDomain.NONE) return unprotected;

        // With the field at NONE, a result still counts as UNKNOWN_WORLD if worldKnown is false or
        // its mode equals the second pooled label; for example the five-argument constructor
        // called with worldKnown false and mode "normal" yields UNKNOWN_WORLD.
        if (worldKnown) {
            if (!stringPool[1].equals(mode)) {
                return ProtectionDomain.NONE;
            }
        }

        return ProtectionDomain.UNKNOWN_WORLD;
    }

    /**
     * Quick helper to ask "is this prediction coming from an unprotected area?"
     */
    public boolean isUnprotected() {
        return unprotectedDomain() != ProtectionDomain.NONE;
    }

    // ---- Accessors ----

    /** Return the result deviation. */
    public double deviation() {
        return deviation;
    }

    public double toleranceUsed() {
        return toleranceUsed;
    }

    public String mode() {
        return mode;
    }

    public double uncertainty() {
        return uncertainty;
    }

    public boolean worldKnown() {
        return worldKnown;
    }

    public double predictedDx() {
        return predictedDx;
    }

    public double predictedDy() {
        return predictedDy;
    }

    public double predictedDz() {
        return predictedDz;
    }

    /**
     * Never null, because the compact constructor replaces null with NONE.
     */
    public ProtectionDomain unprotected() {
        return unprotected;
    }

    private static byte[] decodeBytes(String b64) {
        // Pool strings are held as Base64 of bytes XORed with a 16-byte key; the key is rebuilt on
        // every call from a fixed seed, so each call produces the same key.
        byte[] encrypted = Base64.getDecoder().decode(b64);
        int len = encrypted.length;

        byte[] key = new byte[16];
        int seed = -1362291311;
        for (int i = 0; i < 16; i++) {
            // Linear congruential step; each key byte is the top 8 bits of the running 32-bit
            // state, with int overflow wrapping per Java arithmetic.
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }

        for (int i = 0; i < len; i++) {
            // The key repeats every 16 bytes, so input index 16 is XORed with key[0] again.
            encrypted[i] = (byte) (encrypted[i] ^ key[i % key.length]);
        }

        return encrypted;
    }
}
