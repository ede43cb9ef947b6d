// Stand-in for the AdvancedBan API (stubs/): only the members this project calls.
package me.leoko.advancedban.manager;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import me.leoko.advancedban.utils.Punishment;
import me.leoko.advancedban.utils.PunishmentType;

/**
 * Keeps the punishments in memory and answers who is banned, muted or warned. Player ids are
 * compared without dashes and case, so both UUID spellings match.
 */
public final class PunishmentManager {
    private static final PunishmentManager INSTANCE = new PunishmentManager();

    private final List<Punishment> punishments = new CopyOnWriteArrayList<>();

    private PunishmentManager() {
    }

    public static PunishmentManager get() {
        return INSTANCE;
    }

    /** Records a punishment; called by {@link Punishment#create}. */
    public void addPunishment(Punishment punishment) {
        punishments.add(punishment);
    }

    /** True when the player has a ban that has not expired. */
    public boolean isBanned(String uuid) {
        return getBan(uuid) != null;
    }

    /** The player's latest ban that has not expired, or null. */
    public Punishment getBan(String uuid) {
        return latest(uuid, PunishmentType.BAN);
    }

    /** True when the player has a mute that has not expired. */
    public boolean isMuted(String uuid) {
        return latest(uuid, PunishmentType.MUTE) != null;
    }

    /** The number of the player's warnings that have not expired. */
    public int getCurrentWarns(String uuid) {
        int count = 0;
        for (Punishment punishment : punishments) {
            if (matches(punishment, uuid, PunishmentType.WARNING)) {
                count++;
            }
        }
        return count;
    }

    private Punishment latest(String uuid, PunishmentType basic) {
        Punishment found = null;
        for (Punishment punishment : punishments) {
            if (matches(punishment, uuid, basic)) {
                found = punishment;
            }
        }
        return found;
    }

    private static boolean matches(Punishment punishment, String uuid, PunishmentType basic) {
        return punishment.getType().getBasic() == basic && !punishment.isExpired()
                && normalize(punishment.getUuid()).equals(normalize(uuid));
    }

    private static String normalize(String uuid) {
        return uuid == null ? "" : uuid.replace("-", "").toLowerCase(Locale.ROOT);
    }
}
