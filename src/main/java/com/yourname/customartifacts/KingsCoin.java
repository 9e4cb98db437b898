/*
 * Implements an artifact that works while it sits anywhere in a player's inventory: a passive
 * counter of up to 3 charges, a right-click buff that costs a charge, and a left-click mark placed
 * on another player. Two repeating scheduler tasks drive it. One adds charges once per configured
 * interval. The other expires marks each tick, moves a floating coin display around each holder,
 * spawns particles and refreshes a per-player boss bar. Event handlers start the abilities and
 * apply their effects: dodge and critical damage, a heal when a marked player is hurt, and full
 * charges when a marked player dies. All state lives in in-memory maps keyed by player UUID; the
 * quit handler and cleanUp remove the entities, bars and team entries tied to that state.
 */
package com.yourname.customartifacts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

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
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * Each instance keeps its own maps and starts its own pair of timers in the constructor.
 */
public class KingsCoin implements Listener {

    private final CustomArtifacts plugin;
    /**
     * Holds one floating display entity per current holder. The tick task respawns it when it is
     * missing or no longer valid, and removes it when the coin leaves the inventory or the player
     * quits.
     */
    private final Map<UUID, ItemDisplay> activeDisplays = new HashMap<>();
    /**
     * A missing key reads as 0. Only the per-second task adds charges, one at a time; a
     * right-click spends one; a marked kill or clearCooldowns sets the count straight to 3.
     */
    private final Map<UUID, Integer> coinCharges = new HashMap<>(); // Stores 0-3 Coins
    /**
     * Values are epoch milliseconds. Entries are only cleared by cleanUp, and isBuffActive
     * compares them with the current time, so an old entry simply reads as inactive.
     */
    private final Map<UUID, Long> activeBribeFate = new HashMap<>(); // Tracks active buff expiration timestamps
    /**
     * Each bar is created lazily on the tick task and shown only to its owner.
     */
    private final Map<UUID, BossBar> activeBossBars = new HashMap<>();

    // King's Mark Tracking Systems
    private final Map<UUID, UUID> markedPlayers = new HashMap<>(); // Marked Target UUID -> Coin Holder UUID
    /**
     * Both maps are keyed by the victim and are added to and removed from together. A victim
     * therefore has at most one caster, and a newer mark from anyone replaces the older one.
     */
    private final Map<UUID, Long> markExpiry = new HashMap<>();    // Marked Target UUID -> Expiry timestamp
    /**
     * Quitting does not touch this map, so a cooldown still runs after a relog until it expires or
     * cleanUp clears it.
     */
    private final Map<UUID, Long> markCooldown = new HashMap<>();  // Coin Holder UUID -> Cooldown expiry timestamp

    /**
     * Incremented once per tick by the visual task. It drives every rotation angle and every
     * modulo check that thins out particles.
     */
    private int ticks = 0;
    /**
     * Counts seconds, because its task runs every 20 ticks. If getCoinCd1() returns 30,
     * every holder gains a charge every 30 seconds. All players share this one timer, so a player
     * who only just picked the coin up can be charged on the very next round.
     */
    private int chargeTimerSeconds = 0;

    /**
     * The timers are scheduled right here, so the object has to be built while the owning plugin
     * is enabled.
     */
    public KingsCoin(CustomArtifacts plugin) {
        this.plugin = plugin;
        startTasks();
    }

    /**
     * Every check in this class recognises the coin only by custom model data 100, never by
     * material, name or lore. Any item carrying that value counts as the coin.
     */
    public static ItemStack createItem() {
        ItemStack item = new ItemStack(Material.GOLD_NUGGET);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§6§lThe King's Coin");
        // This is the marker value that hasItemInInventory, isHoldingItem and the ground-glow
        // handlers look for.
        meta.setCustomModelData(100);

        List<String> lore = new ArrayList<>();
        lore.add("§7An ancient golden coin that hums with reality-bending greed.");
        lore.add("");
        lore.add("§e§lPassive: Wealth Commands Reality");
        lore.add("§7Gain 1 Coin Charge passively based on configuration. (Max: 3)");
        lore.add("§8* §7This artifact functions directly from your inventory!");
        lore.add("");
        lore.add("§b§lAbility 1: Bribe Fate §7(Right-Click Item)");
        lore.add("§7Spend 1 Charge. For §e6 seconds§7:");
        lore.add("§8- §7Every attack against you has a §c50% chance to fail§7.");
        lore.add("§8- §7Every attack you land deals §ccritical damage§7.");
        lore.add("");
        lore.add("§6§lAbility 2: King's Mark §7(Left-Click Item)");
        lore.add("§7Mark a player in your sight for §e12 seconds§7.");
        lore.add("§8- §7Target receives a brilliant §6Golden Glow§7.");
        lore.add("§8- §7Every time they take damage from ANY source, you heal §a1.5♥§7.");
        lore.add("§8- §7If they die while marked, all §6Coin Charges §7are maxed instantly.");
        lore.add("§dCooldown scales with configuration values.");

        meta.setLore(lore);
        // The enchantment with its flag hidden gives the nugget the enchanted glint without
        // listing an enchantment; the true argument skips the normal level limit.
        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Neither timer handle is kept, so nothing in this class cancels them.
     */
    private void startTasks() {
        // Passive charge generation, runs every second
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            chargeTimerSeconds++;
            // The interval is read again every second, so a changed setting applies on the next
            // round. With a value of 1 or less, charges are granted every second.
            int requiredSeconds = plugin.getCoinCd1();
            if (chargeTimerSeconds >= requiredSeconds) {
                // The counter resets before the loop, so a player who is offline or without the
                // coin misses that round and does not bank progress toward the next one.
                chargeTimerSeconds = 0;
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (hasItemInInventory(p)) {
                        int current = coinCharges.getOrDefault(p.getUniqueId(), 0);
                        // At the cap nothing changes and no message or sound is sent.
                        if (current < 3) {
                            coinCharges.put(p.getUniqueId(), current + 1);
                            p.sendMessage("§6§l[!] §eA King's Coin charge has manifested! (" + (current + 1) + "/3)");
                            p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 0.5f);
                        }
                    }
                }
            }
        }, 20L, 20L);

        // Tick runner for spinning motes, Marks (Particles), and Bossbars
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // With both tasks on period 1 from a delay of 1, ticks rises by one per server tick.
            ticks++;
            // Wall-clock time is used so it can be compared directly with the millisecond expiry
            // values stored in the maps.
            long now = System.currentTimeMillis();

            // 1. Process active King's Marks & spawn target particles
            Iterator<Map.Entry<UUID, Long>> entryIterator = markExpiry.entrySet().iterator();
            // An explicit iterator lets expired entries be removed during the loop without a
            // ConcurrentModificationException.
            while (entryIterator.hasNext()) {
                Map.Entry<UUID, Long> entry = entryIterator.next();
                UUID victimUUID = entry.getKey();
                long expiry = entry.getValue();
                Player victim = Bukkit.getPlayer(victimUUID);

                // A mark ends when its time passes or when the victim cannot be found online. Glow
                // and team color can only be reset on a victim who is still online.
                if (now > expiry || victim == null || !victim.isOnline()) {
                    if (victim != null && victim.isOnline()) {
                        victim.setGlowing(false);
                        // The team gives the glow outline its gold color, so leaving the entry in
                        // place would keep the color the next time the player glows.
                        removePlayerFromGoldTeam(victim); // Strip golden color
                        victim.sendMessage("§cThe King's Mark covering you has dissolved.");
                    }
                    // This removes the caster link along with the expiry entry, so damage and
                    // death handlers stop treating the victim as marked.
                    markedPlayers.remove(victimUUID);
                    entryIterator.remove();
                } else {
                    // Spawn a sleek vertical upward rising column of King's Gold Glow particles
                    if (ticks % 3 == 0) {
                        // This runs only on every third tick. At ticks = 30 the angle is 3.0 rad,
                        // giving x about 0.06, z about -0.45 and y = (30 % 20) * 0.1 = 1.0 above
                        // the feet.
                        Location vLoc = victim.getLocation().add(0, 1, 0);
                        // Golden Dust core column
                        Particle.DustOptions goldDust = new Particle.DustOptions(Color.fromRGB(255, 215, 0), 0.8f);

                        // Rotate particles elegantly around the player
                        double angle = ticks * 0.1;
                        double xOffset = Math.sin(angle) * 0.45;
                        double zOffset = Math.cos(angle) * 0.45;
                        // The height starts again from the feet every 20 ticks, so the dust climbs
                        // in one-second sweeps.
                        double yOffset = (ticks % 20) * 0.1; // Rise up along height slot

                        // The dust sits on a circle of radius 0.45, while the glow burst is
                        // centred one block up.
                        victim.getWorld().spawnParticle(Particle.DUST, victim.getLocation().add(xOffset, yOffset, zOffset), 1, goldDust);
                        victim.getWorld().spawnParticle(Particle.GLOW, vLoc, 2, 0.3, 0.5, 0.3, 0.0);
                    }
                }
            }

            // 2. Main Loop per Online Player visual updates
            for (Player player : Bukkit.getOnlinePlayers()) {
                // This loop visits every online player each tick, including those without the
                // coin, so their leftover display and bar get removed.
                UUID uuid = player.getUniqueId();
                // This is a full inventory scan per player per tick, and its result decides
                // between the update branch and the cleanup branch.
                boolean hasItem = hasItemInInventory(player);

                if (hasItem) {
                    ItemDisplay display = activeDisplays.get(uuid);

                    // A stored display that has been removed or has died is replaced by a new one,
                    // and the map is updated so later ticks move the new entity.
                    if (display == null || !display.isValid() || display.isDead()) {
                        display = spawnDisplay(player);
                        activeDisplays.put(uuid, display);
                    }

                    // Handle visual gold orb rotation above head
                    Location headLoc = player.getEyeLocation().add(0, 0.4, 0);
                    // The orbit has a radius of 0.5 and sits 0.4 above eye level. At 0.08 rad per
                    // tick, one lap takes about 2π / 0.08 ≈ 79 ticks, roughly 3.9 seconds.
                    double angle = ticks * 0.08;
                    double x = Math.sin(angle) * 0.5;
                    double z = Math.cos(angle) * 0.5;
                    Location displayTarget = headLoc.clone().add(x, 0, z);

                    // The display has no gravity and is teleported to the orbit point on every
                    // tick, so it follows the player.
                    display.teleport(displayTarget);

                    Transformation trans = display.getTransformation();
                    // The left rotation spins the item about the vertical axis by ticks * 0.1 rad.
                    // Setting the rotation from scratch avoids building up error from tick to
                    // tick.
                    trans.getLeftRotation().set(new AxisAngle4f((float) (ticks * 0.1), 0, 1, 0));
                    // A one-tick interpolation smooths the spin between consecutive ticks.
                    display.setInterpolationDuration(1);
                    display.setInterpolationDelay(0);
                    display.setTransformation(trans);

                    // Spawn visual motes around the holder
                    if (ticks % 2 == 0) {
                        display.getWorld().spawnParticle(Particle.TRIAL_SPAWNER_DETECTION, display.getLocation(), 1, 0, 0, 0, 0.02);
                    }

                    // Glowing ground decal runes beneath the orbiting coin
                    Location groundLoc = displayTarget.clone();
                    // The ground effect keeps the orbit's horizontal position but drops to 0.05
                    // above the player's feet.
                    groundLoc.setY(player.getLocation().getY() + 0.05);
                    if (ticks % 2 == 0) {
                        if (isBuffActive(player)) {
                            // Stunning aura of brilliant wealth during Bribe Fate
                            groundLoc.getWorld().spawnParticle(Particle.GLOW, groundLoc, 1, 0.05, 0, 0.05, 0);
                            groundLoc.getWorld().spawnParticle(Particle.INSTANT_EFFECT, groundLoc, 1, 0.1, 0, 0.1, 0);
                        } else {
                            groundLoc.getWorld().spawnParticle(Particle.GLOW, groundLoc, 1, 0.02, 0, 0.02, 0);
                        }
                    }

                    // Bossbar updates
                    BossBar bossBar = activeBossBars.computeIfAbsent(uuid, k -> {
                        // computeIfAbsent creates the bar only on the first tick a player holds
                        // the coin. The bar then persists until removeBossBar takes it away.
                        BossBar bar = Bukkit.createBossBar("", BarColor.YELLOW, BarStyle.SOLID);
                        bar.addPlayer(player);
                        return bar;
                    });

                    if (isBuffActive(player)) {
                        // Show Buff Duration Remaining Bossbar
                        long remainingMs = activeBribeFate.get(uuid) - now;
                        // The value is clamped to the 0 to 1 range that BossBar progress accepts,
                        // and 6000 matches the buff length set on right-click.
                        double progress = Math.max(0, Math.min(1.0, remainingMs / 6000.0));
                        bossBar.setTitle("§d§lFATE BRIBED §7- §f" + String.format("%.1f", remainingMs / 1000.0) + "s Remaining");
                        bossBar.setColor(BarColor.PINK);
                        bossBar.setProgress(progress);

                        // Vigorous particles during Fate Bribe
                        if (ticks % 3 == 0) {
                            Location pLoc = player.getLocation().add(0, 1, 0);
                            player.getWorld().spawnParticle(Particle.INSTANT_EFFECT, pLoc, 2, 0.4, 0.6, 0.4, 0);
                            player.getWorld().spawnParticle(Particle.TRIAL_SPAWNER_DETECTION, pLoc, 1, 0.3, 0.5, 0.3, 0.05);
                        }
                    } else {
                        // Show Coin Charges Bossbar Progress
                        int charges = coinCharges.getOrDefault(uuid, 0);
                        bossBar.setTitle("§6§lThe King's Coin §7| §eCharges: " + charges + " §7/ §e3");
                        // Two charges give 2 / 3.0 ≈ 0.67 progress.
                        bossBar.setProgress(charges / 3.0);
                        // Color is set in both branches, so the bar returns from pink to yellow or
                        // green as soon as the buff ends.
                        if (charges == 3) {
                            bossBar.setColor(BarColor.GREEN);
                        } else {
                            bossBar.setColor(BarColor.YELLOW);
                        }
                    }
                } else {
                    // Cleanup display entities if nugget is no longer in inventory
                    removeDisplay(player);
                    removeBossBar(player);
                }
            }
        }, 1L, 1L);
    }

    // ==========================================
    // ================= GLOW =====================
    // ==========================================
    @EventHandler
    public void onItemSpawn(ItemSpawnEvent event) {
        // Every spawned item entity passes through here, and handleGroundGlow ignores those
        // without the coin marker.
        handleGroundGlow(event.getEntity());
    }

    @EventHandler
    public void onPlayerDrop(PlayerDropItemEvent event) {
        // Items dropped by players are routed through the same glow logic.
        handleGroundGlow(event.getItemDrop());
    }

    @EventHandler
    public void onPickup(EntityPickupItemEvent event) {
        // Any entity picking up the item, not just players, removes its team entry.
        removeGroundGlow(event.getItem());
    }

    @EventHandler
    public void onDespawn(ItemDespawnEvent event) {
        removeGroundGlow(event.getEntity());
    }

    /**
     * The glow flag is set at once, but the team entry that turns the outline gold is added on the
     * next tick. It is skipped if by then the entity is invalid or dead.
     */
    private void handleGroundGlow(Item itemEntity) {
        ItemStack itemStack = itemEntity.getItemStack();

        if (itemStack == null || !itemStack.hasItemMeta()) return;

        ItemMeta meta = itemStack.getItemMeta();

        if (!meta.hasCustomModelData() || meta.getCustomModelData() != 100) return;

        itemEntity.setGlowing(true);

        // The scheduled task captures the item entity and checks it again when it runs, because
        // the entity can vanish in the meantime.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!itemEntity.isValid() || itemEntity.isDead()) return;

            Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
            // The team is created on the main scoreboard the first time it is needed and is reused
            // afterwards. Item entities join it by UUID string.
            Team team = scoreboard.getTeam("art_gold");

            if (team == null) {
                team = scoreboard.registerNewTeam("art_gold");
                team.setColor(ChatColor.GOLD);
            }

            // Entity entries are keyed by the UUID in text form, which is the form
            // removeGroundGlow removes later.
            team.addEntry(itemEntity.getUniqueId().toString());
        });
    }

    /**
     * This applies the same marker check as handleGroundGlow, so only coin items are removed from
     * the item team.
     */
    private void removeGroundGlow(Item itemEntity) {
        ItemStack itemStack = itemEntity.getItemStack();

        if (itemStack == null || !itemStack.hasItemMeta()) return;

        ItemMeta meta = itemStack.getItemMeta();

        if (!meta.hasCustomModelData() || meta.getCustomModelData() != 100) return;

        // If the team was never created, nothing was ever added to it, so there is nothing to
        // remove.
        Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
        Team team = scoreboard.getTeam("art_gold");

        if (team != null) {
            team.removeEntry(itemEntity.getUniqueId().toString());
        }
    }
    // ==========================================
    // ============= DISPLAY =====================
    // ==========================================
    private ItemDisplay spawnDisplay(Player player) {
        // The display spawns at eye level, and the tick task moves it onto its orbit during the
        // same tick.
        ItemDisplay display = player.getWorld().spawn(player.getEyeLocation(), ItemDisplay.class);

        ItemStack displayItem = new ItemStack(Material.GOLD_NUGGET);
        ItemMeta meta = displayItem.getItemMeta();

        if (meta != null) {
            meta.setCustomModelData(100);
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            displayItem.setItemMeta(meta);
        }

        display.setItemStack(displayItem);
        display.setGravity(false);
        display.setInvulnerable(true);

        Transformation t = display.getTransformation();
        // A scale of 0.4 on each axis shrinks the floating coin. Rotation is left to the tick
        // task.
        t.getScale().set(new Vector3f(0.4f, 0.4f, 0.4f));
        display.setTransformation(t);

        return display;
    }

    /**
     * The passive features only need the coin somewhere in the inventory. The first slot carrying
     * model data 100 ends the scan.
     */
    private boolean hasItemInInventory(Player player) {
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.hasItemMeta() && item.getItemMeta().hasCustomModelData()) {
                if (item.getItemMeta().getCustomModelData() == 100) return true;
            }
        }
        return false;
    }

    /**
     * Both abilities, unlike the passive features, require the coin in the main hand.
     */
    private boolean isHoldingItem(Player player) {
        ItemStack main = player.getInventory().getItemInMainHand();
        if (main != null && main.hasItemMeta() && main.getItemMeta().hasCustomModelData()) {
            return main.getItemMeta().getCustomModelData() == 100;
        }
        return false;
    }

    /**
     * The buff counts as active strictly before its expiry time, and a missing entry defaults to
     * 0, which is never in the future.
     */
    private boolean isBuffActive(Player player) {
        return activeBribeFate.getOrDefault(player.getUniqueId(), 0L) > System.currentTimeMillis();
    }

    /**
     * The player team is separate from the item team and keys its entries by player name. This
     * lets the marked player's glow take the gold team color.
     */
    private void addPlayerToGoldTeam(Player player) {
        Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
        Team team = scoreboard.getTeam("art_player_gold");

        if (team == null) {
            team = scoreboard.registerNewTeam("art_player_gold");
            team.setColor(ChatColor.GOLD);
        }

        // Adding a name already on the team just keeps it there, so marking the same player again
        // needs no extra check.
        team.addEntry(player.getName());
    }

    private void removePlayerFromGoldTeam(Player player) {
        Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
        Team team = scoreboard.getTeam("art_player_gold");

        if (team != null) {
            team.removeEntry(player.getName());
        }
    }

    // ==========================================
    // ================= ABILITIES ====================
    // ==========================================
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Main-hand trigger restriction
        if (event.getHand() == EquipmentSlot.OFF_HAND) return;

        // Interact events can fire once per hand, and the off-hand filter above keeps a single
        // click from triggering an ability twice.
        Player player = event.getPlayer();
        // Without the coin in the main hand the event is ignored entirely, so ordinary clicks with
        // other items pass through.
        if (!isHoldingItem(player)) return;

        // ----------------------------------------------------
        // ABILITY 1: BRIBE FATE (Right-Click Air / Block)
        // ----------------------------------------------------
        if (event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            // Charges are checked before anything changes, so a failed attempt spends nothing and
            // leaves the buff untouched.
            int charges = coinCharges.getOrDefault(player.getUniqueId(), 0);

            if (charges <= 0) {
                player.sendMessage("§cYou don't have any Coin Charges stored yet!");
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 1.0f);
                return;
            }

            // Deduct 1 Charge & grant 6 seconds buff
            coinCharges.put(player.getUniqueId(), charges - 1);
            // Using it again while the buff is active costs another charge and resets the expiry
            // to six seconds from now. The time is not added to what is left.
            activeBribeFate.put(player.getUniqueId(), System.currentTimeMillis() + 6000L);

            player.sendMessage("§6§l§oFate has been bribed! Reality bends to your favor.");
            player.playSound(player.getLocation(), Sound.ITEM_ARMOR_EQUIP_GOLD, 1.0f, 1.3f);
            player.playSound(player.getLocation(), Sound.BLOCK_BELL_RESONATE, 0.8f, 1.8f);

            // Cast Particles
            Location center = player.getLocation();
            Particle.DustOptions goldDust = new Particle.DustOptions(Color.fromRGB(255, 215, 0), 1.2f);
            Particle.DustOptions bronzeDust = new Particle.DustOptions(Color.fromRGB(211, 84, 0), 1.0f);

            player.getWorld().spawnParticle(Particle.FLASH, center.clone().add(0, 1, 0), 1);
            player.getWorld().spawnParticle(Particle.TRIAL_SPAWNER_DETECTION_OMINOUS, center.clone().add(0, 1, 0), 25, 0.3, 0.4, 0.3, 0.1);

            // Golden ring on the ground around the holder
            for (int i = 0; i < 40; i++) {
                // Forty points spaced 2π/40 apart form a ring of radius 1.5; for example, i = 10
                // gives an angle of π/2, so x = 1.5 and z = 0.
                double angle = i * Math.PI * 2 / 40;
                double x = Math.sin(angle) * 1.5;
                double z = Math.cos(angle) * 1.5;
                Location particleLoc = center.clone().add(x, 0.15, z);
                player.getWorld().spawnParticle(Particle.DUST, particleLoc, 1, goldDust);
            }

            // Coil gold and bronze dual rings around holder
            for (double y = 0; y <= 2.2; y += 0.1) {
                // The angle grows by 2.5π per block of height, so the coil makes about 2.75 turns
                // over its 2.2-block height.
                double angle = y * Math.PI * 2.5;

                // Bright gold coil
                double x1 = Math.sin(angle) * 0.65;
                // The gold coil has a radius of 0.65 around the player's feet position.
                double z1 = Math.cos(angle) * 0.65;
                player.getWorld().spawnParticle(Particle.DUST, center.clone().add(x1, y, z1), 1, goldDust);

                // Dark bronze coil dual rotation
                double x2 = Math.sin(angle + Math.PI) * 0.65;
                // Offsetting by π puts the bronze point directly opposite the gold one at each
                // height, forming a double helix.
                double z2 = Math.cos(angle + Math.PI) * 0.65;
                player.getWorld().spawnParticle(Particle.DUST, center.clone().add(x2, y, z2), 1, bronzeDust);
            }
        }

        // ----------------------------------------------------
        // ABILITY 2: KING'S MARK (Left-Click Air / Block)
        // ----------------------------------------------------
        if (event.getAction() == Action.LEFT_CLICK_AIR || event.getAction() == Action.LEFT_CLICK_BLOCK) {
            // The mark cooldown is a separate timer from charges and is keyed by the caster.
            long now = System.currentTimeMillis();
            long cd = markCooldown.getOrDefault(player.getUniqueId(), 0L);

            if (now < cd) {
                // Integer division truncates, so 2900 ms left reads as 2s, and under a second
                // reads as 0s.
                long timeLeft = (cd - now) / 1000L;
                player.sendMessage("§cKing's Mark is on cooldown for " + timeLeft + "s!");
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 1.2f);
                return;
            }

            // Get target player in sight (up to 15 blocks)
            Entity targetedEntity = player.getTargetEntity(15);

            // getTargetEntity returns the entity in the line of sight within 15 blocks. Anything
            // that is not a player, including no entity at all, ends the attempt here.
            if (!(targetedEntity instanceof Player targetPlayer)) {
                player.sendMessage("§cYou must look directly at a player within 15 blocks to mark them!");
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 1.2f);
                return;
            }

            // These refusals come before the cooldown is written, so looking at yourself or at a
            // trusted player costs nothing.
            if (targetPlayer.equals(player)) {
                player.sendMessage("§cYou cannot declare yourself a target of greed!");
                return;
            }
            // Check Trusted Status
            if (plugin.isTrusted(player.getUniqueId(), targetPlayer.getUniqueId())) {
                // The trust check passes the caster first and the target second; the damage and
                // death handlers use the same order.
                player.sendMessage("§cYou cannot place the King's Mark on a trusted ally!");
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 1.2f);
                return;
            }

            // Place the curse!
            markCooldown.put(player.getUniqueId(), now + plugin.getCoinCd2() * 1000L);
            // The cooldown written just above is stored only once every check has passed, and
            // getCoinCd2 is in seconds; 45 gives 45000 ms. Marking an already marked player resets
            // their 12 seconds and makes this caster the one who is healed.
            markedPlayers.put(targetPlayer.getUniqueId(), player.getUniqueId());
            markExpiry.put(targetPlayer.getUniqueId(), now + 12000L); // 12 seconds duration

            // Glowing plus gold team membership shows the outline in gold. The tick task undoes
            // both when the mark expires.
            targetPlayer.setGlowing(true);
            addPlayerToGoldTeam(targetPlayer);

            player.sendMessage("§6§l[!] §eYou have applied the §6§lKing's Mark§e onto " + targetPlayer.getName() + " for 12 seconds!");
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_SPLASH_HIGH_SPEED, 1.0f, 1.6f);
            player.playSound(player.getLocation(), Sound.BLOCK_NETHER_GOLD_ORE_BREAK, 1.0f, 0.7f);

            targetPlayer.sendMessage("§c§l[!] §6" + player.getName() + " has cursed you with the §lKing's Mark§c! Every strike against you feeds them.");
            targetPlayer.playSound(targetPlayer.getLocation(), Sound.ENTITY_WITHER_SPAWN, 0.6f, 1.7f);

            // Launch special start mark particles
            Location targetLoc = targetPlayer.getLocation().add(0, 1, 0);
            Particle.DustOptions goldDustLarge = new Particle.DustOptions(Color.fromRGB(255, 215, 0), 2.0f);
            targetPlayer.getWorld().spawnParticle(Particle.DUST, targetLoc, 35, 0.4, 0.6, 0.4, goldDustLarge);
            targetPlayer.getWorld().spawnParticle(Particle.TRIAL_SPAWNER_DETECTION, targetLoc, 20, 0.5, 0.5, 0.5, 0.1);
            targetPlayer.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING, targetLoc, 30, 0.3, 0.5, 0.3, 0.4);
        }
    }

    // ==========================================
    // =========== MECHANIC LISTENERS ===========
    // ==========================================

    // 1. Repeat heal events when marked target takes damage from any source. Runs last, and
    // only for damage that was not cancelled, such as by a dodge.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMarkedTargetDamage(EntityDamageEvent event) {
        // The victim can be hurt by any source, such as falls or fire, not only attacks by the
        // caster.
        if (!(event.getEntity() instanceof Player victim)) return;
        UUID victimUUID = victim.getUniqueId();

        // Only the victim map is checked, so the caster's own damage to the target still heals the
        // caster.
        if (!markedPlayers.containsKey(victimUUID)) return;
        UUID casterUUID = markedPlayers.get(victimUUID);
        Player caster = Bukkit.getPlayer(casterUUID);

        // A caster who quit or dropped the coin gets no heal, but the mark itself stays until it
        // expires.
        if (caster == null || !caster.isOnline() || !hasItemInInventory(caster)) return;
        // Trusted check
        if (plugin.isTrusted(caster.getUniqueId(), victimUUID)) return;

        // Instantly heal +1.5 hearts (3 health points) up to max health
        double maxHealth = caster.getAttribute(Attribute.MAX_HEALTH).getValue();
        // The heal is capped at the attribute's current maximum. A caster at 18 of 20 health goes
        // to min(20, 21) = 20.
        double finalHealth = Math.min(maxHealth, caster.getHealth() + 3.0);
        caster.setHealth(finalHealth);

        // Action bar visual confirmation
        caster.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent("§a§l+1.5♥ Siphoned §7(Target Damaged)"));

        caster.playSound(caster.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.8f, 1.5f);

        // Particle transfer effect
        Location vLoc = victim.getLocation().add(0, 1, 0);
        Location cLoc = caster.getLocation().add(0, 1, 0);
        victim.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, vLoc, 8, 0.3, 0.4, 0.3, 0.1);
        caster.getWorld().spawnParticle(Particle.HEART, cLoc, 1, 0.2, 0.2, 0.2, 0.0);
    }

    // 2. Kill target = Instantly max charges on caster
    @EventHandler
    public void onMarkedTargetDeath(PlayerDeathEvent event) {
        // PlayerDeathEvent only fires for players, so only a marked player's death is handled
        // here.
        Player victim = event.getEntity();
        UUID victimUUID = victim.getUniqueId();

        // Unmarked deaths return before any team or glow change is made.
        if (!markedPlayers.containsKey(victimUUID)) return;
        UUID casterUUID = markedPlayers.get(victimUUID);
        Player caster = Bukkit.getPlayer(casterUUID);

        // The reward needs the caster online, still carrying the coin and not trusting the victim.
        // The mark is removed whether or not the reward is given.
        if (caster != null && caster.isOnline() && hasItemInInventory(caster)) {
            if (!plugin.isTrusted(caster.getUniqueId(), victimUUID)) {  // Trusted check
                // Fill Charges instantly to absolute 3/3 Cap
                coinCharges.put(casterUUID, 3);

                caster.sendMessage("§6§l§m---§6§l KING'S BOUNTY SECURED §m---");
                caster.sendMessage("§eTarget " + victim.getName() + " has fallen while marked. Your Coin Charges have been fully restored!");

                caster.playSound(caster.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.1f);
                caster.playSound(caster.getLocation(), Sound.BLOCK_BELL_USE, 1.0f, 1.0f);

                Location cLoc = caster.getLocation().add(0, 1, 0);
                // Celebratory reward particles
                caster.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING, cLoc, 60, 0.6, 0.8, 0.6, 0.5);
                caster.getWorld().spawnParticle(Particle.FLASH, cLoc, 3);
            }
        }

        // Remove glow state immediately
        victim.setGlowing(false);
        // The mark is cleared right away, so the glow does not carry over to the respawned player
        // while the tick task waits for the expiry time.
        removePlayerFromGoldTeam(victim);

        // Removing both entries also stops the tick task from later sending the dissolve message.
        markedPlayers.remove(victimUUID);
        markExpiry.remove(victimUUID);
    }

    // 3. Fate Bribe Dodge (50%) & Critical Deals (+50% dmg)
    @EventHandler
    public void onCombat(EntityDamageByEntityEvent event) {
        // Handling Defense (Caster getting Hit)
        if (event.getEntity() instanceof Player victim) {
            // This handler runs at normal priority, before the monitor-priority heal, so a dodge
            // cancelled here also stops the heal. A dodged hit returns early and skips the
            // attacker's bonus too.
            if (isBuffActive(victim)) {
                // Math.random is uniform on [0, 1), so exactly half of that range falls below 0.5.
                if (Math.random() < 0.50) {
                    event.setCancelled(true);
                    victim.sendMessage("§e§lDODGED! §7Fate rewrote that attack.");
                    victim.playSound(victim.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 1.0f, 1.8f);
                    // Dodge particle burst
                    victim.getWorld().spawnParticle(Particle.WAX_OFF, victim.getLocation().add(0, 1, 0), 12, 0.3, 0.5, 0.3, 0.1);
                    return;
                }
            }
        }

        // Handling Offense (Caster dealing damage)
        if (event.getDamager() instanceof Player attacker) {
            // getDamager must itself be the player, so hits delivered through another entity, such
            // as a projectile, get no bonus.
            if (isBuffActive(attacker)) {

                // Do not multiply damage if targeting a trusted player
                if (event.getEntity() instanceof Player victim) {
                    // Only player targets are checked for trust; damage to mobs and other entities
                    // is always multiplied.
                    if (plugin.isTrusted(attacker.getUniqueId(), victim.getUniqueId())) return;
                }

                // Multiply inbound base damage by 1.5x
                double currentDamage = event.getDamage();
                // For example, a hit of 8 becomes 12, and the action bar shows +4.0.
                double totalCritDamage = currentDamage * 1.5;
                event.setDamage(totalCritDamage);

                // Visual callbacks
                attacker.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent("§c§lCRITICAL HIT! §e+" + String.format("%.1f", totalCritDamage - currentDamage) + " Fate Damage"));
                attacker.playSound(attacker.getLocation(), Sound.ENTITY_PLAYER_ATTACK_CRIT, 1.0f, 0.85f);
                attacker.playSound(event.getEntity().getLocation(), Sound.BLOCK_ANVIL_PLACE, 0.25f, 1.7f);

                Location targetsBody = event.getEntity().getLocation().add(0, 1, 0);
                attacker.getWorld().spawnParticle(Particle.CRIT, targetsBody, 25, 0.25, 0.4, 0.25, 0.3);
                attacker.getWorld().spawnParticle(Particle.ENCHANTED_HIT, targetsBody, 15, 0.2, 0.3, 0.2, 0.2);
            }
        }
    }

    // ==========================================
    // ================= UTILS ==================
    // ==========================================
    public void clearCooldowns(UUID uuid) {
        // This resets only the mark cooldown and the charges; an active buff and any current mark
        // are left alone.
        markCooldown.remove(uuid);
        coinCharges.put(uuid, 3);
    }
    /**
     * The entry is taken out of the map before the entity is removed, so the next tick for a
     * holder spawns a fresh display.
     */
    private void removeDisplay(Player player) {
        ItemDisplay display = activeDisplays.remove(player.getUniqueId());
        if (display != null) display.remove();
    }

    /**
     * removeAll hides the bar from its viewers, and dropping the map entry lets computeIfAbsent
     * build a new one later.
     */
    private void removeBossBar(Player player) {
        BossBar bar = activeBossBars.remove(player.getUniqueId());
        if (bar != null) bar.removeAll();
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Charges, the mark cooldown and any buff entry are kept, so a player who comes back still
        // has them.
        Player player = e.getPlayer();
        removeDisplay(player);
        removeBossBar(player);
        removePlayerFromGoldTeam(player);

        // Only marks in which the quitting player is the victim are cleared. Marks they placed on
        // others run on until the tick task expires them.
        UUID uuid = player.getUniqueId();
        // Clean up mark state where the quitting player is the marked target, glow included
        if (markedPlayers.containsKey(uuid)) player.setGlowing(false);
        markedPlayers.remove(uuid);
        markExpiry.remove(uuid);
    }

    /**
     * Removes every display and boss bar, takes online marked players off the gold team and ends
     * their glow, then empties all maps. The scheduled timers are not cancelled here.
     */
    public void cleanUp() {
        activeDisplays.values().forEach(Entity::remove);
        activeDisplays.clear();

        activeBossBars.values().forEach(BossBar::removeAll);
        activeBossBars.clear();

        // The loop walks the expiry keys before the maps are cleared; offline victims are skipped
        // because there is no player object to update.
        for (UUID uuid : markExpiry.keySet()) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null && p.isOnline()) {
                p.setGlowing(false);
                removePlayerFromGoldTeam(p);
            }
        }

        markedPlayers.clear();
        markExpiry.clear();
        coinCharges.clear();
        activeBribeFate.clear();
        markCooldown.clear();
    }
}
