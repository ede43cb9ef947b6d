package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.configuration.file.FileConfiguration;

public final class CheckSettings {

    public final boolean enabled;
    public final boolean packetOrder;
    public final boolean badPackets;
    public final boolean movement;
    public final boolean combat;
    public final boolean world;
    public final boolean reachQueue;
    public final boolean preferPacketCombat;
    public final boolean deferBukkitCombatSync;
    public final boolean legacyMovementHeuristics;
    private static final String[] strings = {
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
    };

    public CheckSettings(boolean enabled, boolean packetOrder, boolean badPackets, boolean movement, boolean combat, boolean world, boolean reachQueue, boolean preferPacketCombat, boolean deferBukkitCombatSync, boolean legacyMovementHeuristics) {
        this.enabled = enabled;
        this.packetOrder = packetOrder;
        this.badPackets = badPackets;
        this.movement = movement;
        this.combat = combat;
        this.world = world;
        this.reachQueue = reachQueue;
        this.preferPacketCombat = preferPacketCombat;
        this.deferBukkitCombatSync = deferBukkitCombatSync;
        this.legacyMovementHeuristics = legacyMovementHeuristics;
    }

    public static CheckSettings from(FileConfiguration c) {
        boolean en = c.getBoolean(strings[0], true);
        return new CheckSettings(
                en,
                en && c.getBoolean(strings[1], true),
                en && c.getBoolean(strings[2], true),
                en && c.getBoolean(strings[3], true),
                en && c.getBoolean(strings[4], true),
                en && c.getBoolean(strings[5], true),
                c.getBoolean(strings[6], false),
                c.getBoolean(strings[7], true),
                c.getBoolean(strings[8], true),
                c.getBoolean(strings[9], true)
        );
    }

    // XOR-decodes a string constant with a key derived from a linear congruential generator
    private static byte[] decodeBytes(String s) {
        byte[] data = Base64.getDecoder().decode(s);
        byte[] key = new byte[16];
        int state = 359723052;
        for(int i = 0; i < key.length; i++) {
            state = state * 1103515245 + 12345;
            key[i] = (byte)(state >>> 24);
        }
        for(int i = 0; i < data.length; i++) {
            data[i] = (byte)(data[i] ^ key[i % key.length]);
        }
        return data;
    }
}
