// Stand-in for the Paper 1.21 API, written for the CustomArtifacts tests and console; not the real server.
package org.bukkit.scoreboard;

import java.util.Set;

public interface Scoreboard {
    Team getTeam(String name);
    /** Refuses a name already taken with an IllegalArgumentException. */
    Team registerNewTeam(String name);
    Set<Team> getTeams();
    Team getEntryTeam(String entry);
}
