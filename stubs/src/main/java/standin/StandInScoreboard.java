// Stand-in for the Paper server's main scoreboard and its teams.
package standin;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

public class StandInScoreboard implements ScoreboardManager, Scoreboard {
    private final Map<String, TeamImpl> teams = new LinkedHashMap<>();

    private final class TeamImpl implements Team {
        private final String name;
        private final Set<String> entries = new LinkedHashSet<>();
        private ChatColor color = ChatColor.RESET;

        TeamImpl(String name) { this.name = name; }

        @Override public String getName() { return name; }
        @Override public ChatColor getColor() { return color; }
        @Override public void setColor(ChatColor color) { this.color = color; }

        @Override
        public void addEntry(String entry) {
            teams.values().forEach(t -> t.entries.remove(entry));
            entries.add(entry);
        }

        @Override public boolean removeEntry(String entry) { return entries.remove(entry); }
        @Override public boolean hasEntry(String entry) { return entries.contains(entry); }
        /**
         * A mutable copy, while the real team hands back an immutable set, so a caller that
         * changes it gets no UnsupportedOperationException here.
         */
        @Override public Set<String> getEntries() { return new LinkedHashSet<>(entries); }
    }

    @Override public Scoreboard getMainScoreboard() { return this; }
    @Override public Team getTeam(String name) { return teams.get(name); }

    @Override
    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        TeamImpl team = new TeamImpl(name);
        teams.put(name, team);
        return team;
    }

    @Override
    public Team getEntryTeam(String entry) {
        return teams.values().stream().filter(t -> t.hasEntry(entry)).findFirst().orElse(null);
    }
}
