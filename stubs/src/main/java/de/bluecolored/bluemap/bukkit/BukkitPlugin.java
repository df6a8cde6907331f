// Stand-in for BlueMap's Bukkit plug-in class: brings the API up and down and lists the markers.
package de.bluecolored.bluemap.bukkit;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.markers.MarkerSet;
import de.bluecolored.bluemap.api.math.Color;
import de.bluecolored.bluemap.api.math.Shape;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

import standin.Host;

/** BlueMap: the API is up while the plug-in is enabled. */
public final class BukkitPlugin extends JavaPlugin {
    private volatile BlueMapAPI api;

    @Override
    public void onEnable() {
        api = new BlueMapAPI();
        BlueMapAPI.registerInstance(api);
        Host.markers("BlueMap", this::lines);
    }

    @Override
    public void onDisable() {
        Host.markers("BlueMap", null);
        BlueMapAPI.unregisterInstance();
        api = null;
    }

    private List<String> lines() {
        List<String> lines = new ArrayList<>();
        BlueMapAPI current = api;
        for (BlueMapMap map : current == null ? List.<BlueMapMap>of() : current.getMaps()) {
            for (MarkerSet set : map.getMarkerSets().values()) {
                set.getMarkers().forEach((id, marker) -> {
                    Shape s = marker.shape();
                    Color c = marker.fillColor() == null ? new Color(0, 0, 0, 0) : marker.fillColor();
                    lines.add("BlueMap %s %s \"%s\" %s,%s %s,%s #%02x%02x%02x".formatted(map.getId(), id, marker.label(),
                            n(s.x1()), n(s.z1()), n(s.x2()), n(s.z2()), c.red(), c.green(), c.blue()));
                });
            }
        }
        return lines;
    }

    private static String n(double value) {
        return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
    }
}
