/*
 * Builds an immutable spatial index of foreign structure starts that generated external points of
 * interest must keep clear of, and answers whether a point, a square route footprint or an
 * anchored local-place envelope comes too close. The create method turns confirmed starts into
 * protected starts. It picks, from a frozen registry, the preplan-capable connector definition
 * with the largest separation, raises that separation to at least 100 blocks, and derives an
 * optional entrance corridor from the best-matching connection profile. The constructor sorts the
 * starts, rejects duplicates, registers each start in every 256-block bucket its
 * separation-expanded rectangle touches, and hashes the result into a fingerprint. Queries look up
 * buckets, then compare squared Euclidean distance to each start's rectangle.
 */
package de.quavero.settlements.runtime.worldgen.v3.poi;

import de.ixvenia.dtccore.api.DtcStructureConnectorDefinition;
import de.ixvenia.dtccore.api.DtcStructureConnectorEntranceSchema;
import de.ixvenia.dtccore.api.DtcStructureConnectorProviderDefinition;
import de.ixvenia.dtccore.api.DtcStructureConnectorProviderRegistry;
import de.quavero.settlements.runtime.worldgen.v3.network.LocalPlaceEnvelope;
import de.quavero.settlements.runtime.worldgen.v3.network.RegionalSettlementPlan;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Immutable foreign placement boundary for generated external POIs.
 *
 * Every protected structure start keeps at least 100 blocks of horizontal edge
 * separation. A declared entrance corridor relaxes that boundary only for its
 * own target, and only when that target is explicitly named by the caller.
 */
public final class ForeignStructureProtectionIndex {

    /**
     * Floor for every start's separation; the ProtectedStart constructor enforces it as well, so
     * no indexed start can use less.
     */
    public static final int MINIMUM_FOREIGN_SEPARATION_BLOCKS = 100;

    /**
     * Side length of the square grid cells. Because each start is registered in every cell its
     * expanded rectangle overlaps, a point query needs to read only the one cell containing the
     * point.
     */
    private static final int BUCKET_SIZE_BLOCKS = 256;
    /**
     * Placeholder ids used when no registry definition matches a start; ProtectedStart requires
     * non-blank provider and definition ids.
     */
    private static final String UNCLAIMED_PROVIDER = "b7_settlements:unclaimed";
    private static final String UNCLAIMED_DEFINITION = "b7_settlements:unclaimed_structure";
    /**
     * Shared instance that of returns for null or empty input, and that empty returns.
     */
    private static final ForeignStructureProtectionIndex EMPTY =
            new ForeignStructureProtectionIndex(List.of());

    /**
     * Sorted by target key, so the fingerprint and iteration order depend only on the set of
     * starts, not on the order the caller supplied them in.
     */
    private final List<ProtectedStart> starts;
    /**
     * Keyed by the packed bucket coordinates from key; each value list is immutable and may hold
     * the same start under several keys.
     */
    private final Map<Long, List<ProtectedStart>> buckets;
    /**
     * Hex SHA-256 digest over the sorted starts, computed once at construction.
     */
    private final String fingerprint;

    private ForeignStructureProtectionIndex(List<ProtectedStart> protectedStarts) {
        // A null list is treated as empty; the copy lets the sort run without touching the
        // caller's list.
        var sortedStarts =
                new ArrayList<>(protectedStarts == null ? List.<ProtectedStart>of() : protectedStarts);
        sortedStarts.sort(Comparator.comparing(ProtectedStart::targetKey));
        var targetKeys = new HashSet<String>();
        for (var start : sortedStarts) {
            Objects.requireNonNull(start, "foreign protected start");
            // Target keys must be unique, because the multi-bucket candidate lookup deduplicates
            // by target key and would otherwise drop one of two starts sharing a key.
            if (!targetKeys.add(start.targetKey())) {
                throw new IllegalArgumentException("duplicate foreign protected target " + start.targetKey());
            }
        }
        starts = List.copyOf(sortedStarts);
        var bucketLists = new HashMap<Long, ArrayList<ProtectedStart>>();
        for (var start : starts) {
            // Strict less-than in the distance checks means the farthest blocked point lies
            // separation minus one blocks outside the rectangle. Example: x bounds 0..10 with
            // separation 100 expand to -99..109, which covers buckets -1..0 on that axis.
            var expanded = start.bounds().expandedBy(start.minimumSeparationBlocks() - 1);
            int minBucketX = Math.floorDiv(expanded.minX(), BUCKET_SIZE_BLOCKS);
            int maxBucketX = Math.floorDiv(expanded.maxX(), BUCKET_SIZE_BLOCKS);
            int minBucketZ = Math.floorDiv(expanded.minZ(), BUCKET_SIZE_BLOCKS);
            int maxBucketZ = Math.floorDiv(expanded.maxZ(), BUCKET_SIZE_BLOCKS);
            for (int bucketX = minBucketX; bucketX <= maxBucketX; bucketX++) {
                for (int bucketZ = minBucketZ; bucketZ <= maxBucketZ; bucketZ++) {
                    bucketLists.computeIfAbsent(key(bucketX, bucketZ), ignored -> new ArrayList<>())
                            .add(start);
                }
            }
        }
        // Freezes every bucket list and the map itself, so the index cannot change after
        // construction.
        var copiedBuckets = new HashMap<Long, List<ProtectedStart>>();
        bucketLists.forEach((bucketKey, bucket) -> copiedBuckets.put(bucketKey, List.copyOf(bucket)));
        buckets = Map.copyOf(copiedBuckets);
        fingerprint = fingerprint(starts);
    }

    public static ForeignStructureProtectionIndex empty() {
        return EMPTY;
    }

    public static ForeignStructureProtectionIndex of(List<ProtectedStart> protectedStarts) {
        return protectedStarts == null || protectedStarts.isEmpty()
                ? EMPTY
                : new ForeignStructureProtectionIndex(protectedStarts);
    }

    public static ForeignStructureProtectionIndex create(List<ExternalPoiConnectionPlanner.ConfirmedStructureStart> confirmedStarts,
                                                         List<ExternalPoiConnectionProfile> profiles,
                                                         DtcStructureConnectorProviderRegistry registry) {
        // Null start or profile lists are treated as empty. The registry, however, is required and
        // must report that it is frozen.
        var confirmed = confirmedStarts == null ? List.<ExternalPoiConnectionPlanner.ConfirmedStructureStart>of() : List.copyOf(confirmedStarts);
        var settings = profiles == null ? List.<ExternalPoiConnectionProfile>of() : List.copyOf(profiles);
        Objects.requireNonNull(registry, "frozen connector provider registry");
        if (!registry.isFrozen()) {
            throw new IllegalArgumentException("foreign protection requires a frozen registry");
        }
        // Every provider and definition pair is flattened and sorted by provider id, then
        // definition id, once before the loop, so each start filters the same ordered list.
        var allDefinitions = registry.providerDefinitions().stream()
                .flatMap(provider -> provider.connectorDefinitions().stream()
                        .map(definition -> new ProviderMatch(provider, definition)))
                .sorted(Comparator
                        .comparing((ProviderMatch match) -> match.provider().providerId())
                        .thenComparing(match -> match.definition().definitionId()))
                .toList();
        var protectedStarts = new ArrayList<ProtectedStart>(confirmed.size());
        for (var start : confirmed) {
            Objects.requireNonNull(start, "confirmed foreign structure start");
            // A single start without the confirmed-generated flag aborts the whole build, not just
            // that entry.
            if (!start.confirmedGeneratedStart()) {
                throw new IllegalArgumentException(
                        "foreign protection accepts only generated CONFIRMED_PREPLAN starts: "
                                + start.targetKey());
            }
            // A definition applies only if its placement phase is preplan-capable and it matches
            // this start's structure id.
            var definitions = allDefinitions.stream()
                    .filter(match -> match.definition().placementPhase().preplanCapable())
                    .filter(match -> match.definition().matchesStructureId(start.structureId()))
                    .toList();
            // max picks the pair with the largest separation; ties go to the greater provider id,
            // then the greater definition id. The result is null when no definition applies.
            var provider = definitions.stream()
                    .max(Comparator
                            .comparingInt((ProviderMatch match) ->
                                    match.definition().minimumSeparationBlocks())
                            .thenComparing(match -> match.provider().providerId())
                            .thenComparing(match -> match.definition().definitionId()))
                    .orElse(null);
            // Example: matching separations of 64 and 150 give 150; only 64 gives 100; no match
            // gives 100.
            int required = Math.max(MINIMUM_FOREIGN_SEPARATION_BLOCKS, definitions.stream()
                    .mapToInt(match -> match.definition().minimumSeparationBlocks())
                    .max()
                    .orElse(0));
            // The corridor reaches forward by the same required separation, so it spans the whole
            // protected zone on its side.
            var corridor = entranceCorridor(start, settings, provider, required);
            var bounds = start.rotatedBounds();
            protectedStarts.add(new ProtectedStart(start.targetKey(), start.structureId(),
                    provider == null ? UNCLAIMED_PROVIDER : provider.provider().providerId(),
                    provider == null ? UNCLAIMED_DEFINITION : provider.definition().definitionId(),
                    new Bounds(bounds.minX(), bounds.minZ(), bounds.maxX(), bounds.maxZ()), required,
                    corridor));
        }
        // Returns the shared empty instance when no confirmed start was supplied.
        return of(protectedStarts);
    }

    public List<ProtectedStart> starts() {
        return starts;
    }

    public String fingerprint() {
        return fingerprint;
    }

    public boolean isEmpty() {
        return starts.isEmpty();
    }

    public boolean blocksPoint(int x, int z) {
        return blocksPoint(x, z, Optional.empty());
    }

    /**
     * A null exclusion is treated as empty. Example: a start with x and z bounds 0..10 and
     * separation 100, queried at (60, 5), gives dx 50 and dz 0, and 2500 is below 10000, so the
     * point is too close. It is still allowed only if that start is the excluded target and its
     * corridor contains the point. Otherwise it is blocked.
     */
    public boolean blocksPoint(int x, int z, Optional<String> excludedTargetKey) {
        if (starts.isEmpty()) {
            return false;
        }
        var excludedTarget = excludedTargetKey == null ? Optional.<String>empty() : excludedTargetKey;
        for (var start : candidates(x, z)) {
            if (!closerThanMinimum(x, z, start)) {
                continue;
            }
            // The exclusion relaxes only the named target, and only inside its corridor. A point
            // near the excluded target but outside its corridor is still blocked, and other starts
            // are never relaxed.
            boolean controlled = excludedTarget.isPresent()
                    && excludedTarget.orElseThrow().equals(start.targetKey())
                    && start.entranceCorridor()
                    .map(corridor -> corridor.bounds().contains(x, z))
                    .orElse(false);
            if (!controlled) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests every block of the (2r+1) by (2r+1) square with the same exclusion; radius 2 means 25
     * points. The method stops at the first blocked point. Radius is capped at 16, which limits
     * the square to 1089 points.
     */
    public boolean blocksFootprint(int x, int z, int radius, Optional<String> excludedTargetKey) {
        if (radius < 0 || radius > 16) {
            throw new IllegalArgumentException("foreign route footprint radius must be 0..16");
        }
        if (starts.isEmpty()) {
            return false;
        }
        for (int candidateX = x - radius; candidateX <= x + radius; candidateX++) {
            for (int candidateZ = z - radius; candidateZ <= z + radius; candidateZ++) {
                if (blocksPoint(candidateX, candidateZ, excludedTargetKey)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean blocksEnvelope(LocalPlaceEnvelope envelope,
                                  RegionalSettlementPlan.Point anchor) {
        Objects.requireNonNull(envelope, "foreign-protected local-place envelope");
        Objects.requireNonNull(anchor, "foreign-protected local-place anchor");
        var localBounds = envelope.bounds();
        // Translates the envelope's local rectangle by the anchor with exact arithmetic. This runs
        // before the emptiness check, so an overflowing translation throws even when the index is
        // empty.
        var bounds = new Bounds(
                Math.addExact(localBounds.minX(), anchor.x()),
                Math.addExact(localBounds.minZ(), anchor.z()),
                Math.addExact(localBounds.maxX(), anchor.x()),
                Math.addExact(localBounds.maxZ(), anchor.z()));
        if (starts.isEmpty()) {
            return false;
        }
        // Unlike the point queries, this check applies no target exclusion and no corridor: any
        // row closer than the separation blocks the envelope.
        for (var start : candidates(bounds)) {
            long separation = start.minimumSeparationBlocks();
            var threshold = Math.multiplyExact(separation, separation);
            for (var span : envelope.rowSpans()) {
                long spanZ = Math.addExact((long) anchor.z(), span.z());
                // Measures the gap between the row's translated x interval and the start's x
                // range. Example: a row spanning x 120..140 at z 5, against a start with bounds
                // 0..10 on both axes, gives dx 110 and dz 0; 12100 is not below 10000, so it is
                // not blocked.
                long dx = intervalDistance(
                        Math.addExact((long) anchor.x(), span.minX()),
                        Math.addExact((long) anchor.x(), span.maxX()),
                        start.bounds().minX(), start.bounds().maxX());
                long dz = axisDistance(spanZ, start.bounds().minZ(), start.bounds().maxZ());
                if (squaredDistance(dx, dz) < threshold) {
                    return true;
                }
            }
        }
        return false;
    }

    private List<ProtectedStart> candidates(int x, int z) {
        // One bucket is enough, because construction registered each start in every bucket within
        // its expanded reach.
        return buckets.getOrDefault(
                key(Math.floorDiv(x, BUCKET_SIZE_BLOCKS), Math.floorDiv(z, BUCKET_SIZE_BLOCKS)),
                List.of());
    }

    /**
     * A start can sit in several of the envelope's buckets; deduplicating by target key and
     * sorting keeps each start checked once, in a stable order.
     */
    private List<ProtectedStart> candidates(Bounds bounds) {
        int minBucketX = Math.floorDiv(bounds.minX(), BUCKET_SIZE_BLOCKS);
        int maxBucketX = Math.floorDiv(bounds.maxX(), BUCKET_SIZE_BLOCKS);
        int minBucketZ = Math.floorDiv(bounds.minZ(), BUCKET_SIZE_BLOCKS);
        int maxBucketZ = Math.floorDiv(bounds.maxZ(), BUCKET_SIZE_BLOCKS);
        var seenTargets = new HashSet<String>();
        var found = new ArrayList<ProtectedStart>();
        for (int bucketX = minBucketX; bucketX <= maxBucketX; bucketX++) {
            for (int bucketZ = minBucketZ; bucketZ <= maxBucketZ; bucketZ++) {
                for (var candidate : buckets.getOrDefault(key(bucketX, bucketZ), List.of())) {
                    if (seenTargets.add(candidate.targetKey())) {
                        found.add(candidate);
                    }
                }
            }
        }
        found.sort(Comparator.comparing(ProtectedStart::targetKey));
        return found;
    }

    /**
     * A point exactly the separation away is allowed. The squares are taken in long, so large
     * coordinates do not wrap.
     */
    private static boolean closerThanMinimum(int x, int z, ProtectedStart start) {
        long dx = axisDistance(x, start.bounds().minX(), start.bounds().maxX());
        long dz = axisDistance(z, start.bounds().minZ(), start.bounds().maxZ());
        long minimum = start.minimumSeparationBlocks();
        return squaredDistance(dx, dz) < minimum * minimum;
    }

    private static Optional<EntranceCorridor> entranceCorridor(
            ExternalPoiConnectionPlanner.ConfirmedStructureStart start,
            List<ExternalPoiConnectionProfile> profiles,
            ProviderMatch provider,
            int minimumSeparation) {
        var profile = matchingProfile(start, profiles).orElse(null);
        // A corridor exists only when a provider matched, its entrance schema resolution is not
        // NONE, a profile matched by structure id rather than by tag, and that profile declares an
        // entrance.
        if (provider == null || provider.definition().entranceSchema().resolution()
                == DtcStructureConnectorEntranceSchema.Resolution.NONE
                || profile == null
                || profile.structureTag()
                || profile.entrance().isEmpty()) {
            return Optional.empty();
        }
        // The profile's entrance offset is rotated by the start's quarter turns, then added to the
        // origin with exact arithmetic.
        var entrance = profile.entrance().orElseThrow().rotate(start.rotationQuarterTurns());
        int x = Math.addExact(start.origin().x(), entrance.x());
        int z = Math.addExact(start.origin().z(), entrance.z());
        var point = boundaryPoint(
                new ExternalPoiConnectionPlan.Point(x, z),
                start.rotatedBounds(),
                entrance.outward());
        return Optional.of(corridor(
                start.targetKey(),
                point.x(),
                point.z(),
                entrance.outward(),
                Math.max(1, profile.roadWidthBlocks()),
                minimumSeparation));
    }

    private static EntranceCorridor corridor(String targetKey,
                                             int x,
                                             int z,
                                             ExternalPoiConnectionProfile.Direction outward,
                                             int roadWidthBlocks,
                                             int forwardReachBlocks) {
        // Half width is at least 1: width 5 gives 2, and widths 1 and 0 give 1. Padding is applied
        // only across the outward direction. Example: a direction with step x 0 and step z 1,
        // entrance (10, 0), reach 100 and width 5 gives x 8..12 and z 0..100.
        int half = Math.max(1, roadWidthBlocks / 2);
        int forwardX = Math.addExact(x, Math.multiplyExact(outward.stepX(), forwardReachBlocks));
        int forwardZ = Math.addExact(z, Math.multiplyExact(outward.stepZ(), forwardReachBlocks));
        int horizontalPadding = outward.stepX() == 0 ? half : 0;
        int verticalPadding = outward.stepZ() == 0 ? half : 0;
        return new EntranceCorridor(targetKey, new RegionalSettlementPlan.Point(x, z), outward,
                new Bounds(
                        Math.min(x, forwardX) - horizontalPadding,
                        Math.min(z, forwardZ) - verticalPadding,
                        Math.max(x, forwardX) + horizontalPadding,
                        Math.max(z, forwardZ) + verticalPadding));
    }

    private static ExternalPoiConnectionPlan.Point boundaryPoint(
            ExternalPoiConnectionPlan.Point entrance,
            ExternalPoiConnectionPlan.Bounds bounds,
            ExternalPoiConnectionProfile.Direction direction) {
        // Clamp the entrance to the rotated footprint and move it onto the side
        // facing the outward direction.
        int x = Math.max(bounds.minX(), Math.min(bounds.maxX(), entrance.x()));
        int z = Math.max(bounds.minZ(), Math.min(bounds.maxZ(), entrance.z()));
        // Example: bounds x 0..20 and z 0..30 with entrance (25, 12) clamp to (20, 12). EAST keeps
        // (20, 12); NORTH gives (20, 0).
        return switch (direction) {
            case NORTH -> new ExternalPoiConnectionPlan.Point(x, bounds.minZ());
            case EAST -> new ExternalPoiConnectionPlan.Point(bounds.maxX(), z);
            case SOUTH -> new ExternalPoiConnectionPlan.Point(x, bounds.maxZ());
            case WEST -> new ExternalPoiConnectionPlan.Point(bounds.minX(), z);
        };
    }

    private static Optional<ExternalPoiConnectionProfile> matchingProfile(
            ExternalPoiConnectionPlanner.ConfirmedStructureStart start,
            List<ExternalPoiConnectionProfile> profiles) {
        // A tag profile matches when the start carries its selector as a tag; any other profile
        // needs an exact structure id. The highest priority wins. Because reversed applies before
        // thenComparing, ties go to the lexicographically smallest selector.
        return profiles.stream()
                .filter(profile -> profile.structureTag()
                        ? start.structureTags().contains(profile.selector())
                        : start.structureId().equals(profile.selector()))
                .sorted(Comparator
                        .comparingInt(ExternalPoiConnectionProfile::priority)
                        .reversed()
                        .thenComparing(ExternalPoiConnectionProfile::selector))
                .findFirst();
    }

    private static String fingerprint(List<ProtectedStart> protectedStarts) {
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            // The start count comes first, strings are length-prefixed, and a 1 or 0 flag precedes
            // the optional corridor fields, so different field contents cannot produce the same
            // byte stream.
            update(digest, protectedStarts.size());
            for (var start : protectedStarts) {
                update(digest, start.targetKey());
                update(digest, start.structureId());
                update(digest, start.providerId());
                update(digest, start.definitionId());
                update(digest, start.bounds().minX());
                update(digest, start.bounds().minZ());
                update(digest, start.bounds().maxX());
                update(digest, start.bounds().maxZ());
                update(digest, start.minimumSeparationBlocks());
                if (start.entranceCorridor().isPresent()) {
                    var corridor = start.entranceCorridor().orElseThrow();
                    update(digest, 1);
                    update(digest, corridor.entrance().x());
                    update(digest, corridor.entrance().z());
                    update(digest, corridor.outward().name());
                    update(digest, corridor.bounds().minX());
                    update(digest, corridor.bounds().minZ());
                    update(digest, corridor.bounds().maxX());
                    update(digest, corridor.bounds().maxZ());
                } else {
                    update(digest, 0);
                }
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    private static void update(MessageDigest digest, String value) {
        // The prefix is the UTF-8 byte length, not the character count.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        update(digest, bytes.length);
        digest.update(bytes);
    }

    private static void update(MessageDigest digest, int value) {
        // Writes the int as four big-endian bytes, so every number contributes a fixed width.
        digest.update((byte) (value >>> 24));
        digest.update((byte) (value >>> 16));
        digest.update((byte) (value >>> 8));
        digest.update((byte) value);
    }

    private static long key(int bucketX, int bucketZ) {
        // X fills the high 32 bits and Z the low 32. Masking Z stops a negative value from
        // sign-extending into the X half: (0, -1) packs to 0x00000000FFFFFFFF, while (-1, -1)
        // packs to all ones.
        return (((long) bucketX) << 32) ^ (bucketZ & 0xFFFF_FFFFL);
    }

    /**
     * Gap between two inclusive intervals, or 0 when they overlap or touch. Example: [120, 140]
     * against [0, 10] gives 110.
     */
    private static long intervalDistance(long minA, long maxA, long minB, long maxB) {
        if (maxA < minB) {
            return minB - maxA;
        }
        if (maxB < minA) {
            return minA - maxB;
        }
        return 0L;
    }

    /**
     * Distance from a value to the nearest end of an inclusive range, or 0 inside it. Example: 60
     * against [0, 10] gives 50.
     */
    private static long axisDistance(long value, long minimum, long maximum) {
        if (value < minimum) {
            return minimum - value;
        }
        return value > maximum ? value - maximum : 0L;
    }

    private static long squaredDistance(long dx, long dz) {
        // Exact arithmetic throws ArithmeticException instead of wrapping into a small value that
        // would wrongly signal closeness.
        return Math.addExact(Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz));
    }

    /** Horizontal block rectangle; containment is inclusive on all edges. */
    public record Bounds(int minX, int minZ, int maxX, int maxZ) {
        public Bounds {
            // A single-block rectangle with min equal to max on both axes is valid.
            if (minX > maxX || minZ > maxZ) {
                throw new IllegalArgumentException("invalid foreign protection bounds");
            }
        }

        public boolean contains(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }

        private Bounds expandedBy(int margin) {
            // Construction calls this with separation minus one, which is at least 99, because
            // ProtectedStart enforces the 100-block floor.
            if (margin < 0) {
                throw new IllegalArgumentException("negative protection expansion");
            }
            return new Bounds(
                    Math.subtractExact(minX, margin),
                    Math.subtractExact(minZ, margin),
                    Math.addExact(maxX, margin),
                    Math.addExact(maxZ, margin));
        }
    }

    /**
     * Road-facing traversal rectangle for one declared external entrance. It
     * extends outward from the entrance by the target's minimum separation;
     * targets without an entrance have no corridor.
     */
    public record EntranceCorridor(String targetKey,
                                   RegionalSettlementPlan.Point entrance,
                                   ExternalPoiConnectionProfile.Direction outward,
                                   Bounds bounds) {

        /**
         * A corridor must contain its own entrance; the corridor builder spans from the entrance
         * to the forward point, so the entrance lies inside.
         */
        public EntranceCorridor {
            if (targetKey == null || targetKey.isBlank()) {
                throw new IllegalArgumentException("entrance corridor target key is required");
            }
            Objects.requireNonNull(entrance, "foreign entrance corridor point");
            Objects.requireNonNull(outward, "foreign entrance corridor outward direction");
            Objects.requireNonNull(bounds, "foreign entrance corridor bounds");
            if (!bounds.contains(entrance.x(), entrance.z())) {
                throw new IllegalArgumentException("foreign entrance lies outside its corridor");
            }
        }
    }

    public record ProtectedStart(String targetKey,
                                 String structureId,
                                 String providerId,
                                 String definitionId,
                                 Bounds bounds,
                                 int minimumSeparationBlocks,
                                 Optional<EntranceCorridor> entranceCorridor) {

        public ProtectedStart {
            if (targetKey == null || targetKey.isBlank() || structureId == null
                    || structureId.isBlank() || providerId == null || providerId.isBlank()
                    || definitionId == null || definitionId.isBlank()) {
                throw new IllegalArgumentException("foreign protected identity is required");
            }
            Objects.requireNonNull(bounds, "foreign protected rotated bounds");
            if (minimumSeparationBlocks < MINIMUM_FOREIGN_SEPARATION_BLOCKS) {
                throw new IllegalArgumentException(
                        "foreign protected separation must be at least "
                                + MINIMUM_FOREIGN_SEPARATION_BLOCKS + " blocks");
            }
            // A null corridor is normalized to empty, so callers can call isPresent and map
            // without a null check.
            entranceCorridor = entranceCorridor == null
                    ? Optional.empty()
                    : entranceCorridor;
            // A corridor is accepted only for the start whose target key it carries.
            if (entranceCorridor.isPresent()
                    && !entranceCorridor.orElseThrow().targetKey().equals(targetKey)) {
                throw new IllegalArgumentException("foreign corridor belongs to another target");
            }
        }
    }

    /**
     * Pairs a provider with one of its definitions, so candidates can be sorted and selected by
     * fields of both.
     */
    private record ProviderMatch(DtcStructureConnectorProviderDefinition provider,
                                 DtcStructureConnectorDefinition definition) {
    }
}
