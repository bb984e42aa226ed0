package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.corridor.CorridorLimits;
import com.ixnovik.cities.city.materialization.TerracedFootprintReadEnvelope;
import com.ixnovik.cities.city.terrace.TerraceTerrainSnapshot;
import com.ixnovik.cities.city.terrace.TerracedCityPolicy;
import com.ixnovik.cities.city.terrain.NaturalTerrainProfile;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

/**
 * Derives the exact functional geometry closure (S8A) from bound terrain, pad, road, catalog-placement,
 * authored-access and structure-exclusion evidence. The receipt is semantics only: it is not runtime
 * eligible and authorizes no materialization.
 */
public final class ExactTerracedFunctionalGeometryClosure {

    /** Explicit S8 sub-stage. */
    public enum Stage {
        EXACT_FUNCTIONAL_GEOMETRY_CLOSURE
    }

    /** Gate that a receipt can report as still open. */
    public enum OpenGate {
        MATERIAL_PALETTE,
        MATERIAL_REGISTRY,
        DECORATION_SELECTION,
        EXACT_SIDEWALK_HANDOFF,
        EXACT_BUILDING_PAYLOAD_MASK,
        CORRIDOR_EDGE_GUARDS,
        FOREIGN_STRUCTURE_SHAPES,
        BRIDGE_EDGE_GUARDS,
        TRADER_INTERNAL_ACCESS,
        RUNTIME_PUBLICATION,
        MATERIALIZATION,
        WORLD_REOPEN
    }

    /** Horizontal column inside the world bounds, ordered by x, then z. */
    public record CellColumn(int x, int z) implements Comparable<CellColumn> {
        public CellColumn {
            // The casts to long matter: Math.abs(Integer.MIN_VALUE) stays negative in int
            // arithmetic and would pass the check. Both coordinates must lie within ±30,000,000
            // inclusive, so 30,000,000 is accepted and 30,000,001 is rejected.
            require(Math.abs((long) x) <= 30_000_000L && Math.abs((long) z) <= 30_000_000L,
                    "Functional column lies outside world bounds");
        }

        @Override
        public int compareTo(CellColumn other) {
            // Integer.compare is used rather than subtraction, which could overflow for far-apart
            // coordinates. Ties on x fall through to z, so (5, -2) sorts before (5, 3).
            var byX = Integer.compare(x, other.x);
            return byX == 0 ? Integer.compare(z, other.z) : byX;
        }
    }

    /** Public immutable S8A receipt with canonical root and semantics-only boundaries. */
    public static final class Receipt {
        private final String exactTerrainDerivationIntentRootSha256;
        private final String exactTerraceSnapshotDerivationRootSha256;
        private final String terraceTerrainSnapshotRootSha256;
        private final String exactPadResolutionReceiptRootSha256;
        private final String exactRoadNetworkReceiptRootSha256;
        private final String exactStructureExclusionReceiptRootSha256;
        private final String surfaceWaterCapClassificationRootSha256;
        private final String planningBasisRootSha256;
        private final String worldPinIdentityRootSha256;
        private final Map<String, String> catalogPlacementTransformRootsByPadId;
        private final Map<String, String> authoredPublicAccessClosureRootsByPadId;
        private final Map<String, String> sidewalkPortRootsByPadId;
        private final Map<String, String> nativePaddingRootsByPadId;
        private final Map<String, String> retainingAccessSeamRootsByEdge;
        private final String authorizedWriteColumnRootSha256;
        private final Optional<String> materialFootprintEnvelopeRootSha256;
        private final Optional<String> preparedMaterialsRootSha256;
        private final List<PadGeometry> padGeometries;
        private final List<CorridorGeometry> corridorGeometries;
        private final PublicCityExitGeometry publicCityExitGeometry;
        private final List<JunctionGeometry> junctionGeometries;
        private final List<ThroatGeometry> throatGeometries;
        private final List<AccessGeometry> accessGeometries;
        private final List<RetainingWallGeometry> retainingWallGeometries;
        private final List<PublicSpaceGeometry> publicSpaceGeometries;
        private final List<ProtectedVolume> protectedVolumes;
        private final List<ExactTerracedLocalRoadNetworkSolver.FiniteRetainingNaturalSpan> naturalRetainingSpans;
        private final List<FunctionalCell> functionalCells;
        private final List<DecorationSlot> decorationSlots;
        private final List<ChunkSlice> chunkSlices;
        private final WorkCounters workCounters;
        private final Set<OpenGate> openGates;
        private final String rootSha256;

        private Receipt(BoundEvidence evidence, List<PadGeometry> pads, List<CorridorGeometry> corridors,
                PublicCityExitGeometry publicCityExitGeometry,
                List<JunctionGeometry> junctions, List<ThroatGeometry> throats, List<AccessGeometry> accesses,
                List<RetainingWallGeometry> retainingWallGeometries, List<PublicSpaceGeometry> publicSpaces,
                List<ProtectedVolume> volumes,
                List<FunctionalCell> cells, List<DecorationSlot> decorations, List<ChunkSlice> chunks,
                WorkCounters workCounters, Set<OpenGate> openGates, Map<String, String> retainingAccessSeamRoots) {
            this.exactTerrainDerivationIntentRootSha256 = evidence.intentRoot();
            this.exactTerraceSnapshotDerivationRootSha256 = evidence.snapshotReceiptRoot();
            this.terraceTerrainSnapshotRootSha256 = evidence.snapshotRoot();
            this.exactPadResolutionReceiptRootSha256 = evidence.padRoot();
            this.exactRoadNetworkReceiptRootSha256 = evidence.roadRoot();
            this.exactStructureExclusionReceiptRootSha256 = evidence.structureRoot();
            this.surfaceWaterCapClassificationRootSha256 = evidence.surfaceWaterCapClassificationRoot();
            this.planningBasisRootSha256 = evidence.planningRoot();
            this.worldPinIdentityRootSha256 = evidence.worldPinRoot();
            // Each pad-keyed map is copied into a TreeMap so the receipt owns its own sorted copy.
            // Iteration follows key order no matter how the caller's map was ordered. Later
            // changes to the source map do not reach the receipt.
            this.catalogPlacementTransformRootsByPadId = Collections.unmodifiableNavigableMap(
                    new TreeMap<>(evidence.transformRoots()));
            this.authoredPublicAccessClosureRootsByPadId = Collections.unmodifiableNavigableMap(
                    new TreeMap<>(evidence.accessRoots()));
            this.sidewalkPortRootsByPadId = Collections.unmodifiableNavigableMap(
                    new TreeMap<>(evidence.sidewalkPortRoots()));
            this.nativePaddingRootsByPadId = Collections.unmodifiableNavigableMap(
                    new TreeMap<>(evidence.nativePaddingRoots()));
            // The size bound is checked before any copying, so an oversized map is rejected
            // without building a partial copy.
            require(retainingAccessSeamRoots.size() <= 131_072,
                    "Retaining access seam root map exceeds its hard bound");
            var seamRoots = new TreeMap<String, String>();
            // Every edge id and every seam root is validated as it is copied, so one bad entry
            // rejects the whole receipt.
            retainingAccessSeamRoots.forEach((edge, root) -> seamRoots.put(
                    requireId(edge, "retaining access edge"), requireRoot(root, "retaining access seam")));
            this.retainingAccessSeamRootsByEdge = Collections.unmodifiableNavigableMap(seamRoots);
            this.authorizedWriteColumnRootSha256 = evidence.authorizedColumnsRoot();
            // Both optional roots come from the same envelope. They are either both present or
            // both empty.
            this.materialFootprintEnvelopeRootSha256 = evidence.materialEnvelope()
                    .map(TerracedFootprintReadEnvelope::rootSha256);
            this.preparedMaterialsRootSha256 = evidence.materialEnvelope()
                    .map(TerracedFootprintReadEnvelope::materialsRootSha256);
            this.padGeometries = List.copyOf(pads);
            this.corridorGeometries = List.copyOf(corridors);
            // This check runs before the remaining fields are assigned, so a mismatch aborts
            // construction. The exit geometry must match its own recomputed root. Its intent,
            // node, link id, link root and retaining-closure root must each equal the
            // corresponding bound evidence.
            this.publicCityExitGeometry = Objects.requireNonNull(publicCityExitGeometry, "public city-exit geometry");
            require(publicCityExitGeometry.rootSha256().equals(publicCityExitGeometry.canonicalRootSha256())
                            && publicCityExitGeometry.publicCityExitIntentRootSha256()
                                    .equals(evidence.publicCityExitIntent().rootSha256())
                            && publicCityExitGeometry.publicCityExitNodeRootSha256()
                                    .equals(evidence.publicCityExitNode().rootSha256())
                            && publicCityExitGeometry.routedLinkId().equals(evidence.publicCityExitLink().id())
                            && publicCityExitGeometry.routedLinkRootSha256()
                                    .equals(evidence.publicCityExitLink().rootSha256())
                            && publicCityExitGeometry.finiteRetainingClosureRootSha256()
                                    .equals(evidence.publicCityExitRetainingClosure().rootSha256()),
                    "Receipt public city-exit geometry differs from bound S6 evidence");
            this.junctionGeometries = List.copyOf(junctions);
            this.throatGeometries = List.copyOf(throats);
            this.accessGeometries = List.copyOf(accesses);
            this.retainingWallGeometries = List.copyOf(retainingWallGeometries);
            this.publicSpaceGeometries = List.copyOf(publicSpaces);
            this.protectedVolumes = List.copyOf(volumes);
            // Spans are gathered from every edge of every finite retaining closure. Edges with no
            // natural span contribute nothing. The result is sorted by root so the order does not
            // depend on closure or edge order. Spans with equal roots are all kept.
            this.naturalRetainingSpans = evidence.roads().finiteRetainingClosure().stream()
                    .flatMap(closure -> closure.edges().stream())
                    .flatMap(reserve -> reserve.naturalSpan().stream()).sorted(Comparator.comparing(
                            ExactTerracedLocalRoadNetworkSolver.FiniteRetainingNaturalSpan::rootSha256))
                    .toList();
            this.functionalCells = List.copyOf(cells);
            this.decorationSlots = List.copyOf(decorations);
            this.chunkSlices = List.copyOf(chunks);
            this.workCounters = Objects.requireNonNull(workCounters, "S8A work counters");
            // Set.copyOf collapses duplicate gates and rejects null elements. The List.copyOf
            // calls above likewise reject null elements.
            this.openGates = Set.copyOf(openGates);
            // The root must be computed last because receiptRoot reads this object's fields.
            // Moving it earlier would hash fields that are still unassigned.
            this.rootSha256 = receiptRoot(this);
        }

        /** @return stable receipt schema. */
        public String schema() {
            // The schema string and revision() move together: "v58" here must match the value 58
            // returned below.
            return "dtc-cities:exact-terraced-functional-geometry-closure:v58-public-city-exit-geometry";
        }

        /** @return this receipt schema revision. */
        public int revision() {
            // Keep in step with the "v58" suffix of schema().
            return 58;
        }

        /** @return explicit current S8 sub-stage. */
        public Stage stage() {
            return Stage.EXACT_FUNCTIONAL_GEOMETRY_CLOSURE;
        }

        /** @return root of the bound exact terrain-derivation intent. */
        public String exactTerrainDerivationIntentRootSha256() {
            return exactTerrainDerivationIntentRootSha256;
        }

        /** @return root of the bound exact terrace snapshot derivation receipt. */
        public String exactTerraceSnapshotDerivationRootSha256() {
            return exactTerraceSnapshotDerivationRootSha256;
        }

        /** @return root of the terrain snapshot bound by this closure. */
        public String terraceTerrainSnapshotRootSha256() {
            return terraceTerrainSnapshotRootSha256;
        }

        /** @return root of the bound exact pad-resolution receipt. */
        public String exactPadResolutionReceiptRootSha256() {
            return exactPadResolutionReceiptRootSha256;
        }

        /** @return root of the bound exact road-network receipt. */
        public String exactRoadNetworkReceiptRootSha256() {
            return exactRoadNetworkReceiptRootSha256;
        }

        /** @return root of the bound structure-exclusion receipt. */
        public String exactStructureExclusionReceiptRootSha256() {
            return exactStructureExclusionReceiptRootSha256;
        }

        /** @return root of the bound surface-water cap classification. */
        public String surfaceWaterCapClassificationRootSha256() {
            return surfaceWaterCapClassificationRootSha256;
        }

        /** @return bound planning-basis root. */
        public String planningBasisRootSha256() {
            return planningBasisRootSha256;
        }

        /** @return bound world-pin identity root. */
        public String worldPinIdentityRootSha256() {
            return worldPinIdentityRootSha256;
        }

        /** @return catalog-placement transform roots keyed by pad id. */
        public Map<String, String> catalogPlacementTransformRootsByPadId() {
            return catalogPlacementTransformRootsByPadId;
        }

        /** @return authored public-access closure roots keyed by pad id. */
        public Map<String, String> authoredPublicAccessClosureRootsByPadId() {
            return authoredPublicAccessClosureRootsByPadId;
        }

        /** @return sidewalk-port roots keyed by pad id. */
        public Map<String, String> sidewalkPortRootsByPadId() {
            return sidewalkPortRootsByPadId;
        }

        /** @return native-padding roots keyed by pad id. */
        public Map<String, String> nativePaddingRootsByPadId() {
            return nativePaddingRootsByPadId;
        }

        /** @return retaining access seam roots keyed by edge. */
        public Map<String, String> retainingAccessSeamRootsByEdge() {
            return retainingAccessSeamRootsByEdge;
        }

        /** @return root of the authorized write-column set. */
        public String authorizedWriteColumnRootSha256() {
            return authorizedWriteColumnRootSha256;
        }

        /** @return root of the material/footprint read envelope, when one was supplied. */
        public Optional<String> materialFootprintEnvelopeRootSha256() {
            return materialFootprintEnvelopeRootSha256;
        }

        /** @return prepared-materials root of that envelope, when one was supplied. */
        public Optional<String> preparedMaterialsRootSha256() {
            return preparedMaterialsRootSha256;
        }

        /** @return immutable pad geometry. */
        public List<PadGeometry> padGeometries() {
            return padGeometries;
        }

        /** @return immutable corridor geometry. */
        public List<CorridorGeometry> corridorGeometries() {
            return corridorGeometries;
        }

        /** @return geometry of the public city exit. */
        public PublicCityExitGeometry publicCityExitGeometry() {
            return publicCityExitGeometry;
        }

        /** @return immutable junction geometry. */
        public List<JunctionGeometry> junctionGeometries() {
            return junctionGeometries;
        }

        /** @return immutable throat geometry. */
        public List<ThroatGeometry> throatGeometries() {
            return throatGeometries;
        }

        /** @return immutable pad access geometry. */
        public List<AccessGeometry> accessGeometries() {
            return accessGeometries;
        }

        /** @return immutable retaining-wall geometry. */
        public List<RetainingWallGeometry> retainingWallGeometries() {
            return retainingWallGeometries;
        }

        /** @return immutable public-space geometry. */
        public List<PublicSpaceGeometry> publicSpaceGeometries() {
            return publicSpaceGeometries;
        }

        /** @return immutable protected volumes. */
        public List<ProtectedVolume> protectedVolumes() {
            return protectedVolumes;
        }

        /** @return natural retaining spans of the bound road closure, ordered by root. */
        public List<ExactTerracedLocalRoadNetworkSolver.FiniteRetainingNaturalSpan> naturalRetainingSpans() {
            return naturalRetainingSpans;
        }

        /** @return immutable functional cells. */
        public List<FunctionalCell> functionalCells() {
            return functionalCells;
        }

        /** @return immutable decoration slots. */
        public List<DecorationSlot> decorationSlots() {
            return decorationSlots;
        }

        /** @return immutable chunk slices. */
        public List<ChunkSlice> chunkSlices() {
            return chunkSlices;
        }

        /** @return S8A work counters. */
        public WorkCounters workCounters() {
            return workCounters;
        }

        /** @return gates that remain open on this receipt. */
        public Set<OpenGate> openGates() {
            return openGates;
        }

        /** @return SHA-256 root sealed at construction. */
        public String rootSha256() {
            return rootSha256;
        }

        /** @return SHA-256 root recomputed from the sealed receipt fields. */
        public String canonicalRootSha256() {
            // Recomputes the root from the current fields rather than returning the sealed value.
            // For an unchanged receipt it equals rootSha256().
            return receiptRoot(this);
        }

        /** @return false: S8A is not a runtime-eligible generation result. */
        public boolean runtimeEligible() {
            return false;
        }

        /** @return false: this receipt does not authorize materialization. */
        public boolean authorizesMaterialization() {
            return false;
        }

        /** @return false: no world state is read. */
        public boolean usesWorldReads() {
            return false;
        }

        /** @return false: no chunks are loaded. */
        public boolean usesChunkLoads() {
            return false;
        }

        /** @return false: no forced chunk loads occur. */
        public boolean usesForcedLoads() {
            return false;
        }
    }

    /**
     * Derives the functional geometry receipt without a material/footprint read envelope.
     *
     * @return S8A geometry receipt
     */
    public static Receipt derive(
            ExactTerrainDerivationIntent terrainIntent,
            ExactTerraceTerrainSnapshotDerivation.Receipt snapshotReceipt,
            ExactTerracePadResolver.Receipt padReceipt,
            ExactTerracedLocalRoadNetworkSolver.Receipt roadReceipt,
            List<CatalogPlacementTransform.Receipt> transformReceipts,
            List<ExactAuthoredPublicAccessClosure.Receipt> accessReceipts,
            ExactTerracedStructureExclusionReceipt structureReceipt) {
        // An absent envelope leaves both material roots on the receipt empty.
        return deriveGeometry(
                terrainIntent,
                snapshotReceipt,
                padReceipt,
                roadReceipt,
                transformReceipts,
                accessReceipts,
                structureReceipt,
                Optional.empty());
    }

    /**
     * Derives the functional geometry receipt using a prepared material/footprint read envelope.
     *
     * @param materialFootprintEnvelope prepared material/footprint read envelope
     * @return S8A geometry receipt
     */
    public static Receipt derive(
            ExactTerrainDerivationIntent terrainIntent,
            ExactTerraceTerrainSnapshotDerivation.Receipt snapshotReceipt,
            ExactTerracePadResolver.Receipt padReceipt,
            ExactTerracedLocalRoadNetworkSolver.Receipt roadReceipt,
            List<CatalogPlacementTransform.Receipt> transformReceipts,
            List<ExactAuthoredPublicAccessClosure.Receipt> accessReceipts,
            ExactTerracedStructureExclusionReceipt structureReceipt,
            TerracedFootprintReadEnvelope materialFootprintEnvelope) {
        // A null envelope is rejected here rather than being treated as absent. Callers without an
        // envelope must use the other overload.
        return deriveGeometry(
                terrainIntent,
                snapshotReceipt,
                padReceipt,
                roadReceipt,
                transformReceipts,
                accessReceipts,
                structureReceipt,
                Optional.of(Objects.requireNonNull(materialFootprintEnvelope)));
    }

    /**
     * Shared path for both derive overloads; the only difference between them is whether the
     * envelope is present.
     */
    private static Receipt deriveGeometry(
            ExactTerrainDerivationIntent terrainIntent,
            ExactTerraceTerrainSnapshotDerivation.Receipt snapshotReceipt,
            ExactTerracePadResolver.Receipt padReceipt,
            ExactTerracedLocalRoadNetworkSolver.Receipt roadReceipt,
            List<CatalogPlacementTransform.Receipt> transformReceipts,
            List<ExactAuthoredPublicAccessClosure.Receipt> accessReceipts,
            ExactTerracedStructureExclusionReceipt structureReceipt,
            Optional<TerracedFootprintReadEnvelope> materialFootprintEnvelope) {
        var evidence = bindInputs(
                terrainIntent,
                snapshotReceipt,
                padReceipt,
                roadReceipt,
                transformReceipts,
                accessReceipts,
                structureReceipt,
                materialFootprintEnvelope);
        // Call order is fixed. All four prepare calls run before the first derive call, and
        // receipt() is taken only after every step has run.
        var builder = new GeometryBuilder(evidence);
        builder.prepareNativeReservations();
        builder.prepareTargetColumns();
        builder.prepareAccessSurfaceIndex();
        builder.prepareRetainingWallPlans();
        builder.derivePads();
        builder.deriveCorridors();
        builder.deriveAccess();
        builder.deriveRetainingWalls();
        builder.deriveCorridorGuards();
        builder.deriveMaterialGuardClearance();
        builder.derivePublicCityExit();
        builder.deriveDecorationSlots();
        return builder.receipt();
    }

    /**
     * Orders keys by pad id, then by column. All columns of one pad are therefore contiguous in a
     * sorted map.
     */
    private record FinitePadColumnKey(
            String padId, CellColumn column) implements Comparable<FinitePadColumnKey> {
        private FinitePadColumnKey {
            padId = requireId(padId, "finite-pad subbase");
            Objects.requireNonNull(column, "finite-pad subbase column");
        }

        @Override
        public int compareTo(FinitePadColumnKey other) {
            // A null comparison target is rejected with a message rather than failing inside
            // String.compareTo.
            var byPad = padId.compareTo(Objects.requireNonNull(other, "finite-pad key").padId());
            return byPad == 0 ? column.compareTo(other.column()) : byPad;
        }
    }

    private record FinitePadColumnBinding(ExactFinitePadSubbase.Plan plan,
            ExactFinitePadSubbase.Component component, CellColumn column,
            List<ExactFinitePadSubbase.WriteCell> writeCells) {
        /**
         * A binding describes one column of a finite-pad subbase as a complete vertical run of
         * write cells.
         */
        private FinitePadColumnBinding {
            Objects.requireNonNull(plan, "finite-pad subbase plan");
            Objects.requireNonNull(component, "finite-pad subbase component");
            Objects.requireNonNull(column, "finite-pad subbase column");
            // Cells are sorted before validation, so callers may pass them in any order. The run
            // must not be empty, must hold at most maximumDepth cells, and every cell must lie in
            // this column. Its top must equal foundationTopY. Its bottom must equal
            // foundationBottomY, except under a water roof, where the bottom may sit higher. For
            // example, with foundationBottomY 60 and foundationTopY 63, a plain column needs
            // exactly y 60, 61, 62, 63 and a maximumDepth of at least 4. A water-roof column may
            // instead start at 62 and hold only 62 and 63.
            var ordered = Objects.requireNonNull(writeCells, "finite-pad subbase write cells")
                    .stream().sorted().toList();
            require(!ordered.isEmpty() && ordered.size() <= plan.maximumDepth()
                            && ordered.stream().allMatch(cell -> cell.column().equals(
                                    new NaturalTerrainProfile.Cell(column.x(), column.z())))
                            && (component.waterRoof()
                                    ? ordered.getFirst().y() >= plan.foundationBottomY()
                                    : ordered.getFirst().y() == plan.foundationBottomY())
                            && ordered.getLast().y() == plan.foundationTopY(),
                    "Finite-pad subbase column differs from its complete bounded interval");
            // After sorting, each cell's y must be exactly one above the previous one. A run such
            // as 60, 61, 63 is rejected.
            for (var index = 1; index < ordered.size(); index++) {
                require(ordered.get(index).y() == ordered.get(index - 1).y() + 1,
                        "Finite-pad subbase column contains a vertical write gap");
            }
            // The sorted, validated copy replaces the caller's list, so the first and last
            // elements are the bottom and top of the run.
            writeCells = ordered;
        }

        /**
         * Under a water roof this can lie above the plan's foundationBottomY. Use it, not the plan
         * value, for the real bottom of the column.
         */
        private int actualBottomY() {
            return writeCells.getFirst().y();
        }

        /**
         * Returns null when this column has no retained water. If several entries share the
         * column, only the first one is used.
         */
        private ExactFinitePadSubbase.RetainedWaterColumn retainedWater() {
            return component.retainedWaterColumns().stream()
                    .filter(water -> water.cell().x() == column.x()
                            && water.cell().z() == column.z()).findFirst().orElse(null);
        }
    }

    /**
     * Immutable bundle of all bound inputs and their roots. It is passed to both the geometry
     * builder and the receipt.
     */
    private record BoundEvidence(
            ExactTerrainDerivationIntent intent, ExactTerraceTerrainSnapshotDerivation.Receipt snapshotReceipt,
            ExactTerracePadResolver.Receipt pads, ExactTerracedLocalRoadNetworkSolver.Receipt roads,
            ExactTerrainDerivationIntent.PublicCityExitIntent publicCityExitIntent,
            ExactTerracedLocalRoadNetworkSolver.PublicCityExitNode publicCityExitNode,
            ExactTerracedLocalRoadNetworkSolver.RoutedLink publicCityExitLink,
            ExactTerracedLocalRoadNetworkSolver.FiniteRetainingClosure publicCityExitRetainingClosure,
            ExactTerracedStructureExclusionReceipt structures, TerraceTerrainSnapshot snapshot,
            NavigableMap<String, ExactTerracePadResolver.ResolvedPad> padsById,
            NavigableMap<String, CatalogPlacementTransform.Receipt> transformsByPad,
            NavigableMap<String, ExactAuthoredPublicAccessClosure.Receipt> accessByPad,
            NavigableMap<String, ExactAuthoredPublicAccessClosure.PadAccessBinding> bindingsByPad,
            NavigableMap<String, ExactAuthoredPublicAccessClosure.PublicSpaceAccess> publicSpacesByPad,
            NavigableMap<String, ExactTerracedLocalRoadNetworkSolver.SidewalkPort> sidewalkPortsByPad,
            NavigableMap<String, String> transformRoots, NavigableMap<String, String> accessRoots,
            NavigableMap<String, String> sidewalkPortRoots,
            NavigableMap<String, String> nativePaddingRoots,
            NavigableMap<CellColumn, ExactTerracePadResolver.ResolvedSurfaceWaterCap> surfaceWaterCapsByColumn,
            NavigableMap<FinitePadColumnKey, FinitePadColumnBinding> finitePadSubbasesByColumn,
            String surfaceWaterCapClassificationRoot,
            Set<ExactTerrainPatch.ColumnPosition> authorizedColumns,
            String authorizedColumnsRoot, String intentRoot, String snapshotReceiptRoot, String snapshotRoot,
            String padRoot, String roadRoot, String structureRoot, String planningRoot, String worldPinRoot,
            CorridorLimits roadLimits,
            TerracedCityPolicy.TerrainLimits terrainLimits,
            Optional<TerracedFootprintReadEnvelope> materialEnvelope) {
    }

    /**
     * Convenience overload that binds inputs without a material/footprint envelope.
     */
    private static BoundEvidence bindInputs(
            ExactTerrainDerivationIntent terrainIntent,
            ExactTerraceTerrainSnapshotDerivation.Receipt snapshotReceipt,
            ExactTerracePadResolver.Receipt padReceipt,
            ExactTerracedLocalRoadNetworkSolver.Receipt roadReceipt,
            List<CatalogPlacementTransform.Receipt> transformReceipts,
            List<ExactAuthoredPublicAccessClosure.Receipt> accessReceipts,
            ExactTerracedStructureExclusionReceipt structureReceipt) {
        return bindInputs(terrainIntent, snapshotReceipt, padReceipt, roadReceipt, transformReceipts,
                accessReceipts, structureReceipt, Optional.empty());
    }

}
