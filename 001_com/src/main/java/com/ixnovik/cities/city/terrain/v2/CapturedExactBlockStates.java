/*
 * Holds a block-state and fluid-state pair for every cell covered by an exact terrain facts patch,
 * keyed by column and bound to that patch's descriptor, read-closure root and facts root. Each
 * column stores a local palette plus one index per covered cell, laid out interval by interval in
 * ascending coverage order; query turns a coordinate into that offset. The constructor checks that
 * the columns match the coverage exactly and builds a sorted global palette from the states
 * actually used. It then either computes a SHA-256 root over all content or accepts a structural
 * root supplied by combine or project. project records the root it came from so that
 * requireVerifiedProjectionOf can later confirm the relationship.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Canonical concrete block-state evidence bound to an exact terrain snapshot.
 * Each column keeps a local palette of state pairs; the retained palette is the
 * sorted union of all states in use.
 */
public final class CapturedExactBlockStates {
    /**
     * SCHEMA is the first value hashed by calculateRoot, so changing it changes every calculated
     * root.
     */
    public static final String SCHEMA = "dtc-cities:captured-exact-block-states:v1";
    /**
     * Caps each column's local palette and also the union palette across all columns.
     */
    public static final int MAX_PALETTE_ENTRIES = 65536;
    /**
     * Upper bound on the length of each state string, checked in canonicalState.
     */
    public static final int MAX_STATE_CHARACTERS = 2048;

    private final ExactTerrainSourceDescriptor descriptor;
    private final ExactTerrainPatch.Coverage coverage;
    private final String closureRoot;
    private final String factsRoot;
    /**
     * Either calculated from the full content or supplied as a partitioned or projection root;
     * requireVerifiedProjectionOf treats equal roots as the same evidence.
     */
    private final String root;
    /**
     * Null unless this instance came from project; it then names the first non-projected ancestor,
     * because project passes an existing origin along instead of its own root.
     */
    private final String projectionOriginRootSha256;
    /**
     * Sorted union of the states that some column index actually references; palette entries that
     * no index references are left out.
     */
    private final List<StatePair> palette;
    /**
     * Backed by a TreeMap, so iteration follows ColumnPosition ordering, which calculateRoot
     * depends on for a stable hash.
     */
    private final Map<ExactTerrainPatch.ColumnPosition, ColumnData> columns;

    /**
     * Entry point for freshly captured columns: a null root makes the constructor calculate one,
     * and a null origin marks the evidence as not projected.
     */
    CapturedExactBlockStates(ExactTerrainPatch facts,
                             Map<ExactTerrainPatch.ColumnPosition, ColumnData> columns) {
        this(facts, columns, null, null);
    }

    private CapturedExactBlockStates(ExactTerrainPatch facts,
                                     Map<ExactTerrainPatch.ColumnPosition, ColumnData> columns,
                                     String root,
                                     String projectionOriginRootSha256) {
        facts = Objects.requireNonNull(facts, "exact facts patch");
        columns = Objects.requireNonNull(columns, "captured state columns");
        this.descriptor = facts.sourceDescriptor();
        this.coverage = facts.coverage();
        this.closureRoot = facts.readClosureRootSha256();
        this.factsRoot = facts.rootSha256();
        // The origin root is checked as 64 lowercase hex characters only when it is present.
        this.projectionOriginRootSha256 = projectionOriginRootSha256 == null
                ? null
                : requireRoot(projectionOriginRootSha256, "captured state projection origin");
        require(coverage.cellCount() <= ExactTerrainReadClosure.MAX_PARTITIONED_CELLS,
                "State snapshot exceeds the exact cell budget");
        // The size check and the key-set equality together require exactly one column per covered
        // position, with no extras.
        require(columns.size() == coverage.columnCount()
                        && columns.keySet().equals(coverage.intervalsByColumn().keySet()),
                "State columns differ from exact facts coverage");

        Set<StatePair> used = new HashSet<>();
        // Copying into a TreeMap fixes the iteration order, and putIfAbsent rejects a second entry
        // that the TreeMap ordering places at an occupied position, as well as null keys or
        // values.
        TreeMap<ExactTerrainPatch.ColumnPosition, ColumnData> ordered = new TreeMap<>();
        for (Map.Entry<ExactTerrainPatch.ColumnPosition, ColumnData> entry : columns.entrySet()) {
            require(ordered.putIfAbsent(
                            Objects.requireNonNull(entry.getKey(), "captured state position"),
                            Objects.requireNonNull(entry.getValue(), "captured state column")) == null,
                    "Duplicate captured state column");
        }
        for (Map.Entry<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.YInterval>> entry
                : coverage.intervalsByColumn().entrySet()) {
            ColumnData column = Objects.requireNonNull(
                    ordered.get(entry.getKey()), "captured state column");
            // The column must hold one index per covered cell; for example, intervals [0,4) and
            // [10,12) require exactly 6 indices.
            long expected = entry.getValue().stream().mapToLong(ExactTerrainPatch.YInterval::cellCount).sum();
            require(column.indices.length == expected, "State column length differs from exact coverage");
            used.addAll(column.usedStates);
            // Checked after each column, so an oversized union fails without scanning the
            // remaining columns.
            require(used.size() <= MAX_PALETTE_ENTRIES, "Captured state palette budget exceeded");
        }
        // The TreeSet sorts by StatePair.compareTo, so palette order does not depend on the order
        // in which states were captured.
        this.palette = List.copyOf(new TreeSet<>(used));
        this.columns = Collections.unmodifiableMap(ordered);
        // The root is computed last because calculateRoot reads palette and columns, which must
        // already be assigned.
        this.root = root == null
                ? calculateRoot() : requireRoot(root, "structural captured state");
    }

    /** Resolves exact state evidence; absent coordinates are deliberately not inferred. */
    public Optional<StatePair> query(int x, int y, int z) {
        if (!coverage.contains(x, y, z)) {
            return Optional.empty();
        }
        // prior counts the cells in lower intervals of this column; with intervals [0,4) and
        // [10,12), y = 11 gives prior 4 and index 4 + (11 - 10) = 5.
        int prior = 0;
        for (ExactTerrainPatch.YInterval interval : coverage.intervalsAt(x, z)) {
            if (interval.contains(y)) {
                int index = Math.addExact(prior, Math.subtractExact(y, interval.minimumY()));
                return Optional.of(columns.get(new ExactTerrainPatch.ColumnPosition(x, z)).stateAt(index));
            }
            prior = Math.addExact(prior, Math.toIntExact(interval.cellCount()));
        }
        // Reached only if coverage.contains accepts a point that no interval from intervalsAt
        // contains.
        throw new IllegalStateException("Captured state coverage/index mismatch");
    }

    /**
     * Throws IllegalArgumentException unless the descriptor, closure root, coverage and facts root
     * all equal the expected values; CapturedExactTerrainSource calls it when pairing states with
     * a snapshot.
     */
    public void requireBinding(ExactTerrainSourceDescriptor expectedDescriptor,
                               String expectedClosureRoot,
                               ExactTerrainPatch.Coverage expectedCoverage,
                               String expectedFactsRoot) {
        require(descriptor.equals(expectedDescriptor)
                        && closureRoot.equals(expectedClosureRoot)
                        && coverage.equals(expectedCoverage)
                        && factsRoot.equals(expectedFactsRoot),
                "Concrete state snapshot differs from the bound terrain facts/source");
    }

    public ExactTerrainSourceDescriptor descriptor() { return descriptor; }
    public String sourceDescriptorRootSha256() { return descriptor.canonicalRootSha256(); }
    public String readClosureRootSha256() { return closureRoot; }
    public String factsRootSha256() { return factsRoot; }
    public ExactTerrainPatch.Coverage coverage() { return coverage; }
    public long cellCount() { return coverage.cellCount(); }
    public int paletteSize() { return palette.size(); }
    public List<StatePair> palette() { return palette; }
    public String rootSha256() { return root; }
    public boolean runtimeEligible() { return false; }
    public boolean authorizesMaterialization() { return false; }

    /** Confirms that this narrower evidence preserves the exact verified source. */
    public void requireVerifiedProjectionOf(CapturedExactBlockStates original) {
        original = Objects.requireNonNull(original, "original captured state evidence");
        // The same instance or an equal root is accepted at once, without the subset and palette
        // checks.
        if (this == original || root.equals(original.root)) {
            return;
        }
        // Only evidence whose recorded origin is exactly the original's root passes; because
        // project propagates the first origin, a projection of a projection still names the
        // earliest ancestor.
        require(projectionOriginRootSha256 != null
                        && projectionOriginRootSha256.equals(original.root)
                        && descriptor.equals(original.descriptor)
                        && coverage.cellCount() <= original.coverage.cellCount(),
                "Captured states are not a verified projection of the original evidence");
        // Checks interval containment per column; a smaller cell count alone does not prove the
        // coverage is nested.
        requireSubset(coverage, original.coverage);
        require(original.palette.containsAll(palette),
                "Projected captured palette exceeds the original evidence");
    }

    /**
     * Merges partition evidence into one set of evidence bound to the combined facts; partitions
     * must share the source descriptor, must not overlap, and together must cover exactly the
     * combined columns.
     */
    static CapturedExactBlockStates combine(ExactTerrainPatch combinedFacts,
                                            List<CapturedExactBlockStates> partitions) {
        combinedFacts = Objects.requireNonNull(combinedFacts, "combined exact terrain facts");
        partitions = Objects.requireNonNull(partitions, "captured state partitions");
        // Between 1 and 16 partitions are allowed.
        require(!partitions.isEmpty() && partitions.size() <= 16,
                "Captured state partition count is outside budget");
        TreeMap<ExactTerrainPatch.ColumnPosition, ColumnData> columns = new TreeMap<>();
        for (CapturedExactBlockStates partition : partitions) {
            partition = Objects.requireNonNull(partition, "captured state partition");
            require(partition.descriptor.equals(combinedFacts.sourceDescriptor()),
                    "Captured state partition source differs");
            for (Map.Entry<ExactTerrainPatch.ColumnPosition, ColumnData> entry
                    : partition.columns.entrySet()) {
                require(columns.putIfAbsent(entry.getKey(), entry.getValue()) == null,
                        "Captured state partitions overlap");
            }
        }
        require(columns.keySet().equals(combinedFacts.coverage().intervalsByColumn().keySet()),
                "Captured state partitions do not cover the combined facts");
        // A single partition is returned unchanged, keeping its own root, instead of being rebuilt
        // under a partitioned root.
        if (partitions.size() == 1) {
            return partitions.getFirst();
        }
        // The root here is derived from partition roots rather than rehashed from content, and the
        // result has no projection origin.
        return new CapturedExactBlockStates(
                combinedFacts, columns, partitionedRoot(combinedFacts, partitions), null);
    }

    /**
     * Narrows this evidence to the columns and intervals of sourceFacts; each position must
     * already have a captured column, and each requested cell must lie inside this coverage.
     */
    CapturedExactBlockStates project(ExactTerrainPatch sourceFacts) {
        sourceFacts = Objects.requireNonNull(sourceFacts, "projected exact terrain facts");
        require(descriptor.equals(sourceFacts.sourceDescriptor()),
                "Projected state source descriptor differs");
        TreeMap<ExactTerrainPatch.ColumnPosition, ColumnData> projected = new TreeMap<>();
        for (Map.Entry<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.YInterval>> entry
                : sourceFacts.coverage().intervalsByColumn().entrySet()) {
            ExactTerrainPatch.ColumnPosition position = entry.getKey();
            ColumnData existing = Objects.requireNonNull(
                    columns.get(position), "projected captured state column");
            // A column whose intervals are unchanged reuses its existing ColumnData as is.
            if (coverage.intervalsAt(position.x(), position.z()).equals(entry.getValue())) {
                projected.put(position, existing);
                continue;
            }
            int length = Math.toIntExact(entry.getValue().stream()
                    .mapToLong(ExactTerrainPatch.YInterval::cellCount).sum());
            // The local palette is rebuilt in first-seen order; for example, states A, B, A give
            // palette [A, B] and indices [0, 1, 0].
            List<StatePair> localPalette = new ArrayList<>();
            Map<StatePair, Integer> localIndices = new HashMap<>();
            int[] indices = new int[length];
            int cursor = 0;
            for (ExactTerrainPatch.YInterval interval : entry.getValue()) {
                for (int y = interval.minimumY(); y < interval.maximumYExclusive(); y++) {
                    // Reads through query, so a requested y outside this coverage raises
                    // IllegalArgumentException here.
                    StatePair state = query(position.x(), y, position.z())
                            .orElseThrow(() -> new IllegalArgumentException(
                                    "Projected states exceed captured coverage"));
                    Integer index = localIndices.get(state);
                    if (index == null) {
                        index = localPalette.size();
                        localPalette.add(state);
                        localIndices.put(state, index);
                    }
                    indices[cursor++] = index;
                }
            }
            projected.put(position, new ColumnData(localPalette, indices));
        }
        // Keeps the earliest origin when this evidence is already a projection.
        String originRoot = projectionOriginRootSha256 == null ? root : projectionOriginRootSha256;
        // For structurally rooted facts the root is derived from this root and the new facts;
        // otherwise null makes the constructor calculate it from content.
        String projectedRoot = sourceFacts.structurallyRooted()
                ? projectionRoot(root, sourceFacts) : null;
        return new CapturedExactBlockStates(sourceFacts, projected, projectedRoot, originRoot);
    }

    /**
     * A block state and a fluid state, each validated as canonical text on construction and
     * ordered by block state, then fluid state.
     */
    public record StatePair(String blockState, String fluidState)
            implements Comparable<StatePair> {
        public StatePair {
            canonicalState(blockState);
            canonicalState(fluidState);
        }

        @Override
        public int compareTo(StatePair other) {
            int result = blockState.compareTo(other.blockState);
            return result == 0 ? fluidState.compareTo(other.fluidState) : result;
        }
    }

    /**
     * One column's states as a local palette plus one index per covered cell, at most 8388608
     * cells; the palette and indices are copied on construction.
     */
    static final class ColumnData {
        private final List<StatePair> palette;
        private final int[] indices;
        private final List<StatePair> usedStates;

        ColumnData(List<StatePair> palette, int[] indices) {
            Objects.requireNonNull(palette, "local state palette");
            Objects.requireNonNull(indices, "local state indices");
            require(!palette.isEmpty()
                            && palette.size() <= MAX_PALETTE_ENTRIES,
                    "Local state palette is empty or oversized");
            require(indices.length >= 1
                            && indices.length <= 8388608,
                    "Local state index budget exceeded");
            this.palette = List.copyOf(palette);
            this.indices = indices.clone();
            // usedStates holds only the palette entries that some index references, sorted, so
            // unused local entries never reach the global palette.
            TreeSet<StatePair> used = new TreeSet<>();
            for (int index : this.indices) {
                require(index >= 0 && index < this.palette.size(), "Invalid local state index");
                used.add(this.palette.get(index));
            }
            this.usedStates = List.copyOf(used);
        }

        /**
         * index is the cell offset within the column, not a palette position.
         */
        private StatePair stateAt(int index) { return palette.get(indices[index]); }
    }

    /**
     * Hashes the schema, bindings, global palette and, for each column in map order, its position,
     * intervals and the global palette index of each cell.
     */
    private String calculateRoot() {
        MessageDigest hash = ExactTerrainSourceDescriptor.sha256();
        text(hash, SCHEMA);
        text(hash, descriptor.canonicalRootSha256());
        text(hash, closureRoot);
        text(hash, factsRoot);
        integer(hash, palette.size());
        for (StatePair state : palette) {
            text(hash, state.blockState());
            text(hash, state.fluidState());
        }
        // Global indices are hashed rather than local ones, so the same states stored under
        // differently ordered local palettes give the same root.
        Map<StatePair, Integer> paletteIndex = new HashMap<>();
        for (int i = 0; i < palette.size(); i++) {
            paletteIndex.put(palette.get(i), i);
        }
        integer(hash, columns.size());
        for (Map.Entry<ExactTerrainPatch.ColumnPosition, ColumnData> entry : columns.entrySet()) {
            integer(hash, entry.getKey().x());
            integer(hash, entry.getKey().z());
            List<ExactTerrainPatch.YInterval> intervals =
                    coverage.intervalsAt(entry.getKey().x(), entry.getKey().z());
            integer(hash, intervals.size());
            for (ExactTerrainPatch.YInterval interval : intervals) {
                integer(hash, interval.minimumY());
                integer(hash, interval.maximumYExclusive());
            }
            ColumnData column = entry.getValue();
            integer(hash, column.indices.length);
            for (int i = 0; i < column.indices.length; i++) {
                integer(hash, paletteIndex.get(column.stateAt(i)));
            }
        }
        return HexFormat.of().formatHex(hash.digest());
    }

    /**
     * The partition position i and its closure root are hashed along with each partition's root,
     * so reordering partitions changes the result.
     */
    private static String partitionedRoot(
            ExactTerrainPatch combinedFacts, List<CapturedExactBlockStates> partitions) {
        MessageDigest hash = ExactTerrainSourceDescriptor.sha256();
        text(hash, "dtc-cities:partitioned-captured-exact-block-states:v1");
        text(hash, combinedFacts.sourceDescriptorRootSha256());
        text(hash, combinedFacts.readClosureRootSha256());
        text(hash, combinedFacts.rootSha256());
        integer(hash, partitions.size());
        for (int i = 0; i < partitions.size(); i++) {
            CapturedExactBlockStates states = partitions.get(i);
            integer(hash, i);
            text(hash, states.readClosureRootSha256());
            text(hash, states.rootSha256());
        }
        return HexFormat.of().formatHex(hash.digest());
    }

    private static String projectionRoot(String originRoot, ExactTerrainPatch facts) {
        MessageDigest hash = ExactTerrainSourceDescriptor.sha256();
        text(hash, "dtc-cities:partitioned-captured-exact-block-states-projection:v1");
        text(hash, originRoot);
        text(hash, facts.readClosureRootSha256());
        text(hash, facts.rootSha256());
        return HexFormat.of().formatHex(hash.digest());
    }

    /**
     * Walks both interval lists in ascending order; each narrow interval must fit inside a single
     * broad interval, so broad [0,4),[4,8) with narrow [2,6) is rejected.
     */
    private static void requireSubset(ExactTerrainPatch.Coverage narrow,
                                      ExactTerrainPatch.Coverage broad) {
        for (Map.Entry<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.YInterval>> entry
                : narrow.intervalsByColumn().entrySet()) {
            List<ExactTerrainPatch.YInterval> candidates =
                    broad.intervalsAt(entry.getKey().x(), entry.getKey().z());
            int index = 0;
            for (ExactTerrainPatch.YInterval interval : entry.getValue()) {
                // Skips broad intervals that end at or below the start of the narrow interval.
                while (index < candidates.size()
                        && candidates.get(index).maximumYExclusive() <= interval.minimumY()) {
                    index++;
                }
                require(index < candidates.size()
                                && candidates.get(index).minimumY() <= interval.minimumY()
                                && candidates.get(index).maximumYExclusive()
                                >= interval.maximumYExclusive(),
                        "Projected captured states exceed original coverage");
            }
        }
    }

    /**
     * Accepts only 64 lowercase hex characters and returns the value unchanged.
     */
    private static String requireRoot(String value, String label) {
        require(value != null && value.matches("[0-9a-f]{64}"),
                label + " root is not canonical SHA-256");
        return value;
    }

    /**
     * Accepts namespace:path optionally followed by one bracketed, comma-separated list of
     * key=value pairs whose keys are in strictly ascending order, such as
     * ns:block[axis=y,lit=false].
     */
    private static void canonicalState(String value) {
        require(value != null && !value.isEmpty() && value.length() <= MAX_STATE_CHARACTERS,
                "Missing or oversized canonical captured state");
        // The limit of -1 keeps trailing empty parts, so a second '[' produces three parts and is
        // rejected, and "ns:b[" leaves an empty part that fails the length check.
        String[] parts = value.split("\\[", -1);
        require(parts.length <= 2
                        && parts[0].matches("[a-z0-9_.-]+:[a-z0-9_./-]+"),
                "Captured state has no canonical identifier");
        if (parts.length == 1) {
            return;
        }
        require(parts[1].endsWith("]") && parts[1].length() > 2,
                "Captured state properties are malformed");
        // Starting from the empty string lets any first key pass; each later key must compare
        // greater, which rejects both duplicates and unsorted keys.
        String previous = "";
        for (String property : parts[1].substring(0, parts[1].length() - 1).split(",", -1)) {
            require(property.matches("[a-z0-9_]+=[a-z0-9_.-]+"),
                    "Captured state property is malformed");
            String key = property.substring(0, property.indexOf('='));
            require(key.compareTo(previous) > 0,
                    "Captured state properties are duplicated or unsorted");
            previous = key;
        }
    }

    /**
     * The length prefix keeps adjacent strings unambiguous, so "ab","c" and "a","bc" hash
     * differently.
     */
    private static void text(MessageDigest hash, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        integer(hash, bytes.length);
        hash.update(bytes);
    }

    /**
     * Writes the value as four bytes, most significant first.
     */
    private static void integer(MessageDigest hash, int value) {
        hash.update((byte) (value >>> 24));
        hash.update((byte) (value >>> 16));
        hash.update((byte) (value >>> 8));
        hash.update((byte) value);
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }
}
