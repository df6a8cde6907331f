// Stand-in for BlueMap's math.Color: red, green, blue 0–255 and alpha 0–1.
package de.bluecolored.bluemap.api.math;

/** A colour with alpha. */
public record Color(int red, int green, int blue, float alpha) {
}
