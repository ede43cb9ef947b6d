package anticheat;

import com.alpha.ghostac.Main;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;

public class ClientDetector {

    private final Main plugin;
    private final Map<UUID, ClientProfile> profiles = new ConcurrentHashMap<>();
    private final Map<UUID, Long> joinTimes = new ConcurrentHashMap<>();
    private final Map<UUID, Deque<Long>> handshakeTimings = new ConcurrentHashMap<>();

    // Decoded string table and detection lists, filled in the static initialiser below.
    private static final String[] strings;
    private static final Set<String> brandMods;
    private static final Set<String> launcherMods;
    private static final Set<String> hackedClientMods;
    private static final Set<String> cheatHackMods;
    private static final Set<String> botMods;
    private static final Set<String> injectorMods;
    private static final Set<String> miscClientMods;
    private static final Set<String> cheatMods;
    private static final Set<String> suspiciousMods;
    private static final Map<String, String> platformPrefixes;

    private boolean matchesWord(String channel, String keyword) {
        java.util.regex.Pattern p = patternCache.computeIfAbsent(keyword,
                kw -> java.util.regex.Pattern.compile(
                        "(?<![a-z0-9])" + java.util.regex.Pattern.quote(kw) + "(?![a-z0-9])"));
        return p.matcher(channel).find();
    }

    private static final Map<String, Pattern> patternCache = new ConcurrentHashMap<>();

    public ClientDetector(Main plugin) {
        this.plugin = plugin;
    }
    
    public void onPlayerJoin(Player player) {
        joinTimes.put(player.getUniqueId(), System.currentTimeMillis());
        handshakeTimings.put(player.getUniqueId(), new ConcurrentLinkedDeque<>());
    }
    
    public void onPlayerQuit(Player player) {
        analyzeHandshakeTiming(player);
        cleanup(player.getUniqueId());
    }
    
    public void cleanup(UUID uuid) {
        profiles.remove(uuid);
        joinTimes.remove(uuid);
        handshakeTimings.remove(uuid);
    }
    
    public void recordHandshakeTiming(Player player, long timestamp) {
        Deque<Long> times = handshakeTimings.get(player.getUniqueId());
        if (times != null) {
            times.addLast(timestamp);
            if (times.size() > 50) {
                times.pollFirst();
            }
        }
    }
    
    private void analyzeHandshakeTiming(Player player) {
        Deque<Long> times = handshakeTimings.get(player.getUniqueId());
        if (times == null || times.size() < 10) {
            return;
        }
        
        List<Long> timingList = new ArrayList<>(times);
        long avgInterval = 0;
        for (int i = 1; i < timingList.size(); i++) {
            avgInterval += (timingList.get(i) - timingList.get(i - 1));
        }
        avgInterval /= (timingList.size() - 1);
        
        ClientProfile profile = profiles.get(player.getUniqueId());
        if (profile == null) {
            profile = new ClientProfile();
            profiles.put(player.getUniqueId(), profile);
        }
        
        if (avgInterval < 5) {
            profile.addIndicator(strings[0]);
        } else if (avgInterval > 50) {
            profile.addIndicator(strings[1]);
        }
    }
    
    public void analyzeRegisteredChannels(Player player, List<String> channels) {
        ClientProfile profile = profiles.get(player.getUniqueId());
        if (profile == null) {
            profile = new ClientProfile();
            profiles.put(player.getUniqueId(), profile);
        }

        for (String channel : channels) {
            if (channel == null || channel.isEmpty()) continue;
            String lower = channel.toLowerCase(Locale.ROOT);
            for (var entry : platformPrefixes.entrySet()) {
                if (lower.startsWith(entry.getKey())) {
                    profile.addMod(entry.getValue());
                    profile.setPlatform(entry.getValue());
                    profile.addIndicator(strings[2]);
                }
            }
        }

        updateDetectedClient(player);
    }
    
    public void analyzeFMLModList(Player player, String modListRaw) {
        ClientProfile profile = profiles.get(player.getUniqueId());
        if (profile == null) {
            profile = new ClientProfile();
            profiles.put(player.getUniqueId(), profile);
        }
        
        String modList = modListRaw.toLowerCase();
        String[] mods = modList.split(strings[3]);
        for (String modId : mods) {
            String id = modId;
            int colonIdx = id.indexOf(':');
            if (colonIdx > 0) {
                id = id.substring(0, colonIdx);
            }
            id = id.replaceAll(strings[4], strings[5]);
            if (!id.isEmpty() && id.length() <= 48) {
                profile.addMod(id);
            }
        }

        for (String cheatMod : this.cheatMods) {
            if (matchesWord(modList, cheatMod)) {
                profile.addIndicator(strings[6]);
                profile.addMod("CheatMod:" + cheatMod);
                break;
            }
        }

        for (String suspicious : suspiciousMods) {
            if (matchesWord(modList, suspicious)) {
                profile.addIndicator(strings[7]);
                break;
            }
        }

        if (matchesWord(modList, strings[8]) || matchesWord(modList, strings[9])) {
            profile.setPlatform(strings[10]);
            profile.addMod(strings[10]);
        }

        if (matchesWord(modList, strings[11]) || matchesWord(modList, strings[12])) {
            profile.setPlatform(matchesWord(modList, strings[12]) ? strings[13] : strings[14]);
            profile.addMod(matchesWord(modList, strings[12]) ? strings[13] : strings[14]);
        }

        profile.setModList(modListRaw);

        updateDetectedClient(player);
    }
    
    public void analyzeHandshake(Player player, String brand) {
        ClientProfile profile = profiles.get(player.getUniqueId());
        if (profile == null) {
            profile = new ClientProfile();
            profiles.put(player.getUniqueId(), profile);
        }
        
        String brandLower = normalizeBrand(brand);
        profile.setBrand(brandLower);
        
        analyzeBrandPlatform(profile, brandLower);
        
        analyzeBrandIndicators(profile, brandLower);
        
        updateDetectedClient(player);
    }
    
    private void analyzeBrandIndicators(ClientProfile profile, String brandLower) {
        String normalized = brandLower.toLowerCase();

        if (!matchesWord(normalized, strings[15])
                && !matchesWord(normalized, strings[16])) {

            if (matchesWord(normalized, strings[19])) {
                profile.addMod(strings[20]);
                profile.setPlatform(strings[20]);
                profile.addIndicator(strings[18]);
            } else if (matchesWord(normalized, strings[21])
                    || matchesWord(normalized, strings[22])) {
                profile.addMod(strings[23]);
                profile.setPlatform(strings[23]);
                profile.addIndicator(strings[18]);
            } else if (matchesWord(normalized, strings[24])) {
                profile.addMod(strings[25]);
                profile.setPlatform(strings[25]);
                profile.addIndicator(strings[18]);
            } else if (matchesWord(normalized, strings[26])) {
                profile.addMod(strings[27]);
                profile.setPlatform(strings[27]);
                profile.addIndicator(strings[18]);
            } else if (matchesWord(normalized, strings[28])) {
                profile.addMod(strings[29]);
                profile.setPlatform(strings[29]);
                profile.addIndicator(strings[30]);
            }
            return;
        }

        profile.addMod(strings[17]);
        profile.setPlatform(strings[17]);
        profile.addIndicator(strings[18]);
    }
    
    private void analyzeBrandPlatform(ClientProfile profile, String brandLower) {
        String normalized = brandLower.toLowerCase();

        for (String mod : brandMods) {
            if (matchesWord(normalized, mod)) {
                profile.addMod(strings[10]);
                profile.setPlatform(strings[10]);
                break;
            }
        }

        for (String mod : launcherMods) {
            if (matchesWord(normalized, mod)) {
                profile.addMod(strings[14]);
                profile.setPlatform(strings[14]);
                break;
            }
        }

        for (String mod : hackedClientMods) {
            if (matchesWord(normalized, mod)) {
                profile.addMod(strings[31]);
                profile.setPlatform(strings[31]);
                break;
            }
        }

        for (String mod : cheatHackMods) {
            if (matchesWord(normalized, mod)) {
                profile.addMod(strings[32]);
                profile.setPlatform(strings[32]);
                break;
            }
        }

        for (String mod : botMods) {
            if (matchesWord(normalized, mod)) {
                profile.addMod(strings[33]);
                profile.setPlatform(strings[33]);
                break;
            }
        }

        for (String mod : injectorMods) {
            if (matchesWord(normalized, mod)) {
                profile.addMod(strings[34]);
                profile.setPlatform(strings[34]);
                break;
            }
        }

        for (String mod : miscClientMods) {
            if (matchesWord(normalized, mod)) {
                profile.addMod(strings[35]);
                profile.setPlatform(strings[35]);
                break;
            }
        }
    }
    
    public void analyzeRotationPatterns(Player player, PlayerData data) {
        ClientProfile profile = profiles.get(player.getUniqueId());
        if (profile == null) {
            profile = new ClientProfile();
            profiles.put(player.getUniqueId(), profile);
        }
        
        List<Float> yawDeltas = data.getAllYawDeltas();
        List<Float> pitchDeltas = data.getPitchDeltas();
        
        List<Double> yawDoubles = new ArrayList<>();
        List<Double> pitchDoubles = new ArrayList<>();
        
        for (Float f : yawDeltas) {
            yawDoubles.add((double) f);
        }
        for (Float f : pitchDeltas) {
            pitchDoubles.add((double) f);
        }
        
        if (yawDoubles.size() < 15 || pitchDoubles.size() < 15) {
            return;
        }
        
        double yawGcd = RotationMath.calculateGCD(yawDoubles);
        double pitchGcd = RotationMath.calculateGCD(pitchDoubles);
        
        double yawVariance = RotationMath.variance(yawDoubles);
        double pitchVariance = RotationMath.variance(pitchDoubles);
        
        profile.setYawGcd(yawGcd);
        profile.setPitchGcd(pitchGcd);
        profile.setYawVariance(yawVariance);
        profile.setPitchVariance(pitchVariance);
        
        if (yawGcd > Double.longBitsToDouble(0xe94d2cb680bd2f2aL ^ 0xd6c95657c7133b51L) && yawGcd < Double.longBitsToDouble(0x5d5614f367973927L ^ 0x1d4214f367973927L) && yawDeltas.size() >= 15) {
            profile.addIndicator(strings[36]);
        }

        if (pitchGcd > Double.longBitsToDouble(0x8b88a3f7bac7343L ^ 0x373cf0de3c026738L) && pitchGcd < Double.longBitsToDouble(0xb99f6f886e96469cL ^ 0xf98b6f886e96469cL) && pitchDeltas.size() >= 15) {
            profile.addIndicator(strings[37]);
        }
        
        if (yawVariance < Double.longBitsToDouble(0x71bf1e79f81b0df4L ^ 0x4f5be6cc70f86505L) && yawDeltas.size() >= 50) {
            profile.addIndicator(strings[38]);
        }
        
        analyzeAimViolations(player, data, profile);
        
        analyzeMoveIntervals(player, data, profile);
        
        updateDetectedClient(player);
    }
    
    private void analyzeAimViolations(Player player, PlayerData data, ClientProfile profile) {
        int snapViolations = data.getSnapAimViolations();
        int smoothViolations = data.getSmoothAimViolations();
        
        if (snapViolations > 5) {
            profile.addIndicator(strings[39]);
        }
        
        if (smoothViolations > 5) {
            profile.addIndicator(strings[40]);
        }
    }
    
    private void analyzeMoveIntervals(Player player, PlayerData data, ClientProfile profile) {
        List<Long> intervals = data.getPacketIntervals();
        
        if (intervals.size() < 20) {
            return;
        }
        
        int suspiciousPatterns = 0;
        for (int i = 1; i < intervals.size(); i++) {
            long diff = Math.abs(intervals.get(i) - intervals.get(i - 1));
            if (diff > 0 && diff < 3) {
                suspiciousPatterns++;
            }
        }
        
        if (suspiciousPatterns >= 5) {
            profile.addIndicator(strings[41]);
        }
    }
    
    public void analyzePacketTiming(Player player, PlayerData data) {
        ClientProfile profile = profiles.get(player.getUniqueId());
        if (profile == null) {
            profile = new ClientProfile();
            profiles.put(player.getUniqueId(), profile);
        }
        
        long lastMove = data.getLastMovePacketTime();
        long lastAttack = data.getLastAttackTime();
        
        if (lastMove > 0 && lastAttack > 0) {
            long moveAttackDelta = Math.abs(lastMove - lastAttack);
            profile.setMoveAttackDelta(moveAttackDelta);
            
            if (moveAttackDelta < 5) {
                profile.addIndicator(strings[42]);
            }
        }
        
        updateDetectedClient(player);
    }
    
    private void updateDetectedClient(Player player) {
        ClientProfile profile = profiles.get(player.getUniqueId());
        if (profile == null) {
            return;
        }
        
        PlayerData playerData = plugin.getData(player);

        if (BedrockDetection.isBedrockPlayer(player) || BedrockDetection.isBedrockBrand(profile.getBrand())) {
            profile.setDetectedClient(strings[43]);
            profile.setConfidence(1.0);

            if (playerData != null) {
                playerData.setBedrockPlayer(true);
                playerData.setClientType(strings[43]);
                playerData.setClientTypeConfidence(1.0);
            }
            return;
        }

        String primaryClient = strings[44];
        double topConfidence = 0.0;

        String brandFromMap = classifyBrand(profile.getBrand());
        if (brandFromMap != null && !strings[44].equalsIgnoreCase(brandFromMap)) {
            primaryClient = brandFromMap;
            topConfidence = Math.max(topConfidence, brandFromMap.equals(strings[45]) ? Double.longBitsToDouble(0x123e8e5a1e449978L ^ 0x2dd68e5a1e449978L) : Double.longBitsToDouble(0xcbe116ec9c976093L ^ 0xf40dda20505bac5eL));
        }

        if (profile.getPlatform() != null && !profile.getPlatform().isEmpty()) {
            primaryClient = profile.getPlatform();
            topConfidence = Math.max(topConfidence, Double.longBitsToDouble(0x70bba847d234c5dfL ^ 0x4f57648b1ef80912L));
        }

        boolean hasCheatMod = false;
        if (profile.hasIndicator(strings[18])) {
            primaryClient = strings[46];
            topConfidence = Math.max(topConfidence, Double.longBitsToDouble(0x222d34fb464702dcL ^ 0x1dc3529d202164baL));
            hasCheatMod = true;
        }

        if (profile.hasIndicator(strings[6])) {
            primaryClient = strings[47];
            topConfidence = Math.max(topConfidence, Double.longBitsToDouble(0xd73330f6bdd05de0L ^ 0xe8dc9ee2c7311a4eL));
            hasCheatMod = true;
        }

        if (profile.hasIndicator(strings[7])) {
            boolean corroborated = profile.hasIndicator(strings[36]) ||
                    profile.hasIndicator(strings[37]) ||
                    profile.hasIndicator(strings[39]) ||
                    profile.hasIndicator(strings[0]);
            primaryClient = strings[48];
            topConfidence = Math.max(topConfidence, corroborated ? Double.longBitsToDouble(0x5138e7d10f7ad74eL ^ 0x6ed1a07f1b003606L) : Double.longBitsToDouble(0xf526fa3ace14920eL ^ 0xcafa36f602d85ec3L));
            hasCheatMod = true;
        }

        boolean isSpecificClient = primaryClient != null
                && !primaryClient.equals(strings[44])
                && !primaryClient.equals(strings[45])
                && !primaryClient.equals(strings[14])
                && !primaryClient.equals(strings[10])
                && !primaryClient.equals(strings[13]);

        int indicatorCount = 0;
        if (profile.hasIndicator(strings[36])) indicatorCount++;
        if (profile.hasIndicator(strings[37])) indicatorCount++;
        if (profile.hasIndicator(strings[38])) indicatorCount++;
        if (profile.hasIndicator(strings[39])) indicatorCount++;

        if (isSpecificClient && !hasCheatMod && indicatorCount < 2) {
            profile.setDetectedClient(primaryClient);
            profile.setConfidence(topConfidence);
            if (playerData != null) {
                playerData.setClientType(primaryClient);
                playerData.setClientTypeConfidence(topConfidence);
            }
            return;
        }

        if (topConfidence < Double.longBitsToDouble(0xde869983bbf44d5L ^ 0x320e0ffe5dd922b3L)) {
            boolean snapAim = profile.hasIndicator(strings[36]) &&
                              profile.hasIndicator(strings[37]);
            boolean oneAimIndicator = profile.hasIndicator(strings[36]) ||
                                      profile.hasIndicator(strings[37]);
            boolean oneEntropyIndicator = profile.hasIndicator(strings[38]);
            boolean snapViolation = profile.hasIndicator(strings[39]);

            if (snapAim && snapViolation) {
                primaryClient = strings[46];
                topConfidence = Math.max(topConfidence, Double.longBitsToDouble(0xafb30a1fde4d48afL ^ 0x905c0022aeee9fa5L));
            } else if (!snapAim && (!oneEntropyIndicator || !snapViolation)) {
                if (oneAimIndicator) {
                    primaryClient = strings[50];
                    topConfidence = Math.max(topConfidence, Double.longBitsToDouble(0x692982712f8cc24dL ^ 0x56ce884c5f2f1547L));
                }
            } else {
                primaryClient = strings[49];
                topConfidence = Math.max(topConfidence, Double.longBitsToDouble(0x6f8d750fe23ca149L ^ 0x50615dfa20b3fd60L));
            }

            if (oneEntropyIndicator && !oneAimIndicator && !snapAim) {
                primaryClient = strings[51];
                topConfidence = Math.max(topConfidence, Double.longBitsToDouble(0x94e5f498c93c13aL ^ 0x36a462392f44cb07L));
            }

            if (snapViolation && !snapAim) {
                primaryClient = strings[52];
                topConfidence = Math.max(topConfidence, Double.longBitsToDouble(0x596ba07f579e9944L ^ 0x6685c61931f8ff22L));
            }
        }

        if (profile.hasIndicator(strings[41])) {
            if (topConfidence < Double.longBitsToDouble(0x37c99b46b8d4fba4L ^ 0x8299b46b8d4fba4L)) {
                primaryClient = strings[14];
            }
            topConfidence = Math.max(topConfidence, Double.longBitsToDouble(0x9f1cd01af8d686b7L ^ 0xa0fbda27887551bdL));
        }

        if (profile.hasIndicator(strings[0])) {
            topConfidence = Math.max(topConfidence, Double.longBitsToDouble(0x654ffb30b7fd0028L ^ 0x5aac2c3a8a8da3ffL));
        }
        
        if (profile.getMods().isEmpty() && profile.getIndicators().isEmpty()) {
            if (strings[44].equals(primaryClient)) {
                topConfidence = Math.max(topConfidence, Double.longBitsToDouble(0x69aa8c791468f243L ^ 0x566315e08df16bd9L));
            }
        }
        
        profile.setDetectedClient(primaryClient);
        profile.setConfidence(topConfidence);

        if (playerData != null) {
            playerData.setClientType(primaryClient);
            playerData.setClientTypeConfidence(topConfidence);
        }
    }
    
    private String normalizeBrand(String brand) {
        if (brand == null) return strings[5];
        StringBuilder cleaned = new StringBuilder();
        for (char c : brand.toCharArray()) {
            if (c >= 32 && c <= 126) {
                cleaned.append(c);
            }
        }
        String result = cleaned.toString();
        result = result.replace(strings[53], strings[5]);
        return result.trim().toLowerCase(Locale.ROOT);
    }

    String classifyBrand(String rawBrand) {
        if (rawBrand == null) return strings[44];

        String cleaned = normalizeBrand(rawBrand);
        if (cleaned.isBlank()) return strings[44];

        String lower = cleaned.toLowerCase(Locale.ROOT);

        if (lower.equals(strings[54]) ||
                lower.equals(strings[55])) {
            return strings[45];
        }

        if (lower.equals(strings[56]) ||
                lower.equals(strings[57]) ||
                lower.equals(strings[58]) ||
                lower.equals(strings[59])) {
            return strings[44];
        }

        if (lower.contains(strings[54]) &&
                (lower.contains(strings[11]) ||
                lower.contains(strings[8]) ||
                lower.contains(strings[12]))) {

            if (lower.contains(strings[11])) {
                return strings[14];
            }
            if (lower.contains(strings[12])) {
                return strings[13];
            }
            return strings[10];
        }

        if (lower.contains(strings[60])) {
            return strings[31];
        }

        if (lower.contains(strings[61])) {
            return strings[32];
        }

        if (lower.contains(strings[62])) {
            return strings[33];
        }

        if (lower.contains(strings[63]) ||
                lower.contains(strings[64])) {
            return strings[34];
        }

        if (lower.contains(strings[65])) {
            return strings[66];
        }

        if (lower.contains(strings[11])) {
            return strings[14];
        }
        if (lower.contains(strings[12])) {
            return strings[13];
        }
        if (lower.contains(strings[8]) ||
                lower.contains(strings[9])) {
            return strings[10];
        }

        if (lower.contains(strings[67])) {
            return strings[68];
        }

        if (lower.contains(strings[69])) {
            return strings[70];
        }

        if (lower.contains(strings[15])) {
            return strings[17];
        }

        if (lower.contains(strings[24])) {
            return strings[25];
        }

        if (lower.contains(strings[26])) {
            return strings[27];
        }

        if (lower.contains(strings[71])) {
            return strings[35];
        }

        String displayName = toDisplayName(lower);
        if (displayName == null || displayName.isBlank()) {
            return strings[44];
        }

        if (displayName.equalsIgnoreCase(strings[72]) ||
                displayName.equalsIgnoreCase(strings[44]) ||
                displayName.equalsIgnoreCase(strings[73])) {
            return strings[44];
        }

        return displayName;
    }

    private String toDisplayName(String rawBrand) {
        String cleaned = rawBrand.replace('_', ' ').replace('-', ' ').trim();
        if (cleaned.isEmpty() || cleaned.length() > 32) {
            return strings[44];
        }

        StringBuilder out = new StringBuilder();
        boolean capitalizeNext = true;
        for (char c : cleaned.toCharArray()) {
            if (Character.isWhitespace(c)) {
                capitalizeNext = true;
                out.append(c);
                continue;
            }
            if (capitalizeNext) {
                out.append(Character.toUpperCase(c));
                capitalizeNext = false;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
    
    public static class ClientProfile {
        private String brand;
        private String platform;
        private String modList;
        private final Set<String> mods = new HashSet<>();
        private final Set<String> indicators = new HashSet<>();
        private double yawGcd;
        private double pitchGcd;
        private double yawVariance;
        private double pitchVariance;
        private long moveAttackDelta;
        private String detectedClient;
        private double confidence;
        
        public void setBrand(String brand) {
            this.brand = brand;
        }
        
        public String getBrand() {
            return brand;
        }
        
        public void setPlatform(String platform) {
            this.platform = platform;
        }
        
        public String getPlatform() {
            return platform;
        }
        
        public void setModList(String modList) {
            this.modList = modList;
        }
        
        public String getModList() {
            return modList;
        }
        
        public void addMod(String mod) {
            mods.add(mod);
        }
        
        public Set<String> getMods() {
            return mods;
        }
        
        public void addIndicator(String indicator) {
            indicators.add(indicator);
        }
        
        public boolean hasIndicator(String indicator) {
            return indicators.contains(indicator);
        }
        
        public Set<String> getIndicators() {
            return indicators;
        }
        
        public void setYawGcd(double yawGcd) {
            this.yawGcd = yawGcd;
        }
        
        public double getYawGcd() {
            return yawGcd;
        }
        
        public void setPitchGcd(double pitchGcd) {
            this.pitchGcd = pitchGcd;
        }
        
        public double getPitchGcd() {
            return pitchGcd;
        }
        
        public void setYawVariance(double yawVariance) {
            this.yawVariance = yawVariance;
        }
        
        public double getYawVariance() {
            return yawVariance;
        }
        
        public void setPitchVariance(double pitchVariance) {
            this.pitchVariance = pitchVariance;
        }
        
        public double getPitchVariance() {
            return pitchVariance;
        }
        
        public void setMoveAttackDelta(long moveAttackDelta) {
            this.moveAttackDelta = moveAttackDelta;
        }
        
        public long getMoveAttackDelta() {
            return moveAttackDelta;
        }
        
        public void setDetectedClient(String detectedClient) {
            this.detectedClient = detectedClient;
        }
        
        public String getDetectedClient() {
            return detectedClient;
        }
        
        public void setConfidence(double confidence) {
            this.confidence = confidence;
        }
        
        public double getConfidence() {
            return confidence;
        }
    }

    // Base64-decodes and XORs with a 16-byte keystream from a linear congruential generator.
    private static byte[] decode3(String b64) {
        byte[] raw = java.util.Base64.getDecoder().decode(b64);
        int len = raw.length;
        byte[] key = new byte[16];
        int state = -1554445463;
        for (int i = 0; i < 16; i++) {
            state = state * 1103515245 + 12345;
            key[i] = (byte)(state >>> 24);
        }
        for (int i = 0; i < len; i++) {
            raw[i] ^= key[i % 16];
        }
        return raw;
    }

    static {
        strings = new String[] {
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode3(""), java.nio.charset.StandardCharsets.UTF_8)
        };

        brandMods = new HashSet<>(Arrays.asList(
            strings[8], strings[9],
            strings[74], strings[75], strings[76], strings[77]
        ));
        launcherMods = new HashSet<>(Arrays.asList(
            strings[11], strings[78], strings[79], strings[74], strings[80]
        ));
        hackedClientMods = new HashSet<>(Arrays.asList(
            strings[60], strings[81], strings[82], strings[83]
        ));
        cheatHackMods = new HashSet<>(Arrays.asList(
            strings[61], strings[84], strings[85], strings[86]
        ));
        botMods = new HashSet<>(Arrays.asList(
            strings[62], strings[87], strings[88]
        ));
        injectorMods = new HashSet<>(Arrays.asList(
            strings[63], strings[89], strings[90], strings[64]
        ));
        miscClientMods = new HashSet<>(Arrays.asList(
            strings[71], strings[91]
        ));
        cheatMods = new HashSet<>(Arrays.asList(
            strings[16], strings[92], strings[15], strings[19], strings[93],
            strings[22], strings[94], strings[21], strings[24],
            strings[95], strings[96], strings[26], strings[97],
            strings[98], strings[28], strings[99], strings[100],
            strings[101], strings[102], strings[103], strings[104],
            strings[105], strings[106], strings[107], strings[108]
        ));
        suspiciousMods = new HashSet<>(Arrays.asList(
            strings[109], strings[110], strings[111]
        ));
        java.util.Map<String, String> pp = new java.util.HashMap<>();
        pp.put(strings[112], strings[31]);
        pp.put(strings[113], strings[32]);
        pp.put(strings[114], strings[34]);
        pp.put(strings[115], strings[33]);
        pp.put(strings[116], strings[35]);
        platformPrefixes = Collections.unmodifiableMap(pp);
    }
}
