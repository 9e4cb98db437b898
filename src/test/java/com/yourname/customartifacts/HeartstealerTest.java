/*
 * Tests the heart artifact. Hits on untrusted targets store blood stacks, shown on a boss bar and
 * capped at 20, and three abilities use them. A right click heals, and a sneaking right click
 * strikes a target in range or refunds its cooldown when none is near. A left click drains several
 * nearby targets and buffs the holder. Trusted players add no stacks and are spared by both
 * attacks.
 */
package com.yourname.customartifacts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.IntStream;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.block.Action;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import standin.StandInLiving;
import standin.StandInPlayer;

class HeartstealerTest extends ServerTestBase {

    @Test
    void hitsStoreBloodThatHealsAndStrikesAndHeartDrainStealsFromFour() throws Exception {
        start(null);
        StandInPlayer alice = join("Alice", false, 0, 0);
        LivingEntity zombie = mob("Zombie", 2, 0);
        type(alice, "/giveartifact heart");
        for (int hit = 0; hit < 8; hit++) alice.attack(zombie, 1);
        server.tick();
        BossBar bar = server.getBossBars(alice).get(0);
        // Eight 1-point hits give 8 stacks, and progress is 8 / 20 = 0.4.
        assertTrue(bar.getTitle().contains("Stacks: 8"));
        assertEquals(0.4, bar.getProgress(), 1e-9);

        alice.damage(10);
        alice.click(Action.RIGHT_CLICK_AIR);
        // From 10 health the heal brings Alice to 14.
        assertEquals(14, alice.getHealth());
        alice.setSneaking(true);
        alice.click(Action.RIGHT_CLICK_AIR);
        // Zombie, at 12 after the eight hits, ends at 10.
        assertEquals(10, zombie.getHealth(), 0.01);
        server.tick();
        assertTrue(bar.getTitle().contains("Stacks: 0"));

        List<LivingEntity> mobs = List.of(zombie, mob("A", -2, 0), mob("B", 0, 2), mob("C", 0, -2), mob("D", 2, 2));
        List<Double> before = mobs.stream().map(LivingEntity::getHealth).toList();
        alice.click(Action.LEFT_CLICK_AIR);
        // Five mobs stand close by, but exactly four lose at least 4 health (3.99 allows for
        // rounding), so the drain takes four targets.
        assertEquals(4, IntStream.range(0, 5).filter(i -> before.get(i) - mobs.get(i).getHealth() > 3.99).count());
        assertEquals(1, alice.getPotionEffect(PotionEffectType.REGENERATION).getAmplifier());
        // Health Boost amplifier 1 lasts 300 ticks.
        assertEquals(300, alice.getPotionEffect(PotionEffectType.HEALTH_BOOST).getDuration());
        assertEquals(1, alice.getPotionEffect(PotionEffectType.HEALTH_BOOST).getAmplifier());
        server.tick();
        assertTrue(bar.getTitle().contains("Stacks: 0"));
    }

    @Test
    void stacksStopAtTwentyAndMaliceDealsTenOrIsRefundedWithNoTargetNear() throws Exception {
        start(null);
        StandInPlayer alice = join("Alice", false, 0, 0);
        LivingEntity far = mob("Far", 20, 0);
        type(alice, "/giveartifact heart");
        // Twenty-five 0-damage hits on a mob 20 blocks away still add stacks, but the count stops
        // at 20, with the bar full and purple.
        for (int hit = 0; hit < 25; hit++) alice.attack(far, 0);
        server.tick();
        BossBar bar = server.getBossBars(alice).get(0);
        assertTrue(bar.getTitle().contains("Stacks: 20"));
        assertEquals(1.0, bar.getProgress());
        assertEquals(BarColor.PURPLE, bar.getColor());

        alice.setSneaking(true);
        alice.click(Action.RIGHT_CLICK_AIR);
        // Far, at 20 blocks, is out of range, so the strike is refunded.
        assertTrue(saw(alice, "No target found within parameters. Cooldown refunded."));
        LivingEntity near = mob("Near", 3, 0);
        // Near is brought to 10 so the strike kills it, with Alice as killer, while Far keeps 20.
        near.damage(10);
        alice.click(Action.RIGHT_CLICK_AIR);
        assertTrue(near.isDead());
        assertEquals(alice, ((StandInLiving) near).getKiller());
        assertEquals(20, far.getHealth());
    }

    @Test
    void trustedPlayersGiveNoBloodAndAreSparedByMaliceAndHeartDrain() throws Exception {
        start(null);
        StandInPlayer alice = join("Alice", false, 0, 0);
        StandInPlayer bob = join("Bob", false, 2, 0);
        LivingEntity far = mob("Far", 20, 0);
        type(alice, "/giveartifact heart");
        type(alice, "/mythics trust add Bob");
        // Four hits each on Bob and Far give 4 stacks, all of them from Far.
        for (int hit = 0; hit < 4; hit++) {
            alice.attack(bob, 1);
            alice.attack(far, 0);
        }
        server.tick();
        assertTrue(server.getBossBars(alice).get(0).getTitle().contains("Stacks: 4"));

        alice.setSneaking(true);
        alice.click(Action.RIGHT_CLICK_AIR);
        alice.click(Action.LEFT_CLICK_AIR);
        assertTrue(saw(alice, "Cooldown refunded.") && saw(alice, "Heart Drain executed!"));
        // Bob ends at 16, only the four 1-point hits, since the refunded strike and the drain both
        // spared him.
        assertEquals(16, bob.getHealth());
    }
}
