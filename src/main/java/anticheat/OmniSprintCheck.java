package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.bukkit.Input;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public final class OmniSprintCheck extends Check {

    /* ── Config ────────────────────────────────────────────── */
    private static double yawTurnDeg;
    private static double strafeThreshold;
    static double MIN_SPRINT_H;
    static final int JUMP_EXEMPT_AIR_TICKS = 8;
    static final int STREAK_ALERT = 4;
    static double YAW_TURN_EXEMPT_DEG;

    private static final String bufferKey = new String(
            decodeBytes(""), StandardCharsets.UTF_8);

    private static final String[] labels = {
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8),
    };

    /* ── State ─────────────────────────────────────────────── */
    private int omniStreak = 0;
    private int forwardReleaseTicks = 0;
    static final int FORWARD_RELEASE_GRACE = 3;
    private int forwardGraceTicks = 0;
    static final int KEY_CHANGE_GRACE = 3;
    private boolean keyChangeActive = false;
    private boolean lastForward = false;
    private boolean lastBackward = false;
    private boolean lastLeft = false;
    private boolean lastRight = false;

    public OmniSprintCheck(PlayerData data) { super(data); }

    @Override public String name() {
        return labels[0];
    }

    @Override public String category() { return labels[1]; }
    @Override public EvidenceLevel evidence() { return EvidenceLevel.HARD; }
    @Override public CheckTier tier() { return CheckTier.SIMULATION; }

    /* ── Post-prediction entry point ───────────────────────── */
    @Override
    public void onPostPrediction(PredictionResult ctx) {
        if (ctx == null || data == null || plugin() == null) return;
        if (!plugin().isCheckEnabled(labels[1], labels[0])) return;
        Player player = player();
        if (player == null || !player.isOnline()) return;
        if (PlayerStates.isCreativeOrSpectator(player)
                || PlayerStates.inVehicle(player)
                || player.isFlying()
                || player.isGliding()
                || player.isRiptiding()
                || player.isSwimming()) {
            resetOmniBuffer(); return;
        }
        if (data.isMovementExempt()
                || data.isVelocityExempt()
                || data.isLagSpiking()
                || data.isTeleportExempt()
                || data.getTicksSinceVelocity() < JUMP_EXEMPT_AIR_TICKS) { resetOmniBuffer(); return; }
        if (data.getPing() > 280) { resetOmniBuffer(); return; }
        final boolean sprinting = player.isSprinting()
                || data.isLastDeclaredSprint();
        if (!sprinting) {
            forwardReleaseTicks = 0; keyChangeActive = false; forwardGraceTicks = 0; omniStreak = 0;
            data.decrementBuffer(labels[2], 0.45);
            return;
        }
        if (isSlipperyOrRecentCombat(player)) {
            omniStreak = 0; data.decrementBuffer(labels[2], 0.4); return;
        }
        if (isJumpOrCollisionExempt(data)) {
            omniStreak = Math.max(0, omniStreak - 1); data.decrementBuffer(labels[2], 0.25); return;
        }
        final boolean recentTurn = isRecentYawTurn(data, 35.0);
        boolean[] movementKeys = readMovementKeys(player, data);
        boolean forward = movementKeys[0];
        final boolean backward = movementKeys[1];
        final boolean left = movementKeys[2];
        final boolean right = movementKeys[3];
        final boolean keysKnown = movementKeys[4];
        if (forward) {
            forwardGraceTicks = FORWARD_RELEASE_GRACE;
        }
        else if (forwardGraceTicks > 0) {
            forwardGraceTicks--;
        }
        // forward counts as held for a short grace period after release
        final boolean forwardHeld = forward || forwardGraceTicks > 0;
        boolean keyChanged;
        if (keyChangeActive) {
            keyChanged = forward != lastForward || backward != lastBackward || left != lastLeft || right != lastRight;
        }
        else {
            keyChanged = true;
        }
        if (keyChanged) {
            forwardReleaseTicks = FORWARD_RELEASE_GRACE; keyChangeActive = true;
            lastForward = forward; lastBackward = backward; lastLeft = left; lastRight = right;
        }
        else if (forwardReleaseTicks > 0) {
            forwardReleaseTicks--;
        }
        if (forwardReleaseTicks > 0 && keysKnown) { omniStreak = Math.max(0, omniStreak - 1); data.decrementBuffer(labels[2], 0.3); return; }
        double dx = ctx.clientDx(); double dz = ctx.clientDz();
        if (Math.abs(dx) < 1.0E-6 && Math.abs(dz) < 1.0E-6) {
            if (data.lastMoveFrame() != null && data.lastMoveFrame().motion != null) { dx = data.lastMoveFrame().motion.getX(); dz = data.lastMoveFrame().motion.getZ(); }
        }
        final double dh = Math.hypot(dx, dz);
        if (dh < 0.24) { omniStreak = 0; data.decrementBuffer(labels[2], 0.25); return; }
        float yaw = player.getLocation().getYaw();
        if (ctx.input() != null) yaw = ctx.input().yaw();
        double yr = Math.toRadians(yaw);
        double forwardX = -Math.sin(yr), forwardZ = Math.cos(yr);
        double rightX = Math.cos(yr), rightZ = Math.sin(yr);
        final double forwardDot = (dx * forwardX + dz * forwardZ) / dh;
        final double rightDot = (dx * rightX + dz * rightZ) / dh;
        final String type = evaluateOmni(forwardDot, rightDot, dh, forwardHeld, backward, left, right, keysKnown, recentTurn);
        if (type != null) {
            omniStreak = omniStreak + 1; double add = labels[3].equals(type) ? 1.25 : 1.05;
            if (keysKnown && !forwardHeld) {
                add += 0.35;
            }
            data.incrementBuffer(labels[2], add); if (data.getBuffer(labels[2]) >= 4.5 && omniStreak >= STREAK_ALERT) {
                plugin().sendAlert(player, labels[2], String.format(labels[4], type, forwardDot, rightDot, dh, keysKnown), null); data.setBuffer(labels[2], 1.0); omniStreak = 2;
            }
        }
        else { omniStreak = 0; data.decrementBuffer(labels[2], 0.5); }
    }

    private void resetOmniBuffer() { omniStreak = 0; data.decrementBuffer(labels[2], 0.55); }

    /* ── Movement key detection ────────────────────────────── */
    static boolean[] readMovementKeys(Player player, PlayerData data) {
        boolean forward = data != null && data.isLastDeclaredForward();
        boolean backward = data != null && data.isLastDeclaredBackward();
        boolean left = data != null && data.isLastDeclaredLeft();
        boolean right = data != null && data.isLastDeclaredRight();
        boolean known = data != null && data.hasDeclaredInput();
        if (!known && player != null) {
            try {
                Input in = player.getCurrentInput();
                if (in != null) {
                    forward = in.isForward(); backward = in.isBackward();
                    left = in.isLeft(); right = in.isRight(); known = true;
                }
            }
            catch (NoSuchMethodError | NoClassDefFoundError ignored) {}
            catch (RuntimeException ignored) { }
        }
        return new boolean[]{ forward, backward, left, right, known };
    }

    /* ── Slippery / combat check ───────────────────────────── */
    static boolean isSlipperyOrRecentCombat(Player player) {
        if (player == null) return false;
        try {
            Location loc = player.getLocation().clone();
            Block below = loc.subtract(0, 0.25, 0).getBlock();
            Material mat = below.getType();
            String name = mat.name();
            if (name.contains(labels[5])
                || mat == Material.SLIME_BLOCK
                || mat == Material.HONEY_BLOCK || mat == Material.SOUL_SAND
                || mat == Material.SOUL_SOIL) return true;
        }
        catch (RuntimeException ignored) { }
        return false;
    }

    /* ── Recent yaw turn ───────────────────────────────────── */
    static boolean isRecentYawTurn(PlayerData data) {
        return isRecentYawTurn(data, 35.0);
    }
    static boolean isRecentYawTurn(PlayerData data, double threshold) {
        if (data == null) return false;
        List<Float> recent = data.getRecentYawDeltas(4);
        if (recent == null || recent.isEmpty()) return false;
        for (Float yawDelta : recent) {
            if (yawDelta != null && Math.abs(yawDelta) >= threshold) return true;
        }
        return false;
    }

    /* ── Jump / collision exemption ────────────────────────── */
    static boolean isJumpOrCollisionExempt(PlayerData data) {
        if (data == null) return false;
        if (data.getAirTicks() > 0 && data.getAirTicks() <= JUMP_EXEMPT_AIR_TICKS) return true;
        if (data.getGroundTicks() > 0 && data.getGroundTicks() <= 2) return true;
        if (data.getJumpTicks() > 0 && data.getJumpTicks() < 8) return true;
        return data.hasPacketHorizontalCollision();
    }

    /* ── Omni-key signature ────────────────────────────────── */
    static boolean isOmniKeySignature(boolean forwardHeld, boolean backward,
                                      boolean left, boolean right,
                                      boolean keysKnown) {
        if (!keysKnown) return false;
        if (!forwardHeld && (backward || left || right)) return true;
        return false;
    }

    /* ── Evaluate Omni ─────────────────────────────────────── */
    static String evaluateOmni(double forwardDot, double rightDot,
                               double dh, boolean forwardHeld,
                               boolean backward, boolean left,
                               boolean right, boolean keysKnown) {
        return evaluateOmni(forwardDot, rightDot, dh,
                forwardHeld, backward, left, right, keysKnown, false);
    }
    static String evaluateOmni(double forwardDot, double rightDot,
                               double dh, boolean forwardHeld,
                               boolean backward, boolean left,
                               boolean right, boolean keysKnown,
                               boolean strongYawTurn) {
        if (dh < 0.24) return null;
        if (keysKnown && isOmniKeySignature(forwardHeld, backward, left, right, keysKnown)) {
            if (forwardDot < -0.35) return labels[3];
            if (Math.abs(forwardDot) < 0.28
                    && Math.abs(rightDot) > 0.82
                    && (left || right)) {
                if (strongYawTurn) return null;
                return labels[6];
            }
            if (forwardDot < 0.1 && (left || right || backward)) {
                if (strongYawTurn && Math.abs(rightDot) < 0.75) return null;
                return (Math.abs(rightDot) > 0.7)
                    ? labels[6] : labels[7];
            }
        }
        if (!forwardHeld && forwardDot < -0.55 && !strongYawTurn
                && dh >= 0.26) return labels[3];
        return null;
    }

    /* ── Classify Omni ─────────────────────────────────────── */
    static String classifyOmni(double forwardDot, double rightDot,
                               double dh) {
        if (dh < 0.24) return null;
        if (forwardDot < -0.45) return labels[3];
        if (Math.abs(forwardDot) < 0.18
                && Math.abs(rightDot) > 0.9) {
            return labels[6];
        }
        return null;
    }

    /* ── String decoder ────────────────────────────────────── */
    private static byte[] decodeBytes(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        int n = data.length;
        byte[] mask = new byte[16];
        int s = -1504796492;
        for (int i = 0; i < 16; i++) { s = s * 1103515245 + 12345; mask[i] = (byte)(s >>> 24); }
        for (int i = 0; i < n; i++) data[i] = (byte)(data[i] ^ mask[i % 16]);
        return data;
    }

}
