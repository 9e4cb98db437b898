/*
 * Tests the leviathan wand. A right click raises a maelstrom that damages and pulls an enemy
 * ahead. A left click on an enemy within 12 blocks puts the holder beside it, blinds it and buffs
 * the holder. While carried, the wand cuts damage taken and, from the fifth second, drowns nearby
 * enemies who are not trusted. The maelstrom cooldown survives a relog until cleared.
 */
package com.yourname.customartifacts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.block.Action;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class LeviathanWandTest extends ServerTestBase {

    @Test
    void maelstromAndDeepHaunting() throws Exception {
        StandInPlayer alice = holder("leviathan", null);
        LivingEntity ahead = mob("Ahead", 0, 10), aside = mob("Aside", -8, 0);
        alice.click(Action.RIGHT_CLICK_AIR);
        server.tick(24);
        // After 24 ticks the mob 10 blocks ahead has lost 12 and has been moved closer.
        assertEquals(8, ahead.getHealth(), 0.01);
        assertTrue(ahead.getLocation().getZ() < 10);

        alice.lookAt(aside);
        alice.click(Action.LEFT_CLICK_AIR);
        // The haunting deals 10 and leaves Alice within 1.5 blocks of Aside.
        assertEquals(10, aside.getHealth(), 0.01);
        assertTrue(alice.getLocation().distance(aside.getLocation()) < 1.5);
        assertTrue(aside.hasPotionEffect(PotionEffectType.BLINDNESS) && aside.hasPotionEffect(PotionEffectType.DARKNESS));
        assertTrue(alice.hasPotionEffect(PotionEffectType.INVISIBILITY));
        assertEquals(1, alice.getPotionEffect(PotionEffectType.STRENGTH).getAmplifier());
    }

    @Test
    void carrierTakesLessDamageAndNearbyEnemiesDrownFromTheFifthSecondButNotTrustedOnes() throws Exception {
        StandInPlayer alice = holder("leviathan", null);
        StandInPlayer bob = join("Bob", false, 0, 4);
        LivingEntity enemy = mob("Enemy", 0, -4);
        type(alice, "/mythics trust add Bob");
        alice.damage(8);
        // An 8-point hit leaves 14, so the carrier takes 6, a quarter less.
        assertEquals(14, alice.getHealth());

        // Nothing happens by tick 99; at tick 100, five seconds, Enemy loses 0.5 while trusted Bob
        // keeps 20.
        server.tick(99);
        assertEquals(20, enemy.getHealth());
        server.tick(1);
        assertEquals(19.5, enemy.getHealth(), 0.01);
        assertEquals(20, bob.getHealth());

        alice.click(Action.RIGHT_CLICK_AIR);
        server.tick(24);
        alice.lookAt(bob);
        alice.click(Action.LEFT_CLICK_AIR);
        assertEquals(20, bob.getHealth());
        // Trusted Bob is not a valid target, so the haunting is refused.
        assertTrue(saw(alice, "You must aim at a valid enemy within 12 blocks"));
    }

    @Test
    void secondMaelstromIsRefusedEvenAfterARelogUntilCooldownsAreCleared() throws Exception {
        StandInPlayer alice = holder("leviathan", null);
        alice.click(Action.RIGHT_CLICK_AIR);
        server.quit(alice);
        join("Alice", true, 0, 0);
        alice.click(Action.RIGHT_CLICK_AIR);
        // The maelstrom cooldown outlives the relog.
        assertTrue(saw(alice, "Oceanic Maelstrom is on cooldown for"));
        type(alice, "/mythics cooldown");
        alice.click(Action.RIGHT_CLICK_AIR);
        assertEquals(2, alice.getChat().stream().filter(line -> line.contains("Oceanic Maelstrom unleashed")).count());
    }
}
