// Stand-in for dynmap's markers.AreaMarker: a polygon of corners with a fill colour.
package org.dynmap.markers;

/** An area marker; the opacities and the line style are accepted and not kept. */
public final class AreaMarker {
    private final MarkerSet set;
    private final String id;
    private final String label;
    private final String world;
    private final double[] x;
    private final double[] z;
    private volatile int fillColor;

    AreaMarker(MarkerSet set, String id, String label, String world, double[] x, double[] z) {
        this.set = set;
        this.id = id;
        this.label = label;
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public String getMarkerID() { return id; }

    public String getLabel() { return label; }

    public String getWorld() { return world; }

    public int getCornerCount() { return x.length; }

    public double getCornerX(int n) { return x[n]; }

    public double getCornerZ(int n) { return z[n]; }

    /** The fill colour, 0xRRGGBB. */
    public int getFillColor() { return fillColor; }

    public void setFillStyle(double opacity, int color) { fillColor = color; }

    public void setLineStyle(int weight, double opacity, int color) { }

    /** Removes the marker from its set. */
    public void deleteMarker() { set.areas.remove(id, this); }
}
