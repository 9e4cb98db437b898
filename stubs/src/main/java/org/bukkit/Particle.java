// Stand-in for the Paper 1.21 API, written for the CustomArtifacts tests and console; not the real server.
package org.bukkit;

/** The particles the plug-in spawns; the stand-in has no renderer, so they are only names. */
public enum Particle {
    BLOCK, BUBBLE, BUBBLE_POP, CAMPFIRE_COSY_SMOKE, CHERRY_LEAVES, CLOUD, CRIMSON_SPORE, CRIT, DAMAGE_INDICATOR,
    DRAGON_BREATH, DUST, ENCHANT, ENCHANTED_HIT, EXPLOSION, EXPLOSION_EMITTER, FALLING_WATER, FLAME, FLASH, GLOW,
    GUST_EMITTER_LARGE, HAPPY_VILLAGER, HEART, INSTANT_EFFECT, LARGE_SMOKE, LAVA, NAUTILUS, PORTAL, REVERSE_PORTAL,
    SMALL_FLAME, SMOKE, SONIC_BOOM, SOUL_FIRE_FLAME, SPLASH, SQUID_INK, SWEEP_ATTACK, TOTEM_OF_UNDYING,
    TRIAL_SPAWNER_DETECTION, TRIAL_SPAWNER_DETECTION_OMINOUS, UNDERWATER, WAX_OFF, WITCH;

    /** The colour and size of DUST; the stand-in draws no particles, so it keeps neither. */
    public static class DustOptions {
        public DustOptions(Color color, float size) {}
    }
}
