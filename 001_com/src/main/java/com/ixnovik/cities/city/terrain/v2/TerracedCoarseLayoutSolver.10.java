/*
 * Turns a chosen coarse terraced-city layout into a sorted list of exact-terrain candidate zones.
 * It makes one zone per building pad and per public-space pad, then corridor read-reserve boxes
 * with every pad cut out, then retaining-engineering strips around the pads with pads and corridor
 * boxes cut out. Corridor geometry comes from each hint's road-access anchor and chunk path: an
 * access leg from the anchor, then one box per later path edge, with the owner lot optionally
 * subtracted. Rectangle subtraction runs under fixed box and work budgets. Any failed check goes
 * through require instead of yielding a partial result.
 */
package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.materialization.TerracedCoreReadDemand;
import com.ixnovik.cities.city.materialization.TerracedFootprintReadEnvelope;
import com.ixnovik.cities.city.terrace.TerracedCityPolicy;
import com.ixnovik.cities.city.terrace.model.TerracedCityPlanningBasis;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

public final class TerracedCoarseLayoutSolver {

    /**
     * Coarse network handed to candidateZones; only its corridor hints are read there, each
     * supplying the anchor, path and widths for a read reserve.
     */
    private record PreliminaryNetwork(
            NavigableSet<TerracedCityRequirementSet.ChunkCell> cityMask,
            NavigableSet<TerracedCityRequirementSet.ChunkCell> workMask,
            List<CorridorHint> corridors
    ) {}

    /**
     * Builds zones in four passes that share one set of horizontal bounds, so no two zones get
     * equal bounds. The passes are building pads, public spaces, pad-free corridor boxes, then
     * retaining strips. Returns them sorted and unmodifiable.
     */
    private static List<ExactTerrainDerivationIntent.CandidateZone> candidateZones(
            TerracedCityPlanningBasis basis,
            CoarseSurfaceSurveyor.Bounds surveyBounds,
            List<BuildingPad> buildingPads,
            List<PublicSpacePad> publicSpacePads,
            PreliminaryNetwork network
    ) {
        ArrayList<ExactTerrainDerivationIntent.CandidateZone> zones = new ArrayList<>();
        // Shared by every pass; an add returning false marks a bounds collision.
        Set<CoarseSurfaceSurveyor.Bounds> bounds = new HashSet<>();
        for (BuildingPad pad : buildingPads) {
            CoarseSurfaceSurveyor.Bounds zone = pad.bounds().asSurveyBounds();
            require(bounds.add(zone), "Selected building pads duplicate horizontal bounds");
            zones.add(new ExactTerrainDerivationIntent.CandidateZone(
                    pad.id() + "/exact",
                    ExactTerrainDerivationIntent.OwnerKind.BUILDING_DEMAND,
                    pad.demandId(),
                    ExactTerraceTerrainSnapshotDerivation.Semantic.PAD,
                    zone));
        }
        for (PublicSpacePad publicSpace : publicSpacePads) {
            CoarseSurfaceSurveyor.Bounds zone = publicSpace.bounds().asSurveyBounds();
            // Public-space pads go into the same set as building pads, so one equal to a building
            // pad also fails here.
            require(bounds.add(zone), "Selected public-space pads duplicate horizontal bounds");
            zones.add(new ExactTerrainDerivationIntent.CandidateZone(
                    publicSpace.id() + "/exact",
                    ExactTerrainDerivationIntent.OwnerKind.PUBLIC_SPACE,
                    publicSpace.minimumId(),
                    ExactTerraceTerrainSnapshotDerivation.Semantic.PAD,
                    zone));
        }
        // Every pad of either kind becomes a corridor exclusion; sorting fixes the list order for
        // subtraction and for the later retaining pass.
        List<BlockRect> corridorPadExclusions = new ArrayList<>();
        buildingPads.forEach(pad -> corridorPadExclusions.add(pad.bounds()));
        publicSpacePads.forEach(pad -> corridorPadExclusions.add(pad.bounds()));
        corridorPadExclusions.sort(Comparator.naturalOrder());
        int index = 0;
        // A TreeSet, so identical boxes from different corridors collapse into one zone.
        TreeSet<BlockRect> corridorReadBoxes = new TreeSet<>();
        // Keep one candidate slot free for the public exit.
        for (CorridorHint hint : network.corridors()) {
            for (BlockRect box : padFreeReadReserveBoxes(
                    exactCorridorReadBoxes(hint),
                    corridorPadExclusions)) {
                corridorReadBoxes.add(box);
                // Checked after each insertion, with pads already counted. The strict less-than
                // caps the total at 4095; for example, 4000 pads leave room for 95 distinct
                // corridor boxes. Boxes are counted before the duplicate-bounds skip below, so
                // this check can fail slightly early.
                require((long) corridorReadBoxes.size() + zones.size() < 4096L,
                        "Selected coarse candidate zones leave no public-exit candidate slot");
            }
        }
        for (BlockRect corridorBox : corridorReadBoxes) {
            CoarseSurfaceSurveyor.Bounds zone = corridorBox.asSurveyBounds();
            // Each box, grown by the feature policy's cardinal radius, must lie inside the survey
            // bounds.
            require(
                    surveyBounds.contains(expand(
                            corridorBox,
                            basis.featurePolicy().cardinalRadiusBlocks())),
                    "Selected coarse corridor engineering reserve or its feature halo escapes its survey");
            // Keeping the reserve beside a pad is valid; intruding on a pad is not.
            require(!intersectsAny(corridorBox, corridorPadExclusions),
                    "Selected coarse corridor engineering reserve intersects a pad");
            // A box whose bounds already exist is skipped without consuming an index, so corridor
            // ids stay consecutive.
            if (!bounds.add(zone)) {
                continue;
            }
            zones.add(new ExactTerrainDerivationIntent.CandidateZone(
                    String.format("b7_cities:coarse_corridor/%04d", index++),
                    ExactTerrainDerivationIntent.OwnerKind.CITY_CORRIDOR,
                    basis.cityId(),
                    ExactTerraceTerrainSnapshotDerivation.Semantic.CORRIDOR,
                    zone));
        }
        // Fails when no corridor box survived pad subtraction and the duplicate skip.
        require(index > 0, "Selected coarse layout has no exact corridor candidates");
        // Every travel-width access strip must be covered by the lot-free engineering-width strips.
        for (CorridorHint hint : network.corridors()) {
            // The covering strips are engineering width with the owner lot cut out, so any part of
            // the travel-width strip lying inside the lot stays uncovered and fails the check.
            List<BlockRect> coarseLotStrips = lotAccessStripBoxes(
                    hint.roadAccessAnchor(),
                    hint.engineeringReadWidthBlocks(),
                    true);
            for (BlockRect coarseStrip : lotAccessStripBoxes(
                    hint.roadAccessAnchor(),
                    hint.travelSurfaceWidthBlocks(),
                    false)) {
                require(coveredByUnion(coarseStrip, coarseLotStrips),
                        "Coarse road-access strip is absent from exact candidate intent");
            }
        }
        // Retaining reserves treat pads and corridor read reserves as hard exclusions.
        List<BlockRect> engineeringExclusions = new ArrayList<>(corridorPadExclusions);
        // Copied from the pads, so adding corridor boxes leaves corridorPadExclusions unchanged.
        engineeringExclusions.addAll(corridorReadBoxes);
        int retainingIndex = 0;
        // Both pad kinds are passed as the pads to surround, so public-space pads get retaining
        // strips too.
        for (CoarseSurfaceSurveyor.Bounds retaining : retainingEngineeringBounds(
                basis,
                surveyBounds,
                corridorPadExclusions,
                engineeringExclusions)) {
            require(
                    bounds.add(retaining),
                    "Selected retaining-engineering reserve duplicates an existing candidate");
            // Checked before each add. With 4094 zones, 4095 < 4096 passes; with 4095 zones the
            // check fails, so one slot always stays free.
            require(
                    (long) zones.size() + 1L < 4096L,
                    "Selected coarse candidate zones leave no public-exit candidate slot");
            zones.add(new ExactTerrainDerivationIntent.CandidateZone(
                    String.format("b7_cities:coarse_retaining/%04d", retainingIndex++),
                    ExactTerrainDerivationIntent.OwnerKind.RETAINING_ENGINEERING,
                    basis.cityId(),
                    ExactTerraceTerrainSnapshotDerivation.Semantic.RETAINING,
                    retaining));
        }
        // The final order follows CandidateZone's natural ordering, not the order of the passes
        // above.
        zones.sort(Comparator.naturalOrder());
        return List.copyOf(zones);
    }

    /** Projection of the corridor's read reserve, in canonical order. */
    static List<CoarseSurfaceSurveyor.Bounds> exactCorridorReadBounds(CorridorHint hint) {
        Objects.requireNonNull(hint, "corridor hint");
        // Only the owner lot is removed here; other pads stay inside the returned boxes.
        List<BlockRect> boxes = exactCorridorReadBoxes(hint);
        return boxes.stream().map(BlockRect::asSurveyBounds).toList();
    }


    /** Travel-width geometry of one coarse hint. */
    static List<CoarseSurfaceSurveyor.Bounds> exactCorridorTravelBounds(CorridorHint hint) {
        Objects.requireNonNull(hint, "corridor hint");
        // Travel width is used for both widths and the lot is kept, giving the drivable surface
        // rather than an engineering reserve.
        return routeGeometryBoxes(
                hint.roadAccessAnchor(),
                hint.path(),
                hint.travelSurfaceWidthBlocks(),
                hint.travelSurfaceWidthBlocks(),
                false)
                .stream().map(BlockRect::asSurveyBounds).toList();
    }

    /** Corridor read reserve with the given pads subtracted; the owner lot must be among them. */
    static List<CoarseSurfaceSurveyor.Bounds> padFreeCorridorReadBounds(
            CorridorHint hint,
            List<BlockRect> padBounds
    ) {
        Objects.requireNonNull(hint, "corridor hint");
        // Guarantees the anchor's lot is among the subtracted boxes; the result is sorted and
        // deduplicated by padFreeReadReserveBoxes.
        require(padBounds.contains(hint.roadAccessAnchor().lotBounds()),
                "Engineering reserve projection lacks its original owner lot");
        return padFreeReadReserveBoxes(exactCorridorReadBoxes(hint), padBounds).stream()
                .map(BlockRect::asSurveyBounds)
                .toList();
    }

    static List<BlockRect> selectedPadBounds(Receipt layout) {
        Objects.requireNonNull(layout, "selected coarse layout");
        // The combined cap matches the 8192 exclusion budget of padFreeReadReserveBoxes. The
        // result mixes building and public pads in one sorted list.
        require((long) layout.buildingPads().size() + layout.publicSpaces().size()
                        <= 8192L,
                "Selected pad projection exceeds its box budget");
        ArrayList<BlockRect> bounds = new ArrayList<>();
        layout.buildingPads().forEach(pad -> bounds.add(pad.bounds()));
        layout.publicSpaces().forEach(pad -> bounds.add(pad.bounds()));
        return bounds.stream().sorted().toList();
    }

    /** One block plus a setback for every wall step beyond the first that the maximum wall height needs. */
    static int retainingEngineeringRadius(TerracedCityPolicy.TerrainLimits limits) {
        Objects.requireNonNull(limits, "terraced-city terrain limits");
        // Ceiling of max over preferred, computed as floorDiv(max + preferred - 1, preferred).
        // Example: max 9 and preferred 4 give 12 / 4 = 3 steps; with setback 2 the radius is 1 + 2
        // * 2 = 5. Exact arithmetic throws ArithmeticException on overflow, and a preferred height
        // of zero makes floorDiv throw as well.
        int wallSteps = Math.floorDiv(
                Math.addExact(limits.maxWallHeight(), limits.preferredWallHeight() - 1),
                limits.preferredWallHeight());
        return Math.addExact(1, Math.multiplyExact(
                Math.subtractExact(wallSteps, 1),
                limits.terraceSetbackMin()));
    }

    static boolean standaloneExternalMaterialFits(
            TerracedCityPlanningBasis basis,
            CoarseSurfaceSurveyor.Bounds coarse,
            BlockRect pad,
            TerracedFootprintReadEnvelope envelope
    ) {
        Objects.requireNonNull(basis, "planning basis");
        Objects.requireNonNull(coarse, "coarse survey bounds");
        Objects.requireNonNull(pad, "external pad bounds");
        Objects.requireNonNull(envelope, "material footprint read envelope");
        // The pad and every raw retaining-engineering strip must fit the original survey.
        if (!TerracedCoreReadDemand.fitsOriginalSurvey(pad.asSurveyBounds(), coarse, envelope)) {
            return false;
        }
        for (BlockRect support : rawRetainingEngineeringStrips(basis, pad)) {
            if (!TerracedCoreReadDemand.fitsOriginalSurvey(
                    support.asSurveyBounds(), coarse, envelope)) {
                return false;
            }
        }
        return true;
    }

    /** The four strips of retaining-engineering radius along a pad's sides. */
    private static List<BlockRect> rawRetainingEngineeringStrips(
            TerracedCityPlanningBasis basis,
            BlockRect pad
    ) {
        Objects.requireNonNull(basis, "planning basis");
        Objects.requireNonNull(pad, "retaining pad bounds");
        // The strips touch each side without overlapping the pad and leave out the corners.
        // Example: a pad spanning x 10..20 and z 0..5 (maxima exclusive) with radius 3 gives west
        // x 7..10 and east x 20..23 over z 0..5, plus north z -3..0 and south z 5..8 over x
        // 10..20.
        int radius = retainingEngineeringRadius(basis.cityPolicy().terrain());
        try {
            return List.of(
                    new BlockRect(Math.subtractExact(pad.minX(), radius), pad.minZ(),
                            pad.minX(), pad.maxZExclusive()),
                    new BlockRect(pad.maxXExclusive(), pad.minZ(),
                            Math.addExact(pad.maxXExclusive(), radius), pad.maxZExclusive()),
                    new BlockRect(pad.minX(), Math.subtractExact(pad.minZ(), radius),
                            pad.maxXExclusive(), pad.minZ()),
                    new BlockRect(pad.minX(), pad.maxZExclusive(),
                            pad.maxXExclusive(), Math.addExact(pad.maxZExclusive(), radius)));
        } catch (ArithmeticException failure) {
            throw new IllegalArgumentException(
                    "Retaining-engineering reserve overflows the world domain", failure);
        }
    }

    /**
     * Retaining-engineering strips of every selected pad, minus the occupied candidate bounds,
     * each required to fit the coarse survey together with its feature halo.
     */
    static List<CoarseSurfaceSurveyor.Bounds> retainingEngineeringBounds(
            TerracedCityPlanningBasis basis,
            CoarseSurfaceSurveyor.Bounds survey,
            List<BlockRect> selectedBuildingPads,
            List<BlockRect> ownedCandidateBounds
    ) {
        Objects.requireNonNull(basis, "planning basis");
        Objects.requireNonNull(survey, "coarse survey bounds");
        Objects.requireNonNull(selectedBuildingPads, "selected pads");
        Objects.requireNonNull(ownedCandidateBounds, "occupied candidate bounds");
        require(!selectedBuildingPads.isEmpty(),
                "Retaining-engineering projection has no selected pads");
        // Because every pad must be among the occupied bounds, each pad is cut out of every strip,
        // including the strips of neighbouring pads.
        require(ownedCandidateBounds.containsAll(selectedBuildingPads),
                "Retaining-engineering projection omits an existing pad candidate");
        TreeSet<BlockRect> raw = new TreeSet<>();
        // Iterating pads in sorted order into a TreeSet drops identical strips before any
        // subtraction.
        for (BlockRect pad : new TreeSet<>(selectedBuildingPads)) {
            raw.addAll(rawRetainingEngineeringStrips(basis, pad));
        }
        List<BlockRect> free = padFreeReadReserveBoxes(List.copyOf(raw), ownedCandidateBounds);
        int haloRadius = basis.featurePolicy().cardinalRadiusBlocks();
        List<CoarseSurfaceSurveyor.Bounds> bounds = new ArrayList<>(free.size());
        for (BlockRect box : free) {
            CoarseSurfaceSurveyor.Bounds strip = box.asSurveyBounds();
            // Only the fragments left after subtraction are checked, each grown by the feature
            // halo radius.
            require(survey.contains(expand(box, haloRadius)),
                    "Retaining-engineering reserve or its feature halo escapes the coarse survey");
            bounds.add(strip);
        }
        return List.copyOf(bounds);
    }

    /** Subtracts every exclusion from the read-reserve boxes; output is in canonical order. */
    static List<BlockRect> padFreeReadReserveBoxes(
            List<BlockRect> intendedCorridorBoxes,
            List<BlockRect> exclusions
    ) {
        Objects.requireNonNull(intendedCorridorBoxes, "read-reserve boxes");
        Objects.requireNonNull(exclusions, "original occupied pads");
        // Sizes are checked up front, then elements are counted during the copy; a count that
        // disagrees with size() means the collection changed while being traversed.
        require(intendedCorridorBoxes.size() <= 8192
                        && exclusions.size() <= 8192,
                "Read-reserve input box budget exceeded");
        TreeSet<BlockRect> input = new TreeSet<>();
        TreeSet<BlockRect> masks = new TreeSet<>();
        int inputCount = 0;
        for (BlockRect box : intendedCorridorBoxes) {
            require(++inputCount <= 8192,
                    "Read-reserve actual box budget exceeded");
            // Nulls are rejected, and equal boxes collapse in the TreeSets.
            input.add(Objects.requireNonNull(box, "read-reserve box"));
        }
        int exclusionCount = 0;
        for (BlockRect exclusion : exclusions) {
            require(++exclusionCount <= 8192,
                    "Read-reserve actual pad budget exceeded");
            masks.add(Objects.requireNonNull(exclusion, "original pad"));
        }
        require(inputCount == intendedCorridorBoxes.size()
                        && exclusionCount == exclusions.size(),
                "Read-reserve input collection changed during traversal");
        TreeSet<BlockRect> output = new TreeSet<>();
        // The subtraction work is bounded before each fragment is computed.
        long subtractionWork = 0L;
        // Each input box is cut by every exclusion in turn. An input that is fully covered drops
        // out. Equal fragments merge, but fragments of overlapping inputs can still overlap one
        // another.
        for (BlockRect read : input) {
            List<BlockRect> current = List.of(read);
            for (BlockRect exclusion : masks) {
                ArrayList<BlockRect> next = new ArrayList<>();
                for (BlockRect box : current) {
                    // One unit per subtract call across all inputs, so at most one million calls
                    // run before failing.
                    require(++subtractionWork <= 1_000_000L,
                            "Read-reserve subtraction work budget exceeded");
                    List<BlockRect> fragments = subtract(box, exclusion);
                    require((long) next.size() + fragments.size()
                                    <= 8192L,
                            "Read-reserve intermediate box budget exceeded");
                    next.addAll(fragments);
                }
                current = next;
                // Stops scanning the remaining exclusions once nothing of this input box is left.
                if (current.isEmpty()) {
                    break;
                }
            }
            for (BlockRect fragment : current) {
                output.add(fragment);
                require(output.size() <= 8192,
                        "Read-reserve output box budget exceeded");
            }
        }
        return List.copyOf(output);
    }


    /** Read reserve of a prefix of the hint path, with the owner lot subtracted. */
    static List<CoarseSurfaceSurveyor.Bounds> exactCorridorReadBounds(
            CorridorHint hint,
            List<TerracedCityRequirementSet.ChunkCell> hintPathPrefix
    ) {
        requireHintPathPrefix(hint, hintPathPrefix);
        // A one-cell prefix yields only the anchor-to-start-center leg, because accessLegBoxes
        // handles single-cell paths that way.
        return routeGeometryBoxes(
                hint.roadAccessAnchor(),
                hintPathPrefix,
                hint.engineeringReadWidthBlocks(),
                hint.travelSurfaceWidthBlocks(),
                true).stream().map(BlockRect::asSurveyBounds).toList();
    }

    /**
     * Read reserve of the single edge `path[i-1] -> path[i]`. The first edge has no reserve
     * unless the start chunk's center can be used without touching the owner lot.
     */
    static List<CoarseSurfaceSurveyor.Bounds> exactCorridorReadBounds(
            CorridorHint hint,
            int forwardActionIndex
    ) {
        Objects.requireNonNull(hint, "corridor hint");
        // Valid indices run from 1 to path size minus one, so each index names the edge ending at
        // that path cell.
        require(forwardActionIndex >= 1 && forwardActionIndex < hint.path().size(),
                "Coarse corridor edge index is outside its bound hint");
        TerracedCityRequirementSet.ChunkCell from = hint.path().get(forwardActionIndex - 1);
        TerracedCityRequirementSet.ChunkCell to = hint.path().get(forwardActionIndex);
        List<BlockRect> reserve;
        if (forwardActionIndex == 1) {
            if (!usesSafeStartCenter(
                    hint.roadAccessAnchor(), from, to, hint.travelSurfaceWidthBlocks())) {
                return List.of();
            }
            // Only the start-to-next segment with the lot cut out is returned; the
            // anchor-to-center leg belongs to no single edge.
            reserve = subtract(
                    corridorSegmentBox(from, to, hint.engineeringReadWidthBlocks()),
                    hint.roadAccessAnchor().lotBounds());
        } else {
            // Passing the path start lets routeStepBoxes give the access-leg geometry to an edge
            // that leaves the start again after a revisit.
            reserve = routeStepBoxes(
                    hint.roadAccessAnchor(),
                    hint.start(),
                    from,
                    to,
                    hint.engineeringReadWidthBlocks(),
                    hint.travelSurfaceWidthBlocks(),
                    true);
        }
        return reserve.stream().map(BlockRect::asSurveyBounds).toList();
    }

    static List<CoarseSurfaceSurveyor.Bounds> travelSurfaceBounds(CorridorHint hint) {
        Objects.requireNonNull(hint, "corridor hint");
        // Produces the same travel-width, lot-kept geometry as exactCorridorTravelBounds.
        return routeGeometryBoxes(
                hint.roadAccessAnchor(),
                hint.path(),
                hint.travelSurfaceWidthBlocks(),
                hint.travelSurfaceWidthBlocks(),
                false)
                .stream().map(BlockRect::asSurveyBounds).toList();
    }

    private static void requireHintPathPrefix(
            CorridorHint hint,
            List<TerracedCityRequirementSet.ChunkCell> prefix
    ) {
        Objects.requireNonNull(hint, "corridor hint");
        require(prefix != null && !prefix.isEmpty(), "Coarse corridor prefix is empty");
        require(prefix.size() <= hint.path().size(),
                "Coarse corridor prefix exceeds its bound hint");
        // The prefix must match the path's head element by element.
        for (int i = 0; i < prefix.size(); i++) {
            require(prefix.get(i).equals(hint.path().get(i)),
                    "Coarse corridor prefix differs from its bound hint");
        }
    }

    /** Read reserve of the whole hint path, with the owner lot subtracted. */
    private static List<BlockRect> exactCorridorReadBoxes(CorridorHint hint) {
        return routeGeometryBoxes(
                hint.roadAccessAnchor(),
                hint.path(),
                hint.engineeringReadWidthBlocks(),
                hint.travelSurfaceWidthBlocks(),
                true);
    }

    private static void addUnionBox(TreeSet<BlockRect> boxes, BlockRect box) {
        // Only equal boxes collapse; overlapping boxes stay as separate entries.
        boxes.add(box);
    }

    /**
     * Peels each owner off the still-uncovered pieces and returns true as soon as none remain.
     * With no owners the target itself is left over, so the result is false.
     */
    private static boolean coveredByUnion(BlockRect target, List<BlockRect> owners) {
        List<BlockRect> missing = List.of(target);
        for (BlockRect owner : owners) {
            ArrayList<BlockRect> next = new ArrayList<>();
            for (BlockRect box : missing) {
                next.addAll(subtract(box, owner));
            }
            if (next.isEmpty()) {
                return true;
            }
            missing = List.copyOf(next);
        }
        return missing.isEmpty();
    }

    private static List<BlockRect> lotAccessStripBoxes(
            RoadAccessAnchor anchor,
            int width,
            boolean subtractLot
    ) {
        Objects.requireNonNull(anchor, "road-access anchor");
        // Box of the given width centered on the anchor block.
        BlockRect strip = centeredBlockBox(
                anchor.blockX(), anchor.blockZ(), width);
        return subtractLot ? subtract(strip, anchor.lotBounds()) : List.of(strip);
    }

    private static List<BlockRect> routeGeometryBoxes(
            RoadAccessAnchor anchor,
            List<TerracedCityRequirementSet.ChunkCell> path,
            int engineeringWidth,
            int travelWidth,
            boolean subtractLot
    ) {
        // The path must start in the anchor's chunk, because the access leg is measured from the
        // anchor.
        require(path != null && !path.isEmpty(), "Coarse corridor path is empty");
        require(path.getFirst().equals(anchor.chunk()),
                "Coarse corridor path differs from its road-access start chunk");
        TreeSet<BlockRect> boxes = new TreeSet<>();
        for (BlockRect box : accessLegBoxes(anchor, path, engineeringWidth, travelWidth, subtractLot)) {
            addUnionBox(boxes, box);
        }
        // Starts at index 2 because accessLegBoxes already owns the edge from path[0] to path[1].
        for (int i = 2; i < path.size(); i++) {
            addGeometryBox(boxes, corridorSegmentBox(
                    path.get(i - 1),
                    path.get(i),
                    engineeringWidth), anchor, subtractLot);
        }
        return List.copyOf(boxes);
    }

    private static List<BlockRect> accessLegBoxes(
            RoadAccessAnchor anchor,
            List<TerracedCityRequirementSet.ChunkCell> path,
            int engineeringWidth,
            int travelWidth,
            boolean subtractLot
    ) {
        require(path != null && !path.isEmpty()
                        && path.getFirst().equals(anchor.chunk()),
                "Coarse access leg differs from its road-access start chunk");
        ArrayList<BlockRect> legs = new ArrayList<>(2);
        TerracedCityRequirementSet.ChunkCell start = path.getFirst();
        // A single-cell path has no edge, so its only geometry is the leg from the anchor to the
        // start chunk's center.
        if (path.size() == 1) {
            legs.add(anchorToChunkCenterBox(anchor, start, engineeringWidth));
        } else {
            TerracedCityRequirementSet.ChunkCell next = path.get(1);
            requireCardinallyAdjacent(start, next);
            // The safety test uses travel width, while the boxes added below use engineering
            // width.
            if (usesSafeStartCenter(anchor, start, next, travelWidth)) {
                // The start chunk's center is reachable without touching the lot.
                legs.add(anchorToChunkCenterBox(anchor, start, engineeringWidth));
                legs.add(corridorSegmentBox(start, next, engineeringWidth));
            } else {
                // Otherwise the anchor leads straight to the next chunk's center.
                legs.add(anchorToChunkCenterBox(anchor, next, engineeringWidth));
            }
        }
        // Each leg goes through addGeometryBox into a TreeSet, so lot subtraction is applied and
        // equal boxes merge.
        TreeSet<BlockRect> owned = new TreeSet<>();
        for (BlockRect leg : legs) {
            addGeometryBox(owned, leg, anchor, subtractLot);
        }
        return List.copyOf(owned);
    }

    private static List<BlockRect> routeStepBoxes(
            RoadAccessAnchor anchor,
            TerracedCityRequirementSet.ChunkCell routeStart,
            TerracedCityRequirementSet.ChunkCell from,
            TerracedCityRequirementSet.ChunkCell to,
            int engineeringWidth,
            int travelWidth,
            boolean subtractLot
    ) {
        requireCardinallyAdjacent(from, to);
        // An edge leaving the route start gets the full access-leg treatment instead of a plain
        // segment.
        if (from.equals(routeStart)) {
            return accessLegBoxes(anchor, List.of(routeStart, to), engineeringWidth, travelWidth, subtractLot);
        }
        BlockRect box = corridorSegmentBox(from, to, engineeringWidth);
        // For any other edge the lot is still subtracted, in case a later segment crosses it.
        return subtractLot ? subtract(box, anchor.lotBounds()) : List.of(box);
    }

    private static boolean usesSafeStartCenter(
            RoadAccessAnchor anchor,
            TerracedCityRequirementSet.ChunkCell traversedFrom,
            TerracedCityRequirementSet.ChunkCell traversedTo,
            int travelWidth
    ) {
        // Both the anchor-to-center box and the first segment at travel width must miss the lot;
        // an overlap in either one sends the anchor straight to the next chunk's center.
        return !intersects(
                anchorToChunkCenterBox(anchor, traversedFrom, travelWidth),
                anchor.lotBounds()) && !intersects(
                corridorSegmentBox(traversedFrom, traversedTo, travelWidth),
                anchor.lotBounds());
    }

    private static boolean roadAccessAtChunkCenter(
            RoadAccessAnchor anchor,
            TerracedCityRequirementSet.ChunkCell chunk
    ) {
        // True only when the anchor lies in this chunk and sits exactly on the chunk's center
        // block on both axes.
        return anchor.chunk().equals(chunk)
                && anchor.blockX() == chunkCenterCoordinate(chunk.x())
                && anchor.blockZ() == chunkCenterCoordinate(chunk.z());
    }

    /** Box from the anchor to the chunk's center at the given width. */
    private static BlockRect anchorToChunkCenterBox(
            RoadAccessAnchor anchor, TerracedCityRequirementSet.ChunkCell chunk, int width) {
        // The width applies across the segment from the anchor block to the chunk center.
        return blockSegmentBox(
                anchor.blockX(), anchor.blockZ(),
                chunkCenterCoordinate(chunk.x()), chunkCenterCoordinate(chunk.z()), width);
    }

    public record PublicSpacePad(
            String id,
            String minimumId,
            TerracedCityRequirementSet.PublicSpaceKind kind,
            BlockRect bounds,
            int surfaceY,
            int accessX,
            int accessZ
    ) {
        public PublicSpacePad {
            Objects.requireNonNull(kind, "public-space kind");
            Objects.requireNonNull(bounds, "public-space bounds");
            // The access point must lie inside the half-open bounds, so minX <= accessX <
            // maxXExclusive and likewise for z; a point on a max edge is rejected.
            require(accessX >= bounds.minX() && accessX < bounds.maxXExclusive()
                            && accessZ >= bounds.minZ() && accessZ < bounds.maxZExclusive(),
                    "Public-space access escapes its pad");
        }
    }
}
