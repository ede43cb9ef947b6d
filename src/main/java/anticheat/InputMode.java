package anticheat;

import java.util.Locale;

/**
 * Input device of a Bedrock player, as Geyser or Floodgate report it ({@link ClientPlatformDetector}).
 */
public enum InputMode {
    KEYBOARD_MOUSE,
    TOUCH,
    CONTROLLER,
    UNKNOWN;

    private final String tag = name().toLowerCase(Locale.ROOT);

    /** Short name for alert details, the lower-case constant name. */
    public String tag() {
        return tag;
    }

    /**
     * The mode named by a constant name or a {@link #tag()}, in any case and with surrounding
     * blanks; UNKNOWN for null or any other text.
     */
    public static InputMode parse(String value) {
        if (value == null) return UNKNOWN;
        String s = value.trim().toLowerCase(Locale.ROOT);
        for (InputMode mode : values()) {
            if (mode.tag.equals(s)) return mode;
        }
        return UNKNOWN;
    }
}
