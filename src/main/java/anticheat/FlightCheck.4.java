package anticheat;

import com.alpha.ghostac.Main;
import java.util.Optional;
import org.bukkit.entity.Player;

public final class FlightCheck extends Check {

  private long lastApi = -1L;

  /**
   * Only counts while airborne for at least 2 ticks; otherwise both pattern buffers are cleared so
   * a landing starts fresh.
   */
  private void handleAirMovement(Player player, PlayerData data, double
      dy, double horizontal, int airTicksToUse) {
    if (airTicksToUse >= 2 && !player.isOnGround()) {
      boolean pausedVertical = dy < Double.longBitsToDouble(0x7660AB735A9EBE8AL ^ 0xC9D4D1921D30AAF1L);
      if (pausedVertical) {
        double lowYThreshold = Double.longBitsToDouble(0xE1117E8141C60232L ^ 0x5ED8E718D85F9BA8L);
        if (dy > lowYThreshold) {
          double peakCount = data.getBuffer(encodedStrings[9]);
          double previousDelta = data.getBuffer(encodedStrings[10]);

          // The pattern matches when the current and previous vertical deltas fall on opposite sides of the limit
          boolean pattern = false;
          // A stored zero means no previous delta, so the first in-range tick only records dy.
          if (previousDelta != 0.0) {
            double repeatMin = Double.longBitsToDouble(0xA098FD98B67CA67L ^ 0xB5C8645C95DF9B8BL);
            boolean highDrop = dy < repeatMin;
            boolean lastHigh = previousDelta < Double.longBitsToDouble(0x39cd0fb654ba2b6bL ^ 0x860ce4334a027a87L);
            pattern = highDrop != lastHigh;
          }
          // Saved before the pattern test so the next tick compares against this one.
          data.setBuffer(encodedStrings[10], dy);

          if (pattern) {
            peakCount += 1.0;
            data.setBuffer(encodedStrings[9], peakCount);
            if (peakCount >= Double.longBitsToDouble(0x8234E598A6EDBF9CL ^ 0xC224E598A6EDBF9CL)) {
              plugin().sendAlert(player, encodedStrings[2],
                  String.format(encodedStrings[11],
                  dy, previousDelta, peakCount, airTicksToUse), null);

              data.setBuffer(encodedStrings[9], Double.longBitsToDouble(0xb87999c96fdd2f50L ^ 0x879999c96fdd2f50L));

              String alertKey = encodedStrings[2];
              double value = data.getBuffer(encodedStrings[2]);
              // Raises this buffer to at least 1 and never lowers an existing higher value.
              data.setBuffer(alertKey, Math.max(value, 1.0));
            }
          } else {
            // A non-matching tick decays the count, floored at zero.
            peakCount = Math.max(0.0, peakCount - Double.longBitsToDouble(0x15C91EE5C2089F05L ^ 0x2A291EE5C2089F05L));
            String peakKey = encodedStrings[9];
            data.setBuffer(peakKey, peakCount);
          }
          return;
        }
      }
      // Outside the watched vertical range: let the pattern buffer decay and forget the last delta
      String d = encodedStrings[9];
      double val = data.getBuffer(encodedStrings[9]);
      data.setBuffer(d, Math.max(0.0,
          (val - Double.longBitsToDouble(0xAD5C5A21D0D7F476L ^ 0x928F6912E3E4C745L))));
      // With the stored delta cleared, the next in-range tick cannot complete a pattern.
      data.setBuffer(encodedStrings[10], 0.0);
      return;
    }
    data.setBuffer(encodedStrings[9], 0.0);
    data.setBuffer(encodedStrings[10], 0.0);
  }

  /**
   * Every call advances lastApi, so calling this twice per movement shrinks the second gap.
   */
  private double getTimeGap(PredictionContext prediction) {
    long now = prediction != null && prediction.input() != null
        ? prediction.input().timestampPacket()
        : System.currentTimeMillis();

    long previous = lastApi;

    long gap;
    if (previous > 0L) {
      gap = now - lastApi;
    } else {
      // No earlier timestamp yet, so 50 ms is assumed.
      gap = 50L;
    }

    lastApi = now;

    // Equal or backwards timestamps are clamped to 1 ms.
    if (gap < 1L) {
      gap = 1L;
    }

    if (gap > 900L) {
      return Double.longBitsToDouble(0x39E4A4F3120CB781L ^ 0x8614A4F3120CB781L);
    }
    return Math.max(1.0, gap / Double.longBitsToDouble(0xAF1A9DD480397D9L ^ 0x4AB8A9DD480397D9L));
  }

  /**
   * Falls back to MODERN when the plugin, adapter, profile or its physics value is null.
   */
  private static PhysicsMode getPhysicsMode(Player player, PlayerData data) {
    Main plugin = Main.getInstance();
    ProtocolAdapter adapter = plugin != null ? plugin.getProtocolVersionAdapter() : null;
    return adapter != null
        ? Optional.ofNullable(adapter.getProfile(player, data))
        .map(profile -> profile.physics)
        .orElse(PhysicsMode.MODERN)
        : PhysicsMode.MODERN;
  }
}
