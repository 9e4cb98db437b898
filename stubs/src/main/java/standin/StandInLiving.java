// Stand-in for a living entity of the Paper server: health with MAX_HEALTH 20, damage through the damage
// events, potion effects that count down, fall damage, line-of-sight targeting. A plain mob when used alone.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class StandInLiving extends StandInEntity implements LivingEntity {
    private static final double EYE_HEIGHT = 1.62;

    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final AttributeInstance maxHealth = () -> 20;
    protected double health = 20;
    protected boolean dead;
    /** How often it died: damage whose event handlers killed it is not taken again by a respawned player. */
    protected int deaths;
    private Player killer;

    StandInLiving(StandInWorld world, String name, Location at) { super(world, name, at, 0.6, 1.8); }

    @Override public AttributeInstance getAttribute(Attribute attribute) { return attribute == Attribute.MAX_HEALTH ? maxHealth : null; }
    @Override public double getHealth() { return health; }
    @Override public boolean isDead() { return dead || super.isDead(); }
    /** The player whose damage event dealt the last death; null for any other death, such as health set to 0. */
    public Player getKiller() { return killer; }

    @Override
    public void setHealth(double value) {
        if (value < 0 || value > maxHealth.getValue()) {
            throw new IllegalArgumentException("Health must be between 0 and " + maxHealth.getValue() + ", but was " + value);
        }
        health = value;
        if (health <= 0 && !dead) {
            killer = null;
            die();
        }
    }

    @Override public void damage(double amount) { hurt(new EntityDamageEvent(this, DamageCause.CUSTOM, amount)); }
    @Override public void damage(double amount, Entity source) { hurt(new EntityDamageByEntityEvent(source, this, DamageCause.ENTITY_ATTACK, amount)); }

    /** Fires the damage event and, unless it is cancelled, takes its final damage; true if it was taken. */
    public boolean hurt(EntityDamageEvent event) {
        if (isDead()) return false;
        int livesBefore = deaths;
        world.server().callEvent(event);
        if (event.isCancelled() || isDead() || deaths != livesBefore) return false;
        health = Math.max(0, health - event.getFinalDamage());
        if (health <= 0) {
            killer = event instanceof EntityDamageByEntityEvent byEntity && byEntity.getDamager() instanceof Player p ? p : null;
            die();
        }
        return true;
    }

    /** A mob dies and is gone. */
    void die() {
        deaths++;
        dead = true;
        showDeath();
        world.removeEntity(this);
    }

    /** Writes the death, with the player who dealt it, to the server's output. */
    void showDeath() {
        world.server().show("[world] " + getName() + " died" + (getKiller() != null ? ", killed by " + getKiller().getName() : ""));
    }

    @Override public Location getEyeLocation() { return getLocation().add(0, EYE_HEIGHT, 0); }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        PotionEffect old = effects.get(effect.getType());
        if (old == null || effect.getAmplifier() > old.getAmplifier()
                || (effect.getAmplifier() == old.getAmplifier() && effect.getDuration() > old.getDuration())) {
            effects.put(effect.getType(), effect);
        }
        return true;
    }

    @Override public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
    @Override public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
    @Override public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }
    void clearEffects() { effects.clear(); }
    @Override public void setNoDamageTicks(int ticks) {}

    @Override
    public Entity getTargetEntity(int maxDistance) {
        Location eye = getEyeLocation();
        Vector dir = eye.getDirection();
        Entity best = null;
        double bestDistance = maxDistance;
        for (Entity e : world.getEntities()) {
            if (e == this || !(e instanceof StandInLiving living) || living.isDead()) continue;
            double t = living.rayHit(eye.getX(), eye.getY(), eye.getZ(), dir);
            if (t >= 0 && t <= bestDistance) {
                best = e;
                bestDistance = t;
            }
        }
        for (double t = 0; best != null && t < bestDistance; t += 0.1) {
            if (world.isSolid(eye.getX() + dir.getX() * t, eye.getY() + dir.getY() * t, eye.getZ() + dir.getZ() * t)) return null;
        }
        return best;
    }

    @Override
    double gravityPerTick() {
        return hasPotionEffect(PotionEffectType.SLOW_FALLING) && velocity.getY() <= 0 ? 0.01 : 0.08;
    }

    @Override
    void tick() {
        if (hasPotionEffect(PotionEffectType.SLOW_FALLING)) fallDistance = 0;
        super.tick();
        effects.replaceAll((type, e) -> new PotionEffect(type, e.getDuration() - 1, e.getAmplifier(), e.isAmbient(), e.hasParticles(), e.hasIcon()));
        effects.values().removeIf(e -> e.getDuration() <= 0);
    }

    /** Falls of more than 3 blocks hurt, one point a block past 3. */
    @Override
    void land(double fell) {
        if (fell > 3) hurt(new EntityDamageEvent(this, DamageCause.FALL, Math.ceil(fell - 3)));
    }
}
