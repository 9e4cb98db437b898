// Stand-in for the Paper 1.21 API, written for the CustomArtifacts tests and console; not the real server.
package org.bukkit.scoreboard;

import java.util.Set;

import org.bukkit.ChatColor;

public interface Team {
    String getName();
    ChatColor getColor();
    void setColor(ChatColor color);
    /** An entry is in one team of a scoreboard at a time: adding it here takes it out of the other. */
    void addEntry(String entry);
    boolean removeEntry(String entry);
    boolean hasEntry(String entry);
    Set<String> getEntries();
}
