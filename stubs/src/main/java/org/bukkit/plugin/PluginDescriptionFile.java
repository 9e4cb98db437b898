// Stand-in for the Paper 1.21 API, written for the CustomArtifacts tests and console; not the real server.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** What a plug-in's plugin.yml says: name, main class, version and commands. */
public final class PluginDescriptionFile {
    private final String name, main, version;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> map = new Yaml().load(stream);
        if (map == null || map.get("name") == null || map.get("main") == null) {
            throw new IllegalArgumentException("plugin.yml needs a name and a main class");
        }
        name = map.get("name").toString();
        main = map.get("main").toString();
        version = String.valueOf(map.get("version"));
        Object cmds = map.get("commands");
        if (cmds instanceof Map<?, ?> m) {
            m.forEach((k, v) -> commands.put(k.toString(), v instanceof Map ? (Map<String, Object>) v : Map.of()));
        }
    }

    public String getName() { return name; }
    public String getMain() { return main; }
    public String getVersion() { return version; }
    public Map<String, Map<String, Object>> getCommands() { return commands; }
}
