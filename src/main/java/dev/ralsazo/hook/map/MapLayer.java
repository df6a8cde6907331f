package dev.ralsazo.hook.map;

import java.util.List;

/** A 2D map backend (BlueMap, Dynmap, squaremap) that shows the claims. */
public interface MapLayer {

    /**
     * Visual settings of a layer.
     *
     * @param label description of the layer in the map UI
     * @param fillOpacity fill opacity 0–1
     * @param lineOpacity outline opacity 0–1
     */
    record Style(String label, double fillOpacity, double lineOpacity) {
    }

    /**
     * Builds the hover text of a claim surface.
     */
    interface Labels {
        /**
         * @param area the claim surface
         * @return the text shown on hover
         */
        String label(ClaimAreas.Area area);
    }

    /** Layer name. */
    String name();

    /**
     * Full redraw – replaces all of this layer's surfaces.
     *
     * @param areas the new surfaces
     * @param style visual settings
     * @param labels hover label builder
     */
    void update(List<ClaimAreas.Area> areas, Style style, Labels labels);

    /**
     * Removes and adds surfaces individually.
     *
     * @param removed surfaces of the old map state
     * @param added surfaces of the new map state
     * @param style visual settings
     * @param labels hover label builder
     */
    void change(List<ClaimAreas.Area> removed, List<ClaimAreas.Area> added, Style style, Labels labels);

    /**
     * @return whether this layer lost its drawing surface (e.g. after an external reload) and must
     *         be redrawn in full
     */
    default boolean lost() {
        return false;
    }

    /** Removes all markers again and releases the API hooks. */
    void close();
}
