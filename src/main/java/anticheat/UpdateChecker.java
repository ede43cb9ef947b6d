package anticheat;

import com.alpha.ghostac.Main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class UpdateChecker {

    private final Main plugin;
    private volatile boolean updateAvailable;
    private volatile boolean checkFinished;
    private volatile String latestVersion = Main.VERSION;
    private static final int seed = 134592;
    private static final String[] encodedStrings = new String[]{
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8)
    };
    private static final String DOWNLOAD_URL = encodedStrings[0];
    private static final String PERMISSION = encodedStrings[1];
    private static final String SEPARATOR = encodedStrings[2];
    private static final String BLANK_LINE = encodedStrings[3];
    private static final String UPDATE_CHECK_URL = encodedStrings[12];
    private static final String USER_AGENT_HEADER = encodedStrings[14];
    private static final Pattern VERSION_PATTERN = Pattern.compile(encodedStrings[17]);

    public UpdateChecker(Main plugin) {
        this.plugin = plugin;
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public boolean isCheckFinished() {
        return checkFinished;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public String getDownloadUrl() {
        return DOWNLOAD_URL;
    }

    public void start() {
        runCheck();
        // six hours in server ticks
        long intervalTicks = 20L * 60L * 60L * 6L;
        AsyncTasks.runAsyncTimer(plugin, this::checkForUpdates, intervalTicks, intervalTicks);
    }

    public void runCheck() {
        AsyncTasks.runAsync(plugin, this::checkForUpdates);
    }

    private void checkForUpdates() {
        try {
            String remoteResponse = fetchRemoteVersion();
            String foundVersion = extractVersion(remoteResponse);
            if (foundVersion == null || foundVersion.isEmpty()) {
                checkFinished = true;
                return;
            }
            latestVersion = foundVersion;
            updateAvailable = compareVersions(foundVersion, Main.VERSION) > 0;
            checkFinished = true;

            if (updateAvailable) {
                plugin.getLogger().info("A new GhostAC version is available: " + latestVersion + " (current " + Main.VERSION + ")");
                notifyOnlinePlayers();
            }
        } catch (Exception ex) {
            checkFinished = true;
            plugin.getLogger().warning("Unable to check for GhostAC updates: " + ex.getMessage());
        }
    }

    public void notifyIfNeeded(Player player) {
        if (player.isOnline() == false) {
            return;
        }
        if (!player.isOp() && !player.hasPermission(PERMISSION)) {
            return;
        }
        if (!checkFinished || !updateAvailable) {
            return;
        }

        String separator = SEPARATOR;
        String title = ChatColor.RED + "" + ChatColor.BOLD + plugin.getBrandName() + " Update";
        String subtitle = ChatColor.GRAY + "Version " + ChatColor.WHITE + latestVersion + " " + ChatColor.GRAY + "is available";
        player.sendTitle(title, subtitle, 10, 80, 20);
        player.sendMessage(BLANK_LINE);
        player.sendMessage(separator);
        String currentMessage = plugin.formatMessage(encodedStrings[4], encodedStrings[5])
                .replace(encodedStrings[6], latestVersion)
                .replace(encodedStrings[7], Main.VERSION);
        player.sendMessage(currentMessage);
        TextComponent clickableMessage = new TextComponent(plugin.formatMessage(encodedStrings[8], encodedStrings[9]));
        clickableMessage.setColor(ChatColor.YELLOW);
        clickableMessage.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, DOWNLOAD_URL));
        clickableMessage.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new Content[]{new Text(org.bukkit.ChatColor.translateAlternateColorCodes('&', plugin.getMessage(encodedStrings[10], encodedStrings[11])))}));
        player.spigot().sendMessage(clickableMessage);
        player.sendMessage(separator);
        player.sendMessage(BLANK_LINE);
        plugin.playNotificationSound(player);
    }

    private void notifyOnlinePlayers() {
        AsyncTasks.run(plugin, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                notifyIfNeeded(player);
            }
        });
    }

    private String fetchRemoteVersion() throws Exception {
        URL url = new URL(UPDATE_CHECK_URL);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        connection.setRequestMethod(encodedStrings[13]);
        connection.setRequestProperty(USER_AGENT_HEADER, "GhostAC/" + Main.VERSION);

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line.trim());
            }
            return response.toString();
        } finally {
            connection.disconnect();
        }
    }

    private String extractVersion(String json) {
        Matcher matcher = VERSION_PATTERN.matcher(json);
        String result;
        if (matcher.find()) {
            result = matcher.group(1);
        } else {
            result = null;
        }
        return result;
    }

    private int compareVersions(String latest, String current) {
        int[] latestParts = parseVersionParts(latest);
        int[] currentParts = parseVersionParts(current);
        int length = Math.max(latestParts.length, currentParts.length);
        for (int i = 0; i < length; ++i) {
            int latestSegment = i < latestParts.length ? latestParts[i] : 0;
            int currentSegment = i < currentParts.length ? currentParts[i] : 0;
            if (latestSegment != currentSegment) {
                return Integer.compare(latestSegment, currentSegment);
            }
        }
        return 0;
    }

    private int[] parseVersionParts(String version) {
        String cleaned = version.replaceAll(encodedStrings[15], encodedStrings[3]);
        String[] segments = cleaned.split(encodedStrings[16]);
        int[] numbers = new int[segments.length];
        int index = 0;
        while (index < segments.length) {
            try {
                numbers[index] = Integer.parseInt(segments[index]);
            } catch (NumberFormatException ex) {
                numbers[index] = 0;
            }
            ++index;
        }
        return numbers;
    }

    // Base64-decodes the input and XORs it with a 16-byte mask from a linear congruential generator
    private static byte[] decodeBytes(String input) {
        byte[] data = Base64.getDecoder().decode(input);
        int size = data.length;
        byte[] mask = new byte[16];
        int state = -1303157071;
        int cursor = 0;
        while (cursor < 16) {
            state = state * 1103515245 + 12345;
            mask[cursor++] = (byte) (state >>> 24);
        }
        cursor = 0;
        while (cursor < size) {
            data[cursor] ^= mask[cursor % 16];
            ++cursor;
        }
        return data;
    }
}
