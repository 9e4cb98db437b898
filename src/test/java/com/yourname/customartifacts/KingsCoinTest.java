/*
 * Tests the coin artifact with its first cooldown set to 1, so a charge appears each second, up to
 * three. A right click spends a charge to bribe fate, which makes the holder's hit on a mob deal
 * more and lets some incoming hits be dodged. A left click aimed at a player within 15 blocks
 * marks them with a glow and a gold team. Damage to the marked player then heals the holder, and
 * their death refills the charges. count tallies chat lines containing a phrase, for messages that
 * repeat.
 */
package com.yourname.customartifacts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.block.Action;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class KingsCoinTest extends ServerTestBase {

    private static long count(StandInPlayer player, String text) {
        return player.getChat().stream().filter(line -> line.contains(text)).count();
    }

    @Test
    void coinChargesThenBribesFateAndMarksAPlayerWhoseHurtHealsTheHolder() throws Exception {
        start("artifacts:\n  kingscoin:\n    cooldown-1: 1\n");
        StandInPlayer alice = join("Alice", false, 0, 0);
        StandInPlayer bob = join("Bob", false, 5, 0);
        type(alice, "/giveartifact coin");
        server.tick(20);
        assertTrue(saw(alice, "charge has manifested! (1/3)"));
        BossBar bar = server.getBossBars(alice).get(0);
        assertTrue(bar.getTitle().contains("Charges: 1"));
        ItemDisplay coin = (ItemDisplay) server.getWorld().getEntities().stream().filter(e -> e instanceof ItemDisplay).findFirst().get();
        // The coin floats exactly 0.4 above Alice's eye height.
        assertEquals(alice.getEyeLocation().getY() + 0.4, coin.getLocation().getY(), 1e-9);

        alice.click(Action.RIGHT_CLICK_AIR);
        server.tick();
        assertTrue(bar.getTitle().contains("FATE BRIBED"));
        LivingEntity zombie = mob("Zombie", 0, 2);
        alice.attack(zombie, 4);
        // The bribed 4-point hit leaves the zombie at 14, so it dealt 6.
        assertEquals(14, zombie.getHealth());
        // Twenty half-point hits give room for at least one dodge while others still land.
        for (int hit = 0; hit < 20; hit++) bob.attack(alice, 0.5);
        assertTrue(saw(alice, "DODGED!") && alice.getHealth() < 20);

        alice.damage(5);
        double health = alice.getHealth();
        alice.lookAt(bob);
        alice.click(Action.LEFT_CLICK_AIR);
        assertTrue(bob.isGlowing() && Bukkit.getScoreboardManager().getMainScoreboard().getTeam("art_player_gold").hasEntry("Bob"));
        bob.damage(1);
        // Hurting the marked Bob heals Alice: 1 damage to him gives her 3.
        assertEquals(health + 3, alice.getHealth());
        server.quit(bob);
        join("Bob", false, 5, 0);
        // The mark and its glow are gone once Bob rejoins.
        assertFalse(bob.isGlowing());
    }

    @Test
    void chargesStopAtThreeAndAKillWhileMarkedRefillsThem() throws Exception {
        start("artifacts:\n  kingscoin:\n    cooldown-1: 1\n");
        StandInPlayer alice = join("Alice", false, 0, 0);
        StandInPlayer bob = join("Bob", false, 5, 0);
        type(alice, "/giveartifact coin");
        server.tick(100);
        // At one per second, 100 ticks would give five charges, but only three appear, and the bar
        // is full and green.
        assertEquals(3, count(alice, "charge has manifested!"));
        BossBar bar = server.getBossBars(alice).get(0);
        assertEquals(1.0, bar.getProgress());
        assertEquals(BarColor.GREEN, bar.getColor());

        // Four clicks spend three charges, and the fourth finds none.
        for (int click = 0; click < 4; click++) alice.click(Action.RIGHT_CLICK_AIR);
        assertEquals(3, count(alice, "Fate has been bribed!"));
        assertTrue(saw(alice, "You don't have any Coin Charges stored yet!"));

        alice.lookAt(bob);
        alice.click(Action.LEFT_CLICK_AIR);
        // Killing the marked Bob refills the charges, so four more clicks bribe three more times.
        bob.damage(20);
        assertTrue(saw(alice, "KING'S BOUNTY SECURED") && !bob.isGlowing());
        for (int click = 0; click < 4; click++) alice.click(Action.RIGHT_CLICK_AIR);
        assertEquals(6, count(alice, "Fate has been bribed!"));
    }

    @Test
    void markRefusesEmptySightAndTrustedAlliesAndWaitsOutItsCooldownUnlessCleared() throws Exception {
        start("artifacts:\n  kingscoin:\n    cooldown-1: 1\n");
        StandInPlayer alice = join("Alice", true, 0, 0);
        StandInPlayer bob = join("Bob", false, 5, 0);
        type(alice, "/giveartifact coin");
        // No player is in view, so the mark is refused.
        alice.click(Action.LEFT_CLICK_AIR);
        assertTrue(saw(alice, "You must look directly at a player within 15 blocks to mark them!"));

        type(alice, "/mythics trust add Bob");
        alice.lookAt(bob);
        alice.click(Action.LEFT_CLICK_AIR);
        assertTrue(saw(alice, "You cannot place the King's Mark on a trusted ally!") && !bob.isGlowing());
        server.tick(20);
        alice.click(Action.RIGHT_CLICK_AIR);
        alice.attack(bob, 4);
        // Trusted Bob takes only the plain 4 from the hit after the bribe.
        assertEquals(16, bob.getHealth());

        type(alice, "/mythics trust remove Bob");
        alice.click(Action.LEFT_CLICK_AIR);
        // The second mark runs into the cooldown; clearing it as an op lets a third through, for
        // two marks in all.
        alice.click(Action.LEFT_CLICK_AIR);
        assertTrue(saw(alice, "King's Mark is on cooldown for"));
        type(alice, "/mythics cooldown");
        alice.click(Action.LEFT_CLICK_AIR);
        assertEquals(2, count(alice, "You have applied the §6§lKing's Mark"));
    }
}
