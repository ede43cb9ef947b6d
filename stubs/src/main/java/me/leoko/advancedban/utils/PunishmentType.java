// Stand-in for the AdvancedBan API (stubs/): only the members this project calls.
package me.leoko.advancedban.utils;

/** Kinds of punishment; the TEMP_ ones end at a set time. */
public enum PunishmentType {
    BAN, TEMP_BAN, MUTE, TEMP_MUTE, WARNING, TEMP_WARNING;

    /** The kind without its time limit, e.g. BAN for TEMP_BAN. */
    public PunishmentType getBasic() {
        return switch (this) {
            case TEMP_BAN -> BAN;
            case TEMP_MUTE -> MUTE;
            case TEMP_WARNING -> WARNING;
            default -> this;
        };
    }
}
