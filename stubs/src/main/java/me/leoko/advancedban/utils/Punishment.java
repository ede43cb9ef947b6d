// Stand-in for the AdvancedBan API (stubs/): only the members this project calls.
package me.leoko.advancedban.utils;

import me.leoko.advancedban.manager.PunishmentManager;

/** One punishment of a player, kept by the {@link PunishmentManager}. */
public class Punishment {
    private final String name;
    private final String uuid;
    private final String reason;
    private final String operator;
    private final PunishmentType type;
    private final long start;
    private final Long end;
    private final String calculation;
    private final boolean silent;

    private Punishment(String name, String uuid, String reason, String operator, PunishmentType type, long start,
            Long end, String calculation, boolean silent) {
        this.name = name;
        this.uuid = uuid;
        this.reason = reason;
        this.operator = operator;
        this.type = type;
        this.start = start;
        this.end = end;
        this.calculation = calculation;
        this.silent = silent;
    }

    /**
     * Punishes a player from now on and records it.
     *
     * @param end epoch milliseconds when it ends, or null for a permanent one
     * @param calculation the name of the time layout used, or null
     * @param silent true to punish without announcing it
     */
    public static void create(String name, String uuid, String reason, String operator, PunishmentType type, Long end,
            String calculation, boolean silent) {
        if (uuid == null || type == null) {
            throw new IllegalArgumentException("uuid and type are required");
        }
        PunishmentManager.get().addPunishment(new Punishment(name, uuid, reason, operator, type,
                System.currentTimeMillis(), end, calculation, silent));
    }

    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    public String getReason() {
        return reason;
    }

    public PunishmentType getType() {
        return type;
    }

    /** True once the end time of a limited punishment has passed. */
    public boolean isExpired() {
        return end != null && end <= System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return type + " " + name + " by " + operator + ": " + reason + (end == null ? "" : " until " + end)
                + (calculation == null ? "" : " (" + calculation + ")") + (silent ? " silent" : "") + " since " + start;
    }
}
