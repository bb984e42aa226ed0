package com.ixnovik.cities.city.terrain.v2;

import java.security.MessageDigest;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class ExactAuthoredPublicAccessClosure {
    /**
     * This is every OpenGate except TRADER_INTERNAL_ACCESS. That gate is reported open only when a
     * trader exists.
     */
    private static final Set<OpenGate> CONNECTOR_OPEN_GATES = Set.of(
            OpenGate.GENERATED_CELL_COLLISION,
            OpenGate.GENERATED_CELL_SUPPORT,
            OpenGate.MATERIAL_REGISTRY,
            OpenGate.WORLD_MATERIALIZATION,
            OpenGate.RUNTIME_REOPEN);

    // Orders source positions by x, then z, then y.
    private static final Comparator<SourcePosition> SOURCE_POSITION_ORDER =
            Comparator.comparingInt(SourcePosition::x)
                    .thenComparingInt(SourcePosition::z)
                    .thenComparingInt(SourcePosition::y);

    public enum Stage {
        EXACT_AUTHORED_PUBLIC_ACCESS_CLOSURE
    }

    public enum OpenGate {
        GENERATED_CELL_COLLISION,
        GENERATED_CELL_SUPPORT,
        TRADER_INTERNAL_ACCESS,
        MATERIAL_REGISTRY,
        WORLD_MATERIALIZATION,
        RUNTIME_REOPEN
    }

    public record PayloadRead(String resourceId, String sha256) {
        public PayloadRead {
            Objects.requireNonNull(resourceId, "read payload resource ID");
            requireRoot(sha256, "read payload");
        }

        /**
         * Field order and labels are part of the canonical hash, so changing either changes the
         * receipt root.
         */
        private void writeCanonical(MessageDigest digest) {
            field(digest, "read_payload_resource_id", resourceId);
            field(digest, "read_payload_sha256", sha256);
        }
    }

    public static final class Receipt {
        private final String activeRegistryRootSha256;
        private final CatalogPlacementTransform.LostCitiesEvidence lostCities;
        private final List<EntranceAccess> entrances;
        private final Optional<TraderAccess> trader;
        private final List<PadAccessBinding> padAccessBindings;
        private final List<PublicSpaceAccess> publicSpaces;
        private final ProjectedNativePaddingClosure nativePadding;
        private final List<PayloadRead> payloadsRead;
        private final Optional<String> connectorEdgeScopeRootSha256;
        private final long connectorEdgeScopePreparationCellVisits;
        private final WorkCounters work;
        private final String rootSha256;

        private Receipt(
                String activeRegistryRootSha256,
                CatalogPlacementTransform.LostCitiesEvidence lostCities,
                List<EntranceAccess> entrances,
                Optional<TraderAccess> trader,
                List<PadAccessBinding> padAccessBindings,
                List<PublicSpaceAccess> publicSpaces,
                ProjectedNativePaddingClosure nativePadding,
                List<PayloadRead> payloadsRead,
                Optional<String> connectorEdgeScopeRootSha256,
                long connectorEdgeScopePreparationCellVisits,
                WorkCounters work) {
            this.activeRegistryRootSha256 = activeRegistryRootSha256;
            this.lostCities = lostCities;
            this.entrances = entrances;
            this.trader = trader;
            this.padAccessBindings = padAccessBindings;
            this.publicSpaces = publicSpaces;
            this.nativePadding = nativePadding;
            this.payloadsRead = payloadsRead;
            this.connectorEdgeScopeRootSha256 = connectorEdgeScopeRootSha256;
            this.connectorEdgeScopePreparationCellVisits = connectorEdgeScopePreparationCellVisits;
            this.work = work;
            // This must stay the last assignment because receiptRoot reads the fields set above.
            // Adding a field means assigning it before this line, or it is hashed as null or zero.
            this.rootSha256 = receiptRoot(this);
        }

        public String activeRegistryRootSha256() {
            return activeRegistryRootSha256;
        }

        public CatalogPlacementTransform.LostCitiesEvidence lostCities() {
            return lostCities;
        }

        public List<EntranceAccess> entrances() {
            return entrances;
        }

        /**
         * This returns the first entrance flagged primary, in list order. It throws
         * NoSuchElementException when none is primary.
         */
        public EntranceAccess primaryEntrance() {
            return entrances.stream().filter(EntranceAccess::primary).findFirst().orElseThrow();
        }

        public Optional<TraderAccess> trader() {
            return trader;
        }

        public List<PadAccessBinding> padAccessBindings() {
            return padAccessBindings;
        }

        public List<PublicSpaceAccess> publicSpaces() {
            return publicSpaces;
        }

        public ProjectedNativePaddingClosure nativePadding() {
            return nativePadding;
        }

        public List<PayloadRead> payloadsRead() {
            return payloadsRead;
        }

        public WorkCounters work() {
            return work;
        }

        public Optional<String> connectorEdgeScopeRootSha256() {
            return connectorEdgeScopeRootSha256;
        }

        public long connectorEdgeScopePreparationCellVisits() {
            return connectorEdgeScopePreparationCellVisits;
        }

        /**
         * This always reports false, so no receipt from this stage claims a passed runtime cell
         * audit.
         */
        public boolean runtimeCellAuditPassed() {
            return false;
        }

        /**
         * This always reports false, so no receipt from this stage claims complete public access.
         */
        public boolean completePublicAccessPassed() {
            return false;
        }

        // With a trader every gate stays open, including the trader's internal access.
        public Set<OpenGate> openGates() {
            // Only the trader adds TRADER_INTERNAL_ACCESS. Without a trader the open gates are the
            // five connector gates, never the trader gate.
            return trader.isPresent() ? Set.of(OpenGate.values()) : CONNECTOR_OPEN_GATES;
        }

        public String rootSha256() {
            return rootSha256;
        }

        /**
         * This recomputes the root from the current fields so it can be compared with rootSha256,
         * which was fixed at construction.
         */
        public String canonicalRootSha256() {
            return receiptRoot(this);
        }
    }

    private record RoadClosure(List<PadAccessBinding> bindings, Map<String, PadAccessBinding> byPadId,
            long nodeComparisons) {
        private RoadClosure(List<PadAccessBinding> bindings, Map<String, PadAccessBinding> byPadId,
                long nodeComparisons) {
            List<PadAccessBinding> copiedBindings = List.copyOf(bindings);
            Map<String, PadAccessBinding> copiedByPadId = Map.copyOf(byPadId);
            // The list and the map must hold the same number of entries. A repeated binding in the
            // list, or a list and map that do not match one to one, fails here. The copies also
            // reject null elements.
            require(copiedBindings.size() == copiedByPadId.size(),
                    "Exact road closure contains duplicate pad bindings");
            // Every binding costs at least one node comparison, so fewer comparisons than bindings
            // means the counter is inconsistent.
            require(nodeComparisons >= copiedBindings.size(),
                    "Exact road closure work counter is inconsistent");
            this.bindings = copiedBindings;
            this.byPadId = copiedByPadId;
            this.nodeComparisons = nodeComparisons;
        }
    }

    public record SourcePosition(int x, int y, int z) implements Comparable<SourcePosition> {
        @Override
        public int compareTo(SourcePosition other) {
            // The order is x, then z, then y. It uses all three components, so it agrees with the
            // record's equals.
            return SOURCE_POSITION_ORDER.compare(this, other);
        }

        private void writeCanonical(MessageDigest digest, String prefix) {
            field(digest, prefix + "_x", x);
            field(digest, prefix + "_y", y);
            field(digest, prefix + "_z", z);
        }
    }

    private record SpawnLandingReservation(int minX, int minZ, int maxXExclusive, int maxZExclusive) {
        private boolean contains(int x, int z) {
            // The bounds are half-open. With minX 0 and maxXExclusive 4, x values 0 through 3 are
            // inside. min equal to max makes the reservation empty.
            return x >= minX && x < maxXExclusive && z >= minZ && z < maxZExclusive;
        }
    }

    public static final class TraderAccess {
        private final String anchorId;
        private final String role;
        private final String primaryEntranceAnchorId;
        private final SourcePosition sourcePosition;
        private final CatalogPlacementTransform.WorldPosition worldPosition;
        private final boolean authoredClearanceMetadataAvailable;
        private final boolean internalRouteAuditPassed;
        private final String rootSha256;

        private TraderAccess(
                String anchorId,
                String role,
                String primaryEntranceAnchorId,
                SourcePosition sourcePosition,
                CatalogPlacementTransform.WorldPosition worldPosition,
                boolean authoredClearanceMetadataAvailable,
                boolean internalRouteAuditPassed) {
            this.anchorId = Objects.requireNonNull(anchorId, "trader anchor ID");
            this.role = Objects.requireNonNull(role, "trader role");
            this.primaryEntranceAnchorId = Objects.requireNonNull(
                    primaryEntranceAnchorId, "primary entrance anchor ID");
            this.sourcePosition = Objects.requireNonNull(sourcePosition, "trader source position");
            this.worldPosition = Objects.requireNonNull(worldPosition, "trader world position");
            // This schema cannot carry trader clearance metadata, so passing true is rejected
            // rather than stored.
            require(!authoredClearanceMetadataAvailable,
                    "Typed trader clearance metadata is not available in this schema");
            this.authoredClearanceMetadataAvailable = false;
            // No authored cells are available to audit, so the internal route can never be
            // recorded as passed.
            require(!internalRouteAuditPassed,
                    "Trader internal route cannot pass without authored cells");
            this.internalRouteAuditPassed = false;
            // This is computed after every field is set, because canonicalRoot hashes them.
            this.rootSha256 = canonicalRoot(this);
        }

        public String anchorId() {
            return anchorId;
        }

        public String role() {
            return role;
        }

        public String primaryEntranceAnchorId() {
            return primaryEntranceAnchorId;
        }

        public SourcePosition sourcePosition() {
            return sourcePosition;
        }

        public CatalogPlacementTransform.WorldPosition worldPosition() {
            return worldPosition;
        }

        public boolean authoredClearanceMetadataAvailable() {
            return authoredClearanceMetadataAvailable;
        }

        public boolean internalRouteAuditPassed() {
            return internalRouteAuditPassed;
        }

        public String rootSha256() {
            return rootSha256;
        }

        public String canonicalRootSha256() {
            return canonicalRoot(this);
        }

        private static String canonicalRoot(TraderAccess access) {
            MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
            field(digest, "schema", "dtc-cities:exact-authored-trader-access:v1");
            // The root is left out of its own digest. writeCanonical appends it only when an
            // enclosing digest is built.
            access.writeCanonicalWithoutRoot(digest);
            return HexFormat.of().formatHex(digest.digest());
        }

        private void writeCanonical(MessageDigest digest) {
            writeCanonicalWithoutRoot(digest);
            field(digest, "trader_access_root_sha256", rootSha256);
        }

        /**
         * Field order and labels define the hash. Reordering or renaming any line changes every
         * trader root.
         */
        private void writeCanonicalWithoutRoot(MessageDigest digest) {
            field(digest, "trader_anchor_id", anchorId);
            field(digest, "trader_role", role);
            field(digest, "trader_primary_entrance_anchor_id", primaryEntranceAnchorId);
            sourcePosition.writeCanonical(digest, "trader_source_position");
            field(digest, "trader_world_position_x", worldPosition.x());
            field(digest, "trader_world_position_y", worldPosition.y());
            field(digest, "trader_world_position_z", worldPosition.z());
            field(digest, "trader_authored_clearance_metadata_available",
                    authoredClearanceMetadataAvailable);
            field(digest, "trader_internal_route_audit_passed", internalRouteAuditPassed);
            // This records the trader gate as open in every trader root, matching openGates when a
            // trader is present.
            field(digest, "trader_open_gate", OpenGate.TRADER_INTERNAL_ACCESS.name());
        }
    }

        public record WorkCounters(
                int entranceCount,
                int boundedSearchCount,
                long retainedRouteCellCount,
                long retainedExpectedCellCount,
                int payloadReadCount,
                int activeRegistryBlockCount,
                long activeRegistryStateCount,
                long activeRegistryCharacterCount,
                int activeRegistryCaptureCount,
                int activeRegistryReuseCount,
                int padAccessBindingCount,
                int publicSpaceAccessCount,
                int connectorCount,
                long entranceThroatStationCount,
                long connectorStationCount,
                long connectorBandCellCount,
                long connectorLandingCount,
                long connectorLandingCellCount,
                long connectorCandidateAttemptCount,
                long connectorCandidateCellVisitCount,
                long s6NodeBindingComparisons,
                long nativePaddingCellsEnumerated,
                int nativePayloadReadCount,
                long nativePayloadByteCount,
                long nativePaddingScanCount,
                long nativePaddingCacheHitCount,
                long nativePaddingCacheWeightBytes) {
            public WorkCounters {
                // There is one bounded search per entrance, and there are between 1 and 256
                // entrances.
                require(entranceCount >= 1 && entranceCount <= 256,
                        "Entrance work count is outside bounds");
                require(boundedSearchCount == entranceCount,
                        "Bounded-search count is outside bounds");
                require(retainedRouteCellCount >= entranceCount &&
                                retainedRouteCellCount <= 1048576L,
                        "Retained route-cell count is outside bounds");
                require(retainedExpectedCellCount >= entranceCount &&
                                retainedExpectedCellCount <= 3145728L,
                        "Retained expected-cell count is outside bounds");
                require(payloadReadCount >= 1 && payloadReadCount <= 4096,
                        "Payload-read count is outside bounds");
                // The registry must be reused exactly once and never captured. There must also be
                // at least one state per block.
                require(activeRegistryBlockCount >= 1 &&
                                activeRegistryBlockCount <= 65536 &&
                                activeRegistryStateCount >= activeRegistryBlockCount &&
                                activeRegistryStateCount <= 1048576L &&
                                activeRegistryCharacterCount >= 1L &&
                                activeRegistryCharacterCount <= 67108864L &&
                                activeRegistryCaptureCount == 0 &&
                                activeRegistryReuseCount == 1,
                        "Active-registry work count is outside bounds");
                // These conditions short-circuit. Each count is bounded above before multiplyExact
                // uses it, so the products cannot overflow.
                require(padAccessBindingCount >= 1 &&
                                padAccessBindingCount <= 1024 &&
                                publicSpaceAccessCount >= 0 &&
                                publicSpaceAccessCount <= 1024 &&
                                connectorCount >= entranceCount &&
                                connectorCount <= 1280 &&
                                entranceThroatStationCount >= entranceCount &&
                                entranceThroatStationCount <= 1048576L &&
                                connectorStationCount >= connectorCount &&
                                connectorStationCount <= 1048576L &&
                                connectorBandCellCount ==
                                        Math.multiplyExact(connectorStationCount, 3L) &&
                                connectorBandCellCount <= 3145728L &&
                                connectorLandingCount >= connectorCount * 2L &&
                                connectorLandingCount <= 1051136L &&
                                connectorLandingCellCount ==
                                        Math.multiplyExact(connectorLandingCount, 9L) &&
                                connectorLandingCellCount <= 9460224L &&
                                connectorCandidateAttemptCount >= connectorCount &&
                                connectorCandidateCellVisitCount >= connectorCandidateAttemptCount &&
                                s6NodeBindingComparisons >= padAccessBindingCount &&
                                s6NodeBindingComparisons <= 1048576L,
                        "S5/S6 connector work count is outside bounds");
                // This runs after the lower bounds above have passed, so it only sees attempts at
                // least equal to the connector count and visits at least equal to the attempts.
                requireConnectorSearchBudget(
                        connectorCandidateAttemptCount,
                        connectorCandidateCellVisitCount);
                // Native padding is scanned once, and every later entrance hits the cache. Three
                // entrances give 1 scan and 2 hits. The native payload reads must equal the
                // general payload-read count.
                require(nativePaddingCellsEnumerated >= 0L &&
                                nativePaddingCellsEnumerated <= 8388608L &&
                                nativePayloadReadCount == payloadReadCount &&
                                nativePayloadByteCount >= 0L &&
                                nativePayloadByteCount <= 67108864L &&
                                nativePaddingScanCount == 1L &&
                                nativePaddingCacheHitCount == entranceCount - 1L &&
                                nativePaddingCacheWeightBytes >= nativePayloadByteCount &&
                                nativePaddingCacheWeightBytes <= 67108864L,
                        "Native authored-access work count is outside bounds");
            }

            /**
             * The order and labels here are part of the receipt hash. A new counter changes every
             * root.
             */
            private void writeCanonical(MessageDigest digest) {
                field(digest, "work_entrance_count", entranceCount);
                field(digest, "work_bounded_search_count", boundedSearchCount);
                field(digest, "work_retained_route_cell_count", retainedRouteCellCount);
                field(digest, "work_retained_expected_cell_count", retainedExpectedCellCount);
                field(digest, "work_payload_read_count", payloadReadCount);
                field(digest, "work_active_registry_block_count", activeRegistryBlockCount);
                field(digest, "work_active_registry_state_count", activeRegistryStateCount);
                field(digest, "work_active_registry_character_count",
                        activeRegistryCharacterCount);
                field(digest, "work_active_registry_capture_count", activeRegistryCaptureCount);
                field(digest, "work_active_registry_reuse_count", activeRegistryReuseCount);
                field(digest, "work_pad_access_binding_count", padAccessBindingCount);
                field(digest, "work_public_space_access_count", publicSpaceAccessCount);
                field(digest, "work_connector_count", connectorCount);
                field(digest, "work_entrance_throat_station_count", entranceThroatStationCount);
                field(digest, "work_connector_station_count", connectorStationCount);
                field(digest, "work_connector_band_cell_count", connectorBandCellCount);
                field(digest, "work_connector_landing_count", connectorLandingCount);
                field(digest, "work_connector_landing_cell_count", connectorLandingCellCount);
                field(digest, "work_connector_candidate_attempt_count",
                        connectorCandidateAttemptCount);
                field(digest, "work_connector_candidate_cell_visit_count",
                        connectorCandidateCellVisitCount);
                field(digest, "work_s6_node_binding_comparisons", s6NodeBindingComparisons);
                field(digest, "work_native_padding_cells_enumerated",
                        nativePaddingCellsEnumerated);
                field(digest, "work_native_payload_read_count", nativePayloadReadCount);
                field(digest, "work_native_payload_byte_count", nativePayloadByteCount);
                field(digest, "work_native_padding_scan_count", nativePaddingScanCount);
                field(digest, "work_native_padding_cache_hit_count", nativePaddingCacheHitCount);
                field(digest, "work_native_padding_cache_weight_bytes",
                        nativePaddingCacheWeightBytes);
            }
        }
}
