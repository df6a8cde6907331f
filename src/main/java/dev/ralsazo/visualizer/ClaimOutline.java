package dev.ralsazo.visualizer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/** Builds the outline edges of claims. */
public final class ClaimOutline {
    /** Coordinates of one cell (chunk) of the grid. */
    public record Cell(int x, int z) {}
    /**
     * Each side steps one cell, and north is negative z.
     */
    public enum Side {
        NORTH(0, -1), SOUTH(0, 1), WEST(-1, 0), EAST(1, 0);
        final int dx, dz;

        Side(int dx, int dz) {
            this.dx = dx;
            this.dz = dz;
        }
    }

    public record Edge(Cell cell, Side side) {}

    private ClaimOutline() {
    }

    public static List<Edge> single(Cell cell) {
        return Arrays.stream(Side.values()).map(side -> new Edge(cell, side)).toList();
    }

    /**
     * Spreads breadth-first from origin over cells of the same owner (radius held to 0..8) and collects
     * the edges next to cells of another owner.
     */
    public static List<Edge> connected(Cell origin, int radius, Predicate<Cell> sameOwner) {
        // Clamps radius, so 20 becomes 8 and -3 becomes 0, which leaves only the origin's own
        // edges.
        int limit = Math.max(0, Math.min(8, radius));
        Set<Cell> visited = new HashSet<>();
        Deque<Cell> queue = new ArrayDeque<>();
        List<Edge> result = new ArrayList<>();
        // The origin is never tested against sameOwner.
        visited.add(origin);
        queue.add(origin);
        while (!queue.isEmpty()) {
            Cell c = queue.remove();
            for (Side side : Side.values()) {
                Cell next = new Cell(c.x + side.dx, c.z + side.dz);
                // A same-owner neighbour outside the square is neither queued nor given an edge.
                // The long casts keep the distance from overflowing near int bounds.
                if (!sameOwner.test(next)) {
                    result.add(new Edge(c, side));
                } else if (Math.abs((long) next.x - origin.x) <= limit && Math.abs((long) next.z - origin.z) <= limit
                        && visited.add(next)) {
                    queue.add(next);
                }
            }
        }
        return List.copyOf(result);
    }
}
