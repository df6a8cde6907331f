// Stand-in for Paper's org.bukkit.event.HandlerList: the listeners of one event class, by priority.
package org.bukkit.event;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.*;

public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private final List<RegisteredListener> listeners = new CopyOnWriteArrayList<>();

    public HandlerList() { ALL.add(this); }

    public synchronized void register(RegisteredListener listener) {
        listeners.add(listener);
        listeners.sort(Comparator.comparing(RegisteredListener::getPriority));
    }

    public void unregister(Plugin plugin) { listeners.removeIf(l -> l.getPlugin() == plugin); }
    /** In the order they run. */
    public RegisteredListener[] getRegisteredListeners() { return listeners.toArray(new RegisteredListener[0]); }
    /** Drops the plug-in's listeners from every HandlerList. */
    public static void unregisterAll(Plugin plugin) { ALL.forEach(l -> l.unregister(plugin)); }
}
