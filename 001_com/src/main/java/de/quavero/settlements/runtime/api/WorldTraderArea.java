package de.quavero.settlements.runtime.api;

/** The area a trader belongs to, as its building's trader_area marker declares it. */
public record WorldTraderArea(String areaId, String dimension, BlockBox bounds, String roomId) {
    public boolean contains(WorldPoint point) {
        return point != null && dimension.equals(point.dimension()) && bounds.contains(point.x(), point.y(), point.z());
    }
}
