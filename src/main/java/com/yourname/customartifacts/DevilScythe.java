/*
 * Turns a netherite sword marked by custom model data 103 into a scythe with three controls, run
 * by Bukkit event handlers and scheduled tasks. The drop key opens a one-row menu that sets a
 * repeating potion passive. The swap key throws a spinning display that swaps the held slot for a
 * placeholder until it comes back. Sneak plus swap rolls dice for either ten seconds of
 * immortality or a stronger next hit. The handlers share UUID-keyed maps: the throw fills
 * lockedSlots and thrownScythes, the return empties them, and the click, drag, place and death
 * handlers keep the placeholder where it is meanwhile. Cooldowns are stored as millisecond
 * deadlines.
 */
package com.yourname.customartifacts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.EntityEffect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.AxisAngle4f;

/**
 * Listener for the Devil Scythe item. All per-player state is held in memory, keyed by UUID.
 * onQuit drops one player's entries but the cooldowns, and cleanUp drops everyone's.
 */
public class DevilScythe implements Listener {

    /**
     * Gives the cooldown seconds and trust checks, and owns every task this class schedules.
     */
    private final CustomArtifacts plugin;
    /**
     * Holds one of "SPEED", "STRENGTH" or "INVISIBILITY". Only onGuiClick writes it and the ticker
     * reads it. Any other value matches no switch case and grants nothing.
     */
    private final Map<UUID, String> chosenPassive = new HashMap<>();
    /**
     * The hotbar index (0-8) that held the scythe when it was thrown. A key being present means a
     * throw is in flight: onOffhandSwap refuses every swap, and the click and drag handlers cancel
     * moves touching that index.
     */
    private final Map<UUID, Integer> lockedSlots = new HashMap<>();
    /** The real stack of a scythe in flight, so it can go back into its slot if the flight is cut short. */
    private final Map<UUID, ItemStack> thrownScythes = new HashMap<>();
    /**
     * Players whose next qualifying scythe hit triggers the cleave in onCombatHit. The gamble's
     * second side adds the player, and the first use removes them.
     */
    private final Set<UUID> doubleSlashActive = new HashSet<>();

    /**
     * Absolute expiry time in epoch milliseconds. A player is on cooldown while the value is
     * greater than now. For example, a 90-second cooldown set at time T stores T + 90000.
     */
    private final Map<UUID, Long> throwCooldown = new HashMap<>();
    /**
     * Same deadline scheme as throwCooldown, for Devil's Gamble, with the seconds taken from
     * getDevilCd2.
     */
    private final Map<UUID, Long> gambleCooldown = new HashMap<>();

    // Trackers for Ability 2 immortality state
    private final Set<UUID> immortalPlayers = new HashSet<>();

    /**
     * Only shown to the player. The menu is recognised by its PassiveGuiHolder, not by this title.
     */
    private final String guiTitle = ChatColor.DARK_RED + "" + ChatColor.BOLD + "Scythe Passives";
    /**
     * isPlaceholder needs an exact match on this name together with STRUCTURE_VOID. Changing the
     * text leaves placeholders already in inventories unrecognised.
     */
    private final String placeholderName = ChatColor.RED + "" + ChatColor.BOLD + "Scythe Harvest Flying...";

    /**
     * Marker holder. onGuiClick tells the passive menu apart from every other inventory with an
     * instanceof check on it.
     */
    private static class PassiveGuiHolder implements InventoryHolder {
        @Override
        public Inventory getInventory() { return null; }
    }

    /**
     * The constructor schedules the passive ticker right away, so the plugin must be able to
     * schedule tasks when this listener is built.
     */
    public DevilScythe(CustomArtifacts plugin) {
        this.plugin = plugin;
        startPassiveTicker();
    }

    /**
     * Delegates to the plugin. Throw hits and the cleave use it to skip players the thrower
     * trusts. Non-player mobs are never checked.
     */
    public boolean isTrusted(UUID owner, UUID target) {
        return plugin.isTrusted(owner, target);
    }

    /**
     * Examples: 90 gives "1m 30s", 60 gives "1m" (zero seconds are left out), 45 gives "45s".
     */
    private static String formatTime(int totalSeconds) {
        if (totalSeconds >= 60) {
            int minutes = totalSeconds / 60;
            int seconds = totalSeconds % 60;
            return minutes + "m" + (seconds > 0 ? " " + seconds + "s" : "");
        }
        return totalSeconds + "s";
    }

    /**
     * Cooldown text is baked into the lore when the item is created, so an existing item keeps its
     * old numbers. Abilities recognise the item only by model data 103.
     */
    public static ItemStack createItem(CustomArtifacts plugin) {
        ItemStack item = new ItemStack(Material.NETHERITE_SWORD);
        ItemMeta meta = item.getItemMeta();

        meta.setDisplayName(ChatColor.RED + "" + ChatColor.BOLD + "Devil Scythe");
        // The marker value that isScythe compares. Every scythe check depends on it.
        meta.setCustomModelData(103);

        // With no plugin, the fallbacks of 90 and 60 seconds only fill the lore text. Real
        // cooldowns always come from the plugin at trigger time.
        int cd1Raw = (plugin != null) ? plugin.getDevilCd1() : 90;
        int cd2Raw = (plugin != null) ? plugin.getDevilCd2() : 60;

        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "Born from the darkest side of the Prestige beam,");
        lore.add(ChatColor.GRAY + "forged to harvest unholy debts across realms.");
        lore.add("");
        lore.add(ChatColor.DARK_RED + "" + ChatColor.BOLD + "Passive: Demonic Alignment " +
                ChatColor.GRAY + "(Press Drop)");
        lore.add(ChatColor.GRAY + "Opens an interface to claim a continuous boon:");
        lore.add(ChatColor.DARK_GRAY + "- " + ChatColor.AQUA + "Speed II " + ChatColor.GRAY + "| " + ChatColor.RED + "Strength I " + ChatColor.GRAY + "| " + ChatColor.LIGHT_PURPLE + "Invisibility");
        lore.add("");
        lore.add(ChatColor.GOLD + "" + ChatColor.BOLD + "Ability 1: Devil's Throw " +
                ChatColor.GRAY + "(Press Offhand)");
        lore.add(ChatColor.GRAY + "Hurls a sideways spinning scythe forward " + ChatColor.YELLOW + "14 blocks" + ChatColor.GRAY + ".");
        lore.add(ChatColor.GRAY + "Deals " + ChatColor.RED + "3 Hearts" + ChatColor.GRAY + " passing out and " + ChatColor.RED + "3 Hearts" + ChatColor.GRAY + " coming back.");
        lore.add(ChatColor.GRAY + "Targets struck are encased in Crimson Logs.");
        lore.add(ChatColor.DARK_GRAY + "» " + ChatColor.DARK_RED + "Cooldown: " + formatTime(cd1Raw));
        lore.add("");
        lore.add(ChatColor.GOLD + "" + ChatColor.BOLD + "Ability 2: Devil's Gamble " +
                ChatColor.GRAY + "(Shift + Offhand)");
        lore.add(ChatColor.GRAY + "Roll dice with the underworld. " + ChatColor.YELLOW + "50% Split Chance" + ChatColor.GRAY + ":");
        lore.add(ChatColor.DARK_GRAY + "• " + ChatColor.AQUA + "Gain Absolute Immortality for 10s wrapped in a cosmic aura.");
        lore.add(ChatColor.DARK_GRAY + "• " + ChatColor.RED + "Next strike delivers a spectacular unholy blast cleave.");
        lore.add(ChatColor.DARK_GRAY + "» " + ChatColor.DARK_RED + "Cooldown: " + formatTime(cd2Raw));

        meta.setLore(lore);
        // Unbreakable, so swings and throws never wear the item out.
        meta.setUnbreakable(true);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Uses the default lore cooldowns through the null-plugin path.
     */
    public static ItemStack createItem() { return createItem(null); }

    /**
     * Only the model data is compared, so any item of any material with data 103 counts as a
     * scythe.
     */
    private boolean isScythe(ItemStack item) {
        return item != null && item.hasItemMeta() && item.getItemMeta().hasCustomModelData()
                && item.getItemMeta().getCustomModelData() == 103;
    }

    /**
     * Needs both the STRUCTURE_VOID type and the exact placeholder name, so an ordinary structure
     * void item never matches.
     */
    private boolean isPlaceholder(ItemStack item) {
        return item != null && item.getType() == Material.STRUCTURE_VOID
                && item.hasItemMeta() && item.getItemMeta().getDisplayName().equals(placeholderName);
    }

    /**
     * Checks the whole contents array. While the scythe is in flight its slot holds the
     * placeholder, so the passive stops being refreshed and the last 40-tick effect runs out
     * within two seconds.
     */
    private boolean hasItemInInventory(Player player) {
        for (ItemStack item : player.getInventory().getContents()) {
            if (isScythe(item)) return true;
        }
        return false;
    }

    // Helper to deal raw hearts damage even if armor is present. Setting health fires no damage
    // event, so a player under gamble immortality is skipped here.
    private void applyDirectDamage(LivingEntity target, double amount, Player source) {
        // Does nothing for a null or dead target, or one under gamble immortality.
        if (target == null || target.isDead() || immortalPlayers.contains(target.getUniqueId())) return;
        // Example: 20 health minus 6 sets 14 directly, skipping armor and damage events. 5 health
        // minus 6 gives -1, so the kill goes through damage(1000) instead, a real damage event
        // with the thrower as source.
        double calculatedHealth = target.getHealth() - amount;
        if (calculatedHealth <= 0) {
            target.damage(1000.0, source);
        } else {
            target.setHealth(calculatedHealth);
            // setHealth shows no hurt animation, so the HIT effect plays it by hand.
            target.playEffect(EntityEffect.HIT);
        }
    }

    // --- PASSIVE MANAGEMENT ---
    private void startPassiveTicker() {
        // Runs once a second after a one-second delay. Each effect lasts 40 ticks, so refreshes
        // overlap and never lapse. The flags are ambient, no particles, icon shown. Amplifier 1
        // means level II.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                // Players without a scythe are skipped, so their effect expires within 40 ticks of
                // losing the item.
                if (!hasItemInInventory(player)) continue;
                String passive = chosenPassive.get(player.getUniqueId());
                if (passive == null) continue;
                switch (passive) {
                    case "SPEED" -> player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 40, 1, true, false, true));
                    case "STRENGTH" -> player.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 40, 0, true, false, true));
                    case "INVISIBILITY" -> player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 40, 0, true, false, true));
                }
            }
        }, 20L, 20L);
    }

    // --- CONTROLS ---
    @EventHandler(priority = EventPriority.HIGH)
    public void onDropButton(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        ItemStack dropped = event.getItemDrop().getItemStack();
        // Dropping the placeholder would empty the locked slot, and the return logic relies on
        // that slot.
        if (isPlaceholder(dropped)) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "You cannot cast aside your bond mid-harvest!");
            return;
        }
        // The drop key is repurposed. The scythe can never be dropped with it; the menu opens
        // instead.
        if (isScythe(dropped)) {
            event.setCancelled(true);
            openPassiveGUI(player);
        }
    }

    private void openPassiveGUI(Player player) {
        // Nine slots in one row, with the three choices at indexes 2, 4 and 6.
        Inventory gui = Bukkit.createInventory(new PassiveGuiHolder(), 9, guiTitle);
        gui.setItem(2, createGuiItem(Material.SUGAR, ChatColor.AQUA + "" + ChatColor.BOLD + "Swift Agility", ChatColor.GRAY + " Grants continuous " + ChatColor.AQUA + "Speed II"));
        gui.setItem(4, createGuiItem(Material.BLAZE_POWDER, ChatColor.RED + "" + ChatColor.BOLD + "Brute Power", ChatColor.GRAY + " Grants continuous " + ChatColor.RED + "Strength I"));
        gui.setItem(6, createGuiItem(Material.FERMENTED_SPIDER_EYE, ChatColor.LIGHT_PURPLE + "" + ChatColor.BOLD + "Phantom Veil", ChatColor.GRAY + " Grants continuous " + ChatColor.LIGHT_PURPLE + "Invisibility"));
        player.openInventory(gui);
        player.playSound(player.getLocation(), Sound.BLOCK_BREWING_STAND_BREW, 0.8f, 0.5f);
    }

    private ItemStack createGuiItem(Material mat, String name, String loreLine) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(Collections.singletonList(loreLine));
        item.setItemMeta(meta);
        return item;
    }

    @EventHandler
    public void onGuiClick(InventoryClickEvent event) {
        // The holder check comes before the cancel, so only this menu is affected. getInventory is
        // the view's top inventory, so clicks in the player's own half are cancelled too while the
        // menu is open.
        if (!(event.getInventory().getHolder() instanceof PassiveGuiHolder)) return;
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;
        ItemStack clicked = event.getCurrentItem();
        // Empty slots and items without meta return early, leaving the menu open.
        if (clicked == null || !clicked.hasItemMeta()) return;

        UUID uuid = player.getUniqueId();
        // The choice is made by material, not slot. A clicked item that matches none of the three
        // still plays the sound and closes the menu.
        Material type = clicked.getType();

        if (type == Material.SUGAR) {
            // Overwrites any earlier choice, so only one passive is active. A replaced effect
            // stays until its 40 ticks run out.
            chosenPassive.put(uuid, "SPEED");
            player.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "[!] " + ChatColor.GRAY + "Aligned with " + ChatColor.AQUA + "Speed II" + ChatColor.GRAY + ".");
        } else if (type == Material.BLAZE_POWDER) {
            chosenPassive.put(uuid, "STRENGTH");
            player.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "[!] " + ChatColor.GRAY + "Aligned with " + ChatColor.RED + "Strength I" + ChatColor.GRAY + ".");
        } else if (type == Material.FERMENTED_SPIDER_EYE) {
            chosenPassive.put(uuid, "INVISIBILITY");
            player.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "[!] " + ChatColor.GRAY + "Aligned with " + ChatColor.LIGHT_PURPLE + "Invisibility" + ChatColor.GRAY + ".");
        }

        player.playSound(player.getLocation(), Sound.ENTITY_EVOKER_CAST_SPELL, 1.0f, 1.2f);
        player.closeInventory();
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onOffhandSwap(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();

        // While a throw is in flight, every swap is refused whatever is held. A placeholder on
        // either side is refused too, so it never reaches the offhand.
        if (lockedSlots.containsKey(player.getUniqueId()) || isPlaceholder(mainHand) || isPlaceholder(event.getOffHandItem())) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "Your Scythe is currently away!");
            return;
        }

        // Swaps of anything other than a held scythe go through untouched.
        if (!isScythe(mainHand)) return;
        // Cancelling keeps the scythe in the main hand. The swap key then acts only as the ability
        // trigger.
        event.setCancelled(true);

        UUID uuid = player.getUniqueId();
        long currentTime = System.currentTimeMillis();

        // --- DEVIL GAMBLE TRIGGER ---
        if (player.isSneaking()) {
            // Integer division truncates, so 4500 ms left shows "4s" and anything under a second
            // shows "0s".
            if (gambleCooldown.containsKey(uuid) && gambleCooldown.get(uuid) > currentTime) {
                long timeLeft = (gambleCooldown.get(uuid) - currentTime) / 1000;
                player.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "[!] " + ChatColor.GRAY + "Devil's Gamble is on cooldown for " + ChatColor.YELLOW + timeLeft + "s" + ChatColor.GRAY + ".");
                return;
            }
            // Sneaking alone picks the ability. A sneaking player whose gamble is cooling down
            // never falls through to the throw.
            triggerDevilGamble(player);
            return;
        }

        // --- DEVIL THROW TRIGGER ---
        if (throwCooldown.containsKey(uuid) && throwCooldown.get(uuid) > currentTime) {
            long timeLeft = (throwCooldown.get(uuid) - currentTime) / 1000;
            player.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "[!] " + ChatColor.GRAY + "Devil's Throw is on cooldown for " + ChatColor.YELLOW + timeLeft + "s" + ChatColor.GRAY + ".");
            return;
        }

        triggerDevilsThrow(player);
    }

    // --- IMMORTALITY PROTECTION ---
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onImmortalDamage(EntityDamageEvent event) {
        // HIGHEST with ignoreCancelled cancels every damage cause, including entity hits. Because
        // EntityDamageByEntityEvent is a subclass, the MONITOR cleave never fires against an
        // immortal player.
        if (!(event.getEntity() instanceof Player player)) return;
        if (immortalPlayers.contains(player.getUniqueId())) {
            event.setCancelled(true);
            player.getWorld().spawnParticle(Particle.TRIAL_SPAWNER_DETECTION, player.getLocation().add(0, 1, 0), 3, 0.2, 0.4, 0.2, 0.0);
        }
    }

    // --- DEVIL'S THROW LOGIC ---
    private void triggerDevilsThrow(Player player) {
        UUID uuid = player.getUniqueId();
        // The cooldown starts at launch, not when the scythe returns.
        throwCooldown.put(uuid, System.currentTimeMillis() + (plugin.getDevilCd1() * 1000L));

        int originSlot = player.getInventory().getHeldItemSlot();
        ItemStack scytheItem = player.getInventory().getItem(originSlot);

        // The slot and the real stack are recorded before the placeholder replaces them, so a
        // return or quit can restore the exact stack.
        lockedSlots.put(uuid, originSlot);
        thrownScythes.put(uuid, scytheItem);
        ItemStack lockPlaceholder = new ItemStack(Material.STRUCTURE_VOID);
        ItemMeta pMeta = lockPlaceholder.getItemMeta();
        pMeta.setDisplayName(placeholderName);
        lockPlaceholder.setItemMeta(pMeta);
        player.getInventory().setItem(originSlot, lockPlaceholder);

        Location startLoc = player.getEyeLocation();
        Vector direction = startLoc.getDirection().normalize();

        // The display shows a freshly built scythe, not the real stack, which stays only in
        // thrownScythes.
        ItemDisplay display = startLoc.getWorld().spawn(startLoc, ItemDisplay.class);
        display.setItemStack(createItem(plugin));
        display.setGravity(false);
        display.setGlowing(true);
        // The glow colour comes from a scoreboard team. Without the team the glow would use the
        // default colour.
        applyRedGlowTeam(display);

        Transformation initialTrans = display.getTransformation();
        initialTrans.getScale().set(1.2f, 1.2f, 1.2f);
        // A 90-degree turn about Z lays the blade sideways. Each tick sets this again after
        // changing the spin.
        initialTrans.getRightRotation().set(new AxisAngle4f((float) Math.toRadians(90), 0, 0, 1));
        display.setTransformation(initialTrans);

        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 1.1f, 0.6f);
        player.playSound(player.getLocation(), Sound.ITEM_TRIDENT_THROW, 1.1f, 0.7f);

        new BukkitRunnable() {
            int tick = 0;
            boolean returning = false;
            final Set<UUID> hitOnWayOut = new HashSet<>();
            final Set<UUID> hitOnWayBack = new HashSet<>();
            Location currentLoc = startLoc.clone();

            @Override
            public void run() {
                // The task starts with no delay, so the first run sees tick 1.
                tick++;
                // onQuit has already put the real stack back into its slot. One still in flight is
                // dropped where the display currently is.
                if (!player.isOnline()) {
                    // Removing the entry acts as a claim: only one of onQuit and this task returns
                    // the stack. Passing a null player makes it drop at the display's location.
                    if (thrownScythes.remove(uuid) != null) safelyReturnScythe(null, originSlot, scytheItem, currentLoc);
                    removeRedGlowTeam(display);
                    display.remove();
                    cancel();
                    return;
                }

                Transformation trans = display.getTransformation();
                // Spins 0.65 radians per tick about the vertical axis.
                trans.getLeftRotation().set(new AxisAngle4f((float) (tick * 0.65), 0, 1, 0));
                trans.getRightRotation().set(new AxisAngle4f((float) Math.toRadians(90), 0, 0, 1));
                trans.getScale().set(1.2f, 1.2f, 1.2f);
                display.setTransformation(trans);

                // Push out for 14 ticks, then home back to the thrower
                if (!returning) {
                    // Ticks 1-14 each move 1.1 blocks, so the outbound leg reaches 15.4 blocks
                    // from the eye before turning.
                    currentLoc.add(direction.clone().multiply(1.1));
                    if (tick >= 14) returning = true;
                } else {
                    // Recomputed every tick, so the scythe follows a thrower who moves.
                    Vector homeVector = player.getEyeLocation().toVector().subtract(currentLoc.toVector());
                    // Ends on arrival within 1.3 blocks, or after tick 38 at most. That allows 24
                    // return ticks, about 30 blocks at 1.25 each.
                    if (homeVector.length() < 1.3 || tick > 38) {
                        // The union visits each struck entity once, whichever legs hit it.
                        Set<UUID> uniqueHits = new HashSet<>(hitOnWayOut);
                        uniqueHits.addAll(hitOnWayBack);

                        for (UUID targetId : uniqueHits) {
                            Entity targetEntity = Bukkit.getEntity(targetId);
                            // Entities that were removed or unloaded since the hit are skipped.
                            if (!(targetEntity instanceof LivingEntity victim)) continue;
                            boolean outHit = hitOnWayOut.contains(targetId);
                            boolean backHit = hitOnWayBack.contains(targetId);

                            // Example: a mob hit on both legs takes 6 + 6 + 4 = 16 health in
                            // total. One hit on only one leg is frozen in logs instead.
                            if (outHit && backHit) {
                                applyDirectDamage(victim, 4.0, player);
                                victim.getWorld().spawnParticle(Particle.EXPLOSION, victim.getLocation().add(0, 1, 0), 1, 0, 0, 0, 0);
                                victim.getWorld().playSound(victim.getLocation(), Sound.ENTITY_WITHER_BREAK_BLOCK, 0.8f, 0.6f);
                            } else {
                                victim.getWorld().spawnParticle(Particle.LARGE_SMOKE, victim.getLocation().add(0, 1, 0), 4, 0.1, 0.1, 0.1, 0.01);
                                executeCrimsonFreeze(victim);
                            }
                        }
                        // Same claim as the offline branch, so a quit in between never makes a
                        // second copy.
                        if (thrownScythes.remove(uuid) != null) safelyReturnScythe(player, originSlot, scytheItem, currentLoc);
                        removeRedGlowTeam(display);
                        display.remove();
                        cancel();
                        return;
                    } else {
                        // Homing moves 1.25 blocks per tick, faster than the 1.1 outbound pace.
                        currentLoc.add(homeVector.normalize().multiply(1.25));
                    }
                }

                display.teleport(currentLoc);
                currentLoc.getWorld().spawnParticle(Particle.FLAME, currentLoc, 4, 0.15, 0.15, 0.15, 0.03);
                currentLoc.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME, currentLoc, 1, 0.1, 0.1, 0.1, 0.01);

                // Searches a 1.2-block box around the display. The thrower is excluded, and
                // trusted players are skipped.
                for (Entity entity : display.getNearbyEntities(1.2, 1.2, 1.2)) {
                    if (!(entity instanceof LivingEntity target) || entity.equals(player)) continue;
                    if (target instanceof Player && isTrusted(player.getUniqueId(), target.getUniqueId())) continue;

                    UUID targetUuid = target.getUniqueId();
                    boolean processHit = false;

                    // Separate sets for each leg allow at most one hit per entity per direction.
                    if (!returning) {
                        if (!hitOnWayOut.contains(targetUuid)) { hitOnWayOut.add(targetUuid); processHit = true; }
                    } else {
                        if (!hitOnWayBack.contains(targetUuid)) { hitOnWayBack.add(targetUuid); processHit = true; }
                    }

                    if (processHit) {
                        // 6.0 health is three hearts, applied directly past armor.
                        applyDirectDamage(target, 6.0, player);
                        target.getWorld().spawnParticle(Particle.CRIT, target.getLocation().add(0, 1, 0), 8, 0.1, 0.1, 0.1, 0.05);
                        target.getWorld().playSound(target.getLocation(), Sound.ENTITY_ITEM_BREAK, 0.8f, 0.5f);
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    // --- DARK RED TEAM SYNC ---
    private void applyRedGlowTeam(Entity entity) {
        // Teams match non-player entities by UUID string, so the display's UUID is added. The team
        // is created once with DARK_RED. Exceptions are swallowed, leaving the default glow
        // colour.
        try {
            Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
            Team team = scoreboard.getTeam("ScytheDarkRed");
            if (team == null) {
                team = scoreboard.registerNewTeam("ScytheDarkRed");
                team.setColor(ChatColor.DARK_RED);
            }
            team.addEntry(entity.getUniqueId().toString());
        } catch (Exception ignored) {}
    }

    private void removeRedGlowTeam(Entity entity) {
        try {
            Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
            Team team = scoreboard.getTeam("ScytheDarkRed");
            // Called on every path that ends the flight, so team entries do not pile up.
            if (team != null) team.removeEntry(entity.getUniqueId().toString());
        } catch (Exception ignored) {}
    }

    /**
     * An online player gets the slot unlocked. The stack goes back into the slot if it still holds
     * any structure void; otherwise it is added anywhere, and dropped at their feet if the
     * inventory is full. A null or offline player gets a drop at dropFallback.
     */
    private void safelyReturnScythe(Player player, int slot, ItemStack scythe, Location dropFallback) {
        if (player != null && player.isOnline()) {
            lockedSlots.remove(player.getUniqueId());
            ItemStack current = player.getInventory().getItem(slot);
            // Only the type is checked here, not the placeholder name.
            if (current != null && current.getType() == Material.STRUCTURE_VOID) {
                player.getInventory().setItem(slot, scythe);
            } else {
                Map<Integer, ItemStack> failed = player.getInventory().addItem(scythe);
                if (!failed.isEmpty()) player.getWorld().dropItemNaturally(player.getLocation(), scythe);
            }
            player.playSound(player.getLocation(), Sound.ITEM_TRIDENT_RETURN, 1.0f, 0.8f);
        } else {
            dropFallback.getWorld().dropItemNaturally(dropFallback, scythe);
        }
    }

    /**
     * Puts a scythe still in flight back into its slot, for a thrower who leaves or a plugin that
     * stops while the inventory can still be saved.
     */
    private void returnThrownScythe(Player player) {
        // Removed first, so the flight task finds no entry and cannot return a second copy.
        ItemStack scythe = thrownScythes.remove(player.getUniqueId());
        // The slot comes from lockedSlots, and safelyReturnScythe then clears that lock.
        if (scythe != null) safelyReturnScythe(player, lockedSlots.get(player.getUniqueId()), scythe, player.getLocation());
    }

    private void executeCrimsonFreeze(LivingEntity target) {
        // Snaps to the block corner, so the hyphae display lines up with the block grid.
        Location blockLoc = target.getLocation().getBlock().getLocation();
        BlockDisplay lowerDisplay = blockLoc.getWorld().spawn(blockLoc, BlockDisplay.class);
        lowerDisplay.setBlock(Material.CRIMSON_HYPHAE.createBlockData());

        target.getWorld().playSound(target.getLocation(), Sound.BLOCK_NETHER_WOOD_PLACE, 1.5f, 0.5f);
        target.getWorld().spawnParticle(Particle.LAVA, target.getLocation().add(0, 0.5, 0), 15, 0.3, 0.3, 0.3, 0.1);

        // Taken once, including facing. Teleporting here every tick pins the target in place for
        // up to 100 ticks, five seconds.
        final Location fixedLoc = target.getLocation();

        new BukkitRunnable() {
            int duration = 0;
            @Override
            public void run() {
                duration++;
                // Stops after 100 ticks, on death, or once the target is no longer valid. Each
                // stop removes the display.
                if (!target.isValid() || target.isDead() || duration >= 100) {
                    lowerDisplay.remove();
                    fixedLoc.getWorld().playSound(fixedLoc, Sound.BLOCK_NETHER_WOOD_BREAK, 1.2f, 0.7f);
                    cancel();
                    return;
                }
                target.teleport(fixedLoc);
                // Flames every fifth tick, four times a second.
                if (duration % 5 == 0) {
                    fixedLoc.getWorld().spawnParticle(Particle.SMALL_FLAME, fixedLoc.clone().add(0, 0.3, 0), 3, 0.2, 0.2, 0.2, 0.01);
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    // --- DEVIL'S GAMBLE LOGIC ---
    private void triggerDevilGamble(Player player) {
        UUID uuid = player.getUniqueId();
        // The cooldown is spent at the start, even if the roll never finishes.
        gambleCooldown.put(uuid, System.currentTimeMillis() + (plugin.getDevilCd2() * 1000L));

        // The dice floats 2.3 blocks above the feet and is moved there again each tick.
        Location diceLoc = player.getLocation().add(0, 2.3, 0);
        ItemDisplay rollingDice = diceLoc.getWorld().spawn(diceLoc, ItemDisplay.class);
        rollingDice.setItemStack(new ItemStack(Material.REINFORCED_DEEPSLATE));
        rollingDice.setGravity(false);

        player.getWorld().playSound(player.getLocation(), Sound.BLOCK_CHAIN_BREAK, 0.9f, 1.1f);

        String[] visualFrames = {"§4§l⚀", "§c§l⚁", "§4§l⚂", "§c§l⚃", "§4§l⚄", "§c§l⚅"};

        new BukkitRunnable() {
            int rollingTicks = 0;
            @Override
            public void run() {
                // Going offline mid-roll gives no result, and the cooldown stays spent.
                if (!player.isOnline()) {
                    rollingDice.remove();
                    cancel();
                    return;
                }

                // Twenty frames play, then the result comes on the 21st run, about one second in.
                if (rollingTicks >= 20) {
                    rollingDice.remove();
                    executeGambleSelection(player, uuid);
                    cancel();
                    return;
                }

                rollingTicks++;
                // rollingTicks runs from 1 to 20 here and cycles through the six frames by modulo.
                String dynamicFrame = visualFrames[rollingTicks % visualFrames.length];
                player.sendTitle(ChatColor.RED + "" + ChatColor.BOLD + "- ROLLING DICE -",
                        ChatColor.DARK_RED + "" + ChatColor.BOLD + "» " + dynamicFrame + " " + ChatColor.RED + "" + ChatColor.BOLD + "«",
                        0, 4, 0);

                Transformation matrixTrans = rollingDice.getTransformation();
                matrixTrans.getLeftRotation().set(new AxisAngle4f((float) (rollingTicks * 1.3), 1, 1, 0));
                matrixTrans.getRightRotation().set(new AxisAngle4f((float) (rollingTicks * 0.9), 0, 1, 1));
                rollingDice.setTransformation(matrixTrans);
                // Follows the player so the dice stays overhead while they move.
                rollingDice.teleport(player.getLocation().add(0, 2.3, 0));

                if (rollingTicks % 2 == 0) {
                    // Pitch rises 0.03 per step: 1.46 at tick 2, 2.0 at tick 20.
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, 0.6f, 1.4f + (rollingTicks * 0.03f));
                    player.getWorld().spawnParticle(Particle.CRIT, player.getLocation().add(0, 1, 0), 3, 0.2, 0.2, 0.2, 0.02);
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void executeGambleSelection(Player player, UUID uuid) {
        player.getWorld().playSound(player.getLocation(), Sound.BLOCK_END_PORTAL_SPAWN, 1.0f, 1.0f);
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_WITHER_AMBIENT, 0.5f, 1.5f);

        // Math.random() below 0.5 gives an even split between the two sides.
        if (Math.random() < 0.5) {
            // SIDE 1: IMMORTALITY with a swirling aura helix
            immortalPlayers.add(uuid);
            player.sendTitle(ChatColor.AQUA + "" + ChatColor.BOLD + "IMMORTAL", ChatColor.GRAY + "transcending death for 10s", 5, 35, 10);
            player.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "GAMBLE! " + ChatColor.AQUA + "" + ChatColor.BOLD + "IMMORTALITY: " + ChatColor.GRAY + "The darkest side of the Prestige Beam shields your life-force!");
            player.playSound(player.getLocation(), Sound.ITEM_TOTEM_USE, 0.6f, 0.5f);

            // Start 10-second aura ticker
            new BukkitRunnable() {
                // Counts 0-199 for 200 ticks, ten seconds.
                int runTicks = 0;
                @Override
                public void run() {
                    // Also ends when the uuid has been removed elsewhere, by onQuit or cleanUp.
                    // The removal is harmless if repeated.
                    if (!player.isOnline() || runTicks >= 200 || !immortalPlayers.contains(uuid)) {
                        immortalPlayers.remove(uuid);
                        if (player.isOnline()) {
                            player.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "[!] " + ChatColor.GRAY + "Your unholy immortality has faded.");
                            player.playSound(player.getLocation(), Sound.BLOCK_BEACON_DEACTIVATE, 1.0f, 0.7f);
                        }
                        cancel();
                        return;
                    }

                    // Spin aura rings around the player's current location
                    Location loc = player.getLocation();
                    double radius = 0.8;
                    int lines = 2;

                    for (int l = 0; l < lines; l++) {
                        // Two strands half a turn (pi) apart, advancing 0.2 radians per tick.
                        double angle = runTicks * 0.20 + (l * Math.PI);
                        double x = radius * Math.cos(angle);
                        double z = radius * Math.sin(angle);
                        // Vertical helix tracker traversing from bottom to top of player frame
                        double y = ((runTicks * 0.05) + (l * 1.0)) % 2.0;

                        Location particleLoc = loc.clone().add(x, y, z);
                        particleLoc.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME, particleLoc, 1, 0, 0, 0, 0);

                        // Add a secondary soft particle layer to enhance aesthetic depth
                        if (runTicks % 2 == 0) {
                            particleLoc.getWorld().spawnParticle(Particle.TRIAL_SPAWNER_DETECTION_OMINOUS, particleLoc, 1, 0, 0, 0, 0);
                        }
                    }

                    // Periodic ambient beacon sound reminder
                    if (runTicks % 20 == 0) {
                        player.getWorld().playSound(loc, Sound.BLOCK_BEACON_AMBIENT, 0.8f, 1.4f);
                    }

                    runTicks++;
                }
            }.runTaskTimer(plugin, 0L, 1L);

        } else {
            // SIDE 2: EXECUTIONER
            doubleSlashActive.add(uuid);
            // The flag just set has no timer. It lasts until a qualifying hit, a quit or cleanUp.
            player.sendTitle(ChatColor.YELLOW + "" + ChatColor.BOLD + "EXECUTIONER", ChatColor.GRAY + "Your next slash will rip wide open!", 5, 35, 10);
            player.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "GAMBLE! " + ChatColor.YELLOW + "" + ChatColor.BOLD + "EXECUTIONER: " + ChatColor.GRAY + "Your next slash will rip wide open!");
            player.playSound(player.getLocation(), Sound.BLOCK_CHAIN_PLACE, 1.0f, 0.6f);
        }
    }

    // --- DEVIL'S EXECUTION COMBAT CLEAVE LISTENER ---
    // Runs after every other handler, and only for a hit that was not cancelled.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCombatHit(EntityDamageByEntityEvent event) {
        // Only direct player hits count. Projectiles are not Players, so arrows never trigger the
        // cleave.
        if (!(event.getDamager() instanceof Player attacker)) return;

        UUID attUuid = attacker.getUniqueId();
        // Needs the flag and a scythe in the main hand at hit time. Otherwise the flag is kept for
        // later.
        if (doubleSlashActive.contains(attUuid) && isScythe(attacker.getInventory().getItemInMainHand())) {
            if (!(event.getEntity() instanceof LivingEntity victim)) return;
            // Returning before the removal keeps the charge when a trusted player is hit.
            if (victim instanceof Player && isTrusted(attacker.getUniqueId(), victim.getUniqueId())) return;

            // Removed before the extra damage, because damage(1000) and the bleed fire new damage
            // events with this attacker. Those events re-enter this handler and must not cleave
            // again.
            doubleSlashActive.remove(attUuid);
            // Adds 8.0 direct health on top of the hit's own damage, which MONITOR leaves
            // unchanged.
            applyDirectDamage(victim, 8.0, attacker);
            attacker.sendMessage(ChatColor.DARK_RED + "" + ChatColor.BOLD + "» DOUBLE SLASH! " + ChatColor.RED + "+4 Hearts Inflicted.");

            // Fixed at the hit, so the rings expand where the victim stood.
            Location blastCenter = victim.getLocation().add(0, 0.5, 0);
            victim.getWorld().playSound(victim.getLocation(), Sound.ENTITY_PLAYER_ATTACK_CRIT, 1.4f, 0.4f);
            victim.getWorld().playSound(victim.getLocation(), Sound.ENTITY_DRAGON_FIREBALL_EXPLODE, 1.2f, 0.5f);
            victim.getWorld().playSound(victim.getLocation(), Sound.BLOCK_GLASS_BREAK, 1.0f, 0.4f);
            victim.getWorld().spawnParticle(Particle.SWEEP_ATTACK, victim.getLocation().add(0, 1, 0), 4, 0.4, 0.2, 0.4, 0.0);

            new BukkitRunnable() {
                // Rings grow 0.5 per tick from 0.4 while below 4.5: nine rings from 0.4 to 4.4.
                // Points are radius * 16, truncated: 6 at 0.4, 70 at 4.4.
                double radius = 0.4;
                final double maxRadius = 4.5;
                final Particle.DustOptions darkRedDust = new Particle.DustOptions(Color.fromRGB(130, 0, 0), 1.8f);

                @Override
                public void run() {
                    if (radius >= maxRadius || !victim.isValid()) {
                        cancel();
                        return;
                    }
                    int particlePoints = (int) (radius * 16);
                    for (int i = 0; i < particlePoints; i++) {
                        double angle = i * 2 * Math.PI / particlePoints;
                        double x = radius * Math.cos(angle);
                        double z = radius * Math.sin(angle);
                        Location particleLoc = blastCenter.clone().add(x, 0.2, z);
                        particleLoc.getWorld().spawnParticle(Particle.DUST, particleLoc, 1, 0.0, 0.0, 0.0, 0.0, darkRedDust);
                        // Flames fill the inner rings below 3 and smoke the outer ones above 2,
                        // overlapping between the two.
                        if (radius < 3.0 && i % 3 == 0) {
                            particleLoc.getWorld().spawnParticle(Particle.FLAME, particleLoc, 1, 0.05, 0.05, 0.05, 0.02);
                        }
                        if (radius > 2.0 && i % 4 == 0) {
                            particleLoc.getWorld().spawnParticle(Particle.LARGE_SMOKE, particleLoc, 1, 0.10, 0.10, 0.10, 0.01);
                        }
                    }
                    radius += 0.5;
                }
            }.runTaskTimer(plugin, 0L, 1L);

            // Bleeds at ticks 40, 80 and 120, each 2.0 through normal damage, so armor and events
            // apply. The fourth run cancels.
            new BukkitRunnable() {
                int bleedHits = 0;
                @Override
                public void run() {
                    if (!victim.isValid() || victim.isDead() || bleedHits >= 3) {
                        cancel();
                        return;
                    }
                    bleedHits++;
                    victim.damage(2.0, attacker);
                    victim.getWorld().spawnParticle(Particle.DAMAGE_INDICATOR, victim.getLocation().add(0, 0.8, 0), 8, 0.1, 0.2, 0.1, 0.0);
                    victim.getWorld().playSound(victim.getLocation(), Sound.ENTITY_PLAYER_HURT, 0.6f, 0.4f);
                }
            }.runTaskTimer(plugin, 40L, 40L);
        }
    }

    /**
     * Drops both deadlines, so either ability works on the next swap.
     */
    public void clearCooldowns(UUID uuid) { throwCooldown.remove(uuid); gambleCooldown.remove(uuid); }
    public void cleanUp() {
        // In-flight scythes go back to online players before the maps are cleared, since the
        // return needs the locked slot.
        for (Player player : Bukkit.getOnlinePlayers()) returnThrownScythe(player);
        chosenPassive.clear(); lockedSlots.clear(); doubleSlashActive.clear();
        throwCooldown.clear(); gambleCooldown.clear(); immortalPlayers.clear();
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onSlotLockClick(InventoryClickEvent event) {
        // The placeholder can never be picked up, moved or swapped in any open view.
        if (isPlaceholder(event.getCurrentItem()) || isPlaceholder(event.getCursor())) {
            event.setCancelled(true);
            return;
        }
        if (event.getWhoClicked() instanceof Player player && lockedSlots.containsKey(player.getUniqueId())) {
            int lockedSlot = lockedSlots.get(player.getUniqueId());
            // getHotbarButton is -1 unless a number key was used. Any click whose slot index or
            // number key equals the locked index is cancelled.
            if (event.getSlot() == lockedSlot || event.getHotbarButton() == lockedSlot) event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlaceholderDrag(InventoryDragEvent event) {
        if (isPlaceholder(event.getOldCursor()) || isPlaceholder(event.getCursor())) {
            event.setCancelled(true);
            return;
        }
        if (lockedSlots.containsKey(event.getWhoClicked().getUniqueId())) {
            int lockedSlot = lockedSlots.get(event.getWhoClicked().getUniqueId());
            // Raw slots are view indexes and inventory slots are per-inventory. A match on either
            // cancels the drag.
            if (event.getRawSlots().contains(lockedSlot) || event.getInventorySlots().contains(lockedSlot)) event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlaceholderPlace(BlockPlaceEvent event) {
        // Structure void is a placeable block, so placing the placeholder is blocked.
        if (isPlaceholder(event.getItemInHand())) event.setCancelled(true);
    }

    @EventHandler
    public void onThrowerDeath(PlayerDeathEvent event) {
        // The placeholder never drops. The scythe in flight returns to the inventory as usual.
        event.getDrops().removeIf(this::isPlaceholder);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // returnThrownScythe reads lockedSlots, so it has to run before the removals below.
        UUID uuid = event.getPlayer().getUniqueId();
        // A scythe in flight goes back into its slot before the inventory is saved. The chosen
        // passive, a pending cleave and immortality do not survive a relog; the cooldowns do.
        returnThrownScythe(event.getPlayer());
        chosenPassive.remove(uuid); lockedSlots.remove(uuid); doubleSlashActive.remove(uuid);
        immortalPlayers.remove(uuid);
    }
}
