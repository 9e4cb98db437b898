/*
 * Implements a held artifact item and its abilities as a Bukkit listener paired with a repeating
 * per-tick task. Hits by a player carrying the item anywhere in the inventory add Blood Stacks,
 * from 0 to 20, to bloodStacks. The tick task reads those stacks to size a floating item display,
 * fill a boss bar and spawn particles, and the right-click abilities spend them as healing or
 * direct damage. Left-click Heart Drain takes health from up to four nearby non-trusted entities,
 * buffs the caster, and records beam channels in activeDrains that the tick task draws until they
 * expire. The item is recognised everywhere by custom model data 101, and dropped copies are
 * tinted through a scoreboard team.
 */
package com.yourname.customartifacts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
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
import org.joml.Vector3f;

public class Heartstealer implements Listener {

    private final CustomArtifacts plugin;
    /**
     * One floating ItemDisplay per player who carries the item; entries are created lazily by the
     * tick task and removed when the item leaves the inventory, on quit, or in cleanUp.
     */
    private final Map<UUID, ItemDisplay> activeDisplays = new HashMap<>();
    /**
     * Blood Stacks per player, kept between 0 and 20 by the cap in onHit; entries outlive the
     * display and boss bar, so stacks survive losing the item or rejoining.
     */
    private final Map<UUID, Integer> bloodStacks = new HashMap<>();
    /**
     * Values are System.currentTimeMillis() expiry times; a missing entry defaults to 0, which
     * counts as ready, and the Malice refund writes 0 for the same effect.
     */
    private final Map<UUID, Long> cooldowns = new HashMap<>(); // For Shift-Right-Click Malice / Collection
    /**
     * Same expiry convention as cooldowns, set from getHeartCd2() seconds on every cast whether or
     * not any entity was drained.
     */
    private final Map<UUID, Long> leftClickCooldowns = new HashMap<>(); // For Left-Click Heart Drain
    /**
     * Each bar is shown only to its owner; removeBossBar and cleanUp call removeAll so the bar
     * leaves the client before the entry is dropped.
     */
    private final Map<UUID, BossBar> activeBossBars = new HashMap<>();
    // Casters whose Malice or Heart Drain hits are being dealt, so onHit grants no stack for them
    private final Set<UUID> internalDamageIsProcessing = new HashSet<>();
    
    // Tracks 15-second duration drains
    private final Map<UUID, List<ActiveDrainChannel>> activeDrains = new HashMap<>();
    /**
     * Counts timer runs since construction; the tick task uses it for the bobbing phase and for
     * modulo checks that limit particles to every 2nd, 5th or 6th tick.
     */
    private int ticks = 0;

    // Custom inner class to track active timed drains
    private static class ActiveDrainChannel {
        /**
         * The same LivingEntity the drain hit; the tick task drops the channel once it is invalid
         * or dead.
         */
        final LivingEntity target;
        /**
         * Absolute System.currentTimeMillis() deadline, shared by every channel of one cast and
         * set 15000 ms after it.
         */
        final long endTime;

        ActiveDrainChannel(LivingEntity target, long endTime) {
            this.target = target;
            this.endTime = endTime;
        }
    }

    public Heartstealer(CustomArtifacts plugin) {
        this.plugin = plugin;
        // Each constructed instance schedules its own repeating timer, which reads this instance's
        // maps.
        startTasks();
    }

    /**
     * Builds a fresh nether wart stack tagged with custom model data 101, the only mark the rest
     * of the class checks; the lore prints the configured cooldowns, falling back to 15 and 45
     * seconds when plugin is null.
     */
    public static ItemStack createItem(CustomArtifacts plugin) {
        ItemStack item = new ItemStack(Material.NETHER_WART);
        ItemMeta meta = item.getItemMeta();
        
        meta.setDisplayName("§d§lHeartstealer");
        meta.setCustomModelData(101);

        int maliceCd = (plugin != null) ? plugin.getHeartCd1() : 15;
        int drainCd = (plugin != null) ? plugin.getHeartCd2() : 45;

        String drainCdString;
        // Cooldowns of a minute or more print as minutes plus leftover seconds: 90 gives "1 Minute
        // 30 Seconds" and 120 gives "2 Minutes".
        if (drainCd >= 60) {
            drainCdString = (drainCd / 60) + " Minute" + ((drainCd % 60 > 0) ? " " + (drainCd % 60) + " Seconds" : "s");
        } else {
            drainCdString = drainCd + " Seconds";
        }

        List<String> lore = new ArrayList<>();
        lore.add("§7A beating, crimson manifestation of pure malice.");
        lore.add("§8Hewn from the hallowed, obsidian rafters crowning the Eternal Beam.");
        lore.add("");
        lore.add("§4§lPassive: Blood Debt");
        lore.add("§7Every landing hit stores §c1 Blood Stack§7. (Max: 20)");
        lore.add("§8* §7Works passively directly from your inventory slots!");
        lore.add("");
        lore.add("§b§lAbility: Collection §7(Right-Click Item)");
        lore.add("§eRight-Click: §7Consume 4 stacks to heal §a2 Hearts§7. §7(No Cooldown)");
        lore.add("§eShift + Right-Click: §7Deal all stacks as instant §4§lMALICE DAMAGE§7 to target.");
        lore.add("§dMalice Cooldown: " + maliceCd + " Seconds");
        lore.add("");
        lore.add("§4§lAbility: Heart Drain §7(Left-Click Item)");
        lore.add("§eLeft-Click: §7Drain all vitalities around you, reducing nearby");
        lore.add("§7enemies by §c2 Hearts§7. You instantly steal their lifeforce,");
        lore.add("§7gaining §dRegen II§7 & §cHealth Boost 2§7 for 15 seconds.");
        lore.add("§8* §7Requires no Blood Stacks to cast!");
        lore.add("§dDrain Cooldown: " + drainCdString);
        
        meta.setLore(lore);
        meta.setEnchantmentGlintOverride(true);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Always uses the 15 and 45 second fallback values in the lore.
     */
    public static ItemStack createItem() {
        return createItem(null);
    }

    /**
     * Schedules one task, first run after 1 tick and then every tick, that walks all online
     * players; carriers get their display, boss bar and drain beams refreshed, and everyone else
     * has all three torn down.
     */
    private void startTasks() {
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            ticks++;
            // Wall-clock millis, compared below with ActiveDrainChannel.endTime.
            long now = System.currentTimeMillis();

            for (Player player : Bukkit.getOnlinePlayers()) {
                UUID uuid = player.getUniqueId();
                if (hasItemInInventory(player)) {
                    ItemDisplay display = activeDisplays.get(uuid);
                    // A display that was killed, unloaded or removed elsewhere is replaced by a
                    // fresh spawn instead of being teleported.
                    if (display == null || !display.isValid() || display.isDead()) {
                        display = spawnDisplay(player);
                        activeDisplays.put(uuid, display);
                    }

                    // Sync orbit position to player side
                    Location pLoc = player.getLocation();
                    // In Bukkit yaw the facing vector is (-sin, cos), so this offset of (sin,
                    // -cos) times 0.55 puts the heart 0.55 blocks behind the player; at yaw 0,
                    // facing +z, the offset is (0, -0.55).
                    double yawRad = Math.toRadians(pLoc.getYaw());
                    double xOffset = Math.sin(yawRad) * 0.55;
                    double zOffset = -Math.cos(yawRad) * 0.55;
                    
                    // Height is 1.45 above the feet plus a bob of at most 0.04 blocks; sin(ticks *
                    // 0.1) repeats about every 63 ticks.
                    Location targetFollow = pLoc.clone().add(xOffset, 1.45 + (Math.sin(ticks * 0.1) * 0.04), zOffset);
                    targetFollow.setYaw(pLoc.getYaw());
                    display.teleport(targetFollow);

                    // Display scale grows with Blood Stack count
                    int stacks = bloodStacks.getOrDefault(uuid, 0);
                    // Scale rises linearly from 0.35 at zero stacks to 0.85 at the 20-stack cap;
                    // 10 stacks give 0.6.
                    float dynamicScale = 0.35f + (stacks * 0.025f);

                    // 1. Smooth scale transformation of the floating heart
                    Transformation t = display.getTransformation();
                    // The scale is edited in place on the fetched Transformation and only takes
                    // effect once it is written back through setTransformation.
                    t.getScale().set(new Vector3f(dynamicScale, dynamicScale, dynamicScale));
                    
                    // Use a 1-tick duration and 0-tick delay for smooth client-side interpolation
                    display.setInterpolationDuration(1);
                    display.setInterpolationDelay(0);
                    
                    display.setTransformation(t);

                    // 2. Soft, slow floating crimson spores over the entity
                    if (ticks % 2 == 0) {
                        display.getWorld().spawnParticle(Particle.CRIMSON_SPORE, display.getLocation(), 1, 0.05, 0.05, 0.05, 0.01);
                    }

                    // 3. Extra Blood Particles overall when stacks reach 20
                    if (stacks >= 20 && ticks % 5 == 0) {
                        // Full-stack blood dust fires on every fifth tick, three particles each
                        // time.
                        Particle.DustOptions bloodDust = new Particle.DustOptions(Color.fromRGB(155, 0, 0), 0.8f);
                        display.getWorld().spawnParticle(Particle.DUST, display.getLocation(), 3, 0.08, 0.08, 0.08, bloodDust);
                    }

                    // 4. Floor illumination below the floating heart
                    Location groundLoc = targetFollow.clone();
                    // Only the height is replaced, so the glow lands under the heart's horizontal
                    // position, 0.05 above the player's feet.
                    groundLoc.setY(player.getLocation().getY() + 0.05); 
                    
                    if (ticks % 2 == 0) { 
                        // At 20 stacks the ground mark widens from a 0.02 to a 0.04 spread and
                        // gains dark red dust.
                        if (stacks >= 20) {
                            // Light glow dot plus deep dark red dust at 20+ stacks
                            groundLoc.getWorld().spawnParticle(Particle.GLOW, groundLoc, 1, 0.04, 0.0, 0.04, 0.0);
                            Particle.DustOptions darkRed = new Particle.DustOptions(Color.fromRGB(110, 0, 0), 0.6f);
                            groundLoc.getWorld().spawnParticle(Particle.DUST, groundLoc, 1, 0.06, 0.0, 0.06, darkRed);
                        } else {
                            // Small glow dot on the ground
                            groundLoc.getWorld().spawnParticle(Particle.GLOW, groundLoc, 1, 0.02, 0.0, 0.02, 0.0);
                        }
                    }

                    // BossBar updating logic
                    BossBar bossBar = activeBossBars.computeIfAbsent(uuid, k -> {
                        // Created once per player with 20 segments, one per stack, and shown only
                        // to that player.
                        BossBar bar = Bukkit.createBossBar("", BarColor.RED, BarStyle.SEGMENTED_20);
                        bar.addPlayer(player);
                        return bar;
                    });

                    bossBar.setTitle("§4§lHeartstealer Vitals §7| §cStacks: " + stacks + " §7/ §c20");
                    // Stacks never exceed 20, so progress stays within the 0.0 to 1.0 range that
                    // setProgress accepts; 5 stacks give 0.25.
                    bossBar.setProgress(stacks / 20.0);

                    // Exact equality is enough here because onHit never raises stacks past 20.
                    if (stacks == 20) {
                        bossBar.setColor(BarColor.PURPLE);
                    } else {
                        bossBar.setColor(BarColor.RED);
                    }

                    // --- ACTIVE HEART DRAIN BEAM PARTICLES ---
                    if (activeDrains.containsKey(uuid)) {
                        List<ActiveDrainChannel> channels = activeDrains.get(uuid);
                        // Channels are pruned before drawing when past their deadline or when the
                        // target is dead or unloaded; an emptied list is removed so containsKey
                        // stays a reliable test.
                        channels.removeIf(drain -> now > drain.endTime || !drain.target.isValid() || drain.target.isDead());
                        
                        if (channels.isEmpty()) {
                            activeDrains.remove(uuid);
                        } else {
                            Particle.DustOptions continuousDrainDust = new Particle.DustOptions(Color.fromRGB(180, 0, 0), 1.1f);
                            Location origin = player.getLocation().add(0, 1.0, 0);
                            
                            for (ActiveDrainChannel channel : channels) {
                                Location tLoc = channel.target.getLocation().add(0, 1.0, 0);
                                double distance = tLoc.distance(origin);
                                
                                // Beams shorter than 0.1 blocks are skipped, which also avoids
                                // normalising a zero-length vector.
                                if (distance > 0.1) {
                                    // Points run from the target toward the player every 0.35
                                    // blocks; at a distance of 3.5 that is 10 points, d = 0 to
                                    // 3.15, with spores on indices 0, 3, 6 and 9 only on ticks
                                    // divisible by 6.
                                    Vector direction = origin.toVector().subtract(tLoc.toVector()).normalize();
                                    for (double d = 0; d < distance; d += 0.35) {
                                        Location beamPoint = tLoc.clone().add(direction.clone().multiply(d));
                                        origin.getWorld().spawnParticle(Particle.DUST, beamPoint, 1, 0.02, 0.02, 0.02, 0, continuousDrainDust);
                                        if (ticks % 6 == 0 && Math.round(d / 0.35) % 3 == 0) {
                                            origin.getWorld().spawnParticle(Particle.CRIMSON_SPORE, beamPoint, 1, 0, 0, 0, 0);
                                        }
                                    }
                                }
                            }
                        }
                    }

                } else {
                    // Losing the item clears the display, boss bar and beams but leaves
                    // bloodStacks and both cooldown maps untouched.
                    removeDisplay(player);
                    removeBossBar(player);
                    activeDrains.remove(uuid);
                }
            }
        }, 1L, 1L);
    }

    // Registers thrown or dropped Heartstealer items into the glowing team via run-tasks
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
        // Pickup and despawn both take the entity out of the glow team, so entries for vanished
        // UUIDs are not kept.
        removeGroundGlow(event.getItem());
    }

    @EventHandler
    public void onDespawn(ItemDespawnEvent event) {
        removeGroundGlow(event.getEntity());
    }

    /**
     * Only items whose meta carries custom model data 101 are affected, whatever their material;
     * glowing starts at once and the team colour, which sets the outline tint, is applied on the
     * next tick.
     */
    private void handleGroundGlow(Item itemEntity) {
        ItemStack itemStack = itemEntity.getItemStack();
        if (itemStack == null || !itemStack.hasItemMeta()) return;
        
        ItemMeta meta = itemStack.getItemMeta();
        if (!meta.hasCustomModelData() || meta.getCustomModelData() != 101) return;

        itemEntity.setGlowing(true);
        
        // Assign the glow color one tick later
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The entity may have been picked up or removed during the one-tick wait.
            if (!itemEntity.isValid() || itemEntity.isDead()) return;

            Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
            Team team = scoreboard.getTeam("art_pink");
            // The team is created lazily on the main scoreboard and shared with anything else
            // using the name art_pink; an existing team keeps whatever colour it already has.
            if (team == null) {
                team = scoreboard.registerNewTeam("art_pink");
                team.setColor(ChatColor.LIGHT_PURPLE);
            }
            
            // Register directly using the entity's actual UUID string
            team.addEntry(itemEntity.getUniqueId().toString());
        });
    }

    /**
     * Uses the same model-data filter as handleGroundGlow and does nothing when the team was never
     * created.
     */
    private void removeGroundGlow(Item itemEntity) {
        ItemStack itemStack = itemEntity.getItemStack();
        if (itemStack == null || !itemStack.hasItemMeta()) return;
        if (!itemStack.getItemMeta().hasCustomModelData() || itemStack.getItemMeta().getCustomModelData() != 101) return;

        Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
        Team team = scoreboard.getTeam("art_pink");
        if (team != null) {
            team.removeEntry(itemEntity.getUniqueId().toString());
        }
    }

    /**
     * Spawns at eye level and is moved into orbit by the tick task on the same run; gravity is off
     * so it stays where teleport puts it, and it is invulnerable to damage.
     */
    private ItemDisplay spawnDisplay(Player player) {
        ItemDisplay display = player.getWorld().spawn(player.getEyeLocation(), ItemDisplay.class);
        
        ItemStack displayItem = new ItemStack(Material.NETHER_WART);
        ItemMeta meta = displayItem.getItemMeta();
        if (meta != null) {
            meta.setCustomModelData(101);
            meta.setEnchantmentGlintOverride(true);
            displayItem.setItemMeta(meta);
        }
        display.setItemStack(displayItem);
        display.setGravity(false);
        display.setInvulnerable(true);
        return display;
    }

    /**
     * Scans the full inventory contents, including armour and off-hand slots, and matches any item
     * whose meta has custom model data 101 regardless of material.
     */
    private boolean hasItemInInventory(Player player) {
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.hasItemMeta() && item.getItemMeta().hasCustomModelData() && item.getItemMeta().getCustomModelData() == 101) return true;
        }
        return false;
    }

    /**
     * Only the main hand counts for the active abilities, while the passive works from any slot.
     */
    private boolean isHoldingItem(Player player) {
        ItemStack main = player.getInventory().getItemInMainHand();
        return main != null && main.hasItemMeta() && main.getItemMeta().hasCustomModelData() && main.getItemMeta().getCustomModelData() == 101;
    }

    @EventHandler
    public void onHit(EntityDamageByEntityEvent event) {
        // Only hits where the Player is the direct damager count; the target can be any living
        // entity, players included.
        if (event.getDamager() instanceof Player attacker && event.getEntity() instanceof LivingEntity target) {
            // Hitting trusted targets grants no stacks, and neither do the ability hits
            if (plugin.isTrusted(attacker.getUniqueId(), target.getUniqueId())) return;
            // The flag is set around the abilities' own damage() calls, which raise this event
            // synchronously, so those hits add no stacks.
            if (internalDamageIsProcessing.contains(attacker.getUniqueId())) return;

            if (hasItemInInventory(attacker)) {
                int current = bloodStacks.getOrDefault(attacker.getUniqueId(), 0);
                // At 20 the hit is ignored silently, without the sound.
                if (current < 20) {
                    bloodStacks.put(attacker.getUniqueId(), current + 1);
                    attacker.playSound(attacker.getLocation(), Sound.ENTITY_PLAYER_HURT_SWEET_BERRY_BUSH, 0.5f, 1.3f);
                }
            }
        }
    }

    @EventHandler
    public void onAbility(PlayerInteractEvent event) {
        // Skipping the off-hand event keeps one click from being handled twice.
        if (event.getHand() == EquipmentSlot.OFF_HAND) return;

        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        Action action = event.getAction();

        // Both abilities need the item in the main hand; the event is not cancelled, so the normal
        // interaction still happens.
        if (!isHoldingItem(player)) return;

        // --- HEART DRAIN ON LEFT CLICK ---
        if (action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK) {
            // timeLeft uses integer division, so 4900 ms remaining shows as 4s.
            if (leftClickCooldowns.getOrDefault(uuid, 0L) > System.currentTimeMillis()) {
                long timeLeft = (leftClickCooldowns.get(uuid) - System.currentTimeMillis()) / 1000;
                player.sendMessage("§cHeart Drain is on cooldown for " + timeLeft + "s!");
                return;
            }

            long totalCooldownMillis = plugin.getHeartCd2() * 1000L;
            // The cooldown starts before targets are searched and is not refunded, even when
            // nothing is in range.
            leftClickCooldowns.put(uuid, System.currentTimeMillis() + totalCooldownMillis);

            Location origin = player.getLocation();
            origin.getWorld().playSound(origin, Sound.ENTITY_WITHER_SPAWN, 0.8f, 0.7f);
            origin.getWorld().playSound(origin, Sound.BLOCK_RESPAWN_ANCHOR_DEPLETE, 1.2f, 0.5f);

            // Expanding crimson rings around the player
            Particle.DustOptions drainDust = new Particle.DustOptions(Color.fromRGB(200, 0, 0), 1.6f);
            // Five rings of radius 1 to 5 appear 2, 4, 6, 8 and 10 ticks later, centred on the
            // cast spot held in origin; each ring has 30 dust points every 12 degrees and a spore
            // on every third point, at multiples of 36 degrees.
            for (int r = 1; r <= 5; r++) {
                final double radius = r;
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    for (int degree = 0; degree < 360; degree += 12) {
                        double radians = Math.toRadians(degree);
                        double x = Math.sin(radians) * radius;
                        double z = Math.cos(radians) * radius;
                        Location particleLoc = origin.clone().add(x, 0.3, z);
                        origin.getWorld().spawnParticle(Particle.DUST, particleLoc, 1, 0, 0, 0, drainDust);
                        if (degree % 36 == 0) {
                            origin.getWorld().spawnParticle(Particle.CRIMSON_SPORE, particleLoc, 1, 0, 0, 0, 0);
                        }
                    }
                }, r * 2L);
            }

            // The box reaches 6 blocks horizontally and 3 vertically each way; at most 4
            // non-trusted living entities are drained, in the order getNearbyEntities returns
            // them.
            List<Entity> nearby = player.getNearbyEntities(6.0, 3.0, 6.0);
            int drainCount = 0;
            List<ActiveDrainChannel> targetsDrained = new ArrayList<>();
            long durationEndTime = System.currentTimeMillis() + 15000L; // 15 seconds duration

            for (Entity entity : nearby) {
                if (entity instanceof LivingEntity target && entity != player && !plugin.isTrusted(player.getUniqueId(), target.getUniqueId())) {
                    if (drainCount >= 4) break;

                    drainCount++;
                    
                    // Actual instant health steal (Subtract 4 points of health directly)
                    double targetHealth = target.getHealth();
                    // Setting health directly ignores armour. 4 health points are 2 hearts. A
                    // lethal steal goes through damage() so the kill is the player's.
                    internalDamageIsProcessing.add(uuid);
                    // A target at 4 health or less dies through a 1000-point hit; otherwise 4 is
                    // subtracted directly, so a target at 15 drops to 11.
                    if (targetHealth - 4.0 <= 0) target.damage(1000.0, player);
                    else target.setHealth(targetHealth - 4.0);
                    
                    // Tiny damage so the hit is attributed to the player
                    target.damage(0.001, player); 
                    // Cleared after both calls, since the flag is per caster and would otherwise
                    // block their later melee stacks.
                    internalDamageIsProcessing.remove(uuid);

                    // Track active drain beam particles for 15 seconds
                    targetsDrained.add(new ActiveDrainChannel(target, durationEndTime));
                }
            }

            // Register channel for particles
            if (!targetsDrained.isEmpty()) {
                // A new cast replaces any earlier channel list instead of appending to it; with no
                // targets, an older list keeps running until it expires.
                activeDrains.put(uuid, targetsDrained);
            }

            // Give player buffs: Regen II & Health Boost II for 15 seconds (300 ticks, Amp 1)
            player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 300, 1));
            player.addPotionEffect(new PotionEffect(PotionEffectType.HEALTH_BOOST, 300, 1));

            player.sendMessage("§4§l[!] §cHeart Drain executed! Stole vitalities from nearby entities.");
            return;
        }

        if (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK) {
            int stacks = bloodStacks.getOrDefault(uuid, 0);
            // Checked before the sneak branch, so both Collection uses report an empty store the
            // same way.
            if (stacks == 0) {
                player.sendMessage("§cYour Heartstealer contains no blood stacks!");
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.6f);
                return;
            }

            if (!player.isSneaking()) {
                // Right Click -> Consume 4 stacks to heal 2 hearts, no cooldown
                if (stacks < 4) {
                    player.sendMessage("§cYou need at least 4 Blood Stacks to heal!");
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.6f);
                    return;
                }

                // Exactly 4 stacks are spent even when the player is already at full health.
                bloodStacks.put(uuid, stacks - 4);
                double maxHealth = player.getAttribute(Attribute.MAX_HEALTH).getValue();
                // Heals 4 points, capped at the current max health attribute: at 18 of 20 the
                // player ends at 20.
                double newHealth = Math.min(maxHealth, player.getHealth() + 4.0);
                player.setHealth(newHealth);

                Location pLoc = player.getLocation();
                // 24 heart particles on a 0.8-block circle every 15 degrees, at random heights
                // between 0.2 and 1.6.
                for (int i = 0; i < 360; i += 15) {
                    double rad = Math.toRadians(i);
                    double rx = Math.sin(rad) * 0.8;
                    double rz = Math.cos(rad) * 0.8;
                    player.getWorld().spawnParticle(Particle.HEART, pLoc.clone().add(rx, 0.2 + Math.random() * 1.4, rz), 1, 0, 0, 0, 0);
                }
                // pLoc.add moves the copy returned by getLocation, after the ring loop has
                // finished using it.
                player.getWorld().spawnParticle(Particle.CHERRY_LEAVES, pLoc.add(0, 1.0, 0), 25, 0.4, 0.6, 0.4, 0.05);
                player.playSound(player.getLocation(), Sound.ENTITY_EVOKER_CAST_SPELL, 0.85f, 0.7f);
                player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.6f, 0.5f);
                player.playSound(player.getLocation(), Sound.ENTITY_WITCH_DRINK, 1.0f, 0.8f);
                player.sendMessage("§a§l[!] §eConsumed 4 stacks to heal your vitalities.");
            } else {
                // SNEAK / SHIFT + RIGHT CLICK -> Malice Missile
                if (cooldowns.getOrDefault(uuid, 0L) > System.currentTimeMillis()) {
                    long timeLeft = (cooldowns.get(uuid) - System.currentTimeMillis()) / 1000;
                    player.sendMessage("§cCollection ability is on cooldown for " + timeLeft + "s!");
                    return;
                }

                long totalCooldownMillis = plugin.getHeartCd1() * 1000L;
                // Cooldown and stack reset happen before the target search; the else branch below
                // restores both when no target is found.
                cooldowns.put(uuid, System.currentTimeMillis() + totalCooldownMillis);
                bloodStacks.put(uuid, 0);

                // Picks the nearest non-trusted living entity within 7 blocks per axis, not the
                // one the player is looking at.
                LivingEntity target = getTargetEntity(player, 7);
                if (target != null) {
                    // Each blood stack represents 0.5 damage. Max 20 stacks = 10 damage.
                    double trueDmg = Math.min(10.0, stacks * 0.5);

                    // Deliver bypasses armor value entirely. A lethal amount goes through
                    // damage() so the kill is the player's.
                    double remainingHealth = target.getHealth() - trueDmg;
                    // As in Heart Drain, the flag wraps both damage() calls so onHit grants no
                    // stack; with 13 stacks the hit is 6.5, and a target at 6 health goes through
                    // the 1000-point damage.
                    internalDamageIsProcessing.add(uuid);
                    if (remainingHealth <= 0) target.damage(1000.0, player);
                    else target.setHealth(remainingHealth);

                    // Tiny damage so the hit is attributed to the player
                    target.damage(0.001, player);
                    internalDamageIsProcessing.remove(uuid);

                    // Malevolent crimson particle beam animation to target
                    Location eye = player.getEyeLocation();
                    Location targetLoc = target.getLocation().add(0, 1.0, 0);
                    
                    Particle.DustOptions beamDust = new Particle.DustOptions(Color.fromRGB(180, 0, 10), 1.4f);
                    Particle.DustOptions darkDust = new Particle.DustOptions(Color.fromRGB(20, 0, 0), 1.0f); // "Black" colored effects
                    
                    // Particles every 0.20 blocks from the eye to the target's body; every second
                    // point, where round(d / 0.20) is even, also gets dark dust and a spore.
                    for (double d = 0; d < eye.distance(targetLoc); d += 0.20) {
                        Location point = eye.clone().add(targetLoc.clone().subtract(eye).toVector().normalize().multiply(d));
                        player.getWorld().spawnParticle(Particle.DUST, point, 1, 0, 0, 0, beamDust);
                        
                        // Add bursts of dark color and black crimson particle effects along the pathway
                        if (Math.round(d / 0.20) % 2 == 0) {
                            player.getWorld().spawnParticle(Particle.DUST, point, 1, 0.02, 0.02, 0.02, darkDust);
                            player.getWorld().spawnParticle(Particle.CRIMSON_SPORE, point, 1, 0, 0, 0, 0);
                        }
                    }

                    // Target impact effects
                    target.getWorld().spawnParticle(Particle.EXPLOSION, targetLoc, 2);
                    target.getWorld().spawnParticle(Particle.DAMAGE_INDICATOR, targetLoc, 20, 0.2, 0.3, 0.2, 0.25);
                    
                    // Impact sounds for the player
                    player.playSound(player.getLocation(), Sound.ENTITY_WITHER_HURT, 0.9f, 0.6f);
                    player.playSound(player.getLocation(), Sound.ENTITY_WITHER_BREAK_BLOCK, 0.7f, 1.4f);
                    player.playSound(targetLoc, Sound.ENTITY_PLAYER_ATTACK_CRIT, 1.2f, 0.5f);
                    
                    player.sendMessage("§4§l[!] §cDischarged blood debt! Dealt §7" + trueDmg + " §4§lMALICE DAMAGE§c.");
                } else {
                    // Writing 0 lets the cooldown check pass again immediately, and the original
                    // stack count is put back.
                    player.sendMessage("§cNo target found within parameters. Cooldown refunded.");
                    cooldowns.put(uuid, 0L);
                    bloodStacks.put(uuid, stacks);
                }
            }
        }
    }

    /**
     * Filters the cube of half-size range around the player to living, non-trusted entities other
     * than the player and returns the closest by squared distance, or null when none remain.
     */
    private LivingEntity getTargetEntity(Player player, int range) {
        return player.getNearbyEntities(range, range, range).stream()
                .filter(e -> e instanceof LivingEntity && e != player)
                .map(e -> (LivingEntity) e)
                .filter(target -> !plugin.isTrusted(player.getUniqueId(), target.getUniqueId())) // Exempt trusted players
                .min(Comparator.comparingDouble(e -> e.getLocation().distanceSquared(player.getLocation())))
                .orElse(null);
    }

    /**
     * Clears both cooldowns and any drain beams for the UUID, leaving Blood Stacks as they are.
     */
    public void clearCooldowns(UUID uuid) {
        this.cooldowns.remove(uuid);
        this.leftClickCooldowns.remove(uuid);
        this.activeDrains.remove(uuid);
    }

    /**
     * Removing the map entry first means the tick task spawns a new display if the player still
     * carries the item.
     */
    private void removeDisplay(Player player) {
        ItemDisplay display = activeDisplays.remove(player.getUniqueId());
        if (display != null) display.remove();
    }

    /**
     * removeAll hides the bar from its player; a later tick recreates it through computeIfAbsent
     * if the item is still carried.
     */
    private void removeBossBar(Player player) {
        BossBar bar = activeBossBars.remove(player.getUniqueId());
        if (bar != null) bar.removeAll();
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Quitting removes the display entity and bar but keeps stacks and cooldowns keyed by UUID
        // for the player's return.
        UUID uuid = e.getPlayer().getUniqueId();
        removeDisplay(e.getPlayer());
        removeBossBar(e.getPlayer());
        activeDrains.remove(uuid);
    }

    /**
     * Removes every spawned display entity and hides every boss bar, then empties those maps and
     * the drain channels; stacks and cooldowns stay in memory.
     */
    public void cleanUp() {
        activeDisplays.values().forEach(Entity::remove);
        activeDisplays.clear();
        activeBossBars.values().forEach(BossBar::removeAll);
        activeBossBars.clear();
        activeDrains.clear();
    }
}
