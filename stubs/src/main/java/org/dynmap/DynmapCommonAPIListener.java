// Stand-in for dynmap's org.dynmap.DynmapCommonAPIListener: told when the dynmap API comes up or goes down.
package org.dynmap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A listener for the dynmap API; {@link #register} calls {@link #apiEnabled} at once when dynmap is up. */
public abstract class DynmapCommonAPIListener {
    private static final List<DynmapCommonAPIListener> LISTENERS = new CopyOnWriteArrayList<>();
    private static DynmapCommonAPI api;

    public abstract void apiEnabled(DynmapCommonAPI api);

    public void apiDisabled(DynmapCommonAPI api) { }

    public static synchronized void register(DynmapCommonAPIListener listener) {
        LISTENERS.add(listener);
        if (api != null) {
            listener.apiEnabled(api);
        }
    }

    public static synchronized void unregister(DynmapCommonAPIListener listener) { LISTENERS.remove(listener); }

    /** Brings the API up and tells every listener (the dynmap plug-in calls this). */
    public static synchronized void apiInitialized(DynmapCommonAPI up) {
        api = up;
        LISTENERS.forEach(listener -> listener.apiEnabled(up));
    }

    /** Tells every listener and takes the API down (the dynmap plug-in calls this). */
    public static synchronized void apiTerminated() {
        if (api != null) {
            LISTENERS.forEach(listener -> listener.apiDisabled(api));
            api = null;
        }
    }
}
