/*
 * Turns a selected coarse city layout receipt into a plan of exact-terrain reads, without granting
 * any runtime or materialization authority. The constructor first checks that the layout, planning
 * basis, catalog demand, coarse survey and exact source all agree on identity and authorize
 * nothing. It then projects a fixed 3 + 6 + 3 public city-exit runway as one extra candidate zone
 * and rebuilds the expected zones from the layout to compare against. Finally it collects every
 * column under those zones, their cardinal feature neighbours and any material reads, marks each
 * column write-candidate or read-only, and requests each at full source height. Every step is
 * bounded by column, cell, chunk and reference-work budgets, and the finished state is hashed into
 * rootSha256.
 */
package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.materialization.ActiveBlockRegistrySnapshot;
import com.ixnovik.cities.city.materialization.TerracedCoreReadDemand;
import com.ixnovik.cities.city.materialization.TerracedFootprintReadEnvelope;
import com.ixnovik.cities.city.materialization.TerracedFunctionalBlockPlan;
import com.ixnovik.cities.city.reservation.CityReservations;
import com.ixnovik.cities.city.terrace.TerracedCityPolicy;
import com.ixnovik.cities.city.terrace.model.TerracedCatalogDemandReceipt;
import com.ixnovik.cities.city.terrace.model.TerracedCityPlanningBasis;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet;
import com.ixnovik.cities.city.terrace.runtime.publication.TerracedWorldPinIdentity;
import com.ixnovik.cities.city.terrain.v2.ExactTerraceTerrainSnapshotDerivation.Semantic;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * S3-v6 exact terrain derivation intent with a projected public city-exit plan.
 *
 * <p>This class holds only candidate-zone geometry, retained-column coverage
 * and Y intervals. It never authorizes runtime work or materialization.
 */
public final class ExactTerrainDerivationIntent {
    /**
     * The v5 schema and revision pair marks an intent that has no public city-exit;
     * restoreLegacyPublicCityExitIntent accepts exactly this pair and nothing else.
     */
    public static final String LEGACY_NO_PUBLIC_CITY_EXIT_SCHEMA =
            "dtc-cities:exact-terrain-derivation-intent:v5";
    public static final int LEGACY_NO_PUBLIC_CITY_EXIT_REVISION = 5;
    /**
     * canonicalRoot hashes SCHEMA and REVISION first, so changing either value changes the root of
     * every intent.
     */
    public static final String SCHEMA = "dtc-cities:exact-terrain-derivation-intent:v6";
    public static final int REVISION = 6;
    /**
     * The fixed runway cross-section is a 6-block vehicle band between two 3-block footpaths, 12
     * blocks in all. projectPublicCityExit requires both the hint and the secondary-road policy to
     * carry exactly these widths.
     */
    public static final int PUBLIC_CITY_EXIT_VEHICLE_WIDTH_BLOCKS = 6;
    public static final int PUBLIC_CITY_EXIT_LEFT_FOOTPATH_WIDTH_BLOCKS = 3;
    public static final int PUBLIC_CITY_EXIT_RIGHT_FOOTPATH_WIDTH_BLOCKS = 3;
    public static final int PUBLIC_CITY_EXIT_TOTAL_WIDTH_BLOCKS = 12;
    /**
     * The ownership strip beyond the last city chunk is 32 planes long. Adding the 8-block city
     * approach gives a travel runway 40 blocks long.
     */
    public static final int PUBLIC_CITY_EXIT_TRANSITION_BLOCKS = 32;
    /**
     * The approach runs from the connection plane to the edge of the last street chunk. A chunk
     * centre lies 8 blocks before the chunk's outward edge, so for EAST with centre x = 40 the
     * approach covers x 40 through 47.
     */
    private static final int PUBLIC_CITY_EXIT_CITY_APPROACH_BLOCKS = 8;
    /**
     * The travel surface gets one block of read margin on every side. A 40 by 12 runway therefore
     * gets a 42 by 14 exact read box.
     */
    public static final int PUBLIC_CITY_EXIT_ENGINEERING_READ_MARGIN_BLOCKS = 1;
    /**
     * Each side of the travel surface gets a one-block retaining strip. The construction candidate
     * is travel plus both strips, 14 blocks wide and exactly as long as travel.
     */
    public static final int PUBLIC_CITY_EXIT_RETAINING_SUPPORT_WIDTH_BLOCKS = 1;
    /**
     * Clearance, foundation depth and deck thickness take no part in the geometry. They are
     * compared with the secondary-road policy and hashed into the planning ID and the exit root.
     */
    public static final int PUBLIC_CITY_EXIT_CLEARANCE_BLOCKS = 5;
    public static final int PUBLIC_CITY_EXIT_FOUNDATION_DEPTH_BLOCKS = 2;
    public static final int PUBLIC_CITY_EXIT_BRIDGE_DECK_THICKNESS_BLOCKS = 2;

    /**
     * No candidate list may hold more zones than this cap; snapshotZones enforces it. The
     * base-budget and projection paths require the layout's own zones to stay strictly below it,
     * which leaves room for the exit zone.
     */
    public static final int MAX_CANDIDATE_ZONES = 4_096;
    /**
     * This cap (2^20) bounds the summed areas and per-cell work counters. Each traversal charges
     * it before or while it builds sets, so the work stays bounded even for huge boxes.
     */
    public static final long MAX_ZONE_COLUMN_REFERENCES = 1_048_576L;
    /**
     * snapshotZones sorts zones in this order, and CandidateZone.compareTo uses it too. A snapshot
     * has unique IDs, so inside one the ID alone decides the order; the remaining keys only break
     * ties between equal IDs compared elsewhere.
     */
    private static final Comparator<CandidateZone> ZONE_ORDER = Comparator
            .comparing(CandidateZone::id)
            .thenComparing(zone -> zone.ownerKind().name())
            .thenComparing(CandidateZone::ownerId)
            .thenComparing(zone -> zone.semantic().name())
            .thenComparingInt(zone -> zone.bounds().minX())
            .thenComparingInt(zone -> zone.bounds().minZ())
            .thenComparingInt(zone -> zone.bounds().maxXExclusive())
            .thenComparingInt(zone -> zone.bounds().maxZExclusive());

    /**
     * The constructor pins the planning basis. canonicalRoot hashes only its root, while accessors
     * expose the object itself.
     */
    private final TerracedCityPlanningBasis planningBasis;
    /**
     * Both receipt roots are validated as 64 lowercase hex digits before they are stored.
     */
    private final String coarseLayoutReceiptRootSha256;
    private final String catalogDemandReceiptRootSha256;
    /**
     * The survey receipt is kept whole; its root is hashed and its request was checked against the
     * planning envelope in validateIdentityClosure.
     */
    private final CoarseSurfaceSurveyor.Receipt coarseSurveyReceipt;
    private final ExactTerrainSourceDescriptor exactSourceDescriptor;
    /**
     * The layout's zones plus the one public city-exit construction candidate, sorted by
     * ZONE_ORDER and unmodifiable.
     */
    private final List<CandidateZone> candidateZones;
    /**
     * Every constructor path sets this to Optional.of. canonicalRoot still hashes a presence flag,
     * and it hashes a fixed marker string when the value is empty.
     */
    private final Optional<PublicCityExitIntent> publicCityExitIntent;
    /**
     * Full-height read plan for every covered column, built by
     * ExactTerrainReadClosure.planPartitioned.
     */
    private final ExactTerrainReadClosure readClosure;
    /**
     * One disposition per covered column, in column order. deriveCoverage requires its key set to
     * equal the read closure's column set.
     */
    private final NavigableMap<ExactTerrainPatch.ColumnPosition,
            ExactNaturalTerrainProfileDerivation.ColumnDisposition> columnDispositions;
    /**
     * One full-height box per candidate zone, listed in the same order as candidateZones.
     */
    private final List<ExactTerraceTerrainSnapshotDerivation.InterventionZone> interventionZones;
    /**
     * Empty when the two-argument derive was used. When present, canonicalRoot hashes its root and
     * verifyCoreReadBasis requires it.
     */
    private final Optional<TerracedCoreReadDemand> coreReadDemand;
    /**
     * Set last in the constructor, from all other fields.
     */
    private final String rootSha256;

    private ExactTerrainDerivationIntent(TerracedCoarseLayoutSolver.Receipt coarseLayoutReceipt,
            ExactTerrainSourceDescriptor exactSourceDescriptor,
            Optional<TerracedCoreReadDemand> coreReadDemand) {
        // The steps below run in a fixed order: demand binding, authority and identity checks,
        // runway projection, zone snapshot and owner validation, budget preflight, coverage
        // derivation, strict survey checks and hashing. Each later step relies on what the earlier
        // ones proved.
        final TerracedCoarseLayoutSolver.Receipt layout = Objects.requireNonNull(
                coarseLayoutReceipt, "terraced coarse-layout receipt");
        this.planningBasis = Objects.requireNonNull(
                layout.planningBasis(), "planning basis");
        final TerracedCatalogDemandReceipt catalogDemandReceipt = Objects.requireNonNull(
                layout.catalogDemandReceipt(), "catalog demand receipt");
        final CoarseSurfaceSurveyor.Result coarseSurveyResult = Objects.requireNonNull(
                layout.coarseSurvey(), "coarse surface survey");
        this.exactSourceDescriptor = Objects.requireNonNull(
                exactSourceDescriptor, "exact terrain source descriptor");
        // Only the Optional itself is checked for null here; the two-argument derive already
        // rejected a null demand.
        this.coreReadDemand = Objects.requireNonNull(coreReadDemand);
        // A supplied core read demand must belong to this layout, registry and survey.
        coreReadDemand.ifPresent(demand -> {
            // The demand must quote the root of this very layout receipt.
            require(demand.coarseLayoutRootSha256().equals(layout.rootSha256()),
                    "Owner-grid read demand belongs to another selected coarse layout");
            // The demand's footprint envelope is bound to a registry root. The registry is
            // captured again right now, so any registry change between building the demand and
            // building this intent fails here.
            require(demand.footprintEnvelope().registryRootSha256().equals(
                            ActiveBlockRegistrySnapshot.capture().rootSha256()),
                    "Owner-grid read demand registry changed before exact intent");
            // Every rectangle the demand wants to read must lie inside the original coarse survey
            // bounds.
            for (final CoarseSurfaceSurveyor.Bounds bounds : demand.readBounds()) {
                require(coarseSurveyResult.plan().surveyBounds().contains(bounds),
                        "Owner-grid read halo lies outside original coarse survey");
            }
        });
        // Authority and identity checks run before any geometry work. A receipt that authorizes
        // work, or one whose parts disagree, fails before any runway or zone is derived.
        validateNonAuthority(layout, planningBasis, catalogDemandReceipt, coarseSurveyResult);
        validateSelectedLayoutIdentity(
                layout, planningBasis, catalogDemandReceipt, coarseSurveyResult);
        // Binds the exact source to the world pin and binds the coarse survey to its own request
        // and plan.
        validateIdentityClosure(planningBasis, coarseSurveyResult, exactSourceDescriptor);
        // requireRoot rejects null roots and roots that are not 64 lowercase hex digits.
        this.coarseLayoutReceiptRootSha256 =
                requireRoot(layout.rootSha256(), "coarse-layout receipt");
        this.catalogDemandReceiptRootSha256 =
                requireRoot(layout.catalogDemandReceiptRootSha256(), "catalog-demand receipt");
        this.coarseSurveyReceipt = Objects.requireNonNull(
                coarseSurveyResult.receipt(), "coarse surface survey receipt");

        // The runway is projected here, and validateOwnersAndCoverage and
        // validateStrictSurveyCoverage project it again from the same layout and compare. The
        // projection must therefore depend only on the layout.
        final PublicCityExitIntent publicExit = projectPublicCityExit(layout);
        this.publicCityExitIntent = Optional.of(publicExit);
        // This runs only after projection because the demand names the exit plan's root, which
        // exists only once the exit has been projected.
        coreReadDemand.ifPresent(demand -> require(
                demand.publicCityExitIntentRootSha256().equals(publicExit.rootSha256()),
                "Owner-grid read demand belongs to another public city-exit plan"));

        // The layout's zones are kept apart from the exit zone because base budgets and base
        // material reads are computed without the exit candidate.
        final List<CandidateZone> selectedLayoutZones =
                snapshotZones(layout.exactCandidateZones());
        final ArrayList<CandidateZone> allZones = new ArrayList<>(selectedLayoutZones);
        // Re-snapshotting the union checks for duplicate IDs and duplicate boxes across base and
        // exit zones, and sorts the union again.
        allZones.add(publicExit.constructionCandidateZone());
        this.candidateZones = snapshotZones(allZones);
        // Compares the supplied zones with zones rebuilt from the layout. A missing, extra or
        // altered zone fails, as do owner-kind rules and minimum placement counts.
        validateOwnersAndCoverage(layout, planningBasis, coarseSurveyResult, candidateZones);
        // Cheap area and halo checks run before the cell-by-cell traversal in deriveCoverage.
        preflightBudgets(planningBasis, coarseSurveyResult, exactSourceDescriptor,
                candidateZones, publicExit);

        // Without a demand this list is empty, so deriveCoverage then receives no material reads
        // for either base or exit.
        final List<CoarseSurfaceSurveyor.Bounds> fullCoreReads = coreReadDemand
                .map(TerracedCoreReadDemand::readBounds)
                .orElse(List.of());
        List<CoarseSurfaceSurveyor.Bounds> exactIntentMaterialReads = List.of();
        if (coreReadDemand.isPresent()) {
            final var envelope = coreReadDemand
                    .orElseThrow().footprintEnvelope();
            // The projection covers all zones, exit included, and must equal the demand's reads
            // element for element. List.equals is order-sensitive, so the demand must also use the
            // projection's chunk order.
            final List<CoarseSurfaceSurveyor.Bounds> exactProjection =
                    projectMaterialReadBounds(
                            candidateZones, coarseSurveyResult.plan().surveyBounds(), envelope);
            require(exactProjection.equals(fullCoreReads),
                    "Owner-grid read demand differs from exact-intent material projection");
            // Base material reads exclude the public city-exit candidate.
            exactIntentMaterialReads = projectMaterialReadBounds(
                    selectedLayoutZones, coarseSurveyResult.plan().surveyBounds(), envelope);
        }
        // deriveCoverage budgets the base zones with the base reads first, then budgets the exit
        // candidate and the reads it adds on top. The combined coverage must equal the union of
        // those two parts.
        final DerivedCoverage coverage = deriveCoverage(
                planningBasis, coarseSurveyResult.mesh(), exactSourceDescriptor, selectedLayoutZones,
                publicExit.constructionCandidateZone(),
                publicExit.travelBounds(), candidateZones,
                exactIntentMaterialReads, fullCoreReads);
        // A selected pad or travel surface on a forbidden or unknown column is
        // rejected, never clipped.
        validateStrictSurveyCoverage(layout, candidateZones, coverage.columnDispositions());
        this.readClosure = coverage.readClosure();
        this.columnDispositions = coverage.columnDispositions();
        this.interventionZones = coverage.interventionZones();
        // Every column in the travel classification halo, and every column in each demand read,
        // must be captured at exactly the full source height.
        validatePublicCityExitFullHeightCapture(
                publicExit, exactSourceDescriptor, readClosure,
                planningBasis.featurePolicy().cardinalRadiusBlocks(),
                coreReadDemand.map(TerracedCoreReadDemand::readBounds)
                        .orElse(List.of()));
        // This must stay last, because canonicalRoot reads every field assigned above.
        this.rootSha256 = canonicalRoot();
    }

    /**
     * Cardinal-only derivation projects no material reads, and canonicalRoot then hashes the
     * marker CARDINAL_ONLY. verifyCoreReadBasis refuses an intent built this way.
     */
    public static ExactTerrainDerivationIntent derive(
            TerracedCoarseLayoutSolver.Receipt coarseLayoutReceipt,
            ExactTerrainSourceDescriptor exactSourceDescriptor) {
        return new ExactTerrainDerivationIntent(
                coarseLayoutReceipt, exactSourceDescriptor, Optional.empty());
    }

    /**
     * Derive exact coverage together with an upfront material/core read demand,
     * which must match this intent's material projection.
     */
    public static ExactTerrainDerivationIntent derive(
            TerracedCoarseLayoutSolver.Receipt coarseLayoutReceipt,
            ExactTerrainSourceDescriptor exactSourceDescriptor,
            TerracedCoreReadDemand coreReadDemand) {
        // The demand is null-checked before it is wrapped, so Optional.of never receives null.
        return new ExactTerrainDerivationIntent(coarseLayoutReceipt, exactSourceDescriptor,
                Optional.of(Objects.requireNonNull(coreReadDemand)));
    }

    public Optional<TerracedCoreReadDemand> coreReadDemand() {
        return coreReadDemand;
    }

    public Optional<PublicCityExitIntent> publicCityExitIntent() {
        return publicCityExitIntent;
    }
    /**
     * S3-v5 means "no public city-exit was projected"; restoring that identity
     * yields an empty intent. Any other schema or revision is rejected.
     */
    public static Optional<PublicCityExitIntent> restoreLegacyPublicCityExitIntent(
            String schema, int revision) {
        // Schema and revision must match together; for example, the v5 schema with revision 6 is
        // rejected.
        require(LEGACY_NO_PUBLIC_CITY_EXIT_SCHEMA.equals(schema)
                        && revision == LEGACY_NO_PUBLIC_CITY_EXIT_REVISION,
                "Legacy exact public-exit restoration requires the exact S3-v5 identity");
        return Optional.empty();
    }

    /**
     * Project the non-authorizing runway geometry implied by the selected S2
     * public-exit hint.
     */
    static PublicCityExitRunway projectPublicCityExitRunway(
            TerracedCoarseLayoutSolver.PublicCityExitHint hint) {
        // The widths are checked again here because this package-private entry point can be called
        // without projectPublicCityExit. EAST is used as the worked example below.
        final TerracedCoarseLayoutSolver.PublicCityExitHint fixed = Objects.requireNonNull(
                hint, "public city-exit hint");
        require(fixed.vehicleWidthBlocks() == PUBLIC_CITY_EXIT_VEHICLE_WIDTH_BLOCKS
                        && fixed.leftFootpathWidthBlocks()
                        == PUBLIC_CITY_EXIT_LEFT_FOOTPATH_WIDTH_BLOCKS
                        && fixed.rightFootpathWidthBlocks()
                        == PUBLIC_CITY_EXIT_RIGHT_FOOTPATH_WIDTH_BLOCKS
                        && fixed.travelSurfaceWidthBlocks()
                        == PUBLIC_CITY_EXIT_TOTAL_WIDTH_BLOCKS,
                "Public city-exit runway requires exactly 3 + 6 + 3 travel blocks");
        final CityBuildingMetadataAdapter.Direction direction = fixed.outwardDirection();
        // Worked example, EAST from last street chunk (2, 5). The chunk centres are x = 40 and z =
        // 88, so the connection plane is x = 40 and the chunk's outward edge is x = 47. Work
        // starts at x = 48, the last owned plane is 79, takeover is x = 80, and the cross range is
        // z 82 to 94 exclusive.
        final int lastCenterX = chunkCenter(fixed.lastCityStreetChunk().x());
        final int lastCenterZ = chunkCenter(fixed.lastCityStreetChunk().z());
        // For positive facings the connection plane is the chunk centre; for negative facings it
        // is one block before it. Either way the approach ends exactly on the chunk edge. For WEST
        // from chunk x = 2 the plane is 39 and the approach covers x 32 through 39.
        final int connectionPlane = switch (direction) {
            case EAST -> lastCenterX;
            case WEST -> Math.subtractExact(lastCenterX, 1);
            case SOUTH -> lastCenterZ;
            case NORTH -> Math.subtractExact(lastCenterZ, 1);
        };
        final int crossCenter = switch (direction) {
            case EAST, WEST -> lastCenterZ;
            case SOUTH, NORTH -> lastCenterX;
        };
        // The sign turns the outward offsets below into +1 or -1 steps along the travel axis.
        final int sign = switch (direction) {
            case EAST, SOUTH -> 1;
            case WEST, NORTH -> -1;
        };
        // This is the last block of the street chunk in the outward direction: (c + 1) * 16 - 1
        // for EAST and SOUTH, and c * 16 for WEST and NORTH. For chunk x = 2 that is 47 for EAST
        // and 32 for WEST.
        final int lastChunkMaximum = switch (direction) {
            case EAST -> Math.subtractExact(Math.multiplyExact(
                    Math.addExact(fixed.lastCityStreetChunk().x(), 1), 16), 1);
            case WEST -> Math.multiplyExact(fixed.lastCityStreetChunk().x(), 16);
            case SOUTH -> Math.subtractExact(Math.multiplyExact(
                    Math.addExact(fixed.lastCityStreetChunk().z(), 1), 16), 1);
            case NORTH -> Math.multiplyExact(fixed.lastCityStreetChunk().z(), 16);
        };
        final int firstWorkPlane = Math.addExact(lastChunkMaximum, sign);
        // Counting 32 planes outward from the chunk edge: from x = 47 heading EAST this reaches
        // 79; from x = 32 heading WEST it reaches 0, so the owned strip covers x 0 through 31.
        final int lastOwnedPlane = Math.addExact(
                lastChunkMaximum, Math.multiplyExact(
                        sign, PUBLIC_CITY_EXIT_TRANSITION_BLOCKS));
        final int firstTakeoverPlane = Math.addExact(lastOwnedPlane, sign);
        // The 12-block cross range starts 6 blocks below the centre, so it is not centred on a
        // single block. Centre 88 gives blocks 82 through 93.
        final int crossStart = Math.subtractExact(crossCenter,
                PUBLIC_CITY_EXIT_VEHICLE_WIDTH_BLOCKS);
        final int crossEndExclusive = Math.addExact(crossStart,
                PUBLIC_CITY_EXIT_TOTAL_WIDTH_BLOCKS);

        // longitudinalBounds accepts the two planes in either order and turns the inclusive pair
        // into a half-open range, so the negative facings need no separate case.
        final CoarseSurfaceSurveyor.Bounds cityApproach = longitudinalBounds(
                direction, connectionPlane, lastChunkMaximum, crossStart, crossEndExclusive);
        final CoarseSurfaceSurveyor.Bounds cityConnectionPlane = longitudinalBounds(
                direction, connectionPlane, connectionPlane, crossStart, crossEndExclusive);
        final CoarseSurfaceSurveyor.Bounds lastCityMaskPlane = longitudinalBounds(
                direction, lastChunkMaximum, lastChunkMaximum, crossStart, crossEndExclusive);
        final CoarseSurfaceSurveyor.Bounds firstCitiesWorkPlane = longitudinalBounds(
                direction, firstWorkPlane, firstWorkPlane, crossStart, crossEndExclusive);
        final CoarseSurfaceSurveyor.Bounds ownershipCandidate = longitudinalBounds(
                direction, firstWorkPlane, lastOwnedPlane, crossStart, crossEndExclusive);
        final CoarseSurfaceSurveyor.Bounds lastCitiesOwnedCandidatePlane = longitudinalBounds(
                direction, lastOwnedPlane, lastOwnedPlane, crossStart, crossEndExclusive);
        final CoarseSurfaceSurveyor.Bounds firstExternalTakeoverPlane = longitudinalBounds(
                direction, firstTakeoverPlane, firstTakeoverPlane,
                crossStart, crossEndExclusive);
        // Travel spans from the connection plane to the last owned plane, which is the 8-block
        // approach plus the 32-block ownership strip, 40 blocks in all.
        final CoarseSurfaceSurveyor.Bounds travel = longitudinalBounds(
                direction, connectionPlane, lastOwnedPlane, crossStart, crossEndExclusive);
        // Construction widens travel by one block on each cross side and never along the travel
        // axis, so it stays clear of the takeover plane. For the EAST example it covers z 81 to 95
        // and x 40 to 80.
        final CoarseSurfaceSurveyor.Bounds paddedConstruction = bandBounds(
                direction, travel, Math.subtractExact(crossStart, 1),
                Math.addExact(crossEndExclusive, 1));
        // The exact read widens travel by one block in all four directions. For EAST it covers x
        // 39 to 81, which includes the takeover plane x = 80.
        final CoarseSurfaceSurveyor.Bounds exactRead =
                expand(travel, PUBLIC_CITY_EXIT_ENGINEERING_READ_MARGIN_BLOCKS);
        // The support strips are the single cross-axis blocks just outside the travel range, taken
        // at this point without regard to left or right.
        final CoarseSurfaceSurveyor.Bounds leftSupport = bandBounds(direction, travel,
                Math.subtractExact(crossStart,
                        PUBLIC_CITY_EXIT_RETAINING_SUPPORT_WIDTH_BLOCKS), crossStart);
        final CoarseSurfaceSurveyor.Bounds rightSupport = bandBounds(direction, travel,
                crossEndExclusive,
                Math.addExact(crossEndExclusive,
                        PUBLIC_CITY_EXIT_RETAINING_SUPPORT_WIDTH_BLOCKS));
        // Which cross-axis side is "left" depends on the outward facing.
        final int vehicleStart = Math.addExact(crossStart,
                PUBLIC_CITY_EXIT_LEFT_FOOTPATH_WIDTH_BLOCKS);
        // The vehicle band starts 3 blocks in from crossStart. With crossStart 82 it covers blocks
        // 85 through 90.
        final int vehicleEnd = Math.addExact(vehicleStart,
                PUBLIC_CITY_EXIT_VEHICLE_WIDTH_BLOCKS);
        // For EAST and NORTH, the left footpath and left support take the low cross coordinates.
        // For WEST and SOUTH they take the high ones.
        final boolean viewerPositiveAxisIsLeft =
                direction == CityBuildingMetadataAdapter.Direction.EAST
                || direction == CityBuildingMetadataAdapter.Direction.NORTH;
        final CoarseSurfaceSurveyor.Bounds leftFootpath = bandBounds(direction, travel,
                viewerPositiveAxisIsLeft ? crossStart : vehicleEnd,
                viewerPositiveAxisIsLeft ? vehicleStart : crossEndExclusive);
        final CoarseSurfaceSurveyor.Bounds vehicle = bandBounds(direction, travel,
                vehicleStart, vehicleEnd);
        final CoarseSurfaceSurveyor.Bounds rightFootpath = bandBounds(direction, travel,
                viewerPositiveAxisIsLeft ? vehicleEnd : crossStart,
                viewerPositiveAxisIsLeft ? crossEndExclusive : vehicleStart);
        final CoarseSurfaceSurveyor.Bounds leftRetainingSupport =
                viewerPositiveAxisIsLeft ? leftSupport : rightSupport;
        final CoarseSurfaceSurveyor.Bounds rightRetainingSupport =
                viewerPositiveAxisIsLeft ? rightSupport : leftSupport;
        // The record's compact constructor checks every length, width and containment again, so an
        // inconsistent projection fails here rather than downstream.
        return new PublicCityExitRunway(direction, cityApproach, cityConnectionPlane,
                lastCityMaskPlane, firstCitiesWorkPlane, ownershipCandidate,
                lastCitiesOwnedCandidatePlane, firstExternalTakeoverPlane,
                travel, paddedConstruction, exactRead, leftRetainingSupport,
                rightRetainingSupport, leftFootpath,
                vehicle, rightFootpath);
    }

    /**
     * Non-authorizing runway geometry in block coordinates with exclusive maxima. Every bound is
     * derived from one hint by projectPublicCityExitRunway, and the constructor enforces the fixed
     * shape.
     */
    record PublicCityExitRunway(CityBuildingMetadataAdapter.Direction outwardDirection,
                                CoarseSurfaceSurveyor.Bounds cityApproachBounds,
                                CoarseSurfaceSurveyor.Bounds cityConnectionPlaneBounds,
                                CoarseSurfaceSurveyor.Bounds lastCityMaskPlaneBounds,
                                CoarseSurfaceSurveyor.Bounds firstCitiesWorkPlaneBounds,
                                CoarseSurfaceSurveyor.Bounds ownershipCandidateBounds,
                                CoarseSurfaceSurveyor.Bounds lastCitiesOwnedCandidatePlaneBounds,
                                CoarseSurfaceSurveyor.Bounds firstExternalTakeoverPlaneBounds,
                                CoarseSurfaceSurveyor.Bounds travelBounds,
                                CoarseSurfaceSurveyor.Bounds constructionCandidateBounds,
                                CoarseSurfaceSurveyor.Bounds exactReadBounds,
                                CoarseSurfaceSurveyor.Bounds leftRetainingSupportCandidateBounds,
                                CoarseSurfaceSurveyor.Bounds rightRetainingSupportCandidateBounds,
                                CoarseSurfaceSurveyor.Bounds leftFootpathBounds,
                                CoarseSurfaceSurveyor.Bounds vehicleBounds,
                                CoarseSurfaceSurveyor.Bounds rightFootpathBounds) {
        PublicCityExitRunway {
            Objects.requireNonNull(outwardDirection, "public city-exit direction");
            Objects.requireNonNull(cityApproachBounds, "public city-exit approach");
            Objects.requireNonNull(cityConnectionPlaneBounds, "public city-exit connection plane");
            Objects.requireNonNull(lastCityMaskPlaneBounds, "public city-exit boundary plane");
            Objects.requireNonNull(firstCitiesWorkPlaneBounds, "public city-exit first work plane");
            Objects.requireNonNull(ownershipCandidateBounds, "public city-exit ownership bounds");
            Objects.requireNonNull(lastCitiesOwnedCandidatePlaneBounds, "public city-exit last owned plane");
            Objects.requireNonNull(firstExternalTakeoverPlaneBounds, "public city-exit takeover plane");
            Objects.requireNonNull(travelBounds, "public city-exit travel bounds");
            Objects.requireNonNull(constructionCandidateBounds,
                    "public city-exit construction candidate bounds");
            Objects.requireNonNull(exactReadBounds, "public city-exit exact read bounds");
            Objects.requireNonNull(leftRetainingSupportCandidateBounds,
                    "public city-exit left retaining support candidate");
            Objects.requireNonNull(rightRetainingSupportCandidateBounds,
                    "public city-exit right retaining support candidate");
            Objects.requireNonNull(leftFootpathBounds, "public city-exit left footpath");
            Objects.requireNonNull(vehicleBounds, "public city-exit vehicle band");
            Objects.requireNonNull(rightFootpathBounds, "public city-exit right footpath");
            // The expected lengths are a runway of 8 + 32 = 40 blocks and an exact read of 40 + 2
            // = 42 blocks along the outward axis.
            final int expectedRunway = Math.addExact(PUBLIC_CITY_EXIT_CITY_APPROACH_BLOCKS,
                    PUBLIC_CITY_EXIT_TRANSITION_BLOCKS);
            final int expectedExactRead = Math.addExact(expectedRunway,
                    Math.multiplyExact(2, PUBLIC_CITY_EXIT_ENGINEERING_READ_MARGIN_BLOCKS));
            require(longitudinalLength(cityApproachBounds, outwardDirection)
                            == PUBLIC_CITY_EXIT_CITY_APPROACH_BLOCKS
                            && longitudinalLength(ownershipCandidateBounds, outwardDirection)
                            == PUBLIC_CITY_EXIT_TRANSITION_BLOCKS
                            && longitudinalLength(travelBounds, outwardDirection) == expectedRunway
                            && longitudinalLength(constructionCandidateBounds, outwardDirection)
                            == expectedRunway
                            && longitudinalLength(exactReadBounds, outwardDirection)
                            == expectedExactRead,
                    "Public city-exit runway or one-cell engineering read margin is not exact");
            // Each boundary or takeover plane must be one block thick and the full 12 blocks wide.
            for (final CoarseSurfaceSurveyor.Bounds plane : List.of(
                    cityConnectionPlaneBounds, lastCityMaskPlaneBounds,
                    firstCitiesWorkPlaneBounds, lastCitiesOwnedCandidatePlaneBounds,
                    firstExternalTakeoverPlaneBounds)) {
                require(longitudinalLength(plane, outwardDirection) == 1
                                && crossSectionWidth(plane, outwardDirection)
                                == PUBLIC_CITY_EXIT_TOTAL_WIDTH_BLOCKS,
                        "Public city-exit boundary geometry is not plane-exact");
            }
            // Construction and exact read are both 14 blocks wide, 12 plus one support block on
            // each side. The read box is longer than construction but not wider.
            require(crossSectionWidth(cityApproachBounds, outwardDirection)
                            == PUBLIC_CITY_EXIT_TOTAL_WIDTH_BLOCKS
                            && crossSectionWidth(ownershipCandidateBounds, outwardDirection)
                            == PUBLIC_CITY_EXIT_TOTAL_WIDTH_BLOCKS
                            && crossSectionWidth(travelBounds, outwardDirection)
                            == PUBLIC_CITY_EXIT_TOTAL_WIDTH_BLOCKS
                            && crossSectionWidth(constructionCandidateBounds, outwardDirection)
                            == PUBLIC_CITY_EXIT_TOTAL_WIDTH_BLOCKS
                            + 2 * PUBLIC_CITY_EXIT_RETAINING_SUPPORT_WIDTH_BLOCKS
                            && crossSectionWidth(exactReadBounds, outwardDirection)
                            == PUBLIC_CITY_EXIT_TOTAL_WIDTH_BLOCKS
                            + 2 * PUBLIC_CITY_EXIT_RETAINING_SUPPORT_WIDTH_BLOCKS,
                    "Public city-exit runway or engineering read cross-section is not exact");
            // The area equation rules out any extra cells. For a 40 by 12 travel surface and two
            // 40 by 1 strips, construction must hold exactly 480 + 80 = 560 blocks, which equals
            // 40 by 14.
            require(constructionCandidateBounds.contains(travelBounds)
                            && constructionCandidateBounds.contains(leftRetainingSupportCandidateBounds)
                            && constructionCandidateBounds.contains(rightRetainingSupportCandidateBounds)
                            && exactReadBounds.contains(constructionCandidateBounds)
                            && !intersects(constructionCandidateBounds, firstExternalTakeoverPlaneBounds)
                            && area(constructionCandidateBounds)
                            == Math.addExact(area(travelBounds),
                            Math.addExact(area(leftRetainingSupportCandidateBounds),
                                    area(rightRetainingSupportCandidateBounds))),
                    "Public city-exit construction envelope is not lateral-only");
            // Each strip runs the full travel length, is one block wide, lies inside the read box,
            // and touches neither travel nor the takeover plane.
            for (final CoarseSurfaceSurveyor.Bounds strip : List.of(
                    leftRetainingSupportCandidateBounds, rightRetainingSupportCandidateBounds)) {
                require(longitudinalLength(strip, outwardDirection)
                                == longitudinalLength(travelBounds, outwardDirection)
                                && crossSectionWidth(strip, outwardDirection)
                                == PUBLIC_CITY_EXIT_RETAINING_SUPPORT_WIDTH_BLOCKS
                                && exactReadBounds.contains(strip)
                                && !intersects(travelBounds, strip)
                                && !intersects(firstExternalTakeoverPlaneBounds, strip),
                        "Public city-exit retaining support strip is not plane-exact");
            }
            // The two strips must be separate, which holds when they sit on opposite sides of
            // travel.
            require(!intersects(leftRetainingSupportCandidateBounds,
                            rightRetainingSupportCandidateBounds),
                    "Public city-exit retaining support strips overlap");
            // Only the band widths are checked here; PublicCityExitIntent also checks that the
            // three bands partition travel exactly.
            require(crossSectionWidth(leftFootpathBounds, outwardDirection)
                            == PUBLIC_CITY_EXIT_LEFT_FOOTPATH_WIDTH_BLOCKS
                            && crossSectionWidth(vehicleBounds, outwardDirection)
                            == PUBLIC_CITY_EXIT_VEHICLE_WIDTH_BLOCKS
                            && crossSectionWidth(rightFootpathBounds, outwardDirection)
                            == PUBLIC_CITY_EXIT_RIGHT_FOOTPATH_WIDTH_BLOCKS,
                    "Public city-exit runway bands do not partition 3 + 6 + 3");
        }
    }

    /**
     * This overload prepares the base budget itself. Any malformed input or exceeded budget,
     * whether during preparation or during the check, yields false instead of an exception.
     */
    static boolean publicCityExitFitsIndividualExactBudgets(
            TerracedCityPlanningBasis publicCityExitBasis,
            CoarseSurfaceSurveyor.Result publicCityExitCoarseSurvey,
            List<CandidateZone> exactBaseZones,
            PublicCityExitRunway publicCityExitRunway,
            Optional<TerracedFootprintReadEnvelope> publicCityExitMaterialFootprint) {
        try {
            return publicCityExitFitsIndividualExactBudgets(
                    publicCityExitBasis, publicCityExitCoarseSurvey, exactBaseZones,
                    publicCityExitRunway, publicCityExitMaterialFootprint,
                    preparePublicCityExitBaseBudget(publicCityExitBasis,
                            publicCityExitCoarseSurvey, exactBaseZones,
                            publicCityExitMaterialFootprint));
        } catch (IllegalArgumentException | ArithmeticException malformedOrForbiddenPair) {
            return false;
        }
    }

    /**
     * Holds base-only coverage and counters so they can be reused across runway checks. The
     * six-argument check compares the roots, base zones and radius to confirm the budget was
     * prepared from the same inputs.
     */
    record PublicCityExitBaseBudget(String basisRootSha256,
                                    String coarseSurveyRootSha256,
                                    Optional<String> footprintRootSha256,
                                    List<CandidateZone> baseZones,
                                    List<CoarseSurfaceSurveyor.Bounds> baseMaterialReads,
                                    HorizontalCoverage baseCoverage,
                                    long baseReferences,
                                    int radius,
                                    long baseMaximumColumns,
                                    long height) {
        PublicCityExitBaseBudget {
            Objects.requireNonNull(basisRootSha256, "base-budget basis root");
            Objects.requireNonNull(coarseSurveyRootSha256, "base-budget survey root");
            Objects.requireNonNull(footprintRootSha256, "base-budget footprint root");
            // The lists are copied, so later changes to the caller's lists cannot alter a prepared
            // budget.
            baseZones = List.copyOf(baseZones);
            baseMaterialReads = List.copyOf(baseMaterialReads);
            Objects.requireNonNull(baseCoverage, "base-budget horizontal coverage");
            // These ranges are what later arithmetic relies on: a nonnegative reference count, and
            // a radius, column cap and height of at least one.
            require(baseReferences >= 0L && radius >= 1
                            && baseMaximumColumns >= 1L && height >= 1L,
                    "Public city-exit base budget arithmetic is invalid");
        }
    }

    /**
     * Precompute the base exact-terrain budget from the original candidates and
     * their material reads, without the public city-exit candidate.
     */
    static PublicCityExitBaseBudget preparePublicCityExitBaseBudget(
            TerracedCityPlanningBasis publicCityExitBasis,
            CoarseSurfaceSurveyor.Result publicCityExitCoarseSurvey,
            List<CandidateZone> exactBaseZones,
            Optional<TerracedFootprintReadEnvelope> publicCityExitMaterialFootprint) {
        // Every argument must be non-null. The Optional footprint itself must be present as an
        // object even when it holds nothing.
        Objects.requireNonNull(publicCityExitBasis, "public city-exit planning basis");
        Objects.requireNonNull(publicCityExitCoarseSurvey, "public city-exit coarse survey");
        Objects.requireNonNull(exactBaseZones, "public city-exit base candidates");
        Objects.requireNonNull(publicCityExitMaterialFootprint, "public city-exit material footprint");
        final List<CandidateZone> baseZones = snapshotZones(exactBaseZones);
        // The base list must stay strictly below the zone cap, leaving room for the one exit zone
        // added later.
        require(baseZones.size() < MAX_CANDIDATE_ZONES,
                "S2 public city-exit has no candidate-zone headroom");
        final CoarseSurfaceSurveyor.Bounds survey = publicCityExitCoarseSurvey.plan().surveyBounds();
        final int radius = publicCityExitBasis.featurePolicy().cardinalRadiusBlocks();
        long baseReferences = 0L;
        // Each base zone adds its area to the reference counter, and its feature halo must stay
        // inside the survey. For example, radius 3 widens a 16 by 16 pad to 22 by 22.
        for (CandidateZone zone : baseZones) {
            baseReferences = boundedAdd(baseReferences, area(zone.bounds()),
                    MAX_ZONE_COLUMN_REFERENCES,
                    "S2 public city-exit base candidate-reference budget exceeded");
            require(survey.contains(expand(zone.bounds(), radius)),
                    "S2 public city-exit base feature halo escapes its survey");
        }
        // Without a material footprint, the base has no material reads.
        final List<CoarseSurfaceSurveyor.Bounds> baseMaterialReads = publicCityExitMaterialFootprint
                .map(envelope -> projectMaterialReadBounds(baseZones, survey, envelope))
                .orElse(List.of());
        // Height is computed in long arithmetic so it cannot overflow int. For example, minimum
        // -64 and exclusive maximum 320 give 384.
        final long height = Math.subtractExact(
                (long) publicCityExitBasis.worldPinIdentity().maximumYExclusive(),
                (long) publicCityExitBasis.worldPinIdentity().minimumY());
        // The policy cap and 131072 bound the base columns. The global cap also keeps columns
        // times height within MAX_PARTITIONED_CELLS.
        final long baseMaximumColumns = Math.min(131072,
                publicCityExitBasis.terrainOptimizationPolicy().limits().maxColumns());
        final long globalMaximumColumns = Math.min(131072L,
                ExactTerrainReadClosure.MAX_PARTITIONED_CELLS / height);
        final HorizontalCoverage baseCoverage;
        // Base coverage uses the tighter of the two caps. A failure is rethrown with a base-budget
        // prefix on its message.
        try {
            baseCoverage = boundedHorizontalCoverage(baseZones, radius,
                    Math.min(baseMaximumColumns, globalMaximumColumns), height, baseMaterialReads);
        } catch (IllegalArgumentException baseBudgetExceeded) {
            throw new IllegalArgumentException(
                    "Base exact-terrain budget: " + baseBudgetExceeded.getMessage(),
                    baseBudgetExceeded);
        }
        return new PublicCityExitBaseBudget(
                publicCityExitBasis.rootSha256(), publicCityExitCoarseSurvey.receipt().rootSha256(),
                publicCityExitMaterialFootprint.map(TerracedFootprintReadEnvelope::rootSha256),
                baseZones, baseMaterialReads, baseCoverage, baseReferences,
                radius, baseMaximumColumns, height);
    }

    static boolean publicCityExitFitsIndividualExactBudgets(
            TerracedCityPlanningBasis publicCityExitBasis,
            CoarseSurfaceSurveyor.Result publicCityExitCoarseSurvey,
            List<CandidateZone> exactBaseZones,
            PublicCityExitRunway publicCityExitRunway,
            Optional<TerracedFootprintReadEnvelope> publicCityExitMaterialFootprint,
            PublicCityExitBaseBudget publicCityExitBaseBudget) {
        Objects.requireNonNull(publicCityExitBasis, "public city-exit planning basis");
        Objects.requireNonNull(publicCityExitCoarseSurvey, "public city-exit coarse survey");
        Objects.requireNonNull(exactBaseZones, "public city-exit base candidates");
        Objects.requireNonNull(publicCityExitRunway, "public city-exit runway");
        Objects.requireNonNull(publicCityExitMaterialFootprint, "public city-exit material footprint");
        Objects.requireNonNull(publicCityExitBaseBudget, "public city-exit base budget");
        try {
            final List<CandidateZone> baseZones = snapshotZones(exactBaseZones);
            // Rejects a base budget that was prepared from a different basis, survey receipt,
            // footprint, base zone list or radius.
            require(publicCityExitBaseBudget.basisRootSha256().equals(publicCityExitBasis.rootSha256())
                            && publicCityExitBaseBudget.coarseSurveyRootSha256().equals(
                            publicCityExitCoarseSurvey.receipt().rootSha256())
                            && publicCityExitBaseBudget.footprintRootSha256().equals(
                            publicCityExitMaterialFootprint.map(TerracedFootprintReadEnvelope::rootSha256))
                            && publicCityExitBaseBudget.baseZones().equals(baseZones)
                            && publicCityExitBaseBudget.radius()
                            == publicCityExitBasis.featurePolicy().cardinalRadiusBlocks(),
                    "S2 public city-exit base budget belongs to another coarse candidate");
            // The preflight exit zone uses the runway's construction bounds with the
            // PUBLIC_CITY_EXIT owner kind and CORRIDOR semantic, the same kind and semantic the
            // intent's exit zone carries.
            final CandidateZone exitZone = new CandidateZone(
                    "b7_cities:s2_public_city_exit_preflight", OwnerKind.PUBLIC_CITY_EXIT,
                    publicCityExitBasis.cityId(), Semantic.CORRIDOR,
                    publicCityExitRunway.constructionCandidateBounds());
            final ArrayList<CandidateZone> allCandidates = new ArrayList<>(exactBaseZones);
            allCandidates.add(exitZone);
            // The result is discarded. The call only enforces the count, duplicate-ID and
            // duplicate-box rules on base plus exit.
            snapshotZones(allCandidates);
            final CoarseSurfaceSurveyor.Bounds survey = publicCityExitCoarseSurvey.plan().surveyBounds();
            // The counter starts from the base total, so the 2^20 cap applies to base and exit
            // work together.
            long candidateReferences = publicCityExitBaseBudget.baseReferences();
            candidateReferences = boundedAdd(candidateReferences, area(exitZone.bounds()),
                    MAX_ZONE_COLUMN_REFERENCES,
                    "S2 public city-exit candidate-reference budget exceeded");
            // The classification halo is radius + 1 around travel, one block more than the feature
            // halo, and it must fit inside the survey.
            require(survey.contains(expand(publicCityExitRunway.travelBounds(),
                            Math.addExact(publicCityExitBaseBudget.radius(), 1))),
                    "S2 public city-exit engineering/classification halo escapes its survey");

            // A sorted set drops reads that the base and exit projections share and gives the
            // reads a stable coordinate order.
            final TreeSet<CoarseSurfaceSurveyor.Bounds> fullMaterialReads = new TreeSet<>(
                    Comparator.comparingInt(CoarseSurfaceSurveyor.Bounds::minX)
                            .thenComparingInt(CoarseSurfaceSurveyor.Bounds::minZ)
                            .thenComparingInt(CoarseSurfaceSurveyor.Bounds::maxXExclusive)
                            .thenComparingInt(CoarseSurfaceSurveyor.Bounds::maxZExclusive));
            fullMaterialReads.addAll(publicCityExitBaseBudget.baseMaterialReads());
            publicCityExitMaterialFootprint
                    .map(envelope -> projectMaterialReadBounds(
                            List.of(exitZone), survey, envelope))
                    .ifPresent(fullMaterialReads::addAll);
            final List<CoarseSurfaceSurveyor.Bounds> fullReads = List.copyOf(fullMaterialReads);
            // Every distinct material read is charged by its area.
            for (final CoarseSurfaceSurveyor.Bounds read : fullReads) {
                candidateReferences = boundedAdd(candidateReferences, area(read),
                        MAX_ZONE_COLUMN_REFERENCES,
                        "S2 public city-exit combined reference-work budget exceeded");
            }
            // This box is the exit's own classification read; it is added to the read list only if
            // not already present.
            final CoarseSurfaceSurveyor.Bounds exitReadBounds = expand(
                    publicCityExitRunway.travelBounds(),
                    Math.addExact(publicCityExitBaseBudget.radius(), 1));
            // The 512 cap matches the read-bound cap in boundedHorizontalCoverage, which receives
            // these reads plus the classification box.
            require(withAdditionalReadBound(fullReads, exitReadBounds).size() <= 512,
                    "S2 public city-exit combined owner-grid read-bound count budget exceeded");
            // When material reads exist, every cell of the exit's exact read box must fall inside
            // some read. Without material reads the check is skipped.
            if (!fullReads.isEmpty()) {
                require(coveredByBounds(publicCityExitRunway.exactReadBounds(),
                                withAdditionalReadBound(fullReads, exitReadBounds)),
                        "S2 public city-exit material reads omit boundary or takeover columns");
            }
            // The base reads must be distinct and must all appear in the combined set, so
            // appendedReads holds exactly the reads the exit adds.
            final HashSet<CoarseSurfaceSurveyor.Bounds> baseReads =
                    new HashSet<>(publicCityExitBaseBudget.baseMaterialReads());
            require(baseReads.size() == publicCityExitBaseBudget.baseMaterialReads().size()
                            && fullMaterialReads.containsAll(baseReads),
                    "S2 public city-exit material reads do not extend the base reads");
            final List<CoarseSurfaceSurveyor.Bounds> appendedReads = fullReads.stream()
                    .filter(bounds -> !baseReads.contains(bounds)).toList();
            // The classification box is charged by its whole area, even where it overlaps other
            // reads.
            candidateReferences = boundedAdd(candidateReferences, area(exitReadBounds),
                    MAX_ZONE_COLUMN_REFERENCES,
                    "S2 public city-exit classification-read budget exceeded");

            // Only the exit candidate and its appended reads are traversed here;
            // the precomputed base coverage supplies the rest of the union.
            final long exitColumnBudget = Math.min(131072L,
                    ExactTerrainReadClosure.MAX_PARTITIONED_CELLS / publicCityExitBaseBudget.height());
            final HorizontalCoverage exitCoverage = boundedHorizontalCoverage(
                    List.of(exitZone), publicCityExitBaseBudget.radius(), exitColumnBudget,
                    publicCityExitBaseBudget.height(), withAdditionalReadBound(appendedReads, exitReadBounds));
            // Counts the exit columns that base coverage does not already hold; only these use up
            // new budget.
            final long newColumns = exitCoverage.allColumns().stream()
                    .filter(column -> !publicCityExitBaseBudget.baseCoverage().allColumns().contains(column))
                    .count();
            // The combined cap is the base policy cap plus the new exit columns, but never above
            // the exit cap. For example, base cap 50000, 3000 new columns and exit cap 100000 give
            // 53000.
            final long combinedColumnBudget = Math.min(exitColumnBudget,
                    Math.addExact(publicCityExitBaseBudget.baseMaximumColumns(), newColumns));
            final long combinedColumns = Math.addExact(
                    publicCityExitBaseBudget.baseCoverage().allColumns().size(), newColumns);
            require(combinedColumns <= combinedColumnBudget,
                    "S2 public city-exit combined column budget exceeded");
            // Throws when combined columns times height would exceed MAX_PARTITIONED_CELLS; the
            // product itself is not needed.
            boundedMultiply(combinedColumns,
                    publicCityExitBaseBudget.height(), ExactTerrainReadClosure.MAX_PARTITIONED_CELLS,
                    "S2 public city-exit combined full-height cell budget exceeded");
            // The union of base and exit chunks must fit the partition chunk cap.
            final TreeSet<TerracedCityRequirementSet.ChunkCell> combinedChunks =
                    new TreeSet<>(publicCityExitBaseBudget.baseCoverage().chunks());
            combinedChunks.addAll(exitCoverage.chunks());
            require(combinedChunks.size() <= ExactTerrainReadClosure.MAX_PARTITIONED_CHUNKS,
                    "S2 public city-exit combined chunk budget exceeded");
            // Write chunks, the chunks under candidate columns only, are capped separately at 512.
            final TreeSet<TerracedCityRequirementSet.ChunkCell> combinedWriteChunks =
                    new TreeSet<>(publicCityExitBaseBudget.baseCoverage().writeChunks());
            combinedWriteChunks.addAll(exitCoverage.writeChunks());
            require(combinedWriteChunks.size() <= 512,
                    "S2 public city-exit combined write chunk budget exceeded");
            // Every takeover-plane column must be read by base or exit coverage while being a
            // write candidate in neither. Long loop variables keep the loop bound from overflowing
            // int.
            for (long x = publicCityExitRunway.firstExternalTakeoverPlaneBounds().minX();
                 x < publicCityExitRunway.firstExternalTakeoverPlaneBounds().maxXExclusive(); x++) {
                for (long z = publicCityExitRunway.firstExternalTakeoverPlaneBounds().minZ();
                     z < publicCityExitRunway.firstExternalTakeoverPlaneBounds().maxZExclusive(); z++) {
                    final var column = new ExactTerrainPatch.ColumnPosition((int) x, (int) z);
                    require(!publicCityExitBaseBudget.baseCoverage().writeCandidates().contains(column)
                                    && !exitCoverage.writeCandidates().contains(column)
                                    && (publicCityExitBaseBudget.baseCoverage().allColumns().contains(column)
                                    || exitCoverage.allColumns().contains(column)),
                            "S2 public city-exit takeover is not globally read-only");
                }
            }
            // Every addition above went through boundedAdd against this same cap, so reaching this
            // line means the comparison holds.
            return candidateReferences <= MAX_ZONE_COLUMN_REFERENCES;
        } catch (IllegalArgumentException | ArithmeticException malformedOrForbiddenPair) {
            return false;
        }
    }

    /**
     * The projection works in two passes. First it collects the chunks under each zone shifted by
     * the envelope offsets, capped at 512. Then it turns each chunk into a read box padded by the
     * halo. Example: zone x 40..47 with offsets -4 and +4 covers x 36..51, chunks 2 and 3, and
     * chunk 2 with halo 3 reads x 29 through 50.
     */
    private static List<CoarseSurfaceSurveyor.Bounds> projectMaterialReadBounds(List<CandidateZone> zones,
            CoarseSurfaceSurveyor.Bounds survey,
            TerracedFootprintReadEnvelope envelope) {
        long projectionReferences = 0L;
        final TreeSet<TerracedCityRequirementSet.ChunkCell> materialChunks = new TreeSet<>();
        for (CandidateZone zone : zones) {
            final long zoneArea = area(zone.bounds());
            projectionReferences = boundedAdd(projectionReferences, zoneArea,
                    MAX_ZONE_COLUMN_REFERENCES, "Owner/material read projection work budget exceeded");
            projectionReferences = addMaterialTilesForProjection(materialChunks, new CoarseSurfaceSurveyor.Bounds(
                            Math.addExact(zone.bounds().minX(), envelope.minimumX()),
                            Math.addExact(zone.bounds().minZ(), envelope.minimumZ()),
                            Math.addExact(zone.bounds().maxXExclusive(), envelope.maximumX()),
                            Math.addExact(zone.bounds().maxZExclusive(), envelope.maximumZ())),
                    projectionReferences, 512);
        }
        // The reads come out in ChunkCell order of the material chunks. Callers compare them with
        // List.equals, so this order is part of the contract.
        final List<CoarseSurfaceSurveyor.Bounds> reads = new ArrayList<>(materialChunks.size());
        final TreeSet<TerracedCityRequirementSet.ChunkCell> seenChunks = new TreeSet<>();
        final int haloRadius = envelope.haloRadius();
        for (TerracedCityRequirementSet.ChunkCell materialChunk : materialChunks) {
            final int chunkOriginX = Math.multiplyExact(materialChunk.x(), 16);
            final int chunkOriginZ = Math.multiplyExact(materialChunk.z(), 16);
            final CoarseSurfaceSurveyor.Bounds read = new CoarseSurfaceSurveyor.Bounds(
                    Math.subtractExact(chunkOriginX, haloRadius),
                    Math.subtractExact(chunkOriginZ, haloRadius),
                    Math.addExact(Math.addExact(chunkOriginX, 16), haloRadius),
                    Math.addExact(Math.addExact(chunkOriginZ, 16), haloRadius));
            // A read box that leaves the original survey fails the whole projection instead of
            // being clipped.
            require(survey.contains(read),
                    "Owner/material read projection escapes its original survey");
            reads.add(read);
            // seenChunks only charges work and the partition chunk cap for the read boxes; it does
            // not change the returned list.
            projectionReferences = addMaterialTilesForProjection(seenChunks, read,
                    projectionReferences, ExactTerrainReadClosure.MAX_PARTITIONED_CHUNKS);
        }
        require(projectionReferences <= MAX_ZONE_COLUMN_REFERENCES,
                "Owner/material read projection work budget exceeded");
        return List.copyOf(reads);
    }

    /**
     * Adds every chunk a box touches, charging one reference per chunk visited even if it is
     * already in the set. A new chunk is refused once the set holds chunkBudget entries.
     */
    private static long addMaterialTilesForProjection(
            TreeSet<TerracedCityRequirementSet.ChunkCell> chunks,
            CoarseSurfaceSurveyor.Bounds bounds,
            long references, int chunkBudget) {
        final int firstX = Math.floorDiv(bounds.minX(), 16);
        final int firstZ = Math.floorDiv(bounds.minZ(), 16);
        // The exclusive maxima are reduced by one before floorDiv, so a box ending exactly on a
        // chunk edge does not claim the next chunk. For example, x 36 to 52 touches chunks 2 and 3
        // only.
        final int lastX = Math.floorDiv(Math.subtractExact(bounds.maxXExclusive(), 1), 16);
        final int lastZ = Math.floorDiv(Math.subtractExact(bounds.maxZExclusive(), 1), 16);
        for (long x = firstX; x <= lastX; x++) {
            for (long z = firstZ; z <= lastZ; z++) {
                references = boundedAdd(references, 1L, MAX_ZONE_COLUMN_REFERENCES,
                        "Owner/material read projection work budget exceeded");
                final var chunk = new TerracedCityRequirementSet.ChunkCell((int) x, (int) z);
                require(chunks.contains(chunk) || chunks.size() < chunkBudget,
                        "Owner/material read projection chunk budget exceeded");
                chunks.add(chunk);
            }
        }
        return references;
    }

    /**
     * Tests cell by cell that each column of required lies inside at least one available box. The
     * first uncovered cell returns false, and a required box larger than 2^20 cells throws.
     */
    private static boolean coveredByBounds(CoarseSurfaceSurveyor.Bounds required,
            List<CoarseSurfaceSurveyor.Bounds> available) {
        long work = 0L;
        for (long x = required.minX(); x < required.maxXExclusive(); x++) {
            for (long z = required.minZ(); z < required.maxZExclusive(); z++) {
                work = boundedAdd(work, 1L, MAX_ZONE_COLUMN_REFERENCES,
                        "S2 public city-exit material coverage budget exceeded");
                final int blockX = (int) x;
                final int blockZ = (int) z;
                if (available.stream().noneMatch(
                        bounds -> contains(bounds, blockX, blockZ))) {
                    return false;
                }
            }
        }
        return true;
    }

    public static PublicCityExitIntent projectPublicCityExit(
            TerracedCoarseLayoutSolver.Receipt coarseLayoutReceipt) {
        final TerracedCoarseLayoutSolver.Receipt layout = Objects.requireNonNull(
                coarseLayoutReceipt, "selected coarse layout");
        // The receipt's canonical root is recomputed, so a receipt whose stored root differs from
        // its payload is rejected before its hint is trusted.
        require(layout.rootSha256().equals(layout.canonicalRootSha256()),
                "Public city-exit S2 receipt root differs from its canonical payload");
        final TerracedCityPlanningBasis basis = Objects.requireNonNull(
                layout.planningBasis(), "public city-exit planning basis");
        final TerracedCatalogDemandReceipt catalogDemand = Objects.requireNonNull(
                layout.catalogDemandReceipt(), "public city-exit catalog demand receipt");
        final CoarseSurfaceSurveyor.Result coarseSurvey = Objects.requireNonNull(
                layout.coarseSurvey(), "public city-exit coarse survey");
        validateNonAuthority(layout, basis, catalogDemand, coarseSurvey);
        validateSelectedLayoutIdentity(layout, basis, catalogDemand, coarseSurvey);
        // The hint is mandatory; a layout without one cannot produce a runway or an intent.
        final TerracedCoarseLayoutSolver.PublicCityExitHint hint =
                layout.publicCityExitHint().orElseThrow(() -> new IllegalArgumentException(
                        "Current S3 planning requires an S2-v14 public city-exit hint"));
        // Each of the four hint flags must be false.
        require(!hint.exactConstructionApproved() && !hint.gatewayV1Published()
                        && !hint.runtimeEligible() && !hint.authorizesMaterialization(),
                "S2 public city-exit hint unexpectedly grants downstream authority");

        final TreeSet<TerracedCityRequirementSet.ChunkCell> cityChunks =
                canonicalChunkSet(layout.cityMask(), "city mask");
        final TreeSet<TerracedCityRequirementSet.ChunkCell> workChunks =
                canonicalChunkSet(layout.workMask(), "work mask");
        // The hint must cross the city edge: the last street chunk lies in the mask and the first
        // outside chunk does not.
        require(cityChunks.contains(hint.lastCityStreetChunk())
                        && !cityChunks.contains(hint.firstOutsideCityChunk()),
                "Public city-exit hint does not cross the selected city mask");
        // An outside chunk inside the search envelope must belong to the exterior complement of
        // the city mask, so the runway cannot lead into an enclosed hole. An outside chunk beyond
        // the envelope passes without this test.
        require(!basis.searchEnvelope().contains(hint.firstOutsideCityChunk())
                        || TerracedCoarseLayoutSolver.exteriorComplement(
                                basis.searchEnvelope(), cityChunks).contains(
                                hint.firstOutsideCityChunk()),
                "Public city-exit hint reaches an enclosed city-mask hole, not the exterior");
        // The start chunk must lie on the path of at least one selected corridor hint.
        require(layout.corridorHints().stream().anyMatch(corridor ->
                        corridor.path().contains(hint.lastCityStreetChunk())),
                "Public city-exit does not start on a genuine selected city street");
        // The hint ID is recomputed from the city, the corridor hints and the hint fields, so
        // altering any of them changes the expected ID and fails here.
        require(hint.id().equals(TerracedCoarseLayoutSolver.publicCityExitHintId(
                        basis.cityId(), cityChunks, layout.corridorHints(), hint.lastCityStreetChunk(),
                        hint.firstOutsideCityChunk(), hint.outwardDirection(),
                        hint.lastCityCoarseSurfaceY(), hint.firstOutsideCoarseSurfaceY(),
                        hint.vehicleWidthBlocks(), hint.leftFootpathWidthBlocks(), hint.rightFootpathWidthBlocks())),
                "Public city-exit hint identity differs from its city/corridor topology");

        // The secondary-road policy must describe the same 3 + 6 + 3 cross-section as the hint and
        // the class constants.
        final TerracedCityPolicy.RoadLimits roadPolicy = basis.cityPolicy().secondaryRoad();
        require(roadPolicy.roadWidth() == PUBLIC_CITY_EXIT_VEHICLE_WIDTH_BLOCKS
                        && roadPolicy.sidewalkWidth() == PUBLIC_CITY_EXIT_LEFT_FOOTPATH_WIDTH_BLOCKS
                        && roadPolicy.sidewalkWidth() == PUBLIC_CITY_EXIT_RIGHT_FOOTPATH_WIDTH_BLOCKS
                        && hint.vehicleWidthBlocks() == PUBLIC_CITY_EXIT_VEHICLE_WIDTH_BLOCKS
                        && hint.leftFootpathWidthBlocks() == PUBLIC_CITY_EXIT_LEFT_FOOTPATH_WIDTH_BLOCKS
                        && hint.rightFootpathWidthBlocks() == PUBLIC_CITY_EXIT_RIGHT_FOOTPATH_WIDTH_BLOCKS
                        && hint.travelSurfaceWidthBlocks() == PUBLIC_CITY_EXIT_TOTAL_WIDTH_BLOCKS,
                "Public city-exit cross-section must be exactly 3 FOOTPATH + 6 vehicle + 3 FOOTPATH");
        // The policy's terrain transition length must equal the 32-plane ownership strip used by
        // the projection.
        require(basis.cityPolicy().terrain().transitionBlocks()
                        == PUBLIC_CITY_EXIT_TRANSITION_BLOCKS,
                "Public city-exit transition must contain exactly 32 Cities work planes");
        // These three policy values are later copied into the intent and hashed.
        require(roadPolicy.clearance() == PUBLIC_CITY_EXIT_CLEARANCE_BLOCKS
                        && roadPolicy.foundationDepth() == PUBLIC_CITY_EXIT_FOUNDATION_DEPTH_BLOCKS
                        && roadPolicy.bridgeDeckThickness() == PUBLIC_CITY_EXIT_BRIDGE_DECK_THICKNESS_BLOCKS,
                "Public city-exit clearance/foundation profile differs from secondary-road policy");
        // Reads the coarse surface height at both chunk centres again and requires the values the
        // hint recorded.
        require(coarseSurfaceY(coarseSurvey.mesh(), hint.lastCityStreetChunk())
                        == hint.lastCityCoarseSurfaceY()
                        && coarseSurfaceY(coarseSurvey.mesh(), hint.firstOutsideCityChunk())
                        == hint.firstOutsideCoarseSurfaceY(),
                "Public city-exit coarse height observations changed after S2");
        // Both recorded heights must lie in the world pin's half-open Y range.
        require(hint.lastCityCoarseSurfaceY() >= basis.worldPinIdentity().minimumY()
                        && hint.lastCityCoarseSurfaceY() < basis.worldPinIdentity().maximumYExclusive()
                        && hint.firstOutsideCoarseSurfaceY() >= basis.worldPinIdentity().minimumY()
                        && hint.firstOutsideCoarseSurfaceY() < basis.worldPinIdentity().maximumYExclusive(),
                "Public city-exit coarse heights escape the bound world domain");

        final CityBuildingMetadataAdapter.Direction outwardDirection = hint.outwardDirection();
        // The fixed shape is checked inside the record; the checks below tie that shape to the
        // layout.
        final PublicCityExitRunway runway = projectPublicCityExitRunway(hint);
        final CoarseSurfaceSurveyor.Bounds cityApproach = runway.cityApproachBounds();
        final CoarseSurfaceSurveyor.Bounds cityConnectionPlane = runway.cityConnectionPlaneBounds();
        final CoarseSurfaceSurveyor.Bounds lastCityMaskPlane =
                runway.lastCityMaskPlaneBounds();
        final CoarseSurfaceSurveyor.Bounds firstCitiesWorkPlane =
                runway.firstCitiesWorkPlaneBounds();
        final CoarseSurfaceSurveyor.Bounds ownershipCandidate =
                runway.ownershipCandidateBounds();
        final CoarseSurfaceSurveyor.Bounds lastCitiesOwnedCandidatePlane =
                runway.lastCitiesOwnedCandidatePlaneBounds();
        final CoarseSurfaceSurveyor.Bounds firstExternalTakeoverPlane =
                runway.firstExternalTakeoverPlaneBounds();
        final CoarseSurfaceSurveyor.Bounds travel = runway.travelBounds();
        final CoarseSurfaceSurveyor.Bounds fullConstruction =
                runway.constructionCandidateBounds();
        final CoarseSurfaceSurveyor.Bounds exactRead = runway.exactReadBounds();
        final CoarseSurfaceSurveyor.Bounds leftRetainingSupport =
                runway.leftRetainingSupportCandidateBounds();
        final CoarseSurfaceSurveyor.Bounds rightRetainingSupport =
                runway.rightRetainingSupportCandidateBounds();
        final CoarseSurfaceSurveyor.Bounds leftFootpath = runway.leftFootpathBounds();
        final CoarseSurfaceSurveyor.Bounds vehicle = runway.vehicleBounds();
        final CoarseSurfaceSurveyor.Bounds rightFootpath = runway.rightFootpathBounds();

        // These repeat the record's length and width checks on the values as returned by the
        // record's accessors.
        require(longitudinalLength(ownershipCandidate, outwardDirection)
                        == PUBLIC_CITY_EXIT_TRANSITION_BLOCKS
                        && crossSectionWidth(ownershipCandidate, outwardDirection)
                        == PUBLIC_CITY_EXIT_TOTAL_WIDTH_BLOCKS,
                "Public city-exit ownership candidate is not exactly 32 by 12 blocks");
        require(longitudinalLength(lastCityMaskPlane, outwardDirection) == 1
                        && longitudinalLength(firstCitiesWorkPlane, outwardDirection) == 1
                        && longitudinalLength(lastCitiesOwnedCandidatePlane, outwardDirection) == 1
                        && longitudinalLength(firstExternalTakeoverPlane, outwardDirection) == 1,
                "Public city-exit boundary/takeover geometry is not plane-exact");
        // EAST from chunk x = 2: the approach x 40..47 lies inside chunk bounds x 32..47, and the
        // first work plane x = 48 must lie inside the hint's first outside chunk.
        require(chunkBounds(hint.lastCityStreetChunk()).contains(cityApproach)
                        && chunkBounds(hint.firstOutsideCityChunk()).contains(firstCitiesWorkPlane),
                "Public city-exit boundary planes differ from their S2 chunks");

        // The layout's own zones must stay below the cap so the exit zone can be added.
        final List<CandidateZone> exactBaseZones = snapshotZones(layout.exactCandidateZones());
        require(exactBaseZones.size() < MAX_CANDIDATE_ZONES,
                "Public city-exit construction exceeds the candidate-zone budget");
        // Every cell of the connection plane must lie under a city-corridor zone of this city,
        // which attaches the runway to an existing corridor.
        require(coveredByCityCorridorCandidates(cityConnectionPlane, exactBaseZones, basis.cityId()),
                "Public city-exit construction does not meet a genuine S2 city corridor");
        // Base zones may overlap travel only when they are this city's corridors that also reach
        // into the approach. Pads, retaining zones, and corridors lying only in the ownership
        // strip are refused.
        require(exactBaseZones.stream().filter(zone -> intersects(travel, zone.bounds()))
                        .allMatch(zone -> zone.ownerKind() == OwnerKind.CITY_CORRIDOR
                                && zone.semantic() == Semantic.CORRIDOR
                                && zone.ownerId().equals(basis.cityId()) && intersects(cityApproach, zone.bounds())),
                "Public city-exit construction overlaps a non-corridor S2 candidate");
        // The ownership strip and the takeover plane must each be free of every base zone.
        require(exactBaseZones.stream().noneMatch(zone -> intersects(ownershipCandidate, zone.bounds())),
                "Public city-exit ownership candidate overlaps an existing S2 candidate");
        require(exactBaseZones.stream().noneMatch(
                        zone -> intersects(firstExternalTakeoverPlane, zone.bounds())),
                "First external takeover plane overlaps an existing write candidate");
        // The support strips follow the same rule as travel: only this city's corridors that reach
        // into the approach may overlap them.
        for (final CoarseSurfaceSurveyor.Bounds support : List.of(
                leftRetainingSupport, rightRetainingSupport)) {
            require(exactBaseZones.stream()
                            .filter(zone -> intersects(support, zone.bounds()))
                            .allMatch(zone -> zone.ownerKind() == OwnerKind.CITY_CORRIDOR
                                    && zone.semantic() == Semantic.CORRIDOR
                                    && zone.ownerId().equals(basis.cityId())
                                    && intersects(cityApproach, zone.bounds())),
                    "Public city-exit retaining support overlaps a non-corridor candidate");
        }
        // No building or public-space pad may touch travel, either support strip, or the takeover
        // plane.
        final List<CoarseSurfaceSurveyor.Bounds> selectedPads = selectedPadBounds(layout);
        require(selectedPads.stream().noneMatch(pad -> intersects(travel, pad))
                        && selectedPads.stream().noneMatch(pad ->
                        intersects(leftRetainingSupport, pad) || intersects(rightRetainingSupport, pad))
                        && selectedPads.stream().noneMatch(
                        pad -> intersects(firstExternalTakeoverPlane, pad)),
                "Public city-exit travel/support/takeover geometry intersects a selected pad");

        // The last city-mask plane lies entirely in city chunks, while no ownership-strip or
        // takeover chunk is a city chunk.
        require(chunks(lastCityMaskPlane).stream().allMatch(cityChunks::contains)
                        && chunks(ownershipCandidate).stream()
                        .noneMatch(cityChunks::contains)
                        && chunks(firstExternalTakeoverPlane).stream()
                        .noneMatch(cityChunks::contains),
                "Public city-exit boundary/transition/takeover differs from the city mask");
        // The ownership strip and takeover plane must also avoid every chunk of the original work
        // mask.
        require(chunks(ownershipCandidate).stream().noneMatch(workChunks::contains)
                        && chunks(firstExternalTakeoverPlane).stream().noneMatch(workChunks::contains),
                "Public city-exit transition or takeover collides with the original work mask");
        final CoarseSurfaceSurveyor.Bounds originalSurvey = coarseSurvey.plan().surveyBounds();
        // The approach, the takeover plane and the travel classification halo must all lie inside
        // the original survey.
        require(originalSurvey.contains(cityApproach)
                        && originalSurvey.contains(firstExternalTakeoverPlane)
                        && originalSurvey.contains(expand(travel,
                        Math.addExact(basis.featurePolicy().cardinalRadiusBlocks(), 1))),
                "Public city-exit planning/read geometry escapes the original coarse survey");

        // The chunks under the exit read are added to the layout work mask, and both chunk sets
        // must stay at or under 512.
        final TreeSet<TerracedCityRequirementSet.ChunkCell> exitReadChunks =
                new TreeSet<>(chunks(exactRead));
        final TreeSet<TerracedCityRequirementSet.ChunkCell> planningWorkChunks =
                new TreeSet<>(workChunks);
        planningWorkChunks.addAll(exitReadChunks);
        require(exitReadChunks.size() <= 512
                        && planningWorkChunks.size() <= 512,
                "Public city-exit planning/read mask exceeds the exact chunk budget");
        // The planning ID is a hash of the hint, city, every runway bound, both masks and the
        // policy values.
        final String planningId = publicCityExitPlanningId(
                hint, basis.cityId(), cityApproach, lastCityMaskPlane, firstCitiesWorkPlane,
                ownershipCandidate, lastCitiesOwnedCandidatePlane, firstExternalTakeoverPlane,
                travel, exactRead, leftRetainingSupport, rightRetainingSupport,
                leftFootpath, vehicle, rightFootpath, List.copyOf(planningWorkChunks),
                List.copyOf(exitReadChunks), roadPolicy.clearance(), roadPolicy.foundationDepth(),
                roadPolicy.bridgeDeckThickness());
        // The zone ID is the planning ID plus a suffix, so any change to the runway geometry also
        // changes the zone's ID.
        final CandidateZone construction = new CandidateZone(
                planningId + "/construction_candidate", OwnerKind.PUBLIC_CITY_EXIT,
                basis.cityId(), Semantic.CORRIDOR, fullConstruction);
        return new PublicCityExitIntent(planningId, hint.id(), basis.cityId(),
                hint.lastCityStreetChunk(), hint.firstOutsideCityChunk(), outwardDirection,
                hint.lastCityCoarseSurfaceY(), hint.firstOutsideCoarseSurfaceY(),
                hint.vehicleWidthBlocks(), hint.leftFootpathWidthBlocks(),
                hint.rightFootpathWidthBlocks(), PUBLIC_CITY_EXIT_TRANSITION_BLOCKS,
                roadPolicy.clearance(), roadPolicy.foundationDepth(),
                roadPolicy.bridgeDeckThickness(), cityApproach, lastCityMaskPlane,
                firstCitiesWorkPlane, ownershipCandidate, lastCitiesOwnedCandidatePlane,
                firstExternalTakeoverPlane, travel, exactRead, leftRetainingSupport,
                rightRetainingSupport, leftFootpath, vehicle, rightFootpath,
                List.copyOf(planningWorkChunks), List.copyOf(exitReadChunks), construction);
    }

    /**
     * Succeeds only when the plan was compiled against this exact intent root and this intent
     * carries a core read demand whose footprint envelope binds the plan's materials. Intents
     * built by the two-argument derive fail here.
     */
    public void verifyCoreReadBasis(TerracedFunctionalBlockPlan functionalPlan) {
        Objects.requireNonNull(functionalPlan);
        require(rootSha256.equals(functionalPlan.geometry()
                        .exactTerrainDerivationIntentRootSha256()),
                "Compiled block plan belongs to another exact read intent");
        final TerracedCoreReadDemand demand =
                coreReadDemand.orElseThrow(() -> new IllegalArgumentException(
                        "Complete owner agreement requires upfront material/core read demand"));
        demand.footprintEnvelope().verifyMaterialBinding(functionalPlan.materials());
    }

    public TerracedCityPlanningBasis planningBasis() { return planningBasis; }
    public String planningBasisRootSha256() { return planningBasis.rootSha256(); }
    public String coarseLayoutReceiptRootSha256() { return coarseLayoutReceiptRootSha256; }
    public String catalogDemandReceiptRootSha256() { return catalogDemandReceiptRootSha256; }
    public CoarseSurfaceSurveyor.Receipt coarseSurveyReceipt() { return coarseSurveyReceipt; }
    public String coarseSurveyReceiptRootSha256() { return coarseSurveyReceipt.rootSha256(); }
    public ExactTerrainSourceDescriptor exactSourceDescriptor() { return exactSourceDescriptor; }
    public String exactSourceDescriptorRootSha256() { return exactSourceDescriptor.canonicalRootSha256(); }
    public List<CandidateZone> candidateZones() { return candidateZones; }
    public ExactTerrainReadClosure readClosure() { return readClosure; }
    public NavigableMap<ExactTerrainPatch.ColumnPosition,
            ExactNaturalTerrainProfileDerivation.ColumnDisposition> columnDispositions() {
        return columnDispositions;
    }
    public List<ExactTerraceTerrainSnapshotDerivation.InterventionZone>
            interventionZones() {
        return interventionZones;
    }
    public String rootSha256() { return rootSha256; }
    /**
     * Returns the same stored value as rootSha256().
     */
    public String canonicalRootSha256() { return rootSha256; }
    public Stage stage() { return Stage.EXACT_DERIVATION_INTENT; }
    /**
     * Constant false: this intent only plans reads.
     */
    public boolean runtimeEligible() { return false; }
    public boolean authorizesMaterialization() { return false; }

    /**
     * The single stage name that canonicalRoot hashes.
     */
    public enum Stage { EXACT_DERIVATION_INTENT }

    /**
     * validateOwnersAndCoverage ties each kind to one semantic and one layout source: building
     * pads, public-space pads, corridor hints, retaining engineering bounds, and the projected
     * exit.
     */
    public enum OwnerKind {
        BUILDING_DEMAND,
        PUBLIC_SPACE,
        CITY_CORRIDOR,
        RETAINING_ENGINEERING,
        PUBLIC_CITY_EXIT
    }

    /**
     * Each input must declare itself non-runtime and non-materializing. The layout must also be at
     * the coarse selection stage with provisional status.
     */
    private static void validateNonAuthority(
            TerracedCoarseLayoutSolver.Receipt coarseLayout,
            TerracedCityPlanningBasis planningBasis,
            TerracedCatalogDemandReceipt catalogDemand,
            CoarseSurfaceSurveyor.Result coarseSurvey) {
        require(coarseLayout.stage()
                        == TerracedCoarseLayoutSolver.Stage.COARSE_LAYOUT_SELECTION
                        && coarseLayout.status()
                        == TerracedCoarseLayoutSolver.Status
                        .PROVISIONAL_NON_AUTHORIZING
                        && !coarseLayout.runtimeEligible()
                        && !coarseLayout.authorizesMaterialization(),
                "Coarse-layout receipt unexpectedly authorizes runtime work");
        require(!planningBasis.runtimeEligible()
                        && !planningBasis.authorizesMaterialization(),
                "Planning basis unexpectedly authorizes runtime work");
        require(!catalogDemand.runtimeEligible()
                        && !catalogDemand.authorizesMaterialization(),
                "Catalog-demand receipt unexpectedly authorizes runtime work");
        // The survey result, its receipt and its mesh are each checked on their own.
        require(!coarseSurvey.runtimeEligible()
                        && !coarseSurvey.authorizesMaterialization()
                        && !coarseSurvey.receipt().runtimeEligible()
                        && !coarseSurvey.receipt().authorizesMaterialization()
                        && !coarseSurvey.mesh().runtimeEligible()
                        && !coarseSurvey.mesh().authorizesMaterialization(),
                "Coarse surface survey unexpectedly authorizes runtime work");
    }

    private static void validateSelectedLayoutIdentity(
            TerracedCoarseLayoutSolver.Receipt layout,
            TerracedCityPlanningBasis basis,
            TerracedCatalogDemandReceipt catalogDemand,
            CoarseSurfaceSurveyor.Result coarseSurvey) {
        // The stored root must equal the root recomputed from the payload, and each component root
        // must match the object supplied with it.
        require(layout.rootSha256().equals(layout.canonicalRootSha256()),
                "Coarse-layout receipt root differs");
        require(layout.planningBasisRootSha256().equals(basis.rootSha256()),
                "Coarse-layout planning-basis root differs");
        require(layout.catalogDemandReceiptRootSha256().equals(catalogDemand.rootSha256()),
                "Coarse-layout catalog-demand root differs");
        require(layout.coarseSurveyReceiptRootSha256().equals(coarseSurvey.receipt().rootSha256()),
                "Coarse-layout survey root differs");
        // The same basis object is accepted directly; otherwise the two roots must match.
        require(catalogDemand.planningBasis() == basis
                        || catalogDemand.planningBasis().rootSha256().equals(basis.rootSha256()),
                "Catalog-demand receipt belongs to a different planning basis");
        // The catalog generation revision and root, and the catalog snapshot signature, must all
        // match the basis catalog pin.
        require(catalogDemand.catalogGenerationReceipt().descriptor().revision()
                        == basis.catalogPin().generation()
                        && catalogDemand.catalogGenerationReceipt().descriptor().rootSha256()
                        .equals(basis.catalogPin().rootSha256())
                        && catalogDemand.catalogSnapshot().signature()
                        .equals(basis.catalogPin().rootSha256()),
                "Catalog-demand receipt differs from the planning catalog pin");
    }

    private static void validateIdentityClosure(
            TerracedCityPlanningBasis basis,
            CoarseSurfaceSurveyor.Result coarseSurvey,
            ExactTerrainSourceDescriptor source) {
        final TerracedWorldPinIdentity world = basis.worldPinIdentity();
        // The exact source must share the world pin's seed, dimension, vertical range, classifier
        // root and descriptor root.
        require(world.worldSeed() == source.worldSeed(),
                "Exact terrain world seed differs from the world pin");
        require(world.dimensionId().equals(source.dimensionId()),
                "Exact terrain dimension differs from the world pin");
        require(world.minimumY() == source.minimumY()
                        && world.maximumYExclusive() == source.maximumYExclusive(),
                "Exact terrain vertical domain differs from the world pin");
        require(world.terrainClassifierRootSha256().equals(source.classifierRootSha256()),
                "Exact terrain classifier root differs from the world pin");
        require(world.exactTerrainSourceDescriptorRootSha256()
                        .equals(source.canonicalRootSha256()),
                "Exact terrain source descriptor root differs from the world pin");
        // The coarse mesh's source must also match the pin, and the survey receipt must quote that
        // source's root.
        final SourceDescriptor meshSource = Objects.requireNonNull(
                coarseSurvey.mesh().sourceDescriptor(), "coarse surface source descriptor");
        require(meshSource.worldSeed() == world.worldSeed(),
                "Coarse surface world seed differs from the world pin");
        require(meshSource.dimensionId().equals(world.dimensionId()),
                "Coarse surface dimension differs from the world pin");
        require(meshSource.minimumY() == world.minimumY()
                        && meshSource.maximumYExclusive() == world.maximumYExclusive(),
                "Coarse surface vertical domain differs from the world pin");
        require(coarseSurvey.receipt().sourceDescriptorRootSha256()
                        .equals(meshSource.canonicalRootSha256()),
                "Coarse survey receipt source descriptor root differs");
        // The request core must equal the search envelope converted to blocks. For example,
        // envelope chunks (-2, -3) to (1, 4) give x -32 to 32 and z -48 to 80, maxima exclusive.
        final CoarseSurfaceSurveyor.Bounds searchCore =
                searchCoreBounds(basis.searchEnvelope());
        final CoarseSurfaceSurveyor.Request request = coarseSurvey.receipt().request();
        require(request.coreBounds().equals(searchCore),
                "Coarse request core differs from the planning search envelope");
        require(request.haloBlocks() == basis.cityPolicy().terrain().surveyHaloBlocks(),
                "Coarse request halo differs from the terraced-city policy");
        // The plan carried by the result must equal the plan recorded in its receipt.
        require(coarseSurvey.plan().equals(coarseSurvey.receipt().plan()),
                "Coarse survey plan differs from its receipt");
    }

    /**
     * Rebuilds the complete expected zone map from the layout, compares it with the supplied zones
     * by ID, then checks per-kind rules and minimum counts. The steps depend on each other: pads
     * are validated before the masks, and the masks before the corridors and retaining bounds
     * derived from them.
     */
    private static void validateOwnersAndCoverage(
            TerracedCoarseLayoutSolver.Receipt layout,
            TerracedCityPlanningBasis basis,
            CoarseSurfaceSurveyor.Result coarseSurvey,
            List<CandidateZone> candidates) {
        // Owner lookups for the demand IDs that candidate zones may name.
        final Map<String, TerracedCityPlanningBasis.BuildingDemand> buildingById =
                new HashMap<>();
        for (TerracedCityPlanningBasis.BuildingDemand demand : basis.buildingDemands()) {
            buildingById.put(demand.id(), demand);
        }
        final Map<String, TerracedCityPlanningBasis.PublicSpaceMinimum> publicById =
                new HashMap<>();
        for (TerracedCityPlanningBasis.PublicSpaceMinimum minimum : basis.publicSpaceMinimums()) {
            publicById.put(minimum.id(), minimum);
        }
        final Map<String, Long> buildingCoverage = new HashMap<>();
        final Map<String, Long> publicCoverage = new HashMap<>();
        final CoarseSurfaceSurveyor.Bounds searchCore = searchCoreBounds(basis.searchEnvelope());
        final CoarseSurfaceSurveyor.Bounds surveyBounds = coarseSurvey.plan().surveyBounds();
        long primaryZones = 0L;
        long corridorZones = 0L;
        long retainingEngineeringZones = 0L;
        long publicExitZones = 0L;

        final TreeMap<String, TerracedCoarseLayoutSolver.BuildingPad> padById = new TreeMap<>();
        final HashSet<CoarseSurfaceSurveyor.Bounds> padBounds = new HashSet<>();
        // Pad IDs must be unique within each kind, and no two pads of either kind may share
        // bounds. padBounds is also used later to drop corridor boxes equal to a pad box.
        for (TerracedCoarseLayoutSolver.BuildingPad pad : layout.buildingPads()) {
            require(padById.put(pad.id(), pad) == null,
                    "Coarse layout contains a duplicate building-pad ID");
            require(padBounds.add(pad.bounds().asSurveyBounds()),
                    "Coarse layout contains duplicate pad bounds");
        }
        final TreeMap<String, TerracedCoarseLayoutSolver.PublicSpacePad> publicSpaceById =
                new TreeMap<>();
        for (TerracedCoarseLayoutSolver.PublicSpacePad pad : layout.publicSpaces()) {
            require(publicSpaceById.put(pad.id(), pad) == null,
                    "Coarse layout contains a duplicate public-space pad ID");
            require(padBounds.add(pad.bounds().asSurveyBounds()),
                    "Coarse layout contains duplicate pad bounds");
        }
        final TreeSet<TerracedCityRequirementSet.ChunkCell> cityMask =
                canonicalChunkSet(layout.cityMask(), "city mask");
        final TreeSet<TerracedCityRequirementSet.ChunkCell> coarseWorkMask =
                canonicalChunkSet(layout.workMask(), "work mask");
        // The work mask must contain the whole city mask, the city mask must contain the planning
        // centre, and the city mask must stay inside the search envelope.
        require(coarseWorkMask.containsAll(cityMask),
                "Coarse work mask does not contain the complete city mask");
        require(cityMask.contains(basis.searchCenterChunk()),
                "Coarse city mask omits the planning center");
        require(cityMask.stream().allMatch(basis.searchEnvelope()::contains),
                "Coarse city mask escapes the planning search envelope");
        final TreeSet<TerracedCityRequirementSet.ChunkCell> corridorMask = new TreeSet<>();
        for (TerracedCoarseLayoutSolver.CorridorHint hint : layout.corridorHints()) {
            // Corridor and owner IDs must carry the identity prefix; full ID syntax is checked
            // later by CandidateZone.
            require(hint.id() != null && hint.id().startsWith("b7_cities:"),
                    "Coarse corridor hint has an invalid DTC identity");
            require(hint.ownerId() != null && hint.ownerId().startsWith("b7_cities:"),
                    "Coarse corridor owner has an invalid DTC identity");
            require(coarseWorkMask.containsAll(hint.path()),
                    "Coarse corridor hint escapes the selected work mask");
            require(isContiguousPath(hint.path()), "Coarse corridor hint is not a contiguous chunk path");
            corridorMask.addAll(hint.path());
        }
        require(!corridorMask.isEmpty(), "Coarse layout contains no selected corridor path");
        // The work mask must equal the city mask plus the chunks under every pad plus every
        // corridor path chunk, with nothing extra.
        final TreeSet<TerracedCityRequirementSet.ChunkCell> derivedWorkMask = new TreeSet<>(cityMask);
        for (TerracedCoarseLayoutSolver.BuildingPad pad : padById.values()) {
            derivedWorkMask.addAll(chunks(pad.bounds()));
        }
        for (TerracedCoarseLayoutSolver.PublicSpacePad pad : publicSpaceById.values()) {
            derivedWorkMask.addAll(chunks(pad.bounds()));
        }
        derivedWorkMask.addAll(corridorMask);
        require(coarseWorkMask.equals(derivedWorkMask),
                "Coarse work mask differs from pads, city mask and corridor paths");
        // Each work chunk's centre block, chunk * 16 + 8, must lie inside the survey.
        require(coarseWorkMask.stream().allMatch(chunk ->
                        chunkCenterInside(chunk, surveyBounds)),
                "Coarse work mask escapes the bounded survey");
        validatePrimaryTraderSelection(layout, basis, padById, cityMask);
        final String primaryPadId = layout.primaryTrader().buildingPadId();
        final String primaryZoneId = primaryPadId + "/exact";

        // Expected zones keyed by ID. Pad zones are named after their pad ID with an /exact
        // suffix.
        final TreeMap<String, CandidateZone> expected = new TreeMap<>();
        for (TerracedCoarseLayoutSolver.BuildingPad pad : padById.values()) {
            final CandidateZone zone = new CandidateZone(
                    pad.id() + "/exact", OwnerKind.BUILDING_DEMAND, pad.demandId(), Semantic.PAD,
                    pad.bounds().asSurveyBounds());
            require(expected.put(zone.id(), zone) == null,
                    "Coarse layout projects a duplicate exact candidate ID");
        }
        for (TerracedCoarseLayoutSolver.PublicSpacePad pad : publicSpaceById.values()) {
            final CandidateZone zone = new CandidateZone(
                    pad.id() + "/exact", OwnerKind.PUBLIC_SPACE, pad.minimumId(), Semantic.PAD,
                    pad.bounds().asSurveyBounds());
            require(expected.put(zone.id(), zone) == null,
                    "Coarse layout projects a duplicate exact candidate ID");
        }
        // Corridor boxes are numbered in this coordinate order, so a corridor zone's ID depends
        // only on its geometry. For example, the third kept box gets /0002.
        final Comparator<CoarseSurfaceSurveyor.Bounds> boundsOrder = Comparator
                .comparingInt(CoarseSurfaceSurveyor.Bounds::minX)
                .thenComparingInt(CoarseSurfaceSurveyor.Bounds::minZ)
                .thenComparingInt(CoarseSurfaceSurveyor.Bounds::maxXExclusive)
                .thenComparingInt(CoarseSurfaceSurveyor.Bounds::maxZExclusive);
        final TreeSet<CoarseSurfaceSurveyor.Bounds> corridorBounds = new TreeSet<>(boundsOrder);
        final List<TerracedCoarseLayoutSolver.BlockRect> layoutPadBounds =
                TerracedCoarseLayoutSolver.selectedPadBounds(layout);
        for (TerracedCoarseLayoutSolver.CorridorHint hint : layout.corridorHints()) {
            corridorBounds.addAll(TerracedCoarseLayoutSolver
                    .padFreeCorridorReadBounds(hint, layoutPadBounds));
        }
        // The index grows only for kept boxes, so corridor IDs run without gaps from /0000.
        int corridorIndex = 0;
        for (CoarseSurfaceSurveyor.Bounds bounds : corridorBounds) {
            if (!padBounds.add(bounds)) {
                // Bounds already taken by a pad or an earlier corridor are skipped.
                continue;
            }
            final CandidateZone zone = new CandidateZone(
                    String.format("b7_cities:coarse_corridor/%04d", corridorIndex++),
                    OwnerKind.CITY_CORRIDOR, basis.cityId(), Semantic.CORRIDOR, bounds);
            require(expected.put(zone.id(), zone) == null,
                    "Coarse layout projects a duplicate exact corridor ID");
        }
        // At least one corridor box must survive the removal of boxes equal to pad boxes.
        require(corridorIndex >= 1, "Coarse layout projects no exact corridor candidate");

        // Retaining engineering may not claim any pad box or any corridor box, including corridor
        // boxes skipped as equal to a pad.
        final ArrayList<TerracedCoarseLayoutSolver.BlockRect> engineeringBlocked =
                new ArrayList<>(layoutPadBounds);
        corridorBounds.forEach(bounds -> engineeringBlocked.add(
                new TerracedCoarseLayoutSolver.BlockRect(bounds.minX(), bounds.minZ(),
                        bounds.maxXExclusive(), bounds.maxZExclusive())));
        final List<CoarseSurfaceSurveyor.Bounds> retainingEngineeringBounds =
                TerracedCoarseLayoutSolver.retainingEngineeringBounds(
                        basis, surveyBounds, layoutPadBounds, engineeringBlocked);
        int retainingEngineeringIndex = 0;
        for (CoarseSurfaceSurveyor.Bounds bounds : retainingEngineeringBounds) {
            final CandidateZone zone = new CandidateZone(
                    String.format("b7_cities:coarse_retaining/%04d",
                            retainingEngineeringIndex++),
                    OwnerKind.RETAINING_ENGINEERING, basis.cityId(), Semantic.RETAINING,
                    bounds);
            require(expected.put(zone.id(), zone) == null,
                    "Coarse layout projects a duplicate exact retaining-reserve ID");
        }
        // The public city-exit candidate is re-projected from the S2 hint and
        // must match the supplied candidate exactly.
        final CandidateZone expectedPublicCityExitZone =
                projectPublicCityExit(layout).constructionCandidateZone();
        require(expected.put(expectedPublicCityExitZone.id(), expectedPublicCityExitZone) == null,
                "Coarse layout projects a duplicate public city-exit candidate ID");
        // snapshotZones already made the IDs unique, so no put here overwrites an earlier zone.
        final TreeMap<String, CandidateZone> actual = new TreeMap<>();
        for (CandidateZone candidate : candidates) {
            actual.put(candidate.id(), candidate);
        }
        require(actual.equals(expected), "Exact candidate zones differ from the selected coarse layout");

        // Every zone must lie inside the survey and satisfy the rules of its own owner kind.
        for (CandidateZone candidate : candidates) {
            require(surveyBounds.contains(candidate.bounds()),
                    "Candidate zone lies outside the bounded coarse survey");
            switch (candidate.ownerKind()) {
                case BUILDING_DEMAND -> {
                    require(candidate.semantic() == Semantic.PAD,
                            "Building-demand candidate must have PAD semantics");
                    require(buildingById.containsKey(candidate.ownerId()),
                            "Candidate zone has an unknown building-demand owner");
                    buildingCoverage.merge(candidate.ownerId(), 1L,
                            ExactTerrainDerivationIntent::safeAdd);
                    // Only the zone derived from the primary trader's pad counts toward
                    // primaryZones.
                    if (candidate.id().equals(primaryZoneId)) {
                        primaryZones = safeAdd(primaryZones, 1L);
                        if (layout.primaryTrader().insideCity()) {
                            // Only an internal PRIMARY_TRADER pad must lie in the planning window.
                            require(searchCore.contains(candidate.bounds()),
                                    "Internal PRIMARY_TRADER pad lies outside the planning search envelope");
                        }
                    } else {
                        require(searchCore.contains(candidate.bounds()),
                                "Regular building pad lies outside the planning search envelope");
                    }
                }
                case PUBLIC_SPACE -> {
                    require(candidate.semantic() == Semantic.PAD,
                            "Public-space candidate must have PAD semantics");
                    require(publicById.containsKey(candidate.ownerId()),
                            "Candidate zone has an unknown public-space owner");
                    require(searchCore.contains(candidate.bounds()),
                            "Public-space pad lies outside the planning search envelope");
                    publicCoverage.merge(candidate.ownerId(), 1L,
                            ExactTerrainDerivationIntent::safeAdd);
                }
                case CITY_CORRIDOR -> {
                    require(candidate.semantic() == Semantic.CORRIDOR,
                            "City-corridor candidate must have CORRIDOR semantics");
                    require(candidate.ownerId().equals(basis.cityId()),
                            "City-corridor owner differs from the planning city");
                    require(corridorBounds.contains(candidate.bounds()),
                            "City corridor is not bound to a selected corridor-hint path");
                    // Corridor bounds must be among the derived pad-free corridor boxes.
                    corridorZones = safeAdd(corridorZones, 1L);
                }
                case RETAINING_ENGINEERING -> {
                    require(candidate.semantic() == Semantic.RETAINING,
                            "Retaining-engineering candidate must have RETAINING semantics");
                    require(candidate.ownerId().equals(basis.cityId()),
                            "Retaining-engineering owner differs from the planning city");
                    require(retainingEngineeringBounds.contains(candidate.bounds()),
                            "Retaining-engineering candidate is not policy-derived from selected pads");
                    retainingEngineeringZones = safeAdd(retainingEngineeringZones, 1L);
                }
                case PUBLIC_CITY_EXIT -> {
                    require(candidate.semantic() == Semantic.CORRIDOR,
                            "Public city-exit candidate must have CORRIDOR semantics");
                    require(candidate.ownerId().equals(basis.cityId()),
                            "Public city-exit owner differs from the planning city");
                    require(candidate.equals(expectedPublicCityExitZone),
                            "Public city-exit candidate differs from the S2-bound projection");
                    // The exit zone must equal the freshly projected one in every component, ID
                    // included.
                    publicExitZones = safeAdd(publicExitZones, 1L);
                }
            }
        }

        // Counts are placements per owner. For example, a demand with minimumPlacements 2 needs
        // two BUILDING_DEMAND zones naming it.
        for (TerracedCityPlanningBasis.BuildingDemand demand : basis.buildingDemands()) {
            require(buildingCoverage.getOrDefault(demand.id(), 0L)
                            >= demand.minimumPlacements(),
                    "Candidate zones do not cover building-demand minimum: "
                            + demand.id());
        }
        for (TerracedCityPlanningBasis.PublicSpaceMinimum minimum : basis.publicSpaceMinimums()) {
            require(publicCoverage.getOrDefault(minimum.id(), 0L)
                            >= minimum.minimumCount(),
                    "Candidate zones do not cover public-space minimum: "
                            + minimum.id());
        }
        // Exactly one primary pad, at least one corridor, one retaining zone per derived bound,
        // and exactly one exit zone.
        require(primaryZones == 1L,
                "PRIMARY_TRADER selection does not project exactly one candidate pad");
        require(corridorZones >= 1L,
                "City planning requires at least one local corridor candidate");
        require(retainingEngineeringZones
                        == retainingEngineeringBounds.size(),
                "Retaining-engineering candidate count differs from the bounded projection");
        require(publicExitZones == 1L,
                "Exact intent must contain exactly one public city-exit construction candidate");
    }

    private static void validatePrimaryTraderSelection(
            TerracedCoarseLayoutSolver.Receipt layout,
            TerracedCityPlanningBasis basis,
            Map<String, TerracedCoarseLayoutSolver.BuildingPad> padById,
            Set<TerracedCityRequirementSet.ChunkCell> cityMask) {
        // The selected site must match the planning demand, name a pad flagged primaryTrader, and
        // be the only such pad.
        final TerracedCoarseLayoutSolver.TraderSite primary =
                Objects.requireNonNull(layout.primaryTrader(), "selected PRIMARY_TRADER site");
        require(primary.siteId().equals(basis.primaryTrader().id()),
                "Selected PRIMARY_TRADER site differs from the planning demand");
        final TerracedCoarseLayoutSolver.BuildingPad pad = padById.get(primary.buildingPadId());
        require(pad != null && pad.primaryTrader(),
                "Selected PRIMARY_TRADER site does not name its coarse building pad");
        require(pad.demandId().equals(basis.primaryTrader().buildingDemandId()),
                "Selected PRIMARY_TRADER pad differs from its building demand");
        require(padById.values().stream()
                        .filter(TerracedCoarseLayoutSolver.BuildingPad::primaryTrader).count() == 1L,
                "Coarse layout must select exactly one PRIMARY_TRADER pad");
        // The access anchor and the border distance recorded in the site must equal the pad's
        // values and the distance recomputed from the mask.
        require(primary.accessX() == pad.accessX() && primary.accessZ() == pad.accessZ(),
                "Selected PRIMARY_TRADER access anchor differs from its pad");
        final int actualDistance = distanceFromMask(pad.bounds(), cityMask);
        require(actualDistance == primary.distanceFromCityBorderBlocks()
                        && actualDistance == pad.distanceFromCityBorderBlocks(),
                "Selected PRIMARY_TRADER distance differs from the actual city mask");
        // The site counts as inside the city exactly when the recomputed distance is zero.
        require(primary.insideCity() == pad.insideCity()
                        && primary.insideCity() == (actualDistance == 0),
                "Selected PRIMARY_TRADER inside/outside classification differs");
        // An external site must stay within the demand's hard maximum distance from the border.
        require(primary.insideCity()
                        || actualDistance <= basis.primaryTrader().hardMaximumDistanceFromBorderBlocks(),
                "External PRIMARY_TRADER exceeds its hard city-mask border distance");
    }

    /**
     * Rejects null, duplicate or empty input and returns the chunks in ChunkCell order.
     */
    private static TreeSet<TerracedCityRequirementSet.ChunkCell> canonicalChunkSet(
            List<TerracedCityRequirementSet.ChunkCell> values, String label) {
        Objects.requireNonNull(values, label);
        final TreeSet<TerracedCityRequirementSet.ChunkCell> unique = new TreeSet<>();
        for (TerracedCityRequirementSet.ChunkCell value : values) {
            require(unique.add(Objects.requireNonNull(value, label + " chunk")),
                    "Coarse layout contains a duplicate " + label + " chunk");
        }
        require(!unique.isEmpty(), "Coarse layout contains an empty " + label);
        return unique;
    }

    /**
     * Each step must move exactly one chunk along X or Z. (0,0),(1,0),(1,1) passes, while a
     * diagonal step (0,0),(1,1) or a repeated cell (0,0),(0,0) fails.
     */
    private static boolean isContiguousPath(List<TerracedCityRequirementSet.ChunkCell> path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        for (int i = 1; i < path.size(); i++) {
            final TerracedCityRequirementSet.ChunkCell previous = path.get(i - 1);
            final TerracedCityRequirementSet.ChunkCell current = path.get(i);
            // The long casts keep the coordinate differences from overflowing int.
            if (Math.abs((long) current.x() - previous.x())
                    + Math.abs((long) current.z() - previous.z()) != 1L) {
                return false;
            }
        }
        return true;
    }

    /**
     * floorDiv maps negative blocks to negative chunks. A box from x -1 to 16 exclusive touches
     * chunks -1 and 0.
     */
    private static Set<TerracedCityRequirementSet.ChunkCell> chunks(
            TerracedCoarseLayoutSolver.BlockRect bounds) {
        final TreeSet<TerracedCityRequirementSet.ChunkCell> result = new TreeSet<>();
        final int minimumX = Math.floorDiv(bounds.minX(), 16);
        final int maximumX = Math.floorDiv(bounds.maxXExclusive() - 1, 16);
        final int minimumZ = Math.floorDiv(bounds.minZ(), 16);
        final int maximumZ = Math.floorDiv(bounds.maxZExclusive() - 1, 16);
        for (int x = minimumX; x <= maximumX; x++) {
            for (int z = minimumZ; z <= maximumZ; z++) {
                result.add(new TerracedCityRequirementSet.ChunkCell(x, z));
            }
        }
        return result;
    }

    /**
     * For chunk (2, -1), the centre block is (40, -8).
     */
    private static boolean chunkCenterInside(TerracedCityRequirementSet.ChunkCell chunk,
                                             CoarseSurfaceSurveyor.Bounds survey) {
        final int centerX = Math.addExact(Math.multiplyExact(chunk.x(), 16), 8);
        final int centerZ = Math.addExact(Math.multiplyExact(chunk.z(), 16), 8);
        return centerX >= survey.minX() && centerX < survey.maxXExclusive()
                && centerZ >= survey.minZ() && centerZ < survey.maxZExclusive();
    }

    /**
     * Returns the Euclidean gap from the pad to the nearest city chunk, built from per-axis gaps
     * between half-open intervals and rounded up. Gaps 3 and 4 give 5, gaps 16 and 0 give 16, and
     * any overlap gives 0.
     */
    private static int distanceFromMask(TerracedCoarseLayoutSolver.BlockRect pad,
                                        Set<TerracedCityRequirementSet.ChunkCell> cityMask) {
        require(!cityMask.isEmpty(), "Actual city mask is empty");
        double minimum = Double.POSITIVE_INFINITY;
        for (TerracedCityRequirementSet.ChunkCell chunk : cityMask) {
            final long minimumX = Math.multiplyExact(chunk.x(), 16L);
            final long minimumZ = Math.multiplyExact(chunk.z(), 16L);
            final long maximumX = Math.addExact(minimumX, 16L);
            final long maximumZ = Math.addExact(minimumZ, 16L);
            final double distanceX = intervalDistance(
                    pad.minX(), pad.maxXExclusive(), minimumX, maximumX);
            final double distanceZ = intervalDistance(
                    pad.minZ(), pad.maxZExclusive(), minimumZ, maximumZ);
            minimum = Math.min(minimum, StrictMath.hypot(distanceX, distanceZ));
        }
        // The distance must fit a non-negative int before it is rounded up.
        require(Double.isFinite(minimum) && minimum <= Integer.MAX_VALUE,
                "PRIMARY_TRADER distance from the actual city mask is invalid");
        return (int) StrictMath.ceil(minimum);
    }

    private static void preflightBudgets(TerracedCityPlanningBasis basis,
                                         CoarseSurfaceSurveyor.Result coarseSurvey,
                                         ExactTerrainSourceDescriptor source,
                                         List<CandidateZone> candidates,
                                         PublicCityExitIntent publicCityExitIntent) {
        // Charges each zone's area against the reference cap and requires its feature halo inside
        // the survey.
        long columnReferenceWork = 0L;
        final int radius = basis.featurePolicy().cardinalRadiusBlocks();
        final CoarseSurfaceSurveyor.Bounds survey = coarseSurvey.plan().surveyBounds();
        for (CandidateZone candidate : candidates) {
            columnReferenceWork = boundedAdd(columnReferenceWork, area(candidate.bounds()),
                    MAX_ZONE_COLUMN_REFERENCES,
                    "Candidate-zone column-reference budget exceeded");
            require(survey.contains(expand(candidate.bounds(), radius)),
                    "Candidate cardinal feature halo lies outside the coarse survey");
        }
        // The exit's classification halo, radius + 1 around travel, must also fit the survey.
        require(survey.contains(expand(publicCityExitIntent.travelBounds(),
                        Math.addExact(radius, 1))),
                "Public city-exit engineering/classification halo lies outside the coarse survey");
        // An empty vertical range would make height zero and break the per-height column caps
        // later.
        require(source.maximumYExclusive() > source.minimumY(),
                "Exact terrain source has no full-height cells");
    }

    private static DerivedCoverage deriveCoverage(
            TerracedCityPlanningBasis basis,
            SurfaceMesh coarseMesh,
            ExactTerrainSourceDescriptor source,
            List<CandidateZone> exactBaseZones,
            CandidateZone publicCityExitCandidate,
            CoarseSurfaceSurveyor.Bounds publicCityExitTravelBounds,
            List<CandidateZone> candidates,
            List<CoarseSurfaceSurveyor.Bounds> baseMaterialReads,
            List<CoarseSurfaceSurveyor.Bounds> publicCityExitMaterialReads) {
        // Base zones and base reads are budgeted first, under the policy cap or 131072, whichever
        // is smaller. The exit is budgeted afterwards, centred on its travel bounds.
        final HorizontalCoverage traversed = boundedPublicCityExitHorizontalCoverageForIntent(
                exactBaseZones, publicCityExitCandidate,
                basis.featurePolicy().cardinalRadiusBlocks(),
                Math.min(131072,
                        basis.terrainOptimizationPolicy().limits().maxColumns()),
                (long) source.maximumYExclusive() - source.minimumY(),
                baseMaterialReads, publicCityExitMaterialReads,
                publicCityExitTravelBounds);
        // writeCandidates are the columns under candidate zones; allColumns adds the feature
        // neighbours and the read columns.
        final Set<ExactTerrainPatch.ColumnPosition> writeCandidates = traversed.writeCandidates();
        final Set<ExactTerrainPatch.ColumnPosition> columns = traversed.allColumns();
        final TreeMap<ExactTerrainPatch.ColumnPosition,
                ExactNaturalTerrainProfileDerivation.ColumnDisposition> dispositions = new TreeMap<>();
        final ExactTerrainPatch.YInterval fullHeight = new ExactTerrainPatch.YInterval(
                source.minimumY(), source.maximumYExclusive());
        final ArrayList<ExactTerrainReadClosure.ColumnRequest> columnRequests =
                new ArrayList<>(columns.size());
        for (ExactTerrainPatch.ColumnPosition column : columns) {
            // A column is writable only if it lies under a zone and the coarse survey allows
            // corridor use there. Every other covered column is read-only.
            final ExactNaturalTerrainProfileDerivation.ColumnDisposition disposition =
                    writeCandidates.contains(column)
                            && surveyColumnIsWriteCandidate(basis, coarseMesh, column)
                            ? ExactNaturalTerrainProfileDerivation.ColumnDisposition.WRITE_CANDIDATE
                            : ExactNaturalTerrainProfileDerivation.ColumnDisposition.READ_ONLY;
            dispositions.put(column, disposition);
            // Each column requests a single interval spanning the whole source domain.
            columnRequests.add(new ExactTerrainReadClosure.ColumnRequest(
                    column.x(), column.z(), List.of(fullHeight)));
        }
        // Every covered column is read over the full source height.
        final ExactTerrainReadClosure closure = ExactTerrainReadClosure.planPartitioned(
                new ExactTerrainReadClosure.Request(source, columnRequests));
        // The closure must cover exactly the columns given dispositions, no more and no fewer.
        require(closure.coverage().intervalsByColumn().keySet().equals(dispositions.keySet()),
                "Derived dispositions do not exactly match the exact read closure");

        final ArrayList<ExactTerraceTerrainSnapshotDerivation.InterventionZone> zones =
                new ArrayList<>(candidates.size());
        for (CandidateZone candidate : candidates) {
            // Boxes are inclusive. Bounds x 40 to 80 exclusive become x 40 through 79, and Y spans
            // the whole source domain minus one at the top.
            final CoarseSurfaceSurveyor.Bounds horizontal = candidate.bounds();
            zones.add(new ExactTerraceTerrainSnapshotDerivation.InterventionZone(candidate.id(),
                    candidate.ownerId(), candidate.semantic(),
                    new CityReservations.Box(horizontal.minX(), source.minimumY(),
                            horizontal.minZ(), Math.subtractExact(horizontal.maxXExclusive(), 1),
                            Math.subtractExact(source.maximumYExclusive(), 1),
                            Math.subtractExact(horizontal.maxZExclusive(), 1))));
        }
        // The map is wrapped read-only and the zone list copied, so the stored fields cannot be
        // changed through the record.
        return new DerivedCoverage(closure, Collections.unmodifiableNavigableMap(dispositions), List.copyOf(zones));
    }

    /**
     * A column is writable when its 8-block survey sample is usable corridor
     * ground and its own exact sample, if present, is usable too.
     */
    static boolean surveyColumnIsWriteCandidate(
            TerracedCityPlanningBasis basis,
            SurfaceMesh coarseMesh,
            ExactTerrainPatch.ColumnPosition column) {
        // The coarse sample grid has a step of 8. Column (13, -3) maps to sample (8, -8), because
        // floorDiv rounds toward negative infinity.
        final int resolution = 8;
        final int surveyX = Math.multiplyExact(Math.floorDiv(column.x(), resolution), resolution);
        final int surveyZ = Math.multiplyExact(Math.floorDiv(column.z(), resolution), resolution);
        final SurfaceMesh.Sample survey = coarseMesh.exactSample(surveyX, surveyZ).orElse(null);
        // A missing or unusable sample at the grid point makes the column read-only.
        if (survey == null || !TerracedCoarseLayoutSolver.usableCorridorFacts(basis, survey.facts())) {
            return false;
        }
        // A column that is itself the grid point needs no second lookup.
        if (column.x() == surveyX && column.z() == surveyZ) {
            return true;
        }
        final SurfaceMesh.Sample exact = coarseMesh.exactSample(column.x(), column.z()).orElse(null);
        // Otherwise, a missing exact sample for the column is accepted, and a present one must
        // also be usable.
        return exact == null || TerracedCoarseLayoutSolver.usableCorridorFacts(basis, exact.facts());
    }

    /**
     * Selected pads, corridor travel and public city-exit travel must lie only on
     * write-candidate columns; the first external takeover plane must be read-only.
     */
    private static void validateStrictSurveyCoverage(
            TerracedCoarseLayoutSolver.Receipt layout,
            List<CandidateZone> candidates,
            Map<ExactTerrainPatch.ColumnPosition,
                    ExactNaturalTerrainProfileDerivation.ColumnDisposition> dispositions) {
        long references = 0L;
        // Only PAD zones are checked cell by cell; corridor zones are checked through their travel
        // bounds below.
        for (CandidateZone candidate : candidates) {
            if (candidate.semantic() == Semantic.PAD) {
                references = requireStrictSurveyBounds(
                        candidate.bounds(), dispositions, references);
            }
        }
        // Each corridor hint contributes its exact travel rectangles.
        for (TerracedCoarseLayoutSolver.CorridorHint hint : layout.corridorHints()) {
            for (CoarseSurfaceSurveyor.Bounds bounds
                    : TerracedCoarseLayoutSolver.exactCorridorTravelBounds(hint)) {
                references = requireStrictSurveyBounds(bounds, dispositions, references);
            }
        }
        // The exit is projected again from the layout here, and its travel bounds must be fully
        // writable.
        final PublicCityExitIntent publicExit = projectPublicCityExit(layout);
        references = requireStrictSurveyBounds(publicExit.travelBounds(), dispositions, references);
        // The takeover plane must be fully read-only, and the reference total must stay under the
        // cap.
        require(requireReadOnlySurveyBounds(
                        publicExit.firstExternalTakeoverPlaneBounds(), dispositions, references)
                        <= MAX_ZONE_COLUMN_REFERENCES,
                "Strict public city-exit survey-reference budget exceeded");
    }

    private static long requireStrictSurveyBounds(
            CoarseSurfaceSurveyor.Bounds bounds,
            Map<ExactTerrainPatch.ColumnPosition,
                    ExactNaturalTerrainProfileDerivation.ColumnDisposition> dispositions,
            long references) {
        // The whole box is charged before any cell is checked. A column missing from the map
        // yields null, which fails the equality test.
        final long nextReferences = boundedAdd(references, area(bounds), MAX_ZONE_COLUMN_REFERENCES,
                "Strict pad/travel survey-reference budget exceeded");
        for (long x = bounds.minX(); x < bounds.maxXExclusive(); x++) {
            for (long z = bounds.minZ(); z < bounds.maxZExclusive(); z++) {
                require(dispositions.get(new ExactTerrainPatch.ColumnPosition((int) x, (int) z))
                                == ExactNaturalTerrainProfileDerivation.ColumnDisposition.WRITE_CANDIDATE,
                        "Selected pad or travel geometry has a forbidden, unknown or uncovered survey column");
            }
        }
        return nextReferences;
    }

    /** Every column of the bounds must be covered and READ_ONLY. */
    private static long requireReadOnlySurveyBounds(
            CoarseSurfaceSurveyor.Bounds bounds,
            Map<ExactTerrainPatch.ColumnPosition,
                    ExactNaturalTerrainProfileDerivation.ColumnDisposition> dispositions,
            long references) {
        // Charged the same way as the strict check; a missing column fails here too.
        final long nextReferences = boundedAdd(references, area(bounds), MAX_ZONE_COLUMN_REFERENCES,
                "Public city-exit takeover survey-reference budget exceeded");
        for (long x = bounds.minX(); x < bounds.maxXExclusive(); x++) {
            for (long z = bounds.minZ(); z < bounds.maxZExclusive(); z++) {
                require(dispositions.get(new ExactTerrainPatch.ColumnPosition((int) x, (int) z))
                                == ExactNaturalTerrainProfileDerivation.ColumnDisposition.READ_ONLY,
                        "First external takeover plane must be globally READ_ONLY");
            }
        }
        return nextReferences;
    }

    private static void validatePublicCityExitFullHeightCapture(
            PublicCityExitIntent publicCityExitIntent,
            ExactTerrainSourceDescriptor source,
            ExactTerrainReadClosure readClosure,
            int cardinalRadiusBlocks,
            List<CoarseSurfaceSurveyor.Bounds> publicCityExitMaterialReads) {
        // A positive radius is needed because the halo is radius + 1.
        require(cardinalRadiusBlocks >= 1,
                "Public city-exit feature-classification radius must be positive");
        final ExactTerrainPatch.YInterval sourceDomain =
                new ExactTerrainPatch.YInterval(source.minimumY(), source.maximumYExclusive());
        final Map<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.YInterval>> captured =
                readClosure.coverage().intervalsByColumn();
        // The same halo, radius + 1 around travel, that the coverage step added as a read.
        final CoarseSurfaceSurveyor.Bounds travelClassification = expand(
                publicCityExitIntent.travelBounds(), Math.addExact(cardinalRadiusBlocks, 1));
        requireBoundsCapturedAtFullHeight(travelClassification, captured, sourceDomain,
                "Public city-exit engineering/classification read is incomplete");
        // Each demand read must also be captured at full height, not just partly.
        for (CoarseSurfaceSurveyor.Bounds bounds : publicCityExitMaterialReads) {
            requireBoundsCapturedAtFullHeight(bounds, captured, sourceDomain,
                    "Public city-exit material/core halo read is incomplete");
        }
    }

    private static void requireBoundsCapturedAtFullHeight(
            CoarseSurfaceSurveyor.Bounds bounds,
            Map<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.YInterval>> captured,
            ExactTerrainPatch.YInterval sourceDomain,
            String incompleteMessage) {
        // The counter only bounds the loop; each cell is charged one unit.
        long boundedReferences = 0L;
        for (long x = bounds.minX(); x < bounds.maxXExclusive(); x++) {
            for (long z = bounds.minZ(); z < bounds.maxZExclusive(); z++) {
                boundedReferences = boundedAdd(boundedReferences, 1L,
                        MAX_ZONE_COLUMN_REFERENCES, incompleteMessage);
                // Comparing with List.of(sourceDomain) rejects both missing columns and columns
                // captured with any other interval list, such as a partial range or two pieces.
                require(List.of(sourceDomain).equals(captured.get(
                                new ExactTerrainPatch.ColumnPosition((int) x, (int) z))),
                        incompleteMessage);
            }
        }
    }

    /**
     * Base coverage first, then the public city-exit candidate, classified around
     * the whole candidate bounds.
     */
    private static HorizontalCoverage boundedPublicCityExitHorizontalCoverage(
            List<CandidateZone> exactBaseZones,
            CandidateZone publicCityExitCandidate,
            int cardinalRadiusBlocks,
            long maximumColumns,
            long requiredYCount,
            List<CoarseSurfaceSurveyor.Bounds> baseMaterialReads,
            List<CoarseSurfaceSurveyor.Bounds> publicCityExitMaterialReads) {
        final HorizontalCoverage baseCoverage;
        try {
            baseCoverage = boundedHorizontalCoverage(exactBaseZones, cardinalRadiusBlocks,
                    Math.min(maximumColumns,
                            Math.min(131072L,
                                    ExactTerrainReadClosure.MAX_PARTITIONED_CELLS / requiredYCount)),
                    requiredYCount, baseMaterialReads);
        } catch (IllegalArgumentException baseBudgetsAlreadySpent) {
            throw new IllegalArgumentException(
                    "Base exact-terrain budget: " + baseBudgetsAlreadySpent.getMessage(),
                    baseBudgetsAlreadySpent);
        }
        return boundedPublicCityExitHorizontalCoverage(exactBaseZones, publicCityExitCandidate,
                cardinalRadiusBlocks, maximumColumns, requiredYCount,
                baseMaterialReads, publicCityExitMaterialReads, baseCoverage,
                publicCityExitCandidate.bounds());
    }

    /**
     * Used by deriveCoverage. Base coverage is computed and budgeted first, then the exit part,
     * whose classification halo is centred on travel rather than on the full construction box.
     */
    private static HorizontalCoverage boundedPublicCityExitHorizontalCoverageForIntent(
            List<CandidateZone> exactBaseZones,
            CandidateZone publicCityExitCandidate,
            int cardinalRadiusBlocks,
            long maximumColumns,
            long requiredYCount,
            List<CoarseSurfaceSurveyor.Bounds> baseMaterialReads,
            List<CoarseSurfaceSurveyor.Bounds> publicCityExitMaterialReads,
            CoarseSurfaceSurveyor.Bounds publicCityExitTravelBounds) {
        final HorizontalCoverage baseCoverage;
        try {
            // The base cap is the policy cap, 131072, or the cell limit divided by height,
            // whichever is smallest.
            baseCoverage = boundedHorizontalCoverage(exactBaseZones, cardinalRadiusBlocks,
                    Math.min(maximumColumns,
                            Math.min(131072L,
                                    ExactTerrainReadClosure.MAX_PARTITIONED_CELLS / requiredYCount)),
                    requiredYCount, baseMaterialReads);
        } catch (IllegalArgumentException baseBudgetsAlreadySpent) {
            throw new IllegalArgumentException(
                    "Base exact-terrain budget: " + baseBudgetsAlreadySpent.getMessage(),
                    baseBudgetsAlreadySpent);
        }
        // The classification read is centred on the travel surface, which the
        // construction candidate must contain.
        require(publicCityExitCandidate.bounds().contains(publicCityExitTravelBounds),
                "Public city-exit construction candidate omits its travel surface");
        return boundedPublicCityExitHorizontalCoverage(exactBaseZones, publicCityExitCandidate,
                cardinalRadiusBlocks, maximumColumns, requiredYCount, baseMaterialReads,
                publicCityExitMaterialReads, baseCoverage, publicCityExitTravelBounds);
    }

    /**
     * Appends the bound only when it is absent, so a bound already in the list is not counted
     * twice against the 512-read cap. The result is an unmodifiable copy.
     */
    private static List<CoarseSurfaceSurveyor.Bounds> withAdditionalReadBound(
            List<CoarseSurfaceSurveyor.Bounds> readBounds,
            CoarseSurfaceSurveyor.Bounds additionalReadBounds) {
        final ArrayList<CoarseSurfaceSurveyor.Bounds> bounded =
                new ArrayList<>(Objects.requireNonNull(readBounds, "existing public city-exit reads"));
        final CoarseSurfaceSurveyor.Bounds additional = Objects.requireNonNull(
                additionalReadBounds, "public city-exit support read");
        if (!bounded.contains(additional)) {
            bounded.add(additional);
        }
        return List.copyOf(bounded);
    }

    /**
     * Budgets the exit on top of a precomputed base. The exit part gets its own column cap, the
     * combined coverage gets the base cap plus the new exit columns, and the combined result must
     * equal the union of the base and exit parts.
     */
    private static HorizontalCoverage boundedPublicCityExitHorizontalCoverage(
            List<CandidateZone> exactBaseZones,
            CandidateZone publicCityExitCandidate,
            int cardinalRadiusBlocks,
            long maximumColumns,
            long requiredYCount,
            List<CoarseSurfaceSurveyor.Bounds> baseMaterialReads,
            List<CoarseSurfaceSurveyor.Bounds> publicCityExitMaterialReads,
            HorizontalCoverage preflightedBaseCoverage,
            CoarseSurfaceSurveyor.Bounds publicCityExitProtectedTravelBounds) {
        Objects.requireNonNull(exactBaseZones, "base exact-terrain candidates");
        Objects.requireNonNull(publicCityExitCandidate, "public city-exit candidate");
        Objects.requireNonNull(baseMaterialReads, "base material reads");
        Objects.requireNonNull(publicCityExitMaterialReads, "combined material reads");
        Objects.requireNonNull(preflightedBaseCoverage, "precomputed base exact-terrain coverage");
        Objects.requireNonNull(publicCityExitProtectedTravelBounds,
                "public city-exit classification origin");
        // The exit zone must be the only PUBLIC_CITY_EXIT zone and must carry CORRIDOR semantics.
        require(publicCityExitCandidate.ownerKind() == OwnerKind.PUBLIC_CITY_EXIT
                        && publicCityExitCandidate.semantic() == Semantic.CORRIDOR
                        && exactBaseZones.stream().noneMatch(
                                zone -> zone.ownerKind() == OwnerKind.PUBLIC_CITY_EXIT),
                "Exactly one separately budgeted public city-exit candidate is required");
        // maximumColumns must lie between 1 and 131072 and the Y count must be positive;
        // boundedHorizontalCoverage repeats these checks.
        require(requiredYCount >= 1L && maximumColumns >= 1L
                        && maximumColumns <= 131072L,
                "Base exact-terrain column budget is invalid");
        // The global cap is 131072 or the cell limit divided by height, whichever is smaller. It
        // is zero only when the height exceeds the cell limit, which the next check rejects.
        final long publicCityExitColumnBudget = Math.min(131072L,
                ExactTerrainReadClosure.MAX_PARTITIONED_CELLS / requiredYCount);
        require(publicCityExitColumnBudget >= 1L,
                "Full-height exact-terrain domain has no global column capacity");
        // New columns allowed beyond the base are limited by both the base cap and the global cap.
        final long publicCityExitNewColumnBudget = Math.min(maximumColumns,
                publicCityExitColumnBudget);
        final HashSet<CoarseSurfaceSurveyor.Bounds> baseReadSet =
                new HashSet<>(baseMaterialReads);
        final HashSet<CoarseSurfaceSurveyor.Bounds> allReadSet =
                new HashSet<>(publicCityExitMaterialReads);
        // The base reads must be distinct and contained in the distinct combined reads, so
        // appendedMaterialReads is exactly the exit's addition.
        require(baseReadSet.size() == baseMaterialReads.size()
                        && allReadSet.size() == publicCityExitMaterialReads.size()
                        && allReadSet.containsAll(baseReadSet),
                "Combined material reads do not exactly extend the base read set");
        final List<CoarseSurfaceSurveyor.Bounds> appendedMaterialReads =
                publicCityExitMaterialReads.stream()
                        .filter(bounds -> !baseReadSet.contains(bounds)).toList();

        // The classification box, radius + 1 around travel.
        final CoarseSurfaceSurveyor.Bounds availableTravelClassification = expand(
                publicCityExitProtectedTravelBounds,
                Math.addExact(cardinalRadiusBlocks, 1));
        // The exit part is traversed alone, with only the reads it adds plus the classification
        // box.
        final HorizontalCoverage exitCoverage = boundedHorizontalCoverage(
                List.of(publicCityExitCandidate), cardinalRadiusBlocks, publicCityExitColumnBudget,
                requiredYCount,
                withAdditionalReadBound(appendedMaterialReads, availableTravelClassification));
        // Columns the exit adds beyond the base.
        final long newColumns = exitCoverage.allColumns().stream()
                .filter(position -> !preflightedBaseCoverage.allColumns().contains(position))
                .count();
        // For example, new-column cap 50000, 3000 new columns and global cap 100000 give a
        // combined cap of 53000.
        final long columnBudget = Math.min(publicCityExitColumnBudget,
                Math.addExact(publicCityExitNewColumnBudget, newColumns));

        // The combined coverage is rebuilt from scratch over base plus exit with every read. The
        // check below compares it against the union of the two parts.
        final ArrayList<CandidateZone> combinedCandidates = new ArrayList<>(exactBaseZones);
        combinedCandidates.add(publicCityExitCandidate);
        final HorizontalCoverage combinedCoverage = boundedHorizontalCoverage(
                snapshotZones(combinedCandidates), cardinalRadiusBlocks, columnBudget,
                requiredYCount,
                withAdditionalReadBound(publicCityExitMaterialReads,
                        availableTravelClassification));

        // The combined coverage must equal the union of the base and exit partitions.
        final TreeSet<ExactTerrainPatch.ColumnPosition> expectedWrites =
                new TreeSet<>(preflightedBaseCoverage.writeCandidates());
        expectedWrites.addAll(exitCoverage.writeCandidates());
        final TreeSet<ExactTerrainPatch.ColumnPosition> expectedColumns =
                new TreeSet<>(preflightedBaseCoverage.allColumns());
        expectedColumns.addAll(exitCoverage.allColumns());
        require(combinedCoverage.writeCandidates().equals(expectedWrites)
                        && combinedCoverage.allColumns().equals(expectedColumns),
                "Public city-exit budget partition differs from combined exact coverage");
        return combinedCoverage;
    }

    private static HorizontalCoverage boundedHorizontalCoverage(
            List<CandidateZone> candidates, int cardinalRadiusBlocks, long maximumColumns,
            long requiredYCount) {
        return boundedHorizontalCoverage(candidates, cardinalRadiusBlocks, maximumColumns,
                requiredYCount, List.of());
    }

    /**
     * Full-height horizontal coverage of the candidates, their cardinal feature
     * neighbours and the material read bounds, within the given column, cell and
     * chunk budgets.
     */
    private static HorizontalCoverage boundedHorizontalCoverage(
            List<CandidateZone> candidates, int cardinalRadiusBlocks, long maximumColumns,
            long requiredYCount, List<CoarseSurfaceSurveyor.Bounds> materialReadBounds) {
        // The radius must be at least 1 because neighbours are taken at distance radius. The
        // column cap matches the 131072 ceiling used elsewhere.
        require(cardinalRadiusBlocks >= 1 && maximumColumns >= 1L
                        && maximumColumns <= 131072L
                        && requiredYCount >= 1L, "Exact horizontal coverage limits are invalid");
        require(candidates.size() <= MAX_CANDIDATE_ZONES,
                "Candidate-zone count budget exceeded");
        long columnReferences = 0L;
        int candidateTraversals = 0;
        final TreeSet<ExactTerrainPatch.ColumnPosition> columns = new TreeSet<>();
        final TreeSet<TerracedCityRequirementSet.ChunkCell> chunks = new TreeSet<>();
        // Candidate columns use a chunk cap of 512, tighter than the partition cap used for
        // neighbour and read columns below.
        for (CandidateZone candidate : candidates) {
            require(++candidateTraversals <= MAX_CANDIDATE_ZONES,
                    "Candidate-zone traversal budget exceeded");
            final CoarseSurfaceSurveyor.Bounds bounds = candidate.bounds();
            final long rawCount = area(bounds);
            columnReferences = boundedAdd(columnReferences, rawCount,
                    MAX_ZONE_COLUMN_REFERENCES, "Candidate-zone column-reference budget exceeded");
            for (long x = bounds.minX(); x < bounds.maxXExclusive(); x++) {
                for (long z = bounds.minZ(); z < bounds.maxZExclusive(); z++) {
                    addBoundedColumn(columns, chunks,
                            new ExactTerrainPatch.ColumnPosition((int) x, (int) z),
                            maximumColumns, requiredYCount, 512);
                }
            }
        }
        // Fails if the iteration visited a different number of zones than the list's size
        // reported.
        require(candidateTraversals == candidates.size(),
                "Candidate-zone collection changed during traversal");
        // Chunks touched by write candidates alone.
        final NavigableSet<TerracedCityRequirementSet.ChunkCell> candidateChunksView =
                Collections.unmodifiableNavigableSet(new TreeSet<>(chunks));
        final TreeSet<ExactTerrainPatch.ColumnPosition> allColumns = new TreeSet<>(columns);
        // Every candidate column adds four cardinal neighbours at the feature radius to allColumns
        // only, so neighbours never become write candidates.
        for (ExactTerrainPatch.ColumnPosition position : columns) {
            addBoundedColumn(allColumns, chunks, offset(position, cardinalRadiusBlocks, 0),
                    maximumColumns, requiredYCount);
            addBoundedColumn(allColumns, chunks, offset(position, -cardinalRadiusBlocks, 0),
                    maximumColumns, requiredYCount);
            addBoundedColumn(allColumns, chunks, offset(position, 0, cardinalRadiusBlocks),
                    maximumColumns, requiredYCount);
            addBoundedColumn(allColumns, chunks, offset(position, 0, -cardinalRadiusBlocks),
                    maximumColumns, requiredYCount);
            // With radius 1 the unit-step neighbours are the same four columns, so they are
            // skipped. For example, radius 3 around (10, 10) adds (13,10), (7,10), (10,13), (10,7)
            // and the four columns one step away.
            if (cardinalRadiusBlocks != 1) {
                addBoundedColumn(allColumns, chunks, offset(position, 1, 0),
                        maximumColumns, requiredYCount);
                addBoundedColumn(allColumns, chunks, offset(position, -1, 0),
                        maximumColumns, requiredYCount);
                addBoundedColumn(allColumns, chunks, offset(position, 0, 1),
                        maximumColumns, requiredYCount);
                addBoundedColumn(allColumns, chunks, offset(position, 0, -1),
                        maximumColumns, requiredYCount);
            }
        }
        // The cap of 512 read boxes is shared with the checks in the exit budget methods.
        require(materialReadBounds.size() <= 512,
                "Owner-grid read-bound count budget");
        int readTraversals = 0;
        for (CoarseSurfaceSurveyor.Bounds bounds : materialReadBounds) {
            require(++readTraversals <= 512,
                    "Owner-grid read-bound traversal budget");
            final long rawCount = area(bounds);
            // Read areas are charged on the same counter as candidate areas, so 2^20 bounds their
            // combined work.
            columnReferences = boundedAdd(columnReferences, rawCount,
                    MAX_ZONE_COLUMN_REFERENCES, "Combined candidate/owner-read reference-work budget exceeded");
            for (long x = bounds.minX(); x < bounds.maxXExclusive(); x++) {
                for (long z = bounds.minZ(); z < bounds.maxZExclusive(); z++) {
                    addBoundedColumn(allColumns, chunks,
                            new ExactTerrainPatch.ColumnPosition((int) x, (int) z),
                            maximumColumns, requiredYCount);
                }
            }
        }
        require(readTraversals == materialReadBounds.size(),
                "Owner-grid read-bound collection changed");
        // chunks holds every chunk touched, while writeChunks was copied earlier and holds only
        // chunks under candidate columns.
        return new HorizontalCoverage(Collections.unmodifiableNavigableSet(columns),
                Collections.unmodifiableNavigableSet(allColumns),
                Collections.unmodifiableNavigableSet(chunks),
                candidateChunksView);
    }

    private static void addBoundedColumn(
            TreeSet<ExactTerrainPatch.ColumnPosition> columns,
            TreeSet<TerracedCityRequirementSet.ChunkCell> chunks,
            ExactTerrainPatch.ColumnPosition column,
            long maximumColumns,
            long requiredYCount) {
        // Neighbour and read columns use the partition chunk cap instead of 512.
        addBoundedColumn(columns, chunks, column, maximumColumns, requiredYCount,
                ExactTerrainReadClosure.MAX_PARTITIONED_CHUNKS);
    }

    private static void addBoundedColumn(
            TreeSet<ExactTerrainPatch.ColumnPosition> columns,
            TreeSet<TerracedCityRequirementSet.ChunkCell> chunks,
            ExactTerrainPatch.ColumnPosition column,
            long maximumColumns,
            long requiredYCount,
            int maximumChunks) {
        if (columns.contains(column)) {
            // Already counted; duplicates cost nothing.
            return;
        }
        // Every check runs before the sets change, so a failed check leaves both sets as they
        // were. With 99 columns held and a cap of 100, the next new column passes and the one
        // after it fails.
        final long uniqueColumns = columns.size() + 1L;
        require(uniqueColumns <= maximumColumns,
                "Unique exact-terrain column budget exceeded");
        // The cell budget is unique columns times the full height.
        boundedMultiply(uniqueColumns, requiredYCount,
                ExactTerrainReadClosure.MAX_PARTITIONED_CELLS,
                "Unique full-height exact-terrain cell budget exceeded");
        final TerracedCityRequirementSet.ChunkCell chunk =
                new TerracedCityRequirementSet.ChunkCell(
                        Math.floorDiv(column.x(), 16),
                        Math.floorDiv(column.z(), 16));
        // A column in an already-counted chunk costs no chunk budget.
        if (!chunks.contains(chunk)) {
            require(chunks.size() < maximumChunks,
                    "Unique exact-terrain chunk budget exceeded");
            chunks.add(chunk);
        }
        columns.add(column);
    }

    private static CoarseSurfaceSurveyor.Bounds expand(CoarseSurfaceSurveyor.Bounds bounds,
                                                       int blocks) {
        // Overflow is turned into IllegalArgumentException, so callers catching that type also see
        // halo overflow.
        try {
            return new CoarseSurfaceSurveyor.Bounds(
                    Math.subtractExact(bounds.minX(), blocks),
                    Math.subtractExact(bounds.minZ(), blocks),
                    Math.addExact(bounds.maxXExclusive(), blocks),
                    Math.addExact(bounds.maxZExclusive(), blocks));
        } catch (ArithmeticException malformedWorldCoordinate) {
            throw new IllegalArgumentException(
                    "Candidate cardinal feature halo overflows world coordinates",
                    malformedWorldCoordinate);
        }
    }

    private static ExactTerrainPatch.ColumnPosition offset(ExactTerrainPatch.ColumnPosition position,
                                                           int offsetX, int offsetZ) {
        // Overflow becomes IllegalArgumentException, in the same way as in expand.
        try {
            return new ExactTerrainPatch.ColumnPosition(
                    Math.addExact(position.x(), offsetX), Math.addExact(position.z(), offsetZ));
        } catch (ArithmeticException malformedWorldCoordinate) {
            throw new IllegalArgumentException(
                    "Exact cardinal feature column overflows world coordinates",
                    malformedWorldCoordinate);
        }
    }

    /**
     * Field order is part of the hash: reordering, renaming or adding a field changes every root.
     */
    private String canonicalRoot() {
        final MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", SCHEMA);
        field(digest, "revision", REVISION);
        field(digest, "stage", stage().name());
        field(digest, "runtime_eligible", 0);
        field(digest, "authorizes_materialization", 0);
        field(digest, "planning_basis_root_sha256", planningBasis.rootSha256());
        field(digest, "coarse_layout_receipt_root_sha256", coarseLayoutReceiptRootSha256);
        field(digest, "catalog_demand_receipt_root_sha256", catalogDemandReceiptRootSha256);
        field(digest, "coarse_survey_receipt_root_sha256", coarseSurveyReceipt.rootSha256());
        field(digest, "exact_source_descriptor_root_sha256", exactSourceDescriptor.canonicalRootSha256());
        // The hash uses the demand root, or the fixed marker CARDINAL_ONLY when there is no
        // demand.
        field(digest, "upfront_core_read_demand_root_sha256",
                coreReadDemand.map(TerracedCoreReadDemand::rootSha256)
                        .orElse("CARDINAL_ONLY"));
        // A presence flag and a root or marker are both hashed, so an empty Optional hashes
        // differently from any present exit.
        field(digest, "public_city_exit_intent_present",
                publicCityExitIntent.isPresent() ? 1 : 0);
        field(digest, "public_city_exit_intent_root_sha256",
                publicCityExitIntent.map(PublicCityExitIntent::rootSha256)
                        .orElse("LEGACY_NO_PUBLIC_CITY_EXIT"));
        // Zones are hashed in snapshot order, so a re-sort would change the root.
        writeCandidateZones(digest, candidateZones);
        field(digest, "exact_read_closure_root_sha256", readClosure.rootSha256());
        // The closure's limits are hashed as well as its root.
        field(digest, "exact_read_limit_chunks", readClosure.limits().maxChunks());
        field(digest, "exact_read_limit_columns", readClosure.limits().maxColumns());
        field(digest, "exact_read_limit_cells", readClosure.limits().maxCells());
        field(digest, "column_disposition_count", columnDispositions.size());
        // Dispositions are hashed in map key order, one column at a time.
        columnDispositions.forEach((column, disposition) -> {
            field(digest, "column_x", column.x());
            field(digest, "column_z", column.z());
            field(digest, "column_disposition", disposition.name());
        });
        writeInterventionZones(digest, interventionZones);
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Writes the count first, then each zone's fields in a fixed order. PublicCityExitIntent.root
     * also uses this for its single construction zone.
     */
    private static void writeCandidateZones(MessageDigest digest, List<CandidateZone> zones) {
        field(digest, "candidate_zone_count", zones.size());
        for (CandidateZone zone : zones) {
            field(digest, "candidate_zone_id", zone.id());
            field(digest, "candidate_zone_owner_kind", zone.ownerKind().name());
            field(digest, "candidate_zone_owner_id", zone.ownerId());
            field(digest, "candidate_zone_semantic", zone.semantic().name());
            field(digest, "candidate_zone_minimum_x", zone.bounds().minX());
            field(digest, "candidate_zone_minimum_z", zone.bounds().minZ());
            field(digest, "candidate_zone_maximum_x_exclusive", zone.bounds().maxXExclusive());
            field(digest, "candidate_zone_maximum_z_exclusive", zone.bounds().maxZExclusive());
        }
    }

    private static void writeInterventionZones(
            MessageDigest digest,
            List<ExactTerraceTerrainSnapshotDerivation.InterventionZone> zones) {
        // Writes the inclusive box corners of each intervention zone after the count.
        field(digest, "intervention_zone_count", zones.size());
        for (ExactTerraceTerrainSnapshotDerivation.InterventionZone zone : zones) {
            field(digest, "intervention_zone_id", zone.id());
            field(digest, "intervention_zone_owner_id", zone.ownerId());
            field(digest, "intervention_zone_semantic", zone.semantic().name());
            field(digest, "intervention_zone_minimum_x", zone.box().minX());
            field(digest, "intervention_zone_minimum_y", zone.box().minY());
            field(digest, "intervention_zone_minimum_z", zone.box().minZ());
            field(digest, "intervention_zone_maximum_x", zone.box().maxX());
            field(digest, "intervention_zone_maximum_y", zone.box().maxY());
            field(digest, "intervention_zone_maximum_z", zone.box().maxZ());
        }
    }

    private static List<CandidateZone> snapshotZones(List<CandidateZone> zones) {
        Objects.requireNonNull(zones, "candidate zones");
        // The declared size is checked again against the actual iteration below.
        final int declaredCount = zones.size();
        // Empty lists are rejected. The declared size is later compared with what the iterator
        // actually yields, so a list whose size and contents disagree fails.
        require(declaredCount >= 1 && declaredCount <= MAX_CANDIDATE_ZONES,
                "Declared candidate-zone count exceeds its budget");
        final ArrayList<CandidateZone> result = new ArrayList<>(declaredCount);
        final Set<String> ids = new HashSet<>();
        final Set<CoarseSurfaceSurveyor.Bounds> exactBoxes = new HashSet<>();
        final Iterator<CandidateZone> iterator = Objects.requireNonNull(
                zones.iterator(), "candidate-zone iterator");
        while (iterator.hasNext()) {
            // Checked before each item is taken, so an iterator longer than the cap stops here
            // instead of growing the result.
            require(result.size() < MAX_CANDIDATE_ZONES,
                    "Actual candidate-zone iterator exceeds its budget");
            final CandidateZone zone = Objects.requireNonNull(iterator.next(), "candidate zone");
            require(ids.add(zone.id()), "Duplicate candidate-zone ID: " + zone.id());
            // No two zones may share a horizontal box, whatever their owner or semantic.
            require(exactBoxes.add(zone.bounds()),
                    "Duplicate candidate-zone horizontal box: " + zone.bounds());
            result.add(zone);
        }
        require(result.size() == declaredCount,
                "Declared candidate-zone count differs from its iterator");
        // The list is sorted and then copied unmodifiable, so callers cannot change it afterwards.
        result.sort(ZONE_ORDER);
        return List.copyOf(result);
    }

    private static CoarseSurfaceSurveyor.Bounds searchCoreBounds(
            TerracedCityRequirementSet.PlanningEnvelope envelope) {
        Objects.requireNonNull(envelope, "planning search envelope");
        final TerracedCityRequirementSet.ChunkCell minimum = envelope.minimum();
        final TerracedCityRequirementSet.ChunkCell maximum = envelope.maximum();
        // Chunk maxima are inclusive, so the block maximum is (max + 1) * 16. Overflow becomes
        // IllegalArgumentException.
        try {
            final int minimumX = Math.multiplyExact(minimum.x(), 16);
            final int minimumZ = Math.multiplyExact(minimum.z(), 16);
            final int maximumXExclusive = Math.multiplyExact(
                    Math.addExact(maximum.x(), 1), 16);
            final int maximumZExclusive = Math.multiplyExact(
                    Math.addExact(maximum.z(), 1), 16);
            return new CoarseSurfaceSurveyor.Bounds(minimumX, minimumZ,
                    maximumXExclusive, maximumZExclusive);
        } catch (ArithmeticException overflow) {
            throw new IllegalArgumentException(
                    "Planning chunk-to-block conversion overflows", overflow);
        }
    }

    private static int chunkCenter(int chunkCoordinate) {
        try {
            // Chunk 2 gives 40 and chunk -1 gives -8.
            return Math.addExact(Math.multiplyExact(chunkCoordinate, 16), 8);
        } catch (ArithmeticException overflow) {
            throw new IllegalArgumentException(
                    "Public city-exit chunk center overflows world coordinates", overflow);
        }
    }

    private static CoarseSurfaceSurveyor.Bounds chunkBounds(
            TerracedCityRequirementSet.ChunkCell chunk) {
        Objects.requireNonNull(chunk, "public city-exit chunk");
        try {
            // Chunk 2 covers x 32 to 48 exclusive.
            final int minimumX = Math.multiplyExact(chunk.x(), 16);
            final int minimumZ = Math.multiplyExact(chunk.z(), 16);
            return new CoarseSurfaceSurveyor.Bounds(minimumX, minimumZ,
                    Math.addExact(minimumX, 16), Math.addExact(minimumZ, 16));
        } catch (ArithmeticException overflow) {
            throw new IllegalArgumentException(
                    "Public city-exit chunk bounds overflow world coordinates", overflow);
        }
    }

    private static int coarseSurfaceY(SurfaceMesh mesh,
                                      TerracedCityRequirementSet.ChunkCell chunk) {
        // A chunk centre missing from the mesh fails instead of defaulting.
        final SurfaceFacts facts = Objects.requireNonNull(mesh, "public city-exit coarse mesh")
                .exactSample(chunkCenter(chunk.x()), chunkCenter(chunk.z()))
                .orElseThrow(() -> new IllegalArgumentException(
                        "Public city-exit chunk center is absent from the coarse mesh"))
                .facts();
        require(facts.firstFreeY().isKnown(),
                "Public city-exit chunk center has no coarse surface height");
        // The surface height is one below the first free Y; firstFreeY 65 gives 64.
        return Math.subtractExact(facts.firstFreeY().requireKnown(), 1);
    }

    private static CoarseSurfaceSurveyor.Bounds longitudinalBounds(
            CityBuildingMetadataAdapter.Direction direction, int primaryA, int primaryB,
            int crossMinimum, int crossMaximumExclusive) {
        // Both planes are included. For WEST, planes 39 and 32 give 32 to 40 exclusive.
        final int minimumLongitudinal = Math.min(primaryA, primaryB);
        final int maximumLongitudinalExclusive =
                Math.addExact(Math.max(primaryA, primaryB), 1);
        // For EAST and WEST the longitudinal axis is X; for SOUTH and NORTH it is Z.
        return switch (direction) {
            case EAST, WEST -> new CoarseSurfaceSurveyor.Bounds(
                    minimumLongitudinal, crossMinimum,
                    maximumLongitudinalExclusive, crossMaximumExclusive);
            case SOUTH, NORTH -> new CoarseSurfaceSurveyor.Bounds(
                    crossMinimum, minimumLongitudinal,
                    crossMaximumExclusive, maximumLongitudinalExclusive);
        };
    }

    private static CoarseSurfaceSurveyor.Bounds bandBounds(
            CityBuildingMetadataAdapter.Direction direction,
            CoarseSurfaceSurveyor.Bounds travel,
            int minimum, int maximumExclusive) {
        // Keeps travel's longitudinal extent and replaces only the cross-axis range.
        return switch (direction) {
            case EAST, WEST -> new CoarseSurfaceSurveyor.Bounds(
                    travel.minX(), minimum, travel.maxXExclusive(), maximumExclusive);
            case SOUTH, NORTH -> new CoarseSurfaceSurveyor.Bounds(
                    minimum, travel.minZ(), maximumExclusive, travel.maxZExclusive());
        };
    }

    private static int longitudinalLength(
            CoarseSurfaceSurveyor.Bounds bounds,
            CityBuildingMetadataAdapter.Direction direction) {
        // Width is the X extent and depth the Z extent, so EAST and WEST measure length along X.
        return Math.toIntExact(switch (direction) {
            case EAST, WEST -> bounds.widthBlocks();
            case SOUTH, NORTH -> bounds.depthBlocks();
        });
    }

    private static int crossSectionWidth(
            CoarseSurfaceSurveyor.Bounds bounds,
            CityBuildingMetadataAdapter.Direction direction) {
        // The cross-section is the axis that longitudinalLength does not measure.
        return Math.toIntExact(switch (direction) {
            case EAST, WEST -> bounds.depthBlocks();
            case SOUTH, NORTH -> bounds.widthBlocks();
        });
    }

    private static List<CoarseSurfaceSurveyor.Bounds> selectedPadBounds(
            TerracedCoarseLayoutSolver.Receipt layout) {
        // Building pads first, then public spaces, both as survey bounds.
        final ArrayList<CoarseSurfaceSurveyor.Bounds> result = new ArrayList<>();
        layout.buildingPads().forEach(pad -> result.add(pad.bounds().asSurveyBounds()));
        layout.publicSpaces().forEach(pad -> result.add(pad.bounds().asSurveyBounds()));
        return List.copyOf(result);
    }

    private static List<TerracedCityRequirementSet.ChunkCell> chunks(
            CoarseSurfaceSurveyor.Bounds bounds) {
        // Unlike the BlockRect overload, this one uses exact subtraction and returns a sorted,
        // unmodifiable list.
        Objects.requireNonNull(bounds, "public city-exit bounds");
        final TreeSet<TerracedCityRequirementSet.ChunkCell> result = new TreeSet<>();
        final int minimumChunkX = Math.floorDiv(bounds.minX(), 16);
        final int minimumChunkZ = Math.floorDiv(bounds.minZ(), 16);
        final int maximumChunkX = Math.floorDiv(
                Math.subtractExact(bounds.maxXExclusive(), 1), 16);
        final int maximumChunkZ = Math.floorDiv(
                Math.subtractExact(bounds.maxZExclusive(), 1), 16);
        for (int x = minimumChunkX; x <= maximumChunkX; x++) {
            for (int z = minimumChunkZ; z <= maximumChunkZ; z++) {
                result.add(new TerracedCityRequirementSet.ChunkCell(x, z));
            }
        }
        return List.copyOf(result);
    }

    private static boolean coveredByCityCorridorCandidates(
            CoarseSurfaceSurveyor.Bounds bounds,
            List<CandidateZone> candidates,
            String cityId) {
        // Charges one unit per cell. For every cell it searches the candidate list again for a
        // city corridor of this city that covers it.
        long coverageReferences = 0L;
        for (long x = bounds.minX(); x < bounds.maxXExclusive(); x++) {
            for (long z = bounds.minZ(); z < bounds.maxZExclusive(); z++) {
                coverageReferences = boundedAdd(coverageReferences, 1L,
                        MAX_ZONE_COLUMN_REFERENCES,
                        "Public city-exit approach coverage budget exceeded");
                final int xValue = (int) x;
                final int zValue = (int) z;
                if (candidates.stream().noneMatch(candidate ->
                        candidate.ownerKind() == OwnerKind.CITY_CORRIDOR
                                && candidate.ownerId().equals(cityId)
                                && contains(candidate.bounds(), xValue, zValue))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean contains(CoarseSurfaceSurveyor.Bounds bounds, int x, int z) {
        // Bounds are half-open: max values are excluded.
        return x >= bounds.minX() && x < bounds.maxXExclusive()
                && z >= bounds.minZ() && z < bounds.maxZExclusive();
    }

    private static boolean intersects(CoarseSurfaceSurveyor.Bounds first,
                                      CoarseSurfaceSurveyor.Bounds second) {
        // Half-open boxes x 0..16 and x 16..32 touch without intersecting.
        return first.minX() < second.maxXExclusive()
                && first.maxXExclusive() > second.minX()
                && first.minZ() < second.maxZExclusive()
                && first.maxZExclusive() > second.minZ();
    }

    private static String publicCityExitPlanningId(
            TerracedCoarseLayoutSolver.PublicCityExitHint hint,
            String cityId,
            CoarseSurfaceSurveyor.Bounds cityApproach,
            CoarseSurfaceSurveyor.Bounds lastCityMaskPlane,
            CoarseSurfaceSurveyor.Bounds firstCitiesWorkPlane,
            CoarseSurfaceSurveyor.Bounds ownershipCandidate,
            CoarseSurfaceSurveyor.Bounds lastCitiesOwnedCandidatePlane,
            CoarseSurfaceSurveyor.Bounds firstExternalTakeoverPlane,
            CoarseSurfaceSurveyor.Bounds travel,
            CoarseSurfaceSurveyor.Bounds exactRead,
            CoarseSurfaceSurveyor.Bounds leftRetainingSupport,
            CoarseSurfaceSurveyor.Bounds rightRetainingSupport,
            CoarseSurfaceSurveyor.Bounds leftFootpath,
            CoarseSurfaceSurveyor.Bounds vehicle,
            CoarseSurfaceSurveyor.Bounds rightFootpath,
            List<TerracedCityRequirementSet.ChunkCell> workChunks,
            List<TerracedCityRequirementSet.ChunkCell> readChunks,
            int clearanceBlocks,
            int foundationDepthBlocks,
            int bridgeDeckThicknessBlocks) {
        // The schema string separates this hash from the exit root, which hashes much of the same
        // data under its own schema.
        final MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:public-city-exit-planning-id:v2-retaining-support");
        field(digest, "source_hint_id", hint.id());
        field(digest, "city_id", cityId);
        writePublicCityExitSourceFields(digest, hint);
        field(digest, "transition_blocks", PUBLIC_CITY_EXIT_TRANSITION_BLOCKS);
        field(digest, "clearance_blocks", clearanceBlocks);
        field(digest, "foundation_depth_blocks", foundationDepthBlocks);
        field(digest, "bridge_deck_thickness_blocks", bridgeDeckThicknessBlocks);
        writeBounds(digest, "city_approach", cityApproach);
        writeBounds(digest, "last_city_mask_plane", lastCityMaskPlane);
        writeBounds(digest, "first_cities_work_plane", firstCitiesWorkPlane);
        writeBounds(digest, "ownership_candidate", ownershipCandidate);
        writeBounds(digest, "last_cities_owned_candidate_plane", lastCitiesOwnedCandidatePlane);
        writeBounds(digest, "first_external_takeover_plane", firstExternalTakeoverPlane);
        writeBounds(digest, "travel", travel);
        writeBounds(digest, "exact_read", exactRead);
        writeBounds(digest, "left_retaining_support", leftRetainingSupport);
        writeBounds(digest, "right_retaining_support", rightRetainingSupport);
        writeBounds(digest, "left_footpath", leftFootpath);
        writeBounds(digest, "vehicle", vehicle);
        writeBounds(digest, "right_footpath", rightFootpath);
        writeChunks(digest, "planning_work_mask", workChunks);
        writeChunks(digest, "exit_read_mask", readChunks);
        // The six authority flags are hashed as fixed zeros.
        field(digest, "planning_mask_authorizes_ownership", 0);
        field(digest, "exact_construction_approved", 0);
        field(digest, "exact_ownership_established", 0);
        field(digest, "gateway_v1_published", 0);
        field(digest, "runtime_eligible", 0);
        field(digest, "authorizes_materialization", 0);
        // The ID is the prefixed lowercase hex digest, which fits the DTC ID pattern.
        return "b7_cities:public_city_exit_planning/"
                + HexFormat.of().formatHex(digest.digest());
    }

    private static void writePublicCityExitSourceFields(
            MessageDigest digest, TerracedCoarseLayoutSolver.PublicCityExitHint hint) {
        // These hint fields are written in a fixed order; the travel-surface width is not among
        // them.
        field(digest, "last_city_street_chunk_x", hint.lastCityStreetChunk().x());
        field(digest, "last_city_street_chunk_z", hint.lastCityStreetChunk().z());
        field(digest, "first_outside_city_chunk_x", hint.firstOutsideCityChunk().x());
        field(digest, "first_outside_city_chunk_z", hint.firstOutsideCityChunk().z());
        field(digest, "outward_direction", hint.outwardDirection().name());
        field(digest, "last_city_coarse_surface_y", hint.lastCityCoarseSurfaceY());
        field(digest, "first_outside_coarse_surface_y", hint.firstOutsideCoarseSurfaceY());
        field(digest, "vehicle_width_blocks", hint.vehicleWidthBlocks());
        field(digest, "left_footpath_width_blocks", hint.leftFootpathWidthBlocks());
        field(digest, "right_footpath_width_blocks", hint.rightFootpathWidthBlocks());
    }

    private static void writeBounds(
            MessageDigest digest, String label, CoarseSurfaceSurveyor.Bounds bounds) {
        // Each bound writes four labelled corners, minima inclusive and maxima exclusive.
        field(digest, label + "_minimum_x", bounds.minX());
        field(digest, label + "_minimum_z", bounds.minZ());
        field(digest, label + "_maximum_x_exclusive", bounds.maxXExclusive());
        field(digest, label + "_maximum_z_exclusive", bounds.maxZExclusive());
    }

    private static void writeChunks(
            MessageDigest digest, String label,
            List<TerracedCityRequirementSet.ChunkCell> chunks) {
        // Chunk field names include their index, so list order is part of the hash.
        field(digest, label + "_count", chunks.size());
        for (int i = 0; i < chunks.size(); i++) {
            final TerracedCityRequirementSet.ChunkCell chunk = chunks.get(i);
            field(digest, label + "_" + i + "_x", chunk.x());
            field(digest, label + "_" + i + "_z", chunk.z());
        }
    }

    private static long intervalDistance(long firstMinimum, long firstMaximum,
                                         long secondMinimum, long secondMaximum) {
        // The gap between half-open intervals. [0,16) and [20,30) give 4, while touching or
        // overlapping intervals give 0.
        if (firstMaximum <= secondMinimum) {
            return secondMinimum - firstMaximum;
        }
        if (secondMaximum <= firstMinimum) {
            return firstMinimum - secondMaximum;
        }
        return 0L;
    }

    private static long area(CoarseSurfaceSurveyor.Bounds bounds) {
        try {
            // Overflow becomes IllegalArgumentException, which callers treat as a failed budget.
            return Math.multiplyExact(bounds.widthBlocks(), bounds.depthBlocks());
        } catch (ArithmeticException overflow) {
            throw new IllegalArgumentException("Candidate-zone area overflows", overflow);
        }
    }

    private static long boundedAdd(long current, long addition, long maximum, String failure) {
        // Subtracting from the cap avoids overflow in the cumulative check.
        require(addition >= 0L && current >= 0L && current <= maximum,
                "Negative or already excessive budget arithmetic");
        require(addition <= maximum - current, failure);
        return current + addition;
    }

    /** Cross-multiply only after proving nonnegative inputs. */
    private static long boundedMultiply(long current, long factor, long maximum, String failure) {
        // Example: 3 times 5 against a maximum of 14 fails because 14 / 3 = 4; against 15 it
        // passes and returns 15.
        require(current >= 0L && factor >= 0L,
                "Negative budget multiplication is forbidden");
        // A zero current value never exceeds the maximum, and skipping the check avoids division
        // by zero.
        if (current != 0L) {
            require(factor <= maximum / current, failure);
        }
        return current * factor;
    }

    private static long safeAdd(long left, long right) {
        try {
            // Used as a merge function for owner counts; overflow becomes
            // IllegalArgumentException.
            return Math.addExact(left, right);
        } catch (ArithmeticException overflow) {
            throw new IllegalArgumentException("Candidate owner count overflows", overflow);
        }
    }

    private static String requireDtcId(String id, String context) {
        // After the prefix, only lowercase letters, digits and _ . / - are allowed, at most 256
        // characters in total.
        require(id != null && id.length() <= 256 && id.matches("b7_cities:[a-z0-9_./-]+"),
                context + " ID is not a canonical DTC identity");
        return id;
    }

    private static String requireRoot(String root, String context) {
        // Accepts exactly 64 lowercase hex digits.
        require(root != null && root.matches("[0-9a-f]{64}"),
                context + " root is not a canonical SHA-256 digest");
        return root;
    }

    private static void field(MessageDigest digest, String name, String value) {
        // Writes the name, then the value, through the descriptor's put, so labels and values both
        // enter the hash.
        ExactTerrainSourceDescriptor.put(digest, name);
        ExactTerrainSourceDescriptor.put(digest, value);
    }

    private static void field(MessageDigest digest, String name, int value) {
        // Same order as the string form, with an int value.
        ExactTerrainSourceDescriptor.put(digest, name);
        ExactTerrainSourceDescriptor.put(digest, value);
    }

    private static void require(boolean condition, String message) {
        // Every validation failure in this class surfaces as IllegalArgumentException through this
        // method.
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * A candidate zone is an immutable horizontal box tagged with an owner and a semantic. Its ID
     * and owner ID must both match the DTC ID pattern.
     */
    public record CandidateZone(String id, OwnerKind ownerKind, String ownerId,
                                Semantic semantic, CoarseSurfaceSurveyor.Bounds bounds)
            implements Comparable<CandidateZone> {
        public CandidateZone {
            id = requireDtcId(id, "candidate zone");
            ownerKind = Objects.requireNonNull(ownerKind, "candidate-zone owner kind");
            ownerId = requireDtcId(ownerId, "candidate-zone owner");
            semantic = Objects.requireNonNull(semantic, "candidate-zone semantic");
            bounds = Objects.requireNonNull(bounds, "candidate-zone bounds");
        }

        @Override
        public int compareTo(CandidateZone other) {
            // Uses the same order as snapshotZones; a null argument throws.
            return ZONE_ORDER.compare(this, Objects.requireNonNull(other, "candidate zone"));
        }
    }

    /**
     * Immutable, non-authorizing planning record for {@code PUBLIC_CITY_EXIT}.
     */
    public static final class PublicCityExitIntent {
        /**
         * The fields mirror the hint, the policy values and the runway bounds. The constructor
         * checks all of them, and the root is fixed at construction.
         */
        private final String id;
        private final String sourceHintId;
        private final String cityId;
        private final TerracedCityRequirementSet.ChunkCell lastCityStreetChunk;
        private final TerracedCityRequirementSet.ChunkCell firstOutsideCityChunk;
        private final CityBuildingMetadataAdapter.Direction outwardDirection;
        private final int lastCityCoarseSurfaceY;
        private final int firstOutsideCoarseSurfaceY;
        private final int vehicleWidthBlocks;
        private final int leftFootpathWidthBlocks;
        private final int rightFootpathWidthBlocks;
        private final int transitionBlocks;
        private final int clearanceBlocks;
        private final int foundationDepthBlocks;
        private final int bridgeDeckThicknessBlocks;
        private final CoarseSurfaceSurveyor.Bounds cityApproachBounds;
        private final CoarseSurfaceSurveyor.Bounds lastCityMaskPlaneBounds;
        private final CoarseSurfaceSurveyor.Bounds firstCitiesWorkPlaneBounds;
        private final CoarseSurfaceSurveyor.Bounds ownershipCandidateBounds;
        private final CoarseSurfaceSurveyor.Bounds lastCitiesOwnedCandidatePlaneBounds;
        private final CoarseSurfaceSurveyor.Bounds firstExternalTakeoverPlaneBounds;
        private final CoarseSurfaceSurveyor.Bounds travelBounds;
        private final CoarseSurfaceSurveyor.Bounds exactReadBounds;
        private final CoarseSurfaceSurveyor.Bounds leftRetainingSupportCandidateBounds;
        private final CoarseSurfaceSurveyor.Bounds rightRetainingSupportCandidateBounds;
        private final CoarseSurfaceSurveyor.Bounds leftFootpathBounds;
        private final CoarseSurfaceSurveyor.Bounds vehicleBounds;
        private final CoarseSurfaceSurveyor.Bounds rightFootpathBounds;
        private final List<TerracedCityRequirementSet.ChunkCell> planningWorkMaskChunks;
        private final List<TerracedCityRequirementSet.ChunkCell> exitReadMaskChunks;
        private final CandidateZone constructionCandidateZone;
        private final String rootSha256;

        private PublicCityExitIntent(String id, String sourceHintId, String cityId,
                                     TerracedCityRequirementSet.ChunkCell lastCityStreetChunk,
                                     TerracedCityRequirementSet.ChunkCell firstOutsideCityChunk,
                                     CityBuildingMetadataAdapter.Direction outwardDirection,
                                     int lastCityCoarseSurfaceY, int firstOutsideCoarseSurfaceY,
                                     int vehicleWidthBlocks, int leftFootpathWidthBlocks,
                                     int rightFootpathWidthBlocks, int transitionBlocks,
                                     int clearanceBlocks, int foundationDepthBlocks,
                                     int bridgeDeckThicknessBlocks,
                                     CoarseSurfaceSurveyor.Bounds cityApproachBounds,
                                     CoarseSurfaceSurveyor.Bounds lastCityMaskPlaneBounds,
                                     CoarseSurfaceSurveyor.Bounds firstCitiesWorkPlaneBounds,
                                     CoarseSurfaceSurveyor.Bounds ownershipCandidateBounds,
                                     CoarseSurfaceSurveyor.Bounds lastCitiesOwnedCandidatePlaneBounds,
                                     CoarseSurfaceSurveyor.Bounds firstExternalTakeoverPlaneBounds,
                                     CoarseSurfaceSurveyor.Bounds travelBounds,
                                     CoarseSurfaceSurveyor.Bounds exactReadBounds,
                                     CoarseSurfaceSurveyor.Bounds leftRetainingSupportCandidateBounds,
                                     CoarseSurfaceSurveyor.Bounds rightRetainingSupportCandidateBounds,
                                     CoarseSurfaceSurveyor.Bounds leftFootpathBounds,
                                     CoarseSurfaceSurveyor.Bounds vehicleBounds,
                                     CoarseSurfaceSurveyor.Bounds rightFootpathBounds,
                                     List<TerracedCityRequirementSet.ChunkCell> planningWorkMaskChunks,
                                     List<TerracedCityRequirementSet.ChunkCell> exitReadMaskChunks,
                                     CandidateZone constructionCandidateZone) {
            // The ID, hint ID and city ID must each match the DTC ID pattern.
            this.id = requireDtcId(id, "public city-exit planning");
            this.sourceHintId = requireDtcId(sourceHintId, "public city-exit source hint");
            this.cityId = requireDtcId(cityId, "public city-exit city");
            this.lastCityStreetChunk = Objects.requireNonNull(lastCityStreetChunk, "last city street chunk");
            this.firstOutsideCityChunk = Objects.requireNonNull(firstOutsideCityChunk, "first outside-city chunk");
            this.outwardDirection = Objects.requireNonNull(outwardDirection, "public city-exit outward direction");
            this.lastCityCoarseSurfaceY = lastCityCoarseSurfaceY;
            this.firstOutsideCoarseSurfaceY = firstOutsideCoarseSurfaceY;
            this.vehicleWidthBlocks = vehicleWidthBlocks;
            this.leftFootpathWidthBlocks = leftFootpathWidthBlocks;
            this.rightFootpathWidthBlocks = rightFootpathWidthBlocks;
            this.transitionBlocks = transitionBlocks;
            this.clearanceBlocks = clearanceBlocks;
            this.foundationDepthBlocks = foundationDepthBlocks;
            this.bridgeDeckThicknessBlocks = bridgeDeckThicknessBlocks;
            this.cityApproachBounds = Objects.requireNonNull(cityApproachBounds, "public city-exit city approach");
            this.lastCityMaskPlaneBounds = Objects.requireNonNull(lastCityMaskPlaneBounds, "last city-mask plane");
            this.firstCitiesWorkPlaneBounds = Objects.requireNonNull(firstCitiesWorkPlaneBounds, "first Cities-work plane");
            this.ownershipCandidateBounds = Objects.requireNonNull(
                    ownershipCandidateBounds, "public city-exit ownership candidate");
            this.lastCitiesOwnedCandidatePlaneBounds = Objects.requireNonNull(
                    lastCitiesOwnedCandidatePlaneBounds, "last Cities-owned candidate plane");
            this.firstExternalTakeoverPlaneBounds = Objects.requireNonNull(
                    firstExternalTakeoverPlaneBounds, "first external takeover plane");
            this.travelBounds = Objects.requireNonNull(travelBounds, "public city-exit travel");
            this.exactReadBounds = Objects.requireNonNull(
                    exactReadBounds, "public city-exit exact read bounds");
            this.leftRetainingSupportCandidateBounds = Objects.requireNonNull(
                    leftRetainingSupportCandidateBounds,
                    "public city-exit left retaining support candidate");
            this.rightRetainingSupportCandidateBounds = Objects.requireNonNull(
                    rightRetainingSupportCandidateBounds,
                    "public city-exit right retaining support candidate");
            this.leftFootpathBounds = Objects.requireNonNull(leftFootpathBounds, "public city-exit left footpath");
            this.vehicleBounds = Objects.requireNonNull(vehicleBounds, "public city-exit vehicle surface");
            this.rightFootpathBounds = Objects.requireNonNull(rightFootpathBounds, "public city-exit right footpath");
            // The masks are copied unmodifiable; their order is checked below.
            this.planningWorkMaskChunks = List.copyOf(Objects.requireNonNull(planningWorkMaskChunks, "public city-exit planning work mask"));
            this.exitReadMaskChunks = List.copyOf(Objects.requireNonNull(exitReadMaskChunks, "public city-exit read mask"));
            this.constructionCandidateZone = Objects.requireNonNull(
                    constructionCandidateZone, "public city-exit construction candidate zone");
            // The widths and policy values are checked against literal numbers equal to the class
            // constants.
            require(this.vehicleWidthBlocks == 6
                            && this.leftFootpathWidthBlocks == 3
                            && this.rightFootpathWidthBlocks == 3
                            && totalWidthBlocks() == 12,
                    "Public city-exit planning cross-section differs from 3+6+3");
            require(this.transitionBlocks == 32
                            && this.clearanceBlocks == 5
                            && this.foundationDepthBlocks == 2
                            && this.bridgeDeckThicknessBlocks == 2,
                    "Public city-exit planning policy profile differs");
            // The zone must belong to this city as a PUBLIC_CITY_EXIT corridor. Its box must be
            // travel plus the two strips, as long as travel, two blocks wider, clear of takeover,
            // and of exactly the summed area.
            require(constructionCandidateZone.ownerKind()
                            == OwnerKind.PUBLIC_CITY_EXIT
                            && constructionCandidateZone.ownerId().equals(cityId)
                            && constructionCandidateZone.semantic() == Semantic.CORRIDOR
                            && constructionCandidateZone.bounds().contains(travelBounds)
                            && constructionCandidateZone.bounds()
                            .contains(leftRetainingSupportCandidateBounds)
                            && constructionCandidateZone.bounds()
                            .contains(rightRetainingSupportCandidateBounds)
                            && longitudinalLength(constructionCandidateZone.bounds(), outwardDirection)
                            == longitudinalLength(travelBounds, outwardDirection)
                            && crossSectionWidth(constructionCandidateZone.bounds(), outwardDirection)
                            == totalWidthBlocks() + 2
                            && !intersects(constructionCandidateZone.bounds(),
                            firstExternalTakeoverPlaneBounds)
                            && area(constructionCandidateZone.bounds()) == Math.addExact(area(travelBounds),
                            Math.addExact(area(leftRetainingSupportCandidateBounds),
                                    area(rightRetainingSupportCandidateBounds))),
                    "Public city-exit candidate zone differs from its construction bounds");
            // Nesting: read ⊇ travel ⊇ approach and ownership strip, approach ⊇ last city plane,
            // ownership ⊇ first work and last owned planes, and read ⊇ takeover plane.
            require(exactReadBounds.contains(travelBounds)
                            && travelBounds.contains(cityApproachBounds)
                            && travelBounds.contains(ownershipCandidateBounds)
                            && cityApproachBounds.contains(lastCityMaskPlaneBounds)
                            && ownershipCandidateBounds.contains(firstCitiesWorkPlaneBounds)
                            && ownershipCandidateBounds.contains(
                            lastCitiesOwnedCandidatePlaneBounds)
                            && exactReadBounds.contains(firstExternalTakeoverPlaneBounds),
                    "Public city-exit planning bounds are not nested consistently");
            // Each strip lies inside the read box, touches neither travel nor takeover, runs the
            // full travel length and is one block wide.
            for (final CoarseSurfaceSurveyor.Bounds support : List.of(
                    leftRetainingSupportCandidateBounds, rightRetainingSupportCandidateBounds)) {
                require(exactReadBounds.contains(support)
                                && !intersects(travelBounds, support)
                                && !intersects(firstExternalTakeoverPlaneBounds, support)
                                && longitudinalLength(support, outwardDirection)
                                == longitudinalLength(travelBounds, outwardDirection)
                                && crossSectionWidth(support, outwardDirection)
                                == PUBLIC_CITY_EXIT_RETAINING_SUPPORT_WIDTH_BLOCKS,
                        "Public city-exit retaining support strip is not exact");
            }
            // Approach and ownership strip are disjoint and their areas sum to travel's, so
            // together they split travel exactly. The read box must be travel grown by exactly one
            // block.
            require(longitudinalLength(lastCityMaskPlaneBounds, outwardDirection) == 1
                            && crossSectionWidth(lastCityMaskPlaneBounds, outwardDirection)
                            == PUBLIC_CITY_EXIT_TOTAL_WIDTH_BLOCKS
                            && longitudinalLength(ownershipCandidateBounds, outwardDirection)
                            == transitionBlocks
                            && crossSectionWidth(ownershipCandidateBounds, outwardDirection)
                            == PUBLIC_CITY_EXIT_TOTAL_WIDTH_BLOCKS
                            && !intersects(lastCityMaskPlaneBounds, ownershipCandidateBounds)
                            && !intersects(cityApproachBounds, ownershipCandidateBounds)
                            && Math.addExact(area(cityApproachBounds), area(ownershipCandidateBounds))
                            == area(travelBounds)
                            && !intersects(travelBounds, firstExternalTakeoverPlaneBounds)
                            && exactReadBounds.equals(
                            expand(travelBounds,
                                    PUBLIC_CITY_EXIT_ENGINEERING_READ_MARGIN_BLOCKS)),
                    "Public city-exit boundary/ownership partition is not exact");
            // Each mask must equal its own sorted, de-duplicated form, so callers must pass
            // ChunkCell-ordered lists without repeats. The read mask must also be a subset of the
            // work mask.
            require(planningWorkMaskChunks.equals(List.copyOf(new TreeSet<>(planningWorkMaskChunks)))
                            && exitReadMaskChunks.equals(List.copyOf(new TreeSet<>(exitReadMaskChunks)))
                            && planningWorkMaskChunks.containsAll(exitReadMaskChunks),
                    "Public city-exit planning/read masks are not canonical or complete");
            // The three bands must be disjoint, inside travel, and sum to its area, so they cover
            // travel exactly.
            require(travelBounds.contains(leftFootpathBounds) && travelBounds.contains(vehicleBounds)
                            && travelBounds.contains(rightFootpathBounds)
                            && !intersects(leftFootpathBounds, vehicleBounds)
                            && !intersects(leftFootpathBounds, rightFootpathBounds)
                            && !intersects(vehicleBounds, rightFootpathBounds)
                            && Math.addExact(area(leftFootpathBounds),
                            Math.addExact(area(vehicleBounds), area(rightFootpathBounds)))
                            == area(travelBounds),
                    "Public city-exit 3+6+3 bands do not exactly partition travel bounds");
            // Computed after every check above, from the final field values.
            this.rootSha256 = root();
        }

        public String id() { return id; }
        public String sourceHintId() { return sourceHintId; }
        public String cityId() { return cityId; }
        public TerracedCityRequirementSet.ChunkCell lastCityStreetChunk() {
            return lastCityStreetChunk;
        }
        public TerracedCityRequirementSet.ChunkCell firstOutsideCityChunk() {
            return firstOutsideCityChunk;
        }
        public CityBuildingMetadataAdapter.Direction outwardDirection() { return outwardDirection; }
        public int lastCityCoarseSurfaceY() { return lastCityCoarseSurfaceY; }
        public int firstOutsideCoarseSurfaceY() { return firstOutsideCoarseSurfaceY; }
        public int vehicleWidthBlocks() { return vehicleWidthBlocks; }
        public int leftFootpathWidthBlocks() { return leftFootpathWidthBlocks; }
        public int rightFootpathWidthBlocks() { return rightFootpathWidthBlocks; }
        public int totalWidthBlocks() {
            // With the checked widths this is always 3 + 6 + 3 = 12.
            return Math.addExact(vehicleWidthBlocks, Math.addExact(leftFootpathWidthBlocks,
                    rightFootpathWidthBlocks));
        }
        public int transitionBlocks() { return transitionBlocks; }
        public int clearanceBlocks() { return clearanceBlocks; }
        public int foundationDepthBlocks() { return foundationDepthBlocks; }
        public int bridgeDeckThicknessBlocks() { return bridgeDeckThicknessBlocks; }
        public CoarseSurfaceSurveyor.Bounds cityApproachBounds() { return cityApproachBounds; }
        public CoarseSurfaceSurveyor.Bounds lastCityMaskPlaneBounds() { return lastCityMaskPlaneBounds; }
        public CoarseSurfaceSurveyor.Bounds firstCitiesWorkPlaneBounds() { return firstCitiesWorkPlaneBounds; }
        public CoarseSurfaceSurveyor.Bounds ownershipCandidateBounds() { return ownershipCandidateBounds; }
        public CoarseSurfaceSurveyor.Bounds lastCitiesOwnedCandidatePlaneBounds() {
            return lastCitiesOwnedCandidatePlaneBounds;
        }
        public CoarseSurfaceSurveyor.Bounds firstExternalTakeoverPlaneBounds() {
            return firstExternalTakeoverPlaneBounds;
        }
        public CoarseSurfaceSurveyor.Bounds travelBounds() { return travelBounds; }
        public CoarseSurfaceSurveyor.Bounds exactReadBounds() { return exactReadBounds; }
        public CoarseSurfaceSurveyor.Bounds leftRetainingSupportCandidateBounds() {
            return leftRetainingSupportCandidateBounds;
        }
        public CoarseSurfaceSurveyor.Bounds rightRetainingSupportCandidateBounds() {
            return rightRetainingSupportCandidateBounds;
        }
        public List<CoarseSurfaceSurveyor.Bounds> retainingSupportCandidateBounds() {
            // Left strip first, then right.
            return List.of(leftRetainingSupportCandidateBounds, rightRetainingSupportCandidateBounds);
        }
        public CoarseSurfaceSurveyor.Bounds leftFootpathBounds() { return leftFootpathBounds; }
        public CoarseSurfaceSurveyor.Bounds vehicleBounds() { return vehicleBounds; }
        public CoarseSurfaceSurveyor.Bounds rightFootpathBounds() { return rightFootpathBounds; }
        public List<TerracedCityRequirementSet.ChunkCell> planningWorkMaskChunks() {
            return planningWorkMaskChunks;
        }
        public List<TerracedCityRequirementSet.ChunkCell> exitReadMaskChunks() { return exitReadMaskChunks; }
        public CandidateZone constructionCandidateZone() { return constructionCandidateZone; }
        public String rootSha256() { return rootSha256; }
        /**
         * The authority flags are constant false and are hashed as zeros by root.
         */
        public boolean planningMaskAuthorizesOwnership() { return false; }
        public boolean exactConstructionApproved() { return false; }
        public boolean exactOwnershipEstablished() { return false; }
        public boolean gatewayV1Published() { return false; }
        public boolean runtimeEligible() { return false; }
        public boolean authorizesMaterialization() { return false; }

        private String root() {
            // Hashes the planning ID, the geometry and the construction zone under its own schema
            // string, so the root differs from the planning ID.
            final MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
            field(digest, "schema",
                    "dtc-cities:public-city-exit-planning:v2-retaining-support");
            ExactTerrainDerivationIntent.field(digest, "id", id);
            ExactTerrainDerivationIntent.field(digest, "source_hint_id", sourceHintId);
            ExactTerrainDerivationIntent.field(digest, "city_id", cityId);
            ExactTerrainDerivationIntent.field(digest, "last_city_street_chunk_x",
                    lastCityStreetChunk.x());
            ExactTerrainDerivationIntent.field(digest, "last_city_street_chunk_z",
                    lastCityStreetChunk.z());
            ExactTerrainDerivationIntent.field(digest, "first_outside_city_chunk_x",
                    firstOutsideCityChunk.x());
            ExactTerrainDerivationIntent.field(digest, "first_outside_city_chunk_z",
                    firstOutsideCityChunk.z());
            ExactTerrainDerivationIntent.field(digest, "outward_direction",
                    outwardDirection.name());
            ExactTerrainDerivationIntent.field(digest, "last_city_coarse_surface_y",
                    lastCityCoarseSurfaceY);
            ExactTerrainDerivationIntent.field(digest, "first_outside_coarse_surface_y",
                    firstOutsideCoarseSurfaceY);
            ExactTerrainDerivationIntent.field(digest, "vehicle_width_blocks",
                    vehicleWidthBlocks);
            ExactTerrainDerivationIntent.field(digest, "left_footpath_width_blocks",
                    leftFootpathWidthBlocks);
            ExactTerrainDerivationIntent.field(digest, "right_footpath_width_blocks",
                    rightFootpathWidthBlocks);
            ExactTerrainDerivationIntent.field(digest, "transition_blocks", transitionBlocks);
            ExactTerrainDerivationIntent.field(digest, "clearance_blocks", clearanceBlocks);
            ExactTerrainDerivationIntent.field(digest, "foundation_depth_blocks", foundationDepthBlocks);
            ExactTerrainDerivationIntent.field(digest, "bridge_deck_thickness_blocks",
                    bridgeDeckThicknessBlocks);
            ExactTerrainDerivationIntent.writeBounds(digest, "city_approach", cityApproachBounds);
            ExactTerrainDerivationIntent.writeBounds(digest, "last_city_mask_plane", lastCityMaskPlaneBounds);
            ExactTerrainDerivationIntent.writeBounds(digest, "first_cities_work_plane", firstCitiesWorkPlaneBounds);
            ExactTerrainDerivationIntent.writeBounds(digest, "ownership_candidate", ownershipCandidateBounds);
            ExactTerrainDerivationIntent.writeBounds(digest, "last_cities_owned_candidate_plane",
                    lastCitiesOwnedCandidatePlaneBounds);
            ExactTerrainDerivationIntent.writeBounds(digest, "first_external_takeover_plane",
                    firstExternalTakeoverPlaneBounds);
            ExactTerrainDerivationIntent.writeBounds(digest, "travel", travelBounds);
            ExactTerrainDerivationIntent.writeBounds(digest, "exact_read", exactReadBounds);
            ExactTerrainDerivationIntent.writeBounds(digest, "left_retaining_support",
                    leftRetainingSupportCandidateBounds);
            ExactTerrainDerivationIntent.writeBounds(digest, "right_retaining_support",
                    rightRetainingSupportCandidateBounds);
            ExactTerrainDerivationIntent.writeBounds(digest, "left_footpath", leftFootpathBounds);
            ExactTerrainDerivationIntent.writeBounds(digest, "vehicle", vehicleBounds);
            ExactTerrainDerivationIntent.writeBounds(digest, "right_footpath", rightFootpathBounds);
            ExactTerrainDerivationIntent.writeChunks(digest, "planning_work_mask", planningWorkMaskChunks);
            ExactTerrainDerivationIntent.writeChunks(digest, "exit_read_mask", exitReadMaskChunks);
            ExactTerrainDerivationIntent.writeCandidateZones(digest, List.of(constructionCandidateZone));
            ExactTerrainDerivationIntent.field(digest, "planning_mask_authorizes_ownership", 0);
            ExactTerrainDerivationIntent.field(digest, "exact_construction_approved", 0);
            ExactTerrainDerivationIntent.field(digest, "exact_ownership_established", 0);
            ExactTerrainDerivationIntent.field(digest, "gateway_v1_published", 0);
            ExactTerrainDerivationIntent.field(digest, "runtime_eligible", 0);
            ExactTerrainDerivationIntent.field(digest, "authorizes_materialization", 0);
            return HexFormat.of().formatHex(digest.digest());
        }
    }

    /**
     * writeCandidates holds the columns under candidate zones; allColumns adds feature neighbours
     * and read columns. chunks covers all of them, while writeChunks covers only candidate-column
     * chunks.
     */
    private record HorizontalCoverage(
            Set<ExactTerrainPatch.ColumnPosition> writeCandidates,
            Set<ExactTerrainPatch.ColumnPosition> allColumns,
            Set<TerracedCityRequirementSet.ChunkCell> chunks,
            Set<TerracedCityRequirementSet.ChunkCell> writeChunks) {}

    /**
     * Bundles what deriveCoverage produces; the constructor copies each part into its own field.
     */
    private record DerivedCoverage(
            ExactTerrainReadClosure readClosure,
            NavigableMap<ExactTerrainPatch.ColumnPosition,
                    ExactNaturalTerrainProfileDerivation.ColumnDisposition> columnDispositions,
            List<ExactTerraceTerrainSnapshotDerivation.InterventionZone> interventionZones) {
        private DerivedCoverage {
            Objects.requireNonNull(readClosure, "exact read closure");
            Objects.requireNonNull(columnDispositions, "column dispositions");
            Objects.requireNonNull(interventionZones, "intervention zones");
        }
    }
}
