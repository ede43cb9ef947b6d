package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class UnbanGui {
   private final Main plugin;

   // Encoded string table, decoded once at class load
   private static final String[] STRINGS = {new String(decode45(""), StandardCharsets.UTF_8),
           new String(decode45(""), StandardCharsets.UTF_8), new String(decode45(""), StandardCharsets.UTF_8),
           new String(decode45(""), StandardCharsets.UTF_8), new String(decode45(""), StandardCharsets.UTF_8),
           new String(decode45(""), StandardCharsets.UTF_8), new String(decode45(""), StandardCharsets.UTF_8),
           new String(decode45(""), StandardCharsets.UTF_8), new String(decode45(""), StandardCharsets.UTF_8),
           new String(decode45(""), StandardCharsets.UTF_8), new String(decode45(""), StandardCharsets.UTF_8),
           new String(decode45(""), StandardCharsets.UTF_8),
           new String(decode45(""), StandardCharsets.UTF_8)};

   public UnbanGui(Main plugin) {
      this.plugin = plugin;
   }

   public void openBansGUI(Player player) {
      Inventory inv = Bukkit.createInventory(null, 54, this.plugin.getBansTitle());

      for (int i = 0; i < 54; i++) {
         inv.setItem(i, this.plugin.createItem(Material.GRAY_STAINED_GLASS_PANE, 0, STRINGS[0], STRINGS[1]));
      }

      int slot = 0;
      if (this.plugin.getBansConfig().contains(STRINGS[2])) { FileConfiguration bansConfig = this.plugin.getBansConfig();
         Iterator iterator = bansConfig.getConfigurationSection(STRINGS[2]).getKeys(false).iterator();

         while (iterator.hasNext()) {
            String key = (String)iterator.next();
            if (slot >= 45) {
               break;
            }

            FileConfiguration bansConfig1 = this.plugin.getBansConfig();
            String s = "bans." + key + ".name";
            String name = bansConfig1.getString(s, STRINGS[3]);
            long time = this.plugin.getBansConfig().getLong("bans." + key + ".time", 0L);
            String checks = this.plugin.getBansConfig().getString("bans." + key + ".checks", STRINGS[4]);
            String punType = this.plugin.getBansConfig().getString("bans." + key + ".type", STRINGS[5]);
            int punCount = this.plugin.getBansConfig().getInt("bans." + key + ".punishments", 1);
            Material mat = Material.PLAYER_HEAD;
            String color = STRINGS[6];
            if (punType.equals(STRINGS[7])) {
               mat = Material.BARRIER;
               color = STRINGS[8];
            } else if (punType.equals(STRINGS[9])) {
               mat = Material.COMMAND_BLOCK;
               color = STRINGS[10];
            }
            ItemStack item = this.plugin.createItem(mat, 0, color + name, new String[]{"\u00a77\u0054\u0079\u0070\u0065\u003a\u0020" + color + punType, "\u00a77\u0044\u0061\u0074\u0065\u003a\u0020\u00a7\u0066" + new Date(time).toString(), "\u00a77\u0054\u006f\u0070\u0020\u0043\u0068\u0065\u0063\u006b\u0073\u003a\u0020\u00a7\u0066" + checks, "\u00a77\u0041\u0074\u0074\u0065\u006d\u0070\u0074\u0073\u003a\u0020\u00a7\u0066" + punCount});
            this.tagUnbanItem(item, key);
            inv.setItem(slot, item);
            slot++;
         }
      }

      inv.setItem(49, this.plugin.createItem(Material.ARROW, 0, STRINGS[11], new String[]{STRINGS[1]}));
      player.openInventory(inv);
   }

   private void tagUnbanItem(ItemStack item, String uuidStr) {
      try {
         ItemMeta meta = item.getItemMeta();
         if (meta == null) {
            return;
         }

         if (meta instanceof SkullMeta) {
            SkullMeta skull = (SkullMeta)meta;

            try {
               skull.setOwningPlayer(Bukkit.getOfflinePlayer(UUID.fromString(uuidStr)));
            } catch (IllegalArgumentException exception) {
               this.plugin.getLogger().fine("Invalid unban UUID " + uuidStr + ": " + exception.getMessage());
            }
         }

         PersistentDataContainer container = meta.getPersistentDataContainer();
         NamespacedKey key = new NamespacedKey(this.plugin, STRINGS[12]);
         container.set(key, PersistentDataType.STRING, uuidStr);
         item.setItemMeta(meta);
      } catch (RuntimeException exception) {
         this.plugin.getLogger().warning("Unable to create unban item for " + uuidStr + ": " + exception.getMessage());
      }

   }

   // XORs the Base64-decoded bytes with a 16-byte keystream from a fixed-seed LCG
   private static byte[] decode45(String s) {
      byte[] raw = Base64.getDecoder().decode(s);
      int n = raw.length;
      byte[] key = new byte[16];
      int seed = 1134095410;
      for (int i = 0; i < 16; i++) { seed = seed * 1103515245 + 12345; key[i] = (byte)(seed >>> 24); }
      for (int i = 0; i < n; i++) { raw[i] = (byte)(raw[i] ^ key[i % 16]); }
      return raw;
   }
}
