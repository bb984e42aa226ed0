/*
 * Holds the evidence intervals for one x, z column in one dimension, in a canonical form with
 * totals and a content hash. The constructor validates the dimension string, an occurrence count
 * of 1 to 4096, and 1 to 8192 intervals. It sorts the intervals by minimum Y, rejects overlaps and
 * touching intervals that carry equal purposes, and caps the cell total at 4,000,000. Lookups by Y
 * in purposesAt depend on this sorted, non-overlapping order, and compareTo supplies the
 * dimension, x, z order that chunks use.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/** Canonical evidence data belonging to exactly one Minecraft column. */
public final class PhysicalEvidenceColumn implements Comparable<PhysicalEvidenceColumn> {
  private final String dimension;
  private final int x;
  private final int z;
  private final int inputIntervalOccurrences;
  private final List<PhysicalEvidenceInterval> intervals;
  private final int uniqueCells;
  private final long purposeAssignments;
  private final String rootSha256;

  PhysicalEvidenceColumn(
      String dimension, int x, int z, int inputIntervalOccurrences,
      Collection<PhysicalEvidenceInterval> sourceIntervals) {
    this.dimension = requireDimension(dimension);
    this.x = x;
    this.z = z;
    // The count must be between 1 and 4096 inclusive; 0 or negative values throw.
    if (inputIntervalOccurrences <= 0 || inputIntervalOccurrences > 4096) {
      throw new IllegalArgumentException("invalid input interval occurrence count");
    }
    this.inputIntervalOccurrences = inputIntervalOccurrences;
    Objects.requireNonNull(sourceIntervals, "intervals");
    ArrayList<PhysicalEvidenceInterval> sorted = new ArrayList<>(sourceIntervals);
    // Sorted by minimum Y only, so the overlap check below needs to compare each interval only
    // with the one before it.
    sorted.sort((left, right) -> Integer.compare(left.minYInclusive(), right.minYInclusive()));
    if (sorted.isEmpty() || sorted.size() > 8192) {
      throw new IllegalArgumentException("empty physical evidence column");
    }
    long cells = 0L;
    long purposes = 0L;
    PhysicalEvidenceInterval previous = null;
    for (PhysicalEvidenceInterval interval : sorted) {
      Objects.requireNonNull(interval, "interval");
      // With [0,4) followed by [3,6), the intervals overlap and are rejected. With [0,4) followed
      // by [4,8) and equal purposes, they are rejected because they could be one interval [0,8).
      // With [0,4) followed by [4,8) and different purposes, they are accepted.
      if (previous != null
          && (previous.maxYExclusive() > interval.minYInclusive()
              || previous.maxYExclusive() == interval.minYInclusive()
                  && previous.purposes().equals(interval.purposes()))) {
        throw new IllegalArgumentException("non-canonical physical evidence intervals");
      }
      cells = Math.addExact(cells, interval.cellCount());
      // Each cell counts once per entry in its purpose list, duplicates included; an interval of 5
      // cells with 2 purposes adds 10.
      purposes = Math.addExact(
          purposes, Math.multiplyExact(interval.cellCount(), interval.purposes().size()));
      previous = interval;
    }
    // The total is summed as a long, so the limit is checked before toIntExact narrows it to an
    // int.
    if (cells > 4000000L) {
      throw new IllegalArgumentException("physical evidence column cell limit");
    }
    this.intervals = List.copyOf(sorted);
    this.uniqueCells = Math.toIntExact(cells);
    this.purposeAssignments = purposes;
    CanonicalSha256 hash = new CanonicalSha256("dtc-road-network:physical-evidence-column:v1")
        .put(dimension)
        .put(x)
        .put(z)
        .put(inputIntervalOccurrences)
        .put(this.intervals.size())
        .put(uniqueCells)
        .put(purposeAssignments);
    this.intervals.forEach(interval -> hash.put(interval.rootSha256()));
    this.rootSha256 = hash.finish();
  }

  public String dimension() { return dimension; }

  public int x() { return x; }

  public int z() { return z; }

  /**
   * Recomputed from x and z on every call rather than stored.
   */
  public ChunkKey chunk() { return ChunkKey.containing(x, z); }

  public int inputIntervalOccurrences() { return inputIntervalOccurrences; }

  public List<PhysicalEvidenceInterval> intervals() { return intervals; }

  public int uniqueCells() { return uniqueCells; }

  public long purposeAssignments() { return purposeAssignments; }

  public String rootSha256() { return rootSha256; }

  /** Purpose multi-set for a Y coordinate covered by this column, or empty when none. */
  public List<PhysicalEvidencePurpose> purposesAt(int y) {
    // Returns the purposes of the interval that contains y. Because the intervals are sorted and
    // do not overlap, the scan stops once an interval starts above y. A y in a gap or outside
    // every interval returns an empty list.
    for (PhysicalEvidenceInterval interval : intervals) {
      if (interval.contains(y)) return interval.purposes();
      if (interval.minYInclusive() > y) break;
    }
    return List.of();
  }

  @Override public int compareTo(PhysicalEvidenceColumn other) {
    int value = dimension.compareTo(other.dimension);
    if (value != 0) return value;
    value = Integer.compare(x, other.x);
    return value != 0 ? value : Integer.compare(z, other.z);
  }

  private static String requireDimension(String value) {
    // The value must be non-null, at most 256 characters, and lowercase namespace:path form with
    // exactly one colon.
    if (value == null || value.length() > 256
        || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
      throw new IllegalArgumentException("invalid physical evidence dimension");
    }
    return value;
  }
}
