// Stand-in for the Paper 1.21 API, written for the CustomArtifacts tests and console; not the real server.
package org.bukkit.potion;

/**
 * Has only eleven effect types, named by lower-case keys; Bukkit has every game effect, and its
 * getName gives older upper-case names.
 */
public abstract class PotionEffectType {
    public static final PotionEffectType SPEED = of("speed");
    public static final PotionEffectType SLOWNESS = of("slowness");
    public static final PotionEffectType MINING_FATIGUE = of("mining_fatigue");
    public static final PotionEffectType STRENGTH = of("strength");
    public static final PotionEffectType REGENERATION = of("regeneration");
    public static final PotionEffectType INVISIBILITY = of("invisibility");
    public static final PotionEffectType BLINDNESS = of("blindness");
    public static final PotionEffectType WEAKNESS = of("weakness");
    public static final PotionEffectType HEALTH_BOOST = of("health_boost");
    public static final PotionEffectType SLOW_FALLING = of("slow_falling");
    public static final PotionEffectType DARKNESS = of("darkness");

    private final String name;

    protected PotionEffectType(String name) { this.name = name; }

    private static PotionEffectType of(String name) { return new PotionEffectType(name) {}; }

    public String getName() { return name; }

    @Override
    public String toString() { return name; }
}
