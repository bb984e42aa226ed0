package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import com.ixnovik.cities.city.terrace.TerraceTerrainSnapshot;
import com.ixnovik.cities.city.terrace.model.TerracedCityPlanningBasis;
import com.ixnovik.cities.city.terrain.NaturalTerrainProfile;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public final class ExactTerracedLocalRoadNetworkSolver {

    /**
     * Builds a diagnostic suffix for a conflict between two links meeting at a shared endpoint. It
     * returns an empty string unless the pair is a bridge and a contour or switchback provider.
     */
    private static String sharedEndpointConflictContext(
            TerraceCorridorNetwork.Link first,
            TerraceCorridorNetwork.Link second,
            DiagnosticXz conflict,
            long budget,
            Map<String, List<String>> patchDecisionsByLink
    ) {
        // Context is built only for a bridge paired with a contour or switchback link. If both
        // links are bridges, the first is taken and the second then fails the provider check, so
        // the result is empty.
        TerraceCorridorNetwork.Link bridge =
                first.plan().variant() == RoadCorridorPlanner.Variant.BRIDGE ? first
                        : second.plan().variant() == RoadCorridorPlanner.Variant.BRIDGE ? second : null;
        if (bridge == null) {
            return "";
        }
        TerraceCorridorNetwork.Link provider = bridge == first ? second : first;
        if (provider.plan().variant() != RoadCorridorPlanner.Variant.CONTOUR
                && provider.plan().variant() != RoadCorridorPlanner.Variant.SWITCHBACK) {
            return "";
        }
        RoadCorridorPlanner.SharedEndpointConstruction construction = bridge.validatedPlan()
                .sharedEndpointConstruction();
        // When the construction is active, the original_* fields describe its originalBridge plan
        // rather than the bridge's current validated plan.
        RoadCorridorPlanner.ValidatedPlan original = construction.active()
                ? construction.originalBridge() : bridge.validatedPlan();
        // One countdown shared by every nested diagnostic helper below.
        long[] remaining = {budget};
        int providerPatches = 0;
        for (RoadCorridorPlanner.SharedEndpointPatch patch : construction.patches()) {
            // Each patch visited costs one unit of the shared budget. Once the count drops below
            // zero this call reports exhaustion, and so does any later helper as soon as it visits
            // an element. With a budget of 0 the first patch already exhausts it.
            if (--remaining[0] < 0) {
                return "; shared_endpoint_context=diagnostic budget exhausted";
            }
            if (patch.providerLinkId().equals(provider.id())) {
                providerPatches++;
            }
        }
        String decisions = sharedEndpointPatchDecisions(
                patchDecisionsByLink.getOrDefault(bridge.id(), List.of()), provider.id(), remaining);
        return "; shared_endpoint_context{bridge=" + bridge.id()
                + ",provider=" + provider.id()
                + ",root=" + construction.rootSha256()
                + ",terminals=" + construction.terminals().size()
                + ",supports=" + construction.supports().size()
                + ",patches=" + construction.patches().size()
                + ",provider_patches=" + providerPatches
                + ",original_validation_root=" + original.validationRootSha256()
                + ",original_geometry_root=" + original.geometryRootSha256()
                + ",provider_validation_root=" + provider.validatedPlan().validationRootSha256()
                + ",provider_geometry_root=" + provider.validatedPlan().geometryRootSha256()
                + ",patch_decisions=" + decisions
                + ",selected_patch_summaries=" + sharedEndpointPatchSummaries(construction, conflict, remaining)
                + ",original_route=" + sharedEndpointDiagnosticRoute(original.plan(), remaining)
                + ",provider_route=" + sharedEndpointDiagnosticRoute(provider.plan(), remaining)
                + ",original_column=" + sharedEndpointDiagnosticColumn(original.plan(), conflict, remaining)
                + ",provider_column=" + sharedEndpointDiagnosticColumn(provider.plan(), conflict, remaining)
                + "}";
    }

    private static String sharedEndpointPatchDecisions(
            List<String> decisions,
            String providerLinkId,
            long[] remaining
    ) {
        ArrayList<String> shown = new ArrayList<>();
        String providerPrefix = "provider=" + providerLinkId + ",";
        for (String decision : decisions) {
            if (--remaining[0] < 0) {
                return "diagnostic budget exhausted";
            }
            // Decisions for this provider come first, and at most two of them are shown,
            // untruncated. The second pass fills up to eight entries in all with the other
            // decisions, each cut to 512 characters. Every decision costs budget in both passes,
            // so n decisions use 2n units.
            if (decision.startsWith(providerPrefix) && shown.size() < 2) {
                shown.add(decision);
            }
        }
        for (String decision : decisions) {
            if (--remaining[0] < 0) {
                return "diagnostic budget exhausted";
            }
            if (!decision.startsWith(providerPrefix) && shown.size() < 8) {
                shown.add(decision.length() <= 512 ? decision : decision.substring(0, 512) + "<truncated>");
            }
        }
        // Omitted counts everything not shown, including provider decisions past the first two.
        // For example, 3 provider decisions and 10 others show 2 + 6 and report omitted=5.
        return "{total=" + decisions.size() + ",shown=" + shown + ",omitted=" + (decisions.size() - shown.size()) + "}";
    }

    private static String sharedEndpointPatchSummaries(
            RoadCorridorPlanner.SharedEndpointConstruction construction,
            DiagnosticXz conflict,
            long[] remaining
    ) {
        ArrayList<String> shown = new ArrayList<>();
        for (RoadCorridorPlanner.SharedEndpointPatch patch : construction.patches()) {
            if (--remaining[0] < 0) {
                return "diagnostic budget exhausted";
            }
            // The cap is checked after the decrement, so a ninth patch still costs one unit before
            // the loop stops.
            if (shown.size() == 8) {
                break;
            }
            // A patch with no columns leaves these at Integer.MAX_VALUE and MIN_VALUE, and they
            // are printed as they are. The anchor bounds below behave the same way.
            int minX = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxZ = Integer.MIN_VALUE;
            boolean containsConflict = false;
            for (RoadCorridorPlanner.SharedEndpointPatchColumn column : patch.columns()) {
                if (--remaining[0] < 0) {
                    return "diagnostic budget exhausted";
                }
                RoadCorridorPlanner.Surface surface = column.providerSurface();
                minX = Math.min(minX, surface.x());
                maxX = Math.max(maxX, surface.x());
                minZ = Math.min(minZ, surface.z());
                maxZ = Math.max(maxZ, surface.z());
                // Containment compares only the x and z of the provider surface, not its height.
                containsConflict |= surface.x() == conflict.x() && surface.z() == conflict.z();
            }
            int minAnchorX = Integer.MAX_VALUE;
            int minAnchorZ = Integer.MAX_VALUE;
            int maxAnchorX = Integer.MIN_VALUE;
            int maxAnchorZ = Integer.MIN_VALUE;
            for (RoadCorridorPlanner.CrossSectionCell anchor : patch.anchorColumns()) {
                if (--remaining[0] < 0) {
                    return "diagnostic budget exhausted";
                }
                minAnchorX = Math.min(minAnchorX, anchor.x());
                maxAnchorX = Math.max(maxAnchorX, anchor.x());
                minAnchorZ = Math.min(minAnchorZ, anchor.z());
                maxAnchorZ = Math.max(maxAnchorZ, anchor.z());
            }
            shown.add("{provider=" + patch.providerLinkId()
                    + ",node=" + patch.sharedNodeId()
                    + ",endpoint=" + patch.sharedEndpoint()
                    + ",root=" + patch.rootSha256()
                    + ",radius=" + patch.junctionRadius()
                    + ",columns=" + patch.columns().size()
                    + ",column_bounds_inclusive=[" + minX + "," + minZ + ","
                    + maxX + "," + maxZ + "]"
                    + ",anchors=" + patch.anchorColumns().size()
                    + ",anchor_bounds_inclusive=[" + minAnchorX + "," + minAnchorZ + ","
                    + maxAnchorX + "," + maxAnchorZ + "]"
                    + ",contains_conflict=" + containsConflict + "}");
        }
        return "{total=" + construction.patches().size()
                + ",shown=" + shown
                + ",omitted=" + (construction.patches().size() - shown.size()) + "}";
    }

    private static String sharedEndpointDiagnosticRoute(
            RoadCorridorPlanner.Plan plan,
            long[] remaining
    ) {
        ArrayList<RoadCorridorPlanner.Point> stations = new ArrayList<>();
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        for (int index = 0; index < plan.centerline().size(); index++) {
            if (--remaining[0] < 0) {
                return "diagnostic budget exhausted";
            }
            RoadCorridorPlanner.Point point = plan.centerline().get(index);
            minX = Math.min(minX, point.x());
            maxX = Math.max(maxX, point.x());
            minY = Math.min(minY, point.surfaceY());
            maxY = Math.max(maxY, point.surfaceY());
            minZ = Math.min(minZ, point.z());
            maxZ = Math.max(maxZ, point.z());
            // Every station is kept when there are at most 32; otherwise the first 31 plus the
            // last are kept. For example, 100 stations show indices 0–30 and 99, with
            // omitted_stations=68.
            if (plan.centerline().size() <= 32 || index < 31
                    || index == plan.centerline().size() - 1) {
                stations.add(point);
            }
        }
        // An empty centerline prints infinite bounds here, whereas empty surfaces are reported as
        // "empty" below.
        String stationBounds = "[" + minX + "," + minY + "," + minZ
                + "," + maxX + "," + maxY + "," + maxZ + "]";
        double surfaceMinX = Double.POSITIVE_INFINITY;
        double surfaceMinY = Double.POSITIVE_INFINITY;
        double surfaceMinZ = Double.POSITIVE_INFINITY;
        double surfaceMaxX = Double.NEGATIVE_INFINITY;
        double surfaceMaxY = Double.NEGATIVE_INFINITY;
        double surfaceMaxZ = Double.NEGATIVE_INFINITY;
        for (RoadCorridorPlanner.Surface surface : plan.surfaces()) {
            if (--remaining[0] < 0) {
                return "diagnostic budget exhausted";
            }
            surfaceMinX = Math.min(surfaceMinX, surface.x());
            surfaceMaxX = Math.max(surfaceMaxX, surface.x());
            surfaceMinY = Math.min(surfaceMinY, surface.surfaceY());
            surfaceMaxY = Math.max(surfaceMaxY, surface.surfaceY());
            surfaceMinZ = Math.min(surfaceMinZ, surface.z());
            surfaceMaxZ = Math.max(surfaceMaxZ, surface.z());
        }
        String surfaces = plan.surfaces().isEmpty() ? "empty"
                : "[" + surfaceMinX + "," + surfaceMinY + "," + surfaceMinZ
                + "," + surfaceMaxX + "," + surfaceMaxY + "," + surfaceMaxZ + "]";
        return "{candidate=" + plan.candidateId()
                + ",station_count=" + plan.centerline().size()
                + ",station_bounds_xyz_inclusive=" + stationBounds
                + ",stations=" + stations
                + ",omitted_stations=" + (plan.centerline().size() - stations.size())
                + ",surface_count=" + plan.surfaces().size()
                + ",surface_bounds_xyz_inclusive=" + surfaces + "}";
    }

    private static String sharedEndpointDiagnosticColumn(
            RoadCorridorPlanner.Plan plan,
            DiagnosticXz conflict,
            long[] remaining
    ) {
        RoadCorridorPlanner.Surface surface = null;
        for (RoadCorridorPlanner.Surface candidate : plan.surfaces()) {
            if (--remaining[0] < 0) {
                return "diagnostic budget exhausted";
            }
            // There is no break, so if several surfaces share the column the last one wins, and
            // every surface is still charged to the budget.
            if (candidate.x() == conflict.x() && candidate.z() == conflict.z()) {
                surface = candidate;
            }
        }
        ArrayList<RoadCorridorPlanner.Intervention> writes = new ArrayList<>();
        int writeCount = 0;
        for (RoadCorridorPlanner.Intervention write : plan.interventions()) {
            if (--remaining[0] < 0) {
                return "diagnostic budget exhausted";
            }
            if (write.x() == conflict.x() && write.z() == conflict.z()) {
                writeCount++;
                // The count includes every matching write, but only the first eight are listed.
                // Protections below follow the same rule.
                if (writes.size() < 8) {
                    writes.add(write);
                }
            }
        }
        ArrayList<RoadCorridorPlanner.Protection> protections = new ArrayList<>();
        int protectionCount = 0;
        for (RoadCorridorPlanner.Protection protection : plan.protections()) {
            if (--remaining[0] < 0) {
                return "diagnostic budget exhausted";
            }
            if (protection.x() == conflict.x() && protection.z() == conflict.z()) {
                protectionCount++;
                if (protections.size() < 8) {
                    protections.add(protection);
                }
            }
        }
        return "{at=" + conflict + ",surface=" + surface
                + ",write_count=" + writeCount + ",writes=" + writes
                + ",protection_count=" + protectionCount + ",protections=" + protections + "}";
    }

    private static boolean compatibleDiagnosticJunctionSurfaceSegments(
            RoadCorridorPlanner.Segment first,
            RoadCorridorPlanner.Segment second
    ) {
        // Segments match when identical, or when both are SURFACE or OPEN_CUT, so a surface
        // segment may meet an open-cut one.
        if (first == second) {
            return true;
        }
        return (first == RoadCorridorPlanner.Segment.SURFACE
                || first == RoadCorridorPlanner.Segment.OPEN_CUT)
                && (second == RoadCorridorPlanner.Segment.SURFACE
                || second == RoadCorridorPlanner.Segment.OPEN_CUT);
    }

    /**
     * Columns are ordered by x, then z, so the TreeMap below walks columns in a fixed order.
     */
    private record DiagnosticXz(int x, int z) implements Comparable<DiagnosticXz> {
        @Override
        public int compareTo(DiagnosticXz other) {
            int byX = Integer.compare(x, other.x);
            return byX != 0 ? byX : Integer.compare(z, other.z);
        }
    }

    /**
     * Each write keeps its owning link id so that a link's own writes can be skipped when its
     * protections are checked.
     */
    private record DiagnosticWrite(
            String linkId,
            RoadCorridorPlanner.Intervention intervention
    ) {
    }

    private static TerraceCorridorNetwork.ProtectionWriteConflict expectedNetworkProtectionConflict(
            TerraceCorridorNetwork.Result result,
            List<TerraceCorridorNetwork.Link> links
    ) {
        // Only a result whose sole issue is PROTECTED_TERRAIN_CONFLICT is examined. Any other
        // issue, or any additional one, yields null.
        if (!result.issues().equals(List.of("PROTECTED_TERRAIN_CONFLICT"))) {
            return null;
        }
        // Such a rejection must carry a witness, and its protected and writer link ids must both
        // name supplied links. Otherwise the call fails.
        TerraceCorridorNetwork.ProtectionWriteConflict conflict =
                result.protectionWriteConflict().orElseThrow(() -> new IllegalArgumentException(
                        "Protected network rejection lacks its exact source witness"));
        require(links.stream().anyMatch(link -> link.id().equals(conflict.protectedLinkId()))
                        && links.stream().anyMatch(link -> link.id().equals(conflict.writerLinkId())),
                "Protected network rejection witness escaped its supplied links");
        return conflict;
    }

    /**
     * Finds the first column where one link's protection overlaps another link's write in Y. It
     * returns null when there is none or the budget runs out.
     */
    private static DiagnosticProtectionConflict firstNetworkProtectionConflict(
            List<TerraceCorridorNetwork.Link> links,
            long hardBudget
    ) {
        require(hardBudget > 0L, "Network-conflict diagnostic budget is invalid");
        // Links are sorted by id, and writes and protections by every field, so the first conflict
        // found does not depend on input order.
        List<TerraceCorridorNetwork.Link> ordered = links.stream()
                .sorted(Comparator.comparing(TerraceCorridorNetwork.Link::id))
                .toList();
        TreeMap<DiagnosticXz, ArrayList<DiagnosticWrite>> writesByColumn = new TreeMap<>();
        // Every write indexed, every protection visited and every write compared costs one unit.
        // Going past hardBudget returns null, the same value as finding no conflict, so a null
        // here does not prove the links are conflict free.
        long complexity = 0L;
        for (TerraceCorridorNetwork.Link link : ordered) {
            ArrayList<RoadCorridorPlanner.Intervention> writes =
                    new ArrayList<>(link.plan().interventions());
            writes.sort(Comparator.comparingInt(RoadCorridorPlanner.Intervention::x)
                    .thenComparingInt(RoadCorridorPlanner.Intervention::z)
                    .thenComparingInt(RoadCorridorPlanner.Intervention::minY)
                    .thenComparingInt(RoadCorridorPlanner.Intervention::maxY)
                    .thenComparing(RoadCorridorPlanner.Intervention::action));
            for (RoadCorridorPlanner.Intervention write : writes) {
                complexity++;
                if (complexity > hardBudget) {
                    return null;
                }
                writesByColumn.computeIfAbsent(
                        new DiagnosticXz(write.x(), write.z()),
                        ignored -> new ArrayList<>()
                ).add(new DiagnosticWrite(link.id(), write));
            }
        }
        for (ArrayList<DiagnosticWrite> writes : writesByColumn.values()) {
            // Within a column, writes are ordered by writer link id. Among several overlapping
            // writers, the lowest id is reported.
            writes.sort(Comparator.comparing(DiagnosticWrite::linkId)
                    .thenComparing(write -> write.intervention().minY())
                    .thenComparing(write -> write.intervention().maxY())
                    .thenComparing(write -> write.intervention().action()));
        }
        for (TerraceCorridorNetwork.Link link : ordered) {
            ArrayList<RoadCorridorPlanner.Protection> protections =
                    new ArrayList<>(link.plan().protections());
            protections.sort(Comparator.comparingInt(RoadCorridorPlanner.Protection::x)
                    .thenComparingInt(RoadCorridorPlanner.Protection::z)
                    .thenComparingInt(RoadCorridorPlanner.Protection::minY)
                    .thenComparingInt(RoadCorridorPlanner.Protection::maxY)
                    .thenComparing(RoadCorridorPlanner.Protection::kind));
            for (RoadCorridorPlanner.Protection protection : protections) {
                complexity++;
                if (complexity > hardBudget) {
                    return null;
                }
                List<DiagnosticWrite> writes = writesByColumn.get(
                        new DiagnosticXz(protection.x(), protection.z()));
                if (writes == null) {
                    continue;
                }
                for (DiagnosticWrite write : writes) {
                    complexity++;
                    if (complexity > hardBudget) {
                        return null;
                    }
                    // A link writing inside its own protection is not counted as a conflict.
                    if (write.linkId().equals(link.id())) {
                        continue;
                    }
                    RoadCorridorPlanner.Intervention intervention = write.intervention();
                    // This is an inclusive overlap test on Y. For example, protection 10–12 and
                    // write 12–15 overlap at 12, but a write of 13–15 does not.
                    if (protection.minY() <= intervention.maxY()
                            && intervention.minY() <= protection.maxY()) {
                        return new DiagnosticProtectionConflict(
                                link.id(), write.linkId(), protection, intervention);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Checks that the S2–S5 stage outputs are all provisional and bound to one another by their
     * roots before they are used together.
     */
    private static BoundEvidence validateEvidence(
            TerracedCoarseLayoutSolver.Receipt layoutReceipt,
            ExactTerrainDerivationIntent intent,
            ExactTerraceTerrainSnapshotDerivation.Receipt snapshotReceipt,
            ExactTerracePadResolver.Receipt padReceipt
    ) {
        TerracedCityPlanningBasis planningBasis = Objects.requireNonNull(
                layoutReceipt.planningBasis(), "coarse-layout planning basis");

        // Every stage input must be provisional, must not be runtime eligible, and must not
        // authorize materialization.
        require(layoutReceipt.stage() == TerracedCoarseLayoutSolver.Stage.COARSE_LAYOUT_SELECTION
                        && layoutReceipt.status() == TerracedCoarseLayoutSolver.Status.PROVISIONAL_NON_AUTHORIZING
                        && !layoutReceipt.runtimeEligible()
                        && !layoutReceipt.authorizesMaterialization(),
                "Coarse-layout receipt is not provisional S2 evidence");
        require(intent.stage() == ExactTerrainDerivationIntent.Stage.EXACT_DERIVATION_INTENT
                        && !intent.runtimeEligible()
                        && !intent.authorizesMaterialization(),
                "Exact-terrain intent is not provisional S3 evidence");
        require(snapshotReceipt.status() == ExactTerrainPatch.Status.PROVISIONAL_NON_AUTHORIZING
                        && !snapshotReceipt.runtimeEligible()
                        && !snapshotReceipt.authorizesMaterialization(),
                "Exact snapshot receipt is not provisional S4 evidence");
        require(padReceipt.status() == ExactTerrainPatch.Status.PROVISIONAL_NON_AUTHORIZING
                        && !padReceipt.runtimeEligible()
                        && !padReceipt.authorizesMaterialization(),
                "Exact pad receipt is not provisional S5 evidence");
        require(!planningBasis.runtimeEligible() && !planningBasis.authorizesMaterialization(),
                "Planning basis unexpectedly authorizes runtime work");

        // This is an identity check, not equality: the intent must hold the very planning basis
        // object the layout receipt carries.
        require(intent.planningBasis() == planningBasis,
                "Exact-terrain intent does not retain the selected planning object");
        // Each receipt's root must match its own canonical root before any cross-stage roots are
        // compared.
        requireRootEquals(layoutReceipt.rootSha256(), layoutReceipt.canonicalRootSha256(), "coarse layout");
        requireRootEquals(intent.rootSha256(), intent.canonicalRootSha256(), "exact intent");
        requireRootEquals(snapshotReceipt.rootSha256(), snapshotReceipt.canonicalRootSha256(), "exact snapshot receipt");
        requireRootEquals(padReceipt.rootSha256(), padReceipt.canonicalRootSha256(), "exact pad receipt");
        // These pairs chain the layout, intent, snapshot and pad receipts to each other and to the
        // shared basis, catalog, source descriptor and read closure. A receipt from a different
        // chain fails at least one pair.
        requireRootEquals(layoutReceipt.rootSha256(), intent.coarseLayoutReceiptRootSha256(), "layout/intent");
        requireRootEquals(layoutReceipt.rootSha256(), padReceipt.coarseLayoutReceiptRootSha256(), "layout/pad resolution");
        requireRootEquals(intent.rootSha256(), snapshotReceipt.exactTerrainDerivationIntentRootSha256(), "intent/snapshot");
        requireRootEquals(intent.rootSha256(), padReceipt.exactTerrainDerivationIntentRootSha256(), "intent/pad resolution");
        requireRootEquals(snapshotReceipt.rootSha256(), padReceipt.exactTerraceSnapshotDerivationRootSha256(), "snapshot/pad resolution");
        requireRootEquals(planningBasis.rootSha256(), layoutReceipt.planningBasisRootSha256(), "basis/layout");
        requireRootEquals(planningBasis.rootSha256(), intent.planningBasisRootSha256(), "basis/intent");
        requireRootEquals(planningBasis.rootSha256(), snapshotReceipt.planningBasisRootSha256(), "basis/snapshot");
        requireRootEquals(planningBasis.rootSha256(), padReceipt.planningBasisRootSha256(), "basis/pad resolution");
        requireRootEquals(layoutReceipt.catalogDemandReceiptRootSha256(), intent.catalogDemandReceiptRootSha256(), "catalog/intent");
        requireRootEquals(layoutReceipt.catalogDemandReceiptRootSha256(), padReceipt.catalogDemandReceiptRootSha256(), "catalog/pad resolution");
        requireRootEquals(intent.exactSourceDescriptorRootSha256(), snapshotReceipt.exactSourceDescriptorRootSha256(), "source/snapshot");
        requireRootEquals(intent.exactSourceDescriptorRootSha256(), padReceipt.exactSourceDescriptorRootSha256(), "source/pad resolution");
        requireRootEquals(intent.readClosure().rootSha256(), snapshotReceipt.exactReadClosureRootSha256(), "read closure/snapshot");
        requireRootEquals(intent.readClosure().rootSha256(), padReceipt.exactReadClosureRootSha256(), "read closure/pad resolution");

        TerraceTerrainSnapshot snapshot = Objects.requireNonNull(
                snapshotReceipt.snapshot(), "exact terrace terrain snapshot");
        NaturalTerrainProfile naturalTerrain = Objects.requireNonNull(
                snapshot.naturalTerrain(), "exact natural terrain");
        requireRootEquals(snapshot.rootSha256(), snapshotReceipt.terraceTerrainSnapshotRootSha256(), "snapshot object/receipt");
        requireRootEquals(snapshot.rootSha256(), padReceipt.terraceTerrainSnapshotRootSha256(), "snapshot/pad resolution");
        requireRootEquals(naturalTerrain.canonicalDigest(), snapshotReceipt.naturalTerrainProfileRootSha256(), "terrain/snapshot");
        requireRootEquals(naturalTerrain.canonicalDigest(), padReceipt.naturalTerrainProfileRootSha256(), "terrain/pad resolution");
        // The receipt must equal the intent's zones exactly, with order and duplicates included.
        // The snapshot's boxes are compared only after dedup and sorting.
        require(snapshotReceipt.interventionIntent().equals(intent.interventionZones()),
                "Snapshot intervention objects differ from the exact intent");
        require(snapshot.interventionZones().equals(intent.interventionZones()
                        .stream()
                        .map(ExactTerraceTerrainSnapshotDerivation.InterventionZone::box)
                        .distinct()
                        .sorted()
                        .toList()),
                "Snapshot intervention boxes differ from the exact intent");
        requireRootEquals(planningBasis.terrainOptimizationPolicy().canonicalRootSha256(),
                padReceipt.terrainOptimizationPolicyRootSha256(), "optimization policy/pads");

        ExactTerrainPatch exactPatch = Objects.requireNonNull(
                snapshotReceipt.exactPatch(), "retained exact S4 patch");
        requireRootEquals(exactPatch.rootSha256(), snapshotReceipt.exactPatchRootSha256(), "exact patch/S4 receipt");
        // The retained S4 patch must be the source that the natural terrain profile names.
        requireRootEquals(exactPatch.rootSha256(), naturalTerrain.sourceRootSha256(), "exact patch/natural profile");

        // This is reached only after every check above passes.
        return new BoundEvidence(planningBasis, snapshot, naturalTerrain, exactPatch);
    }

    private record BoundEvidence(
            TerracedCityPlanningBasis basis,
            TerraceTerrainSnapshot snapshot,
            NaturalTerrainProfile terrain,
            ExactTerrainPatch exactPatch
    ) {
    }

}
