/*
 * Drives the giveartifact and mythics commands end to end. Each test starts the plugin, with or
 * without YAML config text, joins players and types command lines. It then reads back scoreboard
 * teams, world entities, inventories, chat, tab completions and the saved config file. Every test
 * calls start before join or type. Chat-length assertions count a player's whole chat history, so
 * any extra message sent before the command would change them.
 */
package com.yourname.customartifacts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.scoreboard.Scoreboard;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** J1-J4 and the refusals of both commands. */
class CommandsTest extends ServerTestBase {

    @Test
    void startCreatesTeamsAndTasksAndStopCleansUp() throws Exception {
        // Passing null gives no config text, so nothing is overridden; other tests pass YAML text
        // to change cooldowns.
        start(null);
        Scoreboard board = Bukkit.getScoreboardManager().getMainScoreboard();
        // Six teams, one per artifact colour, must exist right after start, before any player
        // joins or holds an artifact.
        Map<String, ChatColor> colors = Map.of("art_gold", ChatColor.GOLD, "art_pink", ChatColor.LIGHT_PURPLE,
                "art_black", ChatColor.DARK_GRAY, "art_red", ChatColor.DARK_RED, "art_blue", ChatColor.AQUA, "art_orange", ChatColor.YELLOW);
        colors.forEach((team, color) -> assertEquals(color, board.getTeam(team).getColor()));
        // Coin is given twice so that a coin is still carried after one is dropped below.
        StandInPlayer alice = join("Alice", false, 0, 0);
        for (String artifact : List.of("coin", "coin", "heart", "core", "scythe", "leviathan", "worldbreaker")) {
            type(alice, "/giveartifact " + artifact);
        }
        alice.dropHeld();
        // Two ticks let the plugin colour the tab name and register the dropped item; with several
        // artifacts carried, gold is the colour shown at this point.
        server.tick(2);
        assertEquals("§6Alice", alice.getPlayerListName());
        Item coin = (Item) server.getWorld().getEntities().stream().filter(e -> e instanceof Item).findFirst().orElseThrow();
        // The dropped item is put in the gold team by its UUID string.
        assertTrue(board.getTeam("art_gold").hasEntry(coin.getUniqueId().toString()));
        // An ItemDisplay in the world shows that a carried artifact spawned its floating model.
        assertTrue(server.getWorld().getEntities().stream().anyMatch(e -> e instanceof ItemDisplay));

        // Shutdown must empty the gold team and remove every ItemDisplay the plugin spawned.
        server.shutdown();
        assertTrue(board.getTeam("art_gold").getEntries().isEmpty());
        assertTrue(server.getWorld().getEntities().stream().noneMatch(e -> e instanceof ItemDisplay));
    }

    @Test
    void giveartifactGivesEachArtifactByNameAndAliasWithConfiguredLore() throws Exception {
        // Overrides the core's first cooldown to 25 seconds and the scythe's second to 100, so the
        // lore must show the configured values.
        start("artifacts:\n  gravitycore:\n    cooldown-1: 25\n  devilscythe:\n    cooldown-2: 100\n");
        // The last three names are aliases: devil, wand and mace give the same models, 103, 104
        // and 105, as scythe, leviathan and worldbreaker.
        String[] names = {"coin", "heart", "core", "scythe", "leviathan", "worldbreaker", "devil", "wand", "mace"};
        int[] models = {100, 101, 102, 103, 104, 105, 103, 104, 105};
        List<List<String>> lore = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            // A fresh player per name keeps each given artifact in slot 0 of an empty inventory.
            StandInPlayer player = join("Player" + i, false, 0, 0);
            type(player, "/giveartifact " + names[i]);
            assertEquals(models[i], player.getInventory().getItem(0).getItemMeta().getCustomModelData(), names[i]);
            lore.add(player.getInventory().getItem(0).getItemMeta().getLore());
        }
        // Index 2 is core and index 3 is scythe, whose 100 seconds is shown as minutes and
        // seconds: 100 = 60 + 40 gives 1m 40s.
        assertTrue(lore.get(2).contains("§dCooldown: 25 Seconds"));
        assertTrue(lore.get(3).contains("§8» §4Cooldown: 1m 40s"));
    }

    @Test
    void tabCompletionOffersNamesSubCommandsAndPlayers() throws Exception {
        start(null);
        StandInPlayer alice = join("Alice", true, 0, 0);
        StandInPlayer bob = join("Bob", false, 2, 0);
        // Completions come back sorted, and giveartifact offers only the six main names, never the
        // aliases.
        assertEquals(List.of("coin", "core", "heart", "leviathan", "scythe", "worldbreaker"), server.tabComplete(bob, "/giveartifact "));
        // Non-op Bob sees only info and trust; the op list adds six admin sub-commands, cd listed
        // beside cooldown.
        assertEquals(List.of("info", "trust"), server.tabComplete(bob, "/mythics "));
        assertEquals(List.of("cd", "cooldown", "drop", "gui", "info", "reload", "toggleitem", "trust"), server.tabComplete(alice, "/mythics "));
        assertEquals(List.of("add", "list", "remove"), server.tabComplete(bob, "/mythics trust "));
        // trust add completes online player names, the sender's own included, even though adding
        // yourself is refused later.
        assertEquals(List.of("Alice", "Bob"), server.tabComplete(bob, "/mythics trust add "));
        // Matching ignores case: the prefix b picks Bob.
        assertEquals(List.of("Bob"), server.tabComplete(alice, "/mythics trust remove b"));
        assertEquals(List.of("off", "on"), server.tabComplete(alice, "/mythics drop "));
        // Bob, a non-op, is offered nothing after the admin gui sub-command.
        assertEquals(List.of(), server.tabComplete(bob, "/mythics gui "));
        // The prefix w matches only worldbreaker, since the alias wand is never offered.
        assertEquals(List.of("worldbreaker"), server.tabComplete(alice, "/mythics toggleitem w"));
    }

    @Test
    void helpShowsAdminLinesToOpsOnly() throws Exception {
        start(null);
        StandInPlayer alice = join("Alice", true, 0, 0);
        StandInPlayer bob = join("Bob", false, 2, 0);
        // Bare /mythics shows help; Bob's five lines include the trust lines but none of the admin
        // ones.
        type(bob, "/mythics");
        assertEquals(5, bob.getChat().size());
        assertTrue(saw(bob, "/mythics trust list"));
        assertFalse(saw(bob, "/mythics reload"));
        // An unknown sub-command also falls back to help, and an op's help runs to ten lines.
        type(alice, "/mythics what");
        assertEquals(10, alice.getChat().size());
        assertTrue(saw(alice, "/mythics reload"));
    }

    @Test
    void commandsRefuseBadInputConsoleNonOpsAndBadTrust() throws Exception {
        start(null);
        StandInPlayer alice = join("Alice", false, 0, 0);
        join("Bob", false, 2, 0);
        // With no argument, the usage line lists only the six main names.
        assertEquals("§cUsage: /giveartifact [coin|heart|core|scythe|leviathan|worldbreaker]", reply(alice, "/giveartifact"));
        assertEquals("§cUnknown artifact selected!", reply(alice, "/giveartifact sword"));
        // A refused give leaves slot 0 empty.
        assertNull(alice.getInventory().getItem(0));
        // Each admin sub-command, with or without arguments, is refused for non-op Alice with the
        // same message.
        for (String admin : List.of("cooldown", "cd", "gui off", "drop off", "toggleitem coin", "reload")) {
            assertEquals("§cYou do not have permission to execute this administrative action!", reply(alice, "/mythics " + admin), admin);
        }
        // Nobody has never joined, so the lookup fails before any trust change.
        assertEquals("§cThat player has never visited this server.", reply(alice, "/mythics trust add Nobody"));
        assertEquals("§cYou cannot add yourself to your own trust list!", reply(alice, "/mythics trust add Alice"));
        assertEquals("§cThat player is not on your trusted list.", reply(alice, "/mythics trust remove Bob"));
        // Rereading the saved file shows that no refused command wrote anything: both flags are
        // still true, the hidden list is empty and trust-data is absent.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile());
        assertTrue(config.getBoolean("settings.gui-enabled", false) && config.getBoolean("settings.drops-enabled", false));
        assertTrue(config.getIntegerList("settings.hidden-artifacts").isEmpty() && !config.contains("trust-data"));

        // Console replies are captured through setOutput so they can be compared as plain strings.
        List<String> output = new ArrayList<>();
        server.setOutput(output::add);
        server.dispatchCommand(server.getConsoleSender(), "giveartifact coin");
        server.dispatchCommand(server.getConsoleSender(), "mythics reload");
        // Even valid console commands get the players-only line, and giveartifact and mythics
        // answer it the same way.
        assertEquals(List.of("[console] Only players can execute mythic commands!", "[console] Only players can execute mythic commands!"), output);
    }

    /** The player types the line; the last chat line they were sent. */
    private String reply(StandInPlayer player, String line) {
        type(player, line);
        // Taking the last line relies on each command sending its answer as its final chat
        // message.
        return player.getChat().get(player.getChat().size() - 1);
    }
}
