package anticheat;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Tiny HTTP webhook sender (no external dependencies).
 */
public final class DiscordWebhook {

    private final String url;

    private String username;
    private String avatarUrl;
    private final List<EmbedBuilder> embeds = new ArrayList<>();

    private static final String[] STRINGS = {new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8)};

    public DiscordWebhook(String url) {
        this.url = url;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void addEmbed(EmbedBuilder embed) {
        this.embeds.add(embed);
    }

    public void execute() throws IOException {
        if (this.embeds.isEmpty()) return;

        StringBuilder json = new StringBuilder();
        json.append(STRINGS[0]);
        if (this.username != null && !this.username.isEmpty()) {
            json.append(STRINGS[1]).append(escapeJson(this.username));
            json.append(STRINGS[2]);
        }
        if (this.avatarUrl != null) {
            if (!this.avatarUrl.isEmpty()) {
                json.append(STRINGS[3])
                        .append(escapeJson(this.avatarUrl))
                        .append(STRINGS[2]);
            }
        }

        json.append(STRINGS[4]);
        for (int i = 0; i < this.embeds.size(); i++) {
            if (i > 0) {
                json.append(STRINGS[5]);
            }
            json.append(this.embeds.get(i).toJson());
        }

        json.append(STRINGS[6]);

        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);

        URL u = new URL(this.url);
        URLConnection conn0 = u.openConnection();

        HttpURLConnection conn = (HttpURLConnection) conn0;
        conn.setRequestMethod(STRINGS[7]);

        conn.setRequestProperty(STRINGS[8], STRINGS[9]);

        conn.setRequestProperty(STRINGS[10], STRINGS[11]);
        conn.setDoOutput(true);

        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);

        int status;
        try {
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body);
            }

            status = conn.getResponseCode();
        } finally {
            conn.disconnect();
        }

        if (status >= 200 && status < 300) {
            return;
        }

        throw new IOException("Webhook returned HTTP " + status);
    }

    private static String escapeJson(String s) {
        return s
                .replace(STRINGS[12],
                    STRINGS[13])
                .replace(STRINGS[14], STRINGS[15])
                .replace(STRINGS[16], STRINGS[17])
                .replace(STRINGS[18], STRINGS[19])
                .replace(STRINGS[20], STRINGS[21]);
    }

    // Base64-decodes and XORs with a 16-byte key stream from a linear congruential generator.
    private static byte[] decode(String s) {
        byte[] data = Base64.getDecoder().decode(s);
        int n = data.length;
        byte[] key = new byte[16];
        int seed = -1637910396;

        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }

        for (int i = 0; i < n; i++) {
            data[i] = (byte) (data[i] ^ key[i % 16]);
        }

        return data;
    }

    /**
     * Minimal helper to build Discord embeds.
     */
    public static final class EmbedBuilder {
        private String title;
        private String description;
        private int color = 16733525;
        private String thumbnailUrl;
        private String footer;

        private final List<EmbedField> fields = new ArrayList<>();

        private static final String[] STRINGS = {new String(decode(""), StandardCharsets.UTF_8),
                new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
                new String(decode(""), StandardCharsets.UTF_8),
                new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
                new String(decode(""), StandardCharsets.UTF_8),
                new String(decode(""), StandardCharsets.UTF_8),
                new String(decode(""), StandardCharsets.UTF_8),
                new String(decode(""), StandardCharsets.UTF_8),
                new String(decode(""), StandardCharsets.UTF_8),
                new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
                new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
                new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
                new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
                new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
                new String(decode(""), StandardCharsets.UTF_8)};

        public EmbedBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public EmbedBuilder setDescription(String desc) {
            this.description = desc;
            return this;
        }

        public EmbedBuilder setColor(int color) {
            this.color = color;
            return this;
        }

        public EmbedBuilder setThumbnail(String url) {
            this.thumbnailUrl = url;
            return this;
        }

        public EmbedBuilder setFooter(String footer) {
            this.footer = footer;
            return this;
        }

        public EmbedBuilder addField(String name, String value, boolean inline) {
            this.fields.add(new EmbedField(name, value, inline));
            return this;
        }

        String toJson() {
            StringBuilder sb = new StringBuilder(STRINGS[0]);

            if (this.title != null) {
                sb.append(STRINGS[1])
                        .append(escapeJson(this.title))
                        .append(STRINGS[2]);
            }
            if (this.description != null) {
                sb.append(STRINGS[3])
                        .append(escapeJson(this.description))
                        .append(STRINGS[2]);
            }

            sb.append(STRINGS[4])
                    .append(this.color)
                    .append(STRINGS[5]);

            if (this.thumbnailUrl != null) {
                sb.append(STRINGS[6])
                        .append(escapeJson(this.thumbnailUrl))
                        .append(STRINGS[7]);
            }

            if (!this.fields.isEmpty()) {
                sb.append(STRINGS[8]);
                for (int i = 0; i < this.fields.size(); i++) {
                    if (i > 0) {
                        sb.append(STRINGS[5]);
                    }
                    sb.append(this.fields.get(i).toJson());
                }
                sb.append(STRINGS[9]);
            }

            if (this.footer != null) {
                sb.append(STRINGS[10])
                        .append(escapeJson(this.footer))
                        .append(STRINGS[7]);
            }

            // Drop a trailing comma left by the last appended member.
            if (sb.charAt(sb.length() - 1) == ',') {
                sb.deleteCharAt(sb.length() - 1);
            }

            sb.append(STRINGS[11]);
            return sb.toString();
        }

        private static String escapeJson(String s) {
            return s
                    .replace(STRINGS[12],
                            STRINGS[13])
                    .replace(STRINGS[14], STRINGS[15])
                    .replace(STRINGS[16], STRINGS[17])
                    .replace(STRINGS[18], STRINGS[19])
                    .replace(STRINGS[20], STRINGS[21]);
        }

        // Base64-decodes and XORs with a 16-byte key stream from a linear congruential generator.
        private static byte[] decode(String s) {
            byte[] data = Base64.getDecoder().decode(s);
            int n = data.length;
            byte[] key = new byte[16];
            int seed = -252770254;

            for (int i = 0; i < 16; i++) {
                seed = seed * 1103515245 + 12345;
                key[i] = (byte) (seed >>> 24);
            }

            for (int i = 0; i < n; i++) {
                data[i] = (byte) (data[i] ^ key[i % 16]);
            }

            return data;
        }

        private static final class EmbedField {
            final String name;
            final String value;
            final boolean inline;

            EmbedField(String name, String value, boolean inline) {
                this.name = name;
                this.value = value;
                this.inline = inline;
            }

            String toJson() {
                return "{\"name\":\"" + escapeJson(this.name) + "\",\"value\":\""
                        + escapeJson(this.value) + "\",\"inline\":" + this.inline + "}";
            }
        }
    }
}
