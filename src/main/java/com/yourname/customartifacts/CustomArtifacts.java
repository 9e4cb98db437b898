/*
 * Runs a Bukkit plugin that tells six artifact kinds apart by custom model data values 100 to 105,
 * and ties their shared behaviour together. On enable it loads settings from the config, builds
 * one handler per artifact and registers each as a listener, then starts two repeating tasks.
 * Artifact item entities on the ground are made to glow through colour-coded teams on the main
 * scoreboard and get particles. Players holding artifacts get a coloured tab-list name. Two
 * commands cover giving items, a two-page info inventory, admin toggles and a per-owner trust
 * list. The toggles and the trust list are written back to the config.
 */
package com.yourname.customartifacts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.bukkit.util.StringUtil;

/**
 * Acts as the plugin, the executor and tab completer for both commands, and a listener. Artifact
 * handlers get the plugin through their constructors, so they can read cooldown settings through
 * the getters and the trust relation through isTrusted.
 */
public class CustomArtifacts extends JavaPlugin implements CommandExecutor, Listener, TabCompleter {

    /**
     * Set once in onEnable. They stay null if enabling stops early, which is why onDisable and the
     * cooldown command check each one before use.
     */
    private KingsCoin coinInstance;
    private Heartstealer heartInstance;
    private GravityCore coreInstance;
    private DevilScythe devilInstance;
    private LeviathanWand leviathanInstance;
    private Worldbreaker worldbreakerInstance;

    /**
     * Maps an owner's UUID to the UUIDs that owner trusts. It is rebuilt from the trust-data
     * config section on every load, and savePlayerTrust writes one owner's entry back.
     */
    private final Map<UUID, Set<UUID>> trustMap = new HashMap<>();

    /**
     * The title uses ampersand colour codes that openInfoGUI translates. Clicks are matched to a
     * page by the inventory holder class, not by this text.
     */
    private final String guiTitlePage1 = "&r&f\u4e28\u4e28\u4e28\u4e28\u4e28\u4e28\u4e28\u4e28\u4e28\u4e28\u4e28\u4e28\u4e28\u4e28\u4e28\u9053 &7(Page 1/2)";
    private final String guiTitlePage2 = "&r&f\u4e28\u4e28\u4e28\u4e28\u4e28\u4e28\u4e28\u4e28\u4e28\u4e28\u4e28\u4e28\u4e28\u4e28\u4e28\u9053 &7(Page 2/2)";

    /**
     * Item entities that have been given a glow. The particle task walks this list, draws effects
     * and drops entries whose entity is no longer valid. cleanUpTeams reads it on disable.
     */
    private final List<Item> activeGroundArtifacts = new ArrayList<>();
    /**
     * Holds the next colour position for each player who carries two or more artifact kinds. An
     * entry is removed when the player quits or carries fewer than two kinds.
     */
    private final Map<UUID, Integer> playerColorIndex = new HashMap<>();
    /**
     * Mirrors settings.gui-enabled. The gui subcommand changes it and saves it, and the info
     * subcommand reads it to lock the GUI for non-ops.
     */
    private boolean guiEnabled = true;
    /**
     * Mirrors settings.drops-enabled. onPlayerDrop checks it, and the drop subcommand changes it
     * and saves it.
     */
    private boolean dropsEnabled = true;

    /**
     * Custom model data values whose artifact is left out of the info GUI. It is persisted as
     * settings.hidden-artifacts.
     */
    private final Set<Integer> hiddenGuiArtifacts = new HashSet<>();

    /**
     * Two cooldown settings per artifact, read from artifacts.<name>.cooldown-1 and cooldown-2
     * with the defaults set in loadPluginConfig. They are exposed to the artifact classes through
     * the getters below.
     */
    private int coinCd1, coinCd2;
    private int heartCd1, heartCd2;
    private int coreCd1, coreCd2;
    private int devilCd1, devilCd2;
    private int leviathanCd1, leviathanCd2;
    private int worldbreakerCd1, worldbreakerCd2;
    /**
     * Read from artifacts.worldbreaker.passive-chance with a default of 25.0. It is only exposed
     * through its getter.
     */
    private double worldbreakerPassiveChance;

    /**
     * Marker holder for page 1. It only tags the inventory so onGuiClick can recognise it with
     * instanceof, so getInventory is never relied on and returns null.
     */
    private static class MythicGuiPage1Holder implements InventoryHolder {
        @Override public Inventory getInventory() { return null; }
    }

    /**
     * Marker holder for page 2. It is used the same way as the page 1 holder.
     */
    private static class MythicGuiPage2Holder implements InventoryHolder {
        @Override public Inventory getInventory() { return null; }
    }

    /**
     * Loads the configuration before the handlers are built, so the cooldown getters already
     * return configured values when the handlers exist. The glow teams are set up before the
     * repeating tasks start.
     */
    @Override
    public void onEnable() {
        saveDefaultConfig();
        loadPluginConfig();

        coinInstance = new KingsCoin(this);
        heartInstance = new Heartstealer(this);
        coreInstance = new GravityCore(this);
        devilInstance = new DevilScythe(this);
        leviathanInstance = new LeviathanWand(this);
        worldbreakerInstance = new Worldbreaker(this);

        getServer().getPluginManager().registerEvents(coinInstance, this);
        getServer().getPluginManager().registerEvents(heartInstance, this);
        getServer().getPluginManager().registerEvents(coreInstance, this);
        getServer().getPluginManager().registerEvents(devilInstance, this);
        getServer().getPluginManager().registerEvents(leviathanInstance, this);
        getServer().getPluginManager().registerEvents(worldbreakerInstance, this);
        getServer().getPluginManager().registerEvents(this, this);

        // getCommand returns null for a command that is not declared in the plugin descriptor, so
        // giveartifact and mythics must both be declared there.
        getCommand("giveartifact").setExecutor(this);
        getCommand("giveartifact").setTabCompleter(this);
        getCommand("mythics").setExecutor(this);
        getCommand("mythics").setTabCompleter(this);

        // Creates the teams before any item can be given a glow, because applyArtifactGlow skips
        // silently when its team is missing.
        setupGlowingTeams();
        startParticleTask();
        startTabListTask();
    }

    /**
     * The null checks cover a plugin that failed partway through onEnable. Each handler cleans up
     * its own state, and then the glowing ground items are taken off the teams.
     */
    @Override
    public void onDisable() {
        if (coinInstance != null) coinInstance.cleanUp();
        if (heartInstance != null) heartInstance.cleanUp();
        if (coreInstance != null) coreInstance.cleanUp();
        if (devilInstance != null) devilInstance.cleanUp();
        if (leviathanInstance != null) leviathanInstance.cleanUp();
        if (worldbreakerInstance != null) worldbreakerInstance.cleanUp();
        cleanUpTeams();
    }

    /**
     * Runs on enable and again on reload. The hidden set and the trust map are cleared first, so a
     * reload replaces their contents instead of adding to them.
     */
    private void loadPluginConfig() {
        guiEnabled = getConfig().getBoolean("settings.gui-enabled", true);
        dropsEnabled = getConfig().getBoolean("settings.drops-enabled", true);

        hiddenGuiArtifacts.clear();
        List<Integer> hiddenList = getConfig().getIntegerList("settings.hidden-artifacts");
        if (hiddenList != null) {
            hiddenGuiArtifacts.addAll(hiddenList);
        }

        coinCd1 = getConfig().getInt("artifacts.kingscoin.cooldown-1", 30);
        coinCd2 = getConfig().getInt("artifacts.kingscoin.cooldown-2", 60);
        heartCd1 = getConfig().getInt("artifacts.heartstealer.cooldown-1", 15);
        heartCd2 = getConfig().getInt("artifacts.heartstealer.cooldown-2", 45);
        coreCd1 = getConfig().getInt("artifacts.gravitycore.cooldown-1", 20);
        coreCd2 = getConfig().getInt("artifacts.gravitycore.cooldown-2", 40);
        devilCd1 = getConfig().getInt("artifacts.devilscythe.cooldown-1", 35);
        devilCd2 = getConfig().getInt("artifacts.devilscythe.cooldown-2", 75);
        leviathanCd1 = getConfig().getInt("artifacts.leviathanwand.cooldown-1", 12);
        leviathanCd2 = getConfig().getInt("artifacts.leviathanwand.cooldown-2", 30);
        worldbreakerCd1 = getConfig().getInt("artifacts.worldbreaker.cooldown-1", 45);
        worldbreakerCd2 = getConfig().getInt("artifacts.worldbreaker.cooldown-2", 90);
        worldbreakerPassiveChance = getConfig().getDouble("artifacts.worldbreaker.passive-chance", 25.0);

        trustMap.clear();
        // Each key under trust-data is an owner UUID holding a list of trusted UUID strings. If
        // the key or any listed entry is not a valid UUID, fromString throws before the put, so
        // that owner's whole entry is skipped. For example, a list holding one bad string out of
        // three drops all three.
        if (getConfig().isConfigurationSection("trust-data")) {
            for (String key : getConfig().getConfigurationSection("trust-data").getKeys(false)) {
                try {
                    UUID ownerUuid = UUID.fromString(key);
                    List<String> trustedStrings = getConfig().getStringList("trust-data." + key);
                    Set<UUID> trustedSet = new HashSet<>();
                    for (String t : trustedStrings) {
                        trustedSet.add(UUID.fromString(t));
                    }
                    trustMap.put(ownerUuid, trustedSet);
                } catch (IllegalArgumentException ignored) {}
            }
        }
    }

    /**
     * An owner with no trusted players has the key set to null, which removes the entry from the
     * config instead of storing an empty list. Every call writes the whole config file to disk.
     */
    private void savePlayerTrust(UUID ownerUuid) {
        Set<UUID> trusted = trustMap.get(ownerUuid);
        if (trusted == null || trusted.isEmpty()) {
            getConfig().set("trust-data." + ownerUuid.toString(), null);
        } else {
            List<String> stringList = new ArrayList<>();
            for (UUID u : trusted) {
                stringList.add(u.toString());
            }
            getConfig().set("trust-data." + ownerUuid.toString(), stringList);
        }
        saveConfig();
    }

    /**
     * Read-only access to the cooldown and chance values last loaded from the config.
     */
    public int getCoinCd1() { return coinCd1; }
    public int getCoinCd2() { return coinCd2; }
    public int getHeartCd1() { return heartCd1; }
    public int getHeartCd2() { return heartCd2; }
    public int getCoreCd1() { return coreCd1; }
    public int getCoreCd2() { return coreCd2; }
    public int getDevilCd1() { return devilCd1; }
    public int getDevilCd2() { return devilCd2; }
    public int getLeviathanCd1() { return leviathanCd1; }
    public int getLeviathanCd2() { return leviathanCd2; }
    public int getWorldbreakerCd1() { return worldbreakerCd1; }
    public int getWorldbreakerCd2() { return worldbreakerCd2; }
    public double getWorldbreakerPassiveChance() { return worldbreakerPassiveChance; }

    /**
     * Runs every 20 ticks, starting at once. A player with one artifact colour keeps that colour.
     * A player with several cycles through them, one per run: with colours GOLD and AQUA, run one
     * shows GOLD and stores 1, run two shows AQUA and stores 0.
     */
    private void startTabListTask() {
        new BukkitRunnable() {
            @Override public void run() {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    List<ChatColor> colors = getArtifactColors(player);
                    if (colors.isEmpty()) {
                        // A null list name restores the player's default name in the tab list.
                        player.setPlayerListName(null);
                        playerColorIndex.remove(player.getUniqueId());
                        continue;
                    }
                    if (colors.size() == 1) {
                        player.setPlayerListName(colors.get(0) + player.getName());
                        playerColorIndex.remove(player.getUniqueId());
                        continue;
                    }
                    int index = playerColorIndex.getOrDefault(player.getUniqueId(), 0);
                    // The stored index can be past the end if the player lost an artifact kind
                    // since the last run. For example, index 2 with only two colours left is reset
                    // to 0.
                    if (index >= colors.size()) index = 0;
                    player.setPlayerListName(colors.get(index) + player.getName());
                    playerColorIndex.put(player.getUniqueId(), (index + 1) % colors.size());
                }
            }
        }.runTaskTimer(this, 0L, 20L);
    }

    /**
     * Scans every inventory slot and maps model data 100 to 105 to the same colours used for the
     * glow teams. The LinkedHashSet removes duplicates and keeps inventory order, so two coins
     * give one GOLD and the cycle order stays stable between runs.
     */
    private List<ChatColor> getArtifactColors(Player player) {
        Set<ChatColor> uniqueColors = new LinkedHashSet<>();
        for (ItemStack item : player.getInventory().getContents()) {
            if (item == null || !item.hasItemMeta()) continue;
            ItemMeta meta = item.getItemMeta();
            if (meta.hasCustomModelData()) {
                switch (meta.getCustomModelData()) {
                    case 100: uniqueColors.add(ChatColor.GOLD); break;
                    case 101: uniqueColors.add(ChatColor.LIGHT_PURPLE); break;
                    case 102: uniqueColors.add(ChatColor.DARK_GRAY); break;
                    case 103: uniqueColors.add(ChatColor.DARK_RED); break;
                    case 104: uniqueColors.add(ChatColor.AQUA); break;
                    case 105: uniqueColors.add(ChatColor.YELLOW); break;
                }
            }
        }
        return new ArrayList<>(uniqueColors);
    }

    /**
     * Drops the cycle position so the map does not keep entries for offline players.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) { playerColorIndex.remove(event.getPlayer().getUniqueId()); }

    /**
     * Fires for every item entity that appears in a world, not just player drops, so artifacts
     * dropped by any means get the glow.
     */
    @EventHandler
    public void onItemSpawn(ItemSpawnEvent event) { handleArtifactGlowProcessing(event.getEntity()); }

    /**
     * Cancelling the drop keeps the artifact in the player's inventory. The return makes sure a
     * cancelled drop is never added to the glow list.
     */
    @EventHandler
    public void onPlayerDrop(PlayerDropItemEvent event) {
        ItemStack itemStack = event.getItemDrop().getItemStack();
        
        if (itemStack != null && itemStack.hasItemMeta()) {
            ItemMeta meta = itemStack.getItemMeta();
            if (meta.hasCustomModelData()) {
                int modelData = meta.getCustomModelData();
                // The range 100 to 105 covers exactly the six artifact model data values.
                if (modelData >= 100 && modelData <= 105) {
                    if (!dropsEnabled) {
                        event.setCancelled(true);
                        event.getPlayer().sendMessage("§c§l[!]§r §cDropping mythic artifacts is currently disabled on this server.");
                        return;
                    }
                }
            }
        }
        // Non-artifact items also reach this call, but handleArtifactGlowProcessing ignores model
        // data values outside the six artifact values.
        handleArtifactGlowProcessing(event.getItemDrop());
    }

    /**
     * Stops artifact item entities from being destroyed by contact damage, fire, lava or
     * explosions. Other damage causes, such as the void, are left alone.
     */
    @EventHandler
    public void onItemDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Item itemEntity)) return;
        ItemStack itemStack = itemEntity.getItemStack();
        
        if (itemStack != null && itemStack.hasItemMeta()) {
            ItemMeta meta = itemStack.getItemMeta();
            if (meta.hasCustomModelData()) {
                int modelData = meta.getCustomModelData();
                if (modelData >= 100 && modelData <= 105) {
                    EntityDamageEvent.DamageCause cause = event.getCause();
                    if (cause == EntityDamageEvent.DamageCause.CONTACT || cause == EntityDamageEvent.DamageCause.FIRE ||
                        cause == EntityDamageEvent.DamageCause.FIRE_TICK || cause == EntityDamageEvent.DamageCause.LAVA ||
                        cause == EntityDamageEvent.DamageCause.BLOCK_EXPLOSION || cause == EntityDamageEvent.DamageCause.ENTITY_EXPLOSION) {
                        event.setCancelled(true);
                    }
                }
            }
        }
    }

    /**
     * Picks the glow team for the artifact's model data. Any other value, or an item without model
     * data, gets no glow and is not tracked.
     */
    private void handleArtifactGlowProcessing(Item itemEntity) {
        ItemStack itemStack = itemEntity.getItemStack();
        if (itemStack == null || !itemStack.hasItemMeta()) return;
        ItemMeta meta = itemStack.getItemMeta();
        if (!meta.hasCustomModelData()) return;

        switch (meta.getCustomModelData()) {
            case 100: applyArtifactGlow(itemEntity, "art_gold"); break;
            case 101: applyArtifactGlow(itemEntity, "art_pink"); break;
            case 102: applyArtifactGlow(itemEntity, "art_black"); break;
            case 103: applyArtifactGlow(itemEntity, "art_red"); break;
            case 104: applyArtifactGlow(itemEntity, "art_blue"); break;
            case 105: applyArtifactGlow(itemEntity, "art_orange"); break;
        }
    }

    /**
     * The glowing flag is set straight away, but the team entry is added one tick later through
     * runTask. The entity is checked again at that point because it may have been removed in the
     * meantime. Non-player entities join teams by their UUID string, and the team colour decides
     * the outline colour.
     */
    private void applyArtifactGlow(Item item, String teamName) {
        item.setGlowing(true);
        activeGroundArtifacts.add(item);
        Bukkit.getScheduler().runTask(this, () -> {
            if (item.isValid() && !item.isDead()) {
                Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
                Team team = scoreboard.getTeam(teamName);
                if (team != null) {
                    team.addEntry(item.getUniqueId().toString());
                }
            }
        });
    }

    /**
     * Runs every 5 ticks, so four times a second. The explicit iterator allows entries to be
     * removed during the loop without a ConcurrentModificationException.
     */
    private void startParticleTask() {
        new BukkitRunnable() {
            @Override public void run() {
                Iterator<Item> iterator = activeGroundArtifacts.iterator();
                while (iterator.hasNext()) {
                    Item item = iterator.next();
                    if (!item.isValid() || item.isDead()) {
                        // Takes the gone entity's UUID off every artifact team, so stale entries
                        // do not pile up on the main scoreboard.
                        removeEntityFromTeams(item.getUniqueId().toString());
                        iterator.remove();
                        continue;
                    }
                    ItemStack stack = item.getItemStack();
                    if (stack == null || !stack.hasItemMeta()) continue;
                    ItemMeta meta = stack.getItemMeta();
                    if (!meta.hasCustomModelData()) continue;
                    // Particles spawn a quarter block above the item entity's position. add
                    // changes the location it is called on, which is why getLocation is called
                    // fresh on every run.
                    Location loc = item.getLocation().add(0, 0.25, 0);
                    switch (meta.getCustomModelData()) {
                        // Color.fromBGR takes blue, green and red in that order.
                        case 100: loc.getWorld().spawnParticle(Particle.DUST, loc, 3, 0.2, 0.2, 0.2, new Particle.DustOptions(Color.fromBGR(0, 215, 255), 1.2f)); break;
                        case 101: loc.getWorld().spawnParticle(Particle.INSTANT_EFFECT, loc, 4, 0.2, 0.1, 0.2, 0.05); break;
                        case 102: loc.getWorld().spawnParticle(Particle.LARGE_SMOKE, loc, 2, 0.1, 0.1, 0.1, 0.01); loc.getWorld().spawnParticle(Particle.PORTAL, loc, 5, 0.3, 0.3, 0.3, 0.1); break;
                        // The extra lava particle appears on about a quarter of runs, because
                        // Math.random is below 0.25 that often.
                        case 103: loc.getWorld().spawnParticle(Particle.FLAME, loc, 3, 0.15, 0.15, 0.15, 0.02); if (Math.random() < 0.25) loc.getWorld().spawnParticle(Particle.LAVA, loc, 1, 0.1, 0.1, 0.1, 0.0); break;
                        // The bubble particle appears on about 15 percent of runs.
                        case 104: loc.getWorld().spawnParticle(Particle.SPLASH, loc, 5, 0.2, 0.1, 0.2, 0.03); loc.getWorld().spawnParticle(Particle.FALLING_WATER, loc, 2, 0.1, 0.1, 0.1, 0.0); if (Math.random() < 0.15) loc.getWorld().spawnParticle(Particle.BUBBLE, loc, 1, 0.15, 0.2, 0.15, 0.01); break;
                        case 105: loc.getWorld().spawnParticle(Particle.DUST, loc, 4, 0.2, 0.15, 0.2, new Particle.DustOptions(Color.fromBGR(0, 128, 255), 1.1f)); loc.getWorld().spawnParticle(Particle.CRIT, loc, 2, 0.1, 0.1, 0.1, 0.02); break;
                    }
                }
            }
        }.runTaskTimer(this, 0L, 5L);
    }

    /**
     * The team colours match the tab-list colours in getArtifactColors, so a model data value gets
     * the same colour on the ground and in the tab list.
     */
    private void setupGlowingTeams() {
        Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
        registerTeam(scoreboard, "art_gold", ChatColor.GOLD);
        registerTeam(scoreboard, "art_pink", ChatColor.LIGHT_PURPLE);
        registerTeam(scoreboard, "art_black", ChatColor.DARK_GRAY);
        registerTeam(scoreboard, "art_red", ChatColor.DARK_RED);
        registerTeam(scoreboard, "art_blue", ChatColor.AQUA);
        registerTeam(scoreboard, "art_orange", ChatColor.YELLOW);
    }

    /**
     * An existing team is reused, because registerNewTeam throws when the name is already taken,
     * for example after a reload with the main scoreboard kept. The colour is set again each time
     * either way.
     */
    private void registerTeam(Scoreboard scoreboard, String name, ChatColor color) {
        Team team = scoreboard.getTeam(name);
        if (team == null) team = scoreboard.registerNewTeam(name);
        team.setColor(color);
    }

    /**
     * Checks all six teams because the caller only has the entity's UUID, not its artifact type.
     */
    private void removeEntityFromTeams(String uuidStr) {
        Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
        for (String teamName : Arrays.asList("art_gold", "art_pink", "art_black", "art_red", "art_blue", "art_orange")) {
            Team team = scoreboard.getTeam(teamName);
            if (team != null && team.hasEntry(uuidStr)) team.removeEntry(uuidStr);
        }
    }

    /**
     * Only entities that are still valid are taken off their teams.
     */
    private void cleanUpTeams() {
        Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
        for (Item item : activeGroundArtifacts) {
            if (item.isValid()) removeEntityFromTeams(item.getUniqueId().toString());
        }
    }

    /**
     * Turns an artifact name or alias into its model data value, case-insensitively. Unknown names
     * give -1, which handleToggleItemCommand treats as an error.
     */
    private int getCustomModelDataFromString(String type) {
        return switch (type.toLowerCase()) {
            case "coin" -> 100;
            case "heart" -> 101;
            case "core" -> 102;
            case "scythe", "devil" -> 103;
            case "leviathan", "wand" -> 104;
            case "worldbreaker", "mace" -> 105;
            default -> -1;
        };
    }

    /**
     * Console and other non-player senders are turned away. The method returns true on every path,
     * so Bukkit never prints the command's usage text.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("§cOnly players can execute mythic commands!");
            return true;
        }

        if (command.getName().equalsIgnoreCase("giveartifact")) {
            if (args.length < 1) {
                player.sendMessage("§cUsage: /giveartifact [coin|heart|core|scythe|leviathan|worldbreaker]");
                return true;
            }
            handleGiveArtifact(player, args[0]);
            return true;
        }

        if (command.getName().equalsIgnoreCase("mythics")) {
            if (args.length < 1) {
                sendHelpMessage(player);
                return true;
            }

            // Subcommands are matched case-insensitively. cooldown, gui, drop and toggleitem check
            // operator status inside their handlers, while info and reload check it here.
            switch (args[0].toLowerCase()) {
                case "info":
                    // Operators can open the GUI even while it is locked.
                    if (!guiEnabled && !player.isOp()) {
                        player.sendMessage("§c§l[!]§r §cThe mythic item information registry is currently locked.");
                        return true;
                    }
                    openInfoGUI(player, 1);
                    break;
                case "trust":
                    handleTrustCommand(player, args);
                    break;
                case "cooldown":
                case "cd":
                    handleCooldownClearCommand(player);
                    break;
                case "gui":
                    handleGuiToggleCommand(player, args);
                    break;
                case "drop":
                    handleDropToggleCommand(player, args);
                    break;
                case "toggleitem":
                    handleToggleItemCommand(player, args);
                    break;
                case "reload":
                    if (!player.isOp()) {
                        player.sendMessage("§cYou do not have permission to execute this administrative action!");
                        return true;
                    }
                    // reloadConfig reads the file again, and loadPluginConfig then replaces the
                    // toggles, the hidden set, the cooldowns and the trust map with what was read.
                    reloadConfig();
                    loadPluginConfig();
                    player.sendMessage("§a§l[!]§f The mythics configuration file has been successfully reloaded!");
                    player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.4f);
                    break;
                default:
                    sendHelpMessage(player);
                    break;
            }
            return true;
        }
        return true;
    }

    /**
     * Admin subcommands and their arguments are only suggested to operators. Player names are
     * suggested only for the third argument of trust add or trust remove. For example, typing
     * /mythics t as a non-op gives just trust. Paths with nothing to offer return an empty list.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        if (command.getName().equalsIgnoreCase("giveartifact")) {
            if (args.length == 1) {
                List<String> artifacts = Arrays.asList("coin", "heart", "core", "scythe", "leviathan", "worldbreaker");
                StringUtil.copyPartialMatches(args[0], artifacts, completions);
                Collections.sort(completions);
                return completions;
            }
        }

        if (command.getName().equalsIgnoreCase("mythics")) {
            if (args.length == 1) {
                List<String> subCommands = new ArrayList<>(Arrays.asList("info", "trust"));
                if (sender.isOp()) {
                    subCommands.addAll(Arrays.asList("cooldown", "cd", "gui", "drop", "toggleitem", "reload"));
                }
                StringUtil.copyPartialMatches(args[0], subCommands, completions);
                Collections.sort(completions);
                return completions;
            } else if (args.length == 2) {
                if (args[0].equalsIgnoreCase("trust")) {
                    List<String> trustOptions = Arrays.asList("add", "remove", "list");
                    StringUtil.copyPartialMatches(args[1], trustOptions, completions);
                } else if ((args[0].equalsIgnoreCase("gui") || args[0].equalsIgnoreCase("drop")) && sender.isOp()) {
                    List<String> toggleOptions = Arrays.asList("on", "off");
                    StringUtil.copyPartialMatches(args[1], toggleOptions, completions);
                } else if (args[0].equalsIgnoreCase("toggleitem") && sender.isOp()) {
                    List<String> artifacts = Arrays.asList("coin", "heart", "core", "scythe", "leviathan", "worldbreaker");
                    StringUtil.copyPartialMatches(args[1], artifacts, completions);
                }
                Collections.sort(completions);
                return completions;
            } else if (args.length == 3) {
                if (args[0].equalsIgnoreCase("trust") && (args[1].equalsIgnoreCase("add") || args[1].equalsIgnoreCase("remove"))) {
                    List<String> playerNames = new ArrayList<>();
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        playerNames.add(p.getName());
                    }
                    StringUtil.copyPartialMatches(args[2], playerNames, completions);
                    Collections.sort(completions);
                    return completions;
                }
            }
        }
        return Collections.emptyList();
    }

    /**
     * Adds one freshly created item of the chosen type. The aliases devil, wand and mace are
     * accepted here even though tab completion only offers the main names. The success message is
     * skipped when the type is unknown.
     */
    private void handleGiveArtifact(Player player, String type) {
        switch (type.toLowerCase()) {
            case "coin": player.getInventory().addItem(KingsCoin.createItem()); break;
            case "heart": player.getInventory().addItem(Heartstealer.createItem(this)); break;
            case "core": player.getInventory().addItem(GravityCore.createItem(this)); break;
            case "scythe", "devil": player.getInventory().addItem(DevilScythe.createItem(this)); break;
            case "leviathan", "wand": player.getInventory().addItem(LeviathanWand.createItem()); break;
            case "worldbreaker", "mace": player.getInventory().addItem(Worldbreaker.createItem()); break;
            default:
                player.sendMessage("§cUnknown artifact selected!");
                return;
        }
        player.sendMessage("§aArtifact added to inventory!");
    }

    /**
     * Each page is a single row of 9 slots. Artifacts go in slots 2, 4 and 6, and the page 1
     * button sits in slot 8 while the page 2 button sits in slot 0. A hidden artifact leaves its
     * slot empty. A page number other than 1 or 2 opens nothing.
     */
    private void openInfoGUI(Player player, int page) {
        if (page == 1) {
            String coloredTitle = ChatColor.translateAlternateColorCodes('&', guiTitlePage1);
            Inventory gui = Bukkit.createInventory(new MythicGuiPage1Holder(), 9, coloredTitle);
            
            if (!hiddenGuiArtifacts.contains(100)) gui.setItem(2, KingsCoin.createItem());
            if (!hiddenGuiArtifacts.contains(101)) gui.setItem(4, Heartstealer.createItem(this));
            if (!hiddenGuiArtifacts.contains(102)) gui.setItem(6, GravityCore.createItem(this));
            
            ItemStack nextBtn = new ItemStack(Material.GREEN_STAINED_GLASS);
            ItemMeta meta = nextBtn.getItemMeta();
            if (meta != null) {
                meta.setDisplayName("§aNext Page §7(2/2) ->");
                nextBtn.setItemMeta(meta);
            }
            gui.setItem(8, nextBtn);
            player.openInventory(gui);
        } else if (page == 2) {
            String coloredTitle = ChatColor.translateAlternateColorCodes('&', guiTitlePage2);
            Inventory gui = Bukkit.createInventory(new MythicGuiPage2Holder(), 9, coloredTitle);
            
            if (!hiddenGuiArtifacts.contains(103)) gui.setItem(2, DevilScythe.createItem(this));
            if (!hiddenGuiArtifacts.contains(104)) gui.setItem(4, LeviathanWand.createItem());
            if (!hiddenGuiArtifacts.contains(105)) gui.setItem(6, Worldbreaker.createItem());
            
            ItemStack backBtn = new ItemStack(Material.RED_STAINED_GLASS);
            ItemMeta meta = backBtn.getItemMeta();
            if (meta != null) {
                meta.setDisplayName("§c<- Previous Page §7(1/2)");
                backBtn.setItemMeta(meta);
            }
            gui.setItem(0, backBtn);
            player.openInventory(gui);
        }
    }

    /**
     * Every click in either page is cancelled, so nothing can be taken out or put in. The raw slot
     * is checked because raw slots 0 to 8 belong to the top row, so clicks in the player's own
     * inventory below never turn the page.
     */
    @EventHandler
    public void onGuiClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        
        if (event.getInventory().getHolder() instanceof MythicGuiPage1Holder) {
            event.setCancelled(true);
            if (event.getRawSlot() == 8) {
                openInfoGUI(player, 2);
                player.playSound(player.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 1.0f, 1.0f);
            }
        } else if (event.getInventory().getHolder() instanceof MythicGuiPage2Holder) {
            event.setCancelled(true);
            if (event.getRawSlot() == 0) {
                openInfoGUI(player, 1);
                player.playSound(player.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 1.0f, 0.85f);
            }
        }
    }

    /**
     * computeIfAbsent gives every path a set to work on, including an owner who has no entry yet.
     */
    private void handleTrustCommand(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage("§cUsage: /mythics trust [add|remove|list] (playername)");
            return;
        }
        UUID playerUuid = player.getUniqueId();
        Set<UUID> trustedSet = trustMap.computeIfAbsent(playerUuid, k -> new HashSet<>());

        switch (args[1].toLowerCase()) {
            case "add":
                if (args.length < 3) { player.sendMessage("§cPlease specify a player name to trust."); return; }
                // The name is looked up as an offline player, so players who are not online can be
                // trusted too. The check below rejects names that have never joined and are not
                // online now.
                OfflinePlayer target = Bukkit.getOfflinePlayer(args[2]);
                if (!target.hasPlayedBefore() && !target.isOnline()) { player.sendMessage("§cThat player has never visited this server."); return; }
                if (target.getUniqueId().equals(playerUuid)) { player.sendMessage("§cYou cannot add yourself to your own trust list!"); return; }
                // Adding a player who is already trusted leaves the set unchanged, but the config
                // is still saved and the message still sent.
                trustedSet.add(target.getUniqueId());
                savePlayerTrust(playerUuid);
                player.sendMessage("§a§l[!]§r §7You now trust §d" + target.getName() + "§7. They are immune to your combat nodes.");
                break;
            case "remove":
                if (args.length < 3) { player.sendMessage("§cPlease specify a player name to untrust."); return; }
                // The name resolves to a UUID, and removal only goes ahead if that UUID is in the
                // set.
                OfflinePlayer untarget = Bukkit.getOfflinePlayer(args[2]);
                if (!trustedSet.contains(untarget.getUniqueId())) { player.sendMessage("§cThat player is not on your trusted list."); return; }
                trustedSet.remove(untarget.getUniqueId());
                savePlayerTrust(playerUuid);
                player.sendMessage("§e§l[!]§r §7You removed §d" + untarget.getName() + "§7 from your trusted network.");
                break;
            case "list":
                if (trustedSet.isEmpty()) { player.sendMessage("§7Your trusted network is currently empty."); return; }
                List<String> names = new ArrayList<>();
                for (UUID uuid : trustedSet) {
                    OfflinePlayer ally = Bukkit.getOfflinePlayer(uuid);
                    // A trusted UUID whose name cannot be resolved is left out of the printed
                    // list.
                    if (ally.getName() != null) names.add(ally.getName());
                }
                player.sendMessage("§d§lTrusted Allies: §7" + String.join(", ", names));
                break;
            default:
                player.sendMessage("§cUnknown trust command! Use add, remove, or list.");
                break;
        }
    }

    /**
     * Clears the cooldowns of the operator who runs the command, and of nobody else, in each of
     * the six handlers.
     */
    private void handleCooldownClearCommand(Player player) {
        if (!player.isOp()) {
            player.sendMessage("§cYou do not have permission to execute this administrative action!");
            return;
        }
        UUID uuid = player.getUniqueId();
        if (coinInstance != null) coinInstance.clearCooldowns(uuid);
        if (heartInstance != null) heartInstance.clearCooldowns(uuid);
        if (coreInstance != null) coreInstance.clearCooldowns(uuid);
        if (devilInstance != null) devilInstance.clearCooldowns(uuid);
        if (leviathanInstance != null) leviathanInstance.clearCooldowns(uuid);
        if (worldbreakerInstance != null) worldbreakerInstance.clearCooldowns(uuid);
        player.sendMessage("§a§l[!]§f Your mythic artifact cooldown paths have been cleared!");
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.4f);
    }

    /**
     * Invalid input returns before the save, so the config only changes when the value is exactly
     * on or off.
     */
    private void handleGuiToggleCommand(Player player, String[] args) {
        if (!player.isOp()) {
            player.sendMessage("§cYou do not have permission to execute this administrative action!");
            return;
        }
        if (args.length < 2) {
            player.sendMessage("§cUsage: /mythics gui [on|off]");
            return;
        }
        String state = args[1].toLowerCase();
        if (state.equals("on")) {
            guiEnabled = true;
            player.sendMessage("§a§l[!]§f The mythics info GUI has been enabled for all players.");
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.4f);
        } else if (state.equals("off")) {
            guiEnabled = false;
            player.sendMessage("§c§l[!]§f The mythics info GUI has been disabled for regular players.");
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.6f);
        } else {
            player.sendMessage("§cInvalid selection! Use 'on' or 'off'.");
            return;
        }
        getConfig().set("settings.gui-enabled", guiEnabled);
        saveConfig();
    }

    /**
     * Works like the GUI toggle but controls dropping. The new value applies to the next drop
     * event straight away.
     */
    private void handleDropToggleCommand(Player player, String[] args) {
        if (!player.isOp()) {
            player.sendMessage("§cYou do not have permission to execute this administrative action!");
            return;
        }
        if (args.length < 2) {
            player.sendMessage("§cUsage: /mythics drop [on|off]");
            return;
        }
        String state = args[1].toLowerCase();
        if (state.equals("on")) {
            dropsEnabled = true;
            player.sendMessage("§a§l[!]§f Dropping mythic items has been §aenabled§f.");
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.4f);
        } else if (state.equals("off")) {
            dropsEnabled = false;
            player.sendMessage("§c§l[!]§f Dropping mythic items has been §cdisabled§f globally.");
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.6f);
        } else {
            player.sendMessage("§cInvalid selection! Use 'on' or 'off'.");
            return;
        }
        getConfig().set("settings.drops-enabled", dropsEnabled);
        saveConfig();
    }

    /**
     * Each call flips the artifact's membership in the hidden set. Any alias works, so devil and
     * scythe both toggle 103. The message repeats the name as typed, and the whole set is then
     * written to the config as a list.
     */
    private void handleToggleItemCommand(Player player, String[] args) {
        if (!player.isOp()) {
            player.sendMessage("§cYou do not have permission to execute this administrative action!");
            return;
        }
        if (args.length < 2) {
            player.sendMessage("§cUsage: /mythics toggleitem [coin|heart|core|scythe|leviathan|worldbreaker]");
            return;
        }

        int targetModelData = getCustomModelDataFromString(args[1]);
        if (targetModelData == -1) {
            player.sendMessage("§cUnknown artifact selection type.");
            return;
        }

        if (hiddenGuiArtifacts.contains(targetModelData)) {
            hiddenGuiArtifacts.remove(targetModelData);
            player.sendMessage("§a§l[!]§f " + args[1].toLowerCase() + " is now §avisible§f inside the info registry GUI.");
            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.2f);
        } else {
            hiddenGuiArtifacts.add(targetModelData);
            player.sendMessage("§c§l[!]§f " + args[1].toLowerCase() + " has been §chidden§f from the info registry GUI.");
            player.playSound(player.getLocation(), Sound.BLOCK_CHEST_CLOSE, 1.0f, 0.85f);
        }
        getConfig().set("settings.hidden-artifacts", new ArrayList<>(hiddenGuiArtifacts));
        saveConfig();
    }

    /**
     * The admin lines are only shown to operators, matching what tab completion offers.
     */
    private void sendHelpMessage(Player player) {
        player.sendMessage("§5§l« Mythics Core Commands »");
        player.sendMessage("§8- §d/mythics info §7: Look over all available items.");
        player.sendMessage("§8- §d/mythics trust add <player> §7: Whitelist a teammate.");
        player.sendMessage("§8- §d/mythics trust remove <player> §7: Remove a teammate.");
        player.sendMessage("§8- §d/mythics trust list §7: Display all current allies.");
        if (player.isOp()) {
            player.sendMessage("§8- §d/mythics cooldown §7: Reset your artifact cooldown states.");
            player.sendMessage("§8- §d/mythics gui <on|off> §7: Toggle the info GUI for players.");
            player.sendMessage("§8- §d/mythics drop <on|off> §7: Toggle dropping mythic items.");
            player.sendMessage("§8- §d/mythics toggleitem <item> §7: Hide/Show a specific item in the GUI.");
            player.sendMessage("§8- §d/mythics reload §7: Reload the plugin configuration.");
        }
    }

    /**
     * An owner always counts as trusting themselves. Trust goes one way only: if A trusts B,
     * isTrusted(A, B) is true but isTrusted(B, A) stays false unless B has trusted A as well.
     */
    public boolean isTrusted(UUID owner, UUID target) {
        if (owner.equals(target)) return true;
        Set<UUID> trusted = trustMap.get(owner);
        return trusted != null && trusted.contains(target);
    }
}
