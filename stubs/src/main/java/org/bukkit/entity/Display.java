// Stand-in for the Paper 1.21 API, written for the CustomArtifacts tests and console; not the real server.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {
    /** A copy of the current transformation. */
    Transformation getTransformation();
    void setTransformation(Transformation transformation);
    /** How the client blends between transformations; the stand-in has no client. */
    void setInterpolationDuration(int duration);
    void setInterpolationDelay(int ticks);
}
