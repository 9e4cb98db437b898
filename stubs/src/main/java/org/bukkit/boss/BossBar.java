// Stand-in for the Paper 1.21 API, written for the CustomArtifacts tests and console; not the real server.
package org.bukkit.boss;

import java.util.List;

import org.bukkit.entity.Player;

public interface BossBar {
    String getTitle();
    void setTitle(String title);
    BarColor getColor();
    void setColor(BarColor color);
    /** Refuses a progress outside 0..1 with an IllegalArgumentException, as the real one does. */
    void setProgress(double progress);
    double getProgress();
    void addPlayer(Player player);
    void removeAll();
    List<Player> getPlayers();
}
