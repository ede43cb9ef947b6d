/*
 * Collects anticheat activity counters and reports them, with server and configuration facts, as
 * bStats custom charts. Other code calls the add methods and recordTps as events happen, and these
 * only bump atomic counters or a synchronized TPS sum. Every chart callback that needs counters
 * goes through drainSnapshot. It zeroes the counters into one StatsSnapshot and reuses it for a
 * minute, so the charts of one submission agree. Flag counts are also grouped into four categories
 * by substring matching of check names, while the disabled-check charts rescan the configuration
 * on each call.
 */
package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.AdvancedPie;
import org.bstats.charts.DrilldownPie;
import org.bstats.charts.SimplePie;
import org.bstats.charts.SingleLineChart;
import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.Listener;

public class FlagStatistics implements Listener {

    /**
     * One drained copy of all counters. The flags map holds only checks with a positive count, and
     * averageTps stays -1.0 when no TPS sample was recorded, which tpsBucket turns into null.
     */
    private static final class StatsSnapshot {
        final Map<String, Integer> flags = new HashMap<>();
        int totalFlags;
        int punishments;
        int kicks;
        int bans;
        int tpsPauses;
        int errors;
        double averageTps = -1.0;
    }

    /**
     * Window in which drainSnapshot returns the cached snapshot instead of draining again; 60,000
     * ms is one minute.
     */
    private static final long SNAPSHOT_TTL_MS = 60_000L;
    /**
     * Maximum number of checks listed per server in the top-flagged drilldown chart.
     */
    private static final int TOP_FLAG_LIMIT = 3;

    /**
     * Built once during class initialization. The arrays below index into it, and static fields
     * initialize in textual order, so this field must stay declared before them.
     */
    private static final String[] LABELS = new String[]{
            new String(decodeBase64Xor("UQ=="), java.nio.charset.StandardCharsets.UTF_8), // 0
            new String(decodeBase64Xor("UAnUsw=="), java.nio.charset.StandardCharsets.UTF_8), // 1
            new String(decodeBase64Xor("UBXItrQ="), java.nio.charset.StandardCharsets.UTF_8), // 2
            new String(decodeBase64Xor("VBXIsrT3"), java.nio.charset.StandardCharsets.UTF_8), // 3
            new String(decodeBase64Xor("UBTVqA=="), java.nio.charset.StandardCharsets.UTF_8), // 4
            new String(decodeBase64Xor("UB3Ltqn1AA=="), java.nio.charset.StandardCharsets.UTF_8), // 5
            new String(decodeBase64Xor("UBzIsr3pBQ=="), java.nio.charset.StandardCharsets.UTF_8), // 6
            new String(decodeBase64Xor("I0GJ7PPnAV8="), java.nio.charset.StandardCharsets.UTF_8), // 7
            new String(decodeBase64Xor("AkyA4O+0"), java.nio.charset.StandardCharsets.UTF_8), // 8
            new String(decodeBase64Xor("IkuI4eWz"), java.nio.charset.StandardCharsets.UTF_8), // 9
            new String(decodeBase64Xor("I0iK4O8="), java.nio.charset.StandardCharsets.UTF_8), // 10
            new String(decodeBase64Xor("LEuT5umiXhM="), java.nio.charset.StandardCharsets.UTF_8), // 11
            new String(decodeBase64Xor("LlCN5vY="), java.nio.charset.StandardCharsets.UTF_8), // 12
            new String(decodeBase64Xor("AkiM4O+zQA=="), java.nio.charset.StandardCharsets.UTF_8), // 13
            new String(decodeBase64Xor("AkiM5uqzHQW+MHxo+H6jlA8JiOb3tFEAqX93Yrd2oJgF"), java.nio.charset.StandardCharsets.UTF_8), // 14
            new String(decodeBase64Xor("JEqE4eiiVA=="), java.nio.charset.StandardCharsets.UTF_8), // 15
            new String(decodeBase64Xor("JU2W4uarVQM="), java.nio.charset.StandardCharsets.UTF_8), // 16
            new String(decodeBase64Xor("AFGR7OerWQSnNGAhtHijngpBl63hqVEFoDR2"), java.nio.charset.StandardCharsets.UTF_8), // 17
            new String(decodeBase64Xor("BEqE4eiiVA=="), java.nio.charset.StandardCharsets.UTF_8), // 18
            new String(decodeBase64Xor("MVaK9+ukXwuAOHA="), java.nio.charset.StandardCharsets.UTF_8), // 19
            new String(decodeBase64Xor("I0uR6w=="), java.nio.charset.StandardCharsets.UTF_8), // 20
            new String(decodeBase64Xor("MUWG6OGzdRGpP2Z/9luikRg="), java.nio.charset.StandardCharsets.UTF_8), // 21
            new String(decodeBase64Xor("MVaK9+ukXwuAOHAsmXqghA=="), java.nio.charset.StandardCharsets.UTF_8), // 22
            new String(decodeBase64Xor("L0uL5qTvfAKrMHF19la5lgpNkao="), java.nio.charset.StandardCharsets.UTF_8), // 23
            new String(decodeBase64Xor("B0iK7OCgUROp"), java.nio.charset.StandardCharsets.UTF_8), // 24
            new String(decodeBase64Xor("JkGc8OG1HTS8OHVjog=="), java.nio.charset.StandardCharsets.UTF_8), // 25
            new String(decodeBase64Xor("JkGc8OG1"), java.nio.charset.StandardCharsets.UTF_8), // 26
            new String(decodeBase64Xor("MUWV5vY="), java.nio.charset.StandardCharsets.UTF_8), // 27
            new String(decodeBase64Xor("MlSM5Ouz"), java.nio.charset.StandardCharsets.UTF_8), // 28
            new String(decodeBase64Xor("I1GO6O2z"), java.nio.charset.StandardCharsets.UTF_8), // 29
            new String(decodeBase64Xor("DEuT5umiXhM="), java.nio.charset.StandardCharsets.UTF_8), // 30
            new String(decodeBase64Xor("AkuI4eWz"), java.nio.charset.StandardCharsets.UTF_8), // 31
            new String(decodeBase64Xor("A0GB8eukWw=="), java.nio.charset.StandardCharsets.UTF_8), // 32
            new String(decodeBase64Xor("DE2W4A=="), java.nio.charset.StandardCharsets.UTF_8), // 33
            new String(decodeBase64Xor("BFyV7+uuRA=="), java.nio.charset.StandardCharsets.UTF_8), // 34
            new String(decodeBase64Xor("A0iK4O8="), java.nio.charset.StandardCharsets.UTF_8), // 35
            new String(decodeBase64Xor("BUWI4uOi"), java.nio.charset.StandardCharsets.UTF_8), // 36
            new String(decodeBase64Xor("AFGX4g=="), java.nio.charset.StandardCharsets.UTF_8), // 37
            new String(decodeBase64Xor("E0GE4Ow="), java.nio.charset.StandardCharsets.UTF_8), // 38
            new String(decodeBase64Xor("AkiM4O8="), java.nio.charset.StandardCharsets.UTF_8), // 39
            new String(decodeBase64Xor("CU2R4eu/"), java.nio.charset.StandardCharsets.UTF_8), // 40
            new String(decodeBase64Xor("FkWJ7+yuRA=="), java.nio.charset.StandardCharsets.UTF_8), // 41
            new String(decodeBase64Xor("AE2I"), java.nio.charset.StandardCharsets.UTF_8), // 42
            new String(decodeBase64Xor("AlaM9+2kUQs="), java.nio.charset.StandardCharsets.UTF_8), // 43
            new String(decodeBase64Xor("AkuL9+WuXgK+OXt4"), java.nio.charset.StandardCharsets.UTF_8), // 44
            new String(decodeBase64Xor("AFGR7OerWQSn"), java.nio.charset.StandardCharsets.UTF_8), // 45
            new String(decodeBase64Xor("EkeE5eKoXAM="), java.nio.charset.StandardCharsets.UTF_8), // 46
            new String(decodeBase64Xor("EUiE4OE="), java.nio.charset.StandardCharsets.UTF_8), // 47
            new String(decodeBase64Xor("A1aA4u8="), java.nio.charset.StandardCharsets.UTF_8), // 48
            new String(decodeBase64Xor("D1GO5vY="), java.nio.charset.StandardCharsets.UTF_8), // 49
            new String(decodeBase64Xor("FUuS5vY="), java.nio.charset.StandardCharsets.UTF_8), // 50
            new String(decodeBase64Xor("B0ic"), java.nio.charset.StandardCharsets.UTF_8), // 51
            new String(decodeBase64Xor("ElSA5uA="), java.nio.charset.StandardCharsets.UTF_8), // 52
            new String(decodeBase64Xor("ElCA8w=="), java.nio.charset.StandardCharsets.UTF_8), // 53
            new String(decodeBase64Xor("C1GI8w=="), java.nio.charset.StandardCharsets.UTF_8), // 54
            new String(decodeBase64Xor("A0iM7e8="), java.nio.charset.StandardCharsets.UTF_8), // 55
            new String(decodeBase64Xor("BEic9/am"), java.nio.charset.StandardCharsets.UTF_8), // 56
            new String(decodeBase64Xor("FU2I5vY="), java.nio.charset.StandardCharsets.UTF_8), // 57
            new String(decodeBase64Xor("B0WJ7w=="), java.nio.charset.StandardCharsets.UTF_8), // 58
            new String(decodeBase64Xor("F0GJ7OeuRB4="), java.nio.charset.StandardCharsets.UTF_8), // 59
            new String(decodeBase64Xor("EUyE8OE="), java.nio.charset.StandardCharsets.UTF_8), // 60
            new String(decodeBase64Xor("C0GW9vc="), java.nio.charset.StandardCharsets.UTF_8), // 61
            new String(decodeBase64Xor("ElSM5+G1"), java.nio.charset.StandardCharsets.UTF_8), // 62
            new String(decodeBase64Xor("ElCX4uKi"), java.nio.charset.StandardCharsets.UTF_8), // 63
            new String(decodeBase64Xor("D0uW7+uw"), java.nio.charset.StandardCharsets.UTF_8), // 64
            new String(decodeBase64Xor("BkiM5+E="), java.nio.charset.StandardCharsets.UTF_8), // 65
            new String(decodeBase64Xor("A0uE9w=="), java.nio.charset.StandardCharsets.UTF_8), // 66
            new String(decodeBase64Xor("DU2U9u2j"), java.nio.charset.StandardCharsets.UTF_8), // 67
            new String(decodeBase64Xor("DEuR6uup"), java.nio.charset.StandardCharsets.UTF_8), // 68
            new String(decodeBase64Xor("BlaK9uqj"), java.nio.charset.StandardCharsets.UTF_8), // 69
            new String(decodeBase64Xor("AE2X8PG3QAi+JQ=="), java.nio.charset.StandardCharsets.UTF_8), // 70
            new String(decodeBase64Xor("C02R9+G1"), java.nio.charset.StandardCharsets.UTF_8), // 71
            new String(decodeBase64Xor("DUGT6vCmRA6jPw=="), java.nio.charset.StandardCharsets.UTF_8), // 72
            new String(decodeBase64Xor("EkyM5fA="), java.nio.charset.StandardCharsets.UTF_8), // 73
            new String(decodeBase64Xor("AkiM7uY="), java.nio.charset.StandardCharsets.UTF_8), // 74
            new String(decodeBase64Xor("D0uG7+23"), java.nio.charset.StandardCharsets.UTF_8), // 75
            new String(decodeBase64Xor("CEqT9OWrWw=="), java.nio.charset.StandardCharsets.UTF_8), // 76
            new String(decodeBase64Xor("D0uS5uY="), java.nio.charset.StandardCharsets.UTF_8), // 77
            new String(decodeBase64Xor("EkqA4u8="), java.nio.charset.StandardCharsets.UTF_8), // 78
            new String(decodeBase64Xor("EkiM8/S+"), java.nio.charset.StandardCharsets.UTF_8), // 79
            new String(decodeBase64Xor("A0uQ7eei"), java.nio.charset.StandardCharsets.UTF_8), // 80
            new String(decodeBase64Xor("Ek2I9uimRA6jPw=="), java.nio.charset.StandardCharsets.UTF_8), // 81
            new String(decodeBase64Xor("ElSM6OE="), java.nio.charset.StandardCharsets.UTF_8), // 82
            new String(decodeBase64Xor("A0GB7+GmRgI="), java.nio.charset.StandardCharsets.UTF_8), // 83
            new String(decodeBase64Xor("CUuV4e2mQw=="), java.nio.charset.StandardCharsets.UTF_8), // 84
            new String(decodeBase64Xor("DkmL6ve3Qg6iJQ=="), java.nio.charset.StandardCharsets.UTF_8), // 85
            new String(decodeBase64Xor("EUiE+uG1WQm8JGY="), java.nio.charset.StandardCharsets.UTF_8), // 86
            new String(decodeBase64Xor("EUWR6+2pVw=="), java.nio.charset.StandardCharsets.UTF_8), // 87
            new String(decodeBase64Xor("A0WX6vCoXgI="), java.nio.charset.StandardCharsets.UTF_8), // 88
            new String(decodeBase64Xor("AEqK7uWrSQ=="), java.nio.charset.StandardCharsets.UTF_8) // 89
    };

    /**
     * Category section names scanned in the checks configuration by collectDisabledChecks;
     * LABELS[35] also appears in the second keyword group.
     */
    private static final String[] CONFIG_CATEGORIES = {LABELS[30], LABELS[31], LABELS[32], LABELS[33], LABELS[34], LABELS[35], LABELS[36]};
    /**
     * Keyword groups are tried in this order by categoryOf, so a check name matching more than one
     * group takes the earlier group's category.
     */
    private static final String[] FIRST_CATEGORY_KEYWORDS = {LABELS[37], LABELS[38], LABELS[39], LABELS[40], LABELS[41], LABELS[42], LABELS[43], LABELS[44], LABELS[45]};
    private static final String[] SECOND_CATEGORY_KEYWORDS = {LABELS[46], LABELS[47], LABELS[48], LABELS[49], LABELS[50], LABELS[35]};
    private static final String[] THIRD_CATEGORY_KEYWORDS = {LABELS[51], LABELS[52], LABELS[53], LABELS[54], LABELS[55], LABELS[56], LABELS[57], LABELS[58], LABELS[59], LABELS[60], LABELS[61], LABELS[62], LABELS[63], LABELS[64], LABELS[65], LABELS[66], LABELS[67], LABELS[68], LABELS[69], LABELS[70], LABELS[71], LABELS[72], LABELS[73], LABELS[74], LABELS[75], LABELS[76], LABELS[77], LABELS[78], LABELS[79], LABELS[80], LABELS[81], LABELS[82], LABELS[83], LABELS[84], LABELS[85], LABELS[86], LABELS[87], LABELS[88], LABELS[89]};

    private final Main plugin;
    private final Metrics metrics;

    /**
     * Per-check flag counters. Entries are never removed; a drained counter is reset to zero and
     * skipped until it counts again.
     */
    private final Map<String, AtomicInteger> flagCounts = new ConcurrentHashMap<>();
    /**
     * Zeroed by drainSnapshot with getAndSet, so an increment racing a drain lands either in this
     * snapshot or the next one and is not lost.
     */
    private final AtomicInteger punishments = new AtomicInteger(0);
    private final AtomicInteger kicks = new AtomicInteger(0);
    private final AtomicInteger bans = new AtomicInteger(0);
    private final AtomicInteger tpsPauseCount = new AtomicInteger(0);
    private final AtomicInteger errorCount = new AtomicInteger(0);
    /**
     * Running TPS sum and sample count, read and reset together only inside synchronized methods,
     * so an average never mixes a sum and a count from different windows.
     */
    private double tpsSum;
    private long tpsSamples;
    /**
     * Result of the last successful disabled-check scan, replaced as a whole and handed out as a
     * copy when the scan can't run or throws; empty until the first scan succeeds.
     */
    private volatile Map<String, Integer> lastDisabledChecks = new HashMap<>();
    /**
     * Guarded by the object lock through drainSnapshot; null until the first drain.
     */
    private StatsSnapshot cachedSnapshot;
    private long snapshotTimeMillis;

    /**
     * Registers each chart once; bStats invokes the lambdas later, so none of these values is
     * computed here.
     */
    public FlagStatistics(Main plugin) {
        this.plugin = plugin;
        this.metrics = new Metrics(plugin, 31002);

        metrics.addCustomChart(new SimplePie("plugin_version", () -> Main.VERSION));

        // Returns the first of three labels found as a substring of the server version string,
        // tested in this order, else the generic fallback label.
        metrics.addCustomChart(new SimplePie("server_type", () -> {
            String version = Bukkit.getVersion();
            if (version.contains(LABELS[27])) return LABELS[27];
            if (version.contains(LABELS[28])) return LABELS[28];
            if (version.contains(LABELS[29])) return LABELS[29];
            return LABELS[12];
        }));

        metrics.addCustomChart(new SimplePie("bedrock_support", () -> {
            // Reported as enabled when any one of the three named plugins is enabled.
            boolean bedrockEnabled = isPluginActive(LABELS[24]) || isPluginActive(LABELS[25]) || isPluginActive(LABELS[26]);
            return bedrockEnabled ? LABELS[15] : LABELS[16];
        }));

        metrics.addCustomChart(new SimplePie("packet_library", () -> {
            // Combines the plugin's own setting with whether the named plugin is enabled, giving
            // one label for each of the four combinations.
            boolean packetEvents = plugin.isUsingPacketEvents();
            boolean packetPluginEnabled = isPluginActive(LABELS[19]);
            if (packetEvents && packetPluginEnabled) return LABELS[20];
            if (packetEvents) return LABELS[21];
            if (packetPluginEnabled) return LABELS[22];
            return LABELS[23];
        }));

        metrics.addCustomChart(new AdvancedPie("flags_per_check", () -> {
            // Copies the cached map so the chart never hands out the snapshot's own map; an empty
            // map becomes null, which bStats treats as no data for the chart.
            Map<String, Integer> flags = new HashMap<>(drainSnapshot().flags);
            return flags.isEmpty() ? null : flags;
        }));

        // Reports the same data as the chart above under a second chart id.
        metrics.addCustomChart(new AdvancedPie("flags_per_check_v2", () -> {
            Map<String, Integer> flags = new HashMap<>(drainSnapshot().flags);
            return flags.isEmpty() ? null : flags;
        }));

        metrics.addCustomChart(new DrilldownPie("flags_by_version", () -> {
            Map<String, Integer> flags = new HashMap<>(drainSnapshot().flags);
            if (flags.isEmpty()) {
                return null;
            }
            // Nests all check counts under the current plugin version, giving a version-to-check
            // drilldown.
            Map<String, Map<String, Integer>> result = new HashMap<>();
            result.put(Main.VERSION, flags);
            return result;
        }));

        // Within the cache window each of these line charts reads the same snapshot, so their
        // totals belong to one drain.
        metrics.addCustomChart(new SingleLineChart("total_flags", () -> drainSnapshot().totalFlags));

        metrics.addCustomChart(new SingleLineChart("punishments", () -> drainSnapshot().punishments));

        metrics.addCustomChart(new SingleLineChart("kicks", () -> drainSnapshot().kicks));

        metrics.addCustomChart(new SingleLineChart("bans", () -> drainSnapshot().bans));

        metrics.addCustomChart(new SimplePie("most_flagged_category", () -> {
            // Picks the category with the strictly highest total. Because max starts at 0, a
            // snapshot with no flags yields null, and on a tie the first category in HashMap
            // iteration order wins.
            Map<String, Integer> categories = totalsByCategory(drainSnapshot());
            String top = null;
            int max = 0;
            for (Map.Entry<String, Integer> entry : categories.entrySet()) {
                if (entry.getValue() > max) {
                    max = entry.getValue();
                    top = entry.getKey();
                }
            }
            return top;
        }));

        metrics.addCustomChart(new AdvancedPie("flags_by_category", () -> {
            Map<String, Integer> categories = totalsByCategory(drainSnapshot());
            // Drops the zero entries that totalsByCategory seeds, so only categories that flagged
            // appear; this changes a fresh map, not the snapshot.
            categories.values().removeIf(v -> v <= 0);
            return categories.isEmpty() ? null : categories;
        }));

        metrics.addCustomChart(new SimplePie("rollback_enabled", () -> plugin.isRollbackEnabled() ? LABELS[15] : LABELS[16]));

        metrics.addCustomChart(new SimplePie("block_impossible_actions", () -> plugin.isImpossibleActionBlockEnabled() ? LABELS[15] : LABELS[16]));

        // Read with a default of false, unlike the two config switches below, which default to
        // true.
        metrics.addCustomChart(new SimplePie("punishment_enabled", () -> plugin.punishmentBool(LABELS[18], false) ? LABELS[15] : LABELS[16]));

        metrics.addCustomChart(new SimplePie("player_count_bucket", () -> playerCountBucket(Bukkit.getOnlinePlayers().size())));

        metrics.addCustomChart(new SingleLineChart("tracked_players", plugin::getTrackedPlayerCount));

        metrics.addCustomChart(new SimplePie("average_tps_bucket", () -> tpsBucket(drainSnapshot().averageTps)));

        metrics.addCustomChart(new SingleLineChart("tps_pause_triggered", () -> drainSnapshot().tpsPauses));

        // Each of these two charts triggers its own full configuration scan through
        // collectDisabledChecks.
        metrics.addCustomChart(new SimplePie("checks_disabled_count", () -> String.valueOf(countDisabledChecks())));

        metrics.addCustomChart(new AdvancedPie("checks_disabled_list", () -> {
            Map<String, Integer> disabled = collectDisabledChecks();
            return disabled.isEmpty() ? null : disabled;
        }));

        // Any replay mode other than DISABLED counts as enabled.
        metrics.addCustomChart(new SimplePie("replay_enabled", () -> plugin.getReplayMode() != ReplayMode.DISABLED ? LABELS[15] : LABELS[16]));

        metrics.addCustomChart(new SimplePie("autoclicker_blocker_enabled", () -> plugin.getConfig().getBoolean(LABELS[17], true) ? LABELS[15] : LABELS[16]));

        metrics.addCustomChart(new SimplePie("client_brand_join_message_enabled", () -> plugin.getConfig().getBoolean(LABELS[14], true) ? LABELS[15] : LABELS[16]));

        metrics.addCustomChart(new DrilldownPie("top_flagged_checks_per_server_bucket", () -> {
            // Reads the snapshot map directly; it is only sorted through a copied entry list and
            // never changed.
            Map<String, Integer> flags = drainSnapshot().flags;
            if (flags.isEmpty()) {
                return null;
            }
            List<Map.Entry<String, Integer>> sorted = new ArrayList<>(flags.entrySet());
            // Highest count first. List.sort is stable, so ties keep the HashMap's entry iteration
            // order.
            sorted.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
            Map<String, Integer> top = new HashMap<>();
            // Example: with five flagged checks only the three largest are kept; with two, both
            // are.
            int limit = Math.min(TOP_FLAG_LIMIT, sorted.size());
            for (int i = 0; i < limit; i++) {
                // Each kept check counts as 1, so the chart totals how many servers have the check
                // in their top three rather than how many flags it got.
                top.put(sorted.get(i).getKey(), 1);
            }
            Map<String, Map<String, Integer>> result = new HashMap<>();
            // Groups this server's list under its current player-count bucket.
            result.put(playerCountBucket(Bukkit.getOnlinePlayers().size()), top);
            return result;
        }));

        metrics.addCustomChart(new SingleLineChart("errors_caught", () -> drainSnapshot().errors));
    }

    /**
     * Buckets are inclusive upper bounds tested in order: 0 or fewer, up to 10, up to 50, up to
     * 100, then above. Example: 37 players fails the 10 test and passes the 50 test, giving
     * LABELS[2].
     */
    private static String playerCountBucket(int players) {
        if (players <= 0) return LABELS[0];
        if (players <= 10) return LABELS[1];
        if (players <= 50) return LABELS[2];
        if (players <= 100) return LABELS[3];
        return LABELS[4];
    }

    private static String tpsBucket(double averageTps) {
        // A negative average is the -1.0 marker drainSnapshot stores when no sample was recorded;
        // returning null leaves this chart without data.
        if (averageTps < 0.0) {
            return null;
        }
        // Thresholds are tested in order and the first one met wins; any average below both falls
        // into LABELS[7].
        if (averageTps >= Double.longBitsToDouble(0x7f1388e4d470c2ceL ^ 0x3f2008e4d470c2ceL)) return LABELS[5];
        if (averageTps >= Double.longBitsToDouble(0xb5f3c27b05ac04f0L ^ 0xf5c1c27b05ac04f0L)) return LABELS[6];
        return LABELS[7];
    }

    private int countDisabledChecks() {
        // Runs a complete scan and so also refreshes lastDisabledChecks.
        return collectDisabledChecks().size();
    }

    private Map<String, Integer> collectDisabledChecks() {
        try {
            ConfigManager configManager = plugin.getConfigManager();
            // Without a config manager no scan is possible, so the last result is reported
            // instead.
            if (configManager == null) {
                return new HashMap<>(lastDisabledChecks);
            }

            FileConfiguration checks = configManager.getConfig(LABELS[8]);
            FileConfiguration mainConfig = plugin.getConfig();
            Map<String, Integer> disabled = new HashMap<>();

            // For each category, check names come from the checks file section and from the main
            // config under checks.<category>; the LinkedHashSet merges names found in both.
            for (String category : CONFIG_CATEGORIES) {
                Set<String> checkNames = new LinkedHashSet<>();
                collectSectionKeys(checkNames, checks == null ? null : checks.getConfigurationSection(category));
                collectSectionKeys(checkNames, mainConfig.getConfigurationSection("checks." + category));

                for (String checkName : checkNames) {
                    // The enabled decision is left to the config manager; each disabled check is
                    // reported once as category.check with the value 1.
                    if (!configManager.isCheckConfiguredEnabled(category, checkName)) {
                        disabled.put(category + "." + checkName, 1);
                    }
                }
            }

            // Stored as a separate copy, so the map handed to bStats and the cached result can't
            // affect each other.
            lastDisabledChecks = new HashMap<>(disabled);
            return disabled;
        } catch (RuntimeException ignored) {
            return new HashMap<>(lastDisabledChecks);
        }
    }

    /**
     * Adds only direct children that are themselves sections, one per check; scalar keys and
     * deeper levels are skipped, and a null section adds nothing.
     */
    private static void collectSectionKeys(Set<String> target, ConfigurationSection section) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            if (section.isConfigurationSection(key)) {
                target.add(key);
            }
        }
    }

    public synchronized void recordTps(double tps) {
        // NaN needs its own test because NaN <= 0.0 is false; zero and negative readings are also
        // ignored so they can't pull the average down.
        if (Double.isNaN(tps) || tps <= 0.0) {
            return;
        }
        // Synchronized with drainSnapshot, so a sample is never added between reading and
        // resetting the sum.
        tpsSum += tps;
        tpsSamples++;
    }

    private boolean isPluginActive(String pluginName) {
        // True only when the named plugin is loaded and enabled, not merely installed.
        return Bukkit.getPluginManager().isPluginEnabled(pluginName);
    }

    // Counters are reset on each drain; the result is reused for SNAPSHOT_TTL_MS so all charts see the same data.
    private synchronized StatsSnapshot drainSnapshot() {
        // Within SNAPSHOT_TTL_MS of the last drain, every caller gets the same object and the
        // counters are left alone.
        long now = System.currentTimeMillis();
        if (cachedSnapshot != null && now - snapshotTimeMillis <= SNAPSHOT_TTL_MS) {
            return cachedSnapshot;
        }

        StatsSnapshot snapshot = new StatsSnapshot();
        for (Map.Entry<String, AtomicInteger> entry : flagCounts.entrySet()) {
            // getAndSet reads and zeroes each counter in one atomic step; zero counts are left
            // out, so the map lists only checks flagged since the last drain.
            int count = entry.getValue().getAndSet(0);
            if (count > 0) {
                snapshot.flags.put(entry.getKey(), count);
                snapshot.totalFlags += count;
            }
        }
        snapshot.punishments = punishments.getAndSet(0);
        snapshot.kicks = kicks.getAndSet(0);
        snapshot.bans = bans.getAndSet(0);
        snapshot.tpsPauses = tpsPauseCount.getAndSet(0);
        snapshot.errors = errorCount.getAndSet(0);
        // Example: samples 20.0, 19.0 and 18.0 give 57.0 / 3 = 19.0; with no samples the -1.0
        // marker is stored.
        snapshot.averageTps = tpsSamples > 0 ? tpsSum / tpsSamples : -1.0;
        tpsSum = 0.0;
        tpsSamples = 0L;
        // The timestamp was taken before draining, so the cache window starts at this drain.
        cachedSnapshot = snapshot;
        snapshotTimeMillis = now;
        return cachedSnapshot;
    }

    private Map<String, Integer> totalsByCategory(StatsSnapshot snapshot) {
        // The four categories categoryOf can return are seeded with 0, so the result always has
        // exactly these four keys, even when nothing was flagged.
        Map<String, Integer> totals = new HashMap<>();
        totals.put(LABELS[9], 0);
        totals.put(LABELS[10], 0);
        totals.put(LABELS[11], 0);
        totals.put(LABELS[12], 0);

        for (Map.Entry<String, Integer> entry : snapshot.flags.entrySet()) {
            String category = categoryOf(entry.getKey());
            // Example: two checks in the same category with 3 and 2 flags give that category 5.
            totals.merge(category, entry.getValue(), Integer::sum);
        }
        return totals;
    }

    private String categoryOf(String check) {
        // Lowercased with Locale.ROOT so the result doesn't depend on the server's default locale;
        // matching is by substring, so a keyword also matches inside a longer check name.
        String name = check.toLowerCase(Locale.ROOT);
        // Tested before the keyword groups, so a name containing LABELS[13] goes to LABELS[11]
        // even if it also matches the first or second group.
        if (name.contains(LABELS[13])) {
            return LABELS[11];
        }
        if (containsAnyKeyword(name, FIRST_CATEGORY_KEYWORDS)) {
            return LABELS[9];
        }
        if (containsAnyKeyword(name, SECOND_CATEGORY_KEYWORDS)) {
            return LABELS[10];
        }
        if (containsAnyKeyword(name, THIRD_CATEGORY_KEYWORDS)) {
            return LABELS[11];
        }
        // Names that match no keyword fall into the fallback category LABELS[12].
        return LABELS[12];
    }

    private boolean containsAnyKeyword(String name, String[] keywords) {
        // Stops at the first keyword found; an empty keyword list returns false.
        for (String keyword : keywords) {
            if (name.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    public void addFlag(String check) {
        // Null is dropped here because ConcurrentHashMap rejects null keys.
        if (check == null) {
            return;
        }
        // computeIfAbsent creates at most one counter per check name even when two threads flag a
        // new check at once, and both increments reach that shared counter.
        flagCounts.computeIfAbsent(check, key -> new AtomicInteger(0)).incrementAndGet();
    }

    public void addPunishment() {
        // This and the counters below are zeroed by the next drain after their value is copied.
        punishments.incrementAndGet();
    }

    public void addKick() {
        kicks.incrementAndGet();
    }

    public void addBan() {
        bans.incrementAndGet();
    }

    public void addTpsPause() {
        tpsPauseCount.incrementAndGet();
    }

    public void addError() {
        errorCount.incrementAndGet();
    }

    // XORs the Base64-decoded bytes with a 16-byte keystream from a linear congruential generator.
    private static byte[] decodeBase64Xor(String s) {
        // Base64 decoding yields a fresh array, which is then XORed in place and returned.
        byte[] encoded = Base64.getDecoder().decode(s);
        int keyLength = 16;
        byte[] key = new byte[keyLength];
        // The key is rebuilt from this fixed seed on every call, so each call uses the same 16
        // bytes.
        int k = 1436049121;
        for (int i = 0; i < keyLength; i++) {
            // int overflow wraps silently, which the recurrence relies on; the unsigned shift
            // keeps the top 8 bits of the state as each key byte.
            k = k * 1103515245 + 12345;
            key[i] = (byte) (k >>> 24);
        }
        for (int i = 0; i < encoded.length; i++) {
            // Byte i uses key[i % 16], so the key repeats for inputs longer than 16 bytes;
            // applying the same XOR again restores the input.
            encoded[i] = (byte) (encoded[i] ^ key[i % keyLength]);
        }
        return encoded;
    }
}
