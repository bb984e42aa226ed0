package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class ExactTerracedFunctionalGeometryClosure {

    public enum CellDisposition {
        VERIFY, CLEAR, PLACE
    }

    public record CellColumn(int x, int z) implements Comparable<CellColumn> {
        public CellColumn {
            // The cast to long keeps Math.abs defined for Integer.MIN_VALUE, which would otherwise
            // stay negative and pass the check.
            require(Math.abs((long) x) <= 30_000_000L && Math.abs((long) z) <= 30_000_000L,
                    "Functional column lies outside world bounds");
        }

        @Override
        public int compareTo(CellColumn other) {
            // Ordering is by x, then z, which fixes the iteration order of the TreeMaps keyed by
            // column.
            int byX = Integer.compare(x, other.x);
            return byX != 0 ? byX : Integer.compare(z, other.z);
        }
    }

    private enum WorkKind {
        PAD, CORRIDOR, ACCESS, RETAINING_WALL, PUBLIC_SPACE
    }

    private record TargetColumn(String padId, String ownerId, int surfaceY,
                                ExactTerracePadResolver.ResolvedPad pad) { }

    private record AccessSupportCell(CellPosition position, CellDisposition disposition,
                                     List<String> finiteLayerEvidenceRootsSha256) {
        private AccessSupportCell {
            Objects.requireNonNull(position, "access support position");
            Objects.requireNonNull(disposition, "access support disposition");
            // Support must be placed or verified, never cleared.
            require(disposition != CellDisposition.CLEAR,
                    "Access support cannot be a clearance intent");
            List<String> finiteRoots = canonicalRoots(
                    finiteLayerEvidenceRootsSha256, "finite access-layer evidence", true);
            // Finite-layer evidence is allowed only on a PLACE cell. With no roots, VERIFY is
            // accepted too.
            require(finiteRoots.isEmpty() || disposition == CellDisposition.PLACE,
                    "Finite access-layer base is not a placed full block");
            // The stored list is the canonical form returned by canonicalRoots, not the argument
            // as passed.
            finiteLayerEvidenceRootsSha256 = finiteRoots;
        }
    }

    private record ConnectorEvidence(ExactAuthoredPublicAccessClosure.GeneratedConnector connector,
                                     String authoredRoot,
                                     ExactAuthoredPublicAccessClosure.EntranceAccess entranceAccess) { }

    private static final class GeometryBuilder {
        private final NavigableMap<String, ConnectorEvidence> connectorsById = new TreeMap<>();
        private final NavigableMap<CellPosition, TreeSet<String>> accessSurfacePadIds = new TreeMap<>();
        private final NavigableMap<CellPosition, TreeSet<String>> accessReplacementPadIds = new TreeMap<>();
        private final NavigableMap<AccessSupportKey, List<AccessSupportCell>> accessSupportPlans = new TreeMap<>();
        private final NavigableMap<String, List<CellPosition>> preparedAccessGuards = new TreeMap<>();
        private final Map<String, NavigableMap<CellPosition, Optional<CityBuildingMetadataAdapter.Direction>>> retainingAccessSurfaces = new TreeMap<>();
        private final Map<String, String> retainingAccessPlanRoots = new TreeMap<>();
        private final Map<String, String> retainingAccessSeamRoots = new TreeMap<>();
        private final Map<String, String> retainingAccessSeamPads = new TreeMap<>();
        private final Map<String, String> retainingAccessSeamConnectors = new TreeMap<>();
        private final Map<String, List<CellPosition>> retainingAccessSeamBanks = new TreeMap<>();
        private final Map<String, List<CellPosition>> retainingAccessSeamGuards = new TreeMap<>();
        private final Map<String, List<CellPosition>> retainingAccessSeamShapeClearances = new TreeMap<>();
        private final Map<String, NavigableMap<CellPosition, CellDisposition>> retainingAccessSeamClaims = new TreeMap<>();
        private final NavigableMap<CellPosition, NativePaddingClaim> nativePaddingClaims = new TreeMap<>();
        private final CellAccumulator cells;
        private final BoundEvidence bound;
        private final NavigableMap<CellColumn, TargetColumn> targetColumns = new TreeMap<>();

        /**
         * Builds the text for a retaining-wall failure between an inside and an outside column. It
         * lists, in order, the pad, the exclusions found in both columns, and each connector whose
         * surfaces or guards fall in them.
         */
        private String retainingWallAccessDiagnostic(TargetColumn target, CellColumn left,
                                                     CellColumn right, int outsideTop,
                                                     String accessContext) {
            StringBuilder value = new StringBuilder();
            value.append("owner_pad=").append(target.padId())
                    .append("; owner=").append(target.ownerId())
                    .append("; pad_kind=").append(target.pad().kind())
                    .append("; pad_root=").append(padRoot(target.pad()))
                    .append("; pad_top=").append(target.surfaceY())
                    .append("; inside=").append(left)
                    .append("; outside=").append(right)
                    .append("; outside_natural_top=").append(outsideTop);
            if (!accessContext.isEmpty()) {
                appendRetainingDiagnostic(value, "; seam_context=" + accessContext);
            }
            Set<CellColumn> columns = Set.of(left, right);
            for (CellColumn column : List.of(left, right)) {
                // The scan stops one cell above the outside natural top and never goes more than
                // 12 cells above the pad top or above 4095. For example, pad top 64 and outside
                // top 70 give topY 71, while outside top 90 gives 76.
                int topY = Math.min(4095, Math.min(outsideTop + 1, target.surfaceY() + 12));
                for (int y = target.surfaceY(); y <= topY; y++) {
                    CellPosition position = new CellPosition(column.x(), y, column.z());
                    StringBuilder cellValue = new StringBuilder();
                    // A cell is reported when it is an access surface or lies within two cells
                    // above one, so walking headroom over a surface also counts.
                    for (int clearance = 0; clearance <= 2; clearance++) {
                        // The query is counted before the lower-bound skip, so skipped lookups
                        // still count.
                        countCorridorEdgeQuery();
                        // The subtraction is done in long, and lookups below -4096 are skipped
                        // rather than building an out-of-range position.
                        if ((long) position.y() - clearance < -4_096) {
                            continue;
                        }
                        CellPosition clearedPosition = new CellPosition(
                                position.x(), Math.subtractExact(position.y(), clearance), position.z());
                        Set<String> padIds = accessSurfacePadIds.get(clearedPosition);
                        if (padIds != null) {
                            cellValue.append(" surface_or_headroom_from=")
                                    .append(clearedPosition)
                                    .append('/').append(padIds);
                        }
                    }
                    countCorridorEdgeQuery();
                    Set<String> replacementOwners = accessReplacementPadIds.get(position);
                    if (replacementOwners != null) {
                        cellValue.append(" replacement_owners=").append(replacementOwners);
                    }
                    countRetainingSeamWork(2);
                    ProtectedVolume nativeBox = nativeBoxAt(position);
                    NativePaddingClaim nativePadding = nativePaddingClaims.get(position);
                    if (nativeBox != null) {
                        cellValue.append(" native_box=").append(nativeBox.id())
                                .append('/').append(nativeBox.rootSha256());
                    }
                    if (nativePadding != null) {
                        cellValue.append(" native_padding=").append(nativePadding.padId())
                                .append('/').append(nativePadding.sourcePosition())
                                .append('/').append(nativePadding.sourceBlockState());
                    }
                    if (!cellValue.isEmpty()) {
                        appendRetainingDiagnostic(
                                value, "; exclusion_at=" + position + "{" + cellValue + "}");
                    }
                }
            }
            for (ConnectorEvidence evidence : connectorsById.values()) {
                countCorridorEdgeQuery();
                ExactAuthoredPublicAccessClosure.GeneratedConnector connector =
                        evidence.connector();
                Map<Integer, CityBuildingMetadataAdapter.Direction> stairFacings =
                        ExactAuthoredPublicAccessClosure.connectorStairFacings(
                                connector.centerline(), this::countRetainingSeamWork);
                Map<CellPosition, String> actualSurfaces = new TreeMap<>();
                Map<CellPosition, CityBuildingMetadataAdapter.Direction> nativeStairs =
                        new TreeMap<>();
                ExactAuthoredPublicAccessClosure.EntranceThroat throat =
                        evidence.entranceAccess() == null
                                ? null
                                : evidence.entranceAccess().entranceThroat();
                if (throat != null) {
                    for (int index = 1; index < throat.centerline().size(); index++) {
                        countCorridorEdgeQuery();
                        registerUpperStair(
                                throat.centerline().get(index - 1),
                                throat.centerline().get(index),
                                nativeStairs);
                    }
                    ExactAuthoredPublicAccessClosure.ConnectorStation start =
                            connector.centerline().getFirst();
                    CatalogPlacementTransform.WorldPosition end =
                            throat.centerline().getLast();
                    countCorridorEdgeQuery();
                    // A building-entrance throat must end at the height of the connector's first
                    // station, the flat START landing.
                    require(end.y() == start.worldPosition().y(),
                            "Retaining diagnostic throat does not meet its flat START landing");
                    for (CatalogPlacementTransform.WorldPosition point :
                            throat.centerline()) {
                        countCorridorEdgeQuery();
                        CellPosition cell = cell(point);
                        if (!columns.contains(new CellColumn(cell.x(), cell.z()))) {
                            continue;
                        }
                        // Throat cells use put and are recorded before bands and landings. Band
                        // and landing entries that land on the same cell are then appended with
                        // "+".
                        actualSurfaces.put(cell,
                                "NATIVE_THROAT/" + (nativeStairs.containsKey(cell)
                                        ? "STAIR_" + nativeStairs.get(cell)
                                        : "FULL"));
                    }
                }
                for (ExactAuthoredPublicAccessClosure.ConnectorBand band
                        : connector.widthBands()) {
                    for (CatalogPlacementTransform.WorldPosition point
                            : band.surfaceCells()) {
                        countCorridorEdgeQuery();
                        CellPosition cell = cell(point);
                        if (!columns.contains(
                                new CellColumn(cell.x(), cell.z()))) {
                            continue;
                        }
                        CityBuildingMetadataAdapter.Direction stairFacing =
                                stairFacings.get(band.stationIndex());
                        // Several bands or landings can cover one cell, so their labels are joined
                        // as old+added instead of replacing each other.
                        actualSurfaces.merge(cell, "BAND"
                                        + band.stationIndex() + "/"
                                        + (stairFacing == null
                                        ? "FULL" : "STAIR_" + stairFacing),
                                (old, added) -> old + "+" + added);
                    }
                }
                for (ExactAuthoredPublicAccessClosure.ConnectorLanding landing
                        : connector.landings()) {
                    for (CatalogPlacementTransform.WorldPosition point
                            : landing.surfaceCells()) {
                        countCorridorEdgeQuery();
                        CellPosition cell = cell(point);
                        if (columns.contains(
                                new CellColumn(cell.x(), cell.z()))) {
                            actualSurfaces.merge(cell,
                                    "LANDING_" + landing.kind() + "/FULL",
                                    (old, added) -> old + "+" + added);
                        }
                    }
                }
                List<CellPosition> guards = new ArrayList<>();
                for (CellPosition guard : preparedAccessGuards.getOrDefault(
                        connector.id(), List.of())) {
                    countCorridorEdgeQuery();
                    if (columns.contains(new CellColumn(guard.x(), guard.z()))) {
                        guards.add(guard);
                    }
                }
                // Connectors that touch neither diagnosed column are left out of the text.
                if (actualSurfaces.isEmpty() && guards.isEmpty()) {
                    continue;
                }
                appendRetainingDiagnostic(value,
                        "; selected_connector={id=" + connector.id()
                                + "; pad=" + connector.padId()
                                + "; own_target=" + connector.padId()
                                .equals(target.padId())
                                + "; connector_root=" + connector.rootSha256()
                                + "; authored_root=" + evidence.authoredRoot()
                                + "; port_root="
                                + connector.sidewalkPortRootSha256()
                                + "; source=" + (throat == null
                                ? "PUBLIC_SPACE"
                                : "BUILDING_ENTRANCE")
                                + (throat == null ? ""
                                : "; throat=" + throat.id()
                                        + "; throat_root=" + throat.rootSha256()
                                        + "; native_padding_root="
                                        + throat.projectedNativePaddingRootSha256())
                                + "; actual_surface_count="
                                + actualSurfaces.size()
                                + "; actual_guard_count=" + guards.size());
                // The first six surfaces are listed in position order, since actualSurfaces is a
                // TreeMap. This keeps one connector from filling the size limit.
                int index = 0;
                for (var actualSurface : actualSurfaces.entrySet()) {
                    if (index++ >= 6) {
                        break;
                    }
                    countCorridorEdgeQuery();
                    appendRetainingDiagnostic(value,
                            "; surface=" + actualSurface.getKey()
                                    + "/" + actualSurface.getValue()
                                    + "/owners=" + accessSurfacePadIds.get(actualSurface.getKey()));
                    appendRetainingDiagnosticSupport(value,
                            new AccessSupportKey(connector.padId(),
                                    actualSurface.getKey(), 0));
                }
                // At most four guards are listed. Each is reported with the cell directly below
                // it, whose support key has alreadyPlacedSupportCells set to 1.
                index = 0;
                for (CellPosition guard : guards) {
                    if (index++ >= 4) {
                        break;
                    }
                    countCorridorEdgeQuery();
                    CellPosition base = new CellPosition(
                            guard.x(), Math.subtractExact(guard.y(), 1), guard.z());
                    appendRetainingDiagnostic(value,
                            "; guard=" + guard + "; guard_base=" + base
                                    + "; base_owners="
                                    + accessReplacementPadIds.get(base));
                    appendRetainingDiagnosticSupport(value,
                            new AccessSupportKey(connector.padId(), base, 1));
                }
                // This closes the "{" opened in selected_connector, unless truncation has already
                // dropped it.
                appendRetainingDiagnostic(value, "}");
            }
            return value.toString();
        }

        private void appendRetainingDiagnosticSupport(StringBuilder value,
                                                      AccessSupportKey key) {
            List<AccessSupportCell> support = accessSupportPlans.get(key);
            // When no support plan exists for the key, this writes "=NONE" so the missing plan
            // shows in the text.
            if (support == null) {
                appendRetainingDiagnostic(value, "; key"
                        + key.alreadyPlacedSupportCells() + "=NONE");
                return;
            }
            appendRetainingDiagnostic(value, "; key"
                    + key.alreadyPlacedSupportCells()
                    + "_support_count=" + support.size() + "[");
            for (AccessSupportCell cell : support) {
                countCorridorEdgeQuery();
                appendRetainingDiagnostic(value,
                        positionText(cell.position())
                                + "/" + cell.disposition()
                                + "/finite_roots="
                                + cell.finiteLayerEvidenceRootsSha256() + ",");
            }
            appendRetainingDiagnostic(value, "]");
        }

        // Keeps the diagnostic within 16384 characters, truncating the piece that would overflow it.
        private static void appendRetainingDiagnostic(StringBuilder target, String text) {
            int remaining = 16_384 - target.length();
            if (remaining <= 0) {
                return;
            }
            if (text.length() <= remaining) {
                target.append(text);
                return;
            }
            // With 16 or fewer characters left, text that doesn't fit is dropped entirely.
            // Otherwise the text is cut at remaining minus 16 and followed by the 14-character
            // marker. For example, 100 characters left and a 200-character piece give 84
            // characters plus the marker, 98 in all.
            if (remaining > 16) {
                target.append(text, 0, remaining - 16).append("...[truncated]");
            }
        }

        private void emitRetainingAccessSeams() {
            // Every target id here must also have entries in the pad, connector, claims,
            // shape-clearance, bank and guard maps. A missing collection makes the loops below
            // throw NullPointerException.
            for (var entry : retainingAccessSeamRoots.entrySet()) {
                String targetId = entry.getKey();
                String targetPadId = retainingAccessSeamPads.get(targetId);
                String connectorId = retainingAccessSeamConnectors.get(targetId);
                // Each claim is first checked against the cell the connector actually planned. It
                // is then added again with the live role and disposition, under the target pad and
                // the seam and connector plan roots.
                for (var claim : retainingAccessSeamClaims.get(targetId).entrySet()) {
                    FunctionalCell live = requireRetainingAccessClaim(
                            connectorId, claim.getKey(), claim.getValue());
                    add(claim.getKey(), live.role(), live.disposition(), List.of(targetPadId),
                            List.of(entry.getValue(), retainingAccessPlanRoots.get(connectorId)),
                            WorkKind.RETAINING_WALL);
                }
                ExactTerracePadResolver.ResolvedPad targetPad = bound.padsById().get(targetPadId);
                // Shape clearances must be air that the target public pad already cleared. They
                // are re-added as CLEAR, owned by that pad's owner.
                for (CellPosition shapeClearance : retainingAccessSeamShapeClearances.get(targetId)) {
                    requireRetainingOwnPublicPadShapeClearance(targetPadId, shapeClearance);
                    add(shapeClearance, CellRole.CLEARANCE_AIR, CellDisposition.CLEAR,
                            List.of(targetPad.ownerId()),
                            List.of(entry.getValue(), padRoot(targetPad)),
                            WorkKind.RETAINING_WALL);
                }
                for (CellPosition bank : retainingAccessSeamBanks.get(targetId)) {
                    countCorridorEdgeQuery();
                    FunctionalCell existing = cells.preview(bank);
                    // A bank may overlap only nothing or a VERIFY cell, never a planned PLACE or
                    // CLEAR. It keeps an existing role, otherwise it becomes RETAINING_WALL.
                    require(existing == null || existing.disposition() == CellDisposition.VERIFY,
                            "Access retaining bank intersects a planned write; position=" + bank);
                    add(bank, existing == null ? CellRole.RETAINING_WALL : existing.role(),
                            CellDisposition.VERIFY, List.of(targetPadId),
                            List.of(entry.getValue(), bound.snapshotRoot(),
                                    bound.snapshotReceipt().exactPatch().rootSha256(),
                                    bound.padRoot()),
                            WorkKind.RETAINING_WALL);
                }
                // Guards are always placed, with the pad and snapshot roots as evidence.
                for (CellPosition guard : retainingAccessSeamGuards.get(targetId)) {
                    add(guard, CellRole.GUARD, CellDisposition.PLACE,
                            List.of(targetPadId), List.of(entry.getValue(), bound.padRoot(),
                                    bound.snapshotRoot()),
                            WorkKind.RETAINING_WALL);
                }
            }
        }

        private FunctionalCell requireRetainingAccessClaim(String connectorId,
                                                           CellPosition position,
                                                           CellDisposition disposition) {
            countCorridorEdgeQuery();
            // The connector id must have been registered; otherwise evidence is null and the next
            // line throws.
            ConnectorEvidence evidence = connectorsById.get(connectorId);
            ExactAuthoredPublicAccessClosure.GeneratedConnector connector = evidence.connector();
            String ownerPadId = connector.padId();
            FunctionalCell live = cells.preview(position);
            ExactTerracePadResolver.ResolvedPad ownerPad = bound.padsById().get(ownerPadId);
            TargetColumn position_target = targetColumns.get(
                    new CellColumn(position.x(), position.z()));
            // A VERIFY claim may also match a cell the pad itself PLACEs at its own surface
            // height. That cell must carry the pad's fill role (PUBLIC_SPACE_BASE for public-space
            // pads, PAD_FILL otherwise) and the owner pad's root. Without this, a connector
            // resting on its own pad's top fill would fail the disposition check below.
            boolean ownPadFullCarrier = live != null && disposition == CellDisposition.VERIFY
                    && live.disposition() == CellDisposition.PLACE
                    && position_target != null && position_target.padId().equals(ownerPadId)
                    && position.y() == position_target.surfaceY()
                    && live.roles().contains(position_target.pad() instanceof
                            ExactTerracePadResolver.ResolvedPublicSpacePad
                            ? CellRole.PUBLIC_SPACE_BASE : CellRole.PAD_FILL)
                    && live.sourceEvidenceRootsSha256().contains(padRoot(ownerPad));
            // The live cell must have been written by this connector. Its owners are limited to
            // the connector's pad id and that pad's owner, and its roots must include both the
            // connector root and the authored root.
            require(live != null
                            && (live.disposition() == disposition || ownPadFullCarrier)
                            && live.ownerIds().contains(ownerPadId)
                            && live.ownerIds().stream().allMatch(owner -> owner
                            .equals(ownerPadId) || owner.equals(ownerPad.ownerId()))
                            && live.sourceEvidenceRootsSha256().contains(connector.rootSha256())
                            && live.sourceEvidenceRootsSha256().contains(evidence.authoredRoot()),
                    "Access retaining contact differs from actual emitted S7 construction; position="
                            + position);
            NavigableMap<CellPosition, Optional<
                    CityBuildingMetadataAdapter.Direction>> surfaces =
                    retainingAccessSurfaces.get(connectorId);
            var surface = surfaces.get(position);
            if (surface != null) {
                // A surface entry with a facing must be a stair cell, and one without a facing
                // must not be. Flat entries also need a landing or connector surface role.
                require(live.roles().contains(CellRole.STAIR_SURFACE) == surface.isPresent()
                                && (surface.isPresent()
                                || live.roles().contains(CellRole.LANDING_SURFACE)
                                || live.roles().contains(CellRole.CONNECTOR_SURFACE)),
                        "Access retaining contact lost its actual walking shape; position=" + position);
            } else if (disposition == CellDisposition.CLEAR) {
                require(live.roles().contains(CellRole.CLEARANCE_AIR),
                        "Access retaining contact lost actual walking headroom; position=" + position);
            } else {
                require(live.roles().contains(CellRole.CONNECTOR_SUPPORT),
                        "Access retaining contact lost its actual full support; position=" + position);
                // VERIFY support above the pad top is allowed only one cell above it. The original
                // top cell below must still be a non-clear own-pad carrier whose roles are limited
                // to fill, base, support and surface roles. For example, with surfaceY 64, support
                // at y 65 checks the cell at y 64, and support at y 66 fails.
                if (disposition == CellDisposition.VERIFY && position_target != null
                        && position.y() > position_target.surfaceY()) {
                    CellPosition originalBase = new CellPosition(
                            position.x(), position_target.surfaceY(), position.z());
                    countCorridorEdgeQuery();
                    FunctionalCell base = cells.preview(originalBase);
                    // The +1L widens the sum to long, so surfaceY at Integer.MAX_VALUE cannot
                    // wrap.
                    require(position.y() == position_target.surfaceY() + 1L
                                    && base != null && base.disposition() != CellDisposition.CLEAR
                                    && base.roles().contains(position_target.pad() instanceof
                                    ExactTerracePadResolver.ResolvedPublicSpacePad
                                    ? CellRole.PUBLIC_SPACE_BASE : CellRole.PAD_FILL)
                                    && base.roles().stream().allMatch(role -> role
                                    == CellRole.PUBLIC_SPACE_BASE
                                    || role == CellRole.PAD_FILL
                                    || role == CellRole.CONNECTOR_SUPPORT
                                    || role == CellRole.CONNECTOR_SURFACE
                                    || role == CellRole.LANDING_SURFACE)
                                    && base.ownerIds().contains(ownerPad.ownerId())
                                    && base.ownerIds().stream().allMatch(owner -> owner
                                    .equals(ownerPadId) || owner.equals(ownerPad.ownerId()))
                                    && base.sourceEvidenceRootsSha256().contains(padRoot(ownerPad)),
                            "Retaining access original base lost its actual full own-pad carrier; position="
                                    + originalBase);
                }
            }
            return live;
        }

        private FunctionalCell requireRetainingOwnPublicPadShapeClearance(String targetPadId,
                                                                          CellPosition position) {
            countCorridorEdgeQuery();
            TargetColumn column = targetColumns.get(new CellColumn(position.x(), position.z()));
            // The column must belong to exactly this pad, and the pad must be a public-space pad.
            require(column != null && column.padId().equals(targetPadId)
                            && column.pad() instanceof ExactTerracePadResolver.ResolvedPublicSpacePad,
                    "Retaining stair shape clearance escaped its exact public pad; position=" + position);
            FunctionalCell live = cells.preview(position);
            // The live cell must already be CLEAR air owned by the column's owner and must carry
            // the pad root.
            require(live != null && live.disposition() == CellDisposition.CLEAR
                            && live.roles().contains(CellRole.CLEARANCE_AIR)
                            && live.ownerIds().contains(column.ownerId())
                            && live.sourceEvidenceRootsSha256().contains(padRoot(column.pad())),
                    "Retaining stair shape clearance differs from final own-pad air; position="
                            + position);
            return live;
        }

    }

}
