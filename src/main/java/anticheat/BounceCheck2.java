package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.entity.Player;

public final class BounceCheck2 extends Check
{
    private static final String[] strings;

    public BounceCheck2(PlayerData data)
    {
        super(data);
    }

    @Override
    public String name()
    {
        return strings[0];
    }

    @Override
    public String category()
    {
        return strings[1];
    }

    @Override
    public EvidenceLevel evidence()
    {
        return EvidenceLevel.HARD;
    }

    @Override
    public void onPostPrediction(PredictionResult prediction)
    {
        if (this.data != null)
        {
            if (this.data.isGeyserExempt()) return;
        }
        Player player = player();
        MoveContext ctx = this.data == null ? null : this.data.lastMoveFrame();
        MovementProcessor processor = plugin() == null ? null : plugin().getMovementProcessor();
        if (player != null && ctx != null && processor != null && !ctx.lowTps)
        {
            processor.handleBounceHackCheck(player, this.data, ctx.motion, ctx.from, ctx.event);
        }
    }

    // XORs the Base64-decoded bytes with a 16-byte key derived from a linear congruential generator
    private static byte[] decode22(String s) {
        byte[] enc = Base64.getDecoder().decode(s);
        int len = enc.length;
        byte[] key = new byte[16];
        int seed = 2142439307;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte)(seed >>> 24);
        }
        for (int i = 0; i < len; i++) {
            enc[i] = (byte)(enc[i] ^ key[i % 16]);
        }
        return enc;
    }

    static {
        strings = new String[] {
                new String(decode22("bm3s50++"), StandardCharsets.UTF_8),
                new String(decode22("YW3v7EG+72o="), StandardCharsets.UTF_8)
        };
    }
}
