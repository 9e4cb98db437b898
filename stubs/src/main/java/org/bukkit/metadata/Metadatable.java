// Stand-in for the Paper 1.21 API, written for the CustomArtifacts tests and console; not the real server.
package org.bukkit.metadata;

public interface Metadatable {
    void setMetadata(String key, MetadataValue value);
    boolean hasMetadata(String key);
}
