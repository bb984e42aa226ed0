/*
 * Proves that a candidate building's authored entrance can be walked to its road frontage inside
 * the native JSON template it is built from, and binds that proof to SHA-256 digests of every
 * template payload involved. A ValidationSession binds one catalog entry and variant; NativeCells
 * then decodes cells on demand from multibuilding, building, part and palette payloads, each read
 * once through PayloadClosure under count and byte budgets. Navigation classifies those cells with
 * a CellSemantics, follows the frontage ray outwards, and runs a breadth-first search from
 * entrance to frontage over standing positions with one-block rises and drops. A passing route
 * then needs a padding scan, cached in a weighted LRU, that lists every authored cell outside the
 * source box, and those writes must reproduce each route cell lying outside it before an
 * AccessProof is issued. The session's caches, digests and counters belong to one building variant
 * and are dropped on close.
 */
package com.ixnovik.cities.city.surface;

import com.ixnovik.cities.city.model.PrimaryTraderSite;
import com.ixnovik.cities.city.planning.CityBuildingCandidate;
import com.ixnovik.cities.natural.runtime.NativeAssetCatalog;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class AuthoredBuildingAccessValidator {
    /**
     * Upper bound on entries in the search's predecessor map, which also serves as its visited
     * set; reaching it makes the assessment UNRESOLVED rather than BLOCKED, because a route might
     * still exist beyond the budget.
     */
    private static final int MAX_VISITED = 131_072;
    /**
     * Most distinct payloads one PayloadClosure may digest, and also the most digests a padding
     * closure or work receipt may report.
     */
    private static final int MAX_PAYLOADS = 4_096;
    /**
     * Budget of 512 × 256 × 64 = 8,388,608 cells, applied both to one closure's inspected count
     * and to the cumulative enumeration across every padding scan of a session.
     */
    private static final long MAX_NATIVE_PADDING_CELLS = 512L * 256L * 64L;
    /**
     * Most padding writes one scan may collect; NativePaddingClosure refuses longer lists as well.
     */
    private static final int MAX_NATIVE_PADDING_WRITES = 65_536;
    /**
     * Cumulative byte budget of 64 MiB over all payloads that one PayloadClosure reads.
     */
    private static final long MAX_NATIVE_PAYLOAD_BYTES = 64L * 1024L * 1024L;
    /**
     * Weight and entry limits of the padding blueprint cache; a blueprint heavier than the weight
     * limit is simply not cached.
     */
    private static final long MAX_PADDING_CACHE_WEIGHT_BYTES = 64L * 1024L * 1024L;
    private static final int MAX_PADDING_CACHE_ENTRIES = 4_096;
    /**
     * Canonical point order: x first, then z, then y. Padding writes must already be sorted by it
     * and expected cells are keyed by it, so changing it changes which write lists
     * NativePaddingClosure accepts.
     */
    private static final Comparator<CityBuildingCandidate.LocalPoint> POINT_ORDER = Comparator
            .comparingInt(CityBuildingCandidate.LocalPoint::x)
            .thenComparingInt(CityBuildingCandidate.LocalPoint::z)
            .thenComparingInt(CityBuildingCandidate.LocalPoint::y);
    /**
     * Neighbour order for the search; together with HEIGHT_STEPS it decides which predecessor a
     * position records first, and hence which of several equally short routes is returned.
     */
    private static final PrimaryTraderSite.Direction[] DIRECTIONS = {
            PrimaryTraderSite.Direction.NORTH, PrimaryTraderSite.Direction.EAST,
            PrimaryTraderSite.Direction.SOUTH, PrimaryTraderSite.Direction.WEST
    };
    /**
     * Level move first, then one up, then one down; a single move never rises or drops more than
     * one block.
     */
    private static final int[] HEIGHT_STEPS = {0, 1, -1};

    private AuthoredBuildingAccessValidator() {
    }

    /**
     * PASS carries a route; BLOCKED marks a failed rule or a missing route when no consulted state
     * was unclassifiable; UNRESOLVED marks an exhausted search budget or a rejection after some
     * authored state could not be classified.
     */
    public enum Status {
        PASS,
        BLOCKED,
        UNRESOLVED
    }

    /**
     * Classification of one block state: resolved means it was understood, passable that a body
     * may occupy it, openable that it is a door or gate, supportHeight the top of usable floor
     * within the cell as a fraction 0..1, and fluid that it holds a fluid.
     */
    public record CellShape(boolean resolved, boolean passable, boolean openable, double supportHeight, boolean fluid) {
        /**
         * Rejects shapes that would let a fluid or unclassified cell be walked through or stood
         * on, so later checks cannot treat such a cell as floor; openable is left unconstrained.
         */
        public CellShape {
            if (!Double.isFinite(supportHeight) || supportHeight < 0.0D || supportHeight > 1.0D
                    || fluid && (passable || supportHeight > 0.0D)
                    || !resolved && (passable || supportHeight > 0.0D)) {
                throw new IllegalArgumentException("Invalid authored cell semantics");
            }
        }

        /**
         * Zero support and not passable, so any route needing this cell fails, and Navigation
         * notes that an unclassifiable state was seen.
         */
        public static CellShape unresolved() {
            return new CellShape(false, false, false, 0.0D, false);
        }

        /**
         * Used for cells the template does not own: resolved yet neither passable nor standable,
         * so such cells alone never make a result UNRESOLVED.
         */
        public static CellShape blocked() {
            return new CellShape(true, false, false, 0.0D, false);
        }
    }

    /**
     * A block-state string plus whether the template owns the cell; an unowned cell is treated as
     * blocked whatever its string says.
     */
    public record TemplateCell(String blockState, boolean authored) {
        public TemplateCell {
            Objects.requireNonNull(blockState);
        }
    }

    /**
     * Source of template cells by local point; Navigation memoizes each answer, so a point is read
     * at most once per inspection.
     */
    @FunctionalInterface
    public interface CellReader {
        TemplateCell cell(CityBuildingCandidate.LocalPoint point);
    }

    /**
     * Maps a block-state string to a CellShape; Navigation caches results per distinct string.
     */
    @FunctionalInterface
    public interface CellSemantics {
        CellShape classify(String blockState);
    }

    /**
     * Decides what operationAt returns for structure void: HARD_AIR in AIR mode, VOID_NOOP in VOID
     * mode.
     */
    public enum NativeHardAirMode { AIR, VOID }
    /**
     * SKIP for plain air, HARD_AIR or VOID_NOOP for structure void, STATE for every other palette
     * state.
     */
    public enum NativeCellOperation { SKIP, HARD_AIR, VOID_NOOP, STATE }

    /**
     * The route from entrance to frontage, the frontage ray walking outwards until native
     * ownership ends, and every cell whose exact state the route depends on.
     */
    public record AccessRoute(List<CityBuildingCandidate.LocalPoint> entranceToFrontage,
                              List<CityBuildingCandidate.LocalPoint> frontageToEdge,
                              List<ExpectedCell> expectedCells) {
        /**
         * List.copyOf makes each list immutable and rejects null elements.
         */
        public AccessRoute {
            entranceToFrontage = List.copyOf(entranceToFrontage);
            frontageToEdge = List.copyOf(frontageToEdge);
            expectedCells = List.copyOf(expectedCells);
        }
    }

    /**
     * A cell the route depends on, with its authored state and whether it is a door or gate.
     */
    public record ExpectedCell(CityBuildingCandidate.LocalPoint localPosition, String blockState, boolean openable) {
    }

    /**
     * A cell outside the source box that the native template owns, with the state to place there.
     */
    public record NativePaddingWrite(CityBuildingCandidate.LocalPoint localPosition, String blockState) {
        public NativePaddingWrite {
            localPosition = Objects.requireNonNull(localPosition, "native padding position");
            blockState = Objects.requireNonNull(blockState, "native padding block state");
            if (blockState.isBlank()) {
                throw new IllegalArgumentException("Native padding block state is blank");
            }
        }
    }

    /**
     * Padding writes with the counts and per-payload digests they were derived from; the
     * constructor enforces budgets, distinct positions and canonical order so equal inputs compare
     * equal.
     */
    public record NativePaddingClosure(List<NativePaddingWrite> writes, long cellsInspected,
                                       long validatedPayloadBytes, Map<ResourceLocation, String> payloadSha256) {
        public NativePaddingClosure {
            writes = List.copyOf(Objects.requireNonNull(writes, "native padding writes"));
            // Distinctness is checked on positions, so two writes for one cell are refused even
            // when they name the same state.
            if (writes.size() > MAX_NATIVE_PADDING_WRITES
                    || writes.stream().map(NativePaddingWrite::localPosition).distinct().count() != writes.size()) {
                throw new IllegalArgumentException("Native padding writes are over budget or duplicated");
            }
            // The list must already be in POINT_ORDER; it is compared, not re-sorted, so callers
            // sort before constructing.
            List<NativePaddingWrite> sorted = writes.stream()
                    .sorted(Comparator.comparing(NativePaddingWrite::localPosition, POINT_ORDER))
                    .toList();
            if (!writes.equals(sorted)) {
                throw new IllegalArgumentException("Native padding writes are not canonically sorted");
            }
            if (cellsInspected < 0L || cellsInspected > MAX_NATIVE_PADDING_CELLS) {
                throw new IllegalArgumentException("Native padding inspected-cell count is outside bounds");
            }
            if (validatedPayloadBytes < 0L || validatedPayloadBytes > MAX_NATIVE_PAYLOAD_BYTES) {
                throw new IllegalArgumentException("Native padding validated-payload byte count is outside bounds");
            }
            // Re-keys the digests by identifier text so the stored map iterates in one fixed
            // order; a null key fails inside the comparator.
            TreeMap<ResourceLocation, String> ordered = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
            ordered.putAll(Objects.requireNonNull(payloadSha256, "native padding payload digests"));
            // At least one digest is required, and each must be 64 lowercase hex digits, the form
            // sha256 produces.
            if (ordered.isEmpty() || ordered.size() > MAX_PAYLOADS
                    || ordered.values().stream().anyMatch(value -> value == null || !value.matches("[0-9a-f]{64}"))) {
                throw new IllegalArgumentException("Native padding payload digest closure is invalid");
            }
            payloadSha256 = Collections.unmodifiableMap(new LinkedHashMap<>(ordered));
        }
    }

    /**
     * Outcome of inspecting one access description; route is present only with PASS.
     */
    public record Assessment(Status status, String detail, Optional<AccessRoute> route) {
    }

    /**
     * A passing route bound to the catalog, asset and index digests it was checked against and to
     * the payload digests of its padding closure.
     */
    public record AccessProof(String buildingId, String multibuildingId, String catalogRootSha256,
                              String nativeAssetRootSha256, String nativeIndexSha256,
                              CityBuildingCandidate.BuildingAccessMetadata metadata, AccessRoute route,
                              Map<ResourceLocation, String> payloadSha256, NativePaddingClosure nativePaddingClosure) {
        public AccessProof {
            // The payload map must match the padding closure's map entry for entry; Map.equals
            // ignores iteration order.
            payloadSha256 = Collections.unmodifiableMap(new LinkedHashMap<>(payloadSha256));
            nativePaddingClosure = Objects.requireNonNull(nativePaddingClosure, "native padding closure");
            if (!payloadSha256.equals(nativePaddingClosure.payloadSha256())) {
                throw new IllegalArgumentException("Access and padding payload digest closures differ");
            }
        }
    }

    /**
     * Counters a session exposes: cells enumerated by padding scans, payloads read and their
     * bytes, scans run, cache hits and current cache weight.
     */
    public record ValidationWork(long enumeratedCells, int indexedPayloadReads, long indexedPayloadBytes,
                                 long paddingScans, long paddingCacheHits, long paddingCacheWeightBytes) {
        /**
         * Every counter must be non-negative; scans and hits have no upper bound, the others use
         * the class budgets.
         */
        public ValidationWork {
            if (enumeratedCells < 0L || enumeratedCells > MAX_NATIVE_PADDING_CELLS
                    || indexedPayloadReads < 0 || indexedPayloadReads > MAX_PAYLOADS
                    || indexedPayloadBytes < 0L || indexedPayloadBytes > MAX_NATIVE_PAYLOAD_BYTES
                    || paddingScans < 0L || paddingCacheHits < 0L
                    || paddingCacheWeightBytes < 0L || paddingCacheWeightBytes > MAX_PADDING_CACHE_WEIGHT_BYTES) {
                throw new IllegalArgumentException("Authored access validation work receipt is outside bounds");
            }
        }

        /**
         * Reported by work() before any candidate has been bound.
         */
        private static ValidationWork empty() {
            return new ValidationWork(0L, 0, 0L, 0L, 0L, 0L);
        }
    }

    public record BoundAssessment(String buildingId, Status status, String detail, Optional<AccessProof> proof) {
    }

    /**
     * Inclusive x and z bounds that limit where navigation may look; y is bounded separately by
     * the source box.
     */
    private record HorizontalEnvelope(int minimumX, int minimumZ, int maximumX, int maximumZ) {
        private HorizontalEnvelope {
            if (minimumX > maximumX || minimumZ > maximumZ) {
                throw new IllegalArgumentException("Native horizontal envelope is inverted");
            }
        }

        /**
         * Both ends inclusive: with bounds 0..31, x = 31 is inside and x = 32 is not.
         */
        private boolean contains(int x, int z) {
            return x >= minimumX && x <= maximumX && z >= minimumZ && z <= maximumZ;
        }
    }

    /**
     * One-shot form: opens a session, assesses one candidate and closes the session, which drops
     * every cache and digest it collected.
     */
    public static BoundAssessment assess(CityBuildingCandidate candidate, NativeAssetCatalog catalog,
                                         Function<ResourceLocation, Optional<Resource>> lookup,
                                         CellSemantics semantics) {
        // try-with-resources closes the session even when the assessment throws.
        try (ValidationSession session = openValidationSession(catalog, lookup)) {
            return session.assess(candidate, semantics);
        }
    }

    /**
     * A session reuses parsed payloads and padding scans across calls, but only for one building
     * variant; callers must close it.
     */
    public static ValidationSession openValidationSession(NativeAssetCatalog catalog,
                                                          Function<ResourceLocation, Optional<Resource>> lookup) {
        return new ValidationSession(catalog, lookup);
    }

    /**
     * No method is synchronized and the caches are plain HashMaps; state is the lazily created
     * NativeCells and the building id it was bound for.
     */
    public static final class ValidationSession implements AutoCloseable {
        private final NativeAssetCatalog catalog;
        private final Function<ResourceLocation, Optional<Resource>> lookup;
        /**
         * Null until the first candidate binds; from then on every call must name the same
         * building variant.
         */
        private NativeCells cells;
        private String buildingId;
        /**
         * Set by close; assess, requireExactPayload and work then throw IllegalStateException.
         */
        private boolean closed;

        private ValidationSession(NativeAssetCatalog catalog, Function<ResourceLocation, Optional<Resource>> lookup) {
            this.catalog = Objects.requireNonNull(catalog, "native catalog");
            this.lookup = Objects.requireNonNull(lookup, "native payload lookup");
        }

        /**
         * Throws once closed; otherwise binds the candidate, so the first call fixes the session's
         * building variant.
         */
        public BoundAssessment assess(CityBuildingCandidate candidate, CellSemantics semantics) {
            if (closed) {
                throw new IllegalStateException("Authored access validation session is closed");
            }
            return assessInSession(candidate, semantics);
        }

        /**
         * Returns the proof, or throws IllegalStateException naming status, building and detail
         * when the assessment did not pass.
         */
        public AccessProof requireValid(CityBuildingCandidate candidate, CellSemantics semantics) {
            BoundAssessment result = assess(candidate, semantics);
            return result.proof().orElseThrow(() -> new IllegalStateException("Authored access "
                    + result.status() + " for " + result.buildingId() + ": " + result.detail()));
        }

        /**
         * Binds the candidate as assess does and returns the fully parsed variant, memoized after
         * its first success.
         */
        public NativePayloadClosure requireExactPayload(CityBuildingCandidate candidate) {
            if (closed) {
                throw new IllegalStateException("Authored access validation session is closed");
            }
            return bindCandidate(candidate).requireExactPayload();
        }

        /**
         * Reading counters never binds a candidate; before binding every counter is zero.
         */
        public ValidationWork work() {
            if (closed) {
                throw new IllegalStateException("Authored access validation session is closed");
            }
            return cells == null ? ValidationWork.empty() : cells.validationWork();
        }

        private BoundAssessment assessInSession(CityBuildingCandidate candidate, CellSemantics semantics) {
            Objects.requireNonNull(candidate, "candidate");
            // Missing access metadata is a caller error and throws, rather than producing a
            // BLOCKED result.
            CityBuildingCandidate.BuildingAccessMetadata access = candidate.accessMetadata()
                    .orElseThrow(() -> new IllegalArgumentException("No authored access metadata for "
                            + candidate.buildingId()));
            // Binding comes before inspection, so a mismatched candidate throws before any cell is
            // read.
            NativeCells bound = bindCandidate(candidate);
            NativeAssetCatalog.Entry entry = bound.entry;
            // Navigation may roam the whole native footprint horizontally, not just the source
            // box; for dimX = 2 and dimZ = 3 the envelope is x 0..31, z 0..47. multiplyExact and
            // subtractExact throw on overflow instead of wrapping.
            Assessment result = inspect(access, bound, semantics, new HorizontalEnvelope(0, 0,
                    Math.subtractExact(Math.multiplyExact(entry.dimX(), 16), 1),
                    Math.subtractExact(Math.multiplyExact(entry.dimZ(), 16), 1)));
            // Only a passing route triggers the padding scan, which throws if padding does not
            // reproduce every route cell outside the source box, so a PASS here always comes with
            // a proof or an exception.
            Optional<AccessProof> proof = result.route().map(route -> {
                NativePaddingClosure padding = bound.requireExactPaddingClosure(access, route);
                return new AccessProof(candidate.buildingId(), candidate.multibuildingId(),
                        catalog.boundCatalogRootSha256(), catalog.assetRootSha256(), catalog.indexSha256(),
                        access, route, padding.payloadSha256(), padding);
            });
            return new BoundAssessment(candidate.buildingId(), result.status(), result.detail(), proof);
        }

        /**
         * Finds the first catalog-bound entry with the candidate's building id and requires
         * multibuilding id, chunk dimensions and tile list to agree with it.
         */
        private NativeCells bindCandidate(CityBuildingCandidate candidate) {
            Objects.requireNonNull(candidate, "candidate");
            NativeAssetCatalog.Entry entry = catalog.requireCatalogBoundBuildings().stream()
                    .filter(value -> value.buildingId().equals(candidate.buildingId()))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Access candidate is outside the bound native catalog"));
            if (!entry.multibuildingId().equals(candidate.multibuildingId())
                    || entry.dimX() != candidate.widthChunks() || entry.dimZ() != candidate.depthChunks()
                    || !entry.tileBuildings().equals(candidate.tileBuildings())) {
                throw new IllegalArgumentException("Access candidate/native tile identity differs");
            }
            NativeAssetCatalog.BoundVariantReceipt variant = catalog.requireBoundVariant(candidate.buildingId());
            // The first binding creates the NativeCells that all later calls in this session
            // share.
            if (cells == null) {
                buildingId = candidate.buildingId();
                cells = new NativeCells(catalog, entry, variant, lookup);
                return cells;
            }
            // Later candidates must name the same building, an equal entry and equal variant
            // digests; otherwise the shared caches would hold payloads of two variants.
            if (!buildingId.equals(candidate.buildingId()) || !cells.sameVariant(entry, variant)) {
                throw new IllegalArgumentException("One authored access validation session may bind only one exact building variant");
            }
            return cells;
        }

        @Override
        public void close() {
            closed = true;
            if (cells != null) {
                cells.clear();
            }
            cells = null;
        }
    }

    /**
     * One-shot form of the session's requireValid, with the same exception message.
     */
    public static AccessProof requireValid(CityBuildingCandidate candidate, NativeAssetCatalog catalog,
                                           Function<ResourceLocation, Optional<Resource>> lookup,
                                           CellSemantics semantics) {
        BoundAssessment result = assess(candidate, catalog, lookup, semantics);
        return result.proof().orElseThrow(() -> new IllegalStateException("Authored access "
                + result.status() + " for " + result.buildingId() + ": " + result.detail()));
    }

    /**
     * Checks access against any CellReader with the envelope equal to the source box, so no cell
     * outside the source is consulted and every ray position up to the source edge must be fully
     * owned.
     */
    public static Assessment inspect(CityBuildingCandidate.BuildingAccessMetadata access,
                                     CellReader source, CellSemantics semantics) {
        return inspect(access, source, semantics, new HorizontalEnvelope(access.sourceMinimum().x(),
                access.sourceMinimum().z(), access.sourceMaximum().x(), access.sourceMaximum().z()));
    }

    /**
     * Checks the frontage plane, follows the frontage ray, searches entrance to frontage, then
     * collects expected cells; the first failing rule ends it with its detail.
     */
    private static Assessment inspect(CityBuildingCandidate.BuildingAccessMetadata access,
                                      CellReader source, CellSemantics semantics,
                                      HorizontalEnvelope horizontalEnvelope) {
        Objects.requireNonNull(access, "access metadata");
        // Constructing Navigation throws if either corner of the source box lies outside the
        // envelope.
        Navigation navigation = new Navigation(access, source, semantics, horizontalEnvelope);
        // The frontage must stand on the road: road surface at y, frontage feet at y + 1.
        if (access.frontagePoint().y() != access.roadSurfaceY() + 1) {
            return rejected(Status.BLOCKED, "Frontage is not at the authored road plane");
        }
        List<CityBuildingCandidate.LocalPoint> ray = new ArrayList<>();
        CityBuildingCandidate.LocalPoint cursor = access.frontagePoint();
        // Walks from the frontage in frontageDirection; every visited position must be walkable,
        // and the next one is taken only while ownership of its support, feet and head cells is
        // complete.
        while (true) {
            if (!navigation.within(cursor)) {
                return rejected(Status.BLOCKED, "Authored frontage starts outside its native envelope");
            }
            if (!navigation.walkable(cursor)) {
                return navigation.rejected("Authored frontage ray has no dry free passage at " + cursor);
            }
            ray.add(cursor);
            int nextX = cursor.x() + access.frontageDirection().chunkOffsetX();
            int nextZ = cursor.z() + access.frontageDirection().chunkOffsetZ();
            // The y is unchanged and already in range, so this fails only on leaving the envelope
            // horizontally, which ends the ray normally.
            if (!navigation.within(nextX, cursor.y(), nextZ)) {
                break;
            }
            CityBuildingCandidate.LocalPoint next = new CityBuildingCandidate.LocalPoint(nextX, cursor.y(), nextZ);
            // A column with no owned cell ends the ray only once it lies outside the source's x/z
            // range; an unowned column inside the source, or a partly owned column anywhere, is
            // rejected.
            StandingAuthorship authorship = navigation.standingAuthorship(next);
            if (authorship == StandingAuthorship.NONE && navigation.outsideSourceHorizontal(next)) {
                break;
            }
            if (authorship != StandingAuthorship.COMPLETE) {
                return navigation.rejected("Authored frontage ray has partial or missing native ownership at " + next);
            }
            cursor = next;
        }

        // The search starts at the entrance and targets the frontage, so the reconstructed route
        // runs entrance first.
        CityBuildingCandidate.LocalPoint start = access.entrancePoint();
        CityBuildingCandidate.LocalPoint end = access.frontagePoint();
        if (!navigation.walkable(start)) {
            return navigation.rejected("Authored entrance has no dry free standing volume at " + start);
        }
        ArrayDeque<CityBuildingCandidate.LocalPoint> pending = new ArrayDeque<>();
        // Maps each reached position to the one it was reached from; the start maps to itself,
        // which ends the walk back below.
        Map<CityBuildingCandidate.LocalPoint, CityBuildingCandidate.LocalPoint> previous = new HashMap<>();
        previous.put(start, start);
        pending.add(start);
        // Breadth-first, so the route found has the fewest moves; it stops as soon as the frontage
        // has a predecessor.
        while (!pending.isEmpty() && !previous.containsKey(end)) {
            CityBuildingCandidate.LocalPoint current = pending.removeFirst();
            for (PrimaryTraderSite.Direction direction : DIRECTIONS) {
                for (int dy : HEIGHT_STEPS) {
                    int x = current.x() + direction.chunkOffsetX();
                    int y = current.y() + dy;
                    int z = current.z() + direction.chunkOffsetZ();
                    if (!navigation.within(x, y, z)) {
                        continue;
                    }
                    CityBuildingCandidate.LocalPoint next = new CityBuildingCandidate.LocalPoint(x, y, z);
                    // A move needs a walkable target and a step that support heights and headroom
                    // allow; reached positions are skipped, so each keeps its first predecessor.
                    if (previous.containsKey(next) || !navigation.walkable(next) || !navigation.canStep(current, next)) {
                        continue;
                    }
                    // Checked before insertion, so the map never holds more than MAX_VISITED
                    // entries.
                    if (previous.size() >= MAX_VISITED) {
                        return rejected(Status.UNRESOLVED, "Authored route exceeds the bounded search budget");
                    }
                    previous.put(next, current);
                    pending.addLast(next);
                }
            }
        }
        // An unreachable frontage is BLOCKED unless an unclassifiable state was met along the way,
        // which makes it UNRESOLVED.
        if (!previous.containsKey(end)) {
            return navigation.rejected("No authored entrance-to-frontage route exists");
        }
        // Follows predecessors from the frontage back to the entrance, then reverses the list.
        List<CityBuildingCandidate.LocalPoint> route = new ArrayList<>();
        CityBuildingCandidate.LocalPoint point = end;
        while (true) {
            route.add(point);
            if (point.equals(start)) {
                break;
            }
            point = previous.get(point);
        }
        Collections.reverse(route);
        // Keyed by position in POINT_ORDER, so cells shared by the route and the ray, such as
        // those around the frontage itself, appear once.
        Map<CityBuildingCandidate.LocalPoint, ExpectedCell> expected = new TreeMap<>(POINT_ORDER);
        List<CityBuildingCandidate.LocalPoint> all = new ArrayList<>(route);
        all.addAll(ray);
        // For each standing position: the support cell below, the feet cell and the head cell.
        for (CityBuildingCandidate.LocalPoint member : all) {
            for (int dy = -1; dy <= 1; dy++) {
                navigation.record(expected, new CityBuildingCandidate.LocalPoint(
                        member.x(), member.y() + dy, member.z()));
            }
        }
        // A rise needs the headroom cell above the starting position, a drop the one above the
        // landing position, matching canStep. Example: from y = 64 up to y = 65 the cell at y = 66
        // over the first position is recorded.
        for (int i = 1; i < route.size(); i++) {
            CityBuildingCandidate.LocalPoint first = route.get(i - 1);
            CityBuildingCandidate.LocalPoint second = route.get(i);
            if (first.y() < second.y()) {
                navigation.record(expected, new CityBuildingCandidate.LocalPoint(
                        first.x(), first.y() + 2, first.z()));
            }
            if (second.y() < first.y()) {
                navigation.record(expected, new CityBuildingCandidate.LocalPoint(
                        second.x(), second.y() + 2, second.z()));
            }
        }
        return new Assessment(Status.PASS, "Exact authored route and frontage ray are traversable",
                Optional.of(new AccessRoute(route, ray, List.copyOf(expected.values()))));
    }

    /**
     * Classifies states with the game's block registry; the parser call does not accept
     * block-entity data, and any syntax failure yields an unresolved shape.
     */
    public static CellSemantics liveSemantics() {
        return blockState -> {
            try {
                BlockState state = BlockStateParser.parseForBlock(
                        BuiltInRegistries.BLOCK.asLookup(), blockState, false).blockState();
                // Any non-empty fluid state, including a waterlogged block, becomes a fluid cell:
                // resolved, impassable and without support.
                if (!state.getFluidState().isEmpty()) {
                    return new CellShape(true, false, false, 0.0D, true);
                }
                // Openable covers doors that open by hand or are already open, and every fence
                // gate.
                boolean openable = state.getBlock() instanceof DoorBlock door
                        && (door.type().canOpenByHand() || door.isOpen(state))
                        || state.getBlock() instanceof FenceGateBlock;
                // The collision shape is taken with an empty block getter at the origin, so only
                // the state itself decides it.
                VoxelShape collision = state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
                double support = 0.0D;
                // Support is the highest top among boxes that reach into the central 0.2..0.8
                // square, are at least 0.49 wide along x and z, and top out between 0.49 and
                // 1.001. A full cube gives 1.0, a box 0.5 high gives 0.5, a thin box topping at
                // 0.0625 gives 0, and a narrow post 1.5 high is ignored.
                for (AABB box : collision.toAabbs()) {
                    if (box.maxX <= 0.2D || box.minX >= 0.8D || box.maxZ <= 0.2D || box.minZ >= 0.8D
                            || box.maxX - box.minX < 0.49D || box.maxZ - box.minZ < 0.49D
                            || box.maxY < 0.49D || box.maxY > 1.001D) {
                        continue;
                    }
                    support = Math.max(support, box.maxY);
                }
                // Passable when nothing collides or the cell opens; an openable cell offers no
                // support, so a route never stands on a door or gate.
                return new CellShape(true, collision.isEmpty() || openable, openable,
                        openable ? 0.0D : support, false);
            } catch (CommandSyntaxException failure) {
                return CellShape.unresolved();
            }
        };
    }

    /**
     * Fixed-status rejection; Navigation.rejected instead picks UNRESOLVED when an unclassifiable
     * state was seen.
     */
    private static Assessment rejected(Status status, String detail) {
        return new Assessment(status, detail, Optional.empty());
    }

    /**
     * Per-inspection view over a CellReader with memoized cells and shapes; it decides standing
     * positions and steps and remembers whether any consulted owned state failed to classify.
     */
    private static final class Navigation {
        private final CityBuildingCandidate.BuildingAccessMetadata access;
        private final CellReader source;
        private final CellSemantics semantics;
        private final HorizontalEnvelope horizontalEnvelope;
        private final Map<CityBuildingCandidate.LocalPoint, TemplateCell> cells = new HashMap<>();
        private final Map<String, CellShape> shapes = new HashMap<>();
        /**
         * Sticky: set by shape and never cleared, so it reflects every cell consulted, not only
         * those on the failing path.
         */
        private boolean unresolved;

        Navigation(CityBuildingCandidate.BuildingAccessMetadata access, CellReader source,
                   CellSemantics semantics, HorizontalEnvelope horizontalEnvelope) {
            this.access = access;
            this.source = Objects.requireNonNull(source, "template cells");
            this.semantics = Objects.requireNonNull(semantics, "cell semantics");
            this.horizontalEnvelope = Objects.requireNonNull(horizontalEnvelope, "native horizontal envelope");
            if (!horizontalEnvelope.contains(access.sourceMinimum().x(), access.sourceMinimum().z())
                    || !horizontalEnvelope.contains(access.sourceMaximum().x(), access.sourceMaximum().z())) {
                throw new IllegalArgumentException("Authored source bounds escape the native horizontal envelope");
            }
        }

        boolean within(CityBuildingCandidate.LocalPoint point) {
            return within(point.x(), point.y(), point.z());
        }

        /**
         * x and z inclusive within the envelope; y strictly between the source box's bottom and
         * top, so support, head and canStep's y + 2 headroom reads stay inside the box. With
         * source y 60..70, feet may stand at 61..69.
         */
        boolean within(int x, int y, int z) {
            return horizontalEnvelope.contains(x, z)
                    && y > access.sourceMinimum().y() && y < access.sourceMaximum().y();
        }

        /**
         * Only x and z are compared; y plays no part.
         */
        boolean outsideSourceHorizontal(CityBuildingCandidate.LocalPoint point) {
            return point.x() < access.sourceMinimum().x() || point.x() > access.sourceMaximum().x()
                    || point.z() < access.sourceMinimum().z() || point.z() > access.sourceMaximum().z();
        }

        /**
         * Each point is read from the source at most once per Navigation.
         */
        TemplateCell cell(CityBuildingCandidate.LocalPoint point) {
            return cells.computeIfAbsent(point, source::cell);
        }

        /**
         * Counts owned cells among support, feet and head: none, all three, or something in
         * between.
         */
        StandingAuthorship standingAuthorship(CityBuildingCandidate.LocalPoint point) {
            int authored = 0;
            if (cell(new CityBuildingCandidate.LocalPoint(point.x(), point.y() - 1, point.z())).authored()) {
                authored++;
            }
            if (cell(point).authored()) {
                authored++;
            }
            if (cell(new CityBuildingCandidate.LocalPoint(point.x(), point.y() + 1, point.z())).authored()) {
                authored++;
            }
            return switch (authored) {
                case 0 -> StandingAuthorship.NONE;
                case 3 -> StandingAuthorship.COMPLETE;
                default -> StandingAuthorship.PARTIAL;
            };
        }

        /**
         * Unowned cells are blocked without asking the semantics, so their state strings are never
         * classified and never set the unresolved flag.
         */
        CellShape shape(CityBuildingCandidate.LocalPoint point) {
            TemplateCell cell = cell(point);
            if (!cell.authored()) {
                return CellShape.blocked();
            }
            // Memoized by state string, so a state classified once is not parsed again during this
            // inspection.
            CellShape result = shapes.computeIfAbsent(cell.blockState(), semantics::classify);
            if (!result.resolved()) {
                unresolved = true;
            }
            return result;
        }

        boolean free(CityBuildingCandidate.LocalPoint point) {
            CellShape shape = shape(point);
            return shape.resolved() && shape.passable() && !shape.fluid();
        }

        /**
         * A standing position: inside the bounds, some support in the cell below, and dry passable
         * feet and head cells. Example: a support of height 1.0 at y 63 with passable cells at 64
         * and 65 makes y 64 walkable.
         */
        boolean walkable(CityBuildingCandidate.LocalPoint point) {
            return within(point)
                    && shape(new CityBuildingCandidate.LocalPoint(point.x(), point.y() - 1, point.z())).supportHeight() > 0.0D
                    && free(point)
                    && free(new CityBuildingCandidate.LocalPoint(point.x(), point.y() + 1, point.z()));
        }

        /**
         * Compares the surfaces the two positions stand on, cell bottom plus support height,
         * allowing about one block of difference; a rise also needs headroom above the start and a
         * drop headroom above the landing.
         */
        boolean canStep(CityBuildingCandidate.LocalPoint first,
                        CityBuildingCandidate.LocalPoint second) {
            // Standing at y 64 on support 1.0 gives surface 64.0; at y 65 on support 0.5 it is
            // 64.5, a rise of 0.5 that passes. From support 0.5 at y 64 (63.5) to support 1.0 at y
            // 65 (65.0) is 1.5 and fails.
            double firstTop = first.y() - 1 + shape(
                    new CityBuildingCandidate.LocalPoint(first.x(), first.y() - 1, first.z())).supportHeight();
            double secondTop = second.y() - 1 + shape(
                    new CityBuildingCandidate.LocalPoint(second.x(), second.y() - 1, second.z())).supportHeight();
            // A full one-block difference of 1.0 is allowed; 1.001 leaves a small tolerance above
            // it.
            if (Math.abs(firstTop - secondTop) > 1.001D) {
                return false;
            }
            if (second.y() > first.y()) {
                return free(new CityBuildingCandidate.LocalPoint(first.x(), first.y() + 2, first.z()));
            }
            if (second.y() < first.y()) {
                return free(new CityBuildingCandidate.LocalPoint(second.x(), second.y() + 2, second.z()));
            }
            return true;
        }

        /**
         * The status depends on the unresolved flag at the moment of rejection.
         */
        Assessment rejected(String detail) {
            return AuthoredBuildingAccessValidator.rejected(unresolved ? Status.UNRESOLVED : Status.BLOCKED, detail);
        }

        /**
         * Every recorded point was already checked owned and resolved by walkable or canStep, and
         * cells are memoized, so a throw here means that link broke.
         */
        void record(Map<CityBuildingCandidate.LocalPoint, ExpectedCell> destination,
                    CityBuildingCandidate.LocalPoint point) {
            TemplateCell cell = cell(point);
            if (!cell.authored() || !shape(point).resolved()) {
                throw new IllegalStateException("Proven route lost its exact authored cell");
            }
            destination.put(point, new ExpectedCell(point, cell.blockState(), shape(point).openable()));
        }
    }

    private enum StandingAuthorship {
        NONE,
        PARTIAL,
        COMPLETE
    }

    /**
     * CellReader over the native JSON payloads of one bound building variant; it caches every
     * parsed payload, because PayloadClosure refuses a second parse, and owns the padding cache
     * and the session's work counters.
     */
    private static final class NativeCells implements CellReader {
        private final NativeAssetCatalog catalog;
        private final NativeAssetCatalog.Entry entry;
        private final NativeAssetCatalog.BoundVariantReceipt variant;
        private final Function<ResourceLocation, Optional<Resource>> lookup;
        /**
         * Tile id to floor-number-to-part map, filled by floors().
         */
        private final Map<ResourceLocation, Map<Integer, ResourceLocation>> tileParts = new HashMap<>();
        /**
         * The palette each tile's building names; every part of that tile must use the same one.
         */
        private final Map<ResourceLocation, ResourceLocation> tilePalettes = new HashMap<>();
        private final Map<ResourceLocation, NativePart> parts = new HashMap<>();
        private final Map<ResourceLocation, Map<Character, NativePaletteEntry>> palettes = new HashMap<>();
        /**
         * Memo for requireExactPayload; null until one call succeeds.
         */
        private NativePayloadClosure completePayload;
        private final PayloadClosure payloads;
        private final WeightedLruCache<PaddingCacheKey, PaddingBlueprint> paddingCache =
                new WeightedLruCache<>(MAX_PADDING_CACHE_WEIGHT_BYTES, MAX_PADDING_CACHE_ENTRIES,
                        PaddingBlueprint::cacheWeightBytes);
        private long enumeratedCells;
        private long paddingScans;
        private long paddingCacheHits;

        NativeCells(NativeAssetCatalog catalog, NativeAssetCatalog.Entry entry,
                    NativeAssetCatalog.BoundVariantReceipt variant,
                    Function<ResourceLocation, Optional<Resource>> lookup) {
            this.catalog = catalog;
            this.entry = entry;
            this.variant = Objects.requireNonNull(variant, "bound native variant");
            this.lookup = Objects.requireNonNull(lookup);
            // Every payload read goes through catalog.readIndexedPayload with the session lookup,
            // under the count and byte budgets.
            this.payloads = new PayloadClosure(id -> this.catalog.readIndexedPayload(id, this.lookup),
                    MAX_PAYLOADS, MAX_NATIVE_PAYLOAD_BYTES);
            if (!entry.equals(variant.entry())) {
                throw new IllegalArgumentException("Native access entry differs from its bound variant receipt");
            }
        }

        /**
         * Identity test used when a session binds again: equal entry plus equal variant and
         * resource-list digests.
         */
        private boolean sameVariant(NativeAssetCatalog.Entry otherEntry,
                                    NativeAssetCatalog.BoundVariantReceipt otherVariant) {
            return entry.equals(otherEntry)
                    && variant.nativeVariantSha256().equals(otherVariant.nativeVariantSha256())
                    && variant.resourceListRootSha256().equals(otherVariant.resourceListRootSha256());
        }

        @Override
        public TemplateCell cell(CityBuildingCandidate.LocalPoint point) {
            // The footprint is dimX × 16 by dimZ × 16 cells; points outside it throw rather than
            // reading as unowned.
            if (point.x() < 0 || point.z() < 0
                    || point.x() >= entry.dimX() * 16 || point.z() >= entry.dimZ() * 16) {
                throw new IllegalArgumentException("Authored point exceeds indexed native footprint");
            }
            ResourceLocation tile = ResourceLocation.parse(entry.tileBuilding(point.x() / 16, point.z() / 16));
            Map<Integer, ResourceLocation> floors = tileParts.computeIfAbsent(tile, this::floors);
            // A y above the last floor has no part and throws.
            ResourceLocation partId = floors.get(point.y() / 6);
            if (partId == null) {
                throw new IllegalArgumentException("Authored point exceeds indexed native floors: " + point);
            }
            NativePart part = parts.computeIfAbsent(partId, this::part);
            ResourceLocation paletteId = part.paletteId();
            // tilePalettes was filled by floors() in the computeIfAbsent above, so this compares
            // against the building's own palette.
            if (!paletteId.equals(tilePalettes.get(tile))) {
                throw new IllegalArgumentException("Native part/tile palette identity differs");
            }
            Map<Character, NativePaletteEntry> palette = palettes.computeIfAbsent(paletteId, this::palette);
            String row = part.rows().get((point.y() % 6) * 16 + (point.z() % 16));
            char character = row.charAt(point.x() % 16);
            String state = Objects.requireNonNull(palette.get(character),
                    "Native part character lacks an exact palette state").blockState();
            // Plain air means the template does not own the cell; structure void means it owns the
            // cell as air, reported as minecraft:air so semantics see an ordinary air state.
            if ("minecraft:air".equals(state)) {
                return new TemplateCell(state, false);
            }
            return new TemplateCell("minecraft:structure_void".equals(state) ? "minecraft:air" : state, true);
        }

        /**
         * Accepts only fixed, cellar-free buildings without fillers or doors, whose floors run 0,
         * 1, 2 and so on and whose parts are named after the tile. Example: tile ns:set/tower with
         * three parts needs ns:set/tower_f0 to ns:set/tower_f2 and minfloors = maxfloors = 2.
         */
        private Map<Integer, ResourceLocation> floors(ResourceLocation tile) {
            JsonObject building = parsePayload(resource("buildings", tile));
            // Exactly these keys: any missing or extra key rejects the building.
            requireFields(building, Set.of("overrideFloors", "allowFillers", "allowDoors", "mincellars",
                    "maxcellars", "minfloors", "maxfloors", "filler", "refpalette", "parts"), Set.of(), "native building");
            if (!requireBoolean(building.get("overrideFloors"))
                    || requireBoolean(building.get("allowFillers")) || requireBoolean(building.get("allowDoors"))
                    || requireInteger(building.get("mincellars")) != 0
                    || requireInteger(building.get("maxcellars")) != 0) {
                throw new IllegalArgumentException("Native building is not an exact authored template");
            }
            ResourceLocation paletteId = requireSibling(tile, requireString(building.get("refpalette"), "native building palette"));
            // Recorded before the parts are checked; cell and requireExactPayload compare part
            // palettes against it.
            tilePalettes.put(tile, paletteId);
            Map<Integer, ResourceLocation> result = new HashMap<>();
            for (JsonElement value : building.getAsJsonArray("parts")) {
                JsonObject part = value.getAsJsonObject();
                requireFields(part, Set.of("floor", "part"), Set.of(), "native floor mapping");
                int floor = requireInteger(part.get("floor"));
                ResourceLocation id = requireSibling(tile, requireString(part.get("part"), "native part reference"));
                // floor must equal the count so far, so floors appear in ascending order from 0
                // with none skipped or repeated.
                if (floor != result.size() || result.putIfAbsent(floor, id) != null) {
                    throw new IllegalArgumentException("Native building floor mapping differs");
                }
                if (!id.getPath().equals(tile.getPath() + "_f" + floor)) {
                    throw new IllegalArgumentException("Native part is not owned by its exact tile/floor");
                }
            }
            if (result.isEmpty()
                    || requireInteger(building.get("minfloors")) != result.size() - 1
                    || requireInteger(building.get("maxfloors")) != result.size() - 1) {
                throw new IllegalArgumentException("Native exact floor count differs");
            }
            // Loads the palette through the shared cache, so it is parsed only once, and checks
            // the single-character filler against it.
            Map<Character, NativePaletteEntry> palette = palettes.computeIfAbsent(paletteId, this::palette);
            String filler = requireString(building.get("filler"), "native filler");
            if (filler.length() != 1 || !palette.containsKey(filler.charAt(0))) {
                throw new IllegalArgumentException("Native filler lacks an exact palette state");
            }
            return Map.copyOf(result);
        }

        /**
         * Accepts only 16 × 16 parts with six slices of sixteen 16-character rows, flattened slice
         * by slice into 96 rows so row y × 16 + z holds the x values of one height and depth.
         */
        private NativePart part(ResourceLocation id) {
            JsonObject part = parsePayload(resource("parts", id));
            requireFields(part, Set.of("xsize", "zsize", "refpalette", "slices"), Set.of(), "native part");
            if (requireInteger(part.get("xsize")) != 16 || requireInteger(part.get("zsize")) != 16
                    || part.getAsJsonArray("slices").size() != 6) {
                throw new IllegalArgumentException("Native part has unsupported geometry");
            }
            // The palette must live beside the part: same namespace and directory.
            ResourceLocation paletteId = requireSibling(id, requireString(part.get("refpalette"), "native part palette"));
            ArrayList<String> rows = new ArrayList<>(96);
            for (JsonElement sliceValue : part.getAsJsonArray("slices")) {
                if (!sliceValue.isJsonArray() || sliceValue.getAsJsonArray().size() != 16) {
                    throw new IllegalArgumentException("Native part slice height differs");
                }
                for (JsonElement rowValue : sliceValue.getAsJsonArray()) {
                    if (!rowValue.isJsonPrimitive() || !rowValue.getAsJsonPrimitive().isString()) {
                        throw new IllegalArgumentException("Native part row is not a string");
                    }
                    String row = rowValue.getAsString();
                    if (row.length() != 16) {
                        throw new IllegalArgumentException("Native part row width differs");
                    }
                    rows.add(row);
                }
            }
            return new NativePart(paletteId, List.copyOf(rows));
        }

        private Map<Character, NativePaletteEntry> palette(ResourceLocation id) {
            return decodeExactPalette(parsePayload(resource("palettes", id)));
        }

        /**
         * Parses the whole variant: the multibuilding grid, every tile's building, every floor's
         * part and palette, then requires the digested payloads to match the variant's resource
         * list exactly.
         */
        private NativePayloadClosure requireExactPayload() {
            if (completePayload != null) {
                return completePayload;
            }
            ResourceLocation multibuildingId = ResourceLocation.parse(entry.multibuildingId());
            // The multibuilding payload is parsed here only; completePayload keeps the result so
            // later calls do not read it again.
            JsonObject multi = parsePayload(resource("multibuildings", multibuildingId));
            requireFields(multi, Set.of("dimx", "dimz", "buildings"), Set.of(), "native multibuilding");
            // buildings is an array of dimX rows, each holding dimZ tile ids that must equal the
            // index entry's tiles.
            if (requireInteger(multi.get("dimx")) != entry.dimX()
                    || requireInteger(multi.get("dimz")) != entry.dimZ()
                    || multi.getAsJsonArray("buildings").size() != entry.dimX()) {
                throw new IllegalArgumentException("Native multibuilding descriptor differs from its index");
            }
            ArrayList<NativeTilePayload> tiles = new ArrayList<>();
            long inspected = 0L;
            for (int tileX = 0; tileX < entry.dimX(); tileX++) {
                JsonArray multiRow = multi.getAsJsonArray("buildings").get(tileX).getAsJsonArray();
                if (multiRow.size() != entry.dimZ()) {
                    throw new IllegalArgumentException("Native multibuilding descriptor depth differs");
                }
                for (int tileZ = 0; tileZ < entry.dimZ(); tileZ++) {
                    ResourceLocation tile = ResourceLocation.parse(entry.tileBuilding(tileX, tileZ));
                    if (!tile.toString().equals(requireString(multiRow.get(tileZ), "native multibuilding tile"))) {
                        throw new IllegalArgumentException("Native multibuilding descriptor tile differs");
                    }
                    // Reuses floor maps, parts and palettes already parsed during navigation, so
                    // no payload is read twice.
                    Map<Integer, ResourceLocation> mapping = tileParts.computeIfAbsent(tile, this::floors);
                    ArrayList<NativeFloorPayload> floors = new ArrayList<>();
                    // Floors in ascending order, so each tile payload lists them bottom first.
                    for (Map.Entry<Integer, ResourceLocation> mapped : mapping.entrySet().stream()
                            .sorted(Map.Entry.comparingByKey()).toList()) {
                        NativePart part = parts.computeIfAbsent(mapped.getValue(), this::part);
                        if (!part.paletteId().equals(tilePalettes.get(tile))) {
                            throw new IllegalArgumentException("Native part/tile palette identity differs");
                        }
                        Map<Character, NativePaletteEntry> palette = palettes.computeIfAbsent(
                                part.paletteId(), this::palette);
                        // Each floor adds 16 × 6 × 16 = 1,536 cells to this closure's inspected
                        // total, capped by the cell budget; a 2 × 1 building with three floors per
                        // tile totals 9,216.
                        inspected = addNativeScanWork(inspected, 16L * 6L * 16L);
                        floors.add(new NativeFloorPayload(mapped.getKey(), mapped.getValue(),
                                part.paletteId(), part.rows(), palette));
                    }
                    tiles.add(new NativeTilePayload(tileX, tileZ, tile, floors));
                }
            }
            // The set of digested resources must equal the variant's list: a listed resource no
            // tile reaches, or any extra read, fails here.
            Set<ResourceLocation> expected = variant.resources().stream()
                    .map(NativeAssetCatalog.ResourceReceipt::resourceId)
                    .collect(Collectors.toUnmodifiableSet());
            if (!payloads.digests().keySet().equals(expected)) {
                throw new IllegalArgumentException("Native parsed payload closure differs from the complete indexed variant");
            }
            completePayload = new NativePayloadClosure(catalog, variant, tiles, payloads.digests(),
                    inspected, payloads.bytesRead());
            return completePayload;
        }

        /**
         * Reads and digests the bytes first, then parses them as UTF-8; a parser failure or a top
         * level that is not an object becomes IllegalArgumentException naming the resource.
         */
        private JsonObject parsePayload(ResourceLocation id) {
            byte[] bytes = readAndBindPayload(id);
            try {
                return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException failure) {
                throw new IllegalArgumentException("Native access payload is not an exact JSON object: " + id, failure);
            }
        }

        /**
         * Digests a resource without parsing it, doing nothing when it was already read.
         */
        private void bindPayloadDigestOnly(ResourceLocation id) {
            payloads.bindDigestOnly(id);
        }

        /**
         * Fails on a second parse of one resource, which is why callers cache every parsed
         * payload.
         */
        private byte[] readAndBindPayload(ResourceLocation id) {
            return payloads.readForParsing(id);
        }

        /**
         * Reuses a cached scan when index, variant, resource list and source box match, otherwise
         * scans; the route check runs on every call, so one cached blueprint serves any route over
         * the same source box.
         */
        NativePaddingClosure requireExactPaddingClosure(
                CityBuildingCandidate.BuildingAccessMetadata access, AccessRoute route) {
            PaddingCacheKey key = new PaddingCacheKey(catalog.indexSha256(), variant.nativeVariantSha256(),
                    variant.resourceListRootSha256(), access.sourceMinimum(), access.sourceMaximum());
            // get also refreshes the entry's recency in the cache.
            PaddingBlueprint blueprint = paddingCache.get(key);
            if (blueprint == null) {
                blueprint = scanPadding(access);
                paddingScans = Math.addExact(paddingScans, 1L);
                paddingCache.put(key, blueprint);
            } else {
                paddingCacheHits = Math.addExact(paddingCacheHits, 1L);
            }
            // Throws when padding misses or changes a route cell outside the source box.
            requirePaddingCoversRoute(access, route, blueprint.writes());
            // A new closure is built from the blueprint on each call, re-running its checks.
            return new NativePaddingClosure(blueprint.writes(), blueprint.cellsInspected(),
                    blueprint.validatedPayloadBytes(), blueprint.payloadSha256());
        }

        /**
         * Enumerates every cell of every floor of every tile and records each owned cell outside
         * the source box as a padding write.
         */
        private PaddingBlueprint scanPadding(CityBuildingCandidate.BuildingAccessMetadata access) {
            // Parses and checks the whole variant first, so the cell reads below hit only caches
            // and the digest set is already complete.
            requireExactPayload();
            ArrayList<NativePaddingWrite> writes = new ArrayList<>();
            long inspected = 0L;
            for (int tileX = 0; tileX < entry.dimX(); tileX++) {
                for (int tileZ = 0; tileZ < entry.dimZ(); tileZ++) {
                    ResourceLocation tile = ResourceLocation.parse(entry.tileBuilding(tileX, tileZ));
                    for (Map.Entry<Integer, ResourceLocation> floorEntry : tileParts.computeIfAbsent(tile, this::floors)
                            .entrySet().stream().sorted(Map.Entry.comparingByKey()).toList()) {
                        int floor = floorEntry.getKey();
                        for (int localY = 0; localY < 6; localY++) {
                            // Absolute y is floor × 6 + local y; for floor 2 that is 12..17.
                            int y = Math.addExact(Math.multiplyExact(floor, 6), localY);
                            for (int localZ = 0; localZ < 16; localZ++) {
                                int z = Math.addExact(Math.multiplyExact(tileZ, 16), localZ);
                                for (int localX = 0; localX < 16; localX++) {
                                    int x = Math.addExact(Math.multiplyExact(tileX, 16), localX);
                                    CityBuildingCandidate.LocalPoint point =
                                            new CityBuildingCandidate.LocalPoint(x, y, z);
                                    inspected = Math.addExact(inspected, 1L);
                                    // Counts toward a session total that survives across scans, so
                                    // repeated uncached scans eventually exceed the budget and
                                    // throw.
                                    enumeratedCells = addNativeScanWork(enumeratedCells, 1L);
                                    // Cells inside the source box are never padding, whatever they
                                    // hold.
                                    if (!insideSource(access, point)) {
                                        TemplateCell cell = cell(point);
                                        // Structure void counts as owned and yields a
                                        // minecraft:air write; plain air yields none.
                                        if (cell.authored()) {
                                            if (writes.size() >= MAX_NATIVE_PADDING_WRITES) {
                                                throw new IllegalArgumentException("Native padding writes exceed their sparse budget");
                                            }
                                            writes.add(new NativePaddingWrite(point, cell.blockState()));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Binds any variant resource not already digested, without parsing it.
            for (NativeAssetCatalog.ResourceReceipt resource : variant.resources()) {
                bindPayloadDigestOnly(resource.resourceId());
            }
            // The digest set is checked again against the variant's full list after the
            // digest-only pass.
            TreeMap<ResourceLocation, String> completePayloads = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
            completePayloads.putAll(payloads.digests());
            Set<ResourceLocation> expectedResources = variant.resources().stream()
                    .map(NativeAssetCatalog.ResourceReceipt::resourceId).collect(Collectors.toUnmodifiableSet());
            if (!completePayloads.keySet().equals(expectedResources)) {
                throw new IllegalArgumentException("Native padding scan did not bind the complete variant payload closure");
            }
            // Enumeration order is tile, floor, y, z, x; sorting into POINT_ORDER is required
            // because NativePaddingClosure refuses unsorted writes.
            writes.sort(Comparator.comparing(NativePaddingWrite::localPosition, POINT_ORDER));
            return new PaddingBlueprint(List.copyOf(writes), inspected, payloads.bytesRead(),
                    Collections.unmodifiableMap(new LinkedHashMap<>(completePayloads)));
        }

        /**
         * Drops parsed payloads and digests together; clearing the caches alone would make the
         * next parse of an already digested resource throw.
         */
        private void clear() {
            tileParts.clear();
            tilePalettes.clear();
            parts.clear();
            palettes.clear();
            payloads.clear();
            paddingCache.clear();
            completePayload = null;
        }

        /**
         * Counters are cumulative over the session; cache weight is the current figure.
         */
        private ValidationWork validationWork() {
            return new ValidationWork(enumeratedCells, payloads.reads(), payloads.bytesRead(),
                    paddingScans, paddingCacheHits, paddingCache.weightBytes());
        }

        private static boolean insideSource(
                CityBuildingCandidate.BuildingAccessMetadata access,
                CityBuildingCandidate.LocalPoint point) {
            return AuthoredBuildingAccessValidator.insideSource(access, point);
        }

        /**
         * Builds the JSON path for one payload type in the id's namespace. Example: type buildings
         * and id ns:a/b give a path in ns ending buildings/a/b.json.
         */
        private static ResourceLocation resource(String type, ResourceLocation id) {
            return ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "lostcities/" + type + "/" + id.getPath() + ".json");
        }

        /**
         * Accepts a reference only in the same namespace and under the same directory as the
         * referring id: for ns:set/tower, ns:set/pal passes and ns:other/pal fails. An id without
         * a slash has an empty prefix, so any path in its namespace passes.
         */
        private static ResourceLocation requireSibling(ResourceLocation tile, String text) {
            ResourceLocation id = ResourceLocation.parse(text);
            String path = tile.getPath();
            String prefix = path.substring(0, path.lastIndexOf('/') + 1);
            if (!id.getNamespace().equals(tile.getNamespace()) || !id.getPath().startsWith(prefix)) {
                throw new IllegalArgumentException("Native authored access crosses its exact content-addressed variant");
            }
            return id;
        }

        /**
         * Palette id and the 96 rows of one part.
         */
        private record NativePart(ResourceLocation paletteId, List<String> rows) {
            private NativePart {
                paletteId = Objects.requireNonNull(paletteId, "native part palette identifier");
                rows = List.copyOf(Objects.requireNonNull(rows, "native part rows"));
                if (rows.size() != 16 * 6) {
                    throw new IllegalArgumentException("Native compacted part row count differs");
                }
            }
        }
    }

    /**
     * Checks that padding writes reproduce, state for state, every expected route cell outside the
     * source box; cells inside it are left to the source template.
     */
    static void requirePaddingCoversRoute(
            CityBuildingCandidate.BuildingAccessMetadata access, AccessRoute route,
            List<NativePaddingWrite> writes) {
        Objects.requireNonNull(access, "access metadata");
        Objects.requireNonNull(route, "authored access route");
        TreeMap<CityBuildingCandidate.LocalPoint, String> actualOutside =
                new TreeMap<>(POINT_ORDER);
        // Writes must lie outside the source box and name each position once.
        for (NativePaddingWrite write : List.copyOf(Objects.requireNonNull(writes, "native padding writes"))) {
            if (insideSource(access, write.localPosition())) {
                throw new IllegalArgumentException("Native padding closure contains a source-AABB cell");
            }
            String previous = actualOutside.put(write.localPosition(), write.blockState());
            if (previous != null) {
                throw new IllegalArgumentException("Native padding closure duplicates one position");
            }
        }
        TreeMap<CityBuildingCandidate.LocalPoint, String> requiredOutside =
                new TreeMap<>(POINT_ORDER);
        // Expected cells inside the source box are skipped; two expected entries for one position
        // must agree on the state.
        for (ExpectedCell expected : route.expectedCells()) {
            if (insideSource(access, expected.localPosition())) {
                continue;
            }
            String previous = requiredOutside.put(expected.localPosition(), expected.blockState());
            if (previous != null && !previous.equals(expected.blockState())) {
                throw new IllegalArgumentException("Authored route gives two states for one native padding cell");
            }
        }
        TreeMap<CityBuildingCandidate.LocalPoint, String> absentOrChanged =
                new TreeMap<>(POINT_ORDER);
        // Collects every missing or differing cell before failing, so the message lists all of
        // them. Example: with source max x 15, a ray cell at x 16 must appear among the writes
        // with the same state string.
        for (Map.Entry<CityBuildingCandidate.LocalPoint, String> required
                : requiredOutside.entrySet()) {
            if (!required.getValue().equals(actualOutside.get(required.getKey()))) {
                absentOrChanged.put(required.getKey(), required.getValue());
            }
        }
        if (!absentOrChanged.isEmpty()) {
            throw new IllegalArgumentException("Native padding does not cover the exact authored frontage cells: "
                    + absentOrChanged);
        }
    }

    /**
     * Inclusive on all three axes, unlike Navigation.within, which excludes the bottom and top y.
     */
    private static boolean insideSource(
            CityBuildingCandidate.BuildingAccessMetadata access,
            CityBuildingCandidate.LocalPoint point) {
        return point.x() >= access.sourceMinimum().x()
                && point.x() <= access.sourceMaximum().x()
                && point.y() >= access.sourceMinimum().y()
                && point.y() <= access.sourceMaximum().y()
                && point.z() >= access.sourceMinimum().z()
                && point.z() <= access.sourceMaximum().z();
    }

    /**
     * Adds work to a running count; negative inputs, long overflow and totals above
     * MAX_NATIVE_PADDING_CELLS throw. Example: 8,388,000 plus 1,536 gives 8,389,536, above
     * 8,388,608, and throws.
     */
    static long addNativeScanWork(long current, long additional) {
        if (current < 0L || additional < 0L) {
            throw new IllegalArgumentException("Native padding scan work cannot be negative");
        }
        long result;
        try {
            result = Math.addExact(current, additional);
        } catch (ArithmeticException overflow) {
            throw new IllegalArgumentException("Native padding scan work overflowed", overflow);
        }
        if (result > MAX_NATIVE_PADDING_CELLS) {
            throw new IllegalArgumentException("Native padding session exceeds its total cell-work budget");
        }
        return result;
    }

    /**
     * Identifies a padding scan by the native index, variant and resource-list digests plus the
     * source box; the route is not part of it.
     */
    private record PaddingCacheKey(String nativeIndexSha256, String nativeVariantSha256,
                                   String nativeResourceListRootSha256,
                                   CityBuildingCandidate.LocalPoint sourceMinimum,
                                   CityBuildingCandidate.LocalPoint sourceMaximum) {}

    /**
     * Cached result of one scan; the constructor runs NativePaddingClosure's checks and keeps its
     * immutable, sorted forms.
     */
    private record PaddingBlueprint(List<NativePaddingWrite> writes, long cellsInspected,
                                    long validatedPayloadBytes,
                                    Map<ResourceLocation, String> payloadSha256) {
        private PaddingBlueprint {
            NativePaddingClosure checked = new NativePaddingClosure(writes, cellsInspected,
                    validatedPayloadBytes, payloadSha256);
            writes = checked.writes();
            cellsInspected = checked.cellsInspected();
            validatedPayloadBytes = checked.validatedPayloadBytes();
            payloadSha256 = checked.payloadSha256();
        }

        /**
         * Estimated footprint: 256 bytes base plus payload bytes, 48 plus the UTF-8 state length
         * per write, and 96 plus the id length per digest. Example: 1,000 payload bytes, one write
         * of a 15-byte state and two digests with 20-byte ids weigh 256 + 1,000 + 63 + 232 =
         * 1,551.
         */
        private long cacheWeightBytes() {
            long weight = Math.addExact(256L, validatedPayloadBytes);
            for (NativePaddingWrite write : writes) {
                weight = Math.addExact(weight, 48L);
                weight = Math.addExact(weight,
                        write.blockState().getBytes(StandardCharsets.UTF_8).length);
            }
            for (Map.Entry<ResourceLocation, String> digest : payloadSha256.entrySet()) {
                weight = Math.addExact(weight, 96L);
                weight = Math.addExact(weight, digest.getKey().toString()
                        .getBytes(StandardCharsets.UTF_8).length);
            }
            return weight;
        }
    }

    /**
     * Reads each resource at most once, keeps its SHA-256 keyed by identifier text, and enforces
     * count and cumulative byte budgets.
     */
    static final class PayloadClosure {
        private final Function<ResourceLocation, byte[]> reader;
        private final int maximumPayloads;
        private final long maximumBytes;
        private final TreeMap<ResourceLocation, String> digests =
                new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        private long bytesRead;

        PayloadClosure(Function<ResourceLocation, byte[]> reader,
                       int maximumPayloads, long maximumBytes) {
            this.reader = Objects.requireNonNull(reader, "indexed payload reader");
            // Limits must be positive and no higher than the class constants.
            if (maximumPayloads <= 0 || maximumPayloads > MAX_PAYLOADS
                    || maximumBytes <= 0L || maximumBytes > MAX_NATIVE_PAYLOAD_BYTES) {
                throw new IllegalArgumentException("Native payload closure limits are outside production bounds");
            }
            this.maximumPayloads = maximumPayloads;
            this.maximumBytes = maximumBytes;
        }

        byte[] readForParsing(ResourceLocation id) {
            // A digest means the bytes were already read; a second parse is refused so one parsed
            // copy stands behind each digest.
            if (digests.containsKey(id)) {
                throw new IllegalStateException("Native payload requested for duplicate parsing after compaction: " + id);
            }
            return readOnce(id);
        }

        /**
         * Reads only when absent, so repeated calls cost one read per resource.
         */
        void bindDigestOnly(ResourceLocation id) {
            if (!digests.containsKey(id)) {
                readOnce(id);
            }
        }

        /**
         * Budgets are checked before the byte count or digest is recorded, so a failing read
         * leaves the counters unchanged.
         */
        private byte[] readOnce(ResourceLocation id) {
            Objects.requireNonNull(id, "indexed payload identifier");
            // Checked before reading: with 4,096 digests the next new resource fails.
            if (digests.size() >= maximumPayloads) {
                throw new IllegalArgumentException("Native access payload count budget exceeded");
            }
            byte[] bytes = Objects.requireNonNull(reader.apply(id), "indexed payload bytes");
            long nextBytes;
            try {
                // The byte budget is cumulative over the closure's life until clear.
                nextBytes = Math.addExact(bytesRead, (long) bytes.length);
            } catch (ArithmeticException overflow) {
                throw new IllegalArgumentException("Native access cumulative payload byte count overflowed", overflow);
            }
            if (nextBytes > maximumBytes) {
                throw new IllegalArgumentException("Native access cumulative payload byte budget exceeded");
            }
            bytesRead = nextBytes;
            digests.put(id, sha256(bytes));
            return bytes;
        }

        /**
         * A snapshot in identifier-text order; later reads do not change it.
         */
        Map<ResourceLocation, String> digests() {
            return Collections.unmodifiableMap(new LinkedHashMap<>(digests));
        }

        /**
         * Number of distinct resources read so far.
         */
        int reads() {
            return digests.size();
        }

        long bytesRead() {
            return bytesRead;
        }

        /**
         * Resets digests and byte count but keeps the reader and limits.
         */
        void clear() {
            digests.clear();
            bytesRead = 0L;
        }
    }

    /**
     * Bounded map that evicts least recently used entries first, by total weight and by entry
     * count.
     */
    static final class WeightedLruCache<K, V> {
        private final long maximumWeightBytes;
        private final int maximumEntries;
        private final ToLongFunction<V> weight;
        /**
         * Access order: get and put move an entry to the end, so the iteration head is the least
         * recently used.
         */
        private final LinkedHashMap<K, V> entries = new LinkedHashMap<>(16, 0.75F, true);
        private long weightBytes;

        WeightedLruCache(long maximumWeightBytes, int maximumEntries, ToLongFunction<V> weight) {
            if (maximumWeightBytes <= 0L || maximumWeightBytes > MAX_PADDING_CACHE_WEIGHT_BYTES
                    || maximumEntries <= 0 || maximumEntries > MAX_PADDING_CACHE_ENTRIES) {
                throw new IllegalArgumentException("Native padding cache limits are outside production bounds");
            }
            this.maximumWeightBytes = maximumWeightBytes;
            this.maximumEntries = maximumEntries;
            this.weight = Objects.requireNonNull(weight, "cache weight function");
        }

        V get(K key) {
            return entries.get(key);
        }

        void put(K key, V value) {
            Objects.requireNonNull(key, "cache key");
            Objects.requireNonNull(value, "cache value");
            long entryWeight;
            try {
                entryWeight = weight.applyAsLong(value);
            } catch (ArithmeticException overflow) {
                throw new IllegalArgumentException("Native padding cache weight overflowed", overflow);
            }
            if (entryWeight <= 0L) {
                throw new IllegalArgumentException("Native padding cache entry has non-positive weight");
            }
            // An entry heavier than the whole limit is not stored and leaves any existing entry
            // for the key unchanged.
            if (entryWeight > maximumWeightBytes) {
                return;
            }
            V old = entries.put(key, value);
            if (old != null) {
                // The old entry's weight is recomputed here, so the weight function must always
                // give the same value for one value.
                weightBytes -= weight.applyAsLong(old);
            }
            weightBytes = Math.addExact(weightBytes, entryWeight);
            // Evicts from the head until both limits hold; the new entry sits last and fits alone,
            // so it survives its own insertion.
            while (weightBytes > maximumWeightBytes || entries.size() > maximumEntries) {
                Map.Entry<K, V> eldest = entries.entrySet().iterator().next();
                weightBytes -= weight.applyAsLong(eldest.getValue());
                entries.remove(eldest.getKey());
            }
        }

        int size() {
            return entries.size();
        }

        long weightBytes() {
            return weightBytes;
        }

        void clear() {
            entries.clear();
            weightBytes = 0L;
        }
    }

    /**
     * Lowercase hex of SHA-256, the form NativePaddingClosure checks; every Java platform must
     * provide SHA-256, so the catch is not expected to run.
     */
    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /**
     * All required keys must be present and no key may fall outside required plus optional.
     */
    private static void requireFields(JsonObject object, Set<String> required,
                                      Set<String> optional, String what) {
        if (!object.keySet().containsAll(required)
                || object.keySet().stream().anyMatch(key -> !required.contains(key) && !optional.contains(key))) {
            throw new IllegalArgumentException(what + " contains missing or unsupported native semantics");
        }
    }

    /**
     * Only a JSON string passes; numbers and booleans are not converted.
     */
    private static String requireString(JsonElement value, String what) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException(what + " is not a string");
        }
        return value.getAsString();
    }

    /**
     * Only a JSON boolean passes; strings such as true in quotes are refused.
     */
    private static boolean requireBoolean(JsonElement value) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
            throw new IllegalArgumentException("Native boolean field is not an exact JSON boolean");
        }
        return value.getAsBoolean();
    }

    /**
     * A JSON number written as a plain decimal integer: 5 and -12 pass; 5.0, 1e3 and 007 fail;
     * values outside int range fail in parseInt.
     */
    private static int requireInteger(JsonElement value) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()
                || !value.getAsString().matches("-?(?:0|[1-9][0-9]*)")) {
            throw new IllegalArgumentException("Native integer field is not an exact JSON integer");
        }
        try {
            return Integer.parseInt(value.getAsString());
        } catch (NumberFormatException failure) {
            throw new IllegalArgumentException("Native integer field is out of range", failure);
        }
    }

    /**
     * One palette mapping: a block state and, optionally, its block-entity tag as canonical JSON
     * text.
     */
    public static final class NativePaletteEntry {
        private final String blockState;
        private final Optional<String> blockEntityTagJson;

        private NativePaletteEntry(String blockState, Optional<String> blockEntityTagJson) {
            this.blockState = blockState;
            this.blockEntityTagJson = blockEntityTagJson;
        }

        public String blockState() {
            return blockState;
        }

        public Optional<String> blockEntityTagJson() {
            return blockEntityTagJson;
        }
    }

    /**
     * One validated floor of one tile: 96 rows of 16 palette characters, a frozen palette and a
     * digest over all of it.
     */
    public static final class NativeFloorPayload {
        private final int floor;
        private final ResourceLocation partId;
        private final ResourceLocation paletteId;
        private final List<String> rows;
        private final FrozenNativePalette palette;
        private final String canonicalSourceRootSha256;

        private NativeFloorPayload(int floor, ResourceLocation partId, ResourceLocation paletteId, List<String> rows,
                                   Map<Character, NativePaletteEntry> palette) {
            // Frozen first so the character checks below and the digest use the same sorted copy.
            FrozenNativePalette frozenPalette = FrozenNativePalette.freeze(palette);
            if (floor < 0 || rows.size() != 16 * 6) {
                throw new IllegalArgumentException("Native payload floor geometry differs");
            }
            for (String row : rows) {
                if (row.length() != 16) {
                    throw new IllegalArgumentException("Native payload row width differs");
                }
                // Every character of every row must have a palette entry, so entryAt never returns
                // null.
                for (int x = 0; x < 16; x++) {
                    if (!frozenPalette.containsKey(row.charAt(x))) {
                        throw new IllegalArgumentException("Native payload character lacks a palette entry");
                    }
                }
            }
            this.floor = floor;
            this.partId = Objects.requireNonNull(partId);
            this.paletteId = Objects.requireNonNull(paletteId);
            this.rows = List.copyOf(rows);
            this.palette = frozenPalette;
            // Computed last, once every field it reads is set.
            this.canonicalSourceRootSha256 = calculateSourceRoot();
        }

        public int floor() { return floor; }
        public ResourceLocation partId() { return partId; }
        public ResourceLocation paletteId() { return paletteId; }
        public List<String> rows() { return rows; }
        public Map<Character, NativePaletteEntry> palette() { return palette; }
        public String canonicalSourceRootSha256() { return canonicalSourceRootSha256; }
        public String canonicalPaletteRootSha256() { return palette.canonicalRootSha256; }

        /**
         * Hashes a label, floor, ids, rows and palette entries in a fixed order with length
         * prefixes, so equal floors give the same digest and shifting text between fields changes
         * it.
         */
        private String calculateSourceRoot() {
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException impossible) {
                throw new AssertionError(impossible);
            }
            sourceRootText(digest, "dtc-cities:native-source-floor:v1");
            sourceRootInt(digest, floor);
            sourceRootText(digest, partId.toString());
            sourceRootText(digest, paletteId.toString());
            sourceRootInt(digest, rows.size());
            for (String row : rows) {
                sourceRootText(digest, row);
            }
            sourceRootInt(digest, palette.size());
            // Entries arrive in ascending character order because the frozen palette is backed by
            // a sorted map.
            palette.forEach((character, entry) -> {
                sourceRootInt(digest, character);
                sourceRootText(digest, entry.blockState());
                sourceRootInt(digest, entry.blockEntityTagJson().isPresent() ? 1 : 0);
                entry.blockEntityTagJson().ifPresent(tag -> sourceRootText(digest, tag));
            });
            return HexFormat.of().formatHex(digest.digest());
        }

        /**
         * Length first as four bytes, then the UTF-8 bytes, so ab followed by c hashes differently
         * from a followed by bc.
         */
        private static void sourceRootText(MessageDigest digest, String value) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            sourceRootInt(digest, bytes.length);
            digest.update(bytes);
        }

        /**
         * Four bytes, most significant first: 258 becomes 00 00 01 02.
         */
        private static void sourceRootInt(MessageDigest digest, int value) {
            digest.update((byte) (value >>> 24));
            digest.update((byte) (value >>> 16));
            digest.update((byte) (value >>> 8));
            digest.update((byte) value);
        }

        /**
         * Local coordinates within one tile and floor: x and z 0..15, y 0..5, with row index y ×
         * 16 + z as in part().
         */
        public NativePaletteEntry entryAt(int x, int y, int z) {
            if (x < 0 || x >= 16 || y < 0 || y >= 6 || z < 0 || z >= 16) {
                throw new IllegalArgumentException("Native floor cell is outside its exact tile");
            }
            return palette.get(rows.get(y * 16 + z).charAt(x));
        }

        /**
         * Air cells are skipped; structure void becomes hard air or a no-op
         * depending on the requested mode; every other cell places its state.
         */
        public NativeCellOperation operationAt(int x, int y, int z, NativeHardAirMode mode) {
            Objects.requireNonNull(mode, "native hard-air mode");
            String state = entryAt(x, y, z).blockState();
            if (state.equals("minecraft:air")) {
                return NativeCellOperation.SKIP;
            }
            if (state.equals("minecraft:structure_void")) {
                return mode == NativeHardAirMode.AIR
                        ? NativeCellOperation.HARD_AIR : NativeCellOperation.VOID_NOOP;
            }
            return NativeCellOperation.STATE;
        }
    }

    /**
     * Floors of one tile at its grid position, bottom first.
     */
    public static final class NativeTilePayload {
        private final int tileX;
        private final int tileZ;
        private final ResourceLocation tileBuildingId;
        private final List<NativeFloorPayload> floors;

        private NativeTilePayload(int tileX, int tileZ, ResourceLocation tileBuildingId,
                                  List<NativeFloorPayload> floors) {
            this.tileX = tileX;
            this.tileZ = tileZ;
            this.tileBuildingId = tileBuildingId;
            this.floors = List.copyOf(floors);
        }

        public int tileX() { return tileX; }
        public int tileZ() { return tileZ; }
        public ResourceLocation tileBuildingId() { return tileBuildingId; }
        public List<NativeFloorPayload> floors() { return floors; }
    }

    /**
     * Complete parsed variant from requireExactPayload: every tile with its floors, the payload
     * digests, and the index digest taken at construction.
     */
    public static final class NativePayloadClosure {
        private final NativeAssetCatalog.BoundVariantReceipt variant;
        private final String nativeIndexSha256;
        private final List<NativeTilePayload> tiles;
        private final Map<ResourceLocation, String> payloadSha256;
        private final long cellsInspected;
        private final long validatedPayloadBytes;

        private NativePayloadClosure(NativeAssetCatalog catalog,
                                     NativeAssetCatalog.BoundVariantReceipt variant,
                                     List<NativeTilePayload> tiles,
                                     Map<ResourceLocation, String> payloadSha256,
                                     long cellsInspected, long validatedPayloadBytes) {
            this.variant = variant;
            // Read from the catalog once, when the closure is built; the other digests come from
            // the variant receipt on each call.
            this.nativeIndexSha256 = catalog.indexSha256();
            this.tiles = List.copyOf(tiles);
            this.payloadSha256 = Collections.unmodifiableMap(new LinkedHashMap<>(payloadSha256));
            this.cellsInspected = cellsInspected;
            this.validatedPayloadBytes = validatedPayloadBytes;
        }

        public String buildingId() { return variant.entry().buildingId(); }
        public String multibuildingId() { return variant.entry().multibuildingId(); }
        public String catalogRootSha256() { return variant.catalogRootSha256(); }
        public String nativeAssetRootSha256() { return variant.nativeAssetRootSha256(); }
        public String nativeIndexSha256() { return nativeIndexSha256; }
        public String nativeVariantSha256() { return variant.nativeVariantSha256(); }
        public String resourceListRootSha256() { return variant.resourceListRootSha256(); }
        public int dimX() { return variant.entry().dimX(); }
        public int dimZ() { return variant.entry().dimZ(); }
        public List<NativeTilePayload> tiles() { return tiles; }
        public Map<ResourceLocation, String> payloadSha256() { return payloadSha256; }
        public long cellsInspected() { return cellsInspected; }
        public long validatedPayloadBytes() { return validatedPayloadBytes; }

        /** Exact source-payload validation is not, by itself, runtime build approval. */
        public boolean runtimeEligible() { return false; }
        public boolean requiresRuntimeHelperClassification() { return true; }
    }

    /**
     * Parses a palette document into a frozen map from character to entry, refusing loose or
     * ambiguous forms.
     */
    static Map<Character, NativePaletteEntry> decodeExactPalette(JsonObject document) {
        requireFields(document, Set.of("palette"), Set.of(), "native palette");
        // Sorted by character, so freezing and hashing see a fixed order.
        Map<Character, NativePaletteEntry> result = new TreeMap<>();
        for (JsonElement value : document.getAsJsonArray("palette")) {
            JsonObject item = value.getAsJsonObject();
            requireFields(item, Set.of("char", "block"), Set.of("tag"), "native palette entry");
            String character = requireString(item.get("char"), "native palette character");
            String state = requireString(item.get("block"), "native palette state");
            // The state must be namespace:path with an optional bracketed property list, in
            // lowercase: minecraft:oak_stairs[facing=north] passes; uppercase letters, spaces or
            // braces fail.
            if (character.length() != 1 || state.isBlank() || !state.equals(state.trim())
                    || !state.matches("[a-z0-9_.-]+:[a-z0-9_./-]+(?:\\[[a-z0-9_=,.-]+\\])?")) {
                throw new IllegalArgumentException("Native palette is not an exact deterministic state mapping");
            }
            Optional<String> tag = Optional.empty();
            // A tag must be a JSON object, may not sit on air or structure void, and is stored as
            // canonical text so equal tags compare equal as strings.
            if (item.has("tag")) {
                if (!item.get("tag").isJsonObject()) {
                    throw new IllegalArgumentException("Native block-entity tag is not an exact JSON object");
                }
                if (state.equals("minecraft:air") || state.equals("minecraft:structure_void")) {
                    throw new IllegalArgumentException("Native non-state cell cannot own a block-entity tag");
                }
                tag = Optional.of(canonicalJson(item.get("tag"), 0).toString());
            }
            if (result.putIfAbsent(character.charAt(0), new NativePaletteEntry(state, tag)) != null) {
                throw new IllegalArgumentException("Native palette duplicates a character");
            }
        }
        // The space character must exist and map to minecraft:air, so blank padding in rows reads
        // as unowned.
        if (!result.containsKey(' ') || !result.get(' ').blockState().equals("minecraft:air")) {
            throw new IllegalArgumentException("Native space padding is not mapped to ordinary skipped air");
        }
        return FrozenNativePalette.freeze(result);
    }

    /** Builds one exact source floor over a frozen copy of the given palette. */
    static NativeFloorPayload exactFloor(int floor, ResourceLocation partId, ResourceLocation paletteId,
                                         List<String> rows,
                                         Map<Character, NativePaletteEntry> palette) {
        // All checks and both digests happen in the NativeFloorPayload constructor.
        return new NativeFloorPayload(floor, partId, paletteId, rows, palette);
    }

    /**
     * Immutable palette sorted by character, carrying a digest over its entries; get and
     * containsKey use the sorted map directly instead of AbstractMap's scan over entries.
     */
    private static final class FrozenNativePalette extends AbstractMap<Character, NativePaletteEntry> {
        private final Map<Character, NativePaletteEntry> entries;
        private final String canonicalRootSha256;

        private FrozenNativePalette(Map<Character, NativePaletteEntry> input) {
            // Copied into a sorted map, so iteration order, and with it the digest, depends only
            // on the content.
            entries = Collections.unmodifiableMap(new TreeMap<>(input));
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException impossible) {
                throw new AssertionError(impossible);
            }
            // Same length-prefixed encoding as the floor digest but with its own label, so palette
            // and floor digests start from different input.
            NativeFloorPayload.sourceRootText(digest, "dtc-cities:native-source-palette:v1");
            NativeFloorPayload.sourceRootInt(digest, entries.size());
            entries.forEach((character, entry) -> {
                NativeFloorPayload.sourceRootInt(digest, character);
                NativeFloorPayload.sourceRootText(digest, entry.blockState());
                NativeFloorPayload.sourceRootInt(digest, entry.blockEntityTagJson().isPresent() ? 1 : 0);
                entry.blockEntityTagJson().ifPresent(
                        tag -> NativeFloorPayload.sourceRootText(digest, tag));
            });
            canonicalRootSha256 = HexFormat.of().formatHex(digest.digest());
        }

        /**
         * An already frozen palette is returned as it is, keeping its digest without recomputing
         * it.
         */
        private static FrozenNativePalette freeze(Map<Character, NativePaletteEntry> input) {
            Objects.requireNonNull(input, "native source palette");
            return input instanceof FrozenNativePalette frozen ? frozen : new FrozenNativePalette(input);
        }

        @Override
        public NativePaletteEntry get(Object key) {
            return entries.get(key);
        }

        @Override
        public boolean containsKey(Object key) {
            return entries.containsKey(key);
        }

        @Override
        public int size() {
            return entries.size();
        }

        @Override
        public Set<Entry<Character, NativePaletteEntry>> entrySet() {
            // Returns the unmodifiable view, so the palette cannot be changed through its entries.
            return entries.entrySet();
        }
    }

    /**
     * Copies a tag with object keys sorted at every depth and arrays left in order; nulls anywhere
     * and nesting beyond 64 levels throw. Example: {"b":1,"a":{"d":2,"c":3}} becomes
     * {"a":{"c":3,"d":2},"b":1}.
     */
    private static JsonElement canonicalJson(JsonElement value, int depth) {
        if (depth > 64 || value.isJsonNull()) {
            throw new IllegalArgumentException("Native block-entity tag exceeds supported JSON depth or contains null");
        }
        if (value.isJsonObject()) {
            JsonObject sorted = new JsonObject();
            value.getAsJsonObject().entrySet().stream().sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> sorted.add(entry.getKey(), canonicalJson(entry.getValue(), depth + 1)));
            return sorted;
        }
        if (value.isJsonArray()) {
            JsonArray array = new JsonArray();
            value.getAsJsonArray().forEach(item -> array.add(canonicalJson(item, depth + 1)));
            return array;
        }
        // Primitives are deep-copied unchanged.
        return value.deepCopy();
    }
}
