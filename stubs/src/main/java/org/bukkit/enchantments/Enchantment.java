// Stand-in for the Paper 1.21 API, written for the CustomArtifacts tests and console; not the real server.
package org.bukkit.enchantments;

public abstract class Enchantment {
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking") {};

    private final String name;

    protected Enchantment(String name) { this.name = name; }

    public String getName() { return name; }

    @Override
    public String toString() { return name; }
}
