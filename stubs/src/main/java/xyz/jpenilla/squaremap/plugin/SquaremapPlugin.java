// Stand-in for squaremap's plug-in class: implements the real squaremap-api Squaremap, MapWorld and Registry.
package xyz.jpenilla.squaremap.plugin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

import standin.Host;
import xyz.jpenilla.squaremap.api.BukkitAdapter;
import xyz.jpenilla.squaremap.api.HtmlComponentSerializer;
import xyz.jpenilla.squaremap.api.Key;
import xyz.jpenilla.squaremap.api.LayerProvider;
import xyz.jpenilla.squaremap.api.MapWorld;
import xyz.jpenilla.squaremap.api.Pair;
import xyz.jpenilla.squaremap.api.PlayerManager;
import xyz.jpenilla.squaremap.api.Point;
import xyz.jpenilla.squaremap.api.Registry;
import xyz.jpenilla.squaremap.api.SimpleLayerProvider;
import xyz.jpenilla.squaremap.api.Squaremap;
import xyz.jpenilla.squaremap.api.SquaremapProvider;
import xyz.jpenilla.squaremap.api.WorldIdentifier;
import xyz.jpenilla.squaremap.api.marker.Rectangle;

/** squaremap: every Bukkit world is mapped; icons, players, web directory and HTML serializer are not stood in for. */
public final class SquaremapPlugin extends JavaPlugin implements Squaremap {
    private final Map<String, MapWorld> worlds = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        provider("register", this);
        Host.markers("squaremap", this::lines);
    }

    @Override
    public void onDisable() {
        Host.markers("squaremap", null);
        provider("unregister");
        worlds.clear();
    }

    /** Calls SquaremapProvider's package-private {@code register(Squaremap)} or {@code unregister()}. */
    private static void provider(String name, Object... args) {
        try {
            Method method = SquaremapProvider.class.getDeclaredMethod(name,
                    args.length == 0 ? new Class<?>[0] : new Class<?>[] {Squaremap.class});
            method.setAccessible(true);
            method.invoke(null, args);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("SquaremapProvider." + name + " failed", ex);
        }
    }

    @Override
    public Collection<MapWorld> mapWorlds() { return Bukkit.getWorlds().stream().map(this::world).toList(); }

    @Override
    public Optional<MapWorld> getWorldIfEnabled(WorldIdentifier identifier) {
        // This stub gives a MapWorld for any loaded Bukkit world whose key string matches, unlike
        // squaremap, which gives an empty Optional for a world that its configuration leaves
        // disabled.
        return Bukkit.getWorlds().stream().filter(world -> world.key().asString().equals(identifier.asString()))
                .findFirst().map(this::world);
    }

    private MapWorld world(World world) {
        return worlds.computeIfAbsent(world.getName(),
                name -> new PlainWorld(BukkitAdapter.worldIdentifier(world), new MapRegistry<>()));
    }

    @Override
    public Registry<BufferedImage> iconRegistry() { throw new UnsupportedOperationException(); }

    @Override
    public PlayerManager playerManager() { throw new UnsupportedOperationException(); }

    @Override
    public Path webDir() { throw new UnsupportedOperationException(); }

    @Override
    public HtmlComponentSerializer htmlComponentSerializer() { throw new UnsupportedOperationException(); }

    /** One line per Rectangle marker of every registered SimpleLayerProvider. */
    private List<String> lines() {
        List<String> lines = new ArrayList<>();
        worlds.forEach((name, world) -> {
            for (Pair<Key, LayerProvider> layer : world.layerRegistry().entries()) {
                if (layer.right() instanceof SimpleLayerProvider simple) {
                    simple.registeredMarkers().forEach((key, marker) -> {
                        if (marker instanceof Rectangle r) {
                            Point a = r.point1();
                            Point b = r.point2();
                            Color fill = r.markerOptions().fillColor();
                            lines.add("squaremap %s %s \"%s\" %s,%s %s,%s #%06x".formatted(name, key.getKey(),
                                    r.markerOptions().hoverTooltip(), n(a.x()), n(a.z()), n(b.x()), n(b.z()),
                                    fill == null ? 0 : fill.getRGB() & 0xFFFFFF));
                        }
                    });
                }
            }
        });
        return lines;
    }

    private static String n(double value) {
        return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
    }

    /** A mapped world. */
    private record PlainWorld(WorldIdentifier identifier, Registry<LayerProvider> layerRegistry) implements MapWorld {
    }

    /** A map-backed registry; registering a taken key throws, as squaremap's does. */
    private static final class MapRegistry<T> implements Registry<T> {
        private final Map<Key, T> entries = new ConcurrentHashMap<>();

        @Override
        public void register(Key key, T value) {
            if (entries.putIfAbsent(key, value) != null) {
                throw new IllegalArgumentException("Registry already contains an entry for key " + key);
            }
        }

        @Override
        public void unregister(Key key) { entries.remove(key); }

        @Override
        public boolean hasEntry(Key key) { return entries.containsKey(key); }

        @Override
        public T get(Key key) { return entries.get(key); }

        @Override
        public Iterable<Pair<Key, T>> entries() {
            return entries.entrySet().stream().map(entry -> Pair.of(entry.getKey(), entry.getValue())).toList();
        }
    }
}
