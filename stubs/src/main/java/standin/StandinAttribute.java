// Stand-in server (stubs/): one attribute of one living entity.
package standin;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * A base value with the modifiers the game applies to it: sprinting (+30%), speed (+20% a level) and slowness
 * (-15% a level) on movement speed; haste (+10% a level) and mining fatigue (-10% a level) on attack speed. Each
 * modifier multiplies the total, as the game's multiply-total modifiers do.
 */
final class StandinAttribute implements AttributeInstance {
    private final StandinLiving owner;
    private final Attribute attribute;
    private final double base;

    StandinAttribute(StandinLiving owner, Attribute attribute, double base) {
        this.owner = owner;
        this.attribute = attribute;
        this.base = base;
    }

    @Override
    public double getValue() {
        double v = base;
        if (attribute == Attribute.MOVEMENT_SPEED) {
            if (owner instanceof Player && ((Player) owner).isSprinting()) {
                v *= 1.3;
            }
            v *= 1 + 0.2 * levels(PotionEffectType.SPEED);
            v *= 1 - 0.15 * levels(PotionEffectType.SLOWNESS);
        } else if (attribute == Attribute.ATTACK_SPEED) {
            v *= 1 + 0.1 * levels(PotionEffectType.HASTE);
            v *= 1 - 0.1 * levels(PotionEffectType.MINING_FATIGUE);
        }
        return Math.max(0, v);
    }

    /** The effect's level (amplifier + 1), 0 without the effect. */
    private int levels(PotionEffectType type) {
        PotionEffect e = owner.getPotionEffect(type);
        return e == null ? 0 : e.getAmplifier() + 1;
    }

    @Override
    public String toString() {
        return attribute + "=" + getValue();
    }
}
