/*
 * Gives every task the plugin schedules one handle, running it on the standard Bukkit scheduler
 * or, on a region-threaded server, on the Paper threaded-region schedulers reached by reflection.
 * Each scheduling method creates a GuardedTask, records it in the shared active set, then binds it
 * to a BukkitTask or a native scheduled task. The guard skips runs once the task is cancelled or
 * the wrapper is closed. One-shot tasks leave the set after running, and repeating ones leave it
 * when cancelled. close marks the wrapper closed and cancels whatever is still tracked.
 */
package dev.ralsazo.platform;

import java.lang.reflect.InvocationTargetException;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** Single server compatibility boundary for every plugin-owned scheduled task. */
public final class PlatformTasks implements AutoCloseable {
	private final Plugin plugin;
	private final boolean regionThreaded;
	/**
	 * Concurrent because tasks remove themselves from scheduler threads while the synchronized
	 * scheduling methods add to it.
	 */
	private final Set<GuardedTask> active = ConcurrentHashMap.newKeySet();
	/**
	 * Volatile because GuardedTask.run reads it on scheduler threads without taking the monitor.
	 */
	private volatile boolean closed;

	private PlatformTasks(Plugin plugin, boolean regionThreaded) {
		this.plugin = plugin;
		this.regionThreaded = regionThreaded;
	}

	public static PlatformTasks bukkit(Plugin plugin) {
		return new PlatformTasks(plugin, false);
	}

	public static PlatformTasks folia(Plugin plugin) {
		return new PlatformTasks(plugin, true);
	}

	/** Picks the region-threaded scheduler when the Folia regionized server class is present. */
	public static PlatformTasks distribution(Plugin plugin) {
		return foliaServer() ? folia(plugin) : bukkit(plugin);
	}

	static boolean foliaServer() {
		// The class is looked up without initializing it, and a LinkageError counts as absent just
		// like a missing class.
		try {
			Class.forName("io.papermc.paper.threadedregions.RegionizedServer", false,
					PlatformTasks.class.getClassLoader());
			return true;
		} catch (ClassNotFoundException | LinkageError missing) {
			return false;
		}
	}

	public boolean isRegionThreaded() {
		return regionThreaded;
	}

	public boolean ownsEntity(Entity entity) {
		// On the Bukkit path every caller counts as owning every entity, so this returns true
		// without reflection.
		return !regionThreaded
				|| ownership(new Class<?>[] { Entity.class }, entity);
	}

	public boolean ownsRegion(World world, int chunkX, int chunkZ) {
		return !regionThreaded
				|| ownership(new Class<?>[] { World.class, int.class, int.class }, world, chunkX, chunkZ);
	}

	private boolean ownership(Class<?>[] types, Object... arguments) {
		try {
			// A null or non-Boolean result counts as not owned, and reflective failures surface as
			// IllegalStateException through failure.
			return Boolean.TRUE.equals(Server.class.getMethod("isOwnedByCurrentRegion", types)
					.invoke(plugin.getServer(), arguments));
		} catch (ReflectiveOperationException e) {
			throw failure(e);
		}
	}

	public CompletableFuture<Boolean> teleport(Player player, Location destination) {
		// After close this returns an already-completed false future and does not teleport.
		if (closed) {
			return CompletableFuture.completedFuture(false);
		}
		if (regionThreaded) {
			try {
				return (CompletableFuture<Boolean>) Entity.class.getMethod("teleportAsync", Location.class)
						.invoke(player, destination);
			} catch (ReflectiveOperationException e) {
				throw failure(e);
			}
		}
		return CompletableFuture.completedFuture(player.teleport(destination));
	}

	public synchronized BukkitTask globalTimer(Runnable action, long delay, long period) {
		// The period is checked before create, so a rejected call leaves nothing in the active
		// set.
		if (period < 1L) {
			throw new IllegalArgumentException("Repeating period must be positive");
		}
		GuardedTask task = create(action, true);
		try {
			if (regionThreaded) {
				// The native scheduler gets a delay of at least one tick (0 becomes 1), while the
				// Bukkit path passes the delay unchanged.
				task.bindNative(invoke(global(), "GlobalRegionScheduler", "runAtFixedRate",
						new Class<?>[] { Plugin.class, Consumer.class, long.class, long.class }, plugin,
						callback(task), Math.max(1L, delay), period));
			} else {
				task.bind(plugin.getServer().getScheduler().runTaskTimer(plugin, task, delay, period));
			}
			return task;
		} catch (RuntimeException e) {
			// cancel removes the task from active and stops any delegate already bound, so a
			// failed schedule leaves nothing tracked.
			task.cancel();
			throw e;
		}
	}

	public synchronized BukkitTask async(Runnable action) {
		GuardedTask task = create(action, false);
		// Set before binding so isSync already reports false when the handle is returned.
		task.asynchronous = true;
		try {
			if (regionThreaded) {
				task.bindNative(invoke(getter(plugin.getServer(), Server.class, "getAsyncScheduler"),
						"AsyncScheduler", "runNow", new Class<?>[] { Plugin.class, Consumer.class }, plugin,
						callback(task)));
			} else {
				task.bind(plugin.getServer().getScheduler().runTaskAsynchronously(plugin, task));
			}
			return task;
		} catch (RuntimeException e) {
			task.cancel();
			throw e;
		}
	}

	public synchronized BukkitTask globalNow(Runnable action) {
		if (regionThreaded) {
			// The region-threaded path has no immediate global run here, so it uses a one-tick
			// delayed global task.
			return globalLater(action, 1L);
		}
		GuardedTask task = create(action, false);
		try {
			task.bind(plugin.getServer().getScheduler().runTask(plugin, task));
			return task;
		} catch (RuntimeException e) {
			task.cancel();
			throw e;
		}
	}

	public synchronized BukkitTask globalLater(Runnable action, long delay) {
		GuardedTask task = create(action, false);
		try {
			if (regionThreaded) {
				task.bindNative(invoke(global(), "GlobalRegionScheduler", "runDelayed",
						new Class<?>[] { Plugin.class, Consumer.class, long.class }, plugin, callback(task),
						Math.max(1L, delay)));
			} else {
				task.bind(plugin.getServer().getScheduler().runTaskLater(plugin, task, delay));
			}
			return task;
		} catch (RuntimeException e) {
			task.cancel();
			throw e;
		}
	}

	public synchronized BukkitTask playerLater(Player player, Runnable action, long delay) {
		return entityLater(player, action, () -> {
		}, delay);
	}

	public synchronized BukkitTask entityLater(Entity entity, Runnable action, Runnable retired,
			long delay) {
		// On Bukkit the entity is ignored, the task runs globally and retired never runs.
		if (!regionThreaded) {
			return globalLater(action, delay);
		}
		GuardedTask task = create(action, false);
		AtomicBoolean released = new AtomicBoolean();
		// retired runs at most once, guarded by released, whether the entity scheduler retires the
		// task, returns null or throws while scheduling. cancel sits in try so retired still runs
		// if the native cancel throws.
		Runnable retirement = () -> {
			try {
				task.cancel();
			} finally {
				if (released.compareAndSet(false, true)) {
					retired.run();
				}
			}
		};
		try {
			Object nativeTask = invoke(entity(entity), "EntityScheduler", "runDelayed",
					new Class<?>[] { Plugin.class, Consumer.class, Runnable.class, long.class }, plugin,
					callback(task), retirement, Math.max(1L, delay));
			task.bindNative(nativeTask);
			// bindNative already cancels on a null result; this also fires retired.
			if (nativeTask == null) {
				retirement.run();
			}
			return task;
		} catch (RuntimeException e) {
			retirement.run();
			throw e;
		}
	}

	public synchronized BukkitTask playerTimer(Player player, Runnable action, long delay, long period) {
		if (period < 1L) {
			throw new IllegalArgumentException("Repeating period must be positive");
		}
		GuardedTask task = create(action, true);
		try {
			if (regionThreaded) {
				task.bindNative(invoke(entity(player), "EntityScheduler", "runAtFixedRate",
						new Class<?>[] { Plugin.class, Consumer.class, Runnable.class, long.class,
								long.class }, plugin, callback(task), (Runnable) task::cancel,
						Math.max(1L, delay), period));
			} else {
				task.bind(plugin.getServer().getScheduler().runTaskTimer(plugin, task, delay, period));
			}
			return task;
		} catch (RuntimeException e) {
			task.cancel();
			throw e;
		}
	}

	private Object global() {
		return getter(plugin.getServer(), Server.class, "getGlobalRegionScheduler");
	}

	public synchronized BukkitTask regionLater(World world, int chunkX, int chunkZ, Runnable action,
			long delay) {
		if (!regionThreaded) {
			return globalLater(action, delay);
		}
		GuardedTask task = create(action, false);
		try {
			Object scheduler = getter(plugin.getServer(), Server.class, "getRegionScheduler");
			task.bindNative(invoke(scheduler, "RegionScheduler", "runDelayed",
					new Class<?>[] { Plugin.class, World.class, int.class, int.class, Consumer.class,
							long.class }, plugin, world, chunkX, chunkZ, callback(task),
					Math.max(1L, delay)));
			return task;
		} catch (RuntimeException e) {
			task.cancel();
			throw e;
		}
	}

	private Object entity(Entity entity) {
		return getter(entity, Entity.class, "getScheduler");
	}

	/**
	 * Invokes a public no-argument method declared on api against receiver.
	 */
	private static Object getter(Object receiver, Class<?> api, String name) {
		try {
			return api.getMethod(name).invoke(receiver);
		} catch (ReflectiveOperationException e) {
			throw failure(e);
		}
	}

	private Object invoke(Object receiver, String api, String method, Class<?>[] types,
			Object... arguments) {
		try {
			// The scheduler class is resolved by simple name inside the Paper scheduler package on
			// every call.
			return Class.forName("io.papermc.paper.threadedregions.scheduler." + api)
					.getMethod(method, types).invoke(receiver, arguments);
		} catch (ReflectiveOperationException e) {
			throw failure(e);
		}
	}

	private static IllegalStateException failure(ReflectiveOperationException exception) {
		// The cause becomes the exception the scheduler itself threw, not the reflective wrapper.
		Throwable cause = exception instanceof InvocationTargetException invocation
				? invocation.getCause()
				: exception;
		return new IllegalStateException("Required platform scheduler failed", cause);
	}

	private Consumer<Object> callback(GuardedTask task) {
		// The native scheduler passes its own task object, which is ignored so the guard decides
		// whether to run.
		return ignored -> task.run();
	}

	private GuardedTask create(Runnable action, boolean repeating) {
		if (closed) {
			throw new IllegalStateException("RalsaZo scheduling is closed");
		}
		// The task is tracked before any binding, so both the failure paths and close can find it.
		GuardedTask task = new GuardedTask(action, repeating);
		active.add(task);
		return task;
	}

	@Override
	public synchronized void close() {
		// closed is set first so create refuses new tasks and queued runs return early. The loop
		// walks a copy because cancel removes entries from active. Each cancel failure is attached
		// as suppressed, cancelling continues, and a single exception is thrown at the end.
		closed = true;
		IllegalStateException failure = null;
		for (GuardedTask task : Set.copyOf(active)) {
			try {
				task.cancel();
			} catch (RuntimeException e) {
				if (failure == null)
					failure = new IllegalStateException("Could not cancel every platform task");
				failure.addSuppressed(e);
			}
		}
		if (failure != null)
			throw failure;
	}

	/**
	 * Implements BukkitTask so callers hold the same kind of handle on both scheduler paths.
	 */
	private final class GuardedTask implements BukkitTask, Runnable {
		private final Runnable action;
		private final boolean repeating;
		private final AtomicBoolean cancelled = new AtomicBoolean();
		private volatile BukkitTask delegate;
		private volatile Object nativeDelegate;
		private boolean asynchronous;

		GuardedTask(Runnable action, boolean repeating) {
			this.action = Objects.requireNonNull(action);
			this.repeating = repeating;
		}

		void bind(BukkitTask task) {
			delegate = task;
			// If cancel ran before the delegate was assigned, the fresh delegate is stopped at
			// once.
			if (cancelled.get() && task != null) {
				task.cancel();
			}
		}

		void bindNative(Object task) {
			nativeDelegate = task;
			// A null native task means the scheduler did not accept it, so the handle is
			// cancelled.
			if (task == null) {
				cancel();
			} else if (cancelled.get()) {
				cancelNative(task);
			}
		}

		private void cancelNative(Object task) {
			invoke(task, "ScheduledTask", "cancel", new Class<?>[0]);
		}

		@Override
		public void run() {
			// The scheduler may still fire a run already queued, so closed or cancelled tasks
			// return here without acting.
			if (closed || cancelled.get()) {
				return;
			}
			try {
				action.run();
			} catch (RuntimeException | Error failure) {
				// Any throw cancels the task so a repeating action does not keep failing, then is
				// rethrown to the scheduler.
				cancel();
				throw failure;
			} finally {
				// Repeating tasks stay tracked until they are cancelled.
				if (!repeating) {
					active.remove(this);
				}
			}
		}

		@Override
		public void cancel() {
			// The compareAndSet lets only the first caller remove the task and cancel its
			// delegates.
			if (!cancelled.compareAndSet(false, true)) {
				return;
			}
			active.remove(this);
			BukkitTask task = delegate;
			if (task != null) {
				task.cancel();
			}
			Object nativeTask = nativeDelegate;
			if (nativeTask != null) {
				cancelNative(nativeTask);
			}
		}

		@Override
		public boolean isCancelled() {
			return cancelled.get();
		}

		@Override
		public int getTaskId() {
			BukkitTask task = delegate;
			// Native tasks carry no Bukkit id, so this returns -1 on the region-threaded path or
			// before binding.
			return task == null ? -1 : task.getTaskId();
		}

		@Override
		public Plugin getOwner() {
			return plugin;
		}

		@Override
		public boolean isSync() {
			return !asynchronous;
		}
	}
}
