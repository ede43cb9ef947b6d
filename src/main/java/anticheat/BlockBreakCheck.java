package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class BlockBreakCheck implements Listener {

    private final Main plugin;
    private final Map<UUID, BreakState> breakStates;

    /**
     * Per-player tracking state for block-break analysis.
     */
    private static class BreakState {
        private long lastBreakTime;
        private Material lastBlockType;

        public BreakState() {
            this.lastBreakTime = 0;
            this.lastBlockType = Material.AIR;
        }

        public long getLastBreakTime() {
            return lastBreakTime;
        }

        public void setLastBreakTime(long time) {
            this.lastBreakTime = time;
        }

        public Material getLastBlockType() {
            return lastBlockType;
        }

        public void setLastBlockType(Material type) {
            this.lastBlockType = type;
        }
    }

    /**
     * Constructs a new BlockBreakCheck instance.
     *
     * @param plugin the main plugin instance
     */
    public BlockBreakCheck(final Main plugin) {
        this.plugin = plugin;
        this.breakStates = new ConcurrentHashMap<>();
    }

    /**
     * Handles block break events and checks for breaking blocks too fast.
     *
     * @param event the block break event
     */
    @EventHandler
    public void onBlockBreak(final BlockBreakEvent event) {
        if (!plugin.isCheckEnabled(strings[0], strings[1])) {
            return;
        }

        final Player player = event.getPlayer();

        if (player.hasPermission(strings[2])) {
            return;
        }

        final PlayerData data = plugin.getData(player);
        if (data == null) {
            return;
        }

        if (data.isMobile() || data.isLagSpiking() || data.isTeleportExempt()) {
            return;
        }

        final UUID uuid = player.getUniqueId();
        final BreakState state = breakStates.computeIfAbsent(uuid, k -> new BreakState());

        final Block block = event.getBlock();
        final Material blockType = block.getType();
        final long currentTime = System.currentTimeMillis();

        if (isTrackedBlock(blockType)) {
            state.setLastBreakTime(currentTime);
            state.setLastBlockType(blockType);
            data.decrementBuffer(strings[3], 0.5);
            return;
        }

        final double blockHardness = getHardness(blockType);

        if (blockHardness <= 0) {
            state.setLastBreakTime(currentTime);
            state.setLastBlockType(blockType);
            data.decrementBuffer(strings[3], 0.5);
            return;
        }

        final long lastBreakTime = state.getLastBreakTime();
        final long timeSinceLastBreak = lastBreakTime > 0 ? currentTime - lastBreakTime : 1000;

        double currentBreakSpeed = 0;
        if (timeSinceLastBreak > 0) {
            currentBreakSpeed = 1000.0 / timeSinceLastBreak;
        }

        final double maxBreakSpeed = getBreakSpeed(blockHardness, data, player, blockType);

        if (currentBreakSpeed > maxBreakSpeed * 1.5 && timeSinceLastBreak < 500) {

            data.incrementBuffer(strings[3], 1.5);
            data.registerSignal(strings[4], 1.5, currentTime);

            double currentBuffer = data.getBuffer(strings[3]);
            double bufferThreshold = 8.0;
            if (currentBuffer > bufferThreshold) {
                plugin.sendAlert(
                        player,
                        strings[3],
                        String.format(
                                strings[5],
                                currentBreakSpeed,
                                maxBreakSpeed,
                                blockHardness,
                                blockType.name()),
                        event);
                data.setBuffer(strings[3], 4.0);
            }
        } else {
            data.decrementBuffer(strings[3], 0.3);
        }

        state.setLastBreakTime(currentTime);
        state.setLastBlockType(blockType);
    }

    /**
     * Returns true for blocks that are skipped by the break-speed check.
     */
    private boolean isTrackedBlock(final Material material) {
        if (material == null || material.isAir()) {
            return true;
        }

        final String name = material.name();

        if (name.contains(strings[6])
                || name.contains(strings[7])
                || name.equals(strings[8])
                || name.contains(strings[9])
                || name.contains(strings[10])
                || name.contains(strings[11])
                || name.contains(strings[12])
                || name.contains(strings[13])
                || name.contains(strings[14])
                || name.contains(strings[15])
                || name.contains(strings[16])
                || name.contains(strings[17])
                || name.contains(strings[18])
                || name.contains(strings[19])
                || name.contains(strings[20])
                || name.contains(strings[21])
                || name.contains(strings[22])
                || name.contains(strings[23])
                || name.contains(strings[24])
                || name.contains(strings[25])
                || name.contains(strings[26])
                || name.contains(strings[27])
                || name.contains(strings[28])
                || name.contains(strings[29])
                || name.contains(strings[30])
                || name.contains(strings[31])
                || name.contains(strings[32])
                || name.contains(strings[33])
                || name.contains(strings[34])
                || name.contains(strings[35])
                || name.contains(strings[36])
                || name.contains(strings[37])
                || name.contains(strings[38])
                || name.contains(strings[39])
                || name.contains(strings[40])
                || name.contains(strings[41])
                || name.contains(strings[42])
                || name.contains(strings[43])
                || name.contains(strings[44])
                || name.contains(strings[45])
                || name.contains(strings[46])
                || name.contains(strings[47])
                || name.contains(strings[48])
                || name.contains(strings[49])
                || name.contains(strings[50])
                || name.contains(strings[51])
                || name.contains(strings[52])
                || name.contains(strings[53])
                || name.contains(strings[54])
                || name.contains(strings[55])
                || name.contains(strings[56])
                || (name.contains(strings[57]) && !name.contains(strings[58]))
                || name.contains(strings[59])
                || name.contains(strings[60])
                || name.contains(strings[61])
                || name.contains(strings[62])
                || name.contains(strings[63])
                || name.contains(strings[64])
                || name.contains(strings[65])
                || name.contains(strings[66])
                || (name.contains(strings[67]) && name.contains(strings[68]))
                || name.contains(strings[69])
                || (name.contains(strings[70]) && !name.contains(strings[71]))
                || (name.contains(strings[72]) && !name.contains(strings[71]))
                || name.contains(strings[73])
                || name.contains(strings[74])
                || name.contains(strings[75])
                || name.contains(strings[76])
                || name.contains(strings[77])
                || name.contains(strings[78])
                || name.contains(strings[79])
                || name.contains(strings[80])
                || name.contains(strings[81])
                || (name.contains(strings[82]) && !name.contains(strings[71]))
                || name.contains(strings[83])
                || name.contains(strings[84])
                || name.contains(strings[85])
                || name.contains(strings[86])
                || name.contains(strings[87])
                || name.contains(strings[88])
                || name.contains(strings[89])
                || name.contains(strings[90])
                || name.contains(strings[91])
                || name.contains(strings[92])
                || name.contains(strings[93])) {
            return true;
        }

        try {
            if (material.isSolid()) {
                return false;
            }
            return !name.contains(strings[94]) && !name.contains(strings[95]);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Gets the hardness value for a material.
     * Higher hardness = takes longer to break.
     *
     * @param material the material to get hardness for
     * @return the hardness value (0 = instant break)
     */
    private double getHardness(final Material material) {
        final String name = material.name();

        if (name.contains(strings[96])) return 3600.0;
        if (name.contains(strings[97])) return 50.0;
        if (name.contains(strings[98])) return 30.0;
        if (name.contains(strings[99])) return 8.0;

        if (name.contains(strings[100])) return 6.0;
        if (name.contains(strings[101])) return 6.0;
        if (name.contains(strings[102])) return 3.0;

        if (name.contains(strings[103])) return 3.0;
        if (name.contains(strings[104])) return 3.0;
        if (name.contains(strings[105])) return 3.0;
        if (name.contains(strings[106])) return 3.0;
        if (name.contains(strings[107])) return 3.0;

        if (name.contains(strings[108])) return 1.5;

        if (name.contains(strings[109])) return 1.5;
        if (name.contains(strings[110])) return 1.5;
        if (name.contains(strings[111])) return 1.5;
        if (name.contains(strings[112])) return 1.5;
        if (name.contains(strings[113])) return 1.5;
        if (name.contains(strings[114])) return 1.0;
        if (name.contains(strings[115])) return 0.5;

        if (name.equals(strings[116]) || name.contains(strings[116])) return 0.5;

        if (name.contains(strings[117])) return 0.5;
        if (name.contains(strings[118])) return 0.5;
        if (name.contains(strings[119])) return 0.5;
        if (name.contains(strings[120])) return 0.5;
        if (name.contains(strings[6])) return 0.0;
        if (name.contains(strings[7])) return 0.0;
        if (name.equals(strings[8])) return 0.0;
        if (name.contains(strings[9])) return 0.0;

        if (name.contains(strings[11])) return 0.0;

        if (name.contains(strings[121]) && !name.contains(strings[122])) return 0.5;
        if (name.contains(strings[123])) return 0.5;

        if (name.contains(strings[124])) return 1.0;
        if (name.contains(strings[125])) return 1.0;
        if (name.contains(strings[126])) return 1.0;

        if (name.contains(strings[127])) return 0.1;
        if (name.contains(strings[128])) return 0.1;
        if (name.contains(strings[129])) return 0.1;
        if (name.contains(strings[57])) return 0.1;
        if (name.contains(strings[130])) return 0.1;
        return 1.0;
    }

    /**
     * Calculates our estimated break speed based on player's tools, efficiency, and effects.
     *
     * @param hardness the hardness of the block
     * @param data the player's data
     * @param player the player breaking the block
     * @param blockType the type of block being broken
     * @return the estimated break speed
     */
    private double getBreakSpeed(
            final double hardness,
            final PlayerData data,
            final Player player,
            final Material blockType) {

        if (hardness <= 0) {
            return 6.0;
        }

        final ItemStack mainHand = player.getInventory().getItemInMainHand();
        final boolean isCorrectTool = isCorrectTool(mainHand, blockType);

        final double toolMultiplier = getToolMultiplier(mainHand, blockType);
        final double efficiencyBonus = getEfficiencyBonus(mainHand);
        final double potionBonus = getPotionModifier(player);

        double speed = (toolMultiplier + efficiencyBonus) * potionBonus;

        // Breaking without the proper tool is three times slower
        final double divisor = isCorrectTool ? 30.0 : 90.0;

        speed = speed
                * 20.0
                / hardness
                / divisor;

        if (data.getPing() > 200) {
            speed *= 1.2;
        }

        return Math.max(6.0, speed);
    }

    /**
     * Gets the tool speed multiplier for breaking a specific block type.
     */
    private double getToolMultiplier(final ItemStack tool, final Material blockType) {
        if (tool == null || tool.getType() == Material.AIR) {
            return 1.0;
        }

        final boolean isCorrectTool = isCorrectTool(tool, blockType);

        if (!isCorrectTool) {
            return 1.0;
        }

        final String toolName = tool.getType().name();

        if (toolName.equals(strings[131])) return 15.0;
        if (toolName.endsWith(strings[132])) return 15.0;

        if (toolName.contains(strings[99])) return 9.0;

        if (toolName.contains(strings[100])) return 8.0;

        if (toolName.contains(strings[133])) return 12.0;

        if (toolName.contains(strings[103])) return 6.0;

        if (toolName.contains(strings[108])) return 4.0;

        if (toolName.contains(strings[134])) return 2.0;

        return 1.0;
    }

    /**
     * Checks if the tool is correct for mining the block type.
     */
    private boolean isCorrectTool(final ItemStack tool, final Material blockType) {
        final boolean isPickaxeBlock = Tag.MINEABLE_PICKAXE.isTagged(blockType);
        final boolean isAxeBlock = Tag.MINEABLE_AXE.isTagged(blockType);
        final boolean isShovelBlock = Tag.MINEABLE_SHOVEL.isTagged(blockType);
        final boolean isHoeBlock = Tag.MINEABLE_HOE.isTagged(blockType);

        if (!isPickaxeBlock && !isAxeBlock && !isShovelBlock && !isHoeBlock) {
            return true;
        }

        if (tool == null || tool.getType() == Material.AIR) {
            return !isPickaxeBlock;
        }

        final String toolName = tool.getType().name();

        if (toolName.equals(strings[131])) {
            return Tag.LEAVES.isTagged(blockType)
                    || Tag.WOOL.isTagged(blockType)
                    || blockType == Material.COBWEB;
        }

        if (toolName.endsWith(strings[132])) {
            if (blockType == Material.COBWEB) {
                return true;
            }
            final String blockName = blockType.name();
            return blockName.startsWith(strings[16]);
        }

        if (isPickaxeBlock) {
            return toolName.endsWith(strings[135]);
        }

        if (isAxeBlock) {
            return toolName.endsWith(strings[136]);
        }

        if (isShovelBlock) {
            return toolName.endsWith(strings[137]);
        }

        return toolName.endsWith(strings[138]);
    }

    /**
     * Gets the efficiency bonus modifier for the tool.
     * Efficiency increases breaking speed when enchantment level > 0.
     *
     * @param tool the item the player is holding
     * @return the efficiency bonus modifier (0.0 if no efficiency, calculated bonus if efficiency > 0)
     */
    private double getEfficiencyBonus(final ItemStack tool) {
        if (tool == null || tool.getType() == Material.AIR) {
            return 0.0;
        }

        final int efficiencyLevel = tool.getEnchantmentLevel(Enchantment.EFFICIENCY);
        if (efficiencyLevel <= 0) {
            return 0.0;
        }

        return (efficiencyLevel * efficiencyLevel) + 1;
    }

    /**
     * Gets the potion effect modifier for mining speed.
     *
     * @param player the player
     * @return combined potion multiplier
     */
    private double getPotionModifier(final Player player) {
        double modifier = 1.0;

        final PotionEffect haste = player.getPotionEffect(PotionEffectType.HASTE);
        if (haste != null) {
            modifier *= 1.0 + 0.2 * (haste.getAmplifier() + 1);
        }

        final PotionEffect fatigue = player.getPotionEffect(PotionEffectType.MINING_FATIGUE);
        if (fatigue != null) {
            final int fatigueAmplifier = fatigue.getAmplifier();
            modifier *= fatigueAmplifier == 0 ? 0.3
                    : fatigueAmplifier == 1 ? 0.09
                    : fatigueAmplifier == 2 ? 0.0027
                    : 8.1E-4;
        }

        return Math.max(0.0, modifier);
    }

    public void cleanup(final UUID uuid) {
        if (uuid == null) return;
        breakStates.remove(uuid);
    }

    @EventHandler
    public void onPlayerQuit(final PlayerQuitEvent event) {
        cleanup(event.getPlayer().getUniqueId());
    }

    private static final String[] strings = {
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8),
        new String(decode57(""), StandardCharsets.UTF_8)
    };

    private static byte[] decode57(String data) {
        byte[] d = Base64.getDecoder().decode(data);
        int len = d.length;
        byte[] s = new byte[16];
        int seed = -1666175650;
        for (int i = 0; i < 16; i++) {
            seed = (seed * 1103515245 + 12345);
            s[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < len; i++) {
            d[i] ^= s[i % 16];
        }
        return d;
    }
}
