package de.quavero.settlements.common.model;

/** Block-grid geometry shared by asset definitions, planners and the runtime. */
public final class Geometry {
    private Geometry() {
    }

    public record BlockPosition(int x, int y, int z) {
    }

    public record Dimensions(int width, int height, int depth) {
    }

    /** Inclusive block bounds; min is the lower corner on every axis. */
    public record Bounds(BlockPosition min, BlockPosition max) {
        public Bounds {
            if (min == null || max == null) throw new IllegalArgumentException("bounds need min and max");
            if (min.x() > max.x() || min.y() > max.y() || min.z() > max.z())
                throw new IllegalArgumentException("bounds min exceeds max");
        }

        public Dimensions dimensions() {
            return new Dimensions(max.x() - min.x() + 1, max.y() - min.y() + 1, max.z() - min.z() + 1);
        }

        public boolean contains(BlockPosition position) {
            return position.x() >= min.x() && position.x() <= max.x() && position.y() >= min.y()
                    && position.y() <= max.y() && position.z() >= min.z() && position.z() <= max.z();
        }
    }

    /** Sub-block offset inside an anchor block. */
    public record Offset(double x, double y, double z) {
    }

    public record Orientation(double bodyYaw, double headYaw, double pitch) {
    }

    public enum Facing {
        NORTH, EAST, SOUTH, WEST, UP, DOWN
    }

    /** Ordinal equals the number of clockwise quarter turns. */
    public enum QuarterRotation {
        NORTH, EAST, SOUTH, WEST;

        public int quarterTurnsClockwise() {
            return ordinal();
        }
    }
}
