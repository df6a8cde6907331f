// Stand-in for BlueMap's math.Shape: only rectangles, kept as two corners (x, z).
package de.bluecolored.bluemap.api.math;

/** A rectangle between two corners. */
public record Shape(double x1, double z1, double x2, double z2) {

    public static Shape createRect(double x1, double z1, double x2, double z2) { return new Shape(x1, z1, x2, z2); }
}
