// Stand-in for Paper's org.bukkit.plugin.RegisteredListener: one @EventHandler method of a plug-in's listener.
package org.bukkit.plugin;

import java.lang.reflect.*;

import org.bukkit.event.*;

public record RegisteredListener(Listener getListener, Method method, EventPriority getPriority, Plugin getPlugin, boolean isIgnoringCancelled) {
    /** Runs the method unless the event is cancelled and this ignores cancelled ones. */
    public void callEvent(Event event) throws Throwable {
        if (isIgnoringCancelled && event instanceof Cancellable c && c.isCancelled() || !method.getParameterTypes()[0].isInstance(event)) return;
        try {
            method.setAccessible(true);
            method.invoke(getListener, event);
        } catch (InvocationTargetException e) {
            // Rethrows the cause; Bukkit wraps it in EventException.
            throw e.getCause();
        }
    }
}
