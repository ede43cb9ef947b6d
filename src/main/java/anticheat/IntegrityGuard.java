package anticheat;

import com.alpha.ghostac.Main;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class IntegrityGuard {

    private final Main plugin;
    private final AtomicBoolean tamperFlag = new AtomicBoolean(false);
    private final byte[] key;
    private final SecureRandom random;
    private final AtomicInteger failureCount = new AtomicInteger(0);
    private volatile long checksum = -7046029254386353131L;
    private static final int CHECK_INTERVAL = 100;
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH = 128;
    private static final String cipherTransform = new String(decodeLiteral(""), StandardCharsets.UTF_8);
    private static final String gcmPrefix = new String(decodeLiteral(""), StandardCharsets.UTF_8);
    private int checkCounter = 0;

    public IntegrityGuard(Main plugin) {
        this.plugin = plugin;
        this.random = new SecureRandom();
        this.key = generateKey();
        initialize();
    }

    private byte[] generateKey() {
        byte[] key = new byte[32];
        random.nextBytes(key);
        return key;
    }

    private void initialize() {
        schedulePeriodicCheck();
    }

    public String encryptString(String plaintext) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);

            Cipher cipher = Cipher.getInstance(cipherTransform);
            SecretKeySpec keySpec = new SecretKeySpec(key, _strings[1]);
            GCMParameterSpec spec = new GCMParameterSpec(TAG_LENGTH, iv);

            cipher.init(Cipher.ENCRYPT_MODE, keySpec, spec);
            byte[] ciphertext = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));

            byte[] combined = new byte[iv.length + ciphertext.length];
            System.arraycopy(iv, 0, combined, 0, iv.length);
            System.arraycopy(ciphertext, 0, combined, iv.length, ciphertext.length);

            return "gcm:" + Base64.getEncoder().encodeToString(combined);
        } catch (Exception e) {
            triggerSecurityBreach(_strings[2]);
            return null;
        }
    }

    public String decryptString(String encrypted) {
        try {
            if (encrypted == null || !encrypted.startsWith(gcmPrefix)) {
                triggerSecurityBreach(_strings[4]);
                return null;
            }

            byte[] combined = Base64.getDecoder().decode(encrypted.substring(gcmPrefix.length()));

            if (combined.length <= IV_LENGTH) {
                triggerSecurityBreach(_strings[5]);
                return null;
            }

            byte[] iv = new byte[IV_LENGTH];
            byte[] ciphertext = new byte[combined.length - IV_LENGTH];

            System.arraycopy(combined, 0, iv, 0, iv.length);
            System.arraycopy(combined, iv.length, ciphertext, 0, ciphertext.length);

            Cipher cipher = Cipher.getInstance(_strings[0]);
            SecretKeySpec keySpec = new SecretKeySpec(key, _strings[1]);
            GCMParameterSpec spec = new GCMParameterSpec(TAG_LENGTH, iv);

            cipher.init(Cipher.DECRYPT_MODE, keySpec, spec);
            byte[] plaintext = cipher.doFinal(ciphertext);

            return new String(plaintext, StandardCharsets.UTF_8);
        } catch (Exception e) {
            triggerSecurityBreach(_strings[6]);
            return null;
        }
    }

    public void performRuntimeCheck() {
        checkCounter++;

        if (checkCounter % CHECK_INTERVAL != 0) {
            return;
        }

        checkChecksum();
        checkJvmArguments();
    }

    private void checkJvmArguments() {
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        List<String> args = runtime.getInputArguments();

        if (args.toString().contains(_strings[7])) {
            triggerSecurityBreach(_strings[8]);
        }
    }

    public void verifyEnvironment() {
        try {
            String version = System.getProperty(_strings[9]);
            if (version == null || version.isEmpty()) {
                triggerSecurityBreach(_strings[10]);
            }

            String os = System.getProperty(_strings[11]);
            if (os == null || os.isEmpty()) {
                triggerSecurityBreach(_strings[12]);
            }

            if (System.getProperty(_strings[13]) == null) {
                triggerSecurityBreach(_strings[14]);
            }
        } catch (SecurityException e) {
            triggerSecurityBreach(_strings[15]);
        }
    }

    private void schedulePeriodicCheck() {
        AsyncTasks.runAsyncTimer(plugin, () -> {
            try {
                performRuntimeCheck();
            } catch (Exception e) {
                recordFailure();
            }
        }, 20L, 20L);
    }

    private void recordFailure() {
        failureCount.incrementAndGet();
    }

    public void triggerSecurityBreach(String reason) {
        if (tamperFlag.compareAndSet(false, true)) {
            plugin.getLogger().warning("[GhostAC] Integrity warning: " + hashReason(reason));
        }
    }

    // Logs only a hash of the reason, never the reason text itself.
    private String hashReason(String reason) {
        long h = 1515138075L;
        for (char c : reason.toCharArray()) {
            h = (h << 5) - h + c;
        }
        return Long.toHexString(h);
    }

    private void flagTampering() {
        tamperFlag.set(true);
    }

    public boolean isTamperingDetected() {
        if (checksum != -7046029254386353131L) {
            tamperFlag.set(true);
            return true;
        }
        return tamperFlag.get();
    }

    private boolean checkChecksum() {
        long expected = -7046029254386353131L;
        long actual = checksum;

        long diff = expected ^ actual;

        if (diff != 0) {
            tamperFlag.set(true);
            return false;
        }
        return true;
    }

    public byte[] obfuscateData(byte[] data, long seed) {
        byte[] result = new byte[data.length];
        SecureRandom seeded = new SecureRandom(new byte[]{
                (byte) (seed >> 56), (byte) (seed >> 48), (byte) (seed >> 40), (byte) (seed >> 32),
                (byte) (seed >> 24), (byte) (seed >> 16), (byte) (seed >> 8), (byte) seed
        });

        for (int i = 0; i < data.length; i++) {
            result[i] = (byte) (data[i] ^ seeded.nextInt(256));
        }

        return result;
    }

    public void verifyCallStack() {
        checkChecksum();
    }

    // XORs the Base64-decoded bytes with a 16-byte pad derived from a linear congruential generator.
    private static byte[] decodeLiteral(String value) {
        byte[] data = Base64.getDecoder().decode(value);
        int keyLen = 16;
        byte[] pad = new byte[keyLen];
        int s = -188779146;
        for (int i = 0; i < keyLen; i++) {
            s = s * 1103515245 + 12345;
            pad[i] = (byte) (s >>> 24);
        }
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (data[i] ^ pad[i % keyLen]);
        }
        return data;
    }

    private static final long checksumSeed = -7046029254386353131L;

    private static final String[] _strings = new String[] {
        new String(decodeLiteral(""), StandardCharsets.UTF_8),
        new String(decodeLiteral(""), StandardCharsets.UTF_8),
        new String(decodeLiteral(""), StandardCharsets.UTF_8),
        new String(decodeLiteral(""), StandardCharsets.UTF_8),
        new String(decodeLiteral(""), StandardCharsets.UTF_8),
        new String(decodeLiteral(""), StandardCharsets.UTF_8),
        new String(decodeLiteral(""), StandardCharsets.UTF_8),
        new String(decodeLiteral(""), StandardCharsets.UTF_8),
        new String(decodeLiteral(""), StandardCharsets.UTF_8),
        new String(decodeLiteral(""), StandardCharsets.UTF_8),
        new String(decodeLiteral(""), StandardCharsets.UTF_8),
        new String(decodeLiteral(""), StandardCharsets.UTF_8),
        new String(decodeLiteral(""), StandardCharsets.UTF_8),
        new String(decodeLiteral(""), StandardCharsets.UTF_8),
        new String(decodeLiteral(""), StandardCharsets.UTF_8),
        new String(decodeLiteral(""), StandardCharsets.UTF_8),
    };
}
