// Stand-in for the Paper 1.21 API, written for the CustomArtifacts tests and console; not the real server.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {
    /** A copy of the current transformation. */
    Transformation getTransformation();
    void setTransformation(Transformation transformation);
    int getInterpolationDuration();
    void setInterpolationDuration(int duration);
    int getInterpolationDelay();
    void setInterpolationDelay(int ticks);
}
