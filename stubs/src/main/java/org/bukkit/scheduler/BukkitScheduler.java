// Stand-in for Paper's org.bukkit.scheduler.BukkitScheduler: tasks on the main thread's ticks or on other threads.
package org.bukkit.scheduler;

import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.*;
import standin.Host;

/** Sync tasks start at the next tick at the earliest; a task that throws is logged and the server goes on. */
public class BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> live = new ConcurrentHashMap<>();
    private final Queue<Task> added = new ConcurrentLinkedQueue<>();
    private final PriorityQueue<Task> due = new PriorityQueue<>(Comparator.comparingLong((Task t) -> t.next).thenComparingInt(t -> t.id));
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Async task");
        t.setDaemon(true);
        return t;
    });

    public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskTimer(plugin, task, 0, -1); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return runTaskTimer(plugin, task, delay, -1); }
    public void cancelTasks(Plugin plugin) { live.values().stream().filter(t -> t.owner == plugin).forEach(Task::cancel); }

    /** Period -1 runs once. */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        Task t = new Task(plugin, task, true);
        t.period = period < 0 ? -1 : Math.max(1, period);
        t.next = Host.tick() + Math.max(1, delay);
        added.add(t);
        return t;
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task t = new Task(plugin, task, false);
        async.execute(t::run);
        return t;
    }

    /** Stand-in: the host's main thread runs the tasks due at each tick. */
    public void mainThreadHeartbeat(long tick) {
        for (Task t; (t = added.poll()) != null; ) due.add(t);
        while (!due.isEmpty() && due.peek().next <= tick) {
            Task t = due.poll();
            t.run();
            if (t.period > 0 && !t.cancelled) {
                t.next = tick + t.period;
                added.add(t);
            } else live.remove(t.id);
        }
    }

    /** Stand-in: ends the async threads on stop. */
    public void shutdown() throws InterruptedException {
        async.shutdown();
        if (!async.awaitTermination(5, TimeUnit.SECONDS)) async.shutdownNow();
    }

    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable action;
        final boolean sync;
        long next, period;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable action, boolean sync) {
            // In this stub a null plug-in fails here with NullPointerException and a null task is
            // accepted, failing only when run; Bukkit rejects either with IllegalArgumentException
            // at scheduling.
            if (!owner.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
            this.owner = owner;
            this.action = action;
            this.sync = sync;
            live.put(id, this);
        }

        void run() {
            try {
                if (!cancelled) action.run();
            } catch (Throwable e) {
                // Unlike Bukkit, which logs through the owning plug-in's logger with the full
                // stack trace, this stub logs one line on the server's logger.
                Bukkit.getServer().getLogger().warning("Task #" + id + " for " + owner.getName() + " generated an exception: " + Host.describe(e));
            } finally {
                if (!sync) live.remove(id);
            }
        }

        @Override public int getTaskId() { return id; }
        @Override public Plugin getOwner() { return owner; }
        @Override public boolean isSync() { return sync; }
        @Override public boolean isCancelled() { return cancelled; }

        @Override
        public void cancel() {
            cancelled = true;
            live.remove(id);
        }
    }
}
