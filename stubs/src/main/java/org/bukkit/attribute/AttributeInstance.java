// Stand-in for the Paper 1.21 API, written for the CustomArtifacts tests and console; not the real server.
package org.bukkit.attribute;

public interface AttributeInstance {
    double getValue();
}
