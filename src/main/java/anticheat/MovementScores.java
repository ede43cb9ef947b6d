package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class MovementScores {

    private MovementScores() {
    }

    // Encoded check and buffer names, decoded once at class load.
    private static final String[] checkTags;

    static {
        checkTags = new String[] {
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8),
            new String(decode44(""), StandardCharsets.UTF_8)
        };
    }

    public static double scoreHopBias(PlayerData data, double biasSignal, double hMean, double vMean, double hStdDev,
            double vStdDev, int ping, double uncertainty) {
        double simulationSignal = clampUnit(data.getBuffer(checkTags[0])
                / Double.longBitsToDouble(0xa11e7ba9e3c0e1ccL ^ 0xe1067ba9e3c0e1ccL));
        double simDrift = clampUnit(data.getBuffer(checkTags[1])
                / Double.longBitsToDouble(0x15e3875cb2c85b7aL ^ 0x55f3875cb2c85b7aL));
        double combinedSim = clampUnit(Math.max(simulationSignal, simDrift)
                * (1.0 - Math.min(Double.longBitsToDouble(0xc46c534d77bc4d44L ^ 0xfb8dcad4ee25d4deL), uncertainty)));

        double magnitude = Math.max(hMean, vMean);
        double consistency = 0.0;
        if (magnitude > Double.longBitsToDouble(0x663b3ddb86a04eL ^ 0x3ed6fdca7b334dc3L)) {
            double dominantStd = hMean >= vMean ? hStdDev : vStdDev;
            consistency = clampUnit(1.0 - dominantStd
                    / Math.max(magnitude, Double.longBitsToDouble(0x82ba1c4eaeeafd2fL ^ 0xbc0adab90e5f10a2L)));
        }
        double statisticalSignal = clampUnit(biasSignal
                * (Double.longBitsToDouble(0xdb13bfc5719eadf8L ^ 0xe4cf7309bd526135L)
                + consistency * Double.longBitsToDouble(0x8a5cbc11a8053eabL ^ 0xb5bd2588319ca731L)));

        double consecutive = clampUnit(data.getConsecutiveDeviations()
                / Double.longBitsToDouble(0x87237bbbe4ef7321L ^ 0xc70f7bbbe4ef7321L));
        double ewma = clampUnit(data.getMovementEWMA()
                / Double.longBitsToDouble(0x6ebfe1b5a42def39L ^ 0x510159e44fa8f181L));
        double temporalSignal = clampUnit(Math.max(consecutive, ewma));

        double trustPenalty = clampUnit(1.0 - data.getTrustScore());
        double pingPenalty = 0.0;
        if (ping > 120) {
            pingPenalty = Math.min(Double.longBitsToDouble(0xeb58869f9638207dL ^ 0xd488869f9638207dL),
                    (ping - 120) / Double.longBitsToDouble(0x2d01ea9092cc770aL ^ 0x6d78ea9092cc770aL));
        }
        double trustSignal = clampUnit(trustPenalty * (1.0 - pingPenalty));

        double score = combinedSim * Double.longBitsToDouble(0xd29984859bda887fL ^ 0xed41d56e1ec4302dL)
                + statisticalSignal * Double.longBitsToDouble(0xc3a1f8adab83fd7L ^ 0x33ee656b9d162bacL)
                + temporalSignal * Double.longBitsToDouble(0x3022a4d948820a8eL ^ 0xfe5aee43821dd84L)
                + trustSignal * Double.longBitsToDouble(0x1f0d7dcb7bca3977L ^ 0x20b3c59a904f27cfL);

        if (uncertainty > Double.longBitsToDouble(0x92fbd2d1e1b10bc4L ^ 0xad271e1d2d7dc709L)) {
            score *= 1.0 - Math.min(Double.longBitsToDouble(0x3e8153630ec958aaL ^ 0x157350568af3eccL),
                    (uncertainty - Double.longBitsToDouble(0xde2f1fe41fd849b0L ^ 0xe1f3d328d314857dL))
                    * Double.longBitsToDouble(0x32bb97623dbc71edL ^ 0xd5df1045bda178bL));
        }
        if (data.getPingVariance() > Double.longBitsToDouble(0x7ccef8d8ec782f1cL ^ 0x3c8af8d8ec782f1cL)) {
            score *= 1.0 - Math.min(Double.longBitsToDouble(0xdfb06ead4e8df745L ^ 0xe07c46588c02ab6cL),
                    (data.getPingVariance() - Double.longBitsToDouble(0xd88f13d9ee944b23L ^ 0x98cb13d9ee944b23L))
                    / Double.longBitsToDouble(0xd8d5d85fe48d4f6aL ^ 0x98bcd85fe48d4f6aL));
        }
        if (data.isBedrockPlayer()) {
            score *= Double.longBitsToDouble(0x7571353eff5d2e98L ^ 0x4a963f038ffef992L);
        }
        return clampUnit(score);
    }

    public static double scoreSimulationDeviation(PlayerData data, double rawDeviation, double tolerance, double uncertainty) {
        double excess = Math.max(0.0, rawDeviation - tolerance);
        double simulationSignal = clampUnit(excess
                / Math.max(Double.longBitsToDouble(0xecbfadb940c57c74L ^ 0xd378a7843066ab7eL),
                tolerance * Double.longBitsToDouble(0xcb4158f46dce5333L ^ 0x8b4d58f46dce5333L)));
        double statisticalSignal = clampUnit(Math.max(
                data.getMovementEWMA() / Double.longBitsToDouble(0xb3fa32a2374d5af8L ^ 0x8c248af3dcc84440L),
                data.getHorizontalDeviationEwma() / Double.longBitsToDouble(0x29e94e8762905b62L ^ 0x1657f6d6891545daL)));
        double temporalSignal = clampUnit(data.getConsecutiveDeviations()
                / Double.longBitsToDouble(0xff281195bb897ad4L ^ 0xbf101195bb897ad4L));
        double trustSignal = clampUnit(1.0 - data.getTrustScore());

        double score = simulationSignal * Double.longBitsToDouble(0x76606163ec85c8bfL ^ 0x49b83088699b70edL)
                + statisticalSignal * Double.longBitsToDouble(0x1ca884dbb7083378L ^ 0x237cfe3af0a62703L)
                + temporalSignal * Double.longBitsToDouble(0xb7c193e19934112cL ^ 0x880699dce997c626L)
                + trustSignal * Double.longBitsToDouble(0xfc8b6b420e173110L ^ 0xc335d313e5922fa8L);
        score *= 1.0 - Math.min(Double.longBitsToDouble(0x1dfa64a425f46b0dL ^ 0x2223fd3dbc6df297L),
                uncertainty * Double.longBitsToDouble(0xf2dcb9fcbd1a5cd7L ^ 0xcd3d20652483c54dL));
        if (data.isBedrockPlayer()) {
            score *= Double.longBitsToDouble(0x9255cd13f58cb588L ^ 0xadb3ab7593ead3eeL);
        }
        return clampUnit(score);
    }

    public static double scoreGenericMovement(PlayerData data, String check, String info, double baseConfidence) {
        String normalizedCheck = (check == null) ? checkTags[2] : check.toLowerCase();
        double simulationSignal = clampUnit(Math.max(
                data.getBuffer(checkTags[0]) / Double.longBitsToDouble(0x94808a77c4542314L ^ 0xd4968a77c4542314L),
                data.getBuffer(checkTags[1]) / Double.longBitsToDouble(0x2b5a74cccc7c7dfaL ^ 0x6b4a74cccc7c7dfaL)));

        // Highest per-tick hop bias buffer over the tracked tick offsets.
        double hopBiasMax = 0.0;
        for (int offset : new int[] {1, 2, 3, 4, 7, 9, 11}) {
            hopBiasMax = Math.max(hopBiasMax, data.getBuffer("SpeedHopTickBias_" + offset));
        }

        double speedSignal = clampUnit(Math.max(
                data.getBuffer(checkTags[3]) / Double.longBitsToDouble(0x46e5bad31d30f9dbL ^ 0x6c5bad31d30f9dbL),
                hopBiasMax / Double.longBitsToDouble(0xd9739f55f5a6946dL ^ 0x996b9f55f5a6946dL)));
        double flySignal = clampUnit(Math.max(
                data.getBuffer(checkTags[4]) / Double.longBitsToDouble(0xc68eb0abc556e99bL ^ 0x86aeb0abc556e99bL),
                data.getBuffer(checkTags[5]) / Double.longBitsToDouble(0x79366e8398bbfce3L ^ 0x392e6e8398bbfce3L)));
        double timerSignal = clampUnit(Math.max(
                data.getBuffer(checkTags[6]) / Double.longBitsToDouble(0x3372249be5afad10L ^ 0x7346249be5afad10L),
                data.getBuffer(checkTags[7]) / Double.longBitsToDouble(0xe3cc1002c8f32d23L ^ 0xa3fc1002c8f32d23L)));
        double statisticalSignal = clampUnit(Math.max(speedSignal, Math.max(flySignal, timerSignal)));

        if (normalizedCheck.contains(checkTags[8])) {
            statisticalSignal = Math.max(statisticalSignal, clampUnit(data.getBuffer(checkTags[9])
                    / Double.longBitsToDouble(0xdd2bf39346b4db9fL ^ 0x9d37f39346b4db9fL)));
        }
        if (normalizedCheck.contains(checkTags[10]) || normalizedCheck.contains(checkTags[11])) {
            statisticalSignal = Math.max(statisticalSignal, clampUnit(data.getBuffer(checkTags[12])
                    / Double.longBitsToDouble(0x786701c54d7a99a3L ^ 0x387f01c54d7a99a3L)));
        }

        double temporalSignal = clampUnit(Math.max(
                data.getConsecutiveDeviations() / Double.longBitsToDouble(0x66bcc50ba0a26573L ^ 0x2694c50ba0a26573L),
                data.getMovementEWMA() / Double.longBitsToDouble(0xbb666daf9e085478L ^ 0x84da455a5c870851L)));
        double trustSignal = clampUnit(1.0 - data.getTrustScore());

        // The base confidence feeds a different signal depending on the check category.
        if (normalizedCheck.contains(checkTags[13])) {
            simulationSignal = Math.max(simulationSignal, clampUnit(baseConfidence));
        } else if (normalizedCheck.contains(checkTags[14]) || normalizedCheck.contains(checkTags[15])) {
            simulationSignal = Math.max(simulationSignal, clampUnit(baseConfidence));
            statisticalSignal = Math.max(statisticalSignal, clampUnit(baseConfidence
                    * Double.longBitsToDouble(0x751f6080bd122de8L ^ 0x4af76080bd122de8L)));
        } else if (normalizedCheck.contains(checkTags[16]) || normalizedCheck.contains(checkTags[17])
                || normalizedCheck.contains(checkTags[18])) {
            statisticalSignal = Math.max(statisticalSignal, clampUnit(baseConfidence));
        } else if (normalizedCheck.contains(checkTags[19]) || normalizedCheck.contains(checkTags[20])
                || normalizedCheck.contains(checkTags[21])) {
            statisticalSignal = Math.max(statisticalSignal, clampUnit(baseConfidence
                    * Double.longBitsToDouble(0x5123384f6161075dL ^ 0x6ecff483adadcb90L)));
        } else if (normalizedCheck.contains(checkTags[22])) {
            statisticalSignal = Math.max(statisticalSignal, clampUnit(baseConfidence));
            temporalSignal = Math.max(temporalSignal, clampUnit(baseConfidence
                    * Double.longBitsToDouble(0x1f4cffb9ec55f1b6L ^ 0x20a5662075cc682cL)));
        } else {
            statisticalSignal = Math.max(statisticalSignal, clampUnit(baseConfidence
                    * Double.longBitsToDouble(0xbb0c0b0a2e792980L ^ 0x84e40b0a2e792980L)));
        }

        double score = simulationSignal * Double.longBitsToDouble(0xc4ee0f569e302271L ^ 0xfb365ebd1b2e9a23L)
                + statisticalSignal * Double.longBitsToDouble(0xb8d5032d29eb67f9L ^ 0x870179cc6e457382L)
                + temporalSignal * Double.longBitsToDouble(0x1e405d3486e6be81L ^ 0x21875709f645698bL)
                + trustSignal * Double.longBitsToDouble(0x714a6f46d1dc8f42L ^ 0x4ef4d7173a5991faL);
        score = adjustScore(data, score);

        if (info != null) {
            String normalizedInfo = info.toLowerCase();
            if (normalizedInfo.contains(checkTags[23])) {
                score = Math.max(score, Double.longBitsToDouble(0x1d97703b0d70406aL ^ 0x22707a067dd39760L));
            }
        }
        return clampUnit(score);
    }

    public static double scoreBedrock(PlayerData data, String check, String info, double baseConfidence) {
        String normalized = (check == null) ? checkTags[2] : check.toLowerCase();
        double speed = clampUnit(data.getBuffer(checkTags[24])
                / Double.longBitsToDouble(0x625d403a39160857L ^ 0x2271403a39160857L));
        double jump = clampUnit(data.getBuffer(checkTags[25])
                / Double.longBitsToDouble(0x11375eb32442cd82L ^ 0x51155eb32442cd82L));
        double fly = clampUnit(data.getBuffer(checkTags[26])
                / Double.longBitsToDouble(0xc6a940593741b54fL ^ 0x868940593741b54fL));
        double reach = clampUnit(data.getBuffer(checkTags[27])
                / Double.longBitsToDouble(0x99d1fd0af5212294L ^ 0xd9fffd0af5212294L));

        double statistical = Math.max(speed, Math.max(jump, Math.max(fly, reach)));
        statistical = Math.max(statistical, clampUnit(baseConfidence
                * Double.longBitsToDouble(0x5f25e3b35e18e05cL ^ 0x60ced0806d2bd36fL)));
        double temporal = clampUnit(data.getConsecutiveDeviations()
                / Double.longBitsToDouble(0xf0f17e3445987826L ^ 0xb0c17e3445987826L));
        double trust = clampUnit(1.0 - data.getTrustScore());
        double simulation = clampUnit(data.getBuffer(checkTags[0])
                / Double.longBitsToDouble(0x19f6c4fa26cefdd2L ^ 0x59eac4fa26cefdd2L));

        double score = simulation * Double.longBitsToDouble(0xc61f730460f44b3cL ^ 0xf9d35bf1a27b1715L)
                + statistical * Double.longBitsToDouble(0x4e74a27b4300a4aaL ^ 0x71ad3be2da993d30L)
                + temporal * Double.longBitsToDouble(0xcee18966daf0f93bL ^ 0xf126835baa532e31L)
                + trust * Double.longBitsToDouble(0x855479659ba0f880L ^ 0xba9de0fc0239611aL);
        score = adjustScore(data, score);
        score *= Double.longBitsToDouble(0xc59e5de17baa2412L ^ 0xfa756ed248991721L);

        if (data.getPing() > 140) {
            score *= Double.longBitsToDouble(0xb3c032486a9d75aaL ^ 0x8c2c1abda8122983L);
        }
        if (normalized.contains(checkTags[16]) || normalized.contains(checkTags[28])) {
            score *= Double.longBitsToDouble(0x2fa5a7e157c2494eL ^ 0x10496b2d9b0e8583L);
        }
        return clampUnit(score);
    }

    public static double scoreWorld(PlayerData data, String check, String info, double baseConfidence) {
        String normalized = (check == null) ? checkTags[2] : check.toLowerCase();
        double scaffold = clampUnit(data.getBuffer(checkTags[29])
                / Double.longBitsToDouble(0x842c74b106f80482L ^ 0xc40c74b106f80482L));
        double nuker = clampUnit(data.getBuffer(checkTags[30])
                / Double.longBitsToDouble(0x68ee7c37d97b0457L ^ 0x28f27c37d97b0457L));
        double inventory = clampUnit(data.getBuffer(checkTags[31])
                / Double.longBitsToDouble(0x5a49dafd48e66455L ^ 0x1a51dafd48e66455L));
        double baritone = clampUnit(Math.max(
                data.getBuffer(checkTags[32]) / Double.longBitsToDouble(0x58ac945eb4e8659dL ^ 0x18b4945eb4e8659dL),
                data.getBuffer(checkTags[33]) / Double.longBitsToDouble(0x5dbe7b4120a5f1a8L ^ 0x1da67b4120a5f1a8L)));

        double statistical = Math.max(scaffold, Math.max(nuker, Math.max(inventory, baritone)));
        statistical = Math.max(statistical, clampUnit(baseConfidence
                * Double.longBitsToDouble(0xa28d8a3c1ddd91a1L ^ 0x9d6413a58444083bL)));
        double trust = clampUnit(1.0 - data.getTrustScore());
        double temporal = clampUnit(data.getBuffer(checkTags[0])
                / Double.longBitsToDouble(0x7ed15ea2ea2d1e17L ^ 0x3ef15ea2ea2d1e17L));

        double score = statistical * Double.longBitsToDouble(0x4b3758458aad81beL ^ 0x74d6c1dc13341824L)
                + trust * Double.longBitsToDouble(0xed2311273218daf1L ^ 0xd2f311273218daf1L)
                + temporal * Double.longBitsToDouble(0xcbe42196daa7b52dL ^ 0xf42db80f433e2cb7L);
        if (normalized.contains(checkTags[34]) && info != null && info.contains(checkTags[35])) {
            score = Math.max(score, Double.longBitsToDouble(0x21d7d97735004b0cL ^ 0x1e34ea440633783fL));
        }
        return clampUnit(adjustScore(data, score));
    }

    public static double scorePacket(PlayerData data, String check, String info, double baseConfidence) {
        double badPackets = clampUnit(data.getBuffer(checkTags[36])
                / Double.longBitsToDouble(0xcd6bed41c94ee964L ^ 0x8d4fed41c94ee964L));
        double order = clampUnit(Math.max(
                data.getBuffer(checkTags[37]) / Double.longBitsToDouble(0x716bcab38bdbf004L ^ 0x314bcab38bdbf004L),
                Math.max(data.getBuffer(checkTags[38]) / Double.longBitsToDouble(0x41145a5cf0888495L ^ 0x1345a5cf0888495L),
                Math.max(data.getBuffer(checkTags[39]) / Double.longBitsToDouble(0x3a08638add8021c5L ^ 0x7a28638add8021c5L),
                Math.max(data.getBuffer(checkTags[40]) / Double.longBitsToDouble(0x9435e964593858caL ^ 0xd415e964593858caL),
                Math.max(data.getBuffer(checkTags[41]) / Double.longBitsToDouble(0xf81c5a8ab280c24bL ^ 0xb83c5a8ab280c24bL),
                data.getBuffer(checkTags[42]) / Double.longBitsToDouble(0xd3baa3ec7631e406L ^ 0x939aa3ec7631e406L)))))));
        double timer = clampUnit(data.getBuffer(checkTags[6])
                / Double.longBitsToDouble(0x5eadfb66cfe03a7L ^ 0x45dcdfb66cfe03a7L));

        double statistical = Math.max(badPackets, Math.max(order, timer));
        statistical = Math.max(statistical, clampUnit(baseConfidence
                * Double.longBitsToDouble(0xce71e7fa36fcea5aL ^ 0xf19ad4c905cfd969L)));
        double trust = clampUnit(1.0 - data.getTrustScore());

        double score = statistical * Double.longBitsToDouble(0x3126ee44d51e5f13L ^ 0xec08822b3783975L)
                + trust * Double.longBitsToDouble(0xd81f2238f7f11a2dL ^ 0xe7cc110bc4c2291eL);

        if (info != null) {
            String lower = info.toLowerCase();
            if (lower.contains(checkTags[43]) || lower.contains(checkTags[44]) || lower.contains(checkTags[45])) {
                score = Math.max(score, Double.longBitsToDouble(0xf519e4737f799b03L ^ 0xcaff8215191ffd65L));
            }
        }
        return clampUnit(score);
    }

    // Dampens a score for uncertainty, lag spikes, unstable or high ping and Bedrock players.
    private static double adjustScore(PlayerData data, double score) {
        double output = score;
        double uncertainty = data.getBuffer(checkTags[46]);
        if (uncertainty > Double.longBitsToDouble(0xbb86c5b58043bbecL ^ 0x845f5c2c19da2276L)) {
            output *= 1.0 - Math.min(Double.longBitsToDouble(0x30e0ca9eccb838cL ^ 0x3cda7648ab6597f7L),
                    (uncertainty - Double.longBitsToDouble(0xab39421840ed8dcfL ^ 0x94e0db81d9741455L))
                    * Double.longBitsToDouble(0xe119664162c37d48L ^ 0xdefdaa8dae0fb185L));
        }
        if (data.isLagSpiking()) {
            output *= Double.longBitsToDouble(0xf9735563e6a99656L ^ 0xc69accfa7f300fccL);
        }
        if (data.getPingVariance() > Double.longBitsToDouble(0x5e7db99acd1d8f86L ^ 0x1e3b399acd1d8f86L)) {
            output *= 1.0 - Math.min(Double.longBitsToDouble(0xa66d2c9eda38289dL ^ 0x99a4b50743a1b107L),
                    (data.getPingVariance() - Double.longBitsToDouble(0x2e56f41b85396210L ^ 0x6e10741b85396210L))
                    / Double.longBitsToDouble(0x388977d74bb91269L ^ 0x78e2f7d74bb91269L));
        }
        if (data.getPing() > 150) {
            output *= 1.0 - Math.min(Double.longBitsToDouble(0x20348c3e1ff056adL ^ 0x1ff7bf0d2cc3659eL),
                    (data.getPing() - 150) / Double.longBitsToDouble(0xecb671c847254df5L ^ 0xacca51c847254df5L));
        }
        if (data.isBedrockPlayer()) {
            output *= Double.longBitsToDouble(0x6c217688179af5e5L ^ 0x53c9834a98c6dd13L);
        }
        return clampUnit(output);
    }

    private static double clampUnit(double v) {
        if (v < 0.0) {
            return 0.0;
        }
        if (v > 1.0) {
            return 1.0;
        }
        return v;
    }

    // Base64-decodes and XORs with a 16-byte key derived from a fixed LCG seed.
    private static byte[] decode44(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        int length = data.length;
        byte[] key = new byte[16];
        int state = -1116286633;
        for (int i = 0; i < 16; i++) {
            state = state * 1103515245 + 12345;
            key[i] = (byte) (state >>> 24);
        }
        for (int i = 0; i < length; i++) {
            data[i] = (byte) (data[i] ^ key[i % 16]);
        }
        return data;
    }
}
