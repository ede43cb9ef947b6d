package anticheat;

import com.alpha.ghostac.Main;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.server.TabCompleteEvent;
import org.bukkit.plugin.Plugin;

public final class CommandProbeListener implements Listener {
   private static final Set<String> probeCommands;
   private static final Set<String> exemptCommands;
   // hash codes of command names that are treated like honeypot commands
   private static final Set<Integer> suspiciousHashes;
   private static final List<String> hiddenKeywords;
   private final Main plugin;
   private final SimpleDateFormat logDateFormat;
   private final Map<UUID, Long> lastAlertTimes = new ConcurrentHashMap();
   private final Map<UUID, Integer> remainingWarnings = new ConcurrentHashMap();
   private static final String[] strings;

   public CommandProbeListener(Main plugin, SimpleDateFormat logDateFormat) {
      this.plugin = plugin;
      this.logDateFormat = logDateFormat;
   }

   @EventHandler(
      priority = EventPriority.LOWEST,
      ignoreCancelled = false
   )
   public void onPluginsCommandBlock(PlayerCommandPreprocessEvent event) {
      if (this.plugin.anticheatEnabled && this.plugin.isCheckEnabled(strings[0], strings[1])) {
         Player player = event.getPlayer();
         if (!this.plugin.isPluginAdmin(player)) {
            String raw = event.getMessage().toLowerCase().trim();
            boolean dotServerProbe = raw.startsWith(strings[2]);
            boolean slashProbe = raw.startsWith(strings[3]);
            String command = (slashProbe ? raw.substring(1) : raw).split(strings[4])[0];
            Set<String> liveNames = this.getPluginNames();
            Set<String> hidden = this.collectHiddenLabels(liveNames);
            boolean honeypot = this.isHoneypotCommand(command);
            boolean pluginProbe = honeypot || dotServerProbe || this.isProbeCommand(command, liveNames, hidden);
            if (!pluginProbe) {
               this.logRepeatedProbe(player, event.getMessage());
            }

            if (pluginProbe) {
               event.setCancelled(true);
               this.alertIfCooldownElapsed(player, event.getMessage(), honeypot);
               this.startWarnings(player, event.getMessage(), honeypot);
               player.sendMessage(this.plugin.formatMessage(strings[5], strings[6]));
            }

         }
      }
   }

   @EventHandler(
      priority = EventPriority.LOWEST
   )
   public void onTabCompleteHider(TabCompleteEvent event) {
      if (this.plugin.anticheatEnabled && this.plugin.isCheckEnabled(strings[0], strings[1])) {
         if (event.getSender() instanceof Player) {
            Player player = (Player)event.getSender();
            if (!this.plugin.isPluginAdmin(player)) {
               String buffer = event.getBuffer() == null ? strings[7] : event.getBuffer().toLowerCase().trim();
               boolean namespaceOnly = buffer.equals(strings[3]) || buffer.isEmpty();
               if (namespaceOnly) {
                  event.setCompletions(new ArrayList());
               } else {
                  List<String> completions = new ArrayList(event.getCompletions());
                  Set<String> liveNames = this.getPluginNames();
                  Set<String> hidden = this.collectHiddenLabels(liveNames);
                  completions.removeIf((candidate) -> {
                     return this.isProbeCommand(candidate, liveNames, hidden);
                  });
                  boolean probeBuffer = probeCommands.stream().anyMatch((cmd) -> {
                     return buffer.startsWith("/" + cmd) || buffer.equals("/" + cmd);
                  });
                  boolean honeypotBuffer = this.isHoneypotCommand(buffer);
                  boolean reveal = completions.stream().anyMatch((candidate) -> {
                     return hiddenKeywords.stream().anyMatch((key) -> {
                        return candidate.toLowerCase().contains(key);
                     });
                  });
                  if (reveal || probeBuffer || honeypotBuffer) {
                     this.alertIfCooldownElapsed(player, event.getBuffer(), honeypotBuffer);
                  }

                  event.setCompletions(completions);
               }
            }
         }
      }
   }

   @EventHandler(
      priority = EventPriority.HIGHEST
   )
   public void onCommandSend(PlayerCommandSendEvent event) {
      if (this.plugin.anticheatEnabled && this.plugin.isCheckEnabled(strings[0], strings[1])) {
         Player player = event.getPlayer();
         if (!this.plugin.isPluginAdmin(player)) {
            Set<String> liveNames = this.getPluginNames();
            Set<String> hidden = this.collectHiddenLabels(liveNames);
            Collection<String> commands = event.getCommands();
            commands.removeIf((command) -> {
               return this.isProbeCommand(command, liveNames, hidden);
            });
         }
      }
   }

   private Set<String> getPluginNames() {
      Set<String> names = new HashSet();
      Plugin[] plugins = Bukkit.getPluginManager().getPlugins();
      int length = plugins.length;

      for(int index = 0; index < length; ++index) {
         Plugin plugin = plugins[index];
         names.add(plugin.getName().toLowerCase());
      }

      return names;
   }

   private Set<String> collectHiddenLabels(Set<String> liveNames) {
      Set<String> hidden = new HashSet();
      Map<String, Command> knownCommands = this.getKnownCommandMap();
      Iterator iterator = knownCommands.entrySet().iterator();

      while(true) {
         while(true) {
            String key;
            String label;
            Command command;
            String owner;
            do {
               if (!iterator.hasNext()) {
                  return hidden;
               }

               Entry<String, Command> entry = (Entry)iterator.next();
               key = ((String)entry.getKey()).toLowerCase();
               label = key;
               command = (Command)entry.getValue();
               owner = strings[7];
               if (command instanceof PluginCommand) {
                  PluginCommand pluginCommand = (PluginCommand)command;
                  owner = pluginCommand.getPlugin().getName().toLowerCase();
               }
            } while(!this.isPluginOwnedSuspicious(owner, liveNames) && !this.containsHiddenKeyword(label));

            hidden.add(label);
         }
      }
   }

   // reads a copy of the server command map's registered commands via reflection
   private Map<String, Command> getKnownCommandMap() {
      try {
         Object server = Bukkit.getServer();
         Object commandMap = server.getClass().getMethod(strings[8]).invoke(server);
         Field knownCommandsField = commandMap.getClass().getDeclaredField(strings[9]);
         knownCommandsField.setAccessible(true);
         Object knownCommands = knownCommandsField.get(commandMap);
         if (!(knownCommands instanceof Map)) {
            return Collections.emptyMap();
         } else {
            Map map = (Map)knownCommands;
            synchronized(map) {
               return new LinkedHashMap(map);
            }
         }
      } catch (ReflectiveOperationException e) {
         return Collections.emptyMap();
      } catch (ConcurrentModificationException e) {
         return Collections.emptyMap();
      }
   }

   private boolean isProbeCommand(String command, Set<String> liveNames, Set<String> hiddenNames) {
      String label = command == null ? strings[7] : command.toLowerCase().trim();
      if (label.startsWith(strings[3])) {
         label = label.substring(1);
      }

      if (label.isEmpty()) {
         return false;
      } else {
         String[] parts = label.split(strings[4]);
         String base = parts[0];
         String namespace = base.contains(strings[10]) ? base.substring(0, base.indexOf(58)) : strings[7];
         if (!probeCommands.contains(base) && !probeCommands.contains(namespace)) {
            if (!exemptCommands.contains(base) && !exemptCommands.contains(namespace) && !matchesSuspiciousHash(base) && !matchesSuspiciousHash(namespace)) {
               if (namespace.isEmpty() || strings[11].equals(namespace)) {
                  return liveNames.contains(base) || liveNames.contains(namespace) || hiddenNames.contains(base) || this.containsHiddenKeyword(base) || this.containsHiddenKeyword(namespace);
               }

               return true;
            } else {
               return true;
            }
         } else {
            return true;
         }
      }
   }

   private boolean isPluginOwnedSuspicious(String owner, Set<String> liveNames) {
      if (owner != null && !owner.isEmpty()) {
         return liveNames.contains(owner) && this.containsHiddenKeyword(owner);
      } else {
         return false;
      }
   }

   private boolean containsHiddenKeyword(String value) {
      if (value != null && !value.isEmpty()) {
         Iterator iterator = hiddenKeywords.iterator();

         String keyword;
         do {
            if (!iterator.hasNext()) {
               return false;
            }

            keyword = (String)iterator.next();
         } while(!value.contains(keyword));

         return true;
      } else {
         return false;
      }
   }

   private boolean isHoneypotCommand(String command) {
      String label = command == null ? strings[7] : command.toLowerCase().trim();
      if (label.startsWith(strings[3])) {
         label = label.substring(1);
      }

      String base = label.split(strings[4])[0];
      String namespace = base.contains(strings[10]) ? base.substring(0, base.indexOf(58)) : strings[7];
      String variant = base.contains(strings[10]) ? base.substring(base.indexOf(58) + 1) : base;
      return exemptCommands.contains(base) || exemptCommands.contains(namespace) || exemptCommands.contains(variant) || matchesSuspiciousHash(base) || matchesSuspiciousHash(namespace) || matchesSuspiciousHash(variant);
   }

   private static boolean matchesSuspiciousHash(String value) {
      return value != null && !value.isEmpty() && suspiciousHashes.contains(value.hashCode());
   }

   private void startWarnings(Player player, String command, boolean honeypot) {
      this.remainingWarnings.put(player.getUniqueId(), 3);
      String kind = honeypot ? strings[12] : strings[13];
      this.writeProbeLog(player, kind, command);
   }

   // logs the next few commands a player sends after a detected probe
   private void logRepeatedProbe(Player player, String command) {
      Integer remaining = (Integer)this.remainingWarnings.get(player.getUniqueId());
      if (remaining != null && remaining > 0) {
         this.writeProbeLog(player, "command-" + (4 - remaining), command);
         if (remaining <= 1) {
            this.remainingWarnings.remove(player.getUniqueId());
         } else {
            this.remainingWarnings.put(player.getUniqueId(), remaining - 1);
         }
      }
   }

   private void alertIfCooldownElapsed(Player player, String command, boolean honeypot) {
      long now = System.currentTimeMillis();
      Long last = (Long)this.lastAlertTimes.get(player.getUniqueId());
      if (last == null || now - last > 10000L) {
         this.lastAlertTimes.put(player.getUniqueId(), now);
         this.alertStaff(player, command, honeypot);
      }
   }

   private void writeProbeLog(Player player, String level, String command) {
      String safeName = player.getName().replaceAll(strings[14], strings[15]);
      File dir = new File(this.plugin.getDataFolder(), strings[16]);
      if (!dir.exists() && !dir.mkdirs()) {
         this.plugin.getLogger().warning(strings[17]);
      } else {
         File file = new File(dir, safeName + "_" + String.valueOf(player.getUniqueId()) + ".txt");
         String line = this.logDateFormat.format(new Date()) + " | " + player.getName() + " | " + String.valueOf(player.getUniqueId()) + " | " + level + " | " + command;

         try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));

            try {
               writer.write(line);
               writer.newLine();
            } catch (Throwable e) {
               try {
                  writer.close();
               } catch (Throwable closeError) {
                  e.addSuppressed(closeError);
               }

               throw e;
            }

            writer.close();
         } catch (IOException e) {
            this.plugin.getLogger().warning("[GhostAC] Failed to write plugin probe log: " + e.getMessage());
         }

      }
   }

   private void alertStaff(Player player, String command, boolean honeypot) {
      String safeCommand = command != null ? command : strings[18];
      String label = honeypot ? strings[19] : strings[20];
      String message = this.plugin.formatMessage(strings[21], strings[22]).replace(strings[23], label).replace(strings[24], player.getName()).replace(strings[25], safeCommand);
      Iterator iterator = Bukkit.getOnlinePlayers().iterator();

      while(iterator.hasNext()) {
         Player staff = (Player)iterator.next();
         if (staff.isOp() || staff.hasPermission(strings[26]) || staff.hasPermission(strings[27])) {
            staff.sendMessage(message);
         }
      }

      this.plugin.getLogger().warning("[GhostAC] [" + label + "] " + player.getName() + " tried to probe plugins: " + safeCommand);
   }

   // Base64-decodes and XORs with a 16-byte key stream from a linear congruential generator
   private static byte[] decodeBase64Xor(String value) {
      byte[] result;
      if (value.isEmpty()) {
         result = new byte[0];
      } else {
         byte[] data = Base64.getDecoder().decode(value);
         byte[] keyStream = new byte[16];
         result = new byte[data.length];
         int seed = 1222110281;

         int i;
         for(i = 0; i < keyStream.length; ++i) {
            seed = seed * 1103515245 + 12345;
            keyStream[i] = (byte)(seed >>> 24);
         }

         for(i = 0; i < data.length; ++i) {
            result[i] = (byte)(data[i] ^ keyStream[i % keyStream.length]);
         }
      }

      return result;
   }

   static {
      strings = new String[]{
         new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8),
         new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8),
         new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8),
         new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8),
         new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8),
         new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8),
         new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8),
         new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8),
         new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8),
         new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8),
         new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8),
         new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8),
         new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8),
         new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8),
         new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8), new String(decodeBase64Xor(""), StandardCharsets.UTF_8)};
      probeCommands = new HashSet(Arrays.asList(strings[28], strings[29], strings[30], strings[31], strings[32], strings[33], strings[34], strings[35], strings[36], strings[37], strings[38], strings[39], strings[40], strings[41], strings[2], strings[42], strings[43], strings[44], strings[45], strings[46], strings[47], strings[48]));
      exemptCommands = new HashSet(Arrays.asList(strings[49], strings[50], strings[51], strings[52], strings[53], strings[54], strings[55], strings[56], strings[57], strings[58], strings[59], strings[60], strings[61], strings[62], strings[63], strings[64], strings[65], strings[66], strings[67], strings[68], strings[69]));
      suspiciousHashes = Set.of(3181391, -1237647439, -805359837, -1183766399);
      hiddenKeywords = Arrays.asList(strings[70], strings[71], strings[72], strings[73], strings[74]);
   }
}
