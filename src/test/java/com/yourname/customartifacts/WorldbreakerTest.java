/*
 * Tests the worldbreaker artifact that holder() gives to Alice, each test passing a small config
 * that sets passive-chance and sometimes cooldown-1. The tests cover the right-click jump and its
 * landing smash, and the sneaking right-click that strikes and lifts a mob ahead. They also check
 * melee capped at 14 with 4 more a tick or two later when the passive fires, and that trusted
 * players are spared. Effects are read from health after server.tick, so the tick counts set how
 * far each effect has run.
 */
package com.yourname.customartifacts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.block.Action;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class WorldbreakerTest extends ServerTestBase {

    @Test
    void meteorJumpAndFaultLine() throws Exception {
        StandInPlayer alice = holder("worldbreaker", "artifacts:\n  worldbreaker:\n    passive-chance: 0\n");
        List<Entity> debris = new ArrayList<>();
        // Every FallingBlock spawned from here on is kept, so the end of the test can check that
        // none is left behind.
        server.setSpawnWatcher(e -> { if (e instanceof FallingBlock) debris.add(e); });
        // Alice faces +Z at yaw 0, so Ahead at z 9 lies straight in front of her.
        LivingEntity beside = mob("Beside", 3, 0), ahead = mob("Ahead", 0, 9);

        alice.click(Action.RIGHT_CLICK_AIR);
        server.tick(5);
        assertTrue(alice.getLocation().getY() > 68);
        server.tick(75);
        // After 80 ticks she has landed at full health, while Beside has lost 10 of its 20 and
        // been pushed out past x 3.
        assertEquals(20, alice.getHealth());
        assertEquals(10, beside.getHealth(), 0.01);
        assertTrue(beside.getLocation().getX() > 3);

        LivingEntity stepper = mob("Stepper", 0, 0);
        server.tick(2);
        // A mob placed on the landing spot loses 4 within 2 ticks, even with passive-chance 0.
        assertEquals(16, stepper.getHealth(), 0.01);

        alice.setSneaking(true);
        alice.click(Action.RIGHT_CLICK_AIR);
        server.tick(10);
        assertEquals(13, ahead.getHealth(), 0.01);
        assertTrue(ahead.getLocation().getY() > 64);
        server.tick(60);
        assertFalse(debris.isEmpty());
        // Each collected falling block must be gone and must have left air where it ended.
        for (Entity piece : debris) {
            assertFalse(piece.isValid());
            assertEquals(Material.AIR, server.getWorld().getBlockAt(piece.getLocation()).getType());
        }
    }

    @Test
    void meleeIsTrueDamageCappedAt14PlantsAftershockByThePassiveChanceAndKillsOnce() throws Exception {
        StandInPlayer alice = holder("worldbreaker", "artifacts:\n  worldbreaker:\n    passive-chance: 100\n");
        LivingEntity first = mob("First", 0, 1), second = mob("Second", 0, -1), third = mob("Third", 3, 0);
        List<LogRecord> errors = new ArrayList<>();
        // Collects every record of any level sent to the Server logger, so the final check fails
        // on any logged message.
        Handler logged = new Handler() {
            @Override public void publish(LogRecord record) { errors.add(record); }
            @Override public void flush() {}
            @Override public void close() {}
        };
        Logger.getLogger("Server").addHandler(logged);
        alice.attack(first, 20);
        // A 20-damage hit is cut to 14, taking First from 20 to 6. Two ticks later the passive at
        // 100 takes 4 more, down to 2.
        assertEquals(6, first.getHealth(), 0.02);
        server.tick(2);
        assertEquals(2, first.getHealth(), 0.02);
        third.damage(3);
        // Third starts at 17, so the capped 14 leaves it at 3 and the follow-up 4 kills it.
        alice.attack(third, 20);
        server.tick(2);
        assertTrue(third.isDead());

        // The file is replaced with only passive-chance 0, so after the reload the same hit leaves
        // Second at 6.
        Files.writeString(configFile().toPath(), "artifacts:\n  worldbreaker:\n    passive-chance: 0\n");
        type(alice, "/mythics reload");
        alice.attack(second, 20);
        server.tick(2);
        assertEquals(6, second.getHealth(), 0.02);

        StandInPlayer bob = join("Bob", false, 0, 3);
        List<String> shown = new ArrayList<>();
        server.setOutput(shown::add);
        alice.attack(bob, 14);
        // Bob goes from 20 to 6, then dies on the second hit, and exactly one death line may be
        // printed.
        alice.attack(bob, 14);
        Logger.getLogger("Server").removeHandler(logged);
        assertEquals(List.of("[world] Bob died, killed by Alice"), shown);
        assertEquals(List.of(), errors);
    }

    @Test
    void trustedPlayersAreSparedByMeleeAndSmash() throws Exception {
        StandInPlayer alice = holder("worldbreaker", null);
        StandInPlayer bob = join("Bob", false, 2, 0);
        type(alice, "/mythics trust add Bob");
        alice.attack(bob, 20);
        alice.click(Action.RIGHT_CLICK_AIR);
        // Eighty ticks cover the jump and the landing, and trusted Bob ends at 20 after both the
        // hit and the smash.
        server.tick(80);
        assertEquals(20, bob.getHealth());
    }

    @Test
    void aMidAirHitKeepsTheFallSafeAndAHitJustAfterLandingDoesNotSpoilTheNextJump() throws Exception {
        StandInPlayer alice = holder("worldbreaker", "artifacts:\n  worldbreaker:\n    cooldown-1: 0\n    passive-chance: 0\n");
        LivingEntity struck = mob("Struck", 1, 0), far = mob("Far", 30, 0);
        alice.click(Action.RIGHT_CLICK_AIR);
        server.tick(3);
        // A hit struck mid-air must not cost the fall protection: 80 ticks later Alice still has
        // 20.
        alice.attack(struck, 1);
        server.tick(80);
        assertEquals(20, alice.getHealth());

        alice.click(Action.RIGHT_CLICK_AIR);
        server.tick(5);
        // Waits at most 100 ticks for landing, so a jump that never lands cannot hang the test.
        for (int tick = 0; tick < 100 && !alice.isOnGround(); tick++) server.tick();
        server.tick(2);
        // A hit two ticks after landing must not spoil the next smash, which is checked by Beside
        // losing 10.
        alice.attack(far, 5);
        server.tick(4);
        LivingEntity beside = mob("Beside", 3, 0);
        alice.click(Action.RIGHT_CLICK_AIR);
        server.tick(80);
        assertEquals(10, beside.getHealth(), 0.01);

        alice.setSneaking(true);
        alice.click(Action.RIGHT_CLICK_AIR);
        // The Fault Line cooldown must last through a quit and rejoin. The click goes through the
        // earlier alice handle and expects the cooling-down message.
        server.quit(alice);
        join("Alice", true, 0, 0);
        alice.click(Action.RIGHT_CLICK_AIR);
        assertTrue(saw(alice, "Fault Line is cooling down"));
    }
}
