// Stand-in for Paper's org.bukkit.plugin.PluginManager: plug-ins by name, their listeners, permission defaults.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.event.*;
import org.bukkit.plugin.java.*;
import standin.Host;

public class PluginManager {
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();

    /** Stand-in for loading a plug-in file. */
    public void addPlugin(Plugin plugin) { plugins.add(plugin); }
    public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }
    public boolean isPluginEnabled(String name) { return getPlugin(name) != null && getPlugin(name).isEnabled(); }
    /** By name, ignoring case. */
    public Plugin getPlugin(String name) { return plugins.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null); }

    /** One whose onEnable throws is disabled again. */
    public void enablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin java) || plugin.isEnabled()) return;
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            JavaPluginLoader.setEnabled(java, true);
        } catch (RuntimeException | LinkageError e) {
            plugin.getLogger().severe("Error occurred while enabling: " + Host.describe(e));
            disablePlugin(plugin);
        }
    }

    /** onDisable, then the plug-in's tasks and listeners are dropped. */
    public void disablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin java && plugin.isEnabled()) {
            plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
            try {
                JavaPluginLoader.setEnabled(java, false);
            } catch (RuntimeException | LinkageError e) {
                plugin.getLogger().severe("Error occurred while disabling: " + Host.describe(e));
            }
        }
        Bukkit.getScheduler().cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
    }

    /** Each @EventHandler method goes on the static getHandlerList() of its event class. */
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.isBridge()) continue;
            // A handler without exactly one parameter is checked as Object and so throws at
            // registration, where Bukkit logs such a method signature and skips it.
            Class<?> type = m.getParameterCount() == 1 ? m.getParameterTypes()[0] : Object.class;
            while (type != Event.class && Event.class.isAssignableFrom(type) && !Arrays.stream(type.getDeclaredMethods()).anyMatch(g -> g.getName().equals("getHandlerList"))) type = type.getSuperclass();
            if (type == Event.class || !Event.class.isAssignableFrom(type)) throw new IllegalPluginAccessException("No event with a static getHandlerList for " + m);
            try {
                Method getter = type.getDeclaredMethod("getHandlerList");
                getter.setAccessible(true);
                ((HandlerList) getter.invoke(null)).register(new RegisteredListener(listener, m, h.priority(), plugin, h.ignoreCancelled()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalPluginAccessException(e.toString());
            }
        }
    }

    /** Listeners run by priority, on the main thread; one that throws is logged. */
    public void callEvent(Event event) {
        // Only the synchronous case is checked; Bukkit also refuses an asynchronous event fired
        // from the main thread.
        if (!event.isAsynchronous() && !Bukkit.isPrimaryThread()) throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        for (RegisteredListener l : event.getHandlers().getRegisteredListeners()) {
            try {
                if (l.getPlugin().isEnabled()) l.callEvent(event);
            } catch (Throwable e) {
                Bukkit.getServer().getLogger().severe("Could not pass event " + event.getEventName() + " to " + l.getPlugin().getName() + ": " + Host.describe(e));
            }
        }
    }

    /** Stand-in: with no explicit setting, plugin.yml {@code default: true} gives all, else ops only. */
    public boolean permissionDefault(String permission, boolean op) {
        for (Plugin p : plugins) {
            String d = p.isEnabled() ? p.getDescription().permissionDefaults.get(permission.toLowerCase()) : null;
            // Only default: true is honoured; default: false and default: not op fall back to the
            // op flag, where Bukkit grants them to nobody and to non-ops.
            if ("true".equals(d)) return true;
        }
        return op;
    }
}
