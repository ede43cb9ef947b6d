/*
 * Posts Discord webhook messages for anticheat flags, player command use and staff ban actions,
 * with settings read from the plugin configuration. The constructor runs reload to copy
 * configuration into fields, and reload can run again later to refresh them. Each send method
 * checks the relevant switches, picks a webhook URL and builds an embed on the calling thread,
 * then passes the HTTP post to AsyncTasks.runAsync. Flag alerts are rate-limited per player
 * through a shared map of last alert times, which removePlayer trims. Command and ban logs fall
 * back through a chain of webhook URLs when the specific one is blank.
 */
package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public final class DiscordAlerter {

    private final Main plugin;
    /**
     * Last successful alert time per player UUID, in epoch milliseconds. Only sendAlert writes
     * entries, and only removePlayer deletes them, so an entry stays until the owner calls
     * removePlayer.
     */
    private final ConcurrentHashMap<UUID, Long> lastAlertTimes = new ConcurrentHashMap<>();
    /**
     * Minimum gap between two flag alerts for the same player.
     */
    private static final long ALERT_COOLDOWN_MS = 3000L;

    private boolean enabled;
    private String webhookUrl;
    /**
     * These three URLs default along a chain in reload: staff falls back to the main URL, player
     * to staff, and ban to player.
     */
    private String staffLogWebhookUrl;
    private String playerLogWebhookUrl;
    private String banLogWebhookUrl;
    private String botUsername;
    private String avatarUrl;
    private String footerText;
    private int embedColor;
    private boolean showHead;
    /**
     * Violation level below which sendAlert stays silent.
     */
    private int minVl;
    private boolean logCommands;
    private boolean logNonStaffCommands;
    private boolean logStaffCommands;
    private boolean logStaffBans;

    /**
     * Configuration keys, field labels and defaults used by position throughout the class, decoded
     * once when the class initialises. Indexes are positional, so inserting or removing an entry
     * shifts the meaning of every later index used below.
     */
    private static final String[] strings = new String[]{
            new String(decodeBase64Xor("PLXmncaih57VZJ92QPao"), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("PLXmncaih57Hb5x8Q/yn2S2u+Q=="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor(""), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("PLXmncaih57TYp96Qvag9Xa/+pPEsY3Uw1WJcU77o+kzg+CMxQ=="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("PLXmncaih57TYp96Qvag9Xav4Z/PtrzH1WiWe0P4k/MqsA=="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("PLXmncaih57TYp96Qvag9Xav4Z/PtrzS0WSNS1v2ru43s/6h3KKP"), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("PLXmncaih57SZYpLWeCp9Da9+Js="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("H7T6jd2RoA=="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("PLXmncaih57RfJ9gTeGT8yqw"), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("PLXmncaih57WZZFgSeE="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("PLXmncaih57VZ5xxSMyv6TSz5w=="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("aKTTuJzl1oU="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("aKQ="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("ew=="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("aIQ="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("PLXmncaih57DYpFjc+Og5yG556HBtYLU"), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("PLXmncaih57dY5BLWv8="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("PLXmncaih57TZZN5Tf2o2TSz8o2HtY3R0mabcA=="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("PLXmncaih57TZZN5Tf2o2TSz8o2HoI/RyW+MZw=="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("PLXmncaih57TZZN5Tf2o2TSz8o2Ho5fR1mw="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("PLXmncaih57Dfp9ySsyu5zaD+ZHOo83V3muceEn3"), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("DbL+kManjQ=="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("FvPU"), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("C6j0mM/woN/dZ596SA=="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("CLD0h8yiw/PfZ5N1Qvc="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("CLD0h8yi"), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("DYncug=="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("G7P4k8i+hw=="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("D7Pnks0="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("CLX7mQ=="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("C6j0mM/ws8XeY418Qfai8g=="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("C6j0mM8="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("G7P7jca8hp/3YpFnWNKP"), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("DL3nmcyk"), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("Gb/hl8a+"), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("Crn0jca+"), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("HKnnn925jN4="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("CLnnk8i+ht7EJbd6X+et6Cw="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("C7nniMyi"), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("DLX4mw=="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("G7TwncI="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("DrX6ksikit/eeQ=="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("G7P7mMC0ht7Tbw=="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("ffKnmA=="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("DIzG"), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("ffKkmA=="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("G7D8m8ek"), StandardCharsets.UTF_8)};

    /**
     * Calls reload so that every field is set before any send method can run.
     */
    public DiscordAlerter(Main plugin) {
        this.plugin = plugin;
        this.reload();
    }

    /**
     * Re-reads all settings. Because each URL default is the value just read for the previous one,
     * configuring only the main URL makes all four URLs equal to it. Integer.decode throws
     * NumberFormatException if the colour text cannot be parsed, and that exception leaves this
     * method, including when it is called from the constructor.
     */
    public void reload() {
        FileConfiguration cfg = this.plugin.getConfig();
        this.enabled = cfg.getBoolean(strings[0], false);
        this.webhookUrl = cfg.getString(strings[1], strings[2]);
        this.staffLogWebhookUrl = cfg.getString(strings[3], this.webhookUrl);
        this.playerLogWebhookUrl = cfg.getString(strings[4], this.staffLogWebhookUrl);
        this.banLogWebhookUrl = cfg.getString(strings[5], this.playerLogWebhookUrl);
        this.botUsername = cfg.getString(strings[6], strings[7]);
        this.avatarUrl = cfg.getString(strings[8], strings[2]);
        this.footerText = cfg.getString(strings[9], strings[7]);
        // Normalise the configured colour prefix before decoding it as a number
        this.embedColor = Integer.decode(cfg.getString(strings[10], strings[11]).replace(strings[12], strings[13]).replace(strings[14], strings[13]).replace(strings[13], strings[12]));
        this.showHead = cfg.getBoolean(strings[15], true);
        // Defaults to 5, so with no setting an alert needs a violation level of at least 5.
        this.minVl = cfg.getInt(strings[16], 5);
        this.logCommands = cfg.getBoolean(strings[17], false);
        this.logNonStaffCommands = cfg.getBoolean(strings[18], true);
        this.logStaffCommands = cfg.getBoolean(strings[19], true);
        this.logStaffBans = cfg.getBoolean(strings[20], true);
    }

    /**
     * Sends nothing unless alerts are enabled, the main URL is set, vl reaches minVl and the
     * player's cooldown has passed. Example: an alert at 10000 ms stores 10000. A call at 12000 is
     * skipped because 2000 < 3000, and the stored time stays 10000. A call at 13000 is sent and
     * stores 13000.
     */
    public void sendAlert(Player cheater, String check, String info, int vl, double confidence) {
        if (this.enabled) {
            if (this.hasUrl(this.webhookUrl)) {
                if (vl >= this.minVl) {
                    UUID uuid = cheater.getUniqueId();
                    long now = System.currentTimeMillis();
                    // A player with no entry reads as 0, so their first alert always passes the
                    // cooldown test.
                    if (now - this.lastAlertTimes.getOrDefault(uuid, 0L) >= ALERT_COOLDOWN_MS) {
                        this.lastAlertTimes.put(uuid, now);
                        PlayerData data = this.plugin.getData(cheater);
                        // Without player data, ping becomes -1, which the ping field later shows
                        // as entry 22 instead of a number.
                        int ping = data != null ? data.getPing() : -1;
                        // With no TPS monitor, the alert reports 20.0.
                        double tps = this.plugin.getTpsMonitor() != null ? this.plugin.getTpsMonitor().getTPS() : 20.0;
                        String clientType = data != null ? data.formatClientWithConfidence() : strings[21];
                        String infoSafe = info != null && !info.isEmpty() ? info : strings[22];
                        // Copies settings into locals so the async task uses the values from the
                        // time of the call, even if reload runs before the task does.
                        String finalBotUsername = this.botUsername;
                        String finalAvatarUrl = this.avatarUrl;
                        String finalFooter = this.footerText;
                        int finalColor = this.embedColor;
                        boolean finalHead = this.showHead;
                        int finalPing = ping;
                        double finalTps = tps;
                        String finalClientType = clientType;
                        String finalWebhookUrl = this.webhookUrl;
                        // Any exception from building or posting the message is caught and logged
                        // as a warning. The alert is not retried, and the cooldown timestamp has
                        // already been stored.
                        AsyncTasks.runAsync(this.plugin, () -> {
                            try {
                                DiscordWebhook webhook = new DiscordWebhook(finalWebhookUrl);
                                webhook.setUsername(finalBotUsername);
                                if (finalAvatarUrl != null && !finalAvatarUrl.isEmpty()) {
                                    webhook.setAvatarUrl(finalAvatarUrl);
                                }

                                DiscordWebhook.EmbedBuilder embed = new DiscordWebhook.EmbedBuilder();
                                // The title is built from the player name and the check that
                                // flagged them.
                                embed.setTitle(" " + cheater.getName() + " flagged for " + check);
                                embed.setDescription("**Info:** `" + infoSafe + "`");
                                embed.setColor(finalColor);
                                embed.setFooter(finalFooter);
                                embed.addField(strings[40], check, true);
                                embed.addField(strings[41], String.valueOf(vl), true);
                                embed.addField(strings[42], String.format(strings[43], confidence), true);
                                // Ping is shown in milliseconds when known, otherwise as entry 22.
                                embed.addField(strings[29], finalPing >= 0 ? finalPing + "ms" : strings[22], true);
                                embed.addField(strings[44], String.format(strings[45], finalTps), true);
                                embed.addField(strings[46], finalClientType, true);
                                webhook.addEmbed(embed);
                                webhook.execute();
                            } catch (Exception e) {
                                this.plugin.getLogger().warning("[GhostAC] Failed to send Discord webhook: " + e.getMessage());
                            }

                        });
                    }
                }
            }
        }
    }

    /**
     * Requires alerts and command logging to be enabled. Staff commands also need
     * logStaffCommands, and non-staff commands need logNonStaffCommands. This method has no
     * cooldown.
     */
    public void sendCommandLog(Player player, String command, boolean staff) {
        if (this.enabled) {
            if (this.logCommands) {
                if (!staff || this.logStaffCommands) {
                    if (staff || this.logNonStaffCommands) {
                        // Staff commands try the staff, then main URLs. Other commands try the
                        // player, staff and main URLs in that order.
                        String url = staff ? this.firstNonBlank(new String[]{this.staffLogWebhookUrl, this.webhookUrl}) : this.firstNonBlank(new String[]{this.playerLogWebhookUrl, this.staffLogWebhookUrl, this.webhookUrl});
                        if (this.hasUrl(url)) {
                            PlayerData data = this.plugin.getData(player);
                            // Title and colour differ between staff and non-staff commands, so the
                            // two kinds can be told apart in the channel.
                            String title = staff ? strings[23] : strings[24];
                            int color = staff ? 3447003 : 9807270;
                            DiscordWebhook.EmbedBuilder embed = this.newEmbed(title, color);
                            embed.addField(strings[25], player.getName(), true);
                            embed.addField(strings[26], player.getUniqueId().toString(), false);
                            // Long commands are cut to 900 characters. Example: a 1000-character
                            // command keeps its first 897 characters, followed by "...".
                            embed.addField(strings[27], "`" + this.truncate(command, 900) + "`", false);
                            embed.addField(strings[28], player.getWorld().getName(), true);
                            embed.addField(strings[29], data != null ? data.getPing() + "ms" : strings[22], true);
                            this.postEmbed(url, embed);
                        }
                    }
                }
            }
        }
    }

    /**
     * Logs staff punishments to the ban URL, falling back to the player URL and then the main URL.
     * The staff URL is not part of this chain.
     */
    public void sendStaffBanLog(Player staff, String target, String action, String reason, int durationHours) {
        if (this.enabled && this.logStaffBans) {
            String url = this.firstNonBlank(new String[]{this.banLogWebhookUrl, this.playerLogWebhookUrl, this.webhookUrl});
            if (this.hasUrl(url)) {
                DiscordWebhook.EmbedBuilder embed = this.newEmbed(strings[30], 15105570);
                // A null staff player, such as an action without a player sender, is labelled with
                // entry 32.
                embed.addField(strings[31], staff != null ? staff.getName() : strings[32], true);
                embed.addField(strings[33], target, true);
                embed.addField(strings[34], action, true);
                embed.addField(strings[35], reason != null && !reason.isEmpty() ? reason : strings[22], false);
                // A duration of zero or less is shown as entry 37 instead of an hour count.
                embed.addField(strings[36], durationHours > 0 ? durationHours + "h" : strings[37], true);
                this.postEmbed(url, embed);
            }
        }
    }

    /**
     * Dropping the entry keeps the cooldown map from holding players indefinitely. The next alert
     * for this UUID passes the cooldown immediately.
     */
    public void removePlayer(UUID uuid) {
        this.lastAlertTimes.remove(uuid);
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Starts a log embed with the shared title, colour and footer, then adds server name and
     * current local time fields. These two fields come before any field the caller adds.
     */
    private DiscordWebhook.EmbedBuilder newEmbed(String title, int color) {
        DiscordWebhook.EmbedBuilder embed = new DiscordWebhook.EmbedBuilder();
        embed.setTitle(title);
        embed.setColor(color);
        embed.setFooter(this.footerText);
        embed.addField(strings[38], Bukkit.getServer().getName(), true);
        embed.addField(strings[39], LocalDateTime.now().toString(), true);
        return embed;
    }

    /**
     * Captures username and avatar at call time, then posts on the async runner. The embed object
     * itself goes to the task, so callers must not change it after this call.
     */
    private void postEmbed(String url, DiscordWebhook.EmbedBuilder embed) {
        String finalUrl = url;
        String finalBotUsername = this.botUsername;
        String finalAvatarUrl = this.avatarUrl;
        AsyncTasks.runAsync(this.plugin, () -> {
            try {
                DiscordWebhook webhook = new DiscordWebhook(finalUrl);
                webhook.setUsername(finalBotUsername);
                if (finalAvatarUrl != null && !finalAvatarUrl.isEmpty()) {
                    webhook.setAvatarUrl(finalAvatarUrl);
                }

                webhook.addEmbed(embed);
                webhook.execute();
            } catch (Exception e) {
                this.plugin.getLogger().warning("[GhostAC] Failed to send Discord log webhook: " + e.getMessage());
            }

        });
    }

    /**
     * A URL counts as present only if it is non-null and not blank, so whitespace-only config
     * values are treated as unset.
     */
    private boolean hasUrl(String url) {
        return url != null && !url.isBlank();
    }

    /**
     * Returns the first present URL in argument order. When none is present it returns entry 2,
     * and callers still check the result with hasUrl before posting.
     */
    private String firstNonBlank(String... urls) {
        for (String url : urls) {
            if (this.hasUrl(url)) {
                return url;
            }
        }

        return strings[2];
    }

    /**
     * Keeps the result at most max characters by reserving three for "...". A max below 3 makes
     * substring throw. A null value yields entry 2.
     */
    private String truncate(String value, int max) {
        if (value == null) {
            return strings[2];
        } else {
            return value.length() <= max ? value : value.substring(0, max - 3) + "...";
        }
    }

    // Base64-decodes the input and XORs it with a key stream derived from a fixed seed
    private static byte[] decodeBase64Xor(String input) {
        byte[] data = Base64.getDecoder().decode(input);
        int len = data.length;
        // The key is 16 bytes long and identical on every call, because the seed is a fixed local
        // value that restarts each time.
        byte[] key = new byte[16];
        int seed = -759683241;

        for (int i = 0; i < 16; ++i) {
            // Each linear congruential step updates the seed, and its top eight bits become the
            // next key byte.
            seed = seed * 1103515245 + 12345;
            key[i] = (byte)(seed >>> 24);
        }

        for (int i = 0; i < len; ++i) {
            // Byte i is XORed with key byte i mod 16, in place on the decoded array, so inputs
            // longer than 16 bytes reuse the key cyclically.
            data[i] ^= key[i % 16];
        }

        return data;
    }
}
