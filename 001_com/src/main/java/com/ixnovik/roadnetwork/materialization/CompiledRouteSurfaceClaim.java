/*
 * Pairs one prepared block write with the sorted, duplicate-free list of routes that contribute it
 * and a vehicle-capable flag. The constructors reject an empty route list, repeated route IDs and
 * malformed IDs. Equality, hashCode and compareTo all use the write, the flag and the canonical
 * list, so the same routes given in a different order produce equal claims. The root hash is built
 * on first request and then cached.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

public final class CompiledRouteSurfaceClaim implements Comparable<CompiledRouteSurfaceClaim> {
    private final PreparedBlockWrite write;
    private final List<String> routeIds;
    private final boolean vehicleCapable;
    /**
     * Stays null until rootSha256() first runs; concurrent first callers may each compute it, but
     * they store the same string, so it does not matter which write lands.
     */
    private volatile String rootSha256;

    public CompiledRouteSurfaceClaim(PreparedBlockWrite write, Collection<String> routeIds,
            boolean vehicleCapable) {
        this.write = Objects.requireNonNull(write, "write");
        this.routeIds = canonicalRoutes(routeIds);
        this.vehicleCapable = vehicleCapable;
    }

    /**
     * The cast makes this call resolve to the Collection constructor instead of calling this List
     * constructor again.
     */
    public CompiledRouteSurfaceClaim(PreparedBlockWrite write, List<String> routeIds,
            boolean vehicleCapable) {
        this(write, (Collection<String>) routeIds, vehicleCapable);
    }

    public PreparedBlockWrite write() {
        return write;
    }

    public List<String> routeIds() {
        return routeIds;
    }

    public boolean vehicleCapable() {
        return vehicleCapable;
    }

    /**
     * A null route ID throws instead of returning false.
     */
    public boolean contributedBy(String routeId) {
        return routeIds.contains(Objects.requireNonNull(routeId, "routeId"));
    }

    public String rootSha256() {
        String cached = rootSha256;
        if (cached != null) {
            return cached;
        }
        // Enum constants are hashed by name rather than ordinal. The route count comes before the
        // IDs, and the IDs are already sorted, so the root depends only on the set of routes.
        CanonicalSha256 hash = new CanonicalSha256(
                "dtc-road-network:compiled-route-surface-claim:v2")
                .put(write.x()).put(write.y()).put(write.z())
                .put(write.phase().name())
                .put(write.materialRole().name())
                .put(write.materialVariant().name())
                .put(vehicleCapable)
                .put(routeIds.size());
        routeIds.forEach(hash::put);
        String result = hash.finish();
        rootSha256 = result;
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // The pattern match rejects null and other types before any field is read.
        if (!(other instanceof CompiledRouteSurfaceClaim claim)) {
            return false;
        }
        return vehicleCapable == claim.vehicleCapable
                && write.equals(claim.write)
                && routeIds.equals(claim.routeIds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(write, routeIds, vehicleCapable);
    }

    @Override
    public String toString() {
        return "CompiledRouteSurfaceClaim[write=" + write + ", routeIds=" + routeIds
                + ", vehicleCapable=" + vehicleCapable + "]";
    }

    /**
     * Orders by write first, then false before true for the vehicle flag, then route lists element
     * by element, with a shorter prefix first: [a] < [a, b] < [b].
     */
    @Override
    public int compareTo(CompiledRouteSurfaceClaim other) {
        int order = write.compareTo(other.write);
        if (order != 0) {
            return order;
        }
        order = Boolean.compare(vehicleCapable, other.vehicleCapable);
        if (order != 0) {
            return order;
        }
        // Only the common prefix is compared here; if it matches, the size comparison below
        // decides.
        int count = Math.min(routeIds.size(), other.routeIds.size());
        for (int index = 0; index < count; index++) {
            order = routeIds.get(index).compareTo(other.routeIds.get(index));
            if (order != 0) {
                return order;
            }
        }
        return Integer.compare(routeIds.size(), other.routeIds.size());
    }

    /**
     * Duplicates are caught by the size check after distinct: [a, a] becomes [a], and 1 ≠ 2
     * throws. An empty input throws too.
     */
    private static List<String> canonicalRoutes(Collection<String> routeIds) {
        Objects.requireNonNull(routeIds, "routeIds");
        List<String> canonical = routeIds.stream()
                .map(CompiledRouteSurfaceClaim::requireRouteId)
                .distinct()
                .sorted()
                .toList();
        if (canonical.isEmpty() || canonical.size() != routeIds.size()) {
            throw new IllegalArgumentException("invalid surface-claim contributors");
        }
        return canonical;
    }

    /**
     * Rejects a null or blank ID, an ID over 512 UTF-16 units, and any ID containing an ISO
     * control character such as a tab or newline.
     */
    private static String requireRouteId(String routeId) {
        if (routeId == null || routeId.isBlank() || routeId.length() > 512
                || routeId.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("invalid route surface route ID");
        }
        return routeId;
    }
}
