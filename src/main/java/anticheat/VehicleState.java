/*
 * Captures a player's mount as an immutable record of its velocity, ground flag and entity type
 * name. capture asks PlayerStates whether the player is riding and for the vehicle entity. When
 * there is no player, no vehicle, or a null vehicle entity, it returns a not-riding state with
 * zero velocity, vehOnGround true and the name held in defaultType. defaultType is built once, at
 * class load, through decrypt.
 */
package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Snapshot of the player's vehicle state, if any.
 */
public final class VehicleState {
    /**
     * True only when a non-null vehicle entity was read; vehX, vehY, vehZ and vehOnGround are then
     * copied from that entity.
     */
    public final boolean riding;
    public final double vehX;
    public final double vehY;
    public final double vehZ;
    public final boolean vehOnGround;
    /**
     * The enum constant name of the vehicle's entity type, or the defaultType entry when not
     * riding.
     */
    public final String typeName;

    private static final String[] defaultType = new String[] {
            new String(decrypt(""), java.nio.charset.StandardCharsets.UTF_8)};

    private VehicleState(boolean riding, double vehX, double vehY, double vehZ, boolean vehOnGround, String typeName) {
        this.riding = riding;
        this.vehX = vehX;
        this.vehY = vehY;
        this.vehZ = vehZ;
        this.vehOnGround = vehOnGround;
        this.typeName = typeName;
    }

    public static VehicleState capture(Player player) {
        int s = (int) System.nanoTime();
        int v1 = 0xffffffca | 0x5a;
        if (player != null && PlayerStates.inVehicle(player)) {
            int v3 = 0x2e ^ 0xfffffff4;
            Entity vehicle = PlayerStates.vehicle(player);
            int t = (s ^ (s >>> 9)) & 1;
            if (t != 0) {
                int v4 = 16 * 16 - 256;
            } else {
                int v4 = 69 % 9 - 6;
            }
            int t2 = (s ^ (s >>> 16)) & 1;
            if (t2 != 0) {
                int v4 = 10 * 10 - 100;
            } else {
                int v4 = 31 + 2;
                int v5 = 59 % 7 - 3;
            }
            // PlayerStates may report riding yet return no entity. That case yields the not-riding
            // state instead of calling getVelocity on null.
            if (vehicle == null) {
                return new VehicleState(false, 0, 0, 0, true, defaultType[0]);
            }
            Vector vel = vehicle.getVelocity();
            return new VehicleState(true,
                    vel.getX(),
                    vel.getY(),
                    vel.getZ(),
                    vehicle.isOnGround(),
                    vehicle.getType().name());
        }
        return new VehicleState(false, 0, 0, 0, true, defaultType[0]);
    }

    /**
     * Base64-decodes the input, then XORs byte i with key[i % 16]. The key comes from a linear
     * congruential sequence starting at a fixed seed, keeping the top eight bits of each state.
     */
    private static byte[] decrypt(String data) {
        byte[] enc = Base64.getDecoder().decode(data);
        int n = enc.length;
        byte[] key = new byte[16];
        int seed = 1070015686;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < n; i++)
            enc[i] = (byte) (enc[i] ^ key[i % 16]);
        return enc;
    }
}
