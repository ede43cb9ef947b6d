/*
 * Holds one player's movement as mutable public fields (velocity, position, yaw, inputs), used as
 * search states that can be reset, copied and reduced by computeQuantizedKey to a long key. equals
 * and hashCode use only that key. The same class also serves as a snapshot built by capture from a
 * Bukkit Player: sprint, sneak and ground flags, potion effects, two attributes, freeze and eye
 * height, and optionally the location. Each part is read in its own try block, so one failed read
 * only clears its own flag. The two attributes are resolved once at class load from names decoded
 * by decode.
 */
package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class PlayerState {

    public double velX, velY, velZ;
    public double posX, posY, posZ;
    public float yaw;
    public int forward, strafe;
    public boolean jump, sneak, sprint;

    /**
     * Not part of the quantized key, so it never affects equals or hashCode, and copyFrom shares
     * the reference.
     */
    public String branchIdentifier; 

    /**
     * Only reset, copyFrom and computeQuantizedKey change this, so equals reflects the last
     * computed or copied key, not the current fields.
     */
    public long quantizedKey;

    
    public void reset() {
        velX = velY = velZ = 0.0;

        posX = posY = posZ = 0.0;

        yaw = 0.0F;

        forward = strafe = 0;

        jump = sneak = sprint = false;

        branchIdentifier = null;

        quantizedKey = 0L;
    }

    
    public void copyFrom(PlayerState other) {
        // A null source clears every field, including the key, instead of throwing.
        if (other == null) { reset(); return; }

        velX = other.velX; velY = other.velY; velZ = other.velZ;

        posX = other.posX; posY = other.posY; posZ = other.posZ;

        yaw = other.yaw;

        forward = other.forward; strafe = other.strafe;

        jump = other.jump; sneak = other.sneak; sprint = other.sprint;

        branchIdentifier = other.branchIdentifier;

        quantizedKey = other.quantizedKey;
    }

    /**
     * epsilon is the velocity bucket size and must be positive: with velY -0.0784 and epsilon
     * 0.01, -7.84 rounds to -8, while zero epsilon turns a non-zero velocity into an infinite
     * quotient that rounds to a long bound.
     */
    public long computeQuantizedKey(double epsilon) {
        long qx = (long)Math.round(velX / epsilon);

        long qy = (long)Math.round(velY / epsilon);

        long qz = (long)Math.round(velZ / epsilon);

        // Yaw is quantized to hundredths of a degree
        long qyaw = Math.round(yaw * 100f);

        // Each axis gets its own odd multiplier before the XOR, so equal buckets on different axes
        // do not cancel each other; overflow just wraps.
        long mx = (qx * 73_856_093L);

        long my = (qy * 19_349_663L);

        long mz = (qz * 83_492_791L);

        // Pack the movement inputs into a small bit field
        long mstate = (forward + 2L) | ((strafe + 2L) << 3) | ((jump ? 1L : 0) << 6) | ((sneak ? 1L : 0) << 7) | ((sprint ? 1L : 0) << 8);

        long mval = (qyaw * 49_979_687L);

        // States whose velocities fall in the same buckets, with the same yaw hundredths and
        // inputs, get the same key, so position is ignored and such states count as equal.
        quantizedKey = (mx ^ my ^ mz ^ mval ^ (mstate * 3_141_592_653_589_793L));

        return quantizedKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PlayerState)) return false;
        PlayerState ps = (PlayerState) o;
        return (quantizedKey == ps.quantizedKey);
    }
    /**
     * Hashes the same key that equals compares, keeping the two consistent.
     */
    @Override public int hashCode() { return Long.hashCode(quantizedKey); }

/**
 * Immutable snapshot of player state. Reads are best effort; a failed read
 * leaves the matching "read" flag false.
 */
    // Encoded attribute names, decoded at class load.
    private static final String[] lookupNames = {
            new String(decode("Tj/gMkzZMSho5bHZjcw1"), StandardCharsets.UTF_8),
            new String(decode("Tj/gMkzZMShi+KbKid0ih1Yp/jJb1A=="), StandardCharsets.UTF_8),
            new String(decode("RDX4MlPVPCNw5KDKgdw="), StandardCharsets.UTF_8)
    };

    /**
     * These initializers run in textual order, so lookupNames must stay declared above them or the
     * lookups find no names and both attributes end up null.
     */
    private static final Attribute movementAttribute = findMovementAttribute();
    private static final Attribute gravityAttribute = findGravityAttribute();

    private final boolean sprinting;
    private final boolean sneaking;
    private final boolean onGround;
    private final boolean effectsRead;
    private final boolean slowFalling;
    private final boolean levitation;
    private final int levitationAmplifier;
    private final boolean jumpBoost;
    private final int jumpBoostAmplifier;
    private final boolean speed;
    private final int speedAmplifier;
    private final boolean slowness;
    private final int slownessAmplifier;
    private final boolean dolphinsGrace;
    private final boolean hasMovementSpeed;
    private final double movementSpeed;
    private final boolean hasGravity;
    private final double gravity;
    private final boolean frozen;
    private final boolean eyeHeightRead;
    private final float eyeHeight;
    private final Location location;

    /** A search state: only the public movement fields are used, and no snapshot read is made. */
    public PlayerState() {
        // No snapshot is read here, so every snapshot flag is false, every number zero and
        // location null.
        this.sprinting = this.sneaking = this.onGround = this.effectsRead = this.slowFalling = this.levitation = false;
        this.jumpBoost = this.speed = this.slowness = this.dolphinsGrace = this.hasMovementSpeed = false;
        this.hasGravity = this.frozen = this.eyeHeightRead = false;
        this.levitationAmplifier = this.jumpBoostAmplifier = this.speedAmplifier = this.slownessAmplifier = 0;
        this.movementSpeed = this.gravity = 0.0D;
        this.eyeHeight = 0.0F;
        this.location = null;
    }

    /**
     * Reads each group of values into locals first, because final fields can be assigned only once
     * and a try/catch cannot assign them in both branches.
     */
    private PlayerState(Player player, boolean captureLocation) {
        this.sprinting = player.isSprinting();
        this.sneaking = player.isSneaking();
        this.onGround = player.isOnGround();

        boolean afterEffectsRead = false;
        boolean afterSlowFalling = false;
        boolean afterLevitation = false;
        int afterLevitationAmplifier = 0;
        boolean afterJumpBoost = false;
        int afterJumpBoostAmplifier = 0;
        boolean afterSpeed = false;
        int afterSpeedAmplifier = 0;
        boolean afterSlowness = false;
        int afterSlownessAmplifier = 0;
        boolean afterDolphinsGrace = false;
        try {
            PotionEffect slow = null;
            PotionEffect levitate = null;
            PotionEffect jump = null;
            PotionEffect jumpLegacy = null;
            PotionEffect spd = null;
            PotionEffect slw = null;
            PotionEffect dolphins = null;
            // If a type appears twice, the later entry replaces the earlier one for the exact-type
            // matches.
            for (PotionEffect effect : player.getActivePotionEffects()) {
                PotionEffectType type = effect.getType();
                if (type.equals(PotionEffectType.SLOW_FALLING)) {
                    slow = effect;
                } else if (type.equals(PotionEffectType.LEVITATION)) {
                    levitate = effect;
                } else if (type.equals(PotionEffectType.JUMP_BOOST)) {
                    jump = effect;
                } else if (type.equals(PotionEffectType.SPEED)) {
                    spd = effect;
                } else if (type.equals(PotionEffectType.SLOWNESS)) {
                    slw = effect;
                }
                // Name matching keeps the first hit and is used only when no exact JUMP_BOOST
                // match was found.
                if (jumpLegacy == null && PlayerState.matchesEffect(type, "JUMP")) {
                    jumpLegacy = effect;
                }
                if (dolphins == null && PlayerState.matchesEffect(type, "DOLPHINS_GRACE")) {
                    dolphins = effect;
                }
            }
            afterSlowFalling = slow != null;
            if (levitate != null) {
                afterLevitation = true;
                afterLevitationAmplifier = levitate.getAmplifier();
            }
            // An exact type match wins over the name match.
            if (jump == null) {
                jump = jumpLegacy;
            }
            if (jump != null) {
                afterJumpBoost = true;
                afterJumpBoostAmplifier = jump.getAmplifier();
            }
            if (spd != null) {
                afterSpeed = true;
                afterSpeedAmplifier = spd.getAmplifier();
            }
            if (slw != null) {
                afterSlowness = true;
                afterSlownessAmplifier = slw.getAmplifier();
            }
            afterDolphinsGrace = dolphins != null;
            afterEffectsRead = true;
        } catch (Throwable ignored) {
            afterEffectsRead = false;
        }
        this.effectsRead = afterEffectsRead;
        this.slowFalling = afterSlowFalling;
        this.levitation = afterLevitation;
        this.levitationAmplifier = afterLevitationAmplifier;
        this.jumpBoost = afterJumpBoost;
        this.jumpBoostAmplifier = afterJumpBoostAmplifier;
        this.speed = afterSpeed;
        this.speedAmplifier = afterSpeedAmplifier;
        this.slowness = afterSlowness;
        this.slownessAmplifier = afterSlownessAmplifier;
        this.dolphinsGrace = afterDolphinsGrace;

        boolean afterHasMovementSpeed = false;
        double afterMovementSpeed = 0.0;
        boolean afterHasGravity = false;
        double afterGravity = 0.0;
        try {
            // A null attribute means it was not resolved at class load, so its has-flag stays
            // false and its value 0.0.
            if (movementAttribute != null) {
                AttributeInstance inst = player.getAttribute(movementAttribute);
                if (inst != null) {
                    afterMovementSpeed = inst.getValue();
                    afterHasMovementSpeed = true;
                }
            }
            if (gravityAttribute != null) {
                AttributeInstance inst = player.getAttribute(gravityAttribute);
                if (inst != null) {
                    afterGravity = inst.getValue();
                    afterHasGravity = true;
                }
            }
        } catch (Throwable ignored) {
        }
        this.hasMovementSpeed = afterHasMovementSpeed;
        this.movementSpeed = afterMovementSpeed;
        this.hasGravity = afterHasGravity;
        this.gravity = afterGravity;

        boolean afterFrozen = false;
        try {
            // Counts as frozen only while freeze ticks are above zero; if the call fails, frozen
            // stays false.
            afterFrozen = player.getFreezeTicks() > 0;
        } catch (Throwable ignored) {
        }
        this.frozen = afterFrozen;

        // Without captureLocation, location() returns null.
        this.location = captureLocation ? player.getLocation() : null;

        // Entity eye height where the runtime supports the API.
        boolean afterEyeHeightRead = false;
        // This fallback is kept when getEyeHeight fails, and eyeHeightRead then stays false.
        float afterEyeHeight = 1.62f;
        try {
            afterEyeHeight = (float) player.getEyeHeight();
            afterEyeHeightRead = true;
        } catch (Throwable ignored) {
        }
        this.eyeHeightRead = afterEyeHeightRead;
        this.eyeHeight = afterEyeHeight;
    }

    /** Captures the snapshot; returns null for a null player. */
    public static PlayerState capture(Player player, boolean captureLocation) {
        // Callers must handle the null result instead of an exception.
        if (player == null) {
            return null;
        }
        return new PlayerState(player, captureLocation);
    }

    // --- movement flags ---

    public boolean sprinting() {
        return sprinting;
    }

    public boolean sneaking() {
        return sneaking;
    }

    public boolean onGround() {
        return onGround;
    }

    // --- potion effects ---

    public boolean effectsRead() {
        // When false, every effect flag is false and every amplifier zero, whatever the player
        // had.
        return effectsRead;
    }

    public boolean slowFalling() {
        return slowFalling;
    }

    public boolean levitation() {
        return levitation;
    }

    public int levitationAmplifier() {
        return levitationAmplifier;
    }

    public boolean jumpBoost() {
        return jumpBoost;
    }

    public int jumpBoostAmplifier() {
        return jumpBoostAmplifier;
    }

    public boolean speed() {
        return speed;
    }

    public int speedAmplifier() {
        return speedAmplifier;
    }

    public boolean slowness() {
        return slowness;
    }

    public int slownessAmplifier() {
        return slownessAmplifier;
    }

    public boolean dolphinsGrace() {
        return dolphinsGrace;
    }

    // --- attributes ---

    public boolean hasMovementSpeed() {
        return hasMovementSpeed;
    }

    public double movementSpeed() {
        // Reads 0.0 when hasMovementSpeed is false, so check that flag first.
        return movementSpeed;
    }

    public boolean hasGravity() {
        return hasGravity;
    }

    public double gravity() {
        // Reads 0.0 when hasGravity is false.
        return gravity;
    }

    // --- environment ---

    public boolean frozen() {
        return frozen;
    }

    public boolean eyeHeightRead() {
        return eyeHeightRead;
    }

    public float eyeHeight() {
        return eyeHeight;
    }

    public Location location() {
        // Null for search states and for snapshots taken without captureLocation.
        return location;
    }

    /**
     * Tries lookupNames[1] and then lookupNames[2] by exact enum name, then scans
     * Attribute.values() and returns the first constant whose name contains lookupNames[2]; it
     * returns null when nothing matches.
     */
    private static Attribute findAttribute() {
        try {
            return Attribute.valueOf(lookupNames[1]);
        } catch (Throwable ignored) {
        }
        try {
            return Attribute.valueOf(lookupNames[2]);
        } catch (Throwable ignored) {
        }
        for (Attribute attr : Attribute.values()) {
            String name = attr.name();
            if (name.endsWith(lookupNames[2]) || name.contains(lookupNames[2])) {
                return attr;
            }
        }
        return null;
    }

    /**
     * Wraps the search so that any error during class initialization leaves the attribute null
     * instead of failing the class.
     */
    private static Attribute findMovementAttribute() {
        try {
            return findAttribute();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Exact lookup of lookupNames[0] only, with no scan; any failure gives null.
     */
    private static Attribute findGravityAttribute() {
        try {
            return Attribute.valueOf(lookupNames[0]);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Compares the legacy effect name first, then the key part of the namespaced key, both
     * ignoring case; any exception counts as no match.
     */
    private static boolean matchesEffect(PotionEffectType type, String targetName) {
        try {
            if (type.getName().equalsIgnoreCase(targetName)) {
                return true;
            }
            return type.getKey().getKey().equalsIgnoreCase(targetName);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Decodes Base64, then XORs each byte with a 16-byte key that repeats every 16 bytes, so the
     * output has the same length as the decoded input.
     */
    private static byte[] decode(String data) {
        byte[] decoded = Base64.getDecoder().decode(data);
        int dataLen = decoded.length;
        byte[] key = new byte[16];
        int state = -2010563751;
        for (int i = 0; i < 16; i++) {
            // A linear congruential step from a fixed seed; each key byte is the top 8 bits of the
            // state, so the key is the same on every run.
            state = state * 1103515245 + 12345;
            key[i] = (byte) (state >>> 24);
        }
        for (int i = 0; i < dataLen; i++) {
            decoded[i] = (byte) (decoded[i] ^ key[i % 16]);
        }
        return decoded;
    }
}
