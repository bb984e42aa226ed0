package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.Objects;

/**
 * The outcome of preparing one zone's C3 places: an ordinary catalog, lazy work that a later
 * search must finish (and why), or lazy work with its capacity summary ready to bind.
 */
public sealed interface C3V7Preparation {
    /** Why a zone went to the lazy path. */
    enum Trigger {
        PRIMARY_COARSE_READY,
        BROAD_PREFIX_EXHAUSTED,
        TRADER_SURFACE_PREFIX_EXHAUSTED,
        ORDINARY_EXACT_EXHAUSTED
    }

    record OrdinaryReady(C3LocalPlaceCatalog catalog) implements C3V7Preparation {
        public OrdinaryReady {
            Objects.requireNonNull(catalog, "ordinary C3 catalog");
        }
    }

    record LazyRequired(Trigger trigger, C3LocalPlaceCatalog.LazyPreparation preparation) implements C3V7Preparation {
        public LazyRequired {
            Objects.requireNonNull(trigger, "lazy C3 trigger");
            Objects.requireNonNull(preparation, "lazy C3 preparation");
        }
    }

    record LazyReady(Trigger trigger, C3LocalPlaceCatalog.LazyPreparation preparation, ZoneCapacity capacity)
            implements C3V7Preparation {
        public LazyReady {
            Objects.requireNonNull(trigger, "ready C3 trigger");
            Objects.requireNonNull(preparation, "ready C3 preparation");
            Objects.requireNonNull(capacity, "ready C3 capacity");
        }
    }

    /**
     * How many places a zone can hold: at least minimumTargetLocations, capacityLocations found by
     * the broad prefix, over an owner workspace of ownerWorkspaceCells blocks.
     */
    record ZoneCapacity(int version, long worldSeed, MacroZone zone, String inputFingerprint,
                        int minimumTargetLocations, int coverageWitnessFloor, int capacityLocations,
                        long ownerWorkspaceCells) {
        public ZoneCapacity {
            Objects.requireNonNull(zone, "C3 capacity zone");
            if (capacityLocations < minimumTargetLocations) {
                throw new IllegalArgumentException("C3 zone capacity below its minimum target");
            }
        }
    }

    /** A ready preparation bound to the number of places the fleet will plan in its zone. */
    record BoundLazyObjective(C3LocalPlaceCatalog.LazyPreparation preparation, ZoneCapacity capacity,
                              int targetLocations) {
        public BoundLazyObjective {
            Objects.requireNonNull(preparation, "bound C3 preparation");
            Objects.requireNonNull(capacity, "bound C3 capacity");
            if (targetLocations < capacity.minimumTargetLocations() || targetLocations > capacity.capacityLocations()) {
                throw new IllegalArgumentException("C3 target outside the zone's capacity");
            }
        }
    }

    /** No prefix of the zone's places can reach its minimum target. */
    final class ZoneCapacityUnavailableException extends RuntimeException {
        private final MacroZone zone;
        private final int minimumTarget;

        public ZoneCapacityUnavailableException(MacroZone zone, int minimumTarget, String detail) {
            super("C3_ZONE_CAPACITY_UNAVAILABLE:zone=" + zone + ";minimum_target=" + minimumTarget + ";" + detail);
            this.zone = zone;
            this.minimumTarget = minimumTarget;
        }

        public MacroZone zone() {
            return zone;
        }

        public int minimumTarget() {
            return minimumTarget;
        }
    }
}
