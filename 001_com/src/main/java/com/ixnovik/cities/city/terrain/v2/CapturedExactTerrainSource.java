/*
 * Serves a captured, immutable exact terrain snapshot, optionally paired with concrete block
 * states, through the ExactTerrainReadClosure.Source interface. Instances are built from captured
 * facts, merged from per-partition captures by combineCapturedPartitions, or narrowed by project.
 * In each case the block states are checked against the snapshot's descriptor, closure root,
 * coverage and facts root. readColumn serves only the exact intervals that were captured and
 * answers each y from the snapshot.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class CapturedExactTerrainSource
        implements ExactTerrainReadClosure.Source {
    /**
     * Every accessor and readColumn answers from this snapshot.
     */
    private final ExactTerrainPatch snapshot;
    /**
     * Empty when the capture carried facts only, without concrete states.
     */
    private final Optional<CapturedExactBlockStates> blockStates;

    /**
     * Builds a facts-only source with no block states.
     */
    CapturedExactTerrainSource(ExactTerrainSourceDescriptor descriptor,
                               String readClosureRootSha256,
                               ExactTerrainPatch.Coverage coverage,
                               Map<ExactTerrainPatch.ColumnPosition,
                                       ? extends List<ExactTerrainPatch.CellFacts>>
                                       factsByColumn) {
        this(descriptor, readClosureRootSha256, coverage, factsByColumn, null);
    }

    CapturedExactTerrainSource(ExactTerrainSourceDescriptor descriptor,
                               String readClosureRootSha256,
                               ExactTerrainPatch.Coverage coverage,
                               Map<ExactTerrainPatch.ColumnPosition,
                                       ? extends List<ExactTerrainPatch.CellFacts>>
                                       factsByColumn,
                               Map<ExactTerrainPatch.ColumnPosition,
                                       CapturedExactBlockStates.ColumnData>
                                       blockStateColumns) {
        // The snapshot is built first because the block-state constructor validates the columns
        // against its coverage and roots.
        this.snapshot = new ExactTerrainPatch(
                Objects.requireNonNull(descriptor, "descriptor"),
                Objects.requireNonNull(readClosureRootSha256, "readClosureRootSha256"),
                Objects.requireNonNull(coverage, "coverage"),
                Objects.requireNonNull(factsByColumn, "factsByColumn"));
        this.blockStates = blockStateColumns == null ? Optional.empty() : Optional.of(
                new CapturedExactBlockStates(snapshot, blockStateColumns));
    }

    /**
     * Used by combine and project to pair an existing snapshot with already-built states, which
     * must be bound to that snapshot.
     */
    private CapturedExactTerrainSource(ExactTerrainPatch snapshot,
                                       CapturedExactBlockStates blockStates) {
        this.snapshot = Objects.requireNonNull(snapshot, "exact terrain snapshot");
        this.blockStates = Optional.ofNullable(blockStates);
        this.blockStates.ifPresent(states -> states.requireBinding(
                snapshot.sourceDescriptor(), snapshot.readClosureRootSha256(),
                snapshot.coverage(), snapshot.rootSha256()));
    }

    /** Combines the captures of a closure's planned partitions into one source. */
    public static CapturedExactTerrainSource combineCapturedPartitions(
            ExactTerrainReadClosure closure,
            List<CapturedExactTerrainSource> partitionSources) {
        closure = Objects.requireNonNull(closure, "logical exact terrain closure");
        partitionSources = Objects.requireNonNull(
                partitionSources, "captured exact terrain partitions");
        // Sources are matched to planned partitions by list position, so they must arrive in plan
        // order.
        List<ExactTerrainReadClosure> partitions = closure.capturePartitions();
        if (partitionSources.size() != partitions.size()) {
            throw new IllegalArgumentException(
                    "Captured exact terrain count differs from the partition plan");
        }
        List<ExactTerrainPatch> partitionSnapshots =
                new ArrayList<>(partitions.size());
        List<CapturedExactBlockStates> partitionBlockStates =
                new ArrayList<>(partitions.size());
        // Stays null until the first partition decides whether concrete states are present; every
        // later partition must agree.
        Boolean concrete = null;
        for (int i = 0; i < partitions.size(); i++) {
            ExactTerrainReadClosure partition = partitions.get(i);
            CapturedExactTerrainSource source = Objects.requireNonNull(
                    partitionSources.get(i), "captured exact terrain partition");
            // Each source must carry the closure's descriptor, its own partition's root and
            // exactly that partition's coverage.
            if (!source.descriptor().equals(closure.sourceDescriptor())
                    || !source.readClosureRootSha256().equals(partition.rootSha256())
                    || !source.coverage().equals(partition.coverage())) {
                throw new IllegalArgumentException(
                        "Captured exact terrain differs from its partition plan");
            }
            boolean hasBlockStates = source.blockStates().isPresent();
            if (concrete == null) {
                concrete = hasBlockStates;
            }
            if (concrete != hasBlockStates) {
                throw new IllegalArgumentException(
                        "Captured exact terrain partitions disagree on concrete states");
            }
            partitionSnapshots.add(source.snapshot);
            source.blockStates().ifPresent(partitionBlockStates::add);
        }
        // Facts are combined first, and the block states are then combined against the resulting
        // combined snapshot.
        ExactTerrainPatch snapshot = ExactTerrainPatch.combine(closure, partitionSnapshots);
        // Boolean.TRUE.equals also treats a still-null flag, which happens only when the plan has
        // no partitions, as having no states.
        CapturedExactBlockStates states = Boolean.TRUE.equals(concrete)
                ? CapturedExactBlockStates.combine(snapshot, partitionBlockStates) : null;
        return new CapturedExactTerrainSource(snapshot, states);
    }

    public Optional<CapturedExactBlockStates> blockStates() { return blockStates; }

    @Override public ExactTerrainSourceDescriptor descriptor() { return snapshot.sourceDescriptor(); }
    public ExactTerrainPatch.Coverage coverage() { return snapshot.coverage(); }
    public String rootSha256() { return snapshot.rootSha256(); }
    public String readClosureRootSha256() { return snapshot.readClosureRootSha256(); }

    /**
     * Projects this capture onto a narrower closure whose coverage lies within the
     * captured coverage; returns this source when nothing changes.
     */
    public CapturedExactTerrainSource project(ExactTerrainReadClosure targetClosure) {
        targetClosure = Objects.requireNonNull(targetClosure, "targetClosure");
        if (!snapshot.sourceDescriptor().equals(targetClosure.sourceDescriptor())) {
            throw new IllegalArgumentException(
                    "Exact terrain projection source descriptor differs");
        }
        ExactTerrainPatch.Coverage projectedCoverage = targetClosure.coverage();
        requireSubset(projectedCoverage, snapshot.coverage());
        // Returns this only when both the coverage and the closure root match; the same coverage
        // under a different root is still projected.
        if (projectedCoverage.equals(snapshot.coverage())
                && targetClosure.rootSha256().equals(snapshot.readClosureRootSha256())) {
            return this;
        }
        ExactTerrainPatch projected = snapshot.project(targetClosure);
        // States are projected against the new projected patch so that the private constructor's
        // binding check passes.
        CapturedExactBlockStates projectedStates = blockStates
                .map(states -> states.project(projected)).orElse(null);
        return new CapturedExactTerrainSource(projected, projectedStates);
    }

    /** The supplied intervals must equal the bound immutable coverage exactly. */
    @Override
    public ExactTerrainReadClosure.ColumnReader readColumn(
            int x, int z, List<ExactTerrainPatch.YInterval> requestedIntervals) {
        requestedIntervals = Objects.requireNonNull(requestedIntervals, "intervals");
        // The copy is compared by list equality, so the request must match the captured intervals
        // in count, order and bounds.
        List<ExactTerrainPatch.YInterval> copy =
                List.copyOf(new ArrayList<>(requestedIntervals));
        if (!snapshot.coverage().intervalsAt(x, z).equals(copy)) {
            throw new IllegalArgumentException(
                    "Exact terrain column request differs from captured coverage");
        }
        // The reader checks each y lazily and throws if the cell lies outside the captured
        // coverage.
        return y -> {
            ExactTerrainPatch.QueryResult result = snapshot.query(x, y, z);
            if (!result.withinCoverage()) {
                throw new IllegalArgumentException(
                        "Exact terrain cell is outside captured coverage");
            }
            return result.facts();
        };
    }

    public boolean runtimeEligible() { return false; }
    public boolean authorizesMaterialization() { return false; }

    ExactTerrainPatch snapshot() { return snapshot; }

    /**
     * Same nested-interval check as in CapturedExactBlockStates: each narrow interval must fit
     * within a single captured interval, so captured [0,4),[4,8) does not cover [2,6).
     */
    private static void requireSubset(ExactTerrainPatch.Coverage narrow,
                                      ExactTerrainPatch.Coverage broad) {
        for (Map.Entry<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.YInterval>> entry
                : narrow.intervalsByColumn().entrySet()) {
            ExactTerrainPatch.ColumnPosition position = entry.getKey();
            List<ExactTerrainPatch.YInterval> candidates =
                    broad.intervalsAt(position.x(), position.z());
            int index = 0;
            for (ExactTerrainPatch.YInterval interval : entry.getValue()) {
                while (index < candidates.size()
                        && candidates.get(index).maximumYExclusive()
                        <= interval.minimumY()) {
                    index++;
                }
                if (index >= candidates.size()
                        || !contains(candidates.get(index), interval)) {
                    throw new IllegalArgumentException(
                            "Exact terrain projection exceeds captured coverage");
                }
            }
        }
    }

    /**
     * Bounds are inclusive at the minimum and exclusive at the maximum, so equal intervals count
     * as contained.
     */
    private static boolean contains(ExactTerrainPatch.YInterval outer,
                                    ExactTerrainPatch.YInterval inner) {
        return outer.minimumY() <= inner.minimumY()
                && outer.maximumYExclusive() >= inner.maximumYExclusive();
    }
}
