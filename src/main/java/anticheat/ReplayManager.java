/*
 * Records a player's movement tick by tick into a ReplaySession held in a UUID-keyed concurrent
 * map, and writes finished sessions to binary .arc files in the plugin's replays folder. A
 * repeating per-entity task captures one ReplayFrame per run: position, look, velocity, ground,
 * sneak and sprint flags, and inventory and armor snapshots. The task stops and saves
 * asynchronously once the player is offline, the session's map entry is gone, or the frame cap is
 * passed. loadArcFile reads the same layout back, so writeFrame/readFrame and
 * writeItemSnapshot/readItemSnapshot must change together, field for field and in the same order.
 */
package anticheat;

import com.alpha.ghostac.Main;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * ═══════════════════════════════════════════════════════════════════════════════
 * Movement Replay System — records player movement frames and saves them to
 * binary .arc files. Supports loading replays back from those files.
 *
 * ═══════════════════════════════════════════════════════════════════════════════
 */
public class ReplayManager {

    private final Main plugin;
    /**
     * Active sessions keyed by player UUID; a session's presence here is what keeps its recording
     * task running, and removing the entry makes the next tick cancel the task and save.
     */
    private final Map<UUID, ReplaySession> sessions = new ConcurrentHashMap<>();
    /**
     * Directory holding every .arc file this class writes and lists.
     */
    private final File replayFolder;

    /**
     * First int of every .arc file; loadArcFile rejects any file that does not start with it.
     */
    private static final int MAGIC_NUMBER = 0x4E4F5641;
    /**
     * loadArcFile accepts only this exact version, so files written with any other value fail to
     * load.
     */
    private static final int FORMAT_VERSION = 2;

    // ─── Obfuscated constants ───
    private static final String[] MESSAGES = {
        new String(decodeXorBase64("ZsxAWHM="), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeXorBase64("ZM1ZWnh35Q=="), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeXorBase64("f8xGFHYgzOUvh39/OgGQMmLWU1g3cu79LJVy"), java.nio.charset.StandardCharsets.UTF_8)
    };

    public ReplayManager(Main plugin) {
        this.plugin = plugin;
        this.replayFolder = new File(plugin.getDataFolder(), "replays");
        // Created up front so saveSession can open files here without checking the directory.
        if (!replayFolder.exists()) replayFolder.mkdirs();
    }

    // ═══════════════════════════════════════════
    // ── RECORDING ──
    // ═══════════════════════════════════════════

    public void startRecording(Player player, String reason) {
        // A second start for a player who is already recording is ignored and the existing session
        // keeps going.
        if (sessions.containsKey(player.getUniqueId())) return;
        ReplaySession session = new ReplaySession(player.getUniqueId(), player.getName(), reason,
            player.getWorld() != null ? player.getWorld().getName() : MESSAGES[0]);
        sessions.put(player.getUniqueId(), session);

        // The lambda needs the task handle to cancel itself, but the handle only exists after
        // scheduling returns, so it is passed through this one-slot array that is filled
        // afterwards.
        final Object[] taskHolder = new Object[1];
        Object task = AsyncTasks.runForEntityTimer(plugin, player, () -> {
            // Ends the recording when the player has left or another caller removed the session;
            // the session is still saved with the frames gathered so far.
            if (!player.isOnline() || !sessions.containsKey(player.getUniqueId())) {
                AsyncTasks.cancel(taskHolder[0]);
                sessions.remove(player.getUniqueId());
                saveSessionAsync(session);
                return;
            }

            // Inventory and armor are copied into key/amount arrays now, so later changes to the
            // live inventory do not alter stored frames.
            ReplayFrame frame = new ReplayFrame(
                player.getLocation(), player.getVelocity(),
                player.isOnGround(), player.isSneaking(), player.isSprinting(),
                System.currentTimeMillis(),
                snapshotItems(player.getInventory().getContents()),
                snapshotItems(player.getInventory().getArmorContents())
            );
            // The size check below runs after the add, so the 601st frame triggers the stop and
            // 601 frames end up in the file.
            session.addFrame(frame);

            // Cap at ~30 seconds (600 frames at 20 TPS)
            if (session.getFrames().size() > 600) {
                AsyncTasks.cancel(taskHolder[0]);
                sessions.remove(player.getUniqueId());
                saveSessionAsync(session);
            }
        }, 0L, 1L);
        // Stored after scheduling so the cancel calls inside the lambda can reach the task.
        taskHolder[0] = task;
    }

    /** Saves a replay session to disk asynchronously. */
    private void saveSessionAsync(ReplaySession session) {
        // File I/O runs off the calling thread so disk writes do not stall the entity task that
        // triggered the save.
        AsyncTasks.runAsync(plugin, () -> saveSession(session));
    }

    private void saveSession(ReplaySession session) {
        // Sessions without frames produce no file at all.
        if (session == null || session.getFrames().isEmpty()) return;
        // Name is player name, underscore and current epoch millis, so repeated saves for one
        // player get distinct files unless they land in the same millisecond.
        File file = new File(replayFolder, session.getPlayerName() + "_" + System.currentTimeMillis() + ".arc");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            // Header layout: magic, version, player name, reason, world as UTF strings, then the
            // UUID as two longs; loadArcFile reads exactly this order.
            out.writeInt(MAGIC_NUMBER);
            out.writeInt(FORMAT_VERSION);
            // writeUTF cannot take null, so each missing string is replaced with a fallback before
            // writing.
            out.writeUTF(session.getPlayerName() != null ? session.getPlayerName() : MESSAGES[1]);
            out.writeUTF(session.getReason() != null ? session.getReason() : MESSAGES[2]);
            out.writeUTF(session.getWorld() != null ? session.getWorld() : MESSAGES[0]);
            // A null UUID is stored as two zero longs, which loads back as the all-zero UUID
            // rather than null.
            out.writeLong(session.getUuid() != null ? session.getUuid().getMostSignificantBits() : 0L);
            out.writeLong(session.getUuid() != null ? session.getUuid().getLeastSignificantBits() : 0L);

            List<ReplayFrame> frames = session.getFrames();
            // Each list is prefixed with its count so the reader knows how many records follow.
            out.writeInt(frames.size());
            for (ReplayFrame f : frames) {
                writeFrame(out, f);
            }

            // actions
            List<ReplayAction> actions = session.getActions();
            out.writeInt(actions.size());
            for (ReplayAction a : actions) {
                // Each action is written as a long timestamp followed by type and details strings,
                // with the same null replacement as the header.
                out.writeLong(a.time);
                out.writeUTF(a.type != null ? a.type : MESSAGES[2]);
                out.writeUTF(a.details != null ? a.details : MESSAGES[2]);
            }
        } catch (IOException e) {
            // Failures are only logged; the caller is not told and the session is not retried.
            plugin.getLogger().warning("Failed to save replay for " + session.getPlayerName() + ": " + e.getMessage());
        }
    }

    // ═══════════════════════════════════════════
    // ── LOADING FOR RE-SIMULATION ──
    // ═══════════════════════════════════════════

    public static ReplaySession loadArcFile(File file) throws IOException {
        // A truncated file ends in an EOFException from the DataInputStream reads, which
        // propagates as an IOException.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            int magic = in.readInt();
            // Fails fast on files that are not replays before reading any further fields.
            if (magic != MAGIC_NUMBER) throw new IOException(MESSAGES[3]);

            int version = in.readInt();
            if (version != FORMAT_VERSION)
                throw new IOException("unsupported arc version " + version);

            String playerName = in.readUTF();
            String reason = in.readUTF();
            String world = in.readUTF();
            long msb = in.readLong();
            long lsb = in.readLong();
            // Rebuilds the UUID from the two halves saveSession wrote most-significant first.
            UUID uuid = new UUID(msb, lsb);

            ReplaySession session = new ReplaySession(uuid, playerName, reason, world);
            // Frames are read one by one in file order, each through readFrame, which also checks
            // the item array lengths.
            int frameCount = in.readInt();

            for (int i = 0; i < frameCount; i++) {
                session.addFrame(readFrame(in));
            }

            // actions
            int actionCount = in.readInt();
            // Actions follow the frame block; any bytes after the last action are not read.
            for (int i = 0; i < actionCount; i++) {
                long t = in.readLong();
                String type = in.readUTF();
                String details = in.readUTF();
                session.addAction(new ReplayAction(t, type, details));
            }

            return session;
        }
    }

    /** The .arc replays in the replays folder, newest first. */
    public List<File> listReplays() {
        // listFiles returns null when the folder is missing or cannot be read, which is handled as
        // an empty list below.
        File[] files = replayFolder.listFiles((dir, name) -> name.endsWith(".arc"));
        // Copied into an ArrayList because List.of is immutable and the sort needs a mutable list.
        List<File> replays = new ArrayList<>(files == null ? List.of() : List.of(files));
        // Ordered by file modification time descending.
        replays.sort(Comparator.comparingLong(File::lastModified).reversed());
        return replays;
    }

    // ═══════════════════════════════════════════
    // ── FRAME I/O ──
    // ═══════════════════════════════════════════

    private static void writeFrame(DataOutputStream out, ReplayFrame f) throws IOException {
        // Fixed part of each frame is 8 time + 24 position + 8 yaw/pitch + 24 velocity + 3 flag
        // bytes = 67 bytes, followed by the two variable-length item snapshots.
        out.writeLong(f.time);
        out.writeDouble(f.x);
        out.writeDouble(f.y);
        out.writeDouble(f.z);
        out.writeFloat(f.yaw);
        out.writeFloat(f.pitch);
        out.writeDouble(f.vx);
        out.writeDouble(f.vy);
        out.writeDouble(f.vz);
        out.writeBoolean(f.ground);
        out.writeBoolean(f.sneak);
        out.writeBoolean(f.sprint);

        // Inventory is written before armor, and readFrame reads them in that same order.
        writeItemSnapshot(out, f.inventoryKeys, f.inventoryAmounts);
        writeItemSnapshot(out, f.armorKeys, f.armorAmounts);
    }

    private static ReplayFrame readFrame(DataInputStream in) throws IOException {
        // Reads fields in exactly writeFrame's order; any mismatch shifts every later field and
        // corrupts the rest of the file.
        long time  = in.readLong();
        double x   = in.readDouble();
        double y   = in.readDouble();
        double z   = in.readDouble();
        float yaw  = in.readFloat();
        float pitch = in.readFloat();
        double vx  = in.readDouble();
        double vy  = in.readDouble();
        double vz  = in.readDouble();
        boolean ground = in.readBoolean();
        boolean sneak  = in.readBoolean();
        boolean sprint = in.readBoolean();

        String[] invKeys = null;
        int[] invAmt = null;
        String[] armKeys = null;
        int[] armAmt = null;

        // Each snapshot comes back as a two-slot array of keys then amounts, cast here to their
        // concrete array types.
        Object[] inv = readItemSnapshot(in);
        invKeys = (String[]) inv[0];
        invAmt  = (int[]) inv[1];

        Object[] arm = readItemSnapshot(in);
        armKeys = (String[]) arm[0];
        armAmt  = (int[]) arm[1];

        // Uses the raw-field constructor, whose parameter order differs from the file order, with
        // time passed after the flags.
        return new ReplayFrame(x, y, z, yaw, pitch, vx, vy, vz,
            ground, sneak, sprint, time, invKeys, invAmt, armKeys, armAmt);
    }

    /**
     * Per slot, writes a presence flag, then key and amount only if present, so slot positions
     * survive even for empty slots.
     */
    private static void writeItemSnapshot(DataOutputStream out, String[] keys, int[] amts) throws IOException {
        int len = keys != null ? keys.length : 0;
        out.writeInt(len);
        for (int i = 0; i < len; i++) {
            String key = keys[i];
            // A slot with no matching amount counts as zero and is therefore written as absent.
            int amt = amts != null && i < amts.length ? amts[i] : 0;
            // Null or empty keys and non-positive amounts all become absent slots, which read back
            // as a null key with amount 0.
            if (key == null || key.isEmpty() || amt <= 0) {
                out.writeBoolean(false);
                continue;
            }
            out.writeBoolean(true);
            out.writeUTF(key);
            // Amounts above 32767 are clamped to fit in a signed short, so a stack of 40000 would
            // be saved as 32767.
            out.writeShort(Math.min(amt, Short.MAX_VALUE));
        }
    }

    private static Object[] readItemSnapshot(DataInputStream in) throws IOException {
        int len = in.readInt();
        // Lengths outside 0..128 are treated as corrupt data and rejected before any array is
        // allocated.
        if (len < 0 || len > 128) throw new IOException("invalid item array length " + len);
        String[] keys = new String[len];
        int[] amounts = new int[len];
        for (int i = 0; i < len; i++) {
            boolean present = in.readBoolean();
            if (present) {
                keys[i] = in.readUTF();
                // The mask reads the short as unsigned; since the writer clamps to 32767 the value
                // matches what was written.
                amounts[i] = in.readShort() & 0xFFFF;
            }
        }
        // Same {keys, amounts} shape that snapshotItems produces, so both paths feed ReplayFrame
        // alike.
        return new Object[]{keys, amounts};
    }

    /**
     * Produces one key per slot, keeping slot indices aligned with the amounts from itemAmounts.
     */
    private static String[] itemKeys(ItemStack[] items) {
        if (items == null) return new String[0];
        String[] keys = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            // Empty, typeless and air slots get a null key, which writeItemSnapshot turns into an
            // absent slot.
            if (item == null || item.getType() == null || item.getType().isAir()) {
                keys[i] = null;
                continue;
            }
            try {
                // Prefers the namespaced material key; if obtaining it throws, the enum name is
                // used instead.
                keys[i] = item.getType().getKey().toString();
            } catch (Throwable ignored) {
                keys[i] = item.getType().name();
            }
        }
        return keys;
    }

    /**
     * Amounts are taken even for air slots; those slots are still dropped on write because their
     * key is null.
     */
    private static int[] itemAmounts(ItemStack[] items) {
        if (items == null) return new int[0];
        int[] amounts = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            amounts[i] = item == null ? 0 : item.getAmount();
        }
        return amounts;
    }

    /**
     * Bundles keys and amounts in a two-element array whose order the ReplayFrame constructor and
     * readItemSnapshot rely on.
     */
    private static Object[] snapshotItems(ItemStack[] items) {
        return new Object[]{itemKeys(items), itemAmounts(items)};
    }

    /**
     * Base64-decodes the input, then XORs it with a 16-byte key regenerated on each call from a
     * fixed seed; used only to build MESSAGES during class initialisation.
     */
    private static byte[] decodeXorBase64(String s) {
        byte[] encoded = Base64.getDecoder().decode(s);
        int key_len = 16;
        byte[] key = new byte[key_len];
        int seed = 1474906851;
        for (int i = 0; i < key_len; i++) {
            // Linear congruential step; each key byte is the top byte of the 32-bit state, and int
            // overflow wraps as Java defines.
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        // The key repeats every 16 bytes, so byte 17 is XORed with key byte 0 again.
        for (int i = 0; i < encoded.length; i++) encoded[i] ^= key[i % key_len];
        return encoded;
    }

    // ═══════════════════════════════════════════
    // ── INNER CLASSES ──
    // ═══════════════════════════════════════════

    public static class ReplaySession implements Serializable {
        /**
         * Session metadata fixed at construction; the frame and action lists are the only parts
         * that grow.
         */
        private final UUID uuid;
        private final String playerName;
        private final String reason;
        private final String world;
        private final List<ReplayFrame> frames = new ArrayList<>();
        private final List<ReplayAction> actions = new ArrayList<>();

        public ReplaySession(UUID uuid, String playerName, String reason, String world) {
            this.uuid = uuid;
            this.playerName = playerName;
            this.reason = reason;
            this.world = world;
        }

        public void addFrame(ReplayFrame frame) { frames.add(frame); }
        public void addAction(ReplayAction action) { actions.add(action); }

        public UUID getUuid() { return uuid; }
        public String getPlayerName() { return playerName; }
        public String getReason() { return reason; }
        public String getWorld() { return world; }
        /**
         * Returns the live list, so callers see later additions and any change they make alters
         * the saved replay.
         */
        public List<ReplayFrame> getFrames() { return frames; }
        public List<ReplayAction> getActions() { return actions; }
    }

    /**
     * One captured tick; item state is kept as parallel key and amount arrays instead of
     * ItemStacks so it can be written and read without Bukkit item objects.
     */
    public static class ReplayFrame implements Serializable {
        public final double x, y, z;
        public final float yaw, pitch;
        public final double vx, vy, vz;
        public final boolean ground;
        public final boolean sneak;
        public final boolean sprint;
        public final long time;
        public final String[] inventoryKeys;
        public final int[] inventoryAmounts;
        public final String[] armorKeys;
        public final int[] armorAmounts;

        /**
         * Live-capture constructor; each snapshot array is read as {String[] keys, int[] amounts},
         * and a null snapshot becomes empty arrays.
         */
        public ReplayFrame(Location loc, Vector vel, boolean ground, boolean sneak, boolean sprint,
                           long time, Object[] inventorySnap, Object[] armorSnap) {
            this.x = loc.getX();
            this.y = loc.getY();
            this.z = loc.getZ();
            this.yaw = loc.getYaw();
            this.pitch = loc.getPitch();
            this.vx = vel.getX();
            this.vy = vel.getY();
            this.vz = vel.getZ();
            this.ground = ground;
            this.sneak = sneak;
            this.sprint = sprint;
            this.time = time;
            this.inventoryKeys = inventorySnap != null ? (String[]) inventorySnap[0] : new String[0];
            this.inventoryAmounts = inventorySnap != null ? (int[]) inventorySnap[1] : new int[0];
            this.armorKeys = armorSnap != null ? (String[]) armorSnap[0] : new String[0];
            this.armorAmounts = armorSnap != null ? (int[]) armorSnap[1] : new int[0];
        }

        public ReplayFrame(double x, double y, double z, float yaw, float pitch,
                    double vx, double vy, double vz, boolean ground, boolean sneak, boolean sprint,
                    long time, String[] inventoryKeys, int[] inventoryAmounts,
                    String[] armorKeys, int[] armorAmounts) {
            this.x = x; this.y = y; this.z = z;
            this.yaw = yaw; this.pitch = pitch;
            this.vx = vx; this.vy = vy; this.vz = vz;
            this.ground = ground;
            this.sneak = sneak;
            this.sprint = sprint;
            this.time = time;
            // Null arrays are replaced with empty ones so callers can iterate without null checks.
            this.inventoryKeys = inventoryKeys != null ? inventoryKeys : new String[0];
            this.inventoryAmounts = inventoryAmounts != null ? inventoryAmounts : new int[0];
            this.armorKeys = armorKeys != null ? armorKeys : new String[0];
            this.armorAmounts = armorAmounts != null ? armorAmounts : new int[0];
        }

        /**
         * Convenience form that snapshots raw ItemStack arrays before delegating to the snapshot
         * constructor.
         */
        public ReplayFrame(Location loc, Vector vel, boolean ground, boolean sneak, boolean sprint, long time,
                          ItemStack[] inventory, ItemStack[] armor) {
            this(loc, vel, ground, sneak, sprint, time, snapshotItems(inventory), snapshotItems(armor));
        }

        /**
         * Decoded once when the class initialises, using this class's own decodeXorBase64 and
         * seed.
         */
        private static final String[] FRAME_STRINGS = {
                new String(decodeXorBase64("ow=="), java.nio.charset.StandardCharsets.UTF_8)
        };

        /**
         * Rebuilds fresh ItemStacks on each call from the stored keys and amounts.
         */
        public ItemStack[] getInventoryItems() {
            return toItemStacks(inventoryKeys, inventoryAmounts);
        }

        public ItemStack[] getArmorItems() {
            return toItemStacks(armorKeys, armorAmounts);
        }

        /**
         * Output has one slot per key so indices match the original inventory; slots that cannot
         * be resolved stay null.
         */
        private static ItemStack[] toItemStacks(String[] keys, int[] amounts) {
            if (keys == null) return new ItemStack[0];
            ItemStack[] out = new ItemStack[keys.length];
            for (int i = 0; i < keys.length; i++) {
                if (keys[i] == null || keys[i].isEmpty()) continue;
                // A key with no matching amount defaults to 1, and Math.max below also raises zero
                // or negative amounts to 1.
                int amt = amounts != null && i < amounts.length ? amounts[i] : 1;
                // matchMaterial is tried first on the key as stored, whether namespaced or
                // enum-style.
                Material mat = Material.matchMaterial(keys[i]);
                if (mat == null) {
                    // If the first lookup fails and the key contains FRAME_STRINGS[0], the text
                    // after the first colon is retried; without a colon indexOf gives -1 and the
                    // whole key is reused.
                    String simple = keys[i].contains(FRAME_STRINGS[0])
                            ? keys[i].substring(keys[i].indexOf(':') + 1) : keys[i];
                    mat = Material.matchMaterial(simple);
                }
                if (mat != null && !mat.isAir())
                    out[i] = new ItemStack(mat, Math.max(1, amt));
            }
            return out;
        }

        /**
         * Same algorithm as the outer decoder but with a different seed; declared here it shadows
         * the outer method inside ReplayFrame.
         */
        private static byte[] decodeXorBase64(String s) {
            byte[] encoded = java.util.Base64.getDecoder().decode(s);
            int key_len = 16;
            byte[] key = new byte[key_len];
            int seed = -1965819674;
            for (int i = 0; i < key_len; i++) {
                seed = seed * 1103515245 + 12345;
                key[i] = (byte) (seed >>> 24);
            }
            for (int i = 0; i < encoded.length; i++) encoded[i] ^= key[i % key_len];
            return encoded;
        }
    }

    /**
     * A timestamped event stored after the frames; the file holds its time, type and details in
     * that order.
     */
    public static class ReplayAction implements Serializable {
        public final long time;
        public final String type;
        public final String details;

        public ReplayAction(long time, String type, String details) {
            this.time = time; this.type = type; this.details = details;
        }
    }
}
