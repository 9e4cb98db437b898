// Stand-in for a boss bar of the Paper server.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

/**
 * Only records title, color, progress and its list of players; it shows nothing to anyone and has
 * no style, flags or visibility.
 */
public class StandInBossBar implements BossBar {
    private final List<Player> players = new ArrayList<>();
    private String title;
    private BarColor color;
    private double progress = 1.0;

    StandInBossBar(String title, BarColor color) {
        this.title = title;
        this.color = color;
    }

    @Override public String getTitle() { return title; }
    @Override public void setTitle(String title) { this.title = title; }
    @Override public BarColor getColor() { return color; }
    @Override public void setColor(BarColor color) { this.color = color; }

    @Override
    public void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        this.progress = progress;
    }

    @Override public double getProgress() { return progress; }

    @Override
    public void addPlayer(Player player) {
        if (!players.contains(player)) players.add(player);
    }

    @Override public void removeAll() { players.clear(); }
    @Override public List<Player> getPlayers() { return new ArrayList<>(players); }
}
