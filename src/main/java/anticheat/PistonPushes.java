package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;

/**
 * Piston push model: tracks piston activity by block position and estimates nearby pushes.
 */
public final class PistonPushes {
    private static final Map<Long, Integer> pistonTicks = new ConcurrentHashMap<>();

    private PistonPushes() {
    }

    public static void notePistonActivity(int bx, int by, int bz, int tick) {
        pistonTicks.put(packPosition(bx, by, bz), tick);
    }

    public static List<double[]> timedPushes(LayeredBlockView world,
                                             Location from,
                                             int currentTick,
                                             PhysicsMode physics) {
        List<double[]> pushes = new ArrayList<>(8);
        if (world == null || from == null) {
            return pushes;
        }
        int window = physics != null && physics.family != null && physics.family.startsWith(lookupNames[0]) ? 4 : 3;
        int bx = from.getBlockX();
        int by = from.getBlockY();
        int bz = from.getBlockZ();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    int x = bx + dx;
                    int y = by + dy;
                    int z = bz + dz;
                    Material material = world.getBlockType(x, y, z);
                    if (material == null || !material.name().contains(lookupNames[1])) {
                        continue;
                    }
                    long key = packPosition(x, y, z);
                    Integer started = pistonTicks.get(key);
                    int age = started == null ? 0 : Math.max(0, currentTick - started);
                    if (started != null && age > window + 2) {
                        continue;
                    }
                    double amount = started == null
                            ? 1.0
                            : Math.min(1.0, (age + 1) / (double) Math.max(1, window));
                    boolean sticky = material.name().contains(lookupNames[2]);
                    double base = (material.name().contains(lookupNames[3]) ? 1.0 : 0.5) * amount;
                    if (sticky) {
                        base += 0.05 * amount;
                    }
                    int direction = directionOf(material.name());
                    double pushX = 0.0;
                    double pushY = 0.0;
                    double pushZ = 0.0;
                    switch (direction) {
                        case 0:
                            pushY = -base;
                            break;
                        case 1:
                            pushY = base;
                            break;
                        case 2:
                            pushZ = -base;
                            break;
                        case 3:
                            pushZ = base;
                            break;
                        case 4:
                            pushX = -base;
                            break;
                        default:
                            pushX = base;
                            break;
                    }
                    pushes.add(new double[]{pushX, pushY, pushZ});
                    pushes.add(new double[]{pushX * 0.5, pushY * 0.5, pushZ * 0.5});
                    if (started == null) {
                        notePistonActivity(x, y, z, currentTick);
                    }
                }
            }
        }
        return pushes;
    }

    private static int directionOf(String material) {
        if (material == null) {
            return 5;
        }
        if (material.contains(lookupNames[4])) {
            return 0;
        }
        if (material.contains(lookupNames[5])) {
            return 1;
        }
        if (material.contains(lookupNames[6])) {
            return 2;
        }
        if (material.contains(lookupNames[7])) {
            return 3;
        }
        if (material.contains(lookupNames[8])) {
            return 4;
        }
        return 5;
    }

    private static long packPosition(int x, int y, int z) {
        return (x & 0x3ffffffL) << 38 | (z & 0x3ffffffL) << 12 | (y & 0xfffL);
    }

    public static void clear() {
        pistonTicks.clear();
    }

    // Encoded lookup strings, decoded at class load.
    private static final String[] lookupNames = {
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8)
    };

    private static byte[] decode(String text) {
        byte[] data = Base64.getDecoder().decode(text);
        int length = data.length;
        byte[] key = new byte[16];
        int state = -1268611145;
        for (int i = 0; i < 16; i++) {
            state = state * 1103515245 + 12345;
            key[i] = (byte) (state >>> 24);
        }
        for (int i = 0; i < length; i++) {
            data[i] = (byte) (data[i] ^ key[i % 16]);
        }
        return data;
    }
}
