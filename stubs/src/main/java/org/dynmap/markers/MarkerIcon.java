// Stand-in for dynmap's markers.MarkerIcon: only named as the element type of createMarkerSet's icon set.
package org.dynmap.markers;

/** A marker icon (none exist in the stand-in). */
public interface MarkerIcon {
}
