/*
 * Turns a road candidate's centerline into a full-block height profile. The profile holds level
 * spans at the endpoints and at any planned height anchors, with stepped rises between them that
 * are spaced to suit the chosen mode. planAnchored runs a fixed chain of steps: it checks the
 * input, builds and merges the level spans, and plans one leg between each pair of neighbouring
 * spans. It then flattens peaks and valleys that no anchor supports, rasterizes each station's
 * cross-section into surface cells, and rejects cells that disagree in height or differ from a
 * neighbour by more than one block. It ends with a SHA-256 root over every input and result, so
 * equal plans give equal roots. Bad data comes back as a rejected Result, while bad arguments
 * throw.
 */
package com.ixnovik.cities.city.corridor;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

public final class BlockRoadSurfaceProfile {
    /**
     * Each mode sets how many horizontal blocks of run one block of rise needs at the least. leg()
     * multiplies this by the rise to find the run it requires. DISTRIBUTED_LEVEL_RUNS then spreads
     * the rise over all the free run. The other two modes use exactly this spacing and centre the
     * rise inside the free run.
     */
    public enum Mode {
        DISTRIBUTED_LEVEL_RUNS(2),
        COMPACT_TWO_BLOCK_RISE(2),
        STEEP_ONE_BLOCK_RISE(1);

        private final int minimumBlocksPerRise;

        Mode(int minimumBlocksPerRise) {
            this.minimumBlocksPerRise = minimumBlocksPerRise;
        }

        public int minimumBlocksPerRise() {
            return minimumBlocksPerRise;
        }
    }

    /**
     * Each reason is paired with a short detail string in a rejected Result; planAnchored never
     * throws for any of these cases.
     */
    public enum FailureReason {
        INSUFFICIENT_HORIZONTAL_RUN,
        PLANNED_HEIGHT_ANCHOR_BUDGET,
        PLANNED_HEIGHT_ANCHOR_CONFLICT,
        PLANNED_HEIGHT_ANCHOR_REQUIRES_REPLAN,
        INVALID_SOURCE_GEOMETRY,
        CROSS_SECTION_HEIGHT_CONFLICT,
        RASTER_STEP_EXCEEDS_ONE_BLOCK,
        SURFACE_CELL_BUDGET
    }

    public enum HeightAnchorKind {
        // Declaration order is part of the PlannedHeightAnchor ordering.
        BRIDGE_DECK,
        USABLE_TERRACE,
        DISTRICT_CONNECTION,
        JUNCTION_CONNECTION
    }

    /**
     * A length of road pinned to one surface Y across a range of stations. Both station ends are
     * inclusive. minimumUsableRunBlocks is the level run the anchor needs from the span that
     * finally covers it after merging.
     */
    public record PlannedHeightAnchor(
            HeightAnchorKind kind,
            String featureId,
            String featurePlanRootSha256,
            double minimumUsableRunBlocks,
            int firstStationInclusive,
            int lastStationInclusive,
            int surfaceBlockY
    ) implements Comparable<PlannedHeightAnchor> {
        public PlannedHeightAnchor {
            Objects.requireNonNull(kind, "planned height-anchor kind");
            // The feature ID must be a lowercase namespace of 1 to 64 characters, then a colon,
            // then a path of 1 to 191 characters, as FEATURE_ID_PATTERN requires.
            if (featureId == null || !featureId.matches(FEATURE_ID_PATTERN)) {
                throw new IllegalArgumentException("Invalid planned height-anchor feature ID");
            }
            if (featurePlanRootSha256 == null
                    || !featurePlanRootSha256.matches(SHA_256_PATTERN)) {
                throw new IllegalArgumentException("Invalid planned height-anchor feature-plan root");
            }
            if (!Double.isFinite(minimumUsableRunBlocks)
                    || minimumUsableRunBlocks <= 0.0
                    || minimumUsableRunBlocks > MAXIMUM_STATIONS) {
                throw new IllegalArgumentException("Invalid planned height-anchor required level run");
            }
            if (firstStationInclusive < 0
                    || lastStationInclusive < firstStationInclusive) {
                throw new IllegalArgumentException("Invalid planned height-anchor station interval");
            }
            // The Y range of -4096 to 4094 is the same one integralEndpoint applies to the source
            // endpoint heights.
            if (surfaceBlockY < -4096
                    || surfaceBlockY > 4094) {
                throw new IllegalArgumentException("Invalid planned height-anchor elevation");
            }
        }

        @Override
        public int compareTo(PlannedHeightAnchor other) {
            int value = Integer.compare(firstStationInclusive, other.firstStationInclusive);
            if (value == 0) {
                value = Integer.compare(lastStationInclusive, other.lastStationInclusive);
            }
            if (value == 0) {
                value = kind.compareTo(other.kind);
            }
            if (value == 0) {
                value = Integer.compare(surfaceBlockY, other.surfaceBlockY);
            }
            if (value == 0) {
                value = featureId.compareTo(other.featureId);
            }
            if (value == 0) {
                value = featurePlanRootSha256.compareTo(other.featurePlanRootSha256);
            }
            if (value == 0) {
                value = Double.compare(minimumUsableRunBlocks, other.minimumUsableRunBlocks);
            }
            return value;
        }
    }

    public record Failure(FailureReason reason, String detail) {
        public Failure {
            Objects.requireNonNull(reason, "profile failure reason");
            // The limit of 192 characters matches boundedDetail, which cuts longer messages to
            // fit.
            if (detail == null || detail.isBlank() || detail.length() > 192) {
                throw new IllegalArgumentException("Invalid profile failure detail");
            }
        }
    }

    /**
     * One centerline station. run is the cumulative Chebyshev distance from station 0,
     * surfaceBlockY is the leveled height, and crossSection holds the raster cells swept at this
     * station.
     */
    public record Station(
            int index,
            double run,
            int surfaceBlockY,
            List<RoadCorridorPlanner.CrossSectionCell> crossSection
    ) {
        public Station {
            if (index < 0 || !Double.isFinite(run) || run < 0.0) {
                throw new IllegalArgumentException("Invalid block-road station");
            }
            // The copy makes the cross-section immutable and throws on a null list. An empty
            // cross-section is rejected, because every station must put down at least one cell.
            final var immutableCrossSection = List.copyOf(Objects.requireNonNull(
                    crossSection,
                    "station cross-section"
            ));
            if (immutableCrossSection.isEmpty()) {
                throw new IllegalArgumentException("Empty block-road station cross-section");
            }
            crossSection = immutableCrossSection;

        }
    }

    public record SurfaceCell(int x, int surfaceBlockY, int z) implements Comparable<SurfaceCell> {
        @Override
        public int compareTo(SurfaceCell other) {
            int value = Integer.compare(x, other.x);
            if (value == 0) {
                value = Integer.compare(z, other.z);
            }
            if (value == 0) {
                value = Integer.compare(surfaceBlockY, other.surfaceBlockY);
            }
            return value;
        }
    }

    /**
     * A rise or fall between two stations. Its last station must be strictly after its first.
     * transitionRuns lists the cumulative runs where each one-block step happens, and
     * transitionRun is the run the rise takes up, from riseStart to riseEnd.
     */
    public record ProfileLeg(
            int index,
            int firstStationInclusive,
            int lastStationInclusive,
            int startSurfaceBlockY,
            int endSurfaceBlockY,
            List<Double> transitionRuns,
            double transitionRun
    ) {
        public ProfileLeg {
            if (index < 0
                    || firstStationInclusive < 0
                    || lastStationInclusive <= firstStationInclusive
                    || !Double.isFinite(transitionRun)
                    || transitionRun < 0.0) {
                throw new IllegalArgumentException("Invalid block-road profile leg");
            }
            transitionRuns = List.copyOf(Objects.requireNonNull(transitionRuns, "profile-leg transitions"));
        }
    }

    /**
     * The accepted result. The constructor copies every list and rejects a profile whose station
     * count differs from the candidate's centerline, has fewer than two stations, has a total run
     * that is not positive and finite, has a negative rise run, or has no valid lowercase hex
     * root.
     */
    public static final class Profile {
        private final Mode mode;
        private final RoadCorridorPlanner.Candidate candidate;
        private final List<PlannedHeightAnchor> plannedHeightAnchors;
        private final List<ProfileLeg> legs;
        private final List<Station> stations;
        private final List<SurfaceCell> surfaceCells;
        private final List<Double> transitionRuns;
        private final double totalRun;
        private final double riseRun;
        private final String rootSha256;

        private Profile(
                Mode mode,
                RoadCorridorPlanner.Candidate candidate,
                List<PlannedHeightAnchor> plannedHeightAnchors,
                List<ProfileLeg> legs,
                List<Station> stations,
                List<SurfaceCell> surfaceCells,
                List<Double> transitionRuns,
                double totalRun,
                double riseRun,
                String rootSha256
        ) {
            this.mode = Objects.requireNonNull(mode, "block-road profile mode");
            this.candidate = Objects.requireNonNull(candidate, "profiled candidate");
            this.plannedHeightAnchors = List.copyOf(Objects.requireNonNull(
                    plannedHeightAnchors,
                    "planned height anchors"
            ));
            this.legs = List.copyOf(Objects.requireNonNull(legs, "profile legs"));
            this.stations = List.copyOf(Objects.requireNonNull(stations, "profile stations"));
            this.surfaceCells = List.copyOf(Objects.requireNonNull(surfaceCells, "profile surface cells"));
            this.transitionRuns = List.copyOf(Objects.requireNonNull(
                    transitionRuns,
                    "profile transitions"
            ));
            this.totalRun = totalRun;
            this.riseRun = riseRun;
            this.rootSha256 = rootSha256;
            if (this.stations.size() != candidate.centerline().size()
                    || this.stations.size() < 2
                    || !Double.isFinite(totalRun)
                    || totalRun <= 0.0
                    || !Double.isFinite(riseRun)
                    || riseRun < 0.0
                    || rootSha256 == null
                    || !rootSha256.matches(SHA_256_PATTERN)) {
                throw new IllegalArgumentException("Invalid block-road profile result");
            }
        }

        public Mode mode() {
            return mode;
        }

        public RoadCorridorPlanner.Candidate candidate() {
            return candidate;
        }

        public List<PlannedHeightAnchor> plannedHeightAnchors() {
            return plannedHeightAnchors;
        }

        public List<ProfileLeg> legs() {
            return legs;
        }

        public List<Station> stations() {
            return stations;
        }

        public List<SurfaceCell> surfaceCells() {
            return surfaceCells;
        }

        public List<Double> transitionRuns() {
            return transitionRuns;
        }

        public double totalRun() {
            return totalRun;
        }

        public double riseRun() {
            return riseRun;
        }

        public String rootSha256() {
            return rootSha256;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof Profile profile)) {
                return false;
            }
            return mode == profile.mode
                    && candidate.equals(profile.candidate)
                    && plannedHeightAnchors.equals(profile.plannedHeightAnchors)
                    && legs.equals(profile.legs)
                    && stations.equals(profile.stations)
                    && surfaceCells.equals(profile.surfaceCells)
                    && transitionRuns.equals(profile.transitionRuns)
                    && Double.compare(totalRun, profile.totalRun) == 0
                    && Double.compare(riseRun, profile.riseRun) == 0
                    && rootSha256.equals(profile.rootSha256);
        }

        @Override
        public int hashCode() {
            return Objects.hash(
                    mode,
                    candidate,
                    plannedHeightAnchors,
                    legs,
                    stations,
                    surfaceCells,
                    transitionRuns,
                    totalRun,
                    riseRun,
                    rootSha256
            );
        }

        /**
         * Returns true for every profile built here, whatever its contents.
         */
        public boolean vehicleAcceptanceStillRequired() {
            return true;
        }
    }

    public record Result(Optional<Profile> profile, Optional<Failure> failure) {
        /**
         * Exactly one of profile or failure must be present. A Result with both, or with neither,
         * throws.
         */
        public Result {
            profile = Objects.requireNonNull(profile, "profile result");
            failure = Objects.requireNonNull(failure, "profile failure");
            if (profile.isPresent() == failure.isPresent()) {
                throw new IllegalArgumentException("Profile result must contain exactly one outcome");
            }
        }

        private static Result accepted(Profile profile) {
            return new Result(Optional.of(profile), Optional.empty());
        }

        private static Result rejected(FailureReason reason, String detail) {
            return new Result(Optional.empty(), Optional.of(new Failure(reason, detail)));
        }
    }

    /**
     * These limits bound the work done for one plan: the number of centerline stations, the sweep
     * width passed to the rasterizer, and the number of anchors accepted before rejection.
     */
    public static final int MAXIMUM_STATIONS = 8192;
    public static final int MAXIMUM_SWEEP_WIDTH = 48;
    public static final int MAXIMUM_PLANNED_HEIGHT_ANCHORS = 256;
    /**
     * This counts cross-section cells summed over all stations, including cells visited more than
     * once. It is checked with overflow-safe addition.
     */
    private static final long MAXIMUM_CROSS_SECTION_VISITS = 1_500_000L;
    // Source steps may exceed one block only by the floating-point tolerance EPSILON.
    private static final double MAXIMUM_SOURCE_GRID_STEP = 1.0;
    /**
     * The tolerance used throughout for comparing runs and for deciding that a source Y is
     * integral.
     */
    private static final double EPSILON = 0.00000001;
    private static final String FEATURE_ID_PATTERN = "[a-z0-9][a-z0-9_.-]{0,63}:[a-z0-9][a-z0-9_./-]{0,190}";
    private static final String SHA_256_PATTERN = "[0-9a-f]{64}";

    private BlockRoadSurfaceProfile() {
    }

    /**
     * The same as planAnchored with no anchors, so the only level spans are the two single-station
     * endpoints.
     */
    public static Result plan(
            RoadCorridorPlanner.Candidate candidate,
            int sweepWidth,
            Mode mode,
            double startRun,
            double endRun
    ) {
        return planAnchored(candidate, sweepWidth, mode, startRun, endRun, List.of());
    }

    /**
     * Null arguments, a sweep width outside 1 to 48, and endpoint runs that are negative or not
     * finite all throw. Every problem with the centerline or the anchors comes back as a rejected
     * Result instead. The steps have to run in order: levels must be complete before rasterizing,
     * and the root is computed last over the final legs, stations and cells.
     */
    public static Result planAnchored(
            RoadCorridorPlanner.Candidate candidate,
            int sweepWidth,
            Mode mode,
            double startRun,
            double endRun,
            List<PlannedHeightAnchor> plannedHeightAnchors
    ) {
        Objects.requireNonNull(candidate, "source candidate");
        Objects.requireNonNull(mode, "profile mode");
        Objects.requireNonNull(plannedHeightAnchors, "planned height anchors");
        if (sweepWidth < 1 || sweepWidth > MAXIMUM_SWEEP_WIDTH) {
            throw new IllegalArgumentException("Invalid block-road sweep width");
        }
        if (!Double.isFinite(startRun)
                || !Double.isFinite(endRun)
                || startRun < 0.0
                || endRun < 0.0) {
            throw new IllegalArgumentException("Invalid block-road endpoint level run");
        }
        final var centerline = candidate.centerline();
        // A centerline needs at least two stations so that there is a start and an end to profile.
        if (centerline.size() < 2 || centerline.size() > MAXIMUM_STATIONS) {
            return Result.rejected(
                    FailureReason.INVALID_SOURCE_GEOMETRY,
                    "stations=" + centerline.size() + ",maximum=" + MAXIMUM_STATIONS
            );
        }
        if (plannedHeightAnchors.size() > MAXIMUM_PLANNED_HEIGHT_ANCHORS) {
            return Result.rejected(
                    FailureReason.PLANNED_HEIGHT_ANCHOR_BUDGET,
                    "anchors=" + plannedHeightAnchors.size()
                            + ",maximum=" + MAXIMUM_PLANNED_HEIGHT_ANCHORS
            );
        }
        final var geometryFailure = sourceGeometryFailure(centerline);
        if (geometryFailure != null) {
            return new Result(Optional.empty(), Optional.of(geometryFailure));
        }
        final int start;
        final int end;
        try {
            // Both endpoint Ys must already be whole blocks. For example, 64.0000000001 rounds to
            // 64, but 64.5 is rejected here as invalid geometry.
            start = integralEndpoint(centerline.getFirst().surfaceY(), "start");
            end = integralEndpoint(centerline.getLast().surfaceY(), "end");
        } catch (IllegalArgumentException exception) {
            return Result.rejected(
                    FailureReason.INVALID_SOURCE_GEOMETRY,
                    boundedDetail("endpoint=" + exception.getMessage())
            );
        }
        final var runs = runs(centerline);
        final double availableRun = runs[runs.length - 1];
        // Example: with 10 blocks of total run, a startRun of 3 and an endRun of 4 need 7 and fit.
        // A startRun of 6 and an endRun of 5 need 11 and are rejected.
        if (availableRun + EPSILON < startRun + endRun) {
            return Result.rejected(
                    FailureReason.INSUFFICIENT_HORIZONTAL_RUN,
                    "available=" + canonical(availableRun)
                            + ",required=" + canonical(startRun + endRun)
            );
        }

        final var sortedAnchors = new ArrayList<>(plannedHeightAnchors);
        // A null anchor throws instead of being rejected. The copy leaves the caller's list
        // unchanged while it is sorted and its duplicates removed.
        sortedAnchors.forEach(anchor -> Objects.requireNonNull(anchor, "planned height anchor"));
        sortedAnchors.sort(Comparator.naturalOrder());
        // Walks backwards so that a removal does not shift entries still to be checked. Sorting
        // has already placed equal anchors next to each other.
        for (int index = sortedAnchors.size() - 1; index > 0; index--) {
            if (sortedAnchors.get(index).equals(sortedAnchors.get(index - 1))) {
                sortedAnchors.remove(index);
            }
        }
        // Anchors must stay inside the source, and overlapping anchors must agree on their surface Y.
        {
            // previous starts a cluster of overlapping anchors. coveredThrough is the furthest
            // last station in the cluster, and coveredY is the cluster's height. Example: A at
            // 2-5/y70 and B at 4-8/y70 form one cluster through station 8. C at 8-9/y71 then
            // overlaps with a different Y and is rejected. An anchor that starts at station 9
            // would begin a new cluster.
            PlannedHeightAnchor previous = null;
            int coveredThrough = -1;
            int coveredY = Integer.MIN_VALUE;
            for (final var anchor : sortedAnchors) {
                if (anchor.lastStationInclusive() >= centerline.size()) {
                    return Result.rejected(
                            FailureReason.PLANNED_HEIGHT_ANCHOR_CONFLICT,
                            "anchor_escapes_source=" + anchorLabel(anchor)
                                    + ",stations=" + centerline.size()
                    );
                }
                if (previous != null && anchor.firstStationInclusive() <= coveredThrough) {
                    if (anchor.surfaceBlockY() != coveredY) {
                        return Result.rejected(
                                FailureReason.PLANNED_HEIGHT_ANCHOR_CONFLICT,
                                boundedDetail("overlap=" + anchorLabel(previous) + "/" + anchorLabel(anchor))
                        );
                    }
                    coveredThrough = Math.max(coveredThrough, anchor.lastStationInclusive());
                } else {
                    previous = anchor;
                    coveredThrough = anchor.lastStationInclusive();
                    coveredY = anchor.surfaceBlockY();
                }
            }
        }

        // The capacity allows for one span per anchor plus the two endpoint spans.
        final var requestedSpans = new ArrayList<LevelSpan>(sortedAnchors.size() + 2);
        final var startAnchors = sortedAnchors.stream()
                .filter(anchor -> anchor.firstStationInclusive() == 0)
                .toList();
        // When an anchor already covers station 0, it replaces the endpoint span, but its Y must
        // equal the source start Y.
        if (startAnchors.isEmpty()) {
            requestedSpans.add(LevelSpan.endpoint(0, start));
        } else if (startAnchors.stream().anyMatch(anchor -> anchor.surfaceBlockY() != start)) {
            return Result.rejected(
                    FailureReason.PLANNED_HEIGHT_ANCHOR_CONFLICT,
                    "start_y=" + start + ",anchor=" + anchorLabel(startAnchors.getFirst())
            );
        }
        for (final var anchor : sortedAnchors) {
            requestedSpans.add(LevelSpan.planned(anchor));
        }
        final var endAnchors = sortedAnchors.stream()
                .filter(anchor -> anchor.lastStationInclusive()
                        == centerline.size() - 1)
                .toList();
        // This mirrors the start check for the last station: an anchor that ends there must match
        // the source end Y.
        if (endAnchors.isEmpty()) {
            requestedSpans.add(LevelSpan.endpoint(centerline.size() - 1, end));
        } else if (endAnchors.stream().anyMatch(anchor -> anchor.surfaceBlockY() != end)) {
            return Result.rejected(
                    FailureReason.PLANNED_HEIGHT_ANCHOR_CONFLICT,
                    "end_y=" + end + ",anchor=" + anchorLabel(endAnchors.getFirst())
            );
        }
        requestedSpans.sort(Comparator.comparingInt(LevelSpan::firstStationInclusive)
                .thenComparingInt(LevelSpan::lastStationInclusive)
                .thenComparingInt(LevelSpan::surfaceBlockY));
        // Adjacent spans at the same Y merge into one when at least one of them comes from an anchor.
        final var spans = coalesceSameHeightSpans(requestedSpans);
        // Each anchor's required level run is measured on the merged span that now covers it, so
        // merging can satisfy it. Example: anchors at 2-3/y70 and 4-5/y70 merge into 2-5, giving 3
        // blocks of run on a straight unit-step line. The IllegalStateException marks a broken
        // internal invariant, not bad input.
        for (final var anchor : sortedAnchors) {
            final var coveringSpan = spans.stream()
                    .filter(span -> span.surfaceBlockY() == anchor.surfaceBlockY()
                            && span.firstStationInclusive() <= anchor.firstStationInclusive()
                            && span.lastStationInclusive() >= anchor.lastStationInclusive())
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("Canonical anchor span was not retained"));
            final double effectiveLevelRun = runs[coveringSpan.lastStationInclusive()]
                    - runs[coveringSpan.firstStationInclusive()];
            if (effectiveLevelRun + EPSILON < anchor.minimumUsableRunBlocks()) {
                return Result.rejected(
                        FailureReason.PLANNED_HEIGHT_ANCHOR_REQUIRES_REPLAN,
                        "anchor=" + anchorLabel(anchor)
                                + ",effective_level_run=" + canonical(effectiveLevelRun)
                                + ",required=" + canonical(anchor.minimumUsableRunBlocks())
                );
            }
        }

        // Integer.MIN_VALUE marks a station whose height is not yet known. The spans fix their
        // stations first, and the legs fill the gaps between them.
        final var levels = new int[centerline.size()];
        Arrays.fill(levels, Integer.MIN_VALUE);
        for (final var span : spans) {
            Arrays.fill(
                    levels,
                    span.firstStationInclusive(),
                    span.lastStationInclusive() + 1,
                    span.surfaceBlockY()
            );
        }

        final var transitionRuns = new ArrayList<Double>();
        final var legs = new ArrayList<ProfileLeg>();
        double acceptedRiseRun = 0.0;
        // Each pair of neighbouring spans produces one leg. It runs from the lower span's last
        // station to the upper span's first station, where "lower" and "upper" mean station order,
        // not height.
        for (int span = 0; span + 1 < spans.size(); span++) {
            final var lower = spans.get(span);
            final var upper = spans.get(span + 1);
            final int from = lower.lastStationInclusive();
            final int to = upper.firstStationInclusive();
            // Spans that share a station but have different Ys cannot be joined by a leg, so they
            // are rejected as a conflict.
            if (to <= from) {
                return Result.rejected(
                        FailureReason.PLANNED_HEIGHT_ANCHOR_CONFLICT,
                        "span_overlap=" + spanLabel(lower) + "/" + spanLabel(upper)
                );
            }
            // The endpoint level runs are counted only on the first and last leg, less any level
            // run the endpoint span already gives. Example: with a startRun of 3 and a first span
            // of 0-0, all 3 blocks are held back from the rise. With a first span of 0-4 covering
            // 4 blocks, nothing is held back.
            final double fromEndpointRun = span == 0
                    ? Math.max(0.0, startRun - (runs[from] - runs[0]))
                    : 0.0;
            final double toEndpointRun = span + 2 == spans.size()
                    ? Math.max(0.0, endRun - (availableRun - runs[to]))
                    : 0.0;
            final LegPlan leg = leg(
                    runs,
                    from,
                    to,
                    lower.surfaceBlockY(),
                    upper.surfaceBlockY(),
                    mode,
                    fromEndpointRun,
                    toEndpointRun
            );
            // The reason depends on whether any anchors were given. With anchors, a failed leg
            // means the anchor plan needs replanning, not just more road.
            if (leg == null) {
                final double available = runs[to] - runs[from] - fromEndpointRun - toEndpointRun;
                final double required = (double) Math.abs(
                        upper.surfaceBlockY() - lower.surfaceBlockY()
                ) * mode.minimumBlocksPerRise();
                return Result.rejected(
                        sortedAnchors.isEmpty()
                                ? FailureReason.INSUFFICIENT_HORIZONTAL_RUN
                                : FailureReason.PLANNED_HEIGHT_ANCHOR_REQUIRES_REPLAN,
                        "from=" + spanLabel(lower)
                                + ",to=" + spanLabel(upper)
                                + ",available=" + canonical(available)
                                + ",required=" + canonical(required)
                );
            }
            // Both ends of the leg already hold their span's Y. levelAt returns startY at or
            // before riseStart and endY at or after riseEnd, so the checks here pass for those
            // stations and fill the stations in between.
            for (int station = from; station <= to; station++) {
                final int plannedY = levelAt(
                        runs[station],
                        lower.surfaceBlockY(),
                        upper.surfaceBlockY(),
                        leg.signedRise(),
                        leg.riseStart(),
                        leg.riseEnd(),
                        leg.spacing()
                );
                if (levels[station] != Integer.MIN_VALUE && levels[station] != plannedY) {
                    return Result.rejected(
                            FailureReason.PLANNED_HEIGHT_ANCHOR_CONFLICT,
                            "station=" + station
                                    + ",planned_y=" + levels[station]
                                    + ",leg_y=" + plannedY
                    );
                }
                levels[station] = plannedY;
            }
            transitionRuns.addAll(leg.transitions());
            // Adds the run each leg's rise takes up. This total becomes the profile's riseRun
            // unless smoothing rebuilds the legs.
            acceptedRiseRun += leg.riseEnd() - leg.riseStart();
            legs.add(new ProfileLeg(
                    span,
                    from,
                    to,
                    lower.surfaceBlockY(),
                    upper.surfaceBlockY(),
                    leg.transitions(),
                    leg.riseEnd() - leg.riseStart()
            ));
        }

        // When smoothing changes any level, the legs planned above no longer describe the heights.
        // They are replaced by the per-station legs that smoothing rebuilt.
        final var smoothedReversal = smoothUnjustifiedReversals(levels, sortedAnchors, runs);
        if (smoothedReversal.changed()) {
            legs.clear();
            legs.addAll(smoothedReversal.legs());
            transitionRuns.clear();
            transitionRuns.addAll(smoothedReversal.transitionRuns());
            acceptedRiseRun = smoothedReversal.transitionRun();
        }

        final var leveledCenterline = new ArrayList<RoadCorridorPlanner.Point>(centerline.size());
        for (int station = 0; station < centerline.size(); station++) {
            final var source = centerline.get(station);
            // A station left unset means no span or leg covered it, so it is rejected instead of
            // getting a made-up height.
            if (levels[station] == Integer.MIN_VALUE) {
                return Result.rejected(
                        FailureReason.PLANNED_HEIGHT_ANCHOR_CONFLICT,
                        "uncovered_station=" + station
                );
            }
            // Keeps the source x and z and replaces the height with the integer level.
            leveledCenterline.add(new RoadCorridorPlanner.Point(source.x(), levels[station], source.z()));
        }
        final var immutableLeveledCenterline = List.copyOf(leveledCenterline);
        final var plannedProfileStations = new ArrayList<Station>(immutableLeveledCenterline.size());
        // Maps each raster cell to the single height it may take. Overlapping cross-sections from
        // different stations must agree. The TreeMap uses the cell's natural order, which keeps
        // later iteration in a fixed order.
        final var heightByCell = new TreeMap<RoadCorridorPlanner.CrossSectionCell, Integer>();
        long crossSectionVisits = 0L;
        for (int station = 0; station < immutableLeveledCenterline.size(); station++) {
            final List<RoadCorridorPlanner.CrossSectionCell> crossSection;
            try {
                // The cross-section is rasterized from the leveled centerline. An
                // IllegalArgumentException or ArithmeticException from this call or from the visit
                // count becomes an invalid-geometry rejection.
                crossSection = RoadCorridorPlanner.rasterizedStationCrossSection(
                        immutableLeveledCenterline,
                        station,
                        sweepWidth
                );
                crossSectionVisits = Math.addExact(crossSectionVisits, crossSection.size());
            } catch (IllegalArgumentException | ArithmeticException exception) {
                return Result.rejected(
                        FailureReason.INVALID_SOURCE_GEOMETRY,
                        boundedDetail("raster_station=" + station + ",reason=" + exception.getMessage())
                );
            }
            // The budget is checked after each station, so a very wide or long road stops early
            // instead of rasterizing every station.
            if (crossSectionVisits > MAXIMUM_CROSS_SECTION_VISITS) {
                return Result.rejected(
                        FailureReason.SURFACE_CELL_BUDGET,
                        "cross_section_visits=" + crossSectionVisits + ",maximum=" + MAXIMUM_CROSS_SECTION_VISITS
                );
            }
            // This converts the stored integral level back to an int for the cells and the Station
            // record.
            final int stationY = integralEndpoint(
                    immutableLeveledCenterline.get(station).surfaceY(),
                    "station"
            );
            for (final var cell : crossSection) {
                final Integer existing = heightByCell.putIfAbsent(cell, stationY);
                // A cell already claimed at the same height is allowed. A cell claimed at a
                // different height rejects the whole profile.
                if (existing != null && existing != stationY) {
                    return Result.rejected(
                            FailureReason.CROSS_SECTION_HEIGHT_CONFLICT,
                            "cell=" + cell.x()
                                    + "," + cell.z()
                                    + ",first_y="
                                    + existing
                                    + ",second_y="
                                    + stationY
                    );
                }
            }
            plannedProfileStations.add(new Station(station, runs[station], stationY, crossSection));
        }

        // Checking the four forward neighbours covers each adjacent cell pair exactly once.
        for (final var entry : heightByCell.entrySet()) {
            final var cell = entry.getKey();
            for (final var forward : FORWARD_NEIGHBORS) {
                final var adjacent = new RoadCorridorPlanner.CrossSectionCell(
                        cell.x() + forward[0],
                        cell.z() + forward[1]
                );
                final Integer adjacentY = heightByCell.get(adjacent);
                // Neighbouring surface cells, diagonals included, may differ by at most one block.
                // Example: heights 64 and 66 side by side fail.
                if (adjacentY != null
                        && Math.abs(adjacentY - entry.getValue()) > 1) {
                    return Result.rejected(
                            FailureReason.RASTER_STEP_EXCEEDS_ONE_BLOCK,
                            "from=" + cell.x() + "," + cell.z()
                                    + "," + entry.getValue()
                                    + ",to=" + adjacent.x() + "," + adjacent.z()
                                    + "," + adjacentY
                    );
                }
            }
        }

        // The leveled candidate keeps the source ID and variant with the new integer-height
        // centerline.
        final var leveledCandidate = new RoadCorridorPlanner.Candidate(
                candidate.id(),
                candidate.variant(),
                immutableLeveledCenterline
        );
        // Surface cells come out sorted by x, z, then Y, which fixes their order for equality and
        // for the root.
        final var surfaceCells = heightByCell.entrySet().stream()
                .map(entry -> new SurfaceCell(entry.getKey().x(), entry.getValue(), entry.getKey().z()))
                .sorted()
                .toList();
        final var rootSha256 = root(
                mode,
                sweepWidth,
                startRun,
                endRun,
                leveledCandidate,
                sortedAnchors,
                legs,
                plannedProfileStations,
                surfaceCells,
                transitionRuns,
                availableRun,
                acceptedRiseRun
        );
        // The total run is the full cumulative run of the centerline, availableRun.
        return Result.accepted(new Profile(
                mode,
                leveledCandidate,
                sortedAnchors,
                legs,
                plannedProfileStations,
                surfaceCells,
                transitionRuns,
                availableRun,
                acceptedRiseRun,
                rootSha256
        ));
    }

    /**
     * Plans one rise between two level heights and returns null when the free run is too short.
     * The free run is the distance between the stations minus the endpoint runs held back.
     * Example, from run 0 to run 10 and from y64 to y67 with nothing held back:
     * DISTRIBUTED_LEVEL_RUNS gives a spacing of 10/3, with steps at about 3.33, 6.67 and 10.
     * COMPACT_TWO_BLOCK_RISE gives a spacing of 2 and a slack of 4, so the rise starts at 2 and
     * steps at 4, 6 and 8.
     */
    private static LegPlan leg(
            double[] runs,
            int from,
            int to,
            int startY,
            int endY,
            Mode mode,
            double startEndpointRun,
            double endEndpointRun
    ) {
        final int signedRise = Math.subtractExact(endY, startY);
        final int riseBlocks = Math.abs(signedRise);
        final double availableRun = runs[to] - runs[from];
        // A rise of zero needs no run, so two equal-height spans always get a flat leg.
        final double requiredRun = Math.multiplyExact(riseBlocks, mode.minimumBlocksPerRise());
        final double redistributable = availableRun - startEndpointRun - endEndpointRun;
        if (redistributable + EPSILON < requiredRun) {
            return null;
        }
        final double spacing = riseBlocks == 0
                ? 0.0
                : mode == Mode.DISTRIBUTED_LEVEL_RUNS
                ? redistributable / riseBlocks
                : mode.minimumBlocksPerRise();
        final double occupiedRise = riseBlocks == 0 ? 0.0 : spacing * riseBlocks;
        final double slack = redistributable - occupiedRise;
        // Half the slack goes before the rise, which centres a fixed-spacing rise inside the free
        // run. The distributed mode leaves no slack.
        final double riseStart = runs[from] + startEndpointRun + Math.max(0.0, slack) / 2.0;
        final double riseEnd = riseStart + spacing * riseBlocks;
        final var transitions = new ArrayList<Double>(riseBlocks);
        for (int step = 1; step <= riseBlocks; step++) {
            transitions.add(riseStart + spacing * step);
        }
        return new LegPlan(signedRise, spacing, riseStart, riseEnd, List.copyOf(transitions));
    }

    /**
     * A stretch of stations fixed at one height. kind is null for the start and end spans and
     * holds the anchor's kind for planned spans.
     */
    private record LevelSpan(
            int firstStationInclusive,
            int lastStationInclusive,
            int surfaceBlockY,
            HeightAnchorKind kind
    ) {
        private static LevelSpan endpoint(int station, int surfaceBlockY) {
            return new LevelSpan(station, station, surfaceBlockY, null);
        }

        private static LevelSpan planned(PlannedHeightAnchor anchor) {
            return new LevelSpan(
                    anchor.firstStationInclusive(),
                    anchor.lastStationInclusive(),
                    anchor.surfaceBlockY(),
                    anchor.kind()
            );
        }

        /**
         * This is called only for spans of the same height. The merged span covers the union of
         * both station ranges.
         */
        private LevelSpan merge(LevelSpan next) {
            // The first non-endpoint kind is kept; ENDPOINT spans carry no kind.
            final HeightAnchorKind strongestKind = kind != null ? kind : next.kind;
            return new LevelSpan(
                    Math.min(firstStationInclusive, next.firstStationInclusive),
                    Math.max(lastStationInclusive, next.lastStationInclusive),
                    surfaceBlockY,
                    strongestKind
            );
        }
    }

    private record LegPlan(
            int signedRise,
            double spacing,
            double riseStart,
            double riseEnd,
            List<Double> transitions
    ) {
    }

    private record HeightRun(int firstStationInclusive, int lastStationInclusive, int y) {
    }

    /**
     * Records whether smoothing changed any level and, if so, the legs, transitions and rise run
     * rebuilt from the smoothed levels.
     */
    private record SmoothingResult(
            boolean changed,
            List<ProfileLeg> legs,
            List<Double> transitionRuns,
            double transitionRun
    ) {
        private static SmoothingResult unchanged() {
            // The empty lists and zero run are not used, because callers read them only when
            // changed is true.
            return new SmoothingResult(false, List.of(), List.of(), 0.0);
        }
    }

    /**
     * Merges neighbouring spans in sorted order that share a Y when at least one of them is an
     * anchor. Two bare endpoint spans at the same Y stay separate and later get a flat leg between
     * them. Example: endpoint 0-0/y64 followed by anchor 3-6/y64 becomes one span, 0-6/y64, with
     * the anchor's kind.
     */
    private static List<LevelSpan> coalesceSameHeightSpans(List<LevelSpan> orderedSpans) {
        final var canonical = new ArrayList<LevelSpan>(orderedSpans.size());
        for (final var span : orderedSpans) {
            if (!canonical.isEmpty()
                    && canonical.getLast().surfaceBlockY() == span.surfaceBlockY()
                    && (canonical.getLast().kind() != null || span.kind() != null)) {
                // Widen the previous span to cover both; it keeps the first non-endpoint kind.
                canonical.set(canonical.size() - 1, canonical.getLast().merge(span));
            } else {
                canonical.add(span);
            }
        }
        return List.copyOf(canonical);
    }

    /**
     * Finds runs of equal height that stand above or below both neighbours and sets them level
     * with the nearer neighbour, unless an anchor at that height overlaps the run. Example:
     * 64,66,65 becomes 64,65,65. Each repair sets the run to one neighbour's height, which cuts
     * the number of runs. The loop therefore ends once no peak or valley is left or after
     * levels.length passes.
     */
    private static SmoothingResult smoothUnjustifiedReversals(
            int[] levels,
            List<PlannedHeightAnchor> anchors,
            double[] runs
    ) {
        boolean changed = false;
        final int maximumRepairs = levels.length;
        for (int repair = 0; repair < maximumRepairs; repair++) {
            // The runs are rebuilt after every repair, because a fill merges runs and shifts their
            // indexes.
            final var heightRuns = heightRuns(levels);
            boolean repairedThisPass = false;
            for (int index = 1; index + 1 < heightRuns.size(); index++) {
                final var previous = heightRuns.get(index - 1);
                final var run = heightRuns.get(index);
                final var next = heightRuns.get(index + 1);
                final boolean isPeak = run.y() > previous.y() && run.y() > next.y();
                final boolean isValley = run.y() < previous.y() && run.y() < next.y();
                if (!isPeak && !isValley) {
                    continue;
                }
                if (justifiedByBoundFeature(run, anchors)) {
                    continue;
                }
                final int target = isPeak
                        ? Math.max(previous.y(), next.y())
                        : Math.min(previous.y(), next.y());
                Arrays.fill(levels, run.firstStationInclusive(), run.lastStationInclusive() + 1, target);
                changed = true;
                repairedThisPass = true;
                // Only one repair happens per pass, so that the next pass sees freshly merged
                // runs.
                break;
            }
            if (!repairedThisPass) {
                break;
            }
        }
        if (!changed) {
            return SmoothingResult.unchanged();
        }
        // After smoothing, the heights no longer follow the planned leg spacing. One leg is built
        // for each pair of neighbouring stations, with every step of a change placed at the later
        // station's run.
        final var legs = new ArrayList<ProfileLeg>(levels.length - 1);
        final var transitions = new ArrayList<Double>();
        double riseRun = 0.0;
        for (int station = 1; station < levels.length; station++) {
            final int signedRise = Math.subtractExact(levels[station], levels[station - 1]);
            final var legTransitions = new ArrayList<Double>(Math.abs(signedRise));
            for (int ignored = 0; ignored < Math.abs(signedRise); ignored++) {
                legTransitions.add(runs[station]);
                transitions.add(runs[station]);
            }
            // Only stations where the height changes add their step run to the total rise run.
            final double legRun = signedRise == 0 ? 0.0 : runs[station] - runs[station - 1];
            riseRun += legRun;
            legs.add(new ProfileLeg(
                    station - 1,
                    station - 1,
                    station,
                    levels[station - 1],
                    levels[station],
                    legTransitions,
                    legRun
            ));
        }
        return new SmoothingResult(true, List.copyOf(legs), List.copyOf(transitions), riseRun);
    }

    /**
     * Splits the levels into runs of equal height. Example: [5,5,6,6,5] gives 0-1/y5, 2-3/y6 and
     * 4-4/y5. The loop goes one past the end so the last run is closed.
     */
    private static List<HeightRun> heightRuns(int[] levels) {
        final var runs = new ArrayList<HeightRun>();
        int first = 0;
        for (int station = 1; station <= levels.length; station++) {
            if (station == levels.length || levels[station] != levels[first]) {
                runs.add(new HeightRun(first, station - 1, levels[first]));
                first = station;
            }
        }
        return runs;
    }

    /**
     * True when an anchor at the run's height shares at least one station with the run.
     */
    private static boolean justifiedByBoundFeature(
            HeightRun run,
            List<PlannedHeightAnchor> anchors
    ) {
        return anchors.stream().anyMatch(anchor -> anchor.surfaceBlockY() == run.y()
                && anchor.firstStationInclusive() <= run.lastStationInclusive()
                && anchor.lastStationInclusive() >= run.firstStationInclusive()
                && anchor.featureId().matches(FEATURE_ID_PATTERN)
                && anchor.featurePlanRootSha256().matches(SHA_256_PATTERN));
    }

    /**
     * Builds a compact label for failure details, for example BRIDGE_DECK:a:b@2-5/y70.
     */
    private static String anchorLabel(PlannedHeightAnchor anchor) {
        return anchor.kind().name()
                + ":"
                + anchor.featureId()
                + "@"
                + anchor.firstStationInclusive()
                + "-"
                + anchor.lastStationInclusive()
                + "/y"
                + anchor.surfaceBlockY();
    }

    /**
     * Works like anchorLabel for spans. Endpoint spans, which have no kind, print as ENDPOINT.
     */
    private static String spanLabel(LevelSpan span) {
        return (span.kind() == null ? "ENDPOINT" : span.kind().name())
                + "@"
                + span.firstStationInclusive()
                + "-"
                + span.lastStationInclusive()
                + "/y"
                + span.surfaceBlockY();
    }

    /**
     * These are half of the eight neighbours: east, south and the two east diagonals. Each
     * unordered pair of cells is therefore visited from one side only.
     */
    private static final int[][] FORWARD_NEIGHBORS = {
            {1, 0}, {0, 1}, {1, 1}, {1, -1}
    };

    /**
     * Accepts a Y within EPSILON of a whole number in the range -4096 to 4094 and returns that
     * whole number. Anything else throws with a message naming which endpoint failed.
     */
    private static int integralEndpoint(double sourceY, String endpoint) {
        if (!Double.isFinite(sourceY)
                || sourceY < -4096.0
                || sourceY > 4094.0
                || Math.abs(sourceY - Math.rint(sourceY)) > EPSILON) {
            throw new IllegalArgumentException("Block-road " + endpoint + " level is not an integral full-block Y");
        }
        return (int) Math.rint(sourceY);
    }

    /**
     * Returns the first problem found, or null when every station is present and each step covers
     * a horizontal Chebyshev distance above EPSILON and no more than one block plus EPSILON. A
     * diagonal unit step (1,1) counts as 1 and passes. A repeated point counts as 0 and is
     * rejected.
     */
    private static Failure sourceGeometryFailure(
            List<RoadCorridorPlanner.Point> centerline
    ) {
        for (int index = 0; index < centerline.size(); index++) {
            final var point = centerline.get(index);
            if (point == null) {
                return new Failure(
                        FailureReason.INVALID_SOURCE_GEOMETRY,
                        "null_station=" + index
                );
            }
            if (index == 0) {
                continue;
            }
            final var previous = centerline.get(index - 1);
            final double chebyshevStep = Math.max(
                    Math.abs(point.x() - previous.x()),
                    Math.abs(point.z() - previous.z())
            );
            if (!Double.isFinite(chebyshevStep) || chebyshevStep <= EPSILON) {
                return new Failure(
                        FailureReason.INVALID_SOURCE_GEOMETRY,
                        "degenerate_grid_step=" + (index - 1) + "-" + index
                );
            }
            if (chebyshevStep > MAXIMUM_SOURCE_GRID_STEP + EPSILON) {
                return new Failure(
                        FailureReason.INVALID_SOURCE_GEOMETRY,
                        "grid_step_exceeds_one=" + (index - 1) + "-" + index
                                + ",step=" + canonical(chebyshevStep)
                );
            }
        }
        return null;
    }

    /**
     * Cumulative Chebyshev run along the centerline, starting at 0 at station 0. Example: (0,0),
     * (1,1), (2,1) gives 0, 1, 2. Height is ignored.
     */
    private static double[] runs(List<RoadCorridorPlanner.Point> centerline) {
        final var runs = new double[centerline.size()];
        for (int index = 1; index < centerline.size(); index++) {
            final var previous = centerline.get(index - 1);
            final var current = centerline.get(index);
            runs[index] = runs[index - 1] + Math.max(
                    Math.abs(current.x() - previous.x()),
                    Math.abs(current.z() - previous.z())
            );
        }
        return runs;
    }

    /**
     * Returns the stepped height at a given cumulative run. EPSILON is added so that a run landing
     * exactly on a transition counts that step as done. Example: with riseStart 2, spacing 2 and a
     * rise from 64 to 67, run 4 gives floor(1) = 1 step and so y65. Run 5 also gives 1 step and
     * y65.
     */
    private static int levelAt(
            double run,
            int startY,
            int endY,
            int signedRise,
            double riseStart,
            double riseEnd,
            double spacing
    ) {
        if (signedRise == 0 || run <= riseStart + EPSILON) {
            return startY;
        }
        if (run >= riseEnd - EPSILON) {
            return endY;
        }
        final int sign = Integer.signum(signedRise);
        final int completedSteps = (int) Math.floor((run - riseStart + EPSILON) / spacing);
        return startY + sign * Math.max(0, Math.min(Math.abs(signedRise), completedSteps));
    }

    /**
     * Hashes a fixed sequence of labelled sections, so that any change to the inputs, legs,
     * stations, cells or transitions changes the root. Each section name comes before its values,
     * which keeps the sections apart.
     */
    private static String root(
            Mode mode,
            int sweepWidth,
            double startRun,
            double endRun,
            RoadCorridorPlanner.Candidate candidate,
            List<PlannedHeightAnchor> plannedHeightAnchors,
            List<ProfileLeg> legs,
            List<Station> stations,
            List<SurfaceCell> surfaceCells,
            List<Double> transitionRuns,
            double totalRun,
            double riseRun
    ) {
        try {
            // SHA-256 must be supported by every Java platform, so the catch only turns the
            // checked exception into an unchecked one.
            final var digest = MessageDigest.getInstance("SHA-256");
            for (final var value : List.of(
                    "dtc-cities:block-road-surface-profile:v3",
                    mode.name(),
                    Integer.toString(sweepWidth),
                    canonical(startRun),
                    canonical(endRun),
                    candidate.id(),
                    candidate.variant().name(),
                    canonical(totalRun),
                    canonical(riseRun)
            )) {
                put(digest, value);
            }
            put(digest, "centerline");
            for (final var point : candidate.centerline()) {
                put(digest, canonical(point.x()));
                put(digest, canonical(point.surfaceY()));
                put(digest, canonical(point.z()));
            }
            put(digest, "planned_height_anchors");
            for (final var anchor : plannedHeightAnchors) {
                put(digest, anchor.kind().name());
                put(digest, anchor.featureId());
                put(digest, anchor.featurePlanRootSha256());
                put(digest, canonical(anchor.minimumUsableRunBlocks()));
                put(digest, Integer.toString(anchor.firstStationInclusive()));
                put(digest, Integer.toString(anchor.lastStationInclusive()));
                put(digest, Integer.toString(anchor.surfaceBlockY()));
            }
            put(digest, "legs");
            for (final var leg : legs) {
                put(digest, Integer.toString(leg.index()));
                put(digest, Integer.toString(leg.firstStationInclusive()));
                put(digest, Integer.toString(leg.lastStationInclusive()));
                put(digest, Integer.toString(leg.startSurfaceBlockY()));
                put(digest, Integer.toString(leg.endSurfaceBlockY()));
                put(digest, canonical(leg.transitionRun()));
                for (final double transition : leg.transitionRuns()) {
                    put(digest, canonical(transition));
                }
            }
            put(digest, "stations");
            for (final var station : stations) {
                put(digest, Integer.toString(station.index()));
                put(digest, canonical(station.run()));
                put(digest, Integer.toString(station.surfaceBlockY()));
                for (final var cell : station.crossSection()) {
                    put(digest, cell.x() + "," + cell.z());
                }
            }
            put(digest, "surfaces");
            for (final var cell : surfaceCells) {
                put(digest, cell.x() + "," + cell.surfaceBlockY() + "," + cell.z());
            }
            put(digest, "transitions");
            for (final double transition : transitionRuns) {
                put(digest, canonical(transition));
            }
            // HexFormat.of() writes lowercase hex, which gives the 64-character form that the
            // Profile constructor checks.
            return HexFormat.of().formatHex(digest.digest());
        } catch (final NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static void put(MessageDigest digest, String value) {
        // The zero byte after each value keeps the boundaries apart, so "ab","c" and "a","bc" give
        // different digests.
        digest.update(value.getBytes(StandardCharsets.UTF_8));
        digest.update((byte) 0);
    }

    private static String canonical(double value) {
        // The exact hex form of a double keeps rounding out of the root. Both 0.0 and -0.0 map to
        // the same string, so the sign of zero does not change the hash.
        return value == 0.0 ? "0x0.0p0" : Double.toHexString(value);
    }

    private static String boundedDetail(String detail) {
        // A blank or null detail becomes a fixed fallback. Longer text is cut to 192 characters so
        // that the Failure constructor accepts it.
        final var normalized = detail == null || detail.isBlank() ? "invalid_geometry" : detail;
        return normalized.length() <= 192
                ? normalized
                : normalized.substring(0, 192);
    }
}
