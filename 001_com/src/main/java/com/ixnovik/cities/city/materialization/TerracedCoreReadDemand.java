/*
 * Works out which 16-block chunks own the coarse layout's candidate zones, with the public
 * city-exit construction zone added, and which haloed read rectangles those owners need. `derive`
 * checks that the layout carries no write authority and that the envelope matches the layout's
 * selection. The constructor then projects the exit intent, runs `project` over every footprint
 * and checks that the exit's read mask chunks, exact read bounds and takeover plane are all
 * covered. It finishes by hashing every result into a SHA-256 root. `verify` later re-derives the
 * exit projection from a layout and checks the materials through the envelope.
 */
package com.ixnovik.cities.city.materialization;

import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet.ChunkCell;
import com.ixnovik.cities.city.terrain.v2.CoarseSurfaceSurveyor.Bounds;
import com.ixnovik.cities.city.terrain.v2.ExactTerrainDerivationIntent;
import com.ixnovik.cities.city.terrain.v2.ExactTerrainReadClosure;
import com.ixnovik.cities.city.terrain.v2.TerracedCoarseLayoutSolver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.TreeSet;

/**
 * Derives the owner chunks and chunk-aligned halo read bounds implied by a
 * coarse layout's candidate zones and the prepared material footprint
 * envelope.
 *
 * <p>The result retains no terrain samples and grants no materialization
 * authority.
 */
public final class TerracedCoreReadDemand {
    /**
     * First text fed to the digest, so any change here changes every root.
     */
    public static final String SCHEMA =
            "dtc-cities:terraced-core-read-demand:v2";
    /**
     * Shared cap of 2^20 units for the projection's work and for each per-column coverage scan.
     */
    public static final long MAX_WORK = 1_048_576L;

    private final String layoutRoot;
    private final String publicCityExitIntentRoot;
    /**
     * SHA-256 hex of everything the constructor derived, built once and never changed afterwards.
     */
    private final String root;
    private final TerracedFootprintReadEnvelope footprint;
    private final Bounds publicCityExitConstructionCandidateBounds;
    private final Bounds publicCityExitOwnershipCandidateBounds;
    private final Bounds firstExternalTakeoverPlaneBounds;
    private final List<ChunkCell> publicCityExitPlanningWorkMaskChunks;
    private final List<ChunkCell> publicCityExitReadMaskChunks;
    /**
     * Owner tiles, read rectangles, unique read tiles and the work spent, all from one `project`
     * call.
     */
    private final Projection projection;

    private TerracedCoreReadDemand(TerracedCoarseLayoutSolver.Receipt layout,
            TerracedFootprintReadEnvelope footprintEnvelope) {
        // The envelope's registry root must equal a fresh snapshot of the active block registry,
        // so a registry change after the materials were prepared fails here before any projection
        // is done.
        footprint = Objects.requireNonNull(footprintEnvelope);
        require(footprintEnvelope.registryRootSha256().equals(
                ActiveBlockRegistrySnapshot.capture().rootSha256()),
                "Owner read demand registry differs from prepared materials");
        layoutRoot = layout.rootSha256();
        var publicCityExitIntent =
                ExactTerrainDerivationIntent.projectPublicCityExit(layout);
        publicCityExitIntentRoot = publicCityExitIntent.rootSha256();
        publicCityExitConstructionCandidateBounds =
                publicCityExitIntent.constructionCandidateZone().bounds();
        publicCityExitOwnershipCandidateBounds =
                publicCityExitIntent.ownershipCandidateBounds();
        firstExternalTakeoverPlaneBounds =
                publicCityExitIntent.firstExternalTakeoverPlaneBounds();
        publicCityExitPlanningWorkMaskChunks =
                List.copyOf(publicCityExitIntent.planningWorkMaskChunks());
        publicCityExitReadMaskChunks =
                List.copyOf(publicCityExitIntent.exitReadMaskChunks());
        // Candidate zone bounds come first and the exit construction zone is appended last, so the
        // exit's chunks become owners too and are read with the same halo.
        var footprints = new ArrayList<>(layout.exactCandidateZones().stream()
                .map(zone -> zone.bounds()).toList());
        footprints.add(publicCityExitConstructionCandidateBounds);
        projection = project(footprints,
                layout.coarseSurvey().plan().surveyBounds(), footprintEnvelope);
        // Checked after projection: each exit read-mask chunk must already be one of the
        // deduplicated read tiles.
        require(projection.readTiles().containsAll(
                        publicCityExitReadMaskChunks),
                "Owner/material reads omit a public city-exit planning chunk");
        // Both the exit's exact read bounds and the takeover plane are scanned column by column,
        // so partial overlap with a read rectangle is not enough.
        require(coveredByReadBounds(publicCityExitIntent.exactReadBounds(),
                        projection.readBounds())
                        && coveredByReadBounds(
                                firstExternalTakeoverPlaneBounds,
                                projection.readBounds()),
                "Owner/material reads omit public city-exit boundary or takeover columns");
        // Fields are hashed in a fixed order with counts before each list, so two different
        // demands cannot produce the same byte stream by shifting items between lists.
        Digest digest = new Digest();
        digest.text(SCHEMA);
        digest.text(layoutRoot);
        digest.text(footprintEnvelope.rootSha256());
        digest.text(publicCityExitIntentRoot);
        appendBounds(digest, publicCityExitConstructionCandidateBounds);
        appendBounds(digest, publicCityExitOwnershipCandidateBounds);
        appendBounds(digest, firstExternalTakeoverPlaneBounds);
        appendChunks(digest, publicCityExitPlanningWorkMaskChunks);
        appendChunks(digest, publicCityExitReadMaskChunks);
        digest.number(projection.ownerTiles().size());
        for (ChunkCell tile : projection.ownerTiles()) {
            digest.number(tile.x());
            digest.number(tile.z());
        }
        digest.number(projection.readBounds().size());
        for (Bounds read : projection.readBounds()) {
            digest.number(read.minX());
            digest.number(read.minZ());
            digest.number(read.maxXExclusive());
            digest.number(read.maxZExclusive());
        }
        digest.number(projection.readTiles().size());
        for (ChunkCell tile : projection.readTiles()) {
            digest.number(tile.x());
            digest.number(tile.z());
        }
        // The two zero ints that follow are fixed parts of the hashed layout; dropping or changing
        // them changes every root.
        digest.number(projection.work());
        digest.number(0);
        digest.number(0);
        root = digest.finish();
    }

    /**
     * Derives the read demand for a coarse layout receipt. The receipt must
     * carry no write authority, and any core read footprint it selected must
     * match the given envelope.
     */
    public static TerracedCoreReadDemand derive(
            TerracedCoarseLayoutSolver.Receipt layout,
            TerracedFootprintReadEnvelope footprint) {
        // Layouts that are runtime eligible or grant materialization are rejected before any work
        // is done. A layout with no core read footprint skips the root match and relies on the
        // constructor's registry check.
        Objects.requireNonNull(layout);
        Objects.requireNonNull(footprint);
        require(!layout.runtimeEligible() && !layout.authorizesMaterialization(),
                "Unexpected coarse write authority");
        layout.coreReadFootprint().ifPresent(coarseFootprint -> require(
                coarseFootprint.rootSha256().equals(footprint.rootSha256()),
                "Owner read footprint differs from the material-bound coarse selection"));
        return new TerracedCoreReadDemand(layout, footprint);
    }

    /**
     * Only the layout root and the public city-exit projection are recomputed and compared. Owner
     * tiles and read bounds are not rebuilt, and material consistency is left to the envelope's
     * own `verify`.
     */
    public void verify(TerracedCoarseLayoutSolver.Receipt layout,
            TerracedFunctionalBlockPlan.PreparedMaterials materials) {
        require(layoutRoot.equals(Objects.requireNonNull(layout)
                .rootSha256()), "Owner read demand belongs to another layout");
        var expected = ExactTerrainDerivationIntent.projectPublicCityExit(
                layout);
        require(publicCityExitIntentRoot.equals(expected.rootSha256())
                && publicCityExitConstructionCandidateBounds.equals(
                        expected.constructionCandidateZone().bounds())
                && publicCityExitOwnershipCandidateBounds.equals(
                        expected.ownershipCandidateBounds())
                && firstExternalTakeoverPlaneBounds.equals(
                        expected.firstExternalTakeoverPlaneBounds())
                && publicCityExitPlanningWorkMaskChunks.equals(
                        expected.planningWorkMaskChunks())
                && publicCityExitReadMaskChunks.equals(
                        expected.exitReadMaskChunks()),
                "Owner read demand public city-exit projection changed");
        footprint.verify(materials);
    }

    /**
     * Returns whether the owner-covered read halo for a candidate still lies
     * inside the original coarse survey. The padded footprint is first
     * aligned outward to chunk borders, then widened by the halo radius.
     */
    public static boolean fitsOriginalSurvey(Bounds candidate,
            Bounds originalSurvey, TerracedFootprintReadEnvelope footprint) {
        Objects.requireNonNull(candidate, "candidate bounds");
        Objects.requireNonNull(originalSurvey, "original coarse survey");
        Objects.requireNonNull(footprint, "material footprint read envelope");
        // Example: candidate x in [5, 20), envelope minimumX -3 and maximumX 4 give a padded span
        // of [2, 24). Aligning that outward gives [0, 32), and a halo of 8 gives a required span
        // of [-8, 40) that the survey must contain.
        long paddedMinX = Math.addExact((long) candidate.minX(),
                footprint.minimumX());
        long paddedMinZ = Math.addExact((long) candidate.minZ(),
                footprint.minimumZ());
        long paddedMaxX = Math.addExact((long) candidate.maxXExclusive(),
                footprint.maximumX());
        long paddedMaxZ = Math.addExact((long) candidate.maxZExclusive(),
                footprint.maximumZ());
        // Computed in long with exact arithmetic, so very large coordinates throw instead of
        // wrapping.
        long alignedMinX = Math.multiplyExact(
                Math.floorDiv(paddedMinX, 16L), 16L);
        long alignedMinZ = Math.multiplyExact(
                Math.floorDiv(paddedMinZ, 16L), 16L);
        // Rounds the exclusive maximum up to a chunk border: the last covered column (max - 1) is
        // floored to its chunk, then moved one chunk further.
        long alignedMaxX = Math.multiplyExact(
                Math.addExact(Math.floorDiv(
                        Math.subtractExact(paddedMaxX, 1L), 16L), 1L), 16L);
        long alignedMaxZ = Math.multiplyExact(
                Math.addExact(Math.floorDiv(
                        Math.subtractExact(paddedMaxZ, 1L), 16L), 1L), 16L);
        long haloRadius = footprint.haloRadius();
        long requiredMinX = Math.subtractExact(alignedMinX, haloRadius);
        long requiredMinZ = Math.subtractExact(alignedMinZ, haloRadius);
        long requiredMaxX = Math.addExact(alignedMaxX, haloRadius);
        long requiredMaxZ = Math.addExact(alignedMaxZ, haloRadius);
        // This mirrors what `project` demands for each owner, so a true result here means the same
        // candidate will not hit the halo check there.
        return requiredMinX >= originalSurvey.minX()
                && requiredMinZ >= originalSurvey.minZ()
                && requiredMaxX <= originalSurvey.maxXExclusive()
                && requiredMaxZ <= originalSurvey.maxZExclusive();
    }

    /**
     * Two passes: first each padded footprint marks its owner chunks (at most 512 unique), then
     * each owner's haloed square is added to a second deduplicated set of read chunks. A single
     * `Work` meter is charged by both passes, once for each footprint area and once for each chunk
     * visited.
     */
    static Projection project(List<Bounds> footprintBounds,
            Bounds originalSurvey, TerracedFootprintReadEnvelope footprint) {
        Objects.requireNonNull(footprintBounds);
        Objects.requireNonNull(originalSurvey);
        Objects.requireNonNull(footprint);
        // Bounds the input at 1 to 4096 footprints; an empty list fails rather than yielding an
        // empty demand.
        require(!footprintBounds.isEmpty()
                && footprintBounds.size() <= 4096,
                "Owner read candidate count budget");
        Work work = new Work();
        TreeSet<ChunkCell> owners = new TreeSet<>();
        int actualCandidates = 0;
        for (Bounds bounds : footprintBounds) {
            // Counted again while iterating, so a list whose reported size differs from what it
            // yields fails here or at the equality check below.
            require(++actualCandidates <= 4096,
                    "Owner read actual candidate count budget");
            Objects.requireNonNull(bounds);
            // The footprint's area is charged up front, so a huge candidate exhausts the budget
            // before any chunk is enumerated.
            work.charge(Math.multiplyExact(bounds.widthBlocks(),
                    bounds.depthBlocks()));
            addTiles(owners, new Bounds(
                    Math.addExact(bounds.minX(), footprint.minimumX()),
                    Math.addExact(bounds.minZ(), footprint.minimumZ()),
                    Math.addExact(bounds.maxXExclusive(), footprint.maximumX()),
                    Math.addExact(bounds.maxZExclusive(), footprint.maximumZ())),
                    work, 512);
        }
        require(actualCandidates == footprintBounds.size(),
                "Owner read candidate collection changed");
        List<Bounds> reads = new ArrayList<>(owners.size());
        TreeSet<ChunkCell> readTiles = new TreeSet<>();
        int halo = footprint.haloRadius();
        // Each owner chunk is read together with a halo around it.
        for (ChunkCell tile : owners) {
            // Example: owner chunk x = -1 has origin -16; with halo 8 its read span is [-24, 8),
            // which covers chunks -2 through 0, so 9 chunks in all for a square halo.
            int originX = Math.multiplyExact(tile.x(), 16);
            int originZ = Math.multiplyExact(tile.z(), 16);
            Bounds read = new Bounds(
                    Math.subtractExact(originX, halo),
                    Math.subtractExact(originZ, halo),
                    Math.addExact(Math.addExact(originX, 16), halo),
                    Math.addExact(Math.addExact(originZ, 16), halo));
            // Any halo that pokes outside the original survey aborts the whole derivation rather
            // than being clipped.
            require(originalSurvey.contains(read),
                    "Quantized owner/material read halo lies outside original coarse survey");
            reads.add(read);
            addTiles(readTiles, read, work,
                    ExactTerrainReadClosure.MAX_PARTITIONED_CHUNKS);
        }
        // Owner and read-tile sets are returned as unmodifiable views; the read list is copied.
        return new Projection(
                Collections.unmodifiableNavigableSet(owners), List.copyOf(reads),
                Collections.unmodifiableNavigableSet(readTiles), work.used);
    }

    /**
     * Adds every chunk touched by the half-open block bounds, flooring both ends so negative
     * coordinates map to the correct chunk.
     */
    private static void addTiles(TreeSet<ChunkCell> destination, Bounds bounds,
            Work work, int uniqueCap) {
        int minChunkX = Math.floorDiv(bounds.minX(), 16);
        int minChunkZ = Math.floorDiv(bounds.minZ(), 16);
        int maxChunkX = Math.floorDiv(Math.subtractExact(
                bounds.maxXExclusive(), 1), 16);
        int maxChunkZ = Math.floorDiv(Math.subtractExact(
                bounds.maxZExclusive(), 1), 16);
        // Long loop counters keep the increment past the last chunk from wrapping.
        for (long x = minChunkX; x <= maxChunkX; x++) {
            for (long z = minChunkZ; z <= maxChunkZ; z++) {
                work.charge(1);
                ChunkCell cell = new ChunkCell((int) x, (int) z);
                // The cap limits only new cells, so revisiting a chunk already in the set is
                // allowed even when the set is full.
                require(destination.contains(cell) || destination.size() < uniqueCap,
                        "Owner read unique chunk budget");
                destination.add(cell);
            }
        }
    }

    public String coarseLayoutRootSha256() { return layoutRoot; }

    public String publicCityExitIntentRootSha256() {
        return publicCityExitIntentRoot;
    }

    public String rootSha256() { return root; }

    public TerracedFootprintReadEnvelope footprintEnvelope() { return footprint; }

    public Bounds publicCityExitConstructionCandidateBounds() {
        return publicCityExitConstructionCandidateBounds;
    }

    public Bounds publicCityExitOwnershipCandidateBounds() {
        return publicCityExitOwnershipCandidateBounds;
    }

    public Bounds firstExternalTakeoverPlaneBounds() {
        return firstExternalTakeoverPlaneBounds;
    }

    public List<ChunkCell> publicCityExitPlanningWorkMaskChunks() {
        return publicCityExitPlanningWorkMaskChunks;
    }

    public List<ChunkCell> publicCityExitReadMaskChunks() {
        return publicCityExitReadMaskChunks;
    }

    /**
     * Unmodifiable view, in `ChunkCell` order, of the chunks owning the padded footprints.
     */
    public NavigableSet<ChunkCell> ownerTiles() {
        return projection.ownerTiles();
    }

    public List<Bounds> readBounds() { return projection.readBounds(); }

    /**
     * Counts distinct chunks, so overlap between neighbouring halos is counted once.
     */
    public int uniqueReadChunkCount() { return projection.readTiles().size(); }

    public long workUnits() { return projection.work(); }

    /**
     * Always false, matching the no-authority rule `derive` enforces on its input.
     */
    public boolean runtimeEligible() { return false; }

    public boolean authorizesMaterialization() { return false; }

    /**
     * Carries the outputs of `project`; the constructor relies on its set order when hashing
     * tiles.
     */
    record Projection(NavigableSet<ChunkCell> ownerTiles, List<Bounds> readBounds,
            NavigableSet<ChunkCell> readTiles, long work) {
    }

    /**
     * Running counter that cannot pass `MAX_WORK`.
     */
    private static final class Work {
        long used;

        void charge(long units) {
            // Comparing against `MAX_WORK - used` instead of computing `used + units` avoids
            // overflow; negative charges are rejected too.
            require(units >= 0 && units <= MAX_WORK - used,
                    "Owner read demand work budget");
            used += units;
        }
    }

    private static final class Digest {
        private final MessageDigest digest;
        Digest() {
            // Every Java platform must provide SHA-256, so the checked exception is turned into an
            // `AssertionError`.
            try { digest = MessageDigest.getInstance("SHA-256"); }
            catch (NoSuchAlgorithmException impossible) {
                throw new AssertionError(impossible);
            }
        }
        /**
         * Writes the int as four big-endian bytes; the long overload writes eight.
         */
        void number(int value) {
            digest.update((byte) (value >>> 24));
            digest.update((byte) (value >>> 16));
            digest.update((byte) (value >>> 8));
            digest.update((byte) value);
        }
        void number(long value) {
            digest.update((byte) (value >>> 56)); digest.update((byte) (value >>> 48));
            digest.update((byte) (value >>> 40)); digest.update((byte) (value >>> 32));
            digest.update((byte) (value >>> 24)); digest.update((byte) (value >>> 16));
            digest.update((byte) (value >>> 8)); digest.update((byte) value);
        }
        void text(String text) {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            // The byte length goes first, so "ab" then "c" hashes differently from "a" then "bc".
            number(bytes.length); digest.update(bytes);
        }
        /**
         * Gives lowercase hex of the 32-byte digest, so 64 characters.
         */
        String finish() { return HexFormat.of().formatHex(digest.digest()); }
    }

    /**
     * Every column of the area must fall in some read rectangle. The scan returns false at the
     * first column that does not, and an empty area returns true.
     */
    private static boolean coveredByReadBounds(Bounds areaToCover,
            List<Bounds> readBounds) {
        long covered = 0L;
        for (long x = areaToCover.minX(); x < areaToCover.maxXExclusive();
                x++) {
            for (long z = areaToCover.minZ(); z < areaToCover.maxZExclusive();
                    z++) {
                // The budget applies to each call separately; going over it throws instead of
                // returning false.
                require(++covered <= MAX_WORK,
                        "Public city-exit material read coverage budget");
                int intX = (int) x;
                int intZ = (int) z;
                if (readBounds.stream().noneMatch(read ->
                        intX >= read.minX() && intX < read.maxXExclusive()
                                && intZ >= read.minZ()
                                && intZ < read.maxZExclusive())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Writes the four edges as ints in a fixed order: minX, minZ, maxX, maxZ.
     */
    private static void appendBounds(Digest digest, Bounds bounds) {
        digest.number(bounds.minX());
        digest.number(bounds.minZ());
        digest.number(bounds.maxXExclusive());
        digest.number(bounds.maxZExclusive());
    }

    /**
     * Writes the count before the cells, so an empty list still adds four bytes to the hash.
     */
    private static void appendChunks(Digest digest,
            List<ChunkCell> chunks) {
        digest.number(chunks.size());
        for (ChunkCell chunk : chunks) {
            digest.number(chunk.x());
            digest.number(chunk.z());
        }
    }

    /**
     * Every failed check in this class ends here as an `IllegalArgumentException` carrying the
     * given message.
     */
    private static void require(boolean invariant, String message) {
        if (!invariant) throw new IllegalArgumentException(message);
    }
}
