/*
 * Drives the plug-in through typed commands on a started server and checks both the chat replies
 * and what is saved in plugins/CustomArtifacts/config.yml, which config() reads back fresh from
 * disk. The tests cover three commands: trusting a player so Heart Drain spares them, clearing
 * cooldowns, and switching artifact drops off and on. They also check that /mythics reload picks
 * up hand edits to the file. The last test sets options by command and then reloads, so whatever
 * each command saves must round-trip through the file unchanged.
 */
package com.yourname.customartifacts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Item;
import org.bukkit.event.block.Action;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** J6 trust, J7 cooldown clear, J9 drop toggle, J11 reload, and what the commands save surviving a reload. */
class SettingsTest extends ServerTestBase {

    @Test
    void trustedAllyIsSparedByHeartDrainAndSaved() throws Exception {
        start(null);
        StandInPlayer alice = join("Alice", false, 0, 0);
        StandInPlayer bob = join("Bob", false, 2, 0);
        StandInPlayer carol = join("Carol", false, -2, 0);
        type(alice, "/mythics trust add Bob");
        assertTrue(saw(alice, "You now trust §dBob"));
        type(alice, "/mythics trust list");
        assertTrue(saw(alice, "Trusted Allies: §7Bob"));
        // The trust list is saved as UUID strings under trust-data.<truster UUID>, so it is
        // checked by id, not by name.
        assertEquals(List.of(bob.getUniqueId().toString()), config().getStringList("trust-data." + alice.getUniqueId()));
        type(alice, "/giveartifact heart");
        // Bob and Carol stand 2 blocks either side of Alice. The drain leaves trusted Bob at 20
        // and takes 4 from Carol, 20 to 16.
        alice.click(Action.LEFT_CLICK_AIR);
        assertEquals(20, bob.getHealth());
        assertEquals(16, carol.getHealth(), 0.01);

        type(alice, "/mythics trust remove Bob");
        assertTrue(saw(alice, "You removed §dBob"));
        type(alice, "/mythics trust list");
        assertTrue(saw(alice, "Your trusted network is currently empty."));
        // Removing the last ally deletes the whole key rather than leaving an empty list behind.
        assertFalse(config().contains("trust-data." + alice.getUniqueId()));
    }

    @Test
    void cooldownCommandLiftsACooldownAndFillsCoinCharges() throws Exception {
        start(null);
        StandInPlayer alice = join("Alice", true, 0, 0);
        type(alice, "/giveartifact heart");
        type(alice, "/giveartifact coin");
        // One tick lets the coin's boss bar appear, and it starts with no charges.
        server.tick(1);
        assertTrue(coinBar(alice).contains("Charges: 0"));
        alice.click(Action.LEFT_CLICK_AIR);
        // The second click lands inside the first one's cooldown, so it only reports the time
        // left.
        alice.click(Action.LEFT_CLICK_AIR);
        assertTrue(saw(alice, "§cHeart Drain is on cooldown for 4"));
        type(alice, "/mythics cd");
        assertTrue(saw(alice, "cooldown paths have been cleared!"));
        // Another tick is needed before the bar shows the charges that the command refilled.
        server.tick(1);
        assertTrue(coinBar(alice).contains("Charges: 3"));
        alice.click(Action.LEFT_CLICK_AIR);
        // Two executed lines, from the first click and this one, show the cooldown was really
        // lifted, not only reported as cleared.
        assertEquals(2, alice.getChat().stream().filter(line -> line.contains("Heart Drain executed!")).count());
    }

    @Test
    void dropOffKeepsArtifactsInHandUntilOn() throws Exception {
        start(null);
        StandInPlayer alice = join("Alice", true, 0, 0);
        StandInPlayer bob = join("Bob", false, 2, 0);
        type(alice, "/mythics drop off");
        assertFalse(config().getBoolean("settings.drops-enabled", true));
        // Bob is not an operator, yet the switch Alice set still stops his drop.
        type(bob, "/giveartifact coin");
        bob.dropHeld();
        assertTrue(saw(bob, "Dropping mythic artifacts is currently disabled on this server."));
        // The cancelled drop leaves the coin, with custom model data 100, in Bob's first slot and
        // spawns no item entity.
        assertEquals(100, bob.getInventory().getItem(0).getItemMeta().getCustomModelData());
        assertEquals(0, groundItems());
        type(alice, "/mythics drop on");
        bob.dropHeld();
        assertNull(bob.getInventory().getItem(0));
        // With drops on again, the same call empties the slot and leaves exactly one item on the
        // ground.
        assertEquals(1, groundItems());
        assertTrue(config().getBoolean("settings.drops-enabled", false));
    }

    @Test
    void reloadReadsSettingsCooldownsAndTrustFromDisk() throws Exception {
        start(null);
        StandInPlayer alice = join("Alice", true, 0, 0);
        StandInPlayer bob = join("Bob", false, 2, 0);
        // String.replace edits every match, so every artifact whose cooldown-1 was 15 becomes 7.
        // The trust entry is appended as raw YAML, with Bob as Alice's one ally.
        String edited = Files.readString(configFile().toPath()).replace("drops-enabled: true", "drops-enabled: false")
                .replace("cooldown-1: 15", "cooldown-1: 7") + "trust-data:\n  " + alice.getUniqueId() + ":\n  - " + bob.getUniqueId() + "\n";
        Files.writeString(configFile().toPath(), edited);
        type(alice, "/mythics reload");
        assertTrue(saw(alice, "configuration file has been successfully reloaded!"));
        type(alice, "/giveartifact heart");
        // A freshly given heart shows 7 in its lore, so items are built from the reloaded values.
        assertTrue(alice.getInventory().getItem(0).getItemMeta().getLore().contains("§dMalice Cooldown: 7 Seconds"));
        alice.dropHeld();
        assertTrue(saw(alice, "Dropping mythic artifacts is currently disabled"));
        type(alice, "/mythics trust list");
        assertTrue(saw(alice, "Trusted Allies: §7Bob"));
    }

    @Test
    void settingsAndTrustSavedByCommandsSurviveReload() throws Exception {
        start(null);
        StandInPlayer alice = join("Alice", true, 0, 0);
        StandInPlayer bob = join("Bob", false, 2, 0);
        // Reload comes last, so each later check can only pass on what the other four commands
        // saved to the file.
        for (String line : List.of("gui off", "drop off", "toggleitem coin", "trust add Bob", "reload")) {
            type(alice, "/mythics " + line);
        }
        type(bob, "/mythics info");
        // With the menu off, Bob, who is not an operator, is refused it.
        assertTrue(saw(bob, "registry is currently locked"));
        type(alice, "/mythics info");
        // Alice still gets the menu, and the test expects its slot 2 to be empty once the coin is
        // toggled off.
        assertNull(alice.getOpenInventory().getTopInventory().getItem(2));
        alice.closeInventory();
        type(alice, "/giveartifact heart");
        alice.dropHeld();
        assertTrue(saw(alice, "Dropping mythic artifacts is currently disabled"));
        type(alice, "/mythics trust list");
        assertTrue(saw(alice, "Trusted Allies: §7Bob"));
    }

    /**
     * Reloads the file on every call, so assertions see what the plug-in wrote to disk.
     */
    private YamlConfiguration config() { return YamlConfiguration.loadConfiguration(configFile()); }

    private String coinBar(StandInPlayer player) {
        // Throws NoSuchElementException, failing the test, when the player has no bar whose title
        // mentions King's Coin.
        return server.getBossBars(player).stream().map(bar -> bar.getTitle()).filter(title -> title.contains("King's Coin")).findFirst().orElseThrow();
    }

    private long groundItems() { return server.getWorld().getEntities().stream().filter(e -> e instanceof Item).count(); }
}
