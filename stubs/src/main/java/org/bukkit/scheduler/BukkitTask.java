// Stand-in for Paper's org.bukkit.scheduler.BukkitTask: a handle to a scheduled task.
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();
    org.bukkit.plugin.Plugin getOwner();
    boolean isSync();
    boolean isCancelled();
    void cancel();
}
