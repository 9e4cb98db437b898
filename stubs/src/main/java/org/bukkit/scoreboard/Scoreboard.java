// Stand-in for the Paper 1.21 API, written for the CustomArtifacts tests and console; not the real server.
package org.bukkit.scoreboard;

public interface Scoreboard {
    Team getTeam(String name);
    /** Refuses a name already taken with an IllegalArgumentException. */
    Team registerNewTeam(String name);
    Team getEntryTeam(String entry);
}
