package com.yourname.customartifacts;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

/** Starts the stand-in server in a fresh folder with the plug-in loaded from its plugin.yml. */
abstract class ServerTestBase {
    @TempDir
    Path root;
    StandInServer server;
    JavaPlugin plugin;

    /** Starts the server; a non-null config is written as plugins/CustomArtifacts/config.yml first. */
    void start(String config) throws IOException {
        server = new StandInServer(root.toFile());
        plugin = server.load(getClass().getClassLoader());
        if (config != null) {
            Files.createDirectories(configFile().getParentFile().toPath());
            Files.writeString(configFile().toPath(), config);
        }
        server.enable(plugin);
    }

    File configFile() { return root.resolve("plugins/CustomArtifacts/config.yml").toFile(); }

    StandInPlayer join(String name, boolean op, double x, double z) {
        return server.join(name, op, new Location(server.getWorld(), x, 64, z));
    }

    /** Starts the server and gives the artifact to Alice, an operator at 0 64 0, who holds it. */
    StandInPlayer holder(String artifact, String config) throws IOException {
        start(config);
        StandInPlayer alice = join("Alice", true, 0, 0);
        type(alice, "/giveartifact " + artifact);
        return alice;
    }

    /** A plain mob with 20 health standing on the ground. */
    LivingEntity mob(String name, double x, double z) {
        return server.getWorld().spawnMob(name, new Location(server.getWorld(), x, 64, z));
    }

    /** The player types a command line. */
    void type(StandInPlayer player, String line) { server.dispatchCommand(player, line); }

    /** Whether the player was sent a chat line containing the text. */
    static boolean saw(StandInPlayer player, String text) {
        return player.getChat().stream().anyMatch(line -> line.contains(text));
    }

    @AfterEach
    void stop() {
        if (server != null) server.shutdown();
    }
}
