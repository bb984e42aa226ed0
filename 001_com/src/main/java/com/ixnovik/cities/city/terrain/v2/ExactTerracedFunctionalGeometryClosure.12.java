package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.engineering.LocalRoadEngineeringGeometry;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * Exact functional decision per occupied body cell, built from the bound terrain snapshot and the
 * corridor, engineering and terrace evidence.
 */
public final class ExactTerracedFunctionalGeometryClosure {

    /** What the final geometry expects at one body cell. */
    public enum CellDisposition {
        /** Existing material that is only checked. */
        VERIFY,
        /** Cell that must end up as air. */
        CLEAR,
        /** Cell that receives placed material. */
        PLACE
    }

    /** One XZ column inside world bounds, ordered by x then z. */
    public record CellColumn(int x, int z) implements Comparable<CellColumn> {
        /** Rejects columns outside the world bounds. */
        public CellColumn {
            // Widening to long before Math.abs matters: Math.abs(Integer.MIN_VALUE) stays negative
            // as an int and would pass the bound check. Both axes must lie within ±30,000,000
            // inclusive.
            ExactTerracedFunctionalGeometryClosure.require(Math.abs((long) x) <= 30_000_000L
                    && Math.abs((long) z) <= 30_000_000L, "Functional column lies outside world bounds");
        }

        @Override
        public int compareTo(CellColumn other) {
            // Orders by x then z. This gives TreeMap keys a deterministic iteration order.
            int result = Integer.compare(x, other.x);
            return result == 0 ? Integer.compare(z, other.z) : result;
        }
    }

    /**
     * Holds the bound evidence, the cells built so far and the surface profiles keyed by position,
     * all of which the checks below read.
     */
    private static final class GeometryBuilder {
        private final BoundEvidence bound;
        private final CellAccumulator cells;
        private final NavigableMap<CellPosition, CorridorSurfaceProfile>
                corridorSurfaceProfiles = new TreeMap<>();

        /**
         * Checks every shared bridge support and terminal against its bridge and provider links, the
         * common node, the natural bearing and the provider cells already built.
         */
        private void requireSharedEndpointTerminals(
                Collection<RoadCorridorPlanner.SharedEndpointTerminal> terminals,
                Map<String, TerraceCorridorNetwork.Link> links,
                Map<String, LocalRoadEngineeringGeometry.Result> engineering,
                Map<CellPosition, TerraceCorridorNetwork.OwnedSurface> surfaces,
                Map<CellPosition, List<TerraceCorridorNetwork.OwnedIntervention>> interventions) {
            // Nodes are indexed by id. If ids repeat, the later node replaces the earlier one.
            Map<String, TerraceCorridorNetwork.Node> nodes = new TreeMap<>();
            bound.roads().network().nodes().forEach(node -> nodes.put(node.id(), node));
            for (TerraceCorridorNetwork.Link link : links.values()) {
                RoadCorridorPlanner.SharedEndpointConstruction construction = link.validatedPlan()
                        .sharedEndpointConstruction();
                for (RoadCorridorPlanner.SharedEndpointSupport support : construction.supports()) {
                    countCorridorEdgeQuery();
                    TerraceCorridorNetwork.Link provider = links.get(support.providerLinkId());
                    TerraceCorridorNetwork.Node node = nodes.get(support.sharedNodeId());
                    RoadCorridorPlanner.ValidatedPlan originalBridge = construction.originalBridge();
                    // The bridge link and a distinct provider link must both end at the shared
                    // node. The provider must be an ordinary contour or switchback plan with no
                    // shared construction of its own. Both must be bound to this snapshot root,
                    // and all recorded original plan roots must still match.
                    ExactTerracedFunctionalGeometryClosure.require(provider != null && node != null
                            && originalBridge != null
                            && link.id().equals(support.bridgeLinkId()) && !provider.id().equals(link.id())
                            && node.position().equals(support.sharedEndpoint())
                            && (link.from().equals(node.id()) || link.to().equals(node.id()))
                            && (provider.from().equals(node.id()) || provider.to().equals(node.id()))
                            && !provider.validatedPlan().sharedEndpointConstruction().active()
                            && (provider.plan().variant() == RoadCorridorPlanner.Variant.CONTOUR
                            || provider.plan().variant() == RoadCorridorPlanner.Variant.SWITCHBACK)
                            && link.terrainRootSha256().equals(bound.snapshotRoot())
                            && provider.terrainRootSha256().equals(bound.snapshotRoot())
                            && originalBridge.geometryRootSha256()
                            .equals(support.originalBridge().geometryRootSha256())
                            && originalBridge.validationRootSha256()
                            .equals(support.originalBridge().validationRootSha256())
                            && provider.validatedPlan().geometryRootSha256()
                            .equals(support.provider().geometryRootSha256())
                            && provider.validatedPlan().validationRootSha256()
                            .equals(support.provider().validationRootSha256()),
                            "Shared bridge support lacks its original plans and actual common endpoint");
                    RoadCorridorPlanner.Surface surface = support.surface();
                    CellPosition position = new CellPosition(surface.x(), surface.bodyY(), surface.z());
                    TerraceCorridorNetwork.OwnedSurface owned = surfaces.get(position);
                    CorridorSurfaceProfile profile = corridorSurfaceProfiles.get(position);
                    // The support must be the full landing both links own. Its surface profile
                    // must already exist, so profiles have to be built before this check runs. The
                    // original bridge abutment must no longer be among the bridge link's
                    // interventions.
                    ExactTerracedFunctionalGeometryClosure.require(!surface.isLowerSlab() && owned != null
                            && profile != null && owned.surface().equals(surface)
                            && owned.sourceLinkIds().containsAll(List.of(link.id(), provider.id()))
                            && profile.position().equals(position) && profile.topHalfY() == surface.topHalfY()
                            && !link.plan().interventions().contains(support.originalAbutment()),
                            "Shared bridge support is not the actual common full landing");
                    RoadCorridorPlanner.Protection bearing = support.providerBearing();
                    ExactTerracedFunctionalGeometryClosure.require(requireDryKnown(new CellPosition(bearing.x(),
                            bearing.maxY(), bearing.z()), false) == RoadCorridorPlanner.Cell.BEARING,
                            "Shared bridge support lost its original natural bearing");
                    RoadCorridorPlanner.Intervention fill = support.providerFill();
                    // The range is inclusive. A fill with minY greater than maxY checks no cells.
                    for (int y = fill.minY(); y <= fill.maxY(); y++) {
                        countCorridorEdgeQuery();
                        CellPosition fillPosition = new CellPosition(fill.x(), y, fill.z());
                        // Only an owned intervention equal to the provider's recorded fill and
                        // listing the provider as a source qualifies. The first match is used, and
                        // a missing one fails with IllegalArgumentException.
                        TerraceCorridorNetwork.OwnedIntervention ownedFill = interventions
                                .getOrDefault(fillPosition, List.of()).stream()
                                .filter(candidate -> candidate.sourceLinkIds().contains(provider.id())
                                        && candidate.intervention().equals(fill)).findFirst()
                                .orElseThrow(() -> new IllegalArgumentException(
                                        "Shared bridge support has no provider fill"));
                        FunctionalCell cell = cells.preview(fillPosition);
                        // The engineering map must hold an entry for the owning link, because its
                        // root is required on the built cell.
                        ExactTerracedFunctionalGeometryClosure.require(cell != null
                                && cell.disposition() == CellDisposition.PLACE
                                && cell.roles().equals(List.of(CellRole.ROAD_SUPPORT))
                                && cell.ownerIds().containsAll(ownedFill.sourceLinkIds())
                                && cell.sourceEvidenceRootsSha256().contains(ownedFill.rootSha256())
                                && cell.sourceEvidenceRootsSha256()
                                .contains(engineering.get(ownedFill.ownerLinkId()).rootSha256()),
                                "Shared bridge support lacks its actual single built provider interval");
                    }
                }
            }
            for (RoadCorridorPlanner.SharedEndpointTerminal terminal : terminals) {
                countCorridorEdgeQuery();
                RoadCorridorPlanner.BridgeEdgeColumn edge = terminal.edge();
                CellPosition position = new CellPosition(edge.x(), edge.bodyY(), edge.z());
                RoadCorridorPlanner.Protection bearing = terminal.providerBearing();
                CellPosition bearingPosition = new CellPosition(bearing.x(), bearing.maxY(), bearing.z());
                ExactTerracedFunctionalGeometryClosure.requireSharedEndpointTerminal(terminal,
                        links.get(terminal.bridgeLinkId()), links.get(terminal.providerLinkId()),
                        nodes.get(terminal.sharedNodeId()), surfaces.get(position),
                        corridorSurfaceProfiles.get(position), requireDryKnown(bearingPosition, false),
                        bound.snapshotRoot());
                // A copy is taken so the terminal's own support list is not extended. The writes
                // are checked in order: supports, then the surface write, then the clearance.
                List<RoadCorridorPlanner.Intervention> providerWrites = new ArrayList<>(terminal.providerSupport());
                providerWrites.add(terminal.providerSurfaceWrite());
                providerWrites.add(terminal.providerClearance());
                for (RoadCorridorPlanner.Intervention write : providerWrites) {
                    for (int y = write.minY(); y <= write.maxY(); y++) {
                        countCorridorEdgeQuery();
                        CellPosition writePosition = new CellPosition(write.x(), y, write.z());
                        TerraceCorridorNetwork.OwnedIntervention ownedWrite = interventions
                                .getOrDefault(writePosition, List.of()).stream()
                                .filter(candidate -> candidate.sourceLinkIds()
                                        .contains(terminal.providerLinkId())
                                        && candidate.intervention().equals(write)).findFirst()
                                .orElseThrow(() -> new IllegalArgumentException(
                                        "Shared bridge terminal lacks its original provider intervention"));
                        FunctionalCell cell = cells.preview(writePosition);
                        // Only CLEARANCE writes must end as air. Every other provider action must
                        // end as placed material.
                        CellDisposition disposition = write.action() == RoadCorridorPlanner.Action.CLEARANCE
                                ? CellDisposition.CLEAR : CellDisposition.PLACE;
                        ExactTerracedFunctionalGeometryClosure.require(cell != null
                                && cell.disposition() == disposition
                                && cell.ownerIds().containsAll(ownedWrite.sourceLinkIds())
                                && cell.sourceEvidenceRootsSha256().contains(ownedWrite.rootSha256())
                                && cell.sourceEvidenceRootsSha256()
                                .contains(engineering.get(ownedWrite.ownerLinkId()).rootSha256()),
                                "Shared bridge terminal lost canonical provider cells, ownership or roots");
                        // Any action other than fill, surface or clearance fails the role check
                        // through the default branch.
                        boolean rolesMatch = switch (write.action()) {
                            case FILL -> cell.roles().equals(List.of(CellRole.ROAD_SUPPORT));
                            case SURFACE -> cell.roles().size() == 1
                                    && (cell.roles().contains(CellRole.ROAD_SURFACE)
                                    || cell.roles().contains(CellRole.SIDEWALK_SURFACE));
                            case CLEARANCE -> cell.roles().equals(List.of(CellRole.CLEARANCE_AIR));
                            default -> false;
                        };
                        ExactTerracedFunctionalGeometryClosure.require(rolesMatch,
                                "Shared bridge terminal changes its provider's functional road roles");
                    }
                }
            }
        }

        /**
         * Checks every shared bridge patch column, its transferred protections and the provider writes
         * it relies on, within a hard column budget.
         */
        private void requireSharedEndpointPatches(
                Collection<RoadCorridorPlanner.SharedEndpointPatch> patches,
                Map<String, TerraceCorridorNetwork.Link> links,
                Map<String, LocalRoadEngineeringGeometry.Result> engineering,
                Map<CellPosition, TerraceCorridorNetwork.OwnedSurface> surfaces,
                Map<CellPosition, List<TerraceCorridorNetwork.OwnedIntervention>> interventions) {
            // Empty input returns before the node index is built.
            if (patches.isEmpty()) {
                return;
            }
            Map<String, TerraceCorridorNetwork.Node> nodes = new TreeMap<>();
            bound.roads().network().nodes().forEach(node -> nodes.put(node.id(), node));
            // Built lazily: only needed once a column transfers protections.
            Map<CellColumn, List<RoadCorridorPlanner.Protection>> protectionsByColumn = null;
            // The budget is shared across all patches, so it is a long. The count is bumped before
            // comparison, so column 4,000,001 is the first to fail.
            long columnCount = 0L;
            for (RoadCorridorPlanner.SharedEndpointPatch patch : patches) {
                countCorridorEdgeQuery();
                ExactTerracedFunctionalGeometryClosure.requireSharedEndpointPatch(patch,
                        links.get(patch.bridgeLinkId()), links.get(patch.providerLinkId()),
                        nodes.get(patch.sharedNodeId()), bound.snapshotRoot());
                for (RoadCorridorPlanner.SharedEndpointPatchColumn column : patch.columns()) {
                    countCorridorEdgeQuery();
                    ExactTerracedFunctionalGeometryClosure.require((columnCount += 1L) <= 4_000_000L,
                            "S8 shared bridge patch columns exceed their hard budget");
                    RoadCorridorPlanner.Surface surface = column.providerSurface();
                    CellPosition position = new CellPosition(surface.x(), surface.bodyY(), surface.z());
                    RoadCorridorPlanner.Protection bearing = column.providerBearing();
                    ExactTerracedFunctionalGeometryClosure.requireSharedEndpointPatchColumn(column,
                            patch.bridgeLinkId(), patch.providerLinkId(), surfaces.get(position),
                            corridorSurfaceProfiles.get(position),
                            requireDryKnown(new CellPosition(bearing.x(), bearing.maxY(), bearing.z()), false));
                    if (!column.transferredProtections().isEmpty()) {
                        // The index holds every protection of every link, keyed by column, and is
                        // built at most once per call.
                        if (protectionsByColumn == null) {
                            protectionsByColumn = new TreeMap<>();
                            for (TerraceCorridorNetwork.Link link : links.values()) {
                                countCorridorEdgeQuery();
                                for (RoadCorridorPlanner.Protection protection : link.plan().protections()) {
                                    countCorridorEdgeQuery();
                                    protectionsByColumn.computeIfAbsent(
                                            new CellColumn(protection.x(), protection.z()),
                                            ignored -> new ArrayList<>()).add(protection);
                                }
                            }
                        }
                        for (RoadCorridorPlanner.Protection transferred : column.transferredProtections()) {
                            for (int y = transferred.minY(); y <= transferred.maxY(); y++) {
                                countCorridorEdgeQuery();
                                CellPosition protectedPosition = new CellPosition(transferred.x(), y,
                                        transferred.z());
                                List<RoadCorridorPlanner.Protection> candidates = protectionsByColumn.getOrDefault(
                                        new CellColumn(protectedPosition.x(), protectedPosition.z()), List.of());
                                // This loop only counts one query per candidate, so counted work
                                // scales with the candidates inspected.
                                for (RoadCorridorPlanner.Protection ignored : candidates) {
                                    countCorridorEdgeQuery();
                                }
                                ExactTerracedFunctionalGeometryClosure.requireSharedEndpointProtectionTransfer(
                                        column, transferred, protectedPosition,
                                        requireDryKnown(protectedPosition, false), candidates);
                            }
                        }
                    }
                    // Fill, surface write and clearance are checked in that order. List.of rejects
                    // a null write with NullPointerException.
                    for (RoadCorridorPlanner.Intervention write : List.of(column.providerFill(),
                            column.providerSurfaceWrite(), column.providerClearance())) {
                        for (int y = write.minY(); y <= write.maxY(); y++) {
                            countCorridorEdgeQuery();
                            CellPosition writePosition = new CellPosition(write.x(), y, write.z());
                            TerraceCorridorNetwork.OwnedIntervention ownedWrite = interventions
                                    .getOrDefault(writePosition, List.of()).stream()
                                    .filter(candidate -> candidate.sourceLinkIds()
                                            .contains(patch.providerLinkId())
                                            && candidate.intervention().equals(write)).findFirst()
                                    .orElseThrow(() -> new IllegalArgumentException(
                                            "Shared bridge patch lacks its actual provider intervention"));
                            // Unlike the terminal path, a missing engineering owner here fails
                            // with this message.
                            LocalRoadEngineeringGeometry.Result owner = engineering.get(ownedWrite.ownerLinkId());
                            ExactTerracedFunctionalGeometryClosure.require(owner != null,
                                    "Shared bridge patch has no canonical provider engineering owner");
                            ExactTerracedFunctionalGeometryClosure.requireSharedEndpointProviderWrite(write,
                                    patch.bridgeLinkId(), patch.providerLinkId(), ownedWrite,
                                    cells.preview(writePosition), owner.rootSha256());
                        }
                    }
                }
            }
        }

        /**
         * Walks each surface or open-cut road column down through its subbase and records where the
         * finite road layer rests on air, or proves that it rests on bearing ground or an abutment.
         */
        private void deriveFiniteRoadLayerBases(Map<CellPosition, EnumSet<RoadCorridorPlanner.Action>> actions,
                Map<CellPosition, List<TerraceCorridorNetwork.OwnedIntervention>> interventions,
                Map<CellPosition, TerraceCorridorNetwork.OwnedSurface> surfaces,
                Map<String, TerraceCorridorNetwork.Link> links) {
            // With fill limits disabled, no finite layer bases are derived at all.
            if (!bound.roadLimits().fillLimits().enabled()) {
                return;
            }
            int foundationDepth = bound.roadLimits().foundationDepth();
            // Only a two- or three-block subbase is accepted.
            ExactTerracedFunctionalGeometryClosure.require(foundationDepth >= 2 && foundationDepth <= 3,
                    "Finite road layer requires the bound two/three-block subbase policy");
            for (Map.Entry<CellPosition, TerraceCorridorNetwork.OwnedSurface> entry : surfaces.entrySet()) {
                countCorridorEdgeQuery();
                CellPosition key = entry.getKey();
                TerraceCorridorNetwork.OwnedSurface owned = entry.getValue();
                RoadCorridorPlanner.Surface surface = owned.surface();
                // Only at-surface and open-cut columns carry a finite road layer; other segments
                // are skipped.
                if (surface.segment() != RoadCorridorPlanner.Segment.SURFACE
                        && surface.segment() != RoadCorridorPlanner.Segment.OPEN_CUT) {
                    continue;
                }
                boolean surfaceAction = singleAction(actions, key, RoadCorridorPlanner.Action.SURFACE);
                boolean localDeck = singleAction(actions, key, RoadCorridorPlanner.Action.LOCAL_DECK);
                // Exactly one of SURFACE or LOCAL_DECK must hold; both or neither fails.
                ExactTerracedFunctionalGeometryClosure.require(surfaceAction != localDeck,
                        "Finite road layer lacks one exact S6 surface action");
                CorridorSurfaceProfile profile = corridorSurfaceProfiles.get(key);
                ExactTerracedFunctionalGeometryClosure.require(profile != null
                        && profile.topHalfY() == surface.topHalfY(),
                        "Finite road layer differs from its physical S6 surface");
                FunctionalCell cell = cells.preview(key);
                ExactTerracedFunctionalGeometryClosure.require(cell != null
                        && cell.disposition() == CellDisposition.PLACE && cell.roles().size() == 1
                        && cell.roles().stream()
                        .allMatch(role -> role == CellRole.ROAD_SURFACE || role == CellRole.SIDEWALK_SURFACE),
                        "Finite road layer surface has non-road semantics");
                RoadCorridorPlanner.Column column = bound.snapshot().column(surface.x(), surface.z());
                // Unknown terrain is rejected before any cell of the column is read.
                ExactTerracedFunctionalGeometryClosure.require(column.feature() != RoadCorridorPlanner.Feature.UNKNOWN,
                        "Finite road layer has unknown S4 terrain");
                if (localDeck) {
                    // A local deck must be a full cell over real fluid, with enough dry gap
                    // between the fluid top and the body. Example: bodyY 70 and fluidTopY 64 give
                    // 70 - 64 - 1 = 5 open cells (65..69), which must reach the bound minimum
                    // clearance.
                    ExactTerracedFunctionalGeometryClosure.require(!surface.isLowerSlab()
                            && column.fluidTopY() != Integer.MIN_VALUE && column.fluidTopY() < surface.bodyY()
                            && surface.bodyY() - column.fluidTopY() - 1
                            >= RoadCorridorPlanner.minimumLocalDeckClearance(bound.roadLimits()),
                            "Local deck differs from its proven full-cell wet geometry");
                    // Every retained cell between ground and deck must match the snapshot exactly:
                    // fluid up to fluidTopY, air above it. In the example, cells up to 64 are
                    // FLUID and 65..69 are AIR.
                    for (int y = column.groundY() + 1; y < surface.bodyY(); y++) {
                        countCorridorEdgeQuery();
                        RoadCorridorPlanner.Cell expected = y <= column.fluidTopY() ? RoadCorridorPlanner.Cell.FLUID
                                : RoadCorridorPlanner.Cell.AIR;
                        ExactTerracedFunctionalGeometryClosure.require(bound.snapshot()
                                .cell(surface.x(), y, surface.z()) == expected,
                                "Local deck retained column differs from exact S4 terrain");
                    }
                    requireExactLocalDeckEvidence(surface, owned, links, column);
                    // Math.subtractExact throws on int underflow instead of wrapping. Example:
                    // bodyY 70 with depth 3 forbids subbase writes at 67..69.
                    requireNoBuriedSubbaseWrites(actions, key, Math.subtractExact(surface.bodyY(), foundationDepth),
                            surface.bodyY() - 1);
                    addFiniteRoadLayerBase(key, cell, owned, links);
                    continue;
                }
                // Every wet column must have gone through the local deck branch above.
                ExactTerracedFunctionalGeometryClosure.require(column.fluidTopY() == Integer.MIN_VALUE,
                        "Finite road layer has wet S4 terrain without a typed local deck");
                // At-grade case: a full cell whose own body position is natural bearing ground,
                // with the column ground at or above it. No subbase may be written under it.
                if (!surface.isLowerSlab() && column.groundY() >= surface.bodyY() && bound.snapshot()
                        .cell(surface.x(), surface.bodyY(), surface.z()) == RoadCorridorPlanner.Cell.BEARING) {
                    requireNoBuriedSubbaseWrites(actions, key, Math.subtractExact(surface.bodyY(), foundationDepth),
                            surface.bodyY() - 1);
                    countCorridorEdgeQuery();
                    RoadCorridorPlanner.Cell below = bound.snapshot()
                            .cell(surface.x(), surface.bodyY() - 1, surface.z());
                    // Air directly under an at-grade bearing roof makes the surface cell itself
                    // the finite layer base. Bearing there needs no recorded base, and anything
                    // else fails.
                    if (below == RoadCorridorPlanner.Cell.AIR) {
                        addFiniteRoadLayerBase(key, cell, owned, links);
                        continue;
                    }
                    ExactTerracedFunctionalGeometryClosure.require(below == RoadCorridorPlanner.Cell.BEARING,
                            "At-grade finite road roof has unsuitable direct substrate");
                    continue;
                }
                // A lower slab starts the walk one cell below its body, so the body level is never
                // tested for it. Example: bodyY 70 and depth 2 walk 70..68 for a full cell and
                // 69..68 for a lower slab.
                int topY = surface.bodyY() - (surface.isLowerSlab() ? 1 : 0);
                int lowestY = Math.subtractExact(surface.bodyY(), foundationDepth);
                boolean supported = false;
                for (int y = topY; y >= lowestY; y--) {
                    countCorridorEdgeQuery();
                    CellPosition position = new CellPosition(surface.x(), y, surface.z());
                    // At body level only a full-cell SURFACE write counts as layer material. Below
                    // it, only a subbase write counts, and either must be a PLACE cell with
                    // exactly the matching road roles.
                    if (y == surface.bodyY()
                            ? !surface.isLowerSlab()
                            && singleAction(actions, position, RoadCorridorPlanner.Action.SURFACE)
                            : isSubbaseWrite(actions, position)) {
                        FunctionalCell written = cells.preview(position);
                        boolean topLayer = y == surface.bodyY();
                        ExactTerracedFunctionalGeometryClosure.require(written != null
                                && written.disposition() == CellDisposition.PLACE && (topLayer
                                ? written.roles().stream()
                                .allMatch(role -> role == CellRole.ROAD_SURFACE || role == CellRole.SIDEWALK_SURFACE)
                                : written.roles().equals(List.of(CellRole.ROAD_SUPPORT))),
                                "Finite road layer contains a non-full or shared write");
                        continue;
                    }
                    // An abutment is accepted only directly under the body. It ends the walk as
                    // fully supported, so no base is recorded.
                    if (y == surface.bodyY() - 1
                            && singleAction(actions, position, RoadCorridorPlanner.Action.ABUTMENT)) {
                        requireExactOwnedAbutmentSupport(surface, owned, column, actions, interventions, links);
                        supported = true;
                        break;
                    }
                    RoadCorridorPlanner.Cell natural = bound.snapshot()
                            .cell(position.x(), position.y(), position.z());
                    // Any cell in the walk that is neither written nor natural bearing is an
                    // internal gap. The message carries the full column state for diagnosis.
                    if (natural != RoadCorridorPlanner.Cell.BEARING) {
                        ExactTerracedFunctionalGeometryClosure.require(false,
                                "Finite road layer has an internal gap or unsuitable S4 cell; position="
                                + position + "; natural=" + natural + "; actions="
                                + String.valueOf(actions.get(position)) + "; planned_cell="
                                + cells.preview(position) + "; surface=" + surface + "; ground_y="
                                + column.groundY() + "; fluid_top_y=" + column.fluidTopY()
                                + "; foundation_depth=" + foundationDepth);
                        continue;
                    }
                    // Once natural bearing is reached, nothing below it down to lowestY may be a
                    // subbase write.
                    requireNoBuriedSubbaseWrites(actions, key, lowestY, y - 1);
                    supported = true;
                    break;
                }
                if (supported) {
                    continue;
                }
                // Reaching here means every cell from topY to lowestY was written. The lowest cell
                // must itself be a single-role ROAD_SUPPORT subbase write.
                CellPosition base = new CellPosition(surface.x(), lowestY, surface.z());
                FunctionalCell baseCell = cells.preview(base);
                ExactTerracedFunctionalGeometryClosure.require(baseCell != null
                        && baseCell.disposition() == CellDisposition.PLACE
                        && baseCell.roles().equals(List.of(CellRole.ROAD_SUPPORT)) && isSubbaseWrite(actions, base),
                        "Finite road layer has no exact lowest full subbase write");
                countCorridorEdgeQuery();
                // The substrate is read one below the lowest subbase, e.g. y 67 for bodyY 70 and
                // depth 3. Air makes that subbase the recorded base; bearing needs none; anything
                // else fails.
                RoadCorridorPlanner.Cell substrate = bound.snapshot().cell(base.x(), base.y() - 1, base.z());
                if (substrate == RoadCorridorPlanner.Cell.AIR) {
                    addFiniteRoadLayerBase(base, baseCell, owned, links);
                    continue;
                }
                ExactTerracedFunctionalGeometryClosure.require(substrate == RoadCorridorPlanner.Cell.BEARING,
                        "Finite road layer base has unsuitable S4 substrate");
            }
        }
    }
}
