// Stand-in for the Paper 1.21 API, written for the CustomArtifacts tests and console; not the real server.
package org.bukkit.entity;

public interface Damageable extends Entity {
    double getHealth();
    /** Refuses a value outside 0..max health, as the real one does; 0 kills. */
    void setHealth(double health);
    /** Fires an EntityDamageEvent and takes its final damage unless it is cancelled. */
    void damage(double amount);
    /** Fires an EntityDamageByEntityEvent and takes its final damage unless it is cancelled. */
    void damage(double amount, Entity source);
}
