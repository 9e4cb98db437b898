// Stand-in for the Paper 1.21 API, written for the CustomArtifacts tests and console; not the real server.
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public String getEventName() { return getClass().getSimpleName(); }

    /** For the events that implement {@link Cancellable}. */
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
