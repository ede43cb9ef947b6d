package anticheat;

import com.alpha.ghostac.Main;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffectType;

public class EatDelayListener implements Listener {

    private final Main plugin;
    private final Set<Material> foodTypes;

    private static final String[] keys = {
            new String(decodeKey(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeKey(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeKey(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeKey(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeKey(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeKey(""), java.nio.charset.StandardCharsets.UTF_8)
    };

    private static final long SLOW_DELAY_MS = 1400L;
    private static final long FAST_DELAY_MS = 1200L;

    public EatDelayListener(Main plugin) {
        this.plugin = plugin;
        this.foodTypes = new HashSet<>();
        initFoodTypes();
    }

    private void initFoodTypes() {
        this.foodTypes.add(Material.APPLE);
        this.foodTypes.add(Material.BREAD);
        this.foodTypes.add(Material.COOKED_PORKCHOP);
        this.foodTypes.add(Material.PORKCHOP);
        this.foodTypes.add(Material.COOKED_BEEF);
        this.foodTypes.add(Material.BEEF);
        this.foodTypes.add(Material.COOKED_CHICKEN);
        this.foodTypes.add(Material.CHICKEN);
        this.foodTypes.add(Material.COOKED_MUTTON);
        this.foodTypes.add(Material.MUTTON);
        this.foodTypes.add(Material.COOKED_RABBIT);
        this.foodTypes.add(Material.RABBIT);
        this.foodTypes.add(Material.COOKED_COD);
        this.foodTypes.add(Material.COD);
        this.foodTypes.add(Material.COOKED_SALMON);
        this.foodTypes.add(Material.SALMON);
        this.foodTypes.add(Material.TROPICAL_FISH);
        this.foodTypes.add(Material.PUFFERFISH);
        this.foodTypes.add(Material.MUSHROOM_STEW);
        this.foodTypes.add(Material.RABBIT_STEW);
        this.foodTypes.add(Material.BEETROOT_SOUP);
        this.foodTypes.add(Material.SUSPICIOUS_STEW);
        this.foodTypes.add(Material.CAKE);
        this.foodTypes.add(Material.PUMPKIN_PIE);
        this.foodTypes.add(Material.ROTTEN_FLESH);
        this.foodTypes.add(Material.SPIDER_EYE);
        this.foodTypes.add(Material.POISONOUS_POTATO);
        this.foodTypes.add(Material.CHORUS_FRUIT);
        this.foodTypes.add(Material.DRIED_KELP);
        this.foodTypes.add(Material.SWEET_BERRIES);
        this.foodTypes.add(Material.GLOW_BERRIES);
        this.foodTypes.add(Material.HONEY_BOTTLE);
        this.foodTypes.add(Material.OMINOUS_BOTTLE);
        this.foodTypes.add(Material.POTION);
        this.foodTypes.add(Material.MILK_BUCKET);
        this.foodTypes.add(Material.GOLDEN_APPLE);
        this.foodTypes.add(Material.ENCHANTED_GOLDEN_APPLE);
        this.foodTypes.add(Material.GOLDEN_CARROT);
        this.foodTypes.add(Material.CARROT);
        this.foodTypes.add(Material.POTATO);
        this.foodTypes.add(Material.BAKED_POTATO);
        this.foodTypes.add(Material.BEETROOT);
        this.foodTypes.add(Material.MELON_SLICE);
        this.foodTypes.add(Material.COOKIE);
    }

    @EventHandler
    public void onItemHeld(PlayerItemHeldEvent event) {
        Player player = event.getPlayer();

        PlayerData data = plugin.getData(player);
        if (data == null) return;

        PlayerInventory inv = player.getInventory();
        ItemStack newItem = inv.getItem(event.getNewSlot());

        if (newItem != null && isDelayedFood(newItem.getType())) {
            data.setEatStartTime(System.currentTimeMillis());
        }
    }

    @EventHandler
    public void onItemConsume(PlayerItemConsumeEvent event) {
        Player player = event.getPlayer();
        if (!plugin.isCheckEnabled(keys[0], keys[1])) return;

        PlayerData data = plugin.getData(player);
        if (data == null) return;

        Material itemType = event.getItem().getType();
        if (!isDelayedFood(itemType)) return;

        long now = System.currentTimeMillis();
        long startTime = data.getEatStartTime();

        if (startTime == 0) {
            startTime = data.getLastItemSwitch();
        }

        long eatDuration = now - startTime;
        long minDelay = SLOW_DELAY_MS;

        if (itemType == Material.POTION || itemType == Material.MILK_BUCKET) {
            minDelay = FAST_DELAY_MS;
        }

        String itemName = itemType.name();
        if (itemName.contains(keys[2])) {
            minDelay = FAST_DELAY_MS;
        }

        if (player.hasPotionEffect(PotionEffectType.HASTE)) {
            int amplifier = player.getPotionEffect(PotionEffectType.HASTE).getAmplifier();
            minDelay = (long) (minDelay / (1.0 + (0.20 * (amplifier + 1))));
        }

        if (eatDuration < minDelay && eatDuration > 0) {
            double ratio = eatDuration / (double) minDelay;

            double weight = ratio < 0.5 ? 2.0 : 1.0;

            data.incrementBuffer(keys[3], weight);
            data.registerSignal(keys[4], weight, now);

            if (data.getBuffer(keys[3]) > 4.0) {
                plugin.sendAlert(player, keys[3],
                        String.format(keys[5], eatDuration, minDelay, itemType.name()), null);
                data.setBuffer(keys[3], 2.0);
            }
        } else {
            data.decrementBuffer(keys[3], 0.5);
        }

        data.setEatStartTime(now);
    }

    private boolean isDelayedFood(Material material) {
        return foodTypes.contains(material);
    }

    // Base64-decodes and XORs with a 16-byte LCG-generated key stream
    private static byte[] decodeKey(String encoded) {
        byte[] data = java.util.Base64.getDecoder().decode(encoded);
        int length = data.length;
        byte[] keyStream = new byte[16];
        int seed = 2034631864;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            keyStream[i] = (byte)(seed >>> 24);
        }
        for (int i = 0; i < length; i++) data[i] ^= keyStream[i % 16];
        return data;
    }
}
