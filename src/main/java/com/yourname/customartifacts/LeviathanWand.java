/*
 * Implements a Bukkit listener for a custom Heart of the Sea item. createItem builds the item with
 * a custom model data value, and isLeviathanWand recognizes items by that value alone. A repeating
 * task started by the constructor runs every tick for each player who carries the item anywhere in
 * the inventory. It orbits a small ItemDisplay around the player's head and, once a second, raises
 * a per-entity drowning counter for nearby living entities, dealing damage once the counter
 * reaches five. Event handlers cut a carrier's incoming damage by a quarter and turn clicks into
 * two abilities, whose expiry times live in per-player cooldown maps and whose lingering effects
 * run on short BukkitRunnable timers.
 */
package com.yourname.customartifacts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.EntityEffect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.BlockFace;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * Constructing an instance already starts its own tick task, and all state lives in per-instance
 * maps keyed by UUID. A second instance would run a second task with separate maps and displays.
 */
public class LeviathanWand implements Listener {

    /**
     * Supplies the isTrusted check, the two cooldown lengths, and the owner for every scheduled
     * task.
     */
    private final CustomArtifacts plugin;
    /**
     * Holds one orbiting display per player UUID. The tick task fills it while the item is
     * carried, and removeDisplay or cleanUp empties it, which is also when the display entities
     * leave the world.
     */
    private final Map<UUID, ItemDisplay> activeDisplays = new HashMap<>();
    /**
     * Stores expiry times as epoch milliseconds. A missing entry reads as 0 and so means ready.
     */
    private final Map<UUID, Long> maelstromCooldown = new HashMap<>();
    private final Map<UUID, Long> hauntingCooldown = new HashMap<>();
    /**
     * Keyed by any living entity's UUID, not only players. Values run from 1 to 6, and each
     * wielder in range adds one per pulse, so two wielders near the same entity raise it by two a
     * second.
     */
    private final Map<UUID, Integer> drowningIntensity = new HashMap<>();

    /**
     * Counts ticks since the task started. It drives the orbit and spin angles and the 2-tick and
     * 20-tick gates, and the Deep Haunting spiral also reads it.
     */
    private int ticks = 0;
    /**
     * The only mark isLeviathanWand checks, so any item stack carrying this model data value
     * counts as the wand whatever its material or name.
     */
    private static final int CUSTOM_MODEL_DATA = 104;

    private final Particle.DustOptions cyanDust = new Particle.DustOptions(Color.fromRGB(0, 190, 255), 1.3f);
    private final Particle.DustOptions deepBlueDust = new Particle.DustOptions(Color.fromRGB(0, 35, 120), 1.5f);

    /**
     * The tick task is scheduled here, so no separate start call exists.
     */
    public LeviathanWand(CustomArtifacts plugin) {
        this.plugin = plugin;
        startTasks();
    }

    /**
     * Forces true damage by setting health directly, bypassing standard damage modifiers.
     */
    private void applyTrueDamage(LivingEntity target, double amount, Player source) {
        // A null or dead target is skipped, so callers need no checks of their own.
        if (target == null || target.isDead()) return;
        // Clears invulnerability frames left by an earlier hit, so the damage calls below are not
        // ignored.
        target.setNoDamageTicks(0);
        double calculatedHealth = target.getHealth() - amount;
        // A lethal amount goes through a huge normal damage call, so the kill goes through the
        // usual damage and death path with the player as source. For example, 3 health minus 12
        // gives -9, which leads to damage(1000).
        if (calculatedHealth <= 0) {
            target.damage(1000.0, source);
        } else {
            // A non-lethal amount sets health directly, for example 20 - 12 = 8. The following
            // 0.001 hit then routes a damage event naming the source, but only that tiny part
            // passes through damage reduction.
            target.setHealth(Math.max(0.001, calculatedHealth));
            target.damage(0.001, source);
            target.playEffect(EntityEffect.HIT);
        }
    }

    /**
     * Returns a fresh stack on every call. If getItemMeta returns null, the bare Heart of the Sea
     * comes back without name, lore or model data, and isLeviathanWand will not recognize it.
     */
    public static ItemStack createItem() {
        ItemStack item = new ItemStack(Material.HEART_OF_THE_SEA);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§b§lLeviathan's Resolve");
            meta.setCustomModelData(CUSTOM_MODEL_DATA);

            // Lore describing the passives and both active abilities
            List<String> lore = new ArrayList<>();
            lore.add("§7A relic forged from the absolute floor of the abyssal trenches.");
            lore.add("");
            lore.add("§9§lPassive - Abyssal Fortitude");
            lore.add("§7The wielder is cloaked in the crushing pressure");
            lore.add("§7of the deep, granting increased defense");
            lore.add("§7and resistance. §8(25% Flat Damage Reduction)");
            lore.add("");
            lore.add("§9§lPassive - Drowning Presence");
            lore.add("§7The vast presence of the Leviathan fills");
            lore.add("§7enemies with terror. Remaining near the wielder");
            lore.add("§7for over 5 seconds causes enemies to choke,");
            // This matches the tick task. Intensity reaches 5 on the fifth one-second pulse, and
            // at the cap of 6 the damage is (6-4)*0.5 = 1.0 health, half a heart, per second.
            lore.add("§7dealing scaling drowning damage §c(Max 0.5❤/s)§7.");
            lore.add("");
            lore.add("§d§lActive - Oceanic Maelstrom §7(Right-Click)");
            lore.add("§7Unleashes a devastating wave of oceanic energy");
            lore.add("§7in a straight line, dealing a massive bursting strike");
            lore.add("§7and slightly pulling targets toward the wielder.");
            lore.add("§dCooldown scales with configuration values.");
            lore.add("");
            lore.add("§b§lActive - Deep Haunting §7(Left-Click)");
            lore.add("§7Teleport behind the target, unleashing a surge");
            lore.add("§7of abyssal energy that deals damage, applies blindness");
            lore.add("§7and darkness, and grants invisibility");
            lore.add("§7with a damage boost to yourself for a short time.");
            lore.add("§bCooldown scales with configuration values.");

            meta.setLore(lore);
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Null stacks and stacks without meta are rejected before the model data lookup.
     */
    private boolean isLeviathanWand(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        return meta.hasCustomModelData() && meta.getCustomModelData() == CUSTOM_MODEL_DATA;
    }

    /**
     * Runs every tick after a one-tick delay. The set below is rebuilt each tick but filled only
     * on 20-tick pulses, and the decay step reads it on that same tick.
     */
    private void startTasks() {
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            ticks++;
            Set<UUID> entitiesNearAnyWielder = new HashSet<>();

            for (Player player : Bukkit.getOnlinePlayers()) {
                UUID uuid = player.getUniqueId();

                if (hasItemInInventory(player)) {
                    ItemDisplay display = activeDisplays.get(uuid);
                    // Spawns a replacement when the stored display is missing, has been removed,
                    // or is no longer valid, so each carrier keeps exactly one entry.
                    if (display == null || !display.isValid() || display.isDead()) {
                        display = spawnDisplay(player);
                        activeDisplays.put(uuid, display);
                    }

                    Location headLoc = player.getEyeLocation().add(0, 0.3, 0);
                    // Advances 0.06 radians per tick at radius 0.55 above the eyes, giving a full
                    // circle roughly every 105 ticks, a little over five seconds.
                    double angle = ticks * 0.06;
                    double x = Math.sin(angle) * 0.55;
                    double z = Math.cos(angle) * 0.55;

                    Location displayTarget = headLoc.clone().add(x, 0, z);
                    display.teleport(displayTarget);

                    Transformation trans = display.getTransformation();
                    // Spins the model the opposite way about the Y axis. A one-tick interpolation
                    // smooths the jump between per-tick updates.
                    trans.getLeftRotation().set(new AxisAngle4f((float) (ticks * -0.07), 0, 1, 0));
                    display.setInterpolationDuration(1);
                    display.setInterpolationDelay(0);
                    display.setTransformation(trans);

                    // Trail particles appear only on even ticks, which halves their count.
                    if (ticks % 2 == 0) {
                        display.getWorld().spawnParticle(Particle.BUBBLE, display.getLocation(), 1, 0, 0, 0, 0.01);
                        display.getWorld().spawnParticle(Particle.DUST, display.getLocation(), 1, 0, 0, 0, 0, cyanDust);
                    }

                    // --- Drowning Presence Logic (5 Seconds Grace Period) ---
                    if (ticks % 20 == 0) {
                        // The box reaches 6 blocks each way from the player. Entities for which
                        // plugin.isTrusted returns true for this player are skipped entirely, so
                        // they neither build intensity nor count as near.
                        for (Entity entity : player.getNearbyEntities(6, 6, 6)) {
                            if (entity instanceof LivingEntity livingEntity &&
                                    !entity.equals(player) &&
                                    !plugin.isTrusted(player.getUniqueId(), entity.getUniqueId())) {

                                entitiesNearAnyWielder.add(entity.getUniqueId());

                                // Adds one per pulse and caps at 6. Traced: pulses 1 to 4 give
                                // sounds only, pulse 5 deals 0.5, and pulse 6 and later deal 1.0
                                // each.
                                int intensity = drowningIntensity.getOrDefault(entity.getUniqueId(), 0) + 1;
                                if (intensity > 6) intensity = 6;
                                drowningIntensity.put(entity.getUniqueId(), intensity);

                                Location baseLoc = entity.getLocation();
                                // Draws a bubble helix from the feet up to about 1.8 blocks in
                                // 0.3-block steps, rotated by the tick counter. Splash particles
                                // are added once the entity is taking damage.
                                for (double yOffset = 0; yOffset <= 1.8; yOffset += 0.3) {
                                    double helixAngle = yOffset * 3.5 + (ticks * 0.2);
                                    double hX = Math.sin(helixAngle) * 0.45;
                                    double hZ = Math.cos(helixAngle) * 0.45;

                                    Location particleLoc = baseLoc.clone().add(hX, yOffset, hZ);
                                    baseLoc.getWorld().spawnParticle(Particle.BUBBLE, particleLoc, 1, 0, 0, 0, 0);
                                    if (intensity >= 5) {
                                        baseLoc.getWorld().spawnParticle(Particle.SPLASH, particleLoc, 2, 0.1, 0, 0.1, 0);
                                    }
                                }

                                if (intensity >= 5) {
                                    // Damage is (intensity - 4) * 0.5, so intensity 5 gives 0.5
                                    // and intensity 6 gives 1.0, applied through applyTrueDamage.
                                    double damagePayload = (intensity - 4) * 0.5;
                                    applyTrueDamage(livingEntity, damagePayload, player);
                                    if (entity instanceof Player targetPlayer) {
                                        targetPlayer.playSound(targetPlayer.getLocation(), Sound.ENTITY_PLAYER_HURT_DROWN, 0.6f, 0.8f);
                                    }
                                } else if (entity instanceof Player targetPlayer) {
                                    // Player targets below the damage threshold hear breathing
                                    // whose pitch rises with intensity, from 0.8 at 1 to 1.1 at 4.
                                    targetPlayer.playSound(targetPlayer.getLocation(), Sound.ENTITY_PLAYER_BREATH, 0.3f, 0.7f + (intensity * 0.1f));
                                }
                            }
                        }
                    }
                } else {
                    // Players without the item lose their display. This runs every tick and does
                    // nothing once the map entry is gone.
                    removeDisplay(player);
                }
            }

            // Entities not found near any wielder this pulse lose 2 intensity and are dropped at 0
            // or below. For example, 6 becomes 4, then 2, and the entry is removed on the third
            // pulse. Entities still near keep their value.
            if (ticks % 20 == 0) {
                drowningIntensity.entrySet().removeIf(entry -> {
                    if (!entitiesNearAnyWielder.contains(entry.getKey())) {
                        int lowered = entry.getValue() - 2;
                        if (lowered <= 0) return true;
                        entry.setValue(lowered);
                    }
                    return false;
                });
            }
        }, 1L, 1L);
    }

    /**
     * Applies to every damage cause whenever the item is anywhere in the inventory, so 8 damage
     * becomes 6. Damage that applyTrueDamage applies by setting health never reaches this handler.
     */
    @EventHandler
    public void onIncomingDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (hasItemInInventory(player)) {
            event.setDamage(event.getDamage() * 0.75);

            Location loc = player.getLocation().add(0, 1, 0);
            player.getWorld().spawnParticle(Particle.NAUTILUS, loc, 8, 0.3, 0.4, 0.3, 0.1);
            player.getWorld().spawnParticle(Particle.DUST, loc, 12, 0.4, 0.4, 0.4, 0, cyanDust);
            player.playSound(player.getLocation(), Sound.ITEM_ARMOR_EQUIP_NETHERITE, 0.6f, 0.5f);
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // One click can fire once per hand; the off-hand event would only meet the new cooldown.
        if (event.getHand() == EquipmentSlot.OFF_HAND) return;
        Player player = event.getPlayer();
        // Abilities need the item in either hand, unlike the passives, which only need it
        // somewhere in the inventory.
        if (!isHoldingItem(player)) return;
        long now = System.currentTimeMillis();

        // Right-Click: Oceanic Maelstrom
        if (event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            // Cancelling keeps the right-click from also doing its normal use or block
            // interaction. Cancelling happens even when the ability is on cooldown.
            event.setCancelled(true);
            long cooldown = maelstromCooldown.getOrDefault(player.getUniqueId(), 0L);

            if (now < cooldown) {
                // Whole seconds are truncated. For example, 90,500 ms left becomes 90 s and shows
                // as "1m 30s", and anything under a second shows "0m 0s".
                long secondsLeft = (cooldown - now) / 1000;
                player.sendMessage(String.format("§cOceanic Maelstrom is on cooldown for %dm %ds!", secondsLeft / 60, secondsLeft % 60));
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 1.2f);
                return;
            }
            // The value from getLeviathanCd1 is treated as seconds. The cooldown is stored before
            // the cast, so a cast that ends early still counts as used.
            maelstromCooldown.put(player.getUniqueId(), now + (plugin.getLeviathanCd1() * 1000L));
            executeOceanicMaelstrom(player);
        }

        // Left-Click: Deep Haunting
        if (event.getAction() == Action.LEFT_CLICK_AIR || event.getAction() == Action.LEFT_CLICK_BLOCK) {
            // The left-click event is not cancelled, unlike the right-click branch.
            long cooldown = hauntingCooldown.getOrDefault(player.getUniqueId(), 0L);

            if (now < cooldown) {
                long secondsLeft = (cooldown - now) / 1000;
                player.sendMessage(String.format("§cDeep Haunting is on cooldown for %dm %ds!", secondsLeft / 60, secondsLeft % 60));
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 1.2f);
                return;
            }

            // Target must be a living, untrusted entity within 12 blocks
            Entity target = player.getTargetEntity(12);
            if (!(target instanceof LivingEntity livingTarget) ||
                    plugin.isTrusted(player.getUniqueId(), target.getUniqueId())) {
                player.sendMessage("§cYou must aim at a valid enemy within 12 blocks to perform Deep Haunting!");
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 1.2f);
                return;
            }

            hauntingCooldown.put(player.getUniqueId(), now + (plugin.getLeviathanCd2() * 1000L));
            executeDeepHaunting(player, livingTarget);
        }
    }

    /**
     * Fixes the beam's path at cast time from the caster's eye and facing. A 24-tick runnable then
     * draws it every tick and applies hits every third tick.
     */
    private void executeOceanicMaelstrom(Player caster) {
        caster.sendMessage("§b§l§oThe seas awaken! Oceanic Maelstrom unleashed.");
        caster.playSound(caster.getLocation(), Sound.ENTITY_PLAYER_SPLASH_HIGH_SPEED, 1.4f, 0.2f);
        caster.playSound(caster.getLocation(), Sound.ITEM_TRIDENT_RIPTIDE_3, 1.2f, 0.5f);

        Vector direction = caster.getLocation().getDirection().normalize();
        Location startLoc = caster.getEyeLocation().subtract(0, 0.2, 0);

        // Builds a horizontal vector perpendicular to the look direction, for example (0,0,1) when
        // looking along +X. Its cross product with the direction gives the second axis across the
        // beam.
        Vector vectorRight = new Vector(-direction.getZ(), 0, direction.getX()).normalize();
        if (vectorRight.lengthSquared() == 0) {
            vectorRight = new Vector(1, 0, 0);
        }
        Vector vectorUp = direction.clone().crossProduct(vectorRight).normalize();

        List<Location> beamAnchorPoints = new ArrayList<>();
        // Places anchors every 0.4 blocks from 0.5 to 17.7 blocks out, 44 points in all. Both hit
        // checks and particles run per anchor.
        for (double d = 0.5; d <= 18; d += 0.4) {
            Location point = startLoc.clone().add(direction.clone().multiply(d));
            beamAnchorPoints.add(point);
        }

        final Vector finalVectorRight = vectorRight;
        // Shared by all pulses of this cast. Each entity takes the 12 damage and the strong pull
        // once, and later contacts only nudge it.
        Set<UUID> targetsHit = new HashSet<>();

        new BukkitRunnable() {
            int executionTicks = 0;

            @Override
            public void run() {
                // Stops the beam if the caster logs out or dies. Otherwise it ends after tick 24,
                // having hit on ticks 3, 6, and so on up to 24.
                if (!caster.isOnline() || caster.isDead()) {
                    cancel();
                    return;
                }

                executionTicks++;
                if (executionTicks > 24) {
                    cancel();
                    return;
                }

                if (executionTicks % 5 == 0 && !beamAnchorPoints.isEmpty()) {
                    // Plays the sound at the middle anchor, index 22 of 44.
                    Location midPoint = beamAnchorPoints.get(beamAnchorPoints.size() / 2);
                    midPoint.getWorld().playSound(midPoint, Sound.BLOCK_WATER_AMBIENT, 0.8f, 0.5f);
                }

                if (executionTicks % 3 == 0) {
                    for (Location corePoint : beamAnchorPoints) {
                        // Anchor boxes of 2.2 overlap heavily, so one entity is found by several
                        // anchors in the same pulse. The first anchor deals the hit, and each
                        // later one adds a small nudge.
                        for (Entity entity : corePoint.getWorld().getNearbyEntities(corePoint, 2.2, 2.2, 2.2)) {
                            if (entity instanceof LivingEntity living &&
                                    !entity.equals(caster) &&
                                    !plugin.isTrusted(caster.getUniqueId(), living.getUniqueId())) {

                                living.getWorld().spawnParticle(
                                        Particle.SPLASH,
                                        living.getEyeLocation(),
                                        3, 0.1, 0.1, 0.1, 0.05
                                );

                                if (!targetsHit.contains(living.getUniqueId())) {
                                    targetsHit.add(living.getUniqueId());
                                    applyTrueDamage(living, 12.0, caster);

                                    // Sets a horizontal pull toward the caster scaled to 0.48 with
                                    // a 0.10 lift. Within 0.1 block horizontally, the offset is
                                    // left unscaled before the lift.
                                    Vector pullToCaster = caster.getLocation().toVector().subtract(living.getLocation().toVector());
                                    pullToCaster.setY(0);
                                    if (pullToCaster.lengthSquared() > 0.01) {
                                        pullToCaster.normalize().multiply(0.48);
                                    }
                                    pullToCaster.setY(0.10);
                                    living.setVelocity(pullToCaster);
                                } else {
                                    // Adds a 0.15 horizontal pull toward this anchor on top of the
                                    // current velocity. These pulls build up across overlapping
                                    // anchors and pulses and hold entities along the beam.
                                    Vector pullVector = corePoint.toVector().subtract(living.getLocation().toVector());
                                    pullVector.setY(0);
                                    if (pullVector.lengthSquared() > 0.01) {
                                        pullVector.normalize().multiply(0.15);
                                    }
                                    living.setVelocity(living.getVelocity().add(pullVector));
                                }
                            }
                        }
                    }
                }

                int localIndex = 0;
                for (Location corePoint : beamAnchorPoints) {
                    localIndex++;
                    // Phase advances 0.4 radians per anchor and per tick. The radius grows 0.02
                    // per anchor, from 1.42 at the first to 2.28 at the 44th, and the negated
                    // offsets put the two strands on opposite sides.
                    double waveFactor = (localIndex * 0.4) + (executionTicks * 0.4);
                    double radius = 1.4 + (localIndex * 0.02);

                    double cosVal = Math.cos(waveFactor) * radius;
                    double sinVal = Math.sin(waveFactor) * radius;

                    Vector offsetA = finalVectorRight.clone().multiply(sinVal).add(vectorUp.clone().multiply(cosVal));
                    Vector offsetB = finalVectorRight.clone().multiply(-sinVal).add(vectorUp.clone().multiply(-cosVal));

                    Location strandA = corePoint.clone().add(offsetA);
                    Location strandB = corePoint.clone().add(offsetB);

                    corePoint.getWorld().spawnParticle(Particle.DUST, strandA, 1, 0.05, 0.05, 0.05, 0, cyanDust);
                    corePoint.getWorld().spawnParticle(Particle.FALLING_WATER, strandA, 1, 0, 0, 0, 0.01);
                    corePoint.getWorld().spawnParticle(Particle.GLOW, strandB, 1, 0.02, 0.02, 0.02, 0);
                    corePoint.getWorld().spawnParticle(Particle.BUBBLE_POP, strandB, 1, 0, 0, 0, 0);

                    // Every third anchor adds underwater particles, and every second anchor adds
                    // particles on the core line.
                    if (localIndex % 3 == 0) {
                        corePoint.getWorld().spawnParticle(Particle.UNDERWATER, strandA, 1, 0, 0, 0, 0.01);
                    }
                    if (localIndex % 2 == 0) {
                        corePoint.getWorld().spawnParticle(Particle.FALLING_WATER, corePoint, 2, 0.1, 0.1, 0.1, 0.02);
                        corePoint.getWorld().spawnParticle(Particle.DUST, corePoint, 2, 0.1, 0.1, 0.1, 0, deepBlueDust);
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void executeDeepHaunting(Player caster, LivingEntity target) {
        caster.sendMessage("§3§l§oYou dissolve into the abyssal shadows...");

        // Both locations are copied before the teleport. The spiral then stays where the caster
        // stood, and the landing point is based on where the target was when the ability fired.
        Location originLoc = caster.getLocation().clone();
        Location targetLocationSnapshot = target.getLocation().clone();

        // Lands 1.1 blocks opposite the target's facing. Because getDirection includes pitch, a
        // target looking down raises the landing point and one looking up lowers it.
        Vector backDirection = targetLocationSnapshot.getDirection().normalize().multiply(-1.1);
        Location landingSpot = targetLocationSnapshot.clone().add(backDirection);

        // Gives the caster the target's facing, so the caster looks at the target's back.
        landingSpot.setDirection(targetLocationSnapshot.getDirection());

        // Clipping check safety wrapper
        if (landingSpot.getBlock().getType().isSolid() || landingSpot.getBlock().getRelative(BlockFace.UP).getType().isSolid()) {
            // multiply changes backDirection itself, so the retry offset is 1.1 * 0.3 = 0.33
            // blocks. If that block is still solid, only the height is set, to 0.2 above the
            // target's feet.
            landingSpot = targetLocationSnapshot.clone().add(backDirection.multiply(0.3));
            if (landingSpot.getBlock().getType().isSolid()) {
                landingSpot.setY(targetLocationSnapshot.getY() + 0.2);
            }
        }

        final Location finalizedLanding = landingSpot.clone();
        // Teleports first, so the damage and effects below come after the caster has moved.
        caster.teleport(finalizedLanding);

        // Deals 10 damage. Blindness and darkness last 80 ticks, invisibility lasts 60 ticks, and
        // amplifier 1 gives Strength II for 80 ticks.
        applyTrueDamage(target, 10.0, caster);
        target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 80, 0));
        target.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 80, 0));
        caster.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 60, 0));
        caster.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 80, 1));

        originLoc.getWorld().playSound(originLoc, Sound.ENTITY_SQUID_SQUIRT, 1.2f, 0.3f);
        originLoc.getWorld().playSound(originLoc, Sound.BLOCK_RESPAWN_ANCHOR_DEPLETE, 1.0f, 0.6f);
        finalizedLanding.getWorld().playSound(finalizedLanding, Sound.ENTITY_SQUID_DEATH, 1.1f, 0.2f);
        finalizedLanding.getWorld().playSound(finalizedLanding, Sound.ITEM_TRIDENT_THUNDER, 0.8f, 1.4f);

        new BukkitRunnable() {
            int elapsedTicks = 0;

            @Override
            public void run() {
                // Unlike the Maelstrom runnable, this one stops only when the caster goes offline,
                // not on death.
                if (!caster.isOnline()) { cancel(); return; }
                elapsedTicks++;

                // 1. Spiraling abyssal smoke from caster origin (First 1.5 seconds)
                if (elapsedTicks <= 30) {
                    // The radius shrinks linearly from 1.3 to 0 over 30 ticks, for example 0.65 at
                    // tick 15. The angle uses the shared ticks field, and four points sit 90
                    // degrees apart.
                    double progressScale = (30 - elapsedTicks) / 30.0;
                    double dynamicRadius = 1.3 * progressScale;

                    for (int i = 0; i < 4; i++) {
                        double angle = (ticks * 0.15) + (i * Math.PI / 2.0);
                        double x = Math.sin(angle) * dynamicRadius;
                        double z = Math.cos(angle) * dynamicRadius;

                        Location spinPoint = originLoc.clone().add(x, 0.5 + (Math.sin(elapsedTicks * 0.2) * 0.3), z);
                        originLoc.getWorld().spawnParticle(Particle.BUBBLE, spinPoint, 1, 0, 0, 0, 0.02);
                        originLoc.getWorld().spawnParticle(Particle.DUST, spinPoint, 1, 0, 0, 0, 0, deepBlueDust);
                    }
                }

                // 2. Swirling waters on landing floor (First 2.5 seconds)
                if (elapsedTicks <= 50) {
                    Location floorPoint = finalizedLanding.clone().add(0, 0.1, 0);
                    double swirlAngle = elapsedTicks * 0.3;
                    // The offsets pi and 2pi put two points on opposite sides at radii 0.6 and
                    // 1.2, and both turn 0.3 radians per tick.
                    for (int step = 1; step <= 2; step++) {
                        double currentRadius = step * 0.6;
                        double x = Math.sin(swirlAngle + (step * Math.PI)) * currentRadius;
                        double z = Math.cos(swirlAngle + (step * Math.PI)) * currentRadius;

                        Location particlePoint = floorPoint.clone().add(x, 0, z);
                        floorPoint.getWorld().spawnParticle(Particle.BUBBLE, particlePoint, 1, 0, 0.02, 0, 0.01);
                        floorPoint.getWorld().spawnParticle(Particle.DUST, particlePoint, 1, 0, 0, 0, 0, cyanDust);
                    }

                    if (elapsedTicks % 3 == 0) {
                        // Every third tick draws a column 0 to 2.5 blocks high in half-block
                        // steps, widening from radius 0.35 to about 0.48 at the top.
                        for (double yH = 0; yH <= 2.5; yH += 0.5) {
                            double rOffset = 0.35 * (1.0 + yH * 0.15);
                            double angle = swirlAngle + yH;
                            Location geyserLoc = finalizedLanding.clone().add(
                                    Math.sin(angle) * rOffset,
                                    yH,
                                    Math.cos(angle) * rOffset
                            );
                            finalizedLanding.getWorld().spawnParticle(Particle.SPLASH, geyserLoc, 2, 0.02, 0.02, 0.02, 0.02);
                            finalizedLanding.getWorld().spawnParticle(Particle.BUBBLE, geyserLoc, 1, 0.0, 0.05, 0.0, 0.01);
                        }
                    }
                }

                // 3. Target tracking effect (First 2 seconds)
                if (elapsedTicks <= 40 && target.isValid() && !target.isDead()) {
                    Location targetCurrentLoc = target.getLocation();
                    Location eyeHeightLoc = target.getEyeLocation();

                    if (elapsedTicks % 2 == 0) {
                        targetCurrentLoc.getWorld().spawnParticle(Particle.SPLASH, eyeHeightLoc, 3, 0.2, 0.2, 0.2, 0.05);
                        targetCurrentLoc.getWorld().spawnParticle(Particle.GLOW, eyeHeightLoc, 2, 0.3, 0.3, 0.3, 0.01);
                    }

                    double targetOrbitalAngle = elapsedTicks * 0.25;
                    double orbitX = Math.sin(targetOrbitalAngle) * 0.85;
                    double orbitZ = Math.cos(targetOrbitalAngle) * 0.85;

                    Location orbitLoc = targetCurrentLoc.clone().add(orbitX, 0.9, orbitZ);
                    targetCurrentLoc.getWorld().spawnParticle(Particle.DUST, orbitLoc, 2, 0.02, 0.02, 0.02, 0, deepBlueDust);
                    targetCurrentLoc.getWorld().spawnParticle(Particle.NAUTILUS, orbitLoc, 1, 0, 0, 0, 0);
                }

                // Cancels after tick 50, the longest of the three effect windows.
                if (elapsedTicks > 50) cancel();
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Spawns the display at eye level with a glinting copy of the item at one-fifth scale. The
     * tick task moves it into orbit right after this call.
     */
    private ItemDisplay spawnDisplay(Player player) {
        // Gravity is off and the entity is invulnerable, so only the per-tick teleports move it
        // and only removeDisplay or cleanUp remove it.
        ItemDisplay display = player.getWorld().spawn(player.getEyeLocation(), ItemDisplay.class);
        ItemStack displayItem = new ItemStack(Material.HEART_OF_THE_SEA);
        ItemMeta meta = displayItem.getItemMeta();
        if (meta != null) {
            meta.setCustomModelData(CUSTOM_MODEL_DATA);
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            displayItem.setItemMeta(meta);
        }
        display.setItemStack(displayItem);
        display.setGravity(false);
        display.setInvulnerable(true);
        Transformation t = display.getTransformation();
        t.getScale().set(new Vector3f(0.2f, 0.2f, 0.2f));
        display.setTransformation(t);
        return display;
    }

    private boolean hasItemInInventory(Player player) {
        // Scans every inventory slot. The tick task calls this per player each tick, and the
        // damage handler calls it per damage event.
        for (ItemStack item : player.getInventory().getContents()) {
            if (isLeviathanWand(item)) return true;
        }
        return false;
    }

    private boolean isHoldingItem(Player player) {
        return isLeviathanWand(player.getInventory().getItemInMainHand()) ||
                isLeviathanWand(player.getInventory().getItemInOffHand());
    }

    private void removeDisplay(Player player) {
        // Removing from the map before removing the entity means a missing entry is harmless, so
        // repeated calls do nothing.
        ItemDisplay display = activeDisplays.remove(player.getUniqueId());
        if (display != null) display.remove();
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        UUID uuid = e.getPlayer().getUniqueId();
        // Drops the display and the player's own drowning entry, so a rejoining player starts
        // again at zero intensity.
        removeDisplay(e.getPlayer());
        drowningIntensity.remove(uuid);
        // Cooldowns stay, so a player who rejoins still waits them out.
    }

    /**
     * Deleting the entries makes both abilities ready at once for that UUID, because getOrDefault
     * then returns 0.
     */
    public void clearCooldowns(UUID uuid) {
        maelstromCooldown.remove(uuid);
        hauntingCooldown.remove(uuid);
    }

    /**
     * Removes every orbiting display from the world and empties all four maps.
     */
    public void cleanUp() {
        activeDisplays.values().forEach(Entity::remove);
        activeDisplays.clear();
        drowningIntensity.clear();
        maelstromCooldown.clear();
        hauntingCooldown.clear();
    }
}
