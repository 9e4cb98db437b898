/*
 * Implements a gravity artifact item, recognized anywhere by custom model data 102, with a passive
 * slow and two cooldown-gated abilities. The click handler checks and sets cooldown expiries.
 * Right-click then adds a timed zone to activeFields, and left-click puts an expiry into
 * activePulls. A repeating task started by the constructor reads that shared state each tick, in
 * order: it animates and expires fields and pulls entities toward their centers, runs each vortex
 * around its caster, then keeps a hovering display over every carrier and slows untrusted entities
 * near them. Item events tint dropped copies, and onQuit and cleanUp release spawned entities.
 */
package com.yourname.customartifacts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public class GravityCore implements Listener {

    private final CustomArtifacts plugin;
    /**
     * One hovering ItemDisplay per player who carries the item, keyed by player UUID. The tick
     * task creates or replaces entries, and removeDisplay deletes them together with the entity.
     */
    private final Map<UUID, ItemDisplay> activeDisplays = new HashMap<>();
    /**
     * Per player, a map from ability key ("crush" or "vortex") to the wall-clock millisecond at
     * which that ability becomes usable again.
     */
    private final Map<UUID, Map<String, Long>> cooldowns = new HashMap<>();
    /**
     * Caster UUID to the millisecond at which that caster's vortex stops. The tick task drops an
     * entry once it has expired or once its caster is no longer online.
     */
    private final Map<UUID, Long> activePulls = new HashMap<>();
    /**
     * Placed fields in creation order. The tick task removes each one once its expiration time has
     * passed.
     */
    private final List<GravityFieldZone> activeFields = new ArrayList<>();
    /**
     * Counts runs of the repeating task and is the shared clock for all animation phases. Modulo
     * checks on it throttle effects; for example, ticks % 4 == 0 draws field visuals on one run in
     * four.
     */
    private int ticks = 0;

    /**
     * A placed field: who created it (used for the trust check), its fixed center, the spinning
     * block display shown there, and the moment it ends.
     */
    private static class GravityFieldZone {
        final UUID creatorId;
        final Location center;
        final BlockDisplay anchorBlock;
        final long expirationTime;

        GravityFieldZone(UUID creatorId, Location center, BlockDisplay anchorBlock, long durationMs) {
            this.creatorId = creatorId;
            this.center = center;
            this.anchorBlock = anchorBlock;
            // Expiry is fixed at construction from the wall clock, so a zone made with 8000 ms
            // ends eight real seconds later however many ticks have run.
            this.expirationTime = System.currentTimeMillis() + durationMs;
        }
    }

    public GravityCore(CustomArtifacts plugin) {
        this.plugin = plugin;
        // Starts the per-tick task immediately, so the scheduler must accept tasks for this plugin
        // at construction time.
        startTasks();
    }

    /**
     * Turns seconds into lore text. 45 gives "45 Seconds", 60 gives "1 Minute" and 120 gives "2
     * Minutes". 90 gives "1m 30s", since 90 / 60 = 1 and 90 % 60 = 30.
     */
    private static String formatTime(int totalSeconds) {
        if (totalSeconds >= 60) {
            int minutes = totalSeconds / 60;
            int seconds = totalSeconds % 60;
            if (seconds == 0) return minutes + " Minute" + (minutes > 1 ? "s" : "");
            return minutes + "m " + seconds + "s";
        }
        return totalSeconds + " Seconds";
    }

    /**
     * Builds a fresh artifact stack. Custom model data 102 is the marker that isMatchingItem, both
     * glow handlers and spawnDisplay check, so a change here must be made in all of them. With a
     * null plugin the lore falls back to 50 and 60 seconds instead of the configured cooldowns.
     */
    public static ItemStack createItem(CustomArtifacts plugin) {
        ItemStack item = new ItemStack(Material.POPPED_CHORUS_FRUIT);
        ItemMeta meta = item.getItemMeta();

        meta.setDisplayName("§8§lGravity Core");
        meta.setCustomModelData(102);

        int cd1Raw = plugin != null ? plugin.getCoreCd1() : 50;
        int cd2Raw = plugin != null ? plugin.getCoreCd2() : 60;

        List<String> lore = new ArrayList<>();
        lore.add("§7Forged when a high energy particle beam violently");
        lore.add("§7collided with a pocket of raw dark matter,");
        lore.add("§7compressing the cosmic cataclysm into a tiny,");
        lore.add("§7hyper dense singularity.");
        lore.add("");
        lore.add("§8§lPassive: Heavy Presence");
        lore.add("§7Enemies within §e6 blocks§7 lose substantial speed.");
        lore.add("§8* §7This artifact functions directly from your inventory!");
        lore.add("");
        lore.add("§5§lAbility: Crush §7(Right-Click)");
        lore.add("§7Deploy a severe gravity well zone on your position:");
        lore.add("§8- §7Jumping & Knockback are completely disabled.");
        lore.add("§8- §7All trapped players are slowly pulled to the epicenter.");
        // The lore is plain text built at creation, so a stack keeps the cooldown figures that
        // were configured when it was made.
        lore.add("§dCooldown: " + formatTime(cd1Raw));
        lore.add("");
        lore.add("§d§lAbility: Vortex Pull §7(Left-Click)");
        lore.add("§7Unleash a local collapse focused directly on your body:");
        lore.add("§8- §7Slowly drags all nearby enemies straight into you.");
        lore.add("§8- §7Cripples targets with §5Weakness II §7& §8Mining Fatigue II§7.");
        lore.add("§dCooldown: " + formatTime(cd2Raw));

        meta.setLore(lore);
        meta.setEnchantmentGlintOverride(true);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Overload that uses the fallback cooldown figures, for callers with no plugin at hand.
     */
    public static ItemStack createItem() {
        return createItem(null);
    }

    /**
     * Schedules one lambda to run every tick, starting after one tick. It runs on the main server
     * thread, so it shares the maps and list with the event handlers without any locking and never
     * runs at the same time as them.
     */
    private void startTasks() {
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            ticks++;
            // One timestamp per run, so every expiry check in this pass compares against the same
            // instant.
            long now = System.currentTimeMillis();

            // --- 1. SPACETIME SINGULARITY FIELDS TICK LOGIC ---
            Iterator<GravityFieldZone> fieldIterator = activeFields.iterator();
            while (fieldIterator.hasNext()) {
                // The try sits inside the loop, so an exception in one field is logged and the
                // iterator moves on to the next field instead of ending the whole run.
                try {
                    GravityFieldZone field = fieldIterator.next();
                    Location fieldLoc = field.center;

                    // An expired field is torn down: its anchor entity is removed, a collapse
                    // sound and burst play, and the zone is taken out through the iterator, since
                    // removing from the list directly while looping would throw.
                    if (now >= field.expirationTime) {
                        if (field.anchorBlock != null && field.anchorBlock.isValid()) {
                            field.anchorBlock.remove();
                        }
                        fieldLoc.getWorld().playSound(fieldLoc, Sound.BLOCK_BEACON_DEACTIVATE, 1.4f, 0.5f);
                        safeSpawnParticle(fieldLoc, Particle.SONIC_BOOM, 1, 0, 0, 0, 0);
                        safeSpawnParticle(fieldLoc, Particle.GUST_EMITTER_LARGE, 2, 0.3, 0.3, 0.3, 0.05);
                        safeSpawnParticle(fieldLoc, Particle.DRAGON_BREATH, 15, 0.5, 0.5, 0.5, 0.1);

                        Particle.DustOptions collapseDust = new Particle.DustOptions(Color.fromRGB(50, 0, 90), 1.2f);
                        safeSpawnParticle(fieldLoc, Particle.DUST, 25, 0.8, 0.8, 0.8, 0.3, collapseDust);

                        fieldIterator.remove();
                        continue;
                    }

                    // High-tech Core spinning axial structure
                    if (field.anchorBlock != null && field.anchorBlock.isValid()) {
                        Transformation trans = field.anchorBlock.getTransformation();
                        // The angle grows by 0.25 rad per tick around the (1,1,1) diagonal. A
                        // one-tick interpolation smooths the step between successive transforms.
                        trans.getLeftRotation().set(new AxisAngle4f((float) (ticks * 0.25), 1f, 1f, 1f));
                        field.anchorBlock.setInterpolationDuration(1);
                        field.anchorBlock.setInterpolationDelay(0);
                        field.anchorBlock.setTransformation(trans);
                    }

                    // The drawn boundary is a 10 by 10 square centered on the field, 4 blocks
                    // tall, starting at the center's height. It is only visual; the physics below
                    // uses its own query box.
                    double minX = fieldLoc.getX() - 5;
                    double maxX = fieldLoc.getX() + 5;
                    double minZ = fieldLoc.getZ() - 5;
                    double maxZ = fieldLoc.getZ() + 5;
                    double minY = fieldLoc.getY();
                    double maxY = fieldLoc.getY() + 4;

                    // Draw the field visuals every 4 ticks
                    if (ticks % 4 == 0) {
                        // Inner Core Light Effects
                        safeSpawnParticle(fieldLoc.clone().add(0, 0.3, 0), Particle.SQUID_INK, 4, 0.15, 0.15, 0.15, 0.02);
                        safeSpawnParticle(fieldLoc.clone().add(0, 0.5, 0), Particle.REVERSE_PORTAL, 6, 0.1, 0.4, 0.1, 0.05);

                        // Animate high-tech center monolith core beam
                        for (double yOffset = 0; yOffset < 4; yOffset += 0.6) {
                            // yOffset takes 0, 0.6 and so on up to 3.6, seven points in all. Each
                            // point is a quarter block off the axis and phase-shifted by its
                            // height, so the column forms a twisting line.
                            double beamAngle = (ticks * 0.4) + yOffset;
                            double bx = Math.sin(beamAngle) * 0.25;
                            double bz = Math.cos(beamAngle) * 0.25;
                            safeSpawnParticle(fieldLoc.clone().add(bx, yOffset, bz), Particle.DUST, 1, 0, 0, 0, 0, new Particle.DustOptions(Color.fromRGB(147, 112, 219), 0.8f));
                        }

                        Particle.DustOptions wireframeDust = new Particle.DustOptions(Color.fromRGB(75, 0, 130), 0.9f);
                        Particle.DustOptions vortexDust = new Particle.DustOptions(Color.fromRGB(186, 85, 211), 1.0f);
                        Particle.DustOptions accretionDust = new Particle.DustOptions(Color.fromRGB(15, 0, 35), 1.2f);

                        // Draw spatial boundary square mesh
                        for (double h = minY; h <= maxY; h += 1.5) {
                            // h takes minY, +1.5 and +3.0 (4.5 passes maxY). x and z each take
                            // five values from -5 to +5 in steps of 2.5, so each layer has 20
                            // points, with the corners drawn twice.
                            for (double x = minX; x <= maxX; x += 2.5) {
                                safeSpawnParticle(new Location(fieldLoc.getWorld(), x, h, minZ), Particle.DUST, 1, 0, 0, 0, 0, wireframeDust);
                                safeSpawnParticle(new Location(fieldLoc.getWorld(), x, h, maxZ), Particle.DUST, 1, 0, 0, 0, 0, wireframeDust);
                            }
                            for (double z = minZ; z <= maxZ; z += 2.5) {
                                safeSpawnParticle(new Location(fieldLoc.getWorld(), minX, h, z), Particle.DUST, 1, 0, 0, 0, 0, wireframeDust);
                                safeSpawnParticle(new Location(fieldLoc.getWorld(), maxX, h, z), Particle.DUST, 1, 0, 0, 0, 0, wireframeDust);
                            }
                        }

                        // Draw rotating singularity accretion ring (10 nodes)
                        for (int j = 0; j < 10; j++) {
                            // Ten nodes 36 degrees apart (PI * 0.2) circle at a radius that
                            // breathes between 0.6 and 1.4 as sin(ticks * 0.08) swings from -1 to
                            // 1.
                            double diskAngle = (ticks * 0.25) + (j * (Math.PI * 0.2));
                            double diskRadius = 1.0 + (Math.sin(ticks * 0.08) * 0.4);
                            double dx = Math.sin(diskAngle) * diskRadius;
                            double dz = Math.cos(diskAngle) * diskRadius;

                            safeSpawnParticle(fieldLoc.clone().add(dx, 0.2, dz), Particle.DUST, 1, 0.02, 0, 0.02, 0, accretionDust);
                            safeSpawnParticle(fieldLoc.clone().add(dx, 0.2, dz), Particle.PORTAL, 1, 0, 0, 0, 0);
                        }

                        // Random particles inside the field drifting toward the center
                        for (int k = 0; k < 3; k++) {
                            // Start points fall 1.2 to 5.0 blocks out and 0 to 3.8 blocks up. The
                            // PORTAL spawn uses count 0, so its three offsets act as a direction:
                            // a vector of length 0.4 aimed at half a block above the center.
                            double angle = Math.random() * Math.PI * 2;
                            double radius = 1.2 + Math.random() * 3.8;
                            double heightOffset = Math.random() * 3.8;

                            Location particleStart = fieldLoc.clone().add(
                                    Math.sin(angle) * radius,
                                    heightOffset,
                                    Math.cos(angle) * radius
                            );

                            Vector dirToCenter = fieldLoc.clone().add(0, 0.5, 0).toVector().subtract(particleStart.toVector()).normalize().multiply(0.4);
                            safeSpawnParticle(particleStart, Particle.PORTAL, 0, dirToCenter.getX(), dirToCenter.getY(), dirToCenter.getZ(), 1.0);
                            safeSpawnParticle(particleStart, Particle.DUST, 1, 0.02, 0.02, 0.02, 0, vortexDust);
                        }
                    }

                    // Expanding ground pulse ring
                    if (ticks % 5 == 0) {
                        // This runs only when ticks is a multiple of 5, so ticks % 15 can only be
                        // 0, 5 or 10. That gives ring radii of 0, 1.75 and 3.5, cycling every 15
                        // ticks, with 12 points 30 degrees apart on each ring.
                        double pulseRadius = (ticks % 15) * 0.35;
                        for (int i = 0; i < 360; i += 30) {
                            double rad = Math.toRadians(i);
                            double x = Math.sin(rad) * pulseRadius;
                            double z = Math.cos(rad) * pulseRadius;
                            safeSpawnParticle(fieldLoc.clone().add(x, 0.15, z), Particle.WITCH, 1, 0, 0, 0, 0);
                        }
                        safeSpawnParticle(fieldLoc, Particle.ENCHANT, 6, 2.5, 1.8, 2.5, 0.1);
                    }

                    // Physics vortex calculations for entities
                    for (Entity e : fieldLoc.getWorld().getNearbyEntities(fieldLoc, 5.2, 4.2, 5.2)) {
                        // The query box reaches 5.2 blocks sideways and 4.2 blocks both above and
                        // below the center, a little wider than the drawn boundary. The creator is
                        // caught too unless plugin.isTrusted returns true for that pair.
                        if (e instanceof LivingEntity target) {
                            if (plugin.isTrusted(field.creatorId, target.getUniqueId())) continue;

                            // Push airborne targets back down
                            if (target.getLocation().getY() > fieldLoc.getY() + 0.1) {
                                // Adds a downward kick to anyone above the floor. When the pull
                                // below also fires, its setVelocity replaces this value, so the
                                // kick only stands for targets already within about 0.28 blocks of
                                // the center.
                                target.setVelocity(target.getVelocity().add(new Vector(0, -0.5, 0)));
                            }

                            Vector pullDir = fieldLoc.clone().add(0, 0.1, 0).toVector().subtract(target.getLocation().toVector());
                            double distanceSq = pullDir.lengthSquared();

                            // 0.08 squared is about 0.28 blocks. Beyond that, the target's
                            // velocity is replaced outright with a 0.26 step toward the center and
                            // a fixed -0.20 vertical; a target 3 blocks due east at the center's
                            // height gets about (-0.26, -0.20, 0). The vertical part of pullDir
                            // still counts in the normalization, so a target high above gets a
                            // smaller horizontal step.
                            if (distanceSq > 0.08) {
                                pullDir.normalize().multiply(0.26);
                                target.setVelocity(new Vector(pullDir.getX(), -0.20, pullDir.getZ()));
                            }
                        }
                    }

                } catch (Exception e) {
                    // Only the message is logged. A field that failed before its removal step
                    // stays in the list and is processed again on the next tick.
                    plugin.getLogger().warning("Handled field tick aberration safely: " + e.getMessage());
                }
            }

            // --- 2. VORTEX PULL LOGIC (LEFT-CLICK, CENTERED ON CASTER'S CHEST) ---
            Iterator<Map.Entry<UUID, Long>> pullIterator = activePulls.entrySet().iterator();
            // Each entry lasts until its expiry or until its caster is no longer online, whichever
            // comes first.
            while (pullIterator.hasNext()) {
                Map.Entry<UUID, Long> entry = pullIterator.next();
                UUID casterId = entry.getKey();
                long expireTime = entry.getValue();

                if (now >= expireTime) {
                    pullIterator.remove();
                    continue;
                }

                Player caster = Bukkit.getPlayer(casterId);
                if (caster == null || !caster.isOnline()) {
                    pullIterator.remove();
                    continue;
                }

                Location casterLoc = caster.getLocation();
                // The visual singularity sits one block above the feet, while the physical pull
                // below aims at the feet position, casterLoc.
                Location chestSingularity = casterLoc.clone().add(0, 1.0, 0);

                // Create beautiful singularity black hole whirling core at the user's chest
                if (ticks % 2 == 0) {
                    safeSpawnParticle(chestSingularity, Particle.SQUID_INK, 2, 0.15, 0.15, 0.15, 0.01);
                    safeSpawnParticle(chestSingularity, Particle.WITCH, 6, 0.25, 0.25, 0.25, 0.05);
                    safeSpawnParticle(chestSingularity, Particle.ENCHANT, 2, 0.3, 0.3, 0.3, 0.1);
                }

                // Spiraling particles shrinking in toward the caster
                for (int i = 0; i < 6; i++) {
                    double angle = (ticks * 0.22) + (i * (Math.PI / 3.0));
                    // Six particles sit 60 degrees apart and move inward at 0.35 blocks per tick,
                    // wrapping from 0 back to 8. For example, at ticks 20, particle 0 has 7 % 8 =
                    // 7, so its radius is 1. The clamp keeps the radius at least 0.2, and the
                    // height swings around chest level by up to a quarter of the radius.
                    double radius = 8.0 - (((ticks * 0.35) + i * 1.2) % 8.0);
                    if (radius < 0.2) radius = 0.2;

                    double x = Math.sin(angle) * radius;
                    double z = Math.cos(angle) * radius;
                    double y = 1.0 + (Math.sin(ticks * 0.1 + i) * (radius * 0.25));

                    Location pLoc = casterLoc.clone().add(x, y, z);
                    safeSpawnParticle(pLoc, Particle.REVERSE_PORTAL, 1, 0, 0, 0, 0.01);
                    safeSpawnParticle(pLoc, Particle.DUST, 2, 0.02, 0.02, 0.02, 0, new Particle.DustOptions(Color.fromRGB(110, 0, 230), 1.1f));
                }

                // Calculate implosive pulling of nearby entities
                for (Entity entity : caster.getNearbyEntities(8.5, 5.0, 8.5)) {
                    // The search reaches 8.5 blocks sideways and 5 blocks up and down from the
                    // caster. The equals check keeps the caster out of the pull.
                    if (entity instanceof LivingEntity target && !entity.equals(caster)) {
                        if (plugin.isTrusted(casterId, target.getUniqueId())) continue;

                        // Apply weakness and mining fatigue while pulled
                        target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 40, 1, false, true));
                        // Both effects last 40 ticks at amplifier 1 (level II) and are reapplied
                        // every tick. They therefore hold while the target stays in range and fade
                        // about two seconds after the vortex ends or the target leaves.
                        target.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, 40, 1, false, true));

                        Vector vectorToCaster = casterLoc.toVector().subtract(target.getLocation().toVector());
                        double distance = vectorToCaster.length();

                        // No pull is applied within 0.8 blocks. Beyond that, a 0.20 horizontal
                        // step toward the caster plus a 0.06 lift is added to the current
                        // velocity, and the sum is scaled by 0.85. Speed from earlier ticks
                        // therefore carries over but decays instead of adding up unchecked.
                        if (distance > 0.8) {
                            vectorToCaster.normalize();
                            Vector pullVelocity = new Vector(vectorToCaster.getX() * 0.20, 0.06, vectorToCaster.getZ() * 0.20);

                            Vector current = target.getVelocity();
                            target.setVelocity(current.add(pullVelocity).multiply(0.85));
                        }

                        // Draw the energy stream binding the target to the caster
                        if (ticks % 2 == 0) {
                            Location targetEye = target.getEyeLocation();
                            Vector streamDirection = chestSingularity.toVector().subtract(targetEye.toVector());
                            double streamDist = streamDirection.length();

                            if (streamDist > 1.0) {
                                streamDirection.normalize();
                                // Draw links between the trapped target and your chest
                                for (int node = 1; node <= 4; node++) {
                                    // The four nodes sit at 1/5 to 4/5 of the distance, capped at
                                    // 5 blocks. A target 10 blocks away gets nodes 1, 2, 3 and 4
                                    // blocks from its eye, and a target 2.5 blocks away gets one
                                    // every half block.
                                    double offsetDist = (node / 5.0) * Math.min(streamDist, 5.0);
                                    Location nodeLoc = targetEye.clone().add(streamDirection.clone().multiply(offsetDist));
                                    safeSpawnParticle(nodeLoc, Particle.REVERSE_PORTAL, 1, 0, 0, 0, 0);
                                    safeSpawnParticle(nodeLoc, Particle.DUST, 2, 0.01, 0.01, 0.01, 0, new Particle.DustOptions(Color.fromRGB(180, 10, 255), 1.0f));
                                }
                            }
                            safeSpawnParticle(targetEye, Particle.PORTAL, 2, 0.15, 0.15, 0.15, 0.02);
                            safeSpawnParticle(target.getLocation().add(0, 0.5, 0), Particle.WITCH, 2, 0.2, 0.2, 0.2, 0);
                        }
                    }
                }
            }

            // --- 3. OVERHEAD HOVERING ITEM DISPLAY AND HELIX ---
            for (Player player : Bukkit.getOnlinePlayers()) {
                // Every online player is checked each tick. Carrying the item anywhere in the
                // inventory keeps the display and the passive active; once the item is gone, the
                // display is removed on the next run.
                try {
                    UUID uuid = player.getUniqueId();
                    if (hasItemInInventory(player)) {
                        ItemDisplay display = activeDisplays.get(uuid);
                        // A display that was removed or has died is replaced, so the map never
                        // holds a stale entity for a carrier.
                        if (display == null || !display.isValid() || display.isDead()) {
                            display = spawnDisplay(player);
                            activeDisplays.put(uuid, display);
                        }

                        Location headLoc = player.getEyeLocation().add(0, 0.6, 0);
                        // The display hovers 0.6 above the eyes, bobs by up to 0.12 and copies the
                        // player's yaw. Teleporting it every tick keeps it following the player.
                        Location targetFollow = headLoc.clone().add(0, Math.sin(ticks * 0.08) * 0.12, 0);
                        targetFollow.setYaw(player.getLocation().getYaw());
                        display.teleport(targetFollow);

                        Transformation t = display.getTransformation();
                        // Scale and spin are reapplied each tick. The spin angle grows by 0.06 rad
                        // per tick around the vertical axis.
                        t.getScale().set(new Vector3f(0.35f, 0.35f, 0.35f));
                        t.getLeftRotation().set(new AxisAngle4f((float) (ticks * 0.06), 0f, 1f, 0f));
                        display.setInterpolationDuration(1);
                        display.setInterpolationDelay(0);
                        display.setTransformation(t);

                        // Spiral helix particle dust between the head and the floating item
                        if (ticks % 10 == 0) {
                            Location particleStart = player.getEyeLocation().add(0, 0.1, 0);
                            // The gap from eye+0.1 up to the hover point is 0.5 ± 0.12. With a
                            // step of 0.3 the loop draws two or three pairs of points, the second
                            // strand offset by PI so it sits opposite the first.
                            double distance = targetFollow.getY() - particleStart.getY();

                            Particle.DustOptions helixColor1 = new Particle.DustOptions(Color.fromRGB(75, 0, 130), 0.6f);
                            Particle.DustOptions helixColor2 = new Particle.DustOptions(Color.fromRGB(186, 85, 211), 0.4f);

                            for (double d = 0; d < distance; d += 0.3) {
                                double angle = (d * 8.0) + (ticks * 0.1);
                                double xOffset1 = Math.sin(angle) * 0.18;
                                double zOffset1 = Math.cos(angle) * 0.18;
                                double xOffset2 = Math.sin(angle + Math.PI) * 0.18;
                                double zOffset2 = Math.cos(angle + Math.PI) * 0.18;

                                safeSpawnParticle(particleStart.clone().add(xOffset1, d, zOffset1), Particle.DUST, 1, 0, 0, 0, 0, helixColor1);
                                safeSpawnParticle(particleStart.clone().add(xOffset2, d, zOffset2), Particle.DUST, 1, 0, 0, 0, 0, helixColor2);
                            }
                        }

                        // Every 10 ticks, each untrusted living entity within 6 blocks sideways
                        // and 4 vertically gets Slowness II for 15 ticks. Because 15 exceeds the
                        // 10-tick interval, the effect stays continuous while the entity remains
                        // nearby.
                        if (ticks % 10 == 0) {
                            for (Entity entity : player.getNearbyEntities(6.0, 4.0, 6.0)) {
                                if (entity instanceof LivingEntity living) {
                                    if (plugin.isTrusted(player.getUniqueId(), living.getUniqueId())) continue;
                                    living.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 15, 1, false, false));
                                }
                            }
                        }
                    } else {
                        removeDisplay(player);
                    }
                } catch (Exception e) {
                    // A failure for one player is logged, and the loop carries on with the
                    // remaining players.
                    plugin.getLogger().severe("Handled interface crash inside loop safely: " + e.getMessage());
                }
            }
        }, 1L, 1L);
    }

    /**
     * Spawned and dropped item entities both go through the same marker check in handleGroundGlow.
     */
    @EventHandler
    public void onItemSpawn(ItemSpawnEvent event) {
        handleGroundGlow(event.getEntity());
    }

    @EventHandler
    public void onPlayerDrop(PlayerDropItemEvent event) {
        handleGroundGlow(event.getItemDrop());
    }

    @EventHandler
    public void onPickup(EntityPickupItemEvent event) {
        removeGroundGlow(event.getItem());
    }

    @EventHandler
    public void onDespawn(ItemDespawnEvent event) {
        removeGroundGlow(event.getEntity());
    }

    /**
     * Only stacks with custom model data 102 glow. setGlowing takes effect at once, while the team
     * join that colors the outline dark purple runs in a task on a later tick. That task is
     * skipped if the entity is no longer valid by then.
     */
    private void handleGroundGlow(Item itemEntity) {
        ItemStack itemStack = itemEntity.getItemStack();

        if (itemStack == null || !itemStack.hasItemMeta()) return;


        ItemMeta meta = itemStack.getItemMeta();

        if (meta.hasCustomModelData() && meta.getCustomModelData() == 102) {
            itemEntity.setGlowing(true);

            Bukkit.getScheduler().runTask(plugin, () -> {
                if (itemEntity.isValid() && !itemEntity.isDead()) {
                    Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
                    // The team lives on the main scoreboard under the name "art_purple" and is
                    // created on first use, then reused. Entities join it by their UUID string.
                    Team team = scoreboard.getTeam("art_purple");

                    if (team == null) {
                        team = scoreboard.registerNewTeam("art_purple");
                        team.setColor(ChatColor.DARK_PURPLE);
                    }
                    team.addEntry(itemEntity.getUniqueId().toString());
                }
            });
        }
    }

    /**
     * Mirrors handleGroundGlow: on pickup or despawn, a marked entity's UUID entry leaves the
     * "art_purple" team. If the team was never created, there is nothing to remove.
     */
    private void removeGroundGlow(Item itemEntity) {
        ItemStack itemStack = itemEntity.getItemStack();

        if (itemStack == null || !itemStack.hasItemMeta() || !itemStack.getItemMeta().hasCustomModelData())
            return;

        if (itemStack.getItemMeta().getCustomModelData() == 102) {
            Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
            Team team = scoreboard.getTeam("art_purple");

            if (team != null) {
                team.removeEntry(itemEntity.getUniqueId().toString());
            }
        }
    }

    @EventHandler
    public void onArtifactInteract(PlayerInteractEvent event) {
        // The interact event fires once per hand. Returning on the off-hand call means each click
        // is handled once, and only for the item in the main hand.
        if (event.getHand() == EquipmentSlot.OFF_HAND) return;

        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        if (!isHoldingItem(player)) return;

        long now = System.currentTimeMillis();

        if (event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            event.setCancelled(true); // Disallow block placement
            // getCooldown returns the stored expiry time, or 0 if there is none, so an unused
            // ability gives a negative remainder and passes. An expiry 2500 ms ahead shows "2.5s
            // remaining".
            long remainingTime = getCooldown(uuid, "crush") - now;

            if (remainingTime > 0) {
                double secondsLeft = remainingTime / 1000.0;
                player.sendMessage(String.format("§cGravity Anomaly Engine (Crush) is cooling down! (%.1fs remaining)", secondsLeft));
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
                return;
            }

            // Cooldown 1, taken from the plugin settings
            setCooldown(uuid, "crush", plugin.getCoreCd1() * 1000L);

            // DEPLOY FLAT SPATIOTEMPORAL STATIC GRAVITY FIELD AT YOUR FEET
            Location fieldCenter = player.getLocation().getBlock().getLocation().add(0.5, 0.05, 0.5);

            // Roll out the small core block floating in the center
            BlockDisplay visualBlock = fieldCenter.getWorld().spawn(fieldCenter.clone().add(-0.25, 0.25, -0.25), BlockDisplay.class);
            // The display was spawned a quarter block back on x and z and a quarter block up. A
            // block display draws from its corner, so once scaled to half size below, it sits
            // centered over the field center, which is the middle of the block the player stood
            // in.
            visualBlock.setBlock(Bukkit.createBlockData(Material.CRYING_OBSIDIAN));
            // The anchor does not fall and ignores damage. Only expiry in the tick task or cleanUp
            // removes it.
            visualBlock.setGravity(false);
            visualBlock.setInvulnerable(true);

            Transformation t = visualBlock.getTransformation();
            t.getScale().set(new Vector3f(0.5f, 0.5f, 0.5f));
            visualBlock.setTransformation(t);

            // The field lifetime is a fixed 8000 ms, independent of the crush cooldown set above.
            GravityFieldZone staticField = new GravityFieldZone(uuid, fieldCenter, visualBlock, 8000);
            activeFields.add(staticField);

            player.sendMessage("§5§l§k!!§d Gravity well deployed. Stand firm §5§l§k!!");
            fieldCenter.getWorld().playSound(fieldCenter, Sound.ENTITY_WARDEN_SONIC_BOOM, 1.3f, 0.4f);
            fieldCenter.getWorld().playSound(fieldCenter, Sound.BLOCK_RESPAWN_ANCHOR_DEPLETE, 1.5f, 0.3f);
            fieldCenter.getWorld().playSound(fieldCenter, Sound.BLOCK_ANVIL_LAND, 0.9f, 0.4f);
            safeSpawnParticle(fieldCenter, Particle.SONIC_BOOM, 1, 0.2, 0.2, 0.2, 0.1);
            safeSpawnParticle(fieldCenter, Particle.EXPLOSION_EMITTER, 1, 0.3, 0.3, 0.3, 0);
            safeSpawnParticle(fieldCenter, Particle.DRAGON_BREATH, 20, 1.2, 0.5, 1.2, 0.1);

        } else if (event.getAction() == Action.LEFT_CLICK_AIR || event.getAction() == Action.LEFT_CLICK_BLOCK) {
            event.setCancelled(true);
            // Same cooldown check and message pattern as crush, under the key "vortex".
            long remainingTime = getCooldown(uuid, "vortex") - now;

            if (remainingTime > 0) {
                double secondsLeft = remainingTime / 1000.0;
                player.sendMessage(String.format("§cGravity Anomaly Engine (Vortex) is cooling down! (%.1fs remaining)", secondsLeft));
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.7f);
                return;
            }

            // Cooldown 2, taken from the plugin settings
            setCooldown(uuid, "vortex", plugin.getCoreCd2() * 1000L);

            // Registers a 10-second pull. A later cast by the same caster overwrites the previous
            // expiry.
            activePulls.put(uuid, now + 10000);
            player.sendMessage("§5§l§k!!§d Vortex Singularity ripped open! Dragging all entities §5§l§k!!");

            Location burstLoc = player.getLocation().add(0, 1.0, 0);
            burstLoc.getWorld().playSound(burstLoc, Sound.BLOCK_PORTAL_TRAVEL, 1.2f, 0.6f);
            burstLoc.getWorld().playSound(burstLoc, Sound.ENTITY_ENDER_DRAGON_GROWL, 0.7f, 0.5f);
            burstLoc.getWorld().playSound(burstLoc, Sound.ENTITY_ZOMBIE_VILLAGER_CONVERTED, 1.2f, 0.4f);

            // Initial sphere of particles imploding inward toward you
            safeSpawnParticle(burstLoc, Particle.DRAGON_BREATH, 40, 0.5, 0.5, 0.5, 0.08);
            Particle.DustOptions implosionDust = new Particle.DustOptions(Color.fromRGB(70, 0, 120), 1.5f);

            // theta runs from 0 to 180 in 20-degree steps (10 rings) and phi from 0 to 340 (18
            // points), giving 180 points on a sphere of radius 4.5 around the chest. Each
            // REVERSE_PORTAL uses count 0, so it flies along its 0.65-long vector toward the
            // center.
            for (int theta = 0; theta <= 180; theta += 20) {
                double radTheta = Math.toRadians(theta);
                double sinTheta = Math.sin(radTheta);
                double cosTheta = Math.cos(radTheta);
                for (int phi = 0; phi < 360; phi += 20) {
                    double radPhi = Math.toRadians(phi);
                    double x = Math.sin(radPhi) * sinTheta * 4.5;
                    double y = cosTheta * 4.5;
                    double z = Math.cos(radPhi) * sinTheta * 4.5;

                    Location sphereNode = burstLoc.clone().add(x, y, z);
                    Vector implodeDir = burstLoc.toVector().subtract(sphereNode.toVector()).normalize().multiply(0.65);
                    safeSpawnParticle(sphereNode, Particle.REVERSE_PORTAL, 0, implodeDir.getX(), implodeDir.getY(), implodeDir.getZ(), 1.0);
                    safeSpawnParticle(sphereNode, Particle.DUST, 2, 0.02, 0.02, 0.02, 0, implosionDust);
                }
            }
        }
    }

    /**
     * Returns the expiry timestamp, not the time left. It returns 0 when the player or key has no
     * entry.
     */
    private long getCooldown(UUID uuid, String key) {
        if (!cooldowns.containsKey(uuid)) return 0;
        return cooldowns.get(uuid).getOrDefault(key, 0L);
    }

    /**
     * Stores now plus the duration; a setting of 50 arrives here as 50000 ms.
     */
    private void setCooldown(UUID uuid, String key, long durationMs) {
        cooldowns.computeIfAbsent(uuid, k -> new HashMap<>()).put(key, System.currentTimeMillis() + durationMs);
    }

    /**
     * Besides forgetting both cooldowns, this ends any running vortex for the player. Fields
     * already placed are left alone.
     */
    public void clearCooldowns(UUID uuid) {
        cooldowns.remove(uuid);
        activePulls.remove(uuid);
    }

    /**
     * Any exception from spawning, such as a null world or a data object the particle does not
     * accept, is discarded so that one effect cannot abort the surrounding loop.
     */
    private void safeSpawnParticle(Location loc, Particle particle, int count, double ox, double oy, double oz, double speed) {
        try {
            loc.getWorld().spawnParticle(particle, loc, count, ox, oy, oz, speed);
        } catch (Exception ignored) {}
    }

    /**
     * Variant for particles that take a data object, such as DustOptions for DUST.
     */
    private void safeSpawnParticle(Location loc, Particle particle, int count, double ox, double oy, double oz, double speed, Object data) {
        try {
            loc.getWorld().spawnParticle(particle, loc, count, ox, oy, oz, speed, data);
        } catch (Exception ignored) {}
    }

    /**
     * The display is spawned at the eyes and moved to the hover point by the tick task. The stack
     * it shows is a fresh artifact copy, so it carries marker 102 and the glint.
     */
    private ItemDisplay spawnDisplay(Player player) {
        ItemDisplay display = player.getWorld().spawn(player.getEyeLocation(), ItemDisplay.class);
        ItemStack displayItem = createItem(plugin);
        ItemMeta meta = displayItem.getItemMeta();

        if (meta != null) {
            meta.setCustomModelData(102);
            meta.setEnchantmentGlintOverride(true);
            displayItem.setItemMeta(meta);
        }

        display.setItemStack(displayItem);
        display.setGravity(false);
        display.setInvulnerable(true);

        Transformation t = display.getTransformation();
        t.getScale().set(new Vector3f(0.35f, 0.35f, 0.35f));
        display.setTransformation(t);

        return display;
    }

    /**
     * Both hands are checked first, then the full inventory contents. Empty or null slots are
     * rejected by isMatchingItem.
     */
    private boolean hasItemInInventory(Player player) {
        if (isMatchingItem(player.getInventory().getItemInMainHand())) return true;
        if (isMatchingItem(player.getInventory().getItemInOffHand())) return true;
        for (ItemStack item : player.getInventory().getContents()) {
            if (isMatchingItem(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The abilities trigger only from the main hand, while the passive and the display only need
     * the item somewhere in the inventory.
     */
    private boolean isHoldingItem(Player player) {
        return isMatchingItem(player.getInventory().getItemInMainHand());
    }

    /**
     * The only identity test is custom model data 102; display name and lore are not checked.
     */
    private boolean isMatchingItem(ItemStack item) {
        return item != null && item.hasItemMeta() && item.getItemMeta().hasCustomModelData() && item.getItemMeta().getCustomModelData() == 102;
    }

    private void removeDisplay(Player player) {
        // Taking the entry out of the map first means a player without a display is simply
        // ignored.
        ItemDisplay display = activeDisplays.remove(player.getUniqueId());
        if (display != null) display.remove();
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        UUID uuid = e.getPlayer().getUniqueId();
        // Removing the display here stops the entity from staying at the player's last position
        // after they leave.
        removeDisplay(e.getPlayer());
        activePulls.remove(uuid);
        // Cooldowns stay, so they go on running while the player is away. Fields already placed
        // remain until they expire.
    }

    /**
     * Removes every display and anchor entity this object spawned and empties all state, cooldowns
     * included. The repeating task is not cancelled here, so while it runs it would spawn new
     * displays for carriers on its next tick.
     */
    public void cleanUp() {
        activeDisplays.values().forEach(Entity::remove);
        activeDisplays.clear();
        activePulls.clear();
        cooldowns.clear();
        activeFields.forEach(f -> {
            if (f.anchorBlock != null) {
                f.anchorBlock.remove();
            }
        });
        activeFields.clear();
    }
}
