package com.yourname.customartifacts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * Handles every Worldbreaker behaviour: the display worn on the back, the Aftershock nodes, both
 * right-click abilities, and the guards for fall damage and debris. All per-player state is keyed
 * by player UUID.
 */
public class Worldbreaker implements Listener {

    private final CustomArtifacts plugin;

    // Cooldown Tracking Maps (UUID -> Expiry Millis)
    private final Map<UUID, Long> meteorJumpCooldown = new HashMap<>();
    private final Map<UUID, Long> faultLineCooldown = new HashMap<>();

    // Transient session state containers
    private final Set<UUID> fallImmunePlayers = new HashSet<>(); // Players mid-leap; fall damage nulled
    /**
     * Each node lives 4 seconds or until it fires once, whichever comes first. The passive ticker
     * removes it.
     */
    private final List<Shockwave> activeShockwaves = new ArrayList<>();

    // Recursion tracking to ignore internal zero-damage damage accounting calls
    private final Set<UUID> internalDamageIsProcessing = new HashSet<>();
    
    // Victim struck directly during a leap; takes reduced damage from the following landing blast
    private final Map<UUID, UUID> meteorDirectHit = new HashMap<>();
    /**
     * Players whose landing smash is in progress. A second smash is blocked until the 4-tick
     * release task runs.
     */
    private final Set<UUID> smashActive = new HashSet<>();

    // Back-mounted display entities for players carrying the mace without holding it
    private final Map<UUID, ItemDisplay> backDisplays = new HashMap<>();

    /**
     * This is the only mark isWorldbreaker checks. Any item carrying this model data counts,
     * whatever its material or name.
     */
    private static final int CUSTOM_MODEL_DATA = 105;
    /**
     * Metadata key set on falling debris so onDebrisLand can tell it apart from other falling
     * blocks.
     */
    private static final String DEBRIS_TAG = "worldbreaker_debris";

    /**
     * Custom container enclosing state variables for active seismic markers planted on the map.
     */
    private static class Shockwave {
        Location location;
        UUID ownerId;
        long expiryTime;
        double pulseAngle = 0.0; // For smooth rotational pulse animations

        Shockwave(Location l, UUID owner) {
            this.location = l;
            this.ownerId = owner;
            this.expiryTime = System.currentTimeMillis() + (4 * 1000L); // Exactly 4 Seconds lifespan
        }
    }

    /**
     * Both tickers start here and keep running for the plugin's lifetime. Nothing in this class
     * cancels them.
     */
    public Worldbreaker(CustomArtifacts plugin) {
        this.plugin = plugin;
        startPassiveTicker();
        startBackDisplayTicker();
    }

    /**
     * Builds the Worldbreaker item.
     */
    public static ItemStack createItem() {
        ItemStack mace = new ItemStack(Material.MACE);
        ItemMeta meta = mace.getItemMeta();

        if (meta != null) {
            meta.setDisplayName("§e§lWorldbreaker");

            List<String> lore = new ArrayList<>();
            lore.add("§7Weapon Type: Heavy Mace");
            lore.add("");
            lore.add("§6Passive - Aftershock:");
            lore.add("§7Melee strikes have a §e25% chance§7 to plant");
            lore.add("§7a seismic node for 4s. The first enemy stepping");
            lore.add("§7over it triggers a launch and §c2❤ true damage§7.");
            lore.add("");
            lore.add("§eAbility 1 - Meteor Jump §7[Right-Click]:");
            lore.add("§7Vaults you upward. Direct mace strikes deal");
            lore.add("§7normal damage + §c2❤ shockwave§7. Missing hits");
            lore.add("§7unleashes a heavy §c5❤ true damage§7 ground blast.");
            lore.add("§eCooldown scales with configuration values.");
            lore.add("");
            lore.add("§eAbility 2 - Fault Line §7[Shift + Right-Click]:");
            lore.add("§7Slam the terrain sending a cracking seismic streak");
            lore.add("§7forward up to 12 blocks throwing enemies upward.");
            lore.add("§eCooldown scales with configuration values.");

            meta.setLore(lore);
            meta.setCustomModelData(CUSTOM_MODEL_DATA);
            meta.setUnbreakable(true);

            mace.setItemMeta(meta);
        }
        return mace;
    }

    /**
     * Null items and items without meta are rejected before getItemMeta is read.
     */
    private boolean isWorldbreaker(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        return meta.hasCustomModelData() && meta.getCustomModelData() == CUSTOM_MODEL_DATA;
    }

    /**
     * Subtracts custom true damage numbers bypassing armor, potion, or resistance check chains.
     */
    private void applyTrueDamage(Player damager, LivingEntity target, double damage) {
        if (target == null || target.isDead() || damager == null) return;
        
        // Trust system verification gate
        if (plugin.isTrusted(damager.getUniqueId(), target.getUniqueId())) return;

        UUID damagerUuid = damager.getUniqueId();
        // The token hit and a lethal hit are flagged by damager UUID so onWeaponMeleeHit ignores
        // the nested damage events instead of converting each into another true-damage hit, without
        // end. The finally block clears the flag even if a damage call throws.
        try {
            internalDamageIsProcessing.add(damagerUuid);
            target.damage(0.001, damager); // Registers a hit from the damager before health is set directly

            // Health is read after the token hit. Example: with 20.0 health and 4.0 damage, the
            // target is set to 16.0, less whatever the token hit took.
            double calculatedHealth = target.getHealth() - damage;
            // A lethal amount goes through damage() with the damager as source rather than through
            // setHealth, so the death is dealt by that player.
            if (calculatedHealth <= 0) {
                target.damage(1000.0, damager);
            } else {
                target.setHealth(calculatedHealth);
            }
        } finally {
            internalDamageIsProcessing.remove(damagerUuid);
        }
    }

    // ----------------------------------------------------------------------
    // Display Ticker Models (Back Sheathing configuration mechanics)
    // ----------------------------------------------------------------------

    private void registerAftershockNode(Location loc, UUID ownerId) {
        // Cloned so later edits to the caller's Location cannot move the node.
        activeShockwaves.add(new Shockwave(loc.clone(), ownerId));
    }

    /**
     * Runs every tick. While a player carries the mace anywhere in the inventory but not in the
     * main hand, a small display follows 0.35 blocks behind and 1.1 blocks up. Otherwise the
     * display is removed.
     */
    private void startBackDisplayTicker() {
        new BukkitRunnable() {
            @Override
            public void run() {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    UUID uuid = player.getUniqueId();
                    boolean hasItem = hasItemInInventory(player);
                    boolean holdingInMainHand = isWorldbreaker(player.getInventory().getItemInMainHand());

                    if (hasItem && !holdingInMainHand) {
                        ItemDisplay display = backDisplays.get(uuid);
                        
                        // Respawned whenever the stored entity is missing or no longer valid.
                        if (display == null || !display.isValid() || display.isDead()) {
                            display = spawnBackDisplay(player);
                            backDisplays.put(uuid, display);
                        }

                        Location playerLoc = player.getLocation();
                        Vector direction = playerLoc.getDirection().setY(0);
                        
                        // Looking straight up or down leaves no horizontal component, and
                        // normalizing that zero vector would give NaN. +Z is used instead.
                        if (direction.lengthSquared() > 0) {
                            direction.normalize();
                        } else {
                            direction = new Vector(0, 0, 1);
                        }

                        // direction is unit length here, so the display sits 0.35 blocks behind
                        // the player's facing.
                        Location backLoc = playerLoc.clone().add(direction.multiply(-0.35)).add(0, 1.1, 0);
                        backLoc.setYaw(playerLoc.getYaw());
                        backLoc.setPitch(0);

                        display.teleport(backLoc);
                        // The display is teleported every tick, so a 1-tick interpolation matches
                        // the update rate.
                        display.setInterpolationDuration(1);
                        display.setInterpolationDelay(0);
                        
                    } else {
                        removeBackDisplay(player);
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Checks every slot getContents returns, not just the hotbar.
     */
    private boolean hasItemInInventory(Player player) {
        for (ItemStack item : player.getInventory().getContents()) {
            if (isWorldbreaker(item)) return true;
        }
        return false;
    }

    /**
     * The display copy carries the same model data so it shows the same model. It has no name or
     * lore.
     */
    private ItemDisplay spawnBackDisplay(Player player) {
        ItemDisplay display = player.getWorld().spawn(player.getLocation(), ItemDisplay.class);
        
        ItemStack displayItem = new ItemStack(Material.MACE);
        ItemMeta meta = displayItem.getItemMeta();
        if (meta != null) {
            meta.setCustomModelData(CUSTOM_MODEL_DATA);
            meta.setUnbreakable(true);
            displayItem.setItemMeta(meta);
        }

        display.setItemStack(displayItem);
        display.setGravity(false);
        display.setInvulnerable(true);

        Transformation trans = display.getTransformation();
        // Scaled to 35% and tilted 45 degrees about Z.
        trans.getScale().set(new Vector3f(0.35f, 0.35f, 0.35f));
        trans.getLeftRotation().set(new AxisAngle4f((float) Math.toRadians(-45), 0, 0, 1));
        display.setTransformation(trans);

        return display;
    }

    private void removeBackDisplay(Player player) {
        ItemDisplay display = backDisplays.remove(player.getUniqueId());
        if (display != null) {
            display.remove();
        }
    }

    // ----------------------------------------------------------------------
    // Global Passive Shockwave Handler Ticker
    // ----------------------------------------------------------------------

    private void startPassiveTicker() {
        // Every 2 ticks this expires old nodes, draws their pulse, and fires each node on at most
        // one target.
        new BukkitRunnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                Iterator<Shockwave> iterator = activeShockwaves.iterator();

                while (iterator.hasNext()) {
                    Shockwave wave = iterator.next();

                    // Automatically clean up expired markers spanning past the 4s lifespan window
                    if (now > wave.expiryTime) {
                        iterator.remove();
                        continue;
                    }

                    // Rotating pulse visual
                    wave.pulseAngle += 0.4;
                    Location center = wave.location.clone().add(0, 0.1, 0);
                    // The radius swings between 0.45 and 0.75 blocks as the sine runs from -1 to
                    // 1.
                    double radius = 0.6 + (Math.sin(wave.pulseAngle) * 0.15); // Dynamic scaling flux
                    
                    // Four points a quarter turn apart. center is moved out and back on each pass,
                    // so it ends where it began.
                    for (int i = 0; i < 4; i++) {
                        double angle = (i * Math.PI / 2) + wave.pulseAngle;
                        double x = Math.cos(angle) * radius;
                        double z = Math.sin(angle) * radius;
                        center.add(x, 0, z);
                        
                        center.getWorld().spawnParticle(
                                Particle.DUST,
                                center,
                                1,
                                0, 0, 0, 0,
                                new Particle.DustOptions(Color.fromRGB(255, 60, 0), 0.8F)
                        );
                        
                        // Occasional smoke puffs around the node
                        if (Math.random() < 0.2) {
                            center.getWorld().spawnParticle(Particle.SMOKE, center, 1, 0, 0, 0, 0.01);
                        }
                        center.subtract(x, 0, z);
                    }

                    // Trigger check for entities stepping onto the node
                    Collection<Entity> nearby = wave.location.getWorld().getNearbyEntities(wave.location, 1.25, 1.5, 1.25);
                    for (Entity entity : nearby) {
                        if (entity instanceof LivingEntity target) {
                            // Skips the player who planted the marker
                            if (entity instanceof Player p && p.getUniqueId().equals(wave.ownerId)) continue;

                            // An offline owner yields null. The node then stays armed but cannot
                            // fire until it expires or the owner returns.
                            Player owner = Bukkit.getPlayer(wave.ownerId);
                            if (owner != null && !plugin.isTrusted(wave.ownerId, target.getUniqueId())) {
                                
                                // Passive Blast Delivery
                                Location targetLoc = target.getLocation();
                                
                                targetLoc.getWorld().playSound(targetLoc, Sound.ENTITY_DRAGON_FIREBALL_EXPLODE, 0.9F, 1.2F);
                                targetLoc.getWorld().playSound(targetLoc, Sound.BLOCK_STONE_PLACE, 1.2F, 0.5F);

                                for (double h = 0; h < 3.5; h += 0.3) {
                                    Location layer = targetLoc.clone().add(0, h, 0);
                                    targetLoc.getWorld().spawnParticle(Particle.EXPLOSION, layer, 2, 0.2, 0.1, 0.2, 0.05);
                                    targetLoc.getWorld().spawnParticle(Particle.LAVA, layer, 3, 0.3, 0.1, 0.3, 0.1);
                                    targetLoc.getWorld().spawnParticle(Particle.FLAME, layer, 5, 0.2, 0.2, 0.2, 0.1);
                                }

                                target.setVelocity(target.getVelocity().add(new Vector(0, 0.72, 0)));
                                // 4.0 health is the 2 hearts named in the lore.
                                applyTrueDamage(owner, target, 4.0);
                                
                                iterator.remove(); // Marker deactivates upon successful trigger
                                // The break is required. The node is already removed, and a second
                                // iterator.remove() for the same element would throw
                                // IllegalStateException.
                                break; 
                            }
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 2L); // Runs every 2 ticks (10 times per second)
    }

    // ----------------------------------------------------------------------
    // Input Action Logic
    // ----------------------------------------------------------------------

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack item = event.getItem();

        if (!isWorldbreaker(item)) return;
        // getItem() is the item in the hand that fired the event, so an off-hand Worldbreaker also
        // triggers the abilities.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        // Cancelled before either ability runs, so the click is not also used on the clicked
        // block.
        event.setCancelled(true);

        if (player.isSneaking()) {
            executeFaultLine(player);
        } else {
            executeMeteorJump(player);
        }
    }

    /**
     * Converts Worldbreaker melee hits into capped true damage and rolls the Aftershock passive.
     * Hits made mid-leap trigger the landing smash instead.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onWeaponMeleeHit(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player attacker)) return;
        // Skips the nested token hit from applyTrueDamage.
        if (internalDamageIsProcessing.contains(attacker.getUniqueId())) return;

        ItemStack hand = attacker.getInventory().getItemInMainHand();
        if (!isWorldbreaker(hand)) return;

        if (event.getEntity() instanceof LivingEntity target) {
            // Trusted targets are not hit at all
            if (plugin.isTrusted(attacker.getUniqueId(), target.getUniqueId())) {
                event.setCancelled(true);
                return;
            }

            // Mid-leap hit: the vanilla damage is left untouched, and the victim is recorded so
            // the blast deals it 4.0 instead of 10.0. Passing the attacker's current Y as the apex
            // makes the fall height 0, so the blast uses the 4.0-block base radius. Once this leap
            // has smashed, hits are plain melee hits again.
            if (fallImmunePlayers.contains(attacker.getUniqueId()) && !smashActive.contains(attacker.getUniqueId())) {
                meteorDirectHit.put(attacker.getUniqueId(), target.getUniqueId());
                Location hitLoc = target.getLocation().add(0, 1.0, 0);
                hitLoc.getWorld().spawnParticle(Particle.CRIT, hitLoc, 15, 0.2, 0.2, 0.2, 0.3);
                hitLoc.getWorld().playSound(hitLoc, Sound.BLOCK_ANVIL_LAND, 1.0f, 0.8f);
                executeLandingSmash(attacker, attacker.getLocation().getY());
                return;
            }

            // Melee damage is dealt as true damage, capped at 14.0
            double standardDamage = event.getDamage();
            // Example: a 22.0 hit becomes 14.0 true damage, while a 9.0 hit stays 9.0.
            double cappedMeleeTrueDamage = Math.min(standardDamage, 14.0);

            // The vanilla hit is kept at a token amount so the event still goes through as a hit,
            // while the real damage goes through applyTrueDamage.
            event.setDamage(0.01);
            
            applyTrueDamage(attacker, target, cappedMeleeTrueDamage);

            // Apply thematic strike frame trailing visuals
            Location hitLoc = target.getLocation().add(0, 1.0, 0);
            hitLoc.getWorld().spawnParticle(Particle.CRIT, hitLoc, 8, 0.2, 0.2, 0.2, 0.15);

            // Aftershock Passive Roll, at the configured passive-chance (percent)
            if (Math.random() * 100 < plugin.getWorldbreakerPassiveChance()) {
                hitLoc.getWorld().spawnParticle(Particle.EXPLOSION, hitLoc, 1, 0, 0, 0, 0);
                hitLoc.getWorld().spawnParticle(Particle.LAVA, hitLoc, 4, 0.2, 0.2, 0.2, 0.1);
                hitLoc.getWorld().playSound(hitLoc, Sound.BLOCK_ANVIL_LAND, 0.7f, 1.1f);
                registerAftershockNode(target.getLocation(), attacker.getUniqueId());
            }
        }
    }

    // ----------------------------------------------------------------------
    // Meteor Jump Execution Profile
    // ----------------------------------------------------------------------

    private void executeMeteorJump(Player player) {
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();

        // Remaining seconds are truncated, so 0.9s left reads as 0s.
        if (meteorJumpCooldown.containsKey(uuid) && meteorJumpCooldown.get(uuid) > now) {
            long remaining = (meteorJumpCooldown.get(uuid) - now) / 1000;
            player.sendMessage("§c§l[!]§r §7Meteor Jump is cooling down for §e" + remaining + "s§7.");
            return;
        }

        // The cooldown starts at launch. The config value is in seconds.
        meteorJumpCooldown.put(uuid, now + plugin.getWorldbreakerCd1() * 1000L);
        // Added before launch so fall damage is already cancelled and melee hits count as
        // mid-leap.
        fallImmunePlayers.add(uuid);

        player.setVelocity(new Vector(0, 1.6, 0));

        Location launchPad = player.getLocation();
        launchPad.getWorld().playSound(launchPad, Sound.ENTITY_WIND_CHARGE_WIND_BURST, 1.4F, 0.6F);
        launchPad.getWorld().playSound(launchPad, Sound.ENTITY_GENERIC_EXPLODE, 1.0f, 0.7f);
        for (int i = 0; i < 30; i++) {
            double angle = (i * 2 * Math.PI) / 30;
            double x = Math.cos(angle) * 1.8;
            double z = Math.sin(angle) * 1.8;
            Location particleLoc = launchPad.clone().add(x, 0.1, z);
            launchPad.getWorld().spawnParticle(Particle.CLOUD, particleLoc, 1, 0, 0.1, 0, 0.05);
            launchPad.getWorld().spawnParticle(Particle.FLAME, particleLoc, 1, 0, 0.05, 0, 0.02); // Launch flare
        }

        // 14 ticks in, if the leap is still active, the player gets 25 ticks of Slow Falling
        // without particles.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (player.isOnline() && fallImmunePlayers.contains(uuid)) {
                    player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 25, 0, false, false));
                }
            }
        }.runTaskLater(plugin, 14L);
        // Per-tick landing tracker, starting 2 ticks after launch. Landing means moving downward
        // while either on the ground or inside a solid block.
        new BukkitRunnable() {
            double maximumRegisteredY = player.getLocation().getY(); // Highest Y reached during the leap

            @Override
            public void run() {
                if (!player.isOnline() || !fallImmunePlayers.contains(uuid)) {
                    cancel();
                    return;
                }

                // A direct mid-air hit already triggered the smash
                if (meteorDirectHit.containsKey(uuid)) {
                    cancel();
                    return;
                }

                // Continuously register highest jump elevation line
                if (player.getLocation().getY() > maximumRegisteredY) {
                    maximumRegisteredY = player.getLocation().getY();
                }

                if (!player.isOnGround()) {
                    Location trailLoc = player.getLocation().add(0, 0.4, 0);
                    
                    trailLoc.getWorld().spawnParticle(Particle.FLAME, trailLoc, 4, 0.15, 0.15, 0.15, 0.02);
                    trailLoc.getWorld().spawnParticle(
                            Particle.DUST,
                            trailLoc,
                            3,
                            0.2, 0.2, 0.2,
                            new Particle.DustOptions(Color.fromRGB(245, 110, 10), 1.3F) // Emits smooth visual wake
                    );
                    if (Math.random() < 0.3) {
                        trailLoc.getWorld().spawnParticle(Particle.LAVA, trailLoc, 1, 0.1, 0.1, 0.1, 0.0); // Drops occasional flares
                    }
                }

                if (player.getVelocity().getY() < 0 && (player.isOnGround() || player.getLocation().getBlock().getType().isSolid())) {
                    // Pass the apex height on so the blast scales with the fall
                    executeLandingSmash(player, maximumRegisteredY);
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 2L, 1L);
    }

    /**
     * Blast radius is 4.0 plus 0.15 per block fallen, capped at 8.5, which is reached from a
     * 30-block drop. Example: a 10-block drop gives 5.5.
     */
    private void executeLandingSmash(Player player, double launchApexY) {
        UUID uuid = player.getUniqueId();
        if (smashActive.contains(uuid)) return; // Prevents a second smash while one is in progress
        smashActive.add(uuid);

        // Dynamically calculate descent length (difference between launch peak AND current landing impact point)
        double landY = player.getLocation().getY();
        double fallHeight = Math.max(0.0, launchApexY - landY);

        // Calibrated Scaling Curve: Starts at 4.0 baseline, expands proportionally with fall height to a 8.5-block ceiling.
        double blastRadius = Math.min(8.5, 4.0 + (fallHeight * 0.15));

        Location splashPoint = player.getLocation();
        Block blockUnder = splashPoint.clone().subtract(0, 0.5, 0).getBlock();
        // Non-solid ground falls back to dirt so the block particles and debris always have a
        // solid material.
        BlockData groundData = blockUnder.getType().isSolid() ? blockUnder.getBlockData() : Bukkit.createBlockData(Material.DIRT);

        // Impact sounds and particles
        splashPoint.getWorld().playSound(splashPoint, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1.1F, 0.55F);
        splashPoint.getWorld().playSound(splashPoint, Sound.ENTITY_GENERIC_EXPLODE, 1.3F, 0.5F);
        splashPoint.getWorld().playSound(splashPoint, Sound.BLOCK_ANVIL_LAND, 1.2F, 0.5F);
        splashPoint.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, splashPoint, 3, 0.5, 0.5, 0.5, 0.0);
        splashPoint.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, splashPoint.clone().add(0, 0.5, 0), 15, 0.6, 1.0, 0.6, 0.03);
        splashPoint.getWorld().spawnParticle(Particle.LAVA, splashPoint, 20, 0.8, 0.4, 0.8, 0.2);

        // Taken out here so a recorded direct hit applies to this smash only.
        UUID directTargetUuid = meteorDirectHit.remove(uuid);

        // Expanding ring visual out to the blast radius
        new BukkitRunnable() {
            // Rings are drawn at 1.0, 2.2, 3.4 and so on, one per tick, until the next would pass
            // blastRadius. A 5.5 radius gives four rings.
            double currentRingRadius = 1.0;

            @Override
            public void run() {
                if (currentRingRadius > blastRadius) {
                    cancel();
                    return;
                }

                // Density scale calibration: ensures boundaries preserve visual consistency at wide scopes
                int particlePoints = (int) (currentRingRadius * 12.0);
                for (int i = 0; i < particlePoints; i++) {
                    double angle = (i * 2 * Math.PI) / particlePoints;
                    double x = Math.cos(angle) * currentRingRadius;
                    double z = Math.sin(angle) * currentRingRadius;
                    Location ringPoint = splashPoint.clone().add(x, 0.1, z);

                    // Ground block and dust particles
                    ringPoint.getWorld().spawnParticle(Particle.BLOCK, ringPoint, 4, 0.1, 0.1, 0.1, 0.15, groundData);
                    ringPoint.getWorld().spawnParticle(Particle.DUST, ringPoint, 2, 0.1, 0.1, 0.1, new Particle.DustOptions(Color.fromRGB(90, 80, 75), 1.0F));

                    // Flames on the inner half, clouds on the outer half
                    if (currentRingRadius < blastRadius * 0.5) {
                        ringPoint.getWorld().spawnParticle(Particle.FLAME, ringPoint, 1, 0.1, 0.05, 0.1, 0.02);
                    } else {
                        ringPoint.getWorld().spawnParticle(Particle.CLOUD, ringPoint, 1, 0.1, 0.05, 0.1, 0.01);
                    }

                    // Sparse debris: 8% chance per ring point to keep the falling block count low
                    if (Math.random() < 0.08) {
                        if (groundData.getMaterial().isSolid()) {
                            FallingBlock debris = ringPoint.getWorld().spawnFallingBlock(ringPoint.clone().add(0, 0.5, 0), groundData);
                            debris.setDropItem(false);
                            debris.setHurtEntities(false);
                            debris.setMetadata(DEBRIS_TAG, new FixedMetadataValue(plugin, true));
                            // Pushed 0.25 outward from the center and 0.3 to 0.55 up.
                            Vector push = ringPoint.toVector().subtract(splashPoint.toVector()).setY(0).normalize().multiply(0.25);
                            push.setY(0.3 + Math.random() * 0.25);
                            debris.setVelocity(push);
                        }
                    }
                }
                currentRingRadius += 1.2; // Ring expands 1.2 blocks per tick
            }
        }.runTaskTimer(plugin, 0L, 1L);

        // Knockback and damage for everything inside the blast radius
        Collection<Entity> targets = splashPoint.getWorld().getNearbyEntities(splashPoint, blastRadius, 3.5, blastRadius);
        for (Entity e : targets) {
            if (e instanceof LivingEntity target && !e.getUniqueId().equals(player.getUniqueId())) {
                if (plugin.isTrusted(player.getUniqueId(), target.getUniqueId())) continue;

                // Calculate outward knockback pushing out from absolute dead-center ground zero
                Vector direction = target.getLocation().toVector().subtract(splashPoint.toVector()).setY(0).normalize();
                
                // Higher falls add more upward lift
                direction.setY(0.32 + (fallHeight * 0.018)); 
                
                // Example: a 10-block fall sets the lift to 0.5, so after scaling the push adds
                // 1.15 outward and 0.575 up.
                target.setVelocity(target.getVelocity().add(direction.multiply(1.15)));

                // 4.0 for the directly struck victim (the lore's 2 hearts), 10.0 for everyone else
                // (5 hearts).
                if (directTargetUuid != null && target.getUniqueId().equals(directTargetUuid)) {
                    applyTrueDamage(player, target, 4.0);
                } else {
                    applyTrueDamage(player, target, 10.0);
                }
            }
        }

        // Every smash leaves an Aftershock node at the landing point.
        registerAftershockNode(splashPoint, player.getUniqueId());

        // Immunity and the smash lock last at least 4 more ticks, and after a mid-air smash until
        // the player is on the ground. Fall damage on the landing tick is still cancelled, and a
        // repeated landing check cannot smash twice.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (player.isOnline() && !player.isOnGround()) return;
                fallImmunePlayers.remove(player.getUniqueId());
                smashActive.remove(player.getUniqueId()); // Allows subsequent smashes
                cancel();
            }
        }.runTaskTimer(plugin, 4L, 1L);
    }

    // ----------------------------------------------------------------------
    // Fault Line Execution Profile
    // ----------------------------------------------------------------------

    private void executeFaultLine(Player player) {
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();

        if (faultLineCooldown.containsKey(uuid) && faultLineCooldown.get(uuid) > now) {
            long remaining = (faultLineCooldown.get(uuid) - now) / 1000;
            player.sendMessage("§c§l[!]§r §7Fault Line is cooling down for §e" + remaining + "s§7.");
            return;
        }

        faultLineCooldown.put(uuid, now + plugin.getWorldbreakerCd2() * 1000L);

        Location startOrigin = player.getLocation();
        // Only the horizontal heading is used, so the line runs along the ground whatever the
        // pitch.
        Vector directionVector = startOrigin.getDirection().setY(0).normalize();
        
        startOrigin.getWorld().playSound(startOrigin, Sound.ENTITY_WITHER_SHOOT, 1.1F, 0.45F);
        startOrigin.getWorld().playSound(startOrigin, Sound.BLOCK_GRAVEL_BREAK, 1.4F, 0.5F);

        // Horizontal perpendicular to the heading, used to spread the crack sideways.
        Vector lateralVector = new Vector(-directionVector.getZ(), 0, directionVector.getX()).normalize();

        // Advances one block per tick for 12 ticks, starting 1 tick later. Each target is hit at
        // most once per cast.
        new BukkitRunnable() {
            int stepsExecuted = 0;
            Location crackFront = startOrigin.clone().add(0, 0.1, 0);
            final Set<UUID> hitDuringThisCast = new HashSet<>();

            @Override
            public void run() {
                if (stepsExecuted >= 12) {
                    cancel();
                    return;
                }

                crackFront.add(directionVector);
                
                // Follow the terrain one block up or down
                Block groundCheck = crackFront.getBlock();
                // The crack front moves at most one block up or down per step.
                if (!groundCheck.getType().isSolid()) {
                    if (groundCheck.getRelative(0, -1, 0).getType().isSolid()) {
                        crackFront.add(0, -1, 0);
                    }
                } else if (groundCheck.getRelative(0, 1, 0).getType().isSolid()) {
                    crackFront.add(0, 1, 0);
                }

                // The block under the crack front supplies the particle and debris look. A
                // non-solid block falls back to stone.
                BlockData stepBlockData = crackFront.getBlock().getRelative(BlockFace.DOWN).getBlockData();
                if (!stepBlockData.getMaterial().isSolid()) {
                    stepBlockData = Bukkit.createBlockData(Material.STONE);
                }

                // Sounds play on even steps only, 6 times over the 12 steps.
                if (stepsExecuted % 2 == 0) {
                    crackFront.getWorld().playSound(crackFront, Sound.BLOCK_GRAVEL_BREAK, 1.2F, 0.5F);
                    crackFront.getWorld().playSound(crackFront, Sound.ENTITY_GENERIC_EXPLODE, 0.6F, 0.6F);
                }

                // Crack rendering across the width of the line
                for (double offset = -1.2; offset <= 1.2; offset += 0.6) {
                    Location crackPoint = crackFront.clone().add(lateralVector.clone().multiply(offset * 0.7));
                    
                    crackPoint.getWorld().spawnParticle(Particle.BLOCK, crackPoint, 12, 0.1, 0.1, 0.1, 0.25, stepBlockData);
                    crackPoint.getWorld().spawnParticle(Particle.DUST, crackPoint, 4, 0.15, 0.2, 0.15, new Particle.DustOptions(Color.fromRGB(230, 70, 0), 1.1F));
                    crackPoint.getWorld().spawnParticle(Particle.FLAME, crackPoint, 2, 0.1, 0.05, 0.1, 0.03); // Fiery tail effects

                    // Smoke and lava along the center line
                    if (Math.abs(offset) < 0.1) {
                        crackPoint.getWorld().spawnParticle(Particle.LARGE_SMOKE, crackPoint, 3, 0.1, 0.4, 0.1, 0.02);
                        if (Math.random() < 0.6) {
                            crackPoint.getWorld().spawnParticle(Particle.LAVA, crackPoint, 2, 0.05, 0.1, 0.05, 0);
                        }
                    }

                    // High-velocity block ejections (launches individual lumps straight up and out)
                    if (Math.random() < 0.45) {
                        if (stepBlockData.getMaterial().isSolid()) {
                            FallingBlock lineDebris = crackPoint.getWorld().spawnFallingBlock(crackPoint.clone().add(0, 0.4, 0), stepBlockData);
                            lineDebris.setDropItem(false);
                            lineDebris.setHurtEntities(false);
                            lineDebris.setMetadata(DEBRIS_TAG, new FixedMetadataValue(plugin, true));
                            // Launch pieces upward, spreading outward from the line
                            lineDebris.setVelocity(new Vector((Math.random() - 0.5) * 0.25 + (offset * 0.12), 0.38 + Math.random() * 0.2, (Math.random() - 0.5) * 0.25));
                        }
                    }
                }

                // The hit box extends 1.5 blocks to each side and 1.6 above and below the crack
                // front.
                Collection<Entity> targets = crackFront.getWorld().getNearbyEntities(crackFront, 1.5, 1.6, 1.5);
                for (Entity e : targets) {
                    if (e instanceof LivingEntity target && !e.getUniqueId().equals(player.getUniqueId()) && !hitDuringThisCast.contains(target.getUniqueId())) {
                        
                        // Do not damage if the target is registered within the player's trust network
                        if (plugin.isTrusted(player.getUniqueId(), target.getUniqueId())) continue;

                        // Recorded before the damage, so a target reached again on later steps is
                        // skipped.
                        hitDuringThisCast.add(target.getUniqueId());
                        
                        // Launch upward
                        target.setVelocity(target.getVelocity().add(new Vector(0, 0.55, 0)));
                        // 7.0 health, which is 3.5 hearts.
                        applyTrueDamage(player, target, 7.0);

                        // Passive Aftershock: the configured passive-chance of planting a secondary marker
                        if (Math.random() * 100 < plugin.getWorldbreakerPassiveChance()) {
                            registerAftershockNode(target.getLocation(), player.getUniqueId());
                        }
                    }
                }

                stepsExecuted++;
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    // ----------------------------------------------------------------------
    // Preventative Fail-Safe Event Guards
    // ----------------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFallDamageMitigation(EntityDamageEvent event) {
        // HIGHEST priority runs this after lower-priority handlers. It covers the leap and the 4
        // ticks after the smash.
        if (event.getCause() == EntityDamageEvent.DamageCause.FALL && fallImmunePlayers.contains(event.getEntity().getUniqueId())) {
            event.setCancelled(true); // Leaping players take no fall damage
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDebrisLand(EntityChangeBlockEvent event) {
        if (event.getEntity() instanceof FallingBlock debris && debris.hasMetadata(DEBRIS_TAG)) {
            event.setCancelled(true); // Debris never places a block; it breaks into particles instead
            Location landLoc = event.getEntity().getLocation();
            landLoc.getWorld().spawnParticle(Particle.BLOCK, landLoc, 6, 0.1, 0.1, 0.1, 0.05, debris.getBlockData());
            event.getEntity().remove();
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Leaving ends the leap and removes the back display. The cooldowns stay, so a player who
        // rejoins still waits them out.
        UUID uuid = event.getPlayer().getUniqueId();
        fallImmunePlayers.remove(uuid);
        meteorDirectHit.remove(uuid);
        removeBackDisplay(event.getPlayer());
    }

    /**
     * Removes this player's cooldowns, leap state and back display.
     */
    public void clearCooldowns(UUID uuid) {
        meteorJumpCooldown.remove(uuid);
        faultLineCooldown.remove(uuid);
        fallImmunePlayers.remove(uuid);
        meteorDirectHit.remove(uuid);
        ItemDisplay display = backDisplays.remove(uuid);
        if (display != null) {
            display.remove();
        }
    }

    /**
     * Clears all state and removes the display entities. The tickers keep running.
     */
    public void cleanUp() {
        meteorJumpCooldown.clear();
        faultLineCooldown.clear();
        fallImmunePlayers.clear();
        activeShockwaves.clear();
        meteorDirectHit.clear();
        smashActive.clear();
        backDisplays.values().forEach(Entity::remove);
        backDisplays.clear();
    }
}
