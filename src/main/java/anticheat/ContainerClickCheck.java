/*
 * Flags players who take items out of chests, shulker boxes or barrels at suspicious click rates,
 * using either of two entry points. handlePacketClick handles packet-level quick moves and
 * delegates timing to the ClickTracker held in PlayerData. handleCheck handles Bukkit
 * InventoryClickEvents, timing the gap between qualifying clicks and growing or shrinking a
 * per-check buffer in PlayerData until it crosses a limit. Both paths report through
 * plugin.sendAlert, keyed by messages[0], the same name getCheckName returns.
 */
package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;

/**
 * 容器快速点击行为检测
 */
public class ContainerClickCheck extends AbstractCheck implements Listener {

    /**
     * Gaps strictly below 35 ms count as fast clicks in handleCheck, so a 35 ms gap already counts
     * as slow and lowers the buffer.
     */
    private static final long fastClickThresholdMs = 35L;
    private final Main plugin;

    /**
     * Each entry comes from decodeString at class load; entries 4 and 5 are format patterns for
     * String.format.
     */
    private static final String[] messages = {
        new String(decodeString("EIkoJJMFMMD6LVWA"), StandardCharsets.UTF_8),
        new String(decodeString("MY0iNIw="), StandardCharsets.UTF_8),
        new String(decodeString("MpQ5OMolMMD6LR2U7s/g"), StandardCharsets.UTF_8),
        new String(decodeString("MpQ5OMolMMD6LR2A6tvhDzKT"), StandardCharsets.UTF_8),
        new String(decodeString("dpJtf4A3NJi+bwCU4s+0ED+OOWrCMm0="), StandardCharsets.UTF_8),
        new String(decodeString("NYA+I8o1KMz4KkPSp9jxDzKYcHKDOzeM"), StandardCharsets.UTF_8)
    };

    public ContainerClickCheck(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getCheckName() {
        return messages[0];
    }

    @Override
    public String getCategory() {
        return messages[1];
    }

    /**
     * 数据包快速点击方案
     */
    public void handlePacketClick(Player player, PlayerData data, int windowId, boolean quickMove, int slot, long now) {
        // A window id of zero or less is ignored outright, without touching the tracker.
        if (player == null || data == null || windowId <= 0) {
            return;
        }

        ClickTracker tracker = data.getContainerClickTracker();
        if (!tracker.isStealable()) {
            return;
        }

        // A click that is not a quick move, or has a negative slot, breaks the current run, so
        // only unbroken quick-move sequences are judged.
        if (!quickMove || slot < 0) {
            tracker.resetRun();
            return;
        }

        // Bedrock players and laggy or unstable connections also reset the run, so skewed packet
        // timing never builds toward a verdict.
        if (data.isBedrockPlayer() || data.isLagSpiking() || data.isConnectionUnstable()) {
            tracker.resetRun();
            return;
        }

        ClickTracker.ClickVerdict verdict = tracker.onQuickMove(now, slot);
        if (verdict == ClickTracker.ClickVerdict.NONE) {
            return;
        }

        String reason;
        if (verdict == ClickTracker.ClickVerdict.FAST) {
            reason = messages[2];
        } else {
            reason = messages[3];
        }

        // No Bukkit event exists on this path, so null is passed where handleCheck passes its
        // click event.
        plugin.sendAlert(player, messages[0], String.format(messages[4], reason, tracker.lastMedian(), slot), null);
    }

    /**
     * 传统监听方案
     */
    @Override
    public void handleCheck(Player player, PlayerData data, Object event) {

        if (!(event instanceof InventoryClickEvent)) { return; }
        InventoryClickEvent clickEvent = (InventoryClickEvent) event;
        
        if (clickEvent.isCancelled()) return;

        // 检查点击是否在顶部容器中
        if (clickEvent.getClickedInventory() == null || 
            clickEvent.getClickedInventory() != clickEvent.getView().getTopInventory()) {
            return;
        }

        // Clicks on empty or air slots move nothing and are not timed.
        if (clickEvent.getCurrentItem() == null || clickEvent.getCurrentItem().getType().isAir()) {
            return;
        }

        InventoryType containerType = clickEvent.getView().getTopInventory().getType();
        if (containerType != InventoryType.CHEST && 
            containerType != InventoryType.SHULKER_BOX && 
            containerType != InventoryType.BARREL) {
            return;
        }

        ClickType clickType = clickEvent.getClick();

        // 只统计左键、右键、Shift点击或双击
        boolean isFastClick = clickType == ClickType.LEFT || clickType == ClickType.RIGHT ||
                             clickType == ClickType.SHIFT_LEFT || clickType == ClickType.SHIFT_RIGHT ||
                             clickType == ClickType.DOUBLE_CLICK;

        if (!isFastClick) return;

        long currentTime = System.currentTimeMillis();
        long lastClick = data.getLastContainerClickTime();
        // The timestamp is stored before the first-click test, so the next qualifying click always
        // has a reference point.
        data.setLastContainerClickTime(currentTime);

        if (lastClick == 0L) return;

        long clickInterval = currentTime - lastClick;
        if (clickInterval < fastClickThresholdMs) {
            // From a buffer of zero, eighteen gaps of 5 ms or less (18 × 0.45 = 8.1) exceed 8.0,
            // while gaps of 6–34 ms need 33 clicks (33 × 0.25 = 8.25), since 32 give exactly 8.0.
            double bufferAmount = (clickInterval <= 5L) ? 0.45 : 0.25;
            if (clickType == ClickType.DOUBLE_CLICK) {
                // Double clicks add half weight: 0.225 or 0.125.
                bufferAmount *= 0.5;
            }

            data.incrementBuffer(messages[0], bufferAmount);

            if (data.getBuffer(messages[0]) > 8.0) {
                plugin.sendAlert(player, messages[0], String.format(messages[5], clickInterval), clickEvent);
                // Dropping to 4.0 instead of zero means about nine more very fast clicks trigger
                // the next alert.
                data.setBuffer(messages[0], 4.0);
            }
        } else {
            data.decrementBuffer(messages[0], 0.45);
        }
    }

    /**
     * Base64-decodes the input, then XORs each byte with a 16-byte key repeated across the data.
     * The key comes from a linear congruential sequence started at a fixed seed, keeping the top
     * eight bits of each step.
     */
    private static byte[] decodeString(String encoded) {
        Base64.Decoder decoder = Base64.getDecoder();
        byte[] data = decoder.decode(encoded);
        
        byte[] key = new byte[16];
        int seed = -1960224023;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return data;
    }
}
