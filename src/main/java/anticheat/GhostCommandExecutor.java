package anticheat;

import com.alpha.ghostac.Main;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

public class GhostCommandExecutor implements CommandExecutor, TabCompleter {
    private final Main plugin;

    // XOR + Base64 encoded message keys and texts, decoded once at class load
    private static final String[] ENCODED_STRINGS = {
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8)
    };

    public GhostCommandExecutor(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player player)) return true;
        if (!plugin.isAuthorized(player)) {
            String noPerm = plugin.getMessage("no_permission", "No permission.");
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', noPerm.replace("%prefix%", plugin.getGradientPrefix())));
            return true;
        }

        if (args.length == 0 || args[0].equalsIgnoreCase("gui")) {
            plugin.openMainGUI(player);
        } else if (args[0].equalsIgnoreCase("reload")) {
            plugin.softReload();
            String msg = plugin.getMessage("reload", "%prefix% - Configuration reloaded.");
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg.replace("%prefix%", plugin.getGradientPrefix())));
        } else if (args[0].equalsIgnoreCase("alerts")) {
            plugin.getGuiManager().openAlertManagementGUI(player);
        } else if (args[0].equalsIgnoreCase("reset") && args.length > 1) {
            Player target = Bukkit.getPlayer(args[1]);
            if (target != null) {
                PlayerData targetData = plugin.getData(target);
                if (targetData != null) targetData.fullReset();
                String msg = plugin.getMessage("reset_flags", "%prefix% - Reset flags for %player%");
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg.replace("%prefix%", plugin.getGradientPrefix()).replace("%player%", target.getName())));
            } else {
                String msg = plugin.getMessage("player_not_found", "%prefix% - Player not found.");
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg.replace("%prefix%", plugin.getGradientPrefix())));
            }
        } else if (args[0].equalsIgnoreCase("info") && args.length > 1) {
            Player target = Bukkit.getPlayer(args[1]);
            if (target != null) {
                PlayerData data = plugin.getData(target);
                String client = data != null ? data.formatClientWithConfidence() : "Vanilla";
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("info_header", "GhostAC Info - %player% (%client%)").replace("%player%", target.getName()).replace("%client%", client)));
                if (data == null) return true;
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("info_vl", "VL: %violations%").replace("%violations%", String.valueOf(data.getViolationCount()))));
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("info_ping", "Ping: %ping%ms").replace("%ping%", String.valueOf(data.getPing()))));
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("info_punishments", "Punishments: %punishments%").replace("%punishments%", String.valueOf(data.getPunishmentCount()))));
                player.sendMessage("" + ChatColor.GRAY + "CPS: " + ChatColor.WHITE + data.getLiveCps() + ChatColor.GRAY + "  Peak: " + ChatColor.WHITE + data.getPeakCps());
            } else {
                String msg = plugin.getMessage("player_not_found", "%prefix% - Player not found.");
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg.replace("%prefix%", plugin.getGradientPrefix())));
            }
        } else if (args[0].equalsIgnoreCase("prob") && args.length > 1) {
            Player target = Bukkit.getPlayer(args[1]);
            if (target != null) {
                PlayerData data = plugin.getData(target);
                SuspicionEvaluator.ScoreVerdict report = SuspicionEvaluator.evaluate(target, data);
                player.sendMessage(plugin.getGradientPrefix() + " - Probability for " + target.getName());
                player.sendMessage("" + ChatColor.GRAY + "Overall: " + ChatColor.WHITE + String.format("%.1f%%", report.overall() * 100.0)
                    + ChatColor.GRAY + " tier=" + ChatColor.AQUA + report.tier());
                player.sendMessage("" + ChatColor.GRAY + "Combat: " + String.format("%.1f%%", report.combat() * 100.0)
                    + "  Movement: " + String.format("%.1f%%", report.movement() * 100.0));
                player.sendMessage("" + ChatColor.GRAY + "Packet: " + String.format("%.1f%%", report.packet() * 100.0)
                    + "  World: " + String.format("%.1f%%", report.world() * 100.0));
            } else {
                String msg = plugin.getMessage("player_not_found", "%prefix% - Player not found.");
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg.replace("%prefix%", plugin.getGradientPrefix())));
            }
        } else if (args[0].equalsIgnoreCase("suspicious") || args[0].equalsIgnoreCase("suspects")) {
            if (plugin.getSuspiciousPlayerTracker() == null) {
                player.sendMessage(plugin.formatMessage("suspicious_tracker_unavailable", "%prefix% - Tracker unavailable."));
                return true;
            }
            List<PlayerScores.ScoreEntry> top = plugin.getSuspiciousPlayerTracker().top(10);
            player.sendMessage(plugin.formatMessage("suspicious_list_header", "%prefix% - Suspicious online players:"));
            if (top.isEmpty()) {
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("suspicious_list_empty", "&7None above watch threshold.")));
            } else {
                for (PlayerScores.ScoreEntry entry : top) {
                    String msg = plugin.getMessage("suspicious_list_entry", "&7- &f%player% &7score=&e%score%%")
                        .replace("%player%", entry.name())
                        .replace("%score%", String.format("%.1f", entry.score() * 100.0));
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
                }
            }
        } else if (args[0].equalsIgnoreCase("cps")) {
            handleCps(player, args);
        } else if (args[0].equalsIgnoreCase("unspectate") || args[0].equalsIgnoreCase("unspec") || args[0].equalsIgnoreCase("stopspect")) {
            handleUnspectate(player);
        } else if (args[0].equalsIgnoreCase("spectate") || args[0].equalsIgnoreCase("spec")) {
            handleSpectate(player, args);
        } else if (args[0].equalsIgnoreCase("banhammer")) {
            plugin.giveGenericBanHammer(player);
            player.sendMessage(plugin.formatMessage("ban_hammer_received", "%prefix% - You received a generic Ban Hammer!"));
        } else if (args[0].equalsIgnoreCase("replayaudit")) {
            handleReplayAudit(player, args);
        } else if (args[0].equalsIgnoreCase("mlexport")) {
            handleMlExport(player);
        } else if (args[0].equalsIgnoreCase("spy")) {
            plugin.getGuiManager().toggleSpy(player);
        } else {
            player.sendMessage(plugin.formatMessage("help_header", "================ %brand% Commands ================").replace("%brand%", plugin.getBrandName()));
            player.sendMessage("/ghost gui - Open control panel");
            player.sendMessage("/ghost alerts - Configure alert sounds");
            player.sendMessage("/ghost reload - Reload config");
            player.sendMessage("/ghost spectate <player> - Spectate a suspect");
            player.sendMessage("/ghost unspectate - Exit spectator mode");
            player.sendMessage("/ghost reset <player> - Reset player flags");
            player.sendMessage("/ghost info <player> - View player info");
            player.sendMessage("/ghost prob <player> - Cheat probability breakdown");
            player.sendMessage("/ghost suspicious - List suspicious online players");
            player.sendMessage("/ghost cps <player|off> - Live CPS action bar");
            player.sendMessage("/ghost banhammer - Get a generic ban hammer");
            player.sendMessage("/ghost replayaudit [latest|file|suite|export] - Analyze recorded replays");
            player.sendMessage("/ghost spy - Toggle command spy for staff");
            player.sendMessage("====================================================");
        }
        return true;
    }

    private void handleCps(Player player, String[] args) {
        if (plugin.getCpsMonitor() == null) {
            player.sendMessage(plugin.formatMessage(ENCODED_STRINGS[0], ENCODED_STRINGS[1]));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.formatMessage(ENCODED_STRINGS[2], ENCODED_STRINGS[3]));
            return;
        }
        String targetName = args[1];
        if (targetName.equalsIgnoreCase(ENCODED_STRINGS[4]) || args[1].equalsIgnoreCase(ENCODED_STRINGS[5])) {
            plugin.getCpsMonitor().disable(player);
            return;
        }
        if (targetName.equalsIgnoreCase(ENCODED_STRINGS[6])) {
            plugin.getCpsMonitor().disable(player);
            return;
        }
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            String msg = plugin.getMessage(ENCODED_STRINGS[7], ENCODED_STRINGS[8]);
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg.replace(ENCODED_STRINGS[9], plugin.getGradientPrefix())));
            return;
        }
        plugin.getCpsMonitor().toggle(player, target);
    }

    private void handleReplayAudit(Player player, String[] args) {
        File replayFolder = new File(plugin.getDataFolder(), ENCODED_STRINGS[10]);
        if (!replayFolder.isDirectory()) {
            player.sendMessage(plugin.formatMessage(ENCODED_STRINGS[11], ENCODED_STRINGS[12]));
            return;
        }

        ReplayAnalyzer analyzer = new ReplayAnalyzer();

        if (args.length > 1 && args[1].equalsIgnoreCase(ENCODED_STRINGS[13])) {
            try {
                ReplayAnalyzer.ReplayAuditReport report = analyzer.analyzeDirectory(replayFolder);
                player.sendMessage(ENCODED_STRINGS[14]);
                player.sendMessage("Files: " + report.totalFiles + " | Labeled: " + report.labeled + " | Unlabeled: " + report.unlabeled);
                player.sendMessage("Expected clean: " + report.expectedClean + " | Expected suspicious: " + report.expectedSuspicious);
                player.sendMessage("TP: " + report.truePositive + " | FP: " + report.falsePositive + " | FN: " + report.falseNegative + " | TN: " + report.trueNegative);
                player.sendMessage("Precision: " + String.format(Locale.US, ENCODED_STRINGS[15], report.precision() * 100.0)
                    + "% | Recall: " + String.format(Locale.US, ENCODED_STRINGS[15], report.recall() * 100.0) + "%");
                if (!report.recommendations.isEmpty()) {
                    player.sendMessage(ENCODED_STRINGS[16]);
                    for (ReplayAnalyzer.ThresholdRecommendation rec : report.recommendations) {
                        player.sendMessage("- " + rec.metric + " >= " + rec.threshold
                            + " F1=" + String.format(Locale.US, ENCODED_STRINGS[15], rec.f1)
                            + " P=" + String.format(Locale.US, ENCODED_STRINGS[15], rec.precision)
                            + " R=" + String.format(Locale.US, ENCODED_STRINGS[15], rec.recall)
                            + " FP=" + rec.falsePositives + " FN=" + rec.falseNegatives);
                    }
                }
                // List up to five labeled replays with a mismatched outcome
                int shown = 0;
                for (ReplayAnalyzer.ReplayAuditEntry entry : report.entries) {
                    if (entry.label == ReplayAnalyzer.ReplayLabel.UNKNOWN || (!entry.outcome().equals(ENCODED_STRINGS[17]) && !entry.outcome().equals(ENCODED_STRINGS[18]))) {
                        continue;
                    }
                    player.sendMessage("- " + entry.report.fileName + " " + entry.outcome());
                    shown++;
                    if (shown >= 5) {
                        break;
                    }
                }
                player.sendMessage(ENCODED_STRINGS[19]);
            } catch (IOException ex) {
                player.sendMessage(plugin.getGradientPrefix() + " - Could not analyze replay suite: " + ex.getMessage());
            }
            return;
        }

        if (args.length > 1 && args[1].equalsIgnoreCase(ENCODED_STRINGS[20])) {
            try {
                File output = analyzer.exportDataset(replayFolder, new File(replayFolder, ENCODED_STRINGS[21]));
                player.sendMessage(plugin.getGradientPrefix() + " - Replay dataset exported: " + output.getName());
            } catch (IOException ex) {
                player.sendMessage(plugin.getGradientPrefix() + " - Could not export replay dataset: " + ex.getMessage());
            }
            return;
        }

        File target = args.length > 1 && !args[1].equalsIgnoreCase(ENCODED_STRINGS[22])
            ? resolveReplayPath(replayFolder, args[1])
            : findLatestReplay(replayFolder);
        if (target == null || !target.isFile()) {
            player.sendMessage(plugin.formatMessage(ENCODED_STRINGS[23], ENCODED_STRINGS[24]));
            return;
        }

        try {
            ReplayAnalyzer.ReplayFileResult report = analyzer.analyze(target);
            player.sendMessage(ENCODED_STRINGS[25]);
            player.sendMessage("File: " + report.fileName);
            player.sendMessage("Player: " + (report.playerName == null || report.playerName.isEmpty() ? ENCODED_STRINGS[26] : report.playerName));
            player.sendMessage("Frames: " + report.frameCount + " | Actions: " + report.actionCount + " | Alerts: " + report.alertActions);
            player.sendMessage("Max horizontal: " + String.format(Locale.US, ENCODED_STRINGS[27], report.maxHorizontalSpeed)
                + " | Max vertical: " + String.format(Locale.US, ENCODED_STRINGS[27], report.maxVerticalSpeed));
            player.sendMessage("Sharp turns: " + report.sharpTurnCount + " | Airlike frames: " + report.airLikeFrameCount
                + " | Reach context: " + report.reachRelatedActions);
            String reasons = report.reasons.isEmpty() ? ENCODED_STRINGS[28] : String.join(ENCODED_STRINGS[29], report.reasons);
            player.sendMessage("Reasons: " + reasons);
            String findings = report.findings.isEmpty() ? ENCODED_STRINGS[28] : String.join(ENCODED_STRINGS[29], report.findings);
            player.sendMessage("Findings: " + findings);
            String prediction = report.isPredictedSuspicious() ? ENCODED_STRINGS[30] : ENCODED_STRINGS[31];
            player.sendMessage("Prediction: " + prediction);
            player.sendMessage(ENCODED_STRINGS[19]);
        } catch (IOException ex) {
            player.sendMessage(plugin.getGradientPrefix() + " - Could not read replay: " + ex.getMessage());
        }
    }

    private void handleMlExport(Player player) {
        File replayFolder = new File(plugin.getDataFolder(), ENCODED_STRINGS[10]);
        if (!replayFolder.isDirectory()) {
            player.sendMessage(plugin.getGradientPrefix() + " - Replay folder not found.");
            return;
        }
        try {
            ReplayAnalyzer analyzer = new ReplayAnalyzer();
            File output = analyzer.exportMlTrainingData(replayFolder, new File(replayFolder, ENCODED_STRINGS[32]));
            player.sendMessage(plugin.getGradientPrefix() + " - ML training data exported: " + output.getName());
        } catch (IOException ex) {
            player.sendMessage(plugin.getGradientPrefix() + " - Could not export ML training data: " + ex.getMessage());
        }
    }

    // Resolves a file inside the replay folder; paths escaping the folder yield null
    private File resolveReplayPath(File replayFolder, String name) {
        try {
            File base = replayFolder.getCanonicalFile();
            File target = new File(replayFolder, name).getCanonicalFile();
            if (target.getPath().startsWith(base.getPath() + File.separator)) {
                return target;
            }
        } catch (IOException ignored) {
            return null;
        }
        return null;
    }

    private File findLatestReplay(File replayFolder) {
        File[] files = replayFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(ENCODED_STRINGS[62]));
        if (files == null || files.length == 0) {
            return null;
        }
        File latest = files[0];
        for (File file : files) {
            if (file.lastModified() > latest.lastModified()) {
                latest = file;
            }
        }
        return latest;
    }

    private void handleUnspectate(Player player) {
        PlayerData staffData = plugin.getData(player);
        if (staffData != null) {
            Player spectatingTarget = staffData.getSpectatingTarget();
            Location preSpectateLoc = staffData.getPreSpectateLocation();
            
            // Not spectating at all
            if (spectatingTarget == null && preSpectateLoc == null) {
                String message = plugin.getMessage(ENCODED_STRINGS[39], ENCODED_STRINGS[40]);
                player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                    message.replace(ENCODED_STRINGS[9], plugin.getGradientPrefix())));
                return;
            }
            
            // Restore the previous game mode
            GameMode restoreMode = staffData.getPreSpectateMode() != null ? staffData.getPreSpectateMode() : GameMode.SURVIVAL;
            player.setGameMode(restoreMode);
            
            // Teleport back to where spectating started
            if (preSpectateLoc != null) {
                AsyncTasks.runForEntity(plugin, player, () -> {
                    AsyncTasks.teleport(player, preSpectateLoc);
                });
            }
            
            // Remove spectate GUI items and restore inventory
            plugin.removeAllSpectateItems(player);
            plugin.restoreSpectateInventory(player);
            
            // Clear spectate data
            staffData.setSpectatingTarget(null);
            staffData.setPreSpectateLocation(null);
            plugin.removeVanish(player);
            
            String message = plugin.getMessage(ENCODED_STRINGS[33], ENCODED_STRINGS[34]);
            player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                message.replace(ENCODED_STRINGS[9], plugin.getGradientPrefix())));

            for (Player staff : Bukkit.getOnlinePlayers()) {
                if (staff.isOp() || staff.hasPermission(ENCODED_STRINGS[35])) {
                    if (!staff.equals(player)) {
                        String notice = plugin.formatMessage(ENCODED_STRINGS[36], ENCODED_STRINGS[37])
                            .replace(ENCODED_STRINGS[38], player.getName());
                        staff.sendMessage(notice);
                    }
                }
            }
        }
    }

    private void handleSpectate(Player player, String[] args) {
        PlayerData data = plugin.getData(player);
        if (data == null) return;
        
        if (args.length == 1) {
            handleUnspectate(player);
            return;
        }

        Player target = Bukkit.getPlayer(args[1]);
        
        if (target != null) {
            if (target.equals(player)) {
                String msg = plugin.getMessage(ENCODED_STRINGS[41], ENCODED_STRINGS[42]);
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg.replace(ENCODED_STRINGS[9], plugin.getGradientPrefix())));
                return;
            }

            Player alreadySpectating = data.getSpectatingTarget();
            if (alreadySpectating != null && alreadySpectating.getUniqueId().equals(target.getUniqueId())) {
                // Already spectating this target - just teleport to them (entity task)
                AsyncTasks.runForEntity(plugin, player, () -> {
                    AsyncTasks.teleport(player, target.getLocation());
                });
                String msg = plugin.formatMessage(ENCODED_STRINGS[43], ENCODED_STRINGS[44]);
                player.sendMessage(msg.replace(ENCODED_STRINGS[45], target.getName()));
                return;
            }

            if (data.getSpectatingTarget() == null) {
                // First time spectating - save current state
                data.setPreSpectateMode(PlayerStates.gameMode(player));
                data.setPreSpectateLocation(player.getLocation());
                // Save inventory of the spectating staff member
                plugin.saveSpectateInventory(player);
                player.getInventory().clear();
                player.getInventory().setArmorContents(new ItemStack[4]);
                player.getInventory().setItemInOffHand(new ItemStack(Material.AIR));
            } else {
                // Already spectating someone else - remove old GUI items
                plugin.removeAllSpectateItems(player);
            }

            data.setSpectatingTarget(target);
            player.setGameMode(GameMode.CREATIVE);
            // Teleport on the player's own entity task
            AsyncTasks.runForEntity(plugin, player, () -> {
                AsyncTasks.teleport(player, target.getLocation());
            });
            
            // Vanish and spectate GUI items for authorized staff only
            if (plugin.isAuthorized(player)) {
                plugin.applyVanish(player);
                plugin.giveSpectateItems(player, target);
            }

            String msg = plugin.getMessage(ENCODED_STRINGS[46], ENCODED_STRINGS[47]);
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg.replace(ENCODED_STRINGS[9], plugin.getGradientPrefix()).replace(ENCODED_STRINGS[45], target.getName())));

            Collection<PotionEffect> effects = target.getActivePotionEffects();
            if (!effects.isEmpty()) {
                String line = plugin.getMessage(ENCODED_STRINGS[48], ENCODED_STRINGS[49]);
                line = line.replace(ENCODED_STRINGS[9], plugin.getGradientPrefix()).replace(ENCODED_STRINGS[45], target.getName());
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', line));

                for (PotionEffect effect : effects) {
                    int amp = effect.getAmplifier() + 1;
                    int duration = effect.getDuration();
                    int durSecs = duration / 20;
                    
                    String effLine = plugin.getMessage(ENCODED_STRINGS[50], ENCODED_STRINGS[51]);
                    effLine = effLine.replace(ENCODED_STRINGS[52], effect.getType().getName())
                            .replace(ENCODED_STRINGS[53], String.valueOf(amp))
                            .replace(ENCODED_STRINGS[54], String.valueOf(durSecs));
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', effLine));
                }
            }

            // Notify other staff; the sound plays at most once a minute per staff member
            long now = System.currentTimeMillis();
            for (Player staff : Bukkit.getOnlinePlayers()) {
                if (staff.isOp() || staff.hasPermission(ENCODED_STRINGS[35])) {
                    if (!staff.equals(player)) {
                        String notice = plugin.formatMessage(ENCODED_STRINGS[55], ENCODED_STRINGS[56])
                            .replace(ENCODED_STRINGS[38], player.getName())
                            .replace(ENCODED_STRINGS[57], target.getName());
                        staff.sendMessage(notice);
                        
                        long last = plugin.lastSpectateSoundTime.getOrDefault(staff.getUniqueId(), 0L);
                        if (now - last > 60000) {
                            staff.playSound(staff.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 1.2f);
                            plugin.lastSpectateSoundTime.put(staff.getUniqueId(), now);
                        }
                    }
                }
            }
        } else {
            Main.OfflineProfile profile = plugin.offlineProfiles.get(args[1].toLowerCase());
            if (profile != null) {
                plugin.openOfflineInspectGUI(player, args[1], profile);
                String msg = plugin.getMessage(ENCODED_STRINGS[58], ENCODED_STRINGS[59]);
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg.replace(ENCODED_STRINGS[9], plugin.getGradientPrefix())));
            } else {
                player.sendMessage(plugin.formatMessage(ENCODED_STRINGS[60], ENCODED_STRINGS[61]));
            }
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        if (!(sender instanceof Player) || !plugin.isAuthorized((Player) sender)) {
            return completions;
        }

        if (args.length == 1) {
            String[] subCmds = new String[] { "gui", "alerts", "reload", "spectate", "unspectate", "reset", "info", "banhammer", "replayaudit", "spy", "prob", "suspicious", "cps" };
            for (String sub : subCmds) {
                if (sub.startsWith(args[0].toLowerCase())) {
                    completions.add(sub);
                }
            }
        } else if (args.length == 2) {
            String sub = args[0].toLowerCase();
            if (sub.equals("spectate") || sub.equals("reset") || sub.equals("info") || sub.equals("prob") || sub.equals("cps")) {
                if (sub.equals("cps") && "off".startsWith(args[1].toLowerCase())) {
                    completions.add("off");
                }
                for (Player pl : Bukkit.getOnlinePlayers()) {
                    if (pl.getName().toLowerCase().startsWith(args[1].toLowerCase())) {
                        completions.add(pl.getName());
                    }
                }
            } else if (sub.equals("replayaudit")) {
                String[] replayArgs = new String[] { "latest", "suite", "export" };
                for (String replayArg : replayArgs) {
                    if (replayArg.startsWith(args[1].toLowerCase())) {
                        completions.add(replayArg);
                    }
                }
                File replayFolder = new File(plugin.getDataFolder(), "replays");
                File[] files = replayFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(ENCODED_STRINGS[62]));
                if (files != null) {
                    for (File file : files) {
                        if (file.getName().toLowerCase().startsWith(args[1].toLowerCase())) {
                            completions.add(file.getName());
                        }
                    }
                }
            }
        }
        return completions;
    }

    // XOR+Base64 decoder for encoded strings
    private static byte[] decodeString(String encoded) {
        byte[] data = java.util.Base64.getDecoder().decode(encoded);
        int keyLen = 16;
        int seed = 827720358;
        byte[] key = new byte[keyLen];
        for (int i = 0; i < keyLen; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (data[i] ^ key[i % keyLen]);
        }
        return data;
    }
}
