package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class MovementPotions {

    /**
     * Holds the resolved attribute, possibly null, and is only meaningful once attributeResolved
     * is true.
     */
    private static volatile Attribute cachedAttribute;
    /**
     * Written after cachedAttribute, so a thread that reads true through this volatile also sees
     * the cached value. A null result is cached too, so resolution is never retried.
     */
    private static volatile boolean attributeResolved;

    private MovementPotions() {}

    /**
     * Effect factors multiply together. The attribute ratio then replaces that product only when
     * it is larger, and the result is floored at 0.05. A null player gives 1.0.
     */
    public static double movementSpeedMultiplier(Player player) {
        double mul = 1.0;
        if (player == null) {
            return mul;
        }
        int speed = getFirstAmplifier(player, PotionEffectType.SPEED, lookupKeys[0], lookupKeys[0]);
        if (speed >= 0) {
            // Example: amplifier 1 (Speed II) gives 1.0 * (1 + 0.2 * 2) = 1.4.
            mul = mul * (1.0 + 0.2 * (speed + 1));
        }
        int slow = getFirstAmplifier(player, PotionEffectType.SLOWNESS, lookupKeys[1], lookupKeys[2]);
        if (slow >= 0) {
            // Example: amplifier 0 gives 0.85. Amplifier 6 gives 1 - 1.05, which is clamped to 0,
            // and the final floor later lifts the result to 0.05.
            mul = mul * Math.max(0.0, 1.0 - 0.15 * (slow + 1));
        }
        // This effect is found only by name, and any level gives the same flat 15 percent.
        int dolphins = getEffectAmplifier(player, lookupKeys[3]);
        if (dolphins >= 0) {
            mul = mul * 1.15;
        }
        try {
            Attribute attr = resolveMovementAttribute();
            if (attr != null) {
                AttributeInstance inst = player.getAttribute(attr);
                if (inst != null) {
                    double val = inst.getValue();
                    if (val > 0.0) {
                        // relative to the default base movement speed
                        double attrMul = val / (double) 0.1f;
                        // Example: a value of 0.13 gives about 1.3, which overrides a potion
                        // product of 1.2 but not one of 1.4.
                        if (attrMul > mul) {
                            mul = attrMul;
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            // empty catch block
        }
        return Math.max(0.05, mul);
    }

    /**
     * Tries two names with Attribute.valueOf, then scans Attribute.values() comparing name() with
     * the same two, so whichever form this server exposes is found. The result is cached even when
     * it is null.
     */
    private static Attribute resolveMovementAttribute() {
        if (attributeResolved) {
            return cachedAttribute;
        }
        // The second check inside the lock stops two threads that both saw false from both running
        // the lookup.
        synchronized (MovementPotions.class) {
            if (attributeResolved) {
                return cachedAttribute;
            }
            Attribute attribute = null;
            try {
                attribute = Attribute.valueOf(lookupKeys[4]);
            } catch (Throwable throwable) {
                // empty catch block
            }
            if (attribute == null) {
                try {
                    attribute = Attribute.valueOf(lookupKeys[5]);
                } catch (Throwable throwable) {
                    // empty catch block
                }
            }
            if (attribute == null) {
                try {
                    Attribute[] attributeArray = Attribute.values();
                    int n2 = attributeArray.length;
                    for (int i = 0; i < n2; ++i) {
                        Attribute attribute3 = attributeArray[i];
                        if (attribute3 == null) continue;
                        String string = attribute3.name();
                        if (!lookupKeys[4].equals(string) && !lookupKeys[5].equals(string)) continue;
                        attribute = attribute3;
                        break;
                    }
                } catch (Throwable throwable) {
                    // empty catch block
                }
            }
            cachedAttribute = attribute;
            attributeResolved = true;
            return attribute;
        }
    }

    /**
     * Adds up a slack allowance for horizontal checks. Each typed effect adds a base plus a
     * per-level step, and effects found only by name add flat amounts. Example: amplifier 0 on the
     * first effect plus amplifier 1 on the jump effect gives (0.025 + 0.02) + (0.03 + 0.04) =
     * 0.115.
     */
    public static double horizontalUncertainty(Player player) {
        double double0 = 0.0;
        if (player == null) {
            return double0;
        }
        int amplifier = getFirstAmplifier(player, PotionEffectType.SPEED, lookupKeys[0], lookupKeys[0]);
        if (amplifier >= 0) {
            double0 += 0.025 + 0.02 * (amplifier + 1);
        }
        PotionEffectType potionEffectType = PotionEffectType.SLOWNESS;
        amplifier = getFirstAmplifier(player, potionEffectType, lookupKeys[1], lookupKeys[2]);
        if (amplifier >= 0) {
            double0 += 0.015 + 0.01 * (amplifier + 1);
        }
        potionEffectType = PotionEffectType.JUMP_BOOST;
        amplifier = getFirstAmplifier(player, potionEffectType, lookupKeys[6], lookupKeys[7]);
        if (amplifier >= 0) {
            double0 += 0.03 + 0.02 * (amplifier + 1);
        }
        potionEffectType = PotionEffectType.LEVITATION;
        amplifier = getFirstAmplifier(player, potionEffectType, lookupKeys[8], lookupKeys[8]);
        if (amplifier >= 0) {
            double0 += 0.04 + 0.02 * (amplifier + 1);
        }
        potionEffectType = PotionEffectType.SLOW_FALLING;
        amplifier = getFirstAmplifier(player, potionEffectType, lookupKeys[9], lookupKeys[9]);
        if (amplifier >= 0) {
            double0 += 0.02;
        }
        // This entry also feeds movementSpeedMultiplier, where it adds a flat 15 percent.
        amplifier = getEffectAmplifier(player, lookupKeys[3]);
        if (amplifier >= 0) {
            double0 += 0.03;
        }
        // This entry also feeds hasteAmplifier, so it affects both movement and mining results.
        amplifier = getEffectAmplifier(player, lookupKeys[10]);
        if (amplifier >= 0) {
            double0 += 0.02;
        }
        return double0;
    }

    /**
     * Example: amplifier 1 gives 0.04 + 0.03 * 2 = 0.10. A null player or an absent effect gives
     * -1 from the lookup, and so 0.
     */
    public static double jumpHorizontalBoost(Player player) {
        int amplifier = getFirstAmplifier(player, PotionEffectType.JUMP_BOOST, lookupKeys[6], lookupKeys[7]);
        return amplifier < 0 ? 0.0 : 0.04 + 0.03 * (amplifier + 1);
    }

    public static int speedAmplifier(Player player) {
        return getFirstAmplifier(player, PotionEffectType.SPEED, lookupKeys[0], lookupKeys[0]);
    }

    /**
     * Takes the larger of the typed lookup and a name-only lookup, so the result is -1 only when
     * neither is found.
     */
    public static int hasteAmplifier(Player player) {
        int n3 = getFirstAmplifier(player, PotionEffectType.HASTE, lookupKeys[11], lookupKeys[12]);
        int n4 = getEffectAmplifier(player, lookupKeys[10]);
        return Math.max(n3, n4);
    }

    public static int miningFatigueAmplifier(Player player) {
        return getFirstAmplifier(player, PotionEffectType.MINING_FATIGUE, lookupKeys[13], lookupKeys[14]);
    }

    /**
     * A typed match wins. Otherwise the names are tried in order and the first name that matches
     * wins. A null type or an empty name list falls straight through to -1. A repeated name only
     * repeats the same scan.
     */
    private static int getFirstAmplifier(Player player, PotionEffectType potionEffectType, String ... stringArray) {
        if (player == null) {
            return -1;
        }
        if (potionEffectType != null) {
            try {
                PotionEffect potionEffect = player.getPotionEffect(potionEffectType);
                if (potionEffect != null) {
                    return potionEffect.getAmplifier();
                }
            } catch (Throwable throwable) {
                // empty catch block
            }
        }
        // fall back to matching the active effects by name
        int n2 = 0;
        int n3 = stringArray.length;
        while (n2 < n3) {
            String string = stringArray[n2];
            int n5 = getEffectAmplifier(player, string);
            if (n5 >= 0) {
                return n5;
            }
            ++n2;
        }
        return -1;
    }

    /**
     * Compares each active effect case-insensitively, first by its legacy name and then by the key
     * part of its namespaced key, and returns the first match in iteration order. Each comparison
     * has its own try block, so a failing getName still lets the key comparison run.
     */
    private static int getEffectAmplifier(Player player, String string) {
        if (player != null && string != null) {
            try {
                for (PotionEffect potionEffect : player.getActivePotionEffects()) {
                    if (potionEffect == null || potionEffect.getType() == null) {
                        continue;
                    }
                    try {
                        String string2 = potionEffect.getType().getName();
                        if (string2 != null && string2.equalsIgnoreCase(string)) {
                            return potionEffect.getAmplifier();
                        }
                    } catch (Throwable throwable) {
                        // empty catch block
                    }
                    try {
                        String string3 = potionEffect.getType().getKey().getKey();
                        if (string3 != null) {
                            if (string3.equalsIgnoreCase(string)) {
                                return potionEffect.getAmplifier();
                            }
                        }
                    } catch (Throwable throwable) {
                        // empty catch block
                    }
                }
                return -1;
            } catch (Throwable throwable) {
                // A failure while iterating the effects counts as no match, not as an error.
                return -1;
            }
        }
        return -1;
    }

    // Base64 decode, then XOR with a 16-byte key from a fixed LCG seed
    private static byte[] decodeBase64Xor(String string) {
        byte[] byArray = Base64.getDecoder().decode(string);
        int n = byArray.length;
        byte[] byArray2 = new byte[16];
        // The seed, multiplier and increment are fixed, so every class load derives the same
        // 16-byte key. The int multiplication wraps on overflow, and that wrapping is part of the
        // sequence.
        int n2 = 1536717556;
        for (int i = 0; i < 16; ++i) {
            n2 = n2 * 1103515245 + 12345;
            // Each key byte is the top 8 bits of the current 32-bit state.
            byArray2[i] = (byte)(n2 >>> 24);
        }
        for (int i = 0; i < n; ++i) {
            // The key repeats every 16 bytes, and the decoded array is changed in place and
            // returned.
            byArray[i] = (byte)(byArray[i] ^ byArray2[i % 16]);
        }
        return byArray;
    }

    static {
        // Runs once at class load, before any method reads lookupKeys. Input that is not valid
        // Base64 would make the decoder throw here, and class initialization would then fail.
        // Entries are used by position: 0 with speed, 1 and 2 with slowness, 6 and 7 with jump
        // boost, 11 and 12 with haste, 13 and 14 with mining fatigue.
        lookupKeys = new String[]{new String(MovementPotions.decodeBase64Xor("HJA6U0w="), StandardCharsets.UTF_8), new String(MovementPotions.decodeBase64Xor("HIwwQUbLraM="), StandardCharsets.UTF_8), new String(MovementPotions.decodeBase64Xor("HIwwQQ=="), StandardCharsets.UTF_8), new String(MovementPotions.decodeBase64Xor("C48zRkDHsKOMOfxPSPQ="), StandardCharsets.UTF_8), new String(MovementPotions.decodeBase64Xor("Ao8pU0XLsKSMLf5LTvU="), StandardCharsets.UTF_8), new String(MovementPotions.decodeBase64Xor("CIUxU1rHva+eMfhLRvRD5xCTL1NNyg=="), StandardCharsets.UTF_8), new String(MovementPotions.decodeBase64Xor("BZUyRlfMsb+AKg=="), StandardCharsets.UTF_8), new String(MovementPotions.decodeBase64Xor("BZUyRg=="), StandardCharsets.UTF_8), new String(MovementPotions.decodeBase64Xor("A4UpX1zPqrmcMA=="), StandardCharsets.UTF_8), new String(MovementPotions.decodeBase64Xor("HIwwQVfIv7yfN+BJ"), StandardCharsets.UTF_8), new String(MovementPotions.decodeBase64Xor("DI8xUl3Hqq+DMflLWQ=="), StandardCharsets.UTF_8), new String(MovementPotions.decodeBase64Xor("B4EsQk0="), StandardCharsets.UTF_8), new String(MovementPotions.decodeBase64Xor("CYEsQlfKt7eUN+BJ"), StandardCharsets.UTF_8), new String(MovementPotions.decodeBase64Xor("AokxX0bJobaSKudJXvQ="), StandardCharsets.UTF_8), new String(MovementPotions.decodeBase64Xor("HIwwQVfKt7eUN+BJ"), StandardCharsets.UTF_8)};
    }

    /**
     * Holds 15 entries, indices 0 to 14. It is assigned only in the static block above.
     */
    private static final String[] lookupKeys;
}
