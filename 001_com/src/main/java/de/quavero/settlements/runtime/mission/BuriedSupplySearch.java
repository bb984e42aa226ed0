package de.quavero.settlements.runtime.mission;

/**
 * Geometry of a buried-supply search: dug cells and the search ring that narrows toward the
 * target.
 */
public final class BuriedSupplySearch {
    private BuriedSupplySearch() {
    }

    /** One block cell. */
    public record Cell(int x, int y, int z) {
    }

    /** A horizontal circle around a block-centre point. */
    public record Ring(double centerX, double centerZ, double radius) {
        public boolean contains(double x, double z) {
            return Math.hypot(x - centerX, z - centerZ) <= radius;
        }
    }
}
