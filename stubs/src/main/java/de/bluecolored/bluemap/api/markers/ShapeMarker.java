// Stand-in for BlueMap's markers.ShapeMarker: a flat shape with a label and a fill colour.
package de.bluecolored.bluemap.api.markers;

import de.bluecolored.bluemap.api.math.Color;
import de.bluecolored.bluemap.api.math.Shape;

import java.util.Objects;

/** A shape marker; label and shape are required. */
public record ShapeMarker(String label, Shape shape, Color fillColor) {

    public ShapeMarker {
        Objects.requireNonNull(label, "label");
        Objects.requireNonNull(shape, "shape");
    }

    public static Builder builder() { return new Builder(); }

    /** Builds a {@link ShapeMarker}; detail, height, depth test, line colour and width are accepted and not kept. */
    public static final class Builder {
        private String label;
        private Shape shape;
        private Color fill;

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Builder detail(String detail) { return this; }

        public Builder shape(Shape shape, float y) {
            this.shape = shape;
            return this;
        }

        public Builder depthTestEnabled(boolean enabled) { return this; }

        public Builder fillColor(Color color) {
            this.fill = color;
            return this;
        }

        public Builder lineColor(Color color) { return this; }

        public Builder lineWidth(int width) { return this; }

        public ShapeMarker build() { return new ShapeMarker(label, shape, fill); }
    }
}
