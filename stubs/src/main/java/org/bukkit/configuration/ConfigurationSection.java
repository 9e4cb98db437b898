// Stand-in for the Paper 1.21 API, written for the CustomArtifacts tests and console; not the real server.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/** A tree of values addressed by dotted paths such as "settings.gui-enabled". */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    Object get(String path);
    Object get(String path, Object def);
    /** Sets the value; null removes the path. */
    void set(String path, Object value);
    boolean contains(String path);
    String getString(String path);
    boolean getBoolean(String path, boolean def);
    int getInt(String path, int def);
    double getDouble(String path, double def);
    List<Integer> getIntegerList(String path);
    List<String> getStringList(String path);
    boolean isConfigurationSection(String path);
    ConfigurationSection getConfigurationSection(String path);
}
