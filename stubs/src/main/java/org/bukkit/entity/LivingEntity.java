// Stand-in for the Paper 1.21 API, written for the CustomArtifacts tests and console; not the real server.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.attribute.Attributable;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public interface LivingEntity extends Attributable, Damageable {
    Location getEyeLocation();
    boolean addPotionEffect(PotionEffect effect);
    PotionEffect getPotionEffect(PotionEffectType type);
    boolean hasPotionEffect(PotionEffectType type);
    Collection<PotionEffect> getActivePotionEffects();
    /** The stand-in has no damage immunity after a hit, so there are no such ticks to set. */
    void setNoDamageTicks(int ticks);
    /** The nearest entity whose box the line of sight crosses within maxDistance, or null. */
    Entity getTargetEntity(int maxDistance);
}
