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
      int _t2 = (int) System.nanoTime(); if (((_t2 ^ (_t2 >>> 9)) & 1) != 0) { 
      final int _pad_1 = 20*20 - 400; } else { int _pad_1 = 84 % 4; int _pad_2 = 0x6b | 0xffffffd9; int _pad_3 = _pad_1 - 0; }
      if (((_t2 ^ (_t2 >>> 3)) & 1) != 0) { final int _pad_1 = 14*14 - 196; } else { int _pad_1 = 0x21 ^ 0x27; int _pad_2 = 40 % 3 - 1; }
      int _pad_1 = 0xffffff82 ^ 0xffffff8c; int _pad_2 = 17 + 1; if (((_t2 ^ (_t2 >>> 3)) & 1) != 0) { final int _pad_3 = 12 << 1; final int _pad_4 = 21*21 - 441; } else { int _pad_3 = 54 % 6 - 0; }
      Inventory inv = Bukkit.createInventory(null, 54, this.plugin.getBansTitle()); if (((_t2 ^ (_t2 >>> 9)) & 1) != 0) { final int _pad_3 = 31*31 - 961; } else { int _pad_3 = 47 % 6 - 5; }

      for (int i = 0; i < 54; i++) {
          int _pad_4 = i; int _pad_5 = 32 >>> 0; if (((_t2 ^ (_t2 >>> 14)) & 1) != 0) { final int _pad_6 = 39 << 0; final int _pad_7 = 41*41 - 1681; } else { int _pad_6 = 79 % 4 - 3; }
         inv.setItem(_pad_4, this.plugin.createItem(Material.GRAY_STAINED_GLASS_PANE, 0, STRINGS[0], STRINGS[1]));
      }

      int _pad_3 = 4 << 3; if (((_t2 ^ (_t2 >>> 9)) & 1) != 0) { final int _pad_4 = 0x4b & 0x73; final int _pad_5 = 20*20 - 400; } else { int _pad_4 = 37 % 5 - 2; }
      int slot = 0;
      if (this.plugin.getBansConfig().contains(STRINGS[2])) { if (((_t2 ^ (_t2 >>> 1)) & 1) != 0) { final int _pad_4 = 41*41 - 1681; } else { int _pad_4 = 54 % 2 - 0; } FileConfiguration bansConfig = this.plugin.getBansConfig(); int _pad_4 = 0xffffffdc ^ 0xffffffe4; int _pad_5 = ~0x7f & 0x69; if (((_t2 ^ (_t2 >>> 7)) & 1) != 0) { final int _pad_6 = 22*22 - 484; } else { int _pad_6 = 42 % 3 - 0; } int _pad_6 = 26 << 2; int _pad_7 = 2 + 21; if (((_t2 ^ (_t2 >>> 13)) & 1) != 0) { final int _pad_8 = 22*22 - 484; } else { int _pad_8 = 65 % 6 - 5; }
         Iterator iterator = bansConfig.getConfigurationSection(STRINGS[2]).getKeys(false).iterator(); if (((_t2 ^ (_t2 >>> 5)) & 1) != 0) { final int _pad_8 = 0xffffffef | 0xffffff89; final int _pad_9 = 22*22 - 484; } else { int _pad_8 = 48 % 7; int _pad_9 = ~0x3b & 0; int _pad_10 = _pad_8 - 6; }

         while (iterator.hasNext()) {
            String key = (String)iterator.next();
            if (slot >= 45) {
               break;
            }
            if (((_t2 ^ (_t2 >>> 2)) & 1) != 0) { final int _pad_8 = 32*32 - 1024; } else { int _pad_8 = 10 - 11; int _pad_9 = 66 % 3 - 0; }

            FileConfiguration bansConfig1 = this.plugin.getBansConfig(); int _pad_8 = 21 << 1; if (((_t2 ^ (_t2 >>> 16)) & 1) != 0) { final int _pad_9 = 14*14 - 196; } else { int _pad_9 = 51 >>> 6; int _pad_10 = 34 % 2 - 0; }
            String s = "bans." + key + ".name";
            if (((_t2 ^ (_t2 >>> 1)) & 1) != 0) { final int _pad_9 = 24 - 17; final int _pad_10 = 37*37 - 1369; } else { int _pad_9 = 84 % 6 - 0; }
            String name = bansConfig1.getString(s, STRINGS[3]);
            long time = this.plugin.getBansConfig().getLong("bans." + key + ".time", 0L);
            String checks = this.plugin.getBansConfig().getString("bans." + key + ".checks", STRINGS[4]);
            String punType = this.plugin.getBansConfig().getString("bans." + key + ".type", STRINGS[5]); if (((_t2 ^ (_t2 >>> 4)) & 1) != 0) { final int _pad_11 = 11 - 0; final int _pad_12 = 20*20 - 400; } else { int _pad_11 = 67 % 8 - 3; }
            int punCount = this.plugin.getBansConfig().getInt("bans." + key + ".punishments", 1); if (((_t2 ^ (_t2 >>> 11)) & 1) != 0) { final int _pad_12 = 7*7 - 49; } else { int _pad_12 = 69 % 2 - 1; }
            Material mat = Material.PLAYER_HEAD;
            String color = STRINGS[6]; if (((_t2 ^ (_t2 >>> 9)) & 1) != 0) { final int _pad_13 = 16*16 - 256; } else { int _pad_13 = 46 % 3 - 1; }
            if (punType.equals(STRINGS[7])) {
               mat = Material.BARRIER;
               color = STRINGS[8];
            } else if (punType.equals(STRINGS[9])) {
               mat = Material.COMMAND_BLOCK;
               color = STRINGS[10]; if (((_t2 ^ (_t2 >>> 2)) & 1) != 0) { final int _pad_15 = 5*5 - 25; } else { int _pad_15 = 40 % 8 - 0; }
            }
            if (((_t2 ^ (_t2 >>> 2)) & 1) != 0) { final int _pad_13 = 14 - 10; final int _pad_14 = 6*6 - 36; } else { int _pad_13 = 30 + 9; int _pad_14 = 60 % 9 - 6; }
            ItemStack item = this.plugin.createItem(mat, 0, color + name, new String[]{"\u00a77\u0054\u0079\u0070\u0065\u003a\u0020" + color + punType, "\u00a77\u0044\u0061\u0074\u0065\u003a\u0020\u00a7\u0066" + new Date(time).toString(), "\u00a77\u0054\u006f\u0070\u0020\u0043\u0068\u0065\u0063\u006b\u0073\u003a\u0020\u00a7\u0066" + checks, "\u00a77\u0041\u0074\u0074\u0065\u006d\u0070\u0074\u0073\u003a\u0020\u00a7\u0066" + punCount}); if (((_t2 ^ (_t2 >>> 7)) & 1) != 0) { final int _pad_15 = ~0x29 & 0x10; final int _pad_16 = 14 - 26; final int _pad_17 = 38*38 - 1444; } else { int _pad_15 = 29 % 7 - 1; }
            int _pad_15 = 0xfffffff0 ^ 0x10; this.tagUnbanItem(item, key); if (((_t2 ^ (_t2 >>> 16)) & 1) != 0) { final int _pad_16 = 2 + 4; final int _pad_17 = 16*16 - 256; } else { int _pad_16 = 30 % 4 - 2; }
            inv.setItem(slot, item); if (((_t2 ^ (_t2 >>> 16)) & 1) != 0) { final int _pad_17 = 14*14 - 196; } else { int _pad_17 = 52 % 9 - 7; }
            slot++; if (((_t2 ^ (_t2 >>> 10)) & 1) != 0) { final int _pad_18 = 22*22 - 484; } else { int _pad_18 = 71 % 8 - 7; }
         }
      }

      int _pad_4 = 33 >>> 2; if (((_t2 ^ (_t2 >>> 6)) & 1) != 0) { final int _pad_5 = 8*8 - 64; } else { int _pad_5 = 56 << 6; int _pad_6 = 61 % 5 - 1; }
      inv.setItem(49, this.plugin.createItem(Material.ARROW, 0, STRINGS[11], new String[]{STRINGS[1]})); if (((_t2 ^ (_t2 >>> 11)) & 1) != 0) { final int _pad_6 = 41*41 - 1681; } else { int _pad_6 = 44 % 4 - 0; }
      player.openInventory(inv);
   }

   private void tagUnbanItem(ItemStack item, String uuidStr) {
      int _t2 = (int) System.nanoTime();
      try {
         ItemMeta meta = item.getItemMeta();
         if (meta == null) {
            return;
         }
         int _pad_1 = ~0x34 & 0x13; if (((_t2 ^ (_t2 >>> 2)) & 1) != 0) { final int _pad_2 = 33*33 - 1089; } else { int _pad_2 = 41 % 3; int _pad_3 = 0xfffffff9 ^ 0xffffff8a; int _pad_4 = _pad_2 - 2; }

         if (meta instanceof SkullMeta) {
            SkullMeta skull = (SkullMeta)meta;

            try { if (((_t2 ^ (_t2 >>> 14)) & 1) != 0) { final int _pad_2 = ~6 & ~0x6f; final int _pad_3 = 0x32 | 0xffffffd1; final int _pad_4 = 40*40 - 1600; } else { int _pad_2 = 0x24 & 0x16; int _pad_3 = 68 % 5 - 3; }
               skull.setOwningPlayer(Bukkit.getOfflinePlayer(UUID.fromString(uuidStr))); if (((_t2 ^ (_t2 >>> 5)) & 1) != 0) { final int _pad_3 = 19*19 - 361; } else { int _pad_3 = 26 % 7 - 5; }
            } catch (IllegalArgumentException exception) {
               this.plugin.getLogger().fine("Invalid unban UUID " + uuidStr + ": " + exception.getMessage());
            }
         }

         PersistentDataContainer container = meta.getPersistentDataContainer();
         NamespacedKey key = new NamespacedKey(this.plugin, STRINGS[12]); if (((_t2 ^ (_t2 >>> 15)) & 1) != 0) { final int _pad_3 = 22*22 - 484; } else { int _pad_3 = 35 % 4 - 3; }
         container.set(key, PersistentDataType.STRING, uuidStr);
         int _pad_3 = 22 >>> 4; if (((_t2 ^ (_t2 >>> 16)) & 1) != 0) { final int _pad_4 = 7*7 - 49; } else { int _pad_4 = 8 + 23; int _pad_5 = 84 % 6 - 0; }
         int _pad_4 = 0xffffff9c ^ 0xffffff89;
         item.setItemMeta(meta); if (((_t2 ^ (_t2 >>> 3)) & 1) != 0) { final int _pad_5 = 27*27 - 729; } else { int _pad_5 = 55 % 6 - 1; }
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
