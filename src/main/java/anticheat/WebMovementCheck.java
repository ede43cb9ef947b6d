package anticheat;

import java.nio.charset.StandardCharsets;

public final class WebMovementCheck extends Check {
    private static final MovementEngine FLUID_WEB_CONTEXT;
    private static final CobwebModifier WEB;
    static double PLAYER_HALF_WIDTH;
    static double PLAYER_HEIGHT;
    static double WEAVING_HORIZONTAL_SCALE;
    static double WEAVING_VERTICAL_SCALE;
    static final int MAX_SWEPT_AXIS_SPAN = 8;
    private static final String SWEPT_SECTION_KEY;
    private static final String SWEPT_SUBSECTION_KEY;
    private static double ENTRY_WEB_REACH;
    private static double ENTRY_WEB_REACH_MARGIN;
    private static double ENTRY_FALL_LIMIT;
    private static double ENTRY_FALL_MARGIN;
    private static double ENTRY_SPEED_LIMIT;
    private static double ENTRY_SPEED_MARGIN;
    private static double ENTRY_ACCEL_LIMIT;
    private static double ENTRY_ACCEL_MARGIN;
    private static double SETTLED_REACH;
    private static double SETTLED_REACH_MARGIN;
    private static double SETTLED_SPEED_LIMIT;
    private static double SETTLED_SPEED_MARGIN;
    private static double SETTLED_FALL_LIMIT;
    private static double SETTLED_FALL_MARGIN;
    private static double SETTLED_ACCEL_LIMIT;
    private static double SETTLED_ACCEL_MARGIN;
    private static final int ENTRY_TICK_LIMIT = 10;
    private static double DIRECT_REACH_LIMIT;
    private static double DIRECT_REACH_MARGIN;
    private static final int SETTLED_HISTORY_SIZE = 24;
    private static double WEB_DRAG_LIMIT;
    private static double WEB_DRAG_MARGIN;
    private static double WEB_STRAFE_LIMIT;
    static final int SETTLED_WEB_TICKS = 3;
    static double ENTRY_INPUT_FLOOR_H;
    static double SETTLED_INPUT_FLOOR_H;
    static double SETTLED_HARD_CAP;
    static double KEEP_WEB_STRAFE_MIN_H;
    static double ENTRY_JUMP_MAX_H;
    static double ENTRY_PARTIAL_DECAY;
    static double WEB_IMPULSE_SCALE;
    static double IMPULSE_WEB_MARGIN;
    static final int IMPULSE_ACK_WINDOW_TICKS = 3;
    static final long IMPULSE_BASE_AGE_MS = 350L;
    static final long IMPULSE_MAX_AGE_MS = 3000L;
    static final long WEB_CHANGE_GRACE_MS = 150L;
    private static final String DIRECT_SECTION_KEY;
    static final int DIRECT_ENTRY_GRACE_RUN = 2;
    static double DIRECT_MIN_FLAG_H;
    static double DIRECT_BASE_SPEED;
    static double DIRECT_SPRINT_FACTOR;
    static double DIRECT_SPEED_EFFECT_STEP;
    static double DIRECT_GROUND_ACCEL_FACTOR;
    static double DIRECT_JUMP_BOOST;
    static double DIRECT_CARRY_FRICTION;
    static double DIRECT_WEB_SCALE;
    static double DIRECT_MARGIN;
    private static final String VERTICAL_SECTION_KEY;
    static final int VERTICAL_SETTLED_TICKS = 3;
    static double WEB_Y_SCALE;
    static double WEAVING_WEB_Y_SCALE;
    static double WEB_REST_FALL_VELOCITY;
    static double WEB_CLIMB_VELOCITY;
    static double WEB_JUMP_VELOCITY;
    static double WEB_JUMP_BOOST_STEP;
    static double WEB_STEP_HEIGHT;
    static double WEB_STEP_MIN_H;
    static double VERTICAL_MARGIN;
    static double VERTICAL_MARGIN_BEDROCK;
    static double VERTICAL_MARGIN_UNCERTAINTY_SCALE;
    static double VERTICAL_MARGIN_UNCERTAINTY_CAP;
    static double VERTICAL_EXCESS_HIGH;
    static double VERTICAL_EXCESS_SEVERE;
    static double VERTICAL_ADD_MILD;
    static double VERTICAL_ADD_HIGH;
    static double VERTICAL_ADD_SEVERE;
    private static double AIR_REACH_LIMIT;
    private static double AIR_REACH_MARGIN;
    private static double AIR_SPEED_LIMIT;
    private static double AIR_SPEED_MARGIN;
    private static double AIR_FALL_LIMIT;
    private static final long WEB_STREAK_WINDOW_MS = 500L;
    private static final int SWEPT_STEP_LIMIT = 8;
    private static double AIR_FALL_MARGIN;
    private static double AIR_ACCEL_LIMIT;
    private static double AIR_ACCEL_MARGIN;
    // Bit flags.
    private static final int FLAG_GROUND_SEEN = 1;
    private static final int FLAG_WEB_SEEN = 2;
    private static final int FLAG_JUMP_SEEN = 4;
    private static final String AIR_SECTION_KEY;
    static final int AIR_MIN_EXACT_STREAK = 3;
    static final int AIR_MIN_RUN = 2;
    static double AIR_ACCEL_SPRINT;
    static double AIR_WEB_SCALE;
    static double AIR_MARGIN;
    private static double VERTICAL_REACH_LIMIT;
    private static double VERTICAL_REACH_MARGIN;
    private static double VERTICAL_SPEED_LIMIT;
    private static double VERTICAL_SPEED_MARGIN;
    private static final int SAMPLE_WINDOW_SIZE = 20;
    private MovementTrace trace;
    private int settledTicks;
    private int airTicks;
    private int streak;
    private int lastTick = Integer.MIN_VALUE;
    private double lastImpulseReach;

    // Encoded string table, decoded once at class load.
    private static final String[] LABELS = {new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""),
            StandardCharsets.UTF_8),
            new String(decode(""),
            StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8)};

    static {
        SWEPT_SECTION_KEY = new String(decode(""), StandardCharsets.UTF_8);
        SWEPT_SUBSECTION_KEY = new String(decode(""), StandardCharsets.UTF_8);
        DIRECT_SECTION_KEY = new String(decode(""), StandardCharsets.UTF_8);
        VERTICAL_SECTION_KEY = new String(decode(""), StandardCharsets.UTF_8);
        AIR_SECTION_KEY = new String(decode(""), StandardCharsets.UTF_8);
        FLUID_WEB_CONTEXT = MovementEngine.createWithFluidAndWeb(true);
        WEB = new CobwebModifier();
    }

    public WebMovementCheck(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        int i = (int) System.nanoTime();
        if (((i ^ i >>> 6) & 1) != 0) {
            int i1 = 0x5e ^ 0xd;
            int i2 = 9 * 9 - 81;
        } else {
            int i1 = 38 % 4 - 2;
        }
        int i1 = 34 << 2;
        return LABELS[0];
    }

    @Override
    public String category() {
        return LABELS[1];
    }

    @Override
    public Evidence evidence() {
        int i = (int) System.nanoTime();
        if (((i ^ i >>> 16) & 1) != 0) {
            int i1 = 40 * 40 - 1600;
        } else {
            int i1 = 45 % 4 - 1;
        }
        return Evidence.HARD;
    }

    @Override
    public Tier tier() {
        return Tier.SIMULATION;
    }

    @Override
    public boolean experimental() {
        return false;
    }
}
