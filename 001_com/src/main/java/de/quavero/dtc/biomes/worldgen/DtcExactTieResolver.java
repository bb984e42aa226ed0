/*
 * Finds, for a climate target point, whether the lowest fitness over the Overworld parameter list
 * is shared by two or more entries, and if so which protected entry with the smallest list index
 * wins. The constructor marks each entry as protected or not and builds three bounding-box trees:
 * one over all entries and one over each of the two groups. protectedTieIndex searches the
 * protected tree for its minimum and its lowest-index minimizer, then probes the unprotected tree
 * against that minimum. singleTraversalProtectedTieIndex applies the same rule with one search of
 * the full tree, and biomeAt maps a returned index back to its biome key.
 */
package de.quavero.dtc.biomes.worldgen;

import com.mojang.datafixers.util.Pair;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList;

/**
 * Resolves exact fitness ties in the Overworld parameter list: when the minimum fitness is shared by
 * at least two entries, the protected entry with the lowest list index is selected.  Entries are kept
 * in bounding-box trees so that subtrees whose lower bound exceeds the current minimum are skipped.
 */
final class DtcExactTieResolver {
    /**
     * Six climate parameters plus the offset, which is stored as a range whose minimum and maximum
     * are both the offset value.
     */
    private static final int DIMENSIONS = 7;
    /**
     * Any subrange of at most this many entries becomes a Leaf; larger subranges are split into a
     * Branch.
     */
    private static final int LEAF_SIZE = 8;
    /**
     * Returned when there is no tie or no protected minimizer; every real index is 0 or greater.
     */
    private static final int NO_INDEX = -1;

    /** Resolver over the vanilla Overworld preset parameter list. */
    private static final DtcExactTieResolver OVERWORLD = new DtcExactTieResolver(
            MultiNoiseBiomeSourceParameterList.knownPresets()
                    .get(MultiNoiseBiomeSourceParameterList.Preset.OVERWORLD).values());

    /**
     * Stays in source-list order so that orderedEntries[i].index() == i, which biomeAt relies on.
     */
    private final Entry[] orderedEntries;
    private final Node allEntries;
    /**
     * Null when the list has no protected entries; protectedTieIndex then returns NO_INDEX without
     * searching.
     */
    private final Node protectedSubset;
    private final Node unprotectedSubset;

    private DtcExactTieResolver(final List<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> entries) {
        // Rejecting an empty list guarantees that allEntries always has at least one entry to
        // build from.
        if (entries.isEmpty()) {
            throw new IllegalArgumentException("exact-tie parameter list must not be empty");
        }

        orderedEntries = new Entry[entries.size()];
        for (int index = 0; index < entries.size(); index++) {
            final Pair<Climate.ParameterPoint, ResourceKey<Biome>> source = entries.get(index);
            final ResourceKey<Biome> biome = Objects.requireNonNull(source.getSecond(), "biome key");
            // The protected flag comes from DtcNativeDelegation.preserves and is fixed for the
            // resolver's lifetime.
            orderedEntries[index] = new Entry(
                    Objects.requireNonNull(source.getFirst(), "parameter point"),
                    biome,
                    index,
                    DtcNativeDelegation.preserves(biome));
        }

        // build sorts its array in place, so it works on a clone to leave orderedEntries in list
        // order.
        final Entry[] all = orderedEntries.clone();
        allEntries = build(all, 0, all.length);
        // The streams produce new arrays, so sorting them in build does not touch orderedEntries.
        final Entry[] proper = Arrays.stream(orderedEntries)
                .filter(Entry::protectedBiome)
                .toArray(Entry[]::new);
        final Entry[] foreign = Arrays.stream(orderedEntries)
                .filter(entry -> !entry.protectedBiome())
                .toArray(Entry[]::new);
        protectedSubset = proper.length == 0 ? null : build(proper, 0, proper.length);
        unprotectedSubset = foreign.length == 0 ? null : build(foreign, 0, foreign.length);
    }

    /** The shared Overworld resolver. */
    static DtcExactTieResolver overworld() {
        return OVERWORLD;
    }

    /**
     * Searches the protected entries first, then probes the unprotected entries against the protected
     * minimum.  If an unprotected entry is strictly better there is no protected tie; if one matches the
     * minimum exactly, the protected minimizer forms a tie with it.
     *
     * @return selected protected entry index, or {@link #NO_INDEX} if there is none
     */
    int protectedTieIndex(final Climate.TargetPoint target) {
        // The target is unpacked into a SearchAccumulator, which holds both the query coordinates
        // and the running minimum for this one call.
        final Climate.TargetPoint queryPoint = Objects.requireNonNull(target, "target point");
        final SearchAccumulator accumulator = new SearchAccumulator(
                queryPoint.temperature(),
                queryPoint.humidity(),
                queryPoint.continentalness(),
                queryPoint.erosion(),
                queryPoint.depth(),
                queryPoint.weirdness());

        if (protectedSubset == null) {
            return NO_INDEX;
        }
        protectedSubset.search(accumulator);
        // After the protected search, the accumulator holds the protected minimum and the lowest
        // protected index that reaches it.
        final long protectedMinimum = accumulator.minimumFitness();

        if (unprotectedSubset != null) {
            // Probing only compares against protectedMinimum and does not change the accumulator,
            // so protectedIndex stays the protected result.
            final int foreign = unprotectedSubset.probe(accumulator, protectedMinimum);
            // An unprotected entry strictly below the protected minimum is the true overall
            // minimizer, so no protected entry can be part of the tie.
            if (foreign == SearchAccumulator.STRICTLY_BELOW) {
                return NO_INDEX;
            }
            if (foreign == SearchAccumulator.EQUAL) {
                // A protected minimizer and an unprotected entry share the minimum, so the
                // lowest-index protected minimizer is chosen even when it is the only protected
                // one.
                return accumulator.protectedIndex;
            }
        }
        // No unprotected entry reaches the minimum, so a tie exists only if at least two protected
        // entries share it.
        return accumulator.protectedTieIndex();
    }

    /**
     * Same tie rule evaluated with a single search over all entries.
     */
    int singleTraversalProtectedTieIndex(final Climate.TargetPoint target) {
        final SearchAccumulator accumulator = new SearchAccumulator(
                target.temperature(),
                target.humidity(),
                target.continentalness(),
                target.erosion(),
                target.depth(),
                target.weirdness());
        allEntries.search(accumulator);
        // With all entries in one tree, minimizerCount counts protected and unprotected minimizers
        // together, and protectedIndex is kept only for protected ones.
        return accumulator.protectedTieIndex();
    }

    ResourceKey<Biome> biomeAt(final int index) {
        if (index < 0 || index >= orderedEntries.length) {
            throw new IndexOutOfBoundsException("invalid Overworld parameter-list index " + index);
        }
        return orderedEntries[index].biome();
    }

    /** Test-only construction from an explicit list; production uses {@link #overworld()}. */
    static DtcExactTieResolver forTesting(final List<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> entries) {
        // List.copyOf takes an unmodifiable snapshot and rejects null elements before the
        // constructor reads them.
        return new DtcExactTieResolver(List.copyOf(entries));
    }

    private static Node build(final Entry[] entries, final int from, final int to) {
        final int size = to - from;
        if (size <= LEAF_SIZE) {
            return new Leaf(Arrays.copyOfRange(entries, from, to));
        }

        // The subrange is sorted on the dimension whose entry centers are most spread out, and
        // ties are broken by list index so the split does not depend on input order.
        final int dimension = widestCenterDimension(entries, from, to);
        Arrays.sort(entries, from, to, Comparator
                .comparingLong((Entry entry) -> center(entry, dimension))
                .thenComparingInt(Entry::index));
        // For 9 entries, middle is from + 4, giving a 4-entry left leaf and a 5-entry right leaf.
        final int middle = from + size / 2;
        return new Branch(build(entries, from, middle), build(entries, middle, to));
    }

    private static int widestCenterDimension(final Entry[] entries, final int from, final int to) {
        int bestDimension = 0;
        // Starting at Long.MIN_VALUE makes dimension 0 win when every span is 0, and the strict >
        // keeps the earliest dimension when spans are equal.
        long bestSpan = Long.MIN_VALUE;
        for (int dimension = 0; dimension < DIMENSIONS; dimension++) {
            long minimum = Long.MAX_VALUE;
            long maximum = Long.MIN_VALUE;
            for (int index = from; index < to; index++) {
                final long center = center(entries[index], dimension);
                minimum = Math.min(minimum, center);
                maximum = Math.max(maximum, center);
            }
            final long span = maximum - minimum;
            if (span > bestSpan) {
                bestSpan = span;
                bestDimension = dimension;
            }
        }
        return bestDimension;
    }

    /** Integer midpoint of the entry's parameter range in the given dimension. */
    private static long center(final Entry entry, final int dimension) {
        final Climate.Parameter parameter = parameter(entry.point(), dimension);
        // Java division truncates toward zero, so a range from -3 to 4 has center 0 and a range
        // from -5 to -2 has center -3.
        return (parameter.min() + parameter.max()) / 2L;
    }

    /** Stable dimension order: temperature, humidity, continentalness, erosion, depth, weirdness, offset. */
    private static Climate.Parameter parameter(final Climate.ParameterPoint point, final int dimension) {
        return switch (dimension) {
            case 0 -> point.temperature();
            case 1 -> point.humidity();
            case 2 -> point.continentalness();
            case 3 -> point.erosion();
            case 4 -> point.depth();
            case 5 -> point.weirdness();
            // The offset is turned into a one-point range so that center and the node bounds can
            // handle it the same way as the other dimensions.
            case 6 -> new Climate.Parameter(point.offset(), point.offset());
            default -> throw new IndexOutOfBoundsException("invalid climate dimension " + dimension);
        };
    }

    /** Sum of squared parameter distances plus the squared offset. */
    private static long fitness(final Climate.ParameterPoint point, final SearchAccumulator query) {
        // Each term is the squared distance from the query to the entry's range, and the offset is
        // added as its own square because the query has no offset coordinate.
        return square(point.temperature().distance(query.temperature))
                + square(point.humidity().distance(query.humidity))
                + square(point.continentalness().distance(query.continentalness))
                + square(point.erosion().distance(query.erosion))
                + square(point.depth().distance(query.depth))
                + square(point.weirdness().distance(query.weirdness))
                + square(point.offset());
    }

    private static long lowerBoundTerm(final long query, final long minimum, final long maximum) {
        // This is the squared gap from the query to [minimum, maximum], and it is 0 inside the
        // range: for range [2, 4], query 5 gives 1, query 3 gives 0 and query 0 gives 4.
        return square(query > maximum
                ? query - maximum
                : Math.max(minimum - query, 0L));
    }

    private static long square(final long value) {
        return value * value;
    }

    private record Entry(Climate.ParameterPoint point, ResourceKey<Biome> biome, int index, boolean protectedBiome) {
    }

    private static final class SearchAccumulator {
        /**
         * The numeric order ABOVE < EQUAL < STRICTLY_BELOW lets Branch.probe merge child results
         * with Math.max.
         */
        static final int ABOVE = 0;
        static final int EQUAL = 1;
        static final int STRICTLY_BELOW = 2;

        private final long temperature;
        private final long humidity;
        private final long continentalness;
        private final long erosion;
        private final long depth;
        private final long weirdness;

        private long minimumFitness = Long.MAX_VALUE;
        /**
         * The count is capped at 2 because the tie rule only asks whether at least two entries
         * reach the minimum.
         */
        private int minimizerCount;
        /**
         * Holds the lowest list index among protected entries at the current minimum, so the
         * result does not depend on the order in which the trees visit entries.
         */
        private int protectedIndex = NO_INDEX;

        SearchAccumulator(
                final long temperature,
                final long humidity,
                final long continentalness,
                final long erosion,
                final long depth,
                final long weirdness) {
            this.temperature = temperature;
            this.humidity = humidity;
            this.continentalness = continentalness;
            this.erosion = erosion;
            this.depth = depth;
            this.weirdness = weirdness;
        }

        long minimumFitness() {
            return minimumFitness;
        }

        void accept(final Entry entry) {
            final long distance = fitness(entry.point(), this);
            if (distance < minimumFitness) {
                minimumFitness = distance;
                minimizerCount = 1;
                // A new strict minimum drops any earlier tie, and protectedIndex becomes NO_INDEX
                // when the new minimizer is unprotected.
                protectedIndex = entry.protectedBiome() ? entry.index() : NO_INDEX;
                return;
            }
            if (distance == minimumFitness) {
                minimizerCount = Math.min(2, minimizerCount + 1);
                if (entry.protectedBiome()
                        && (protectedIndex == NO_INDEX || entry.index() < protectedIndex)) {
                    protectedIndex = entry.index();
                }
            }
        }

        int protectedTieIndex() {
            // A single minimizer is not a tie, so NO_INDEX is returned even when that minimizer is
            // protected.
            return minimizerCount >= 2 ? protectedIndex : NO_INDEX;
        }
    }

    private abstract static class Node {
        private final long[] minimum = new long[DIMENSIONS];
        private final long[] maximum = new long[DIMENSIONS];

        Node(final Entry[] entries) {
            // Starting from the extreme values lets the first included entry set both bounds in
            // every dimension.
            Arrays.fill(minimum, Long.MAX_VALUE);
            Arrays.fill(maximum, Long.MIN_VALUE);
            for (final Entry entry : entries) {
                include(entry);
            }
        }

        /**
         * A branch's box is the union of its children's boxes, so its lower bound is never larger
         * than either child's.
         */
        Node(final Node left, final Node right) {
            for (int dimension = 0; dimension < DIMENSIONS; dimension++) {
                minimum[dimension] = Math.min(left.minimum[dimension], right.minimum[dimension]);
                maximum[dimension] = Math.max(left.maximum[dimension], right.maximum[dimension]);
            }
        }

        abstract void search(SearchAccumulator query);

        abstract int probe(SearchAccumulator query, long targetMinimum);

        /**
         * The offset dimension is measured from query 0, which for a one-point range gives the
         * square of the offset, the same value fitness adds.
         */
        final long lowerBound(final SearchAccumulator query) {
            return lowerBoundTerm(query.temperature, minimum[0], maximum[0])
                    + lowerBoundTerm(query.humidity, minimum[1], maximum[1])
                    + lowerBoundTerm(query.continentalness, minimum[2], maximum[2])
                    + lowerBoundTerm(query.erosion, minimum[3], maximum[3])
                    + lowerBoundTerm(query.depth, minimum[4], maximum[4])
                    + lowerBoundTerm(query.weirdness, minimum[5], maximum[5])
                    + lowerBoundTerm(0L, minimum[6], maximum[6]);
        }

        private void include(final Entry entry) {
            for (int dimension = 0; dimension < DIMENSIONS; dimension++) {
                final Climate.Parameter parameter = parameter(entry.point(), dimension);
                minimum[dimension] = Math.min(minimum[dimension], parameter.min());
                maximum[dimension] = Math.max(maximum[dimension], parameter.max());
            }
        }
    }

    private static final class Leaf extends Node {
        private final Entry[] entries;

        Leaf(final Entry[] entries) {
            super(entries);
            this.entries = entries;
        }

        @Override
        void search(final SearchAccumulator query) {
            for (final Entry entry : entries) {
                query.accept(entry);
            }
        }

        @Override
        int probe(final SearchAccumulator query, final long targetMinimum) {
            int relation = SearchAccumulator.ABOVE;
            for (final Entry entry : entries) {
                final long distance = fitness(entry.point(), query);
                // One entry below the target already decides the result, so the rest of the leaf
                // is skipped.
                if (distance < targetMinimum) {
                    return SearchAccumulator.STRICTLY_BELOW;
                }
                if (distance == targetMinimum) {
                    relation = SearchAccumulator.EQUAL;
                }
            }
            return relation;
        }
    }

    private static final class Branch extends Node {
        private final Node left;
        private final Node right;

        Branch(final Node left, final Node right) {
            super(left, right);
            this.left = left;
            this.right = right;
        }

        @Override
        void search(final SearchAccumulator query) {
            final long leftLower = left.lowerBound(query);
            final long rightLower = right.lowerBound(query);
            // The child with the smaller bound is searched first so that minimumFitness drops
            // early and the other child is more likely to be pruned.
            final Node primary = leftLower <= rightLower ? left : right;
            final Node secondary = primary == left ? right : left;
            final long primaryLower = Math.min(leftLower, rightLower);
            final long secondaryLower = Math.max(leftLower, rightLower);

            // The comparison uses <= rather than <, so subtrees whose bound equals the minimum are
            // still visited and entries that tie at exactly that value are counted.
            if (primaryLower <= query.minimumFitness()) {
                primary.search(query);
            }
            if (secondaryLower <= query.minimumFitness()) {
                secondary.search(query);
            }
        }

        @Override
        int probe(final SearchAccumulator query, final long targetMinimum) {
            final long leftLower = left.lowerBound(query);
            final long rightLower = right.lowerBound(query);
            final Node primary = leftLower <= rightLower ? left : right;
            final Node secondary = primary == left ? right : left;
            final long primaryLower = Math.min(leftLower, rightLower);
            final long secondaryLower = Math.max(leftLower, rightLower);

            int relation = SearchAccumulator.ABOVE;
            // The same <= rule applies, because an entry whose fitness equals targetMinimum must
            // be found to report EQUAL.
            if (primaryLower <= targetMinimum) {
                final int primaryRelation = primary.probe(query, targetMinimum);
                if (primaryRelation == SearchAccumulator.STRICTLY_BELOW) {
                    return SearchAccumulator.STRICTLY_BELOW;
                }
                relation = primaryRelation;
            }
            if (secondaryLower <= targetMinimum) {
                final int secondaryRelation = secondary.probe(query, targetMinimum);
                if (secondaryRelation == SearchAccumulator.STRICTLY_BELOW) {
                    return SearchAccumulator.STRICTLY_BELOW;
                }
                // If either child reports EQUAL, the branch result is EQUAL; STRICTLY_BELOW has
                // already returned early.
                relation = Math.max(relation, secondaryRelation);
            }
            return relation;
        }
    }
}
