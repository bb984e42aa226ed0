/*
 * Holds a set of integer X/Z cells, each tagged with one or more categories, as row spans that
 * construction normalises into one canonical list: sorted by z then X, disjoint within a row, with
 * adjacent equal-mask runs merged. From that list each instance also builds per-row intervals
 * merged across categories, and its bounds. Complete-category point distance, dilation and
 * minimum-gap queries use the merged rows, while category-filtered queries scan the spans.
 * Dilation is answered either per row as X intervals, cached for the last complete-category
 * radius, or as a new materialised envelope. PlacedEnvelope pairs an envelope with a translation
 * so queries and gap checks run in world coordinates. The codec, canonical bytes and cached hash
 * all derive from the canonical spans.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * An exact integer-space occupancy envelope for an anchored local place.
 *
 * <p>The canonical payload stores row spans sorted by Z and X. Each span carries a
 * category mask, so several categories may occupy the same cells. Queries over the
 * complete category set use per-row merged intervals, while category-filtered queries
 * scan the canonical spans. The canonical payload is versioned and deterministic.</p>
 */
public final class LocalPlaceEnvelope {

  /**
   * Only this version passes CODEC's schema_version range and decode.
   */
  public static final int CURRENT_SCHEMA_VERSION = 1;

  /**
   * Upper bound on spans given to a constructor, on a union's combined input, and on the
   * worst-case output of dilated.
   */
  private static final int MAXIMUM_INPUT_SPANS = 1_000_000;
  /**
   * Radius cap for dilated; it bounds the chord table, and the span check in dilated bounds the
   * output.
   */
  private static final int MAXIMUM_MATERIALIZED_DILATION_RADIUS = 4_096;
  /**
   * Largest row count, bounds height plus twice the radius plus one, for which complete-category
   * dilated rows are cached.
   */
  private static final int MAXIMUM_CACHED_DILATION_ROWS = 16_384;
  /**
   * Widest X extent of one dilated row that may use the bitmap path; 16384 columns fill 256 long
   * words.
   */
  private static final int MAXIMUM_DILATION_BITMAP_COLUMNS = 16 * 1024;
  private static final Category[] CATEGORY_VALUES = Category.values();
  private static final int CATEGORY_COUNT = CATEGORY_VALUES.length;
  /**
   * Bit i stands for the category with ordinal i, so with the six categories below this mask is 63
   * and means every category.
   */
  private static final int ALL_CATEGORY_MASK = (1 << CATEGORY_COUNT) - 1;

  /**
   * Decodes through decode, which re-normalises the payload spans instead of storing them as
   * given.
   */
  public static final Codec<LocalPlaceEnvelope> CODEC = RecordCodecBuilder.create(instance -> instance.group(
      Codec.intRange(CURRENT_SCHEMA_VERSION, CURRENT_SCHEMA_VERSION).fieldOf("schema_version")
          .forGetter(LocalPlaceEnvelope::schemaVersion),
      RowSpan.CODEC.listOf().fieldOf("row_spans").forGetter(LocalPlaceEnvelope::rowSpans)
  ).apply(instance, LocalPlaceEnvelope::decode));

  /**
   * Canonical spans: sorted by z then minX, disjoint within a row, and adjacent pieces with equal
   * masks merged.
   */
  private final List<RowSpan> rowSpans;
  /**
   * One entry per occupied z, ascending, holding that row's spans merged across categories and
   * encoded with intervalSortKey; complete-category queries read these.
   */
  private final List<DistanceRow> distanceRows;
  /**
   * Tight box around all spans; minZ and maxZ come from the first and last span.
   */
  private final Bounds bounds;
  /**
   * Precomputed list hash, consistent with equals, which compares span lists.
   */
  private final int structuralHashCode;
  /**
   * Per-row cache for the most recent complete-category dilation radius; a call with another
   * radius replaces it, and it stays unset when the row range is too large.
   */
  private volatile DilationProfile completeDilationProfile;
  /**
   * Filled lazily by canonicalHash; volatile publishes the string to other threads.
   */
  private volatile String canonicalHash;

  /** Normalises arbitrary test- or planner-provided cells into exact canonical spans. */
  public LocalPlaceEnvelope(List<RowSpan> rowSpans) {
    this(rowSpans, false);
  }

  private LocalPlaceEnvelope(List<RowSpan> rowSpans, boolean alreadyCanonical) {
    // Output of dilated is already sorted and merged, so it skips the sweep and only has its count
    // checked.
    this.rowSpans = alreadyCanonical ? requireCanonicalRows(rowSpans) : canonicalize(rowSpans);
    // The derived structures rely on canonical order, so they are built from this.rowSpans, not
    // from the argument.
    this.distanceRows = distanceRowsOf(this.rowSpans);
    this.bounds = boundsOf(this.rowSpans);
    this.structuralHashCode = this.rowSpans.hashCode();
  }

  private static LocalPlaceEnvelope decode(int schemaVersion, List<RowSpan> rowSpans) {
    if (schemaVersion != CURRENT_SCHEMA_VERSION) {
      throw new IllegalArgumentException("unsupported local-place envelope schema");
    }
    // The public constructor canonicalises, so a payload with unsorted, overlapping or split spans
    // decodes to the same envelope as its normalised form.
    return new LocalPlaceEnvelope(rowSpans);
  }

  public static LocalPlaceEnvelope of(RowSpan first, RowSpan... remaining) {
    Objects.requireNonNull(first, "first local-place row span");
    // A null varargs array is treated as no further spans.
    ArrayList<RowSpan> spans = new ArrayList<>(1 + (remaining == null ? 0 : remaining.length));
    spans.add(first);
    if (remaining != null) {
      spans.addAll(Arrays.asList(remaining));
    }
    return new LocalPlaceEnvelope(spans);
  }

  /**
   * Concatenates every member's canonical spans and normalises again, so a cell shared by members
   * keeps the union of their category masks. The combined count must stay within
   * MAXIMUM_INPUT_SPANS or construction throws.
   */
  public static LocalPlaceEnvelope union(Collection<LocalPlaceEnvelope> envelopes) {
    Objects.requireNonNull(envelopes, "local-place envelopes");
    if (envelopes.isEmpty()) {
      // An envelope needs at least one span, so an empty collection throws.
      throw new IllegalArgumentException("local-place union requires at least one envelope");
    }
    ArrayList<RowSpan> spans = new ArrayList<>();
    for (LocalPlaceEnvelope envelope : envelopes) {
      spans.addAll(Objects.requireNonNull(envelope, "local-place union member").rowSpans);
    }
    return new LocalPlaceEnvelope(spans);
  }

  public LocalPlaceEnvelope union(LocalPlaceEnvelope other) {
    return union(List.of(this, Objects.requireNonNull(other, "other local-place envelope")));
  }

  public int schemaVersion() {
    return CURRENT_SCHEMA_VERSION;
  }

  public List<RowSpan> rowSpans() {
    return rowSpans;
  }

  public Bounds bounds() {
    return bounds;
  }

  /**
   * Package-level accessors index the merged per-row intervals: rows in ascending z, intervals in
   * ascending X within a row.
   */
  int geometryRowCount() {
    return distanceRows.size();
  }

  int geometryRowZ(int rowIndex) {
    return distanceRows.get(rowIndex).z();
  }

  int geometryIntervalCount(int rowIndex) {
    return distanceRows.get(rowIndex).intervals.length;
  }

  int geometryIntervalMinimum(int rowIndex, int intervalIndex) {
    return intervalKeyMinimum(distanceRows.get(rowIndex).intervals[intervalIndex]);
  }

  int geometryIntervalMaximum(int rowIndex, int intervalIndex) {
    return intervalKeyMaximum(distanceRows.get(rowIndex).intervals[intervalIndex]);
  }

  public boolean contains(int x, int z) {
    return contains(x, z, ALL_CATEGORY_MASK);
  }

  public boolean contains(int x, int z, Category category) {
    return contains(x, z, Objects.requireNonNull(category, "local-place category").bit());
  }

  public boolean contains(int x, int z, Category first, Category... remaining) {
    return contains(x, z, categoryMask(first, remaining));
  }

  /**
   * Linear scan of the canonical spans. A span matches when it lies on row z, covers x and shares
   * at least one requested category bit. Spans within a row are disjoint, so at most one can cover
   * the cell.
   */
  private boolean contains(int x, int z, int requestedMask) {
    // Rows are sorted by z, so the first greater row proves absence.
    for (RowSpan span : rowSpans) {
      if (span.z > z) {
        return false;
      }
      if (span.z == z && x >= span.minX && x <= span.maxX
          && (span.categoryMask & requestedMask) != 0) {
        return true;
      }
    }
    return false;
  }

  /** Returns the squared Euclidean block distance, zero inside the envelope. */
  public long squaredDistanceTo(int x, int z) {
    return squaredDistanceTo(x, z, ALL_CATEGORY_MASK);
  }

  /** Returns the exact Euclidean block distance, zero inside the envelope. */
  public double distanceTo(int x, int z) {
    return Math.sqrt(squaredDistanceTo(x, z));
  }

  public long squaredDistanceTo(int x, int z, Category first, Category... remaining) {
    return squaredDistanceTo(x, z, categoryMask(first, remaining));
  }

  /** Distance to the selected categories; infinite when none of them is present. */
  public double distanceTo(int x, int z, Category first, Category... remaining) {
    long squared = squaredDistanceTo(x, z, first, remaining);
    // Long.MAX_VALUE is the value squaredDistanceTo returns when no span carries a requested
    // category.
    return squared == Long.MAX_VALUE ? Double.POSITIVE_INFINITY : Math.sqrt(squared);
  }

  public boolean containsWithinDilation(int x, int z, int radiusBlocks) {
    return containsWithinDilation(x, z, radiusBlocks, ALL_CATEGORY_MASK);
  }

  public boolean containsWithinDilation(int x, int z, int radiusBlocks, Category first,
      Category... remaining) {
    return containsWithinDilation(x, z, radiusBlocks, categoryMask(first, remaining));
  }

  private boolean containsWithinDilation(int x, int z, int radiusBlocks, int requestedMask) {
    if (radiusBlocks < 0) {
      throw new IllegalArgumentException("local-place dilation radius must be non-negative");
    }
    // Closed-disk test: with radius 3, a point at squared distance 9 is included and one at 10 is
    // not.
    return squaredDistanceTo(x, z, requestedMask) <= (long) radiusBlocks * radiusBlocks;
  }

  /** Returns bounded, sorted, non-adjacent translation-free X intervals of a row. */
  public List<XInterval> dilatedIntervalsAtZ(int z, int radiusBlocks) {
    return dilatedIntervalsAtZ(z, radiusBlocks, ALL_CATEGORY_MASK);
  }

  public List<XInterval> dilatedIntervalsAtZ(int z, int radiusBlocks, Category first,
      Category... remaining) {
    return dilatedIntervalsAtZ(z, radiusBlocks, categoryMask(first, remaining));
  }

  /**
   * Each source row within radius r of z contributes its intervals widened on both sides by the
   * chord floor(sqrt(r² - dz²)), and the result is their union. With r = 2 and one cell at (0, 0),
   * row z = 1 gets chord 1 and [-1, 1], row z = 2 gets chord 0 and [0, 0], and row z = 3 is empty.
   */
  private List<XInterval> dilatedIntervalsAtZ(int z, int radiusBlocks, int requestedMask) {
    if (radiusBlocks < 0) {
      throw new IllegalArgumentException("local-place dilation radius must be non-negative");
    }
    // Complete-mask queries cache each row for the current radius when the dilated
    // row range is small enough.
    if (requestedMask == ALL_CATEGORY_MASK) {
      DilationProfile profile = completeDilationProfile;
      if (profile == null || profile.radiusBlocks != radiusBlocks) {
        // Rows outside bounds.minZ - r to bounds.maxZ + r are empty, so the cache needs only this
        // many slots; Z 0..9 with radius 3 gives 9 + 6 + 1 = 16.
        long rowCount = (long) bounds.maxZ() - bounds.minZ() + radiusBlocks * 2L + 1L;
        if (rowCount <= MAXIMUM_CACHED_DILATION_ROWS) {
          profile = new DilationProfile(radiusBlocks, Math.toIntExact(rowCount));
          completeDilationProfile = profile;
        } else {
          // Too many rows to cache: compute directly and leave the field unchanged.
          profile = null;
        }
      }
      if (profile != null) {
        return profile.intervalsAt(z);
      }
    }
    return computeDilatedIntervalsAtZ(z, radiusBlocks, requestedMask);
  }

  /**
   * Two passes over the same source rows. The first counts contributing intervals and their X
   * extent to choose between the bitmap path and the sort path, and the second fills sort keys.
   * Math.subtractExact and addExact throw if a widened edge leaves int range.
   */
  private List<XInterval> computeDilatedIntervalsAtZ(int z, int radiusBlocks, int requestedMask) {
    long radiusSquared = (long) radiusBlocks * radiusBlocks;
    int intervalCount = 0;
    int boundsMinimumX = Integer.MAX_VALUE;
    int boundsMaximumX = Integer.MIN_VALUE;
    // The complete mask uses the pre-merged rows; a filtered mask must scan spans and test their
    // bits.
    if (requestedMask == ALL_CATEGORY_MASK) {
      for (DistanceRow distanceRow : distanceRows) {
        long zDelta = Math.abs((long) z - distanceRow.z());
        if (zDelta > radiusBlocks) {
          continue;
        }
        // Half-width of the disk's chord at this row offset; dz ≤ r keeps the argument
        // non-negative.
        int xRadius = integerFloorSqrt(radiusSquared - zDelta * zDelta);
        for (long encoded : distanceRow.intervals) {
          int minimum = Math.subtractExact(intervalKeyMinimum(encoded), xRadius);
          int maximum = Math.addExact(intervalKeyMaximum(encoded), xRadius);
          intervalCount++;
          boundsMinimumX = Math.min(boundsMinimumX, minimum);
          boundsMaximumX = Math.max(boundsMaximumX, maximum);
        }
      }
    } else {
      for (RowSpan span : rowSpans) {
        if ((span.categoryMask & requestedMask) == 0) {
          continue;
        }
        long zDelta = Math.abs((long) z - span.z);
        if (zDelta > radiusBlocks) {
          continue;
        }
        int xRadius = integerFloorSqrt(radiusSquared - zDelta * zDelta);
        int minimum = Math.subtractExact(span.minX, xRadius);
        int maximum = Math.addExact(span.maxX, xRadius);
        intervalCount++;
        boundsMinimumX = Math.min(boundsMinimumX, minimum);
        boundsMaximumX = Math.max(boundsMaximumX, maximum);
      }
    }
    // No source row lies within the radius of z, so the row is empty.
    if (intervalCount == 0) {
      return List.of();
    }
    // Long arithmetic keeps a very wide extent from wrapping before it is compared with the column
    // limit.
    long boundedColumns = (long) boundsMaximumX - boundsMinimumX + 1L;
    if (boundedColumns <= MAXIMUM_DILATION_BITMAP_COLUMNS
        && preferBitmapDilation(intervalCount, Math.toIntExact(boundedColumns))) {
      return computeBitmapDilatedIntervalsAtZ(z, radiusBlocks, requestedMask, radiusSquared,
          boundsMinimumX, Math.toIntExact(boundedColumns));
    }
    long[] dilated = new long[intervalCount];
    int cursor = 0;
    if (requestedMask == ALL_CATEGORY_MASK) {
      for (DistanceRow distanceRow : distanceRows) {
        long zDelta = Math.abs((long) z - distanceRow.z());
        if (zDelta > radiusBlocks) {
          continue;
        }
        int xRadius = integerFloorSqrt(radiusSquared - zDelta * zDelta);
        for (long encoded : distanceRow.intervals) {
          int minimum = Math.subtractExact(intervalKeyMinimum(encoded), xRadius);
          int maximum = Math.addExact(intervalKeyMaximum(encoded), xRadius);
          dilated[cursor++] = intervalSortKey(minimum, maximum);
        }
      }
    } else {
      for (RowSpan span : rowSpans) {
        if ((span.categoryMask & requestedMask) == 0) {
          continue;
        }
        long zDelta = Math.abs((long) z - span.z);
        if (zDelta > radiusBlocks) {
          continue;
        }
        int xRadius = integerFloorSqrt(radiusSquared - zDelta * zDelta);
        int minimum = Math.subtractExact(span.minX, xRadius);
        int maximum = Math.addExact(span.maxX, xRadius);
        dilated[cursor++] = intervalSortKey(minimum, maximum);
      }
    }
    // Keys sort by minimum and then maximum, so one left-to-right pass can merge them.
    Arrays.sort(dilated);
    ArrayList<XInterval> merged = new ArrayList<>(Math.min(4, intervalCount));
    int currentMinimum = intervalKeyMinimum(dilated[0]);
    int currentMaximum = intervalKeyMaximum(dilated[0]);
    for (int index = 1; index < dilated.length; index++) {
      int nextMinimum = intervalKeyMinimum(dilated[index]);
      int nextMaximum = intervalKeyMaximum(dilated[index]);
      // Overlapping or touching intervals merge, so [0, 3] and [4, 6] become [0, 6]; the long + 1
      // avoids wrapping at Integer.MAX_VALUE.
      if (nextMinimum <= currentMaximum + 1L) {
        currentMaximum = Math.max(currentMaximum, nextMaximum);
      } else {
        merged.add(new XInterval(currentMinimum, currentMaximum));
        currentMinimum = nextMinimum;
        currentMaximum = nextMaximum;
      }
    }
    merged.add(new XInterval(currentMinimum, currentMaximum));
    return List.copyOf(merged);
  }

  /**
   * Rough cost comparison. Sorting n keys is charged n times the bit length of n - 1, and the
   * bitmap two units per interval plus four per 64-column word plus a fixed 32. With 100 intervals
   * over 1000 columns the sort costs 700 and the bitmap 296, so the bitmap wins; with 2 intervals
   * the sort costs 2 and wins.
   */
  private static boolean preferBitmapDilation(int rows, int boundedColumns) {
    long sortedRowWork = rows * (long) (32 - Integer.numberOfLeadingZeros(Math.max(1, rows - 1)));
    long bitmapWork = rows * 2L + ((boundedColumns + Long.SIZE - 1) / Long.SIZE) * 4L + 32L;
    return bitmapWork < sortedRowWork;
  }

  /**
   * Sets one bit per covered column of the row's X extent, counted from boundsMinimumX, then reads
   * runs of set bits back as intervals. These come out sorted and merged without a sort, and
   * touching intervals join because their bits are contiguous.
   */
  private List<XInterval> computeBitmapDilatedIntervalsAtZ(int z, int radiusBlocks,
      int requestedMask, long radiusSquared, int boundsMinimumX, int boundedColumnCount) {
    long[] words = new long[(boundedColumnCount + Long.SIZE - 1) / Long.SIZE];
    // With a single word every interval starts and ends in that word, so no middle-word
    // bookkeeping is needed.
    int[] wordAdditions = words.length == 1 ? null : new int[words.length + 1];
    if (requestedMask == ALL_CATEGORY_MASK) {
      for (DistanceRow distanceRow : distanceRows) {
        long zDelta = Math.abs((long) z - distanceRow.z());
        if (zDelta > radiusBlocks) {
          continue;
        }
        int xRadius = integerFloorSqrt(radiusSquared - zDelta * zDelta);
        for (long encoded : distanceRow.intervals) {
          addDilatedBitmapInterval(words, wordAdditions, boundsMinimumX,
              Math.subtractExact(intervalKeyMinimum(encoded), xRadius),
              Math.addExact(intervalKeyMaximum(encoded), xRadius));
        }
      }
    } else {
      for (RowSpan span : rowSpans) {
        if ((span.categoryMask & requestedMask) == 0) {
          continue;
        }
        long zDelta = Math.abs((long) z - span.z);
        if (zDelta > radiusBlocks) {
          continue;
        }
        int xRadius = integerFloorSqrt(radiusSquared - zDelta * zDelta);
        addDilatedBitmapInterval(words, wordAdditions, boundsMinimumX,
            Math.subtractExact(span.minX, xRadius), Math.addExact(span.maxX, xRadius));
      }
    }
    // Prefix-sums the difference array: a word with non-zero depth lies strictly inside at least
    // one interval and is filled completely.
    if (wordAdditions != null) {
      int depth = 0;
      for (int wordIndex = 0; wordIndex < words.length; wordIndex++) {
        depth += wordAdditions[wordIndex];
        if (depth != 0) {
          words[wordIndex] = -1L;
        }
      }
    }
    ArrayList<XInterval> result = new ArrayList<>();
    // Each run starts at a set bit and ends before the next clear bit; columns map back to X by
    // adding boundsMinimumX.
    for (int start = nextSetBit(words, 0, boundedColumnCount); start < boundedColumnCount;) {
      int end = nextClearBit(words, start, boundedColumnCount);
      result.add(new XInterval(Math.addExact(boundsMinimumX, start),
          Math.addExact(boundsMinimumX, end - 1)));
      // A run that reaches the last column ends the scan.
      if (end == boundedColumnCount) {
        break;
      }
      start = nextSetBit(words, end, boundedColumnCount);
    }
    return List.copyOf(result);
  }

  /**
   * Edge words are masked directly. Whole words strictly between them are only recorded in
   * wordAdditions, +1 at the first and -1 at the last, so a long interval costs constant time. For
   * bits 10 to 199, word 0 gets bits 10 to 63, word 3 gets bits 0 to 7, and words 1 and 2 are
   * marked through the difference array.
   */
  private static void addDilatedBitmapInterval(long[] words, int[] wordAdditions,
      int boundsMinimumX, int minimum, int maximum) {
    int firstBit = Math.toIntExact((long) minimum - boundsMinimumX);
    int lastBitExclusive = Math.toIntExact((long) maximum - boundsMinimumX + 1L);
    int firstWord = firstBit >>> 6;
    int lastWordInclusive = (lastBitExclusive - 1) >>> 6;
    long firstMask = -1L << (firstBit & 63);
    int lastTailBit = lastBitExclusive & 63;
    // A tail bit of zero means the interval ends on a word boundary, so the whole last word is
    // covered.
    long lastMask = lastTailBit == 0 ? -1L : (1L << lastTailBit) - 1L;
    if (firstWord == lastWordInclusive) {
      words[firstWord] |= firstMask & lastMask;
      return;
    }
    words[firstWord] |= firstMask;
    words[lastWordInclusive] |= lastMask;
    if (firstWord + 1 < lastWordInclusive) {
      wordAdditions[firstWord + 1]++;
      wordAdditions[lastWordInclusive]--;
    }
  }

  /**
   * Finds the first set bit at or after startInclusive, or returns endExclusive when there is
   * none.
   */
  private static int nextSetBit(long[] words, int startInclusive, int endExclusive) {
    if (startInclusive >= endExclusive) {
      return endExclusive;
    }
    int wordIndex = startInclusive >>> 6;
    // Masks off the bits below startInclusive in its word.
    long word = words[wordIndex] & (-1L << (startInclusive & 63));
    while (word == 0L) {
      wordIndex++;
      if (wordIndex == words.length) {
        return endExclusive;
      }
      word = words[wordIndex];
    }
    return Math.min((wordIndex << 6) + Long.numberOfTrailingZeros(word), endExclusive);
  }

  /**
   * Same scan over inverted words; clear padding bits past endExclusive invert to set bits, which
   * the final cap turns into endExclusive.
   */
  private static int nextClearBit(long[] words, int startInclusive, int endExclusive) {
    if (startInclusive >= endExclusive) {
      return endExclusive;
    }
    int wordIndex = startInclusive >>> 6;
    long word = ~words[wordIndex] & (-1L << (startInclusive & 63));
    while (word == 0L) {
      wordIndex++;
      if (wordIndex == words.length) {
        return endExclusive;
      }
      word = ~words[wordIndex];
    }
    return Math.min((wordIndex << 6) + Long.numberOfTrailingZeros(word), endExclusive);
  }

  /**
   * Puts minimum in the high 32 bits and maximum with its sign bit flipped in the low 32, so
   * signed long order sorts by minimum and then maximum. Maximum -1 becomes 0x7FFFFFFF and maximum
   * 0 becomes 0x80000000, keeping -1 before 0.
   */
  private static long intervalSortKey(int minimum, int maximum) {
    return ((long) minimum << 32) | ((maximum ^ Integer.MIN_VALUE) & 0xFFFF_FFFFL);
  }

  private static int intervalKeyMinimum(long key) {
    // Arithmetic shift restores the signed minimum.
    return (int) (key >> 32);
  }

  private static int intervalKeyMaximum(long key) {
    // Flipping the sign bit again undoes the encoding.
    return ((int) key) ^ Integer.MIN_VALUE;
  }

  /**
   * Lazily filled row results for one radius, indexed by z - minimumZ; each slot is computed on
   * its first request.
   */
  private final class DilationProfile {
    private final int radiusBlocks;
    private final long minimumZ;
    private final AtomicReferenceArray<List<XInterval>> rows;

    private DilationProfile(int radiusBlocks, int rowCount) {
      this.radiusBlocks = radiusBlocks;
      // Long, so minZ - radius cannot wrap.
      this.minimumZ = (long) bounds.minZ() - radiusBlocks;
      this.rows = new AtomicReferenceArray<>(rowCount);
    }

    private List<XInterval> intervalsAt(int z) {
      long offset = z - minimumZ;
      // Rows beyond the cached range have no source row within the radius, so they are empty.
      if (offset < 0L || offset >= rows.length()) {
        return List.of();
      }
      int index = Math.toIntExact(offset);
      List<XInterval> cached = rows.get(index);
      if (cached != null) {
        return cached;
      }
      List<XInterval> computed = computeDilatedIntervalsAtZ(
          z, radiusBlocks, ALL_CATEGORY_MASK);
      // Concurrent callers may compute the same row. compareAndSet keeps the first stored list and
      // the others return it, so every caller sees one instance per row.
      return rows.compareAndSet(index, null, computed) ? computed : rows.get(index);
    }
  }

  /** Returns a new bounded envelope occupying selected cells within this radius. */
  public LocalPlaceEnvelope dilated(int radiusBlocks, Category resultCategory,
      Category... inputCategories) {
    if (radiusBlocks < 0 || radiusBlocks > MAXIMUM_MATERIALIZED_DILATION_RADIUS) {
      throw new IllegalArgumentException(
          "materialized local-place dilation radius must be in [0,4096]");
    }
    // With no input categories given, every category is dilated.
    int selectedMask = inputCategories == null || inputCategories.length == 0
        ? ALL_CATEGORY_MASK
        : categoryMask(inputCategories[0],
            Arrays.copyOfRange(inputCategories, 1, inputCategories.length));
    Category outputCategory = Objects.requireNonNull(resultCategory, "local-place dilation result category");
    int selectedSpans = 0;
    int minimumZ = Integer.MAX_VALUE;
    int maximumZ = Integer.MIN_VALUE;
    for (RowSpan span : rowSpans) {
      if ((span.categoryMask & selectedMask) == 0) {
        continue;
      }
      selectedSpans++;
      minimumZ = Math.min(minimumZ, span.z);
      maximumZ = Math.max(maximumZ, span.z);
    }
    if (selectedSpans == 0) {
      throw new IllegalArgumentException("selected local-place dilation categories carry no geometry");
    }
    // Each selected span reaches at most 2r + 1 output rows with one interval each, so this
    // product bounds the result's span count; 1000 spans at radius 600 give 1,201,000 and are
    // rejected.
    if (Math.multiplyExact(selectedSpans, radiusBlocks * 2L + 1L) > MAXIMUM_INPUT_SPANS) {
      throw new IllegalArgumentException(
          "local-place envelope requires 1..1000000 row spans");
    }
    long radiusSquared = (long) radiusBlocks * radiusBlocks;
    // Chord half-widths for each row offset 0..r, computed once instead of per span and row.
    int[] chordByAbsoluteDelta = new int[radiusBlocks + 1];
    for (int delta = 0; delta <= radiusBlocks; delta++) {
      chordByAbsoluteDelta[delta] = integerFloorSqrt(radiusSquared - (long) delta * delta);
    }
    int startZ = Math.subtractExact(minimumZ, radiusBlocks);
    int endZ = Math.addExact(maximumZ, radiusBlocks);
    ArrayList<RowSpan> result = new ArrayList<>();
    // Scratch buffer of packed intervals for one output row, grown on demand up to the total span
    // count.
    long[] active = new long[Math.min(64, rowSpans.size())];
    int minimumCursor = 0;
    int maximumCursor = 0;
    // Sweeps every output row from minimumZ - r to maximumZ + r. The two cursors keep a window of
    // source spans whose z lies within r of the current row, and both only move forward because
    // spans are sorted by z; unselected spans in the window are skipped.
    for (int z = startZ;; z++) {
      long minimumSourceZ = (long) z - radiusBlocks;
      long maximumSourceZ = (long) z + radiusBlocks;
      while (minimumCursor < rowSpans.size() && rowSpans.get(minimumCursor).z < minimumSourceZ) {
        minimumCursor++;
      }
      if (maximumCursor < minimumCursor) {
        maximumCursor = minimumCursor;
      }
      while (maximumCursor < rowSpans.size()
          && rowSpans.get(maximumCursor).z <= maximumSourceZ) {
        maximumCursor++;
      }
      int intervalCount = 0;
      for (int cursor = minimumCursor; cursor < maximumCursor; cursor++) {
        RowSpan span = rowSpans.get(cursor);
        if ((span.categoryMask & selectedMask) == 0) {
          continue;
        }
        int chord = chordByAbsoluteDelta[Math.toIntExact(Math.abs((long) z - span.z))];
        if (intervalCount == active.length) {
          // Doubles while that stays within the span count, otherwise jumps to the span count,
          // which the window cannot exceed.
          active = Arrays.copyOf(active,
              active.length <= rowSpans.size() / 2 ? active.length * 2 : rowSpans.size());
        }
        active[intervalCount++] =
            packInterval(Math.subtractExact(span.minX, chord), Math.addExact(span.maxX, chord));
      }
      if (intervalCount != 0) {
        // Same merge as in computeDilatedIntervalsAtZ, emitting one single-category span per
        // merged run.
        Arrays.sort(active, 0, intervalCount);
        int currentMinimum = unpackMinimum(active[0]);
        int currentMaximum = unpackMaximum(active[0]);
        for (int cursor = 1; cursor < intervalCount; cursor++) {
          int nextMinimum = unpackMinimum(active[cursor]);
          int nextMaximum = unpackMaximum(active[cursor]);
          if (nextMinimum <= currentMaximum + 1L) {
            currentMaximum = Math.max(currentMaximum, nextMaximum);
          } else {
            result.add(new RowSpan(z, currentMinimum, currentMaximum, outputCategory.bit()));
            currentMinimum = nextMinimum;
            currentMaximum = nextMaximum;
          }
        }
        result.add(new RowSpan(z, currentMinimum, currentMaximum, outputCategory.bit()));
      }
      // Stops at endZ before incrementing, so an endZ of Integer.MAX_VALUE cannot wrap. Output
      // went out in ascending z and X with touching intervals merged, which is why it is passed as
      // already canonical.
      if (z == endZ) {
        return new LocalPlaceEnvelope(result, true);
      }
    }
  }

  /**
   * Complete-mask path: binary-searches distanceRows for the first row with z >= the query z, then
   * walks outward, always taking the nearer of the two next rows. Rows arrive in non-decreasing z
   * distance, so the first whose squared z distance reaches the best found so far ends the search.
   * Other masks, or points too far from the bounds, use the linear span scan.
   */
  private long squaredDistanceTo(int x, int z, int requestedMask) {
    if (requestedMask == ALL_CATEGORY_MASK && completeDistanceRowsAreLongSafe(x, z)) {
      long best = Long.MAX_VALUE;
      int lowerBound = 0;
      int higherBound = distanceRows.size();
      while (lowerBound < higherBound) {
        int pivot = (lowerBound + higherBound) >>> 1;
        if (distanceRows.get(pivot).z < z) {
          lowerBound = pivot + 1;
        } else {
          higherBound = pivot;
        }
      }
      int lowerIndex = lowerBound - 1;
      int higherIndex = lowerBound;
      while (lowerIndex >= 0 || higherIndex < distanceRows.size()) {
        long lowerDistance = lowerIndex < 0 ? Long.MAX_VALUE : Math.abs((long) z - distanceRows.get(lowerIndex).z);
        long higherDistance = higherIndex >= distanceRows.size()
            ? Long.MAX_VALUE
            : Math.abs((long) z - distanceRows.get(higherIndex).z);
        // Ties take the lower row; the loop condition guarantees at least one side still has a
        // row.
        DistanceRow row = lowerDistance <= higherDistance
            ? distanceRows.get(lowerIndex--)
            : distanceRows.get(higherIndex++);
        long zDistance = Math.abs((long) z - row.z);
        if (zDistance * zDistance >= best) {
          // Rows farther than the current best on each side cannot produce a shorter
          // 2D distance. Terminating here rejects only provably inferior rows.
          break;
        }
        for (long encoded : row.intervals) {
          int minimum = intervalKeyMinimum(encoded);
          int maximum = intervalKeyMaximum(encoded);
          long xDistance = axisDistance(x, minimum, maximum);
          long squared = squaredDistance(xDistance, zDistance);
          if (squared < best) {
            best = squared;
            // A covered cell cannot be beaten, so the search stops at once.
            if (best == 0L) {
              return 0L;
            }
          }
        }
      }
      return best;
    }
    // Linear fallback. It returns Long.MAX_VALUE when no span has a requested category, and
    // Math.multiplyExact and addExact throw on overflow.
    long best = Long.MAX_VALUE;
    for (RowSpan span : rowSpans) {
      if ((span.categoryMask & requestedMask) == 0) {
        continue;
      }
      long xDistance = axisDistance(x, span.minX, span.maxX);
      long zDistance = Math.abs((long) z - span.z);
      long squared = squaredDistance(xDistance, zDistance);
      if (squared < best) {
        best = squared;
        if (best == 0L) {
          return 0L;
        }
      }
    }
    return best;
  }

  /**
   * Allows the fast path only when the point's offset from every bounds edge fits in an int, so
   * each squared axis distance stays below 2^62 and their sum within a long.
   */
  private boolean completeDistanceRowsAreLongSafe(int x, int z) {
    long radius = Math.max(
        Math.max(Math.abs((long) x - bounds.minX()), Math.abs((long) x - bounds.maxX())),
        Math.max(Math.abs((long) z - bounds.minZ()), Math.abs((long) z - bounds.maxZ())));
    return radius <= Integer.MAX_VALUE;
  }

  /** Returns the squared Euclidean block gap, zero if the envelopes intersect. */
  public long squaredMinimumDistanceTo(LocalPlaceEnvelope other) {
    // Compares every span pair of both envelopes at zero translation.
    return at(Translation.ZERO)
        .squaredMinimumDistanceTo(Objects.requireNonNull(other, "other local-place envelope")
            .at(Translation.ZERO));
  }

  /** Returns the exact Euclidean block gap, zero if the envelopes intersect. */
  public double minimumDistanceTo(LocalPlaceEnvelope other) {
    return Math.sqrt(squaredMinimumDistanceTo(other));
  }

  /** Places this envelope at the given translation. */
  public PlacedEnvelope at(int deltaX, int deltaZ) {
    return at(new Translation(deltaX, deltaZ));
  }

  /**
   * Checks the horizontal minimum gap between two translated envelopes without
   * materialising either placement, charging each step to the given work charger.
   */
  boolean hasMinimumGapAt(int thisDeltaX, int thisDeltaZ, LocalPlaceEnvelope other,
      int otherDeltaX, int otherDeltaZ, int minimumGap,
      DynamicRegionalPlanner.FineCspWorkCharger charger, String phase) {
    if (minimumGap < 0) {
      throw new IllegalArgumentException("local-place minimum gap must be non-negative");
    }
    Objects.requireNonNull(other, "other local-place envelope");
    Objects.requireNonNull(charger, "local-place gap work authority");
    if (phase == null || phase.isBlank()) {
      throw new IllegalArgumentException("local-place gap work phase is blank");
    }
    // Translated bounds use addExact, so a translation pushing an edge out of int range throws
    // before any work is charged.
    int minX = Math.addExact(bounds.minX(), thisDeltaX);
    int maxX = Math.addExact(bounds.maxX(), thisDeltaX);
    int minZ = Math.addExact(bounds.minZ(), thisDeltaZ);
    int maxZ = Math.addExact(bounds.maxZ(), thisDeltaZ);
    int otherMinX = Math.addExact(other.bounds.minX(), otherDeltaX);
    int otherMaxX = Math.addExact(other.bounds.maxX(), otherDeltaX);
    int otherMinZ = Math.addExact(other.bounds.minZ(), otherDeltaZ);
    int otherMaxZ = Math.addExact(other.bounds.maxZ(), otherDeltaZ);
    // One unit is charged even when the gap is zero or settled by the bounds.
    charger.reserve(1L, phase);
    if (minimumGap == 0) {
      return true;
    }
    // Bounding boxes at least minimumGap apart settle the question without visiting rows.
    if (!squaredDistanceIsLessThan(PlacedEnvelope.intervalDistance(minX, maxX, otherMinX, otherMaxX),
        PlacedEnvelope.intervalDistance(minZ, maxZ, otherMinZ, otherMaxZ), minimumGap)) {
      return true;
    }

    // Both row lists are sorted in their own translated origin. Keeping one monotone
    // pointer limits the comparison to the active row window for the current minimum Z gap.
    int compareCursor = 0;
    for (DistanceRow row : distanceRows) {
      charger.reserve(1L, phase);
      long thisZ = (long) row.z + thisDeltaZ;
      // Other rows at or below thisZ - gap are far enough away; thisZ 10 with gap 3 skips rows at
      // z 7 or lower. This envelope's rows ascend, so the threshold only rises and the cursor
      // never moves back.
      long minimumOtherZ = thisZ - minimumGap + 1L;
      while (compareCursor < other.distanceRows.size()) {
        charger.reserve(1L, phase);
        if ((long) other.distanceRows.get(compareCursor).z + otherDeltaZ >= minimumOtherZ) {
          break;
        }
        compareCursor++;
      }
      // Rows at or above thisZ + gap are also far enough away; because rows ascend, the scan stops
      // at the first one.
      long maximumOtherZ = thisZ + minimumGap;
      for (int cursor = compareCursor; cursor < other.distanceRows.size(); cursor++) {
        charger.reserve(1L, phase);
        DistanceRow otherRow = other.distanceRows.get(cursor);
        long otherZ = (long) otherRow.z + otherDeltaZ;
        if (otherZ >= maximumOtherZ) {
          break;
        }
        long zDistance = Math.abs(thisZ - otherZ);
        if (!rowIntervalsHaveMinimumGapAt(row.intervals, thisDeltaX, otherRow.intervals,
            otherDeltaX, zDistance, minimumGap, charger, phase)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Two-pointer walk over two sorted, disjoint interval lists on rows zDistance apart, charging
   * one unit per pair. After each pair, the interval that ends further left advances, since any
   * later partner for it lies further right and is farther away. With a positive gap and zDistance
   * below it, overlapping intervals have X distance zero and are rejected before the branch.
   */
  private static boolean rowIntervalsHaveMinimumGapAt(long[] left, int leftDeltaX, long[] right,
      int rightDeltaX, long zDistance, int minimumGap,
      DynamicRegionalPlanner.FineCspWorkCharger charger, String phase) {
    int leftIndex = 0;
    int rightIndex = 0;
    while (leftIndex < left.length && rightIndex < right.length) {
      charger.reserve(1L, phase);
      long leftInterval = left[leftIndex];
      long rightInterval = right[rightIndex];
      long leftMinimumX = (long) intervalKeyMinimum(leftInterval) + leftDeltaX;
      long leftMaximumX = (long) intervalKeyMaximum(leftInterval) + leftDeltaX;
      long rightMinimumX = (long) intervalKeyMinimum(rightInterval) + rightDeltaX;
      long rightMaximumX = (long) intervalKeyMaximum(rightInterval) + rightDeltaX;
      if (squaredDistanceIsLessThan(
          PlacedEnvelope.intervalDistance(leftMinimumX, leftMaximumX, rightMinimumX, rightMaximumX),
          zDistance, minimumGap)) {
        return false;
      }
      if (leftMaximumX < rightMinimumX) {
        leftIndex++;
      } else if (rightMaximumX < leftMinimumX) {
        rightIndex++;
      } else {
        throw new IllegalStateException("overlapping local-place intervals escaped minimum-gap rejection");
      }
    }
    return true;
  }

  /**
   * The placement keeps a reference to this envelope rather than a translated copy of its spans.
   */
  public PlacedEnvelope at(Translation translation) {
    return new PlacedEnvelope(this, Objects.requireNonNull(translation, "local-place translation"));
  }

  /**
   * Encodes through CODEC, so the bytes depend only on the canonical spans and the schema version.
   */
  public byte[] canonicalBytes() {
    return CityWorldV3Math.canonicalBytes(CODEC, this);
  }

  /**
   * Double-checked locking: the volatile read skips the lock once the hash is set, and the second
   * read inside the lock stops two threads from both computing it.
   */
  public String canonicalHash() {
    String hash = canonicalHash;
    if (hash != null) {
      return hash;
    }
    synchronized (this) {
      hash = canonicalHash;
      if (hash == null) {
        hash = CityWorldV3Math.sha256(canonicalBytes());
        canonicalHash = hash;
      }
      return hash;
    }
  }

  @Override
  public boolean equals(Object other) {
    // Canonical lists are maximal runs of constant category mask, so two envelopes describing the
    // same cells and categories have equal lists.
    return this == other
        || other instanceof LocalPlaceEnvelope envelope && rowSpans.equals(envelope.rowSpans);
  }

  @Override
  public int hashCode() {
    return structuralHashCode;
  }

  @Override
  public String toString() {
    return "LocalPlaceEnvelope[spans=" + rowSpans.size() + ", bounds=" + bounds + "]";
  }

  /**
   * Normalises any spans into maximal runs of constant category mask. Spans are grouped by z;
   * within a row each span adds +1 per category at minX and -1 at maxX + 1, and a sweep over
   * sorted boundaries emits a piece wherever some category is active. For [0, 5] BUILT_CORE and
   * [3, 8] DRY_CORE on one row, the pieces are [0, 2] BUILT_CORE, [3, 5] with both, and [6, 8]
   * DRY_CORE. Duplicate spans only raise counts, so they collapse into one.
   */
  private static List<RowSpan> canonicalize(List<RowSpan> requestedSpans) {
    Objects.requireNonNull(requestedSpans, "local-place row spans");
    if (requestedSpans.isEmpty() || requestedSpans.size() > MAXIMUM_INPUT_SPANS) {
      throw new IllegalArgumentException(
          "local-place envelope requires 1..1000000 row spans");
    }
    // Sweep one horizontal row at a time, counting active spans per category.
    TreeMap<Integer, List<RowSpan>> rowsByZ = new TreeMap<>();
    for (RowSpan span : List.copyOf(requestedSpans)) {
      RowSpan validated = Objects.requireNonNull(span, "local-place row span");
      rowsByZ.computeIfAbsent(validated.z, ignored -> new ArrayList<>()).add(validated);
    }

    ArrayList<RowSpan> normalized = new ArrayList<>();
    for (var row : rowsByZ.entrySet()) {
      TreeMap<Long, int[]> events = new TreeMap<>();
      for (RowSpan span : row.getValue()) {
        addCategoryEvent(events, span.minX, span.categoryMask, 1);
        // maxX + 1 is taken in long so a span ending at Integer.MAX_VALUE still gets its closing
        // event.
        addCategoryEvent(events, (long) span.maxX + 1L, span.categoryMask, -1);
      }

      int[] sweepCounts = new int[CATEGORY_COUNT];
      long previousX = 0L;
      boolean hasPrevious = false;
      int activeMask = 0;
      for (var event : events.entrySet()) {
        long boundary = event.getKey();
        // A piece covers previousX to boundary - 1 and is emitted only when some category was
        // active over it.
        if (hasPrevious && previousX < boundary && activeMask != 0) {
          appendCanonical(normalized, row.getKey(), Math.toIntExact(previousX),
              Math.toIntExact(boundary - 1L), activeMask);
        }
        int[] delta = event.getValue();
        for (int category = 0; category < sweepCounts.length; category++) {
          sweepCounts[category] = Math.addExact(sweepCounts[category], delta[category]);
          if (sweepCounts[category] < 0) {
            throw new IllegalStateException("negative local-place sweep count");
          }
        }
        activeMask = activeMask(sweepCounts);
        previousX = boundary;
        hasPrevious = true;
      }
      // Every opening event has a matching closing event, so all counts end at zero; anything else
      // throws.
      if (activeMask != 0) {
        throw new IllegalStateException("unterminated local-place row-span sweep");
      }
    }
    return List.copyOf(normalized);
  }

  /**
   * Accumulates per-category deltas for one X boundary; spans starting or ending at the same X
   * share one entry.
   */
  private static void addCategoryEvent(TreeMap<Long, int[]> events, long x, int categoryMask, int delta) {
    int[] counts = events.computeIfAbsent(x, ignored -> new int[CATEGORY_COUNT]);
    for (Category category : CATEGORY_VALUES) {
      if ((categoryMask & category.bit()) != 0) {
        counts[category.ordinal()] = Math.addExact(counts[category.ordinal()], delta);
      }
    }
  }

  private static int activeMask(int[] counts) {
    int mask = 0;
    for (Category category : CATEGORY_VALUES) {
      if (counts[category.ordinal()] > 0) {
        mask |= category.bit();
      }
    }
    return mask;
  }

  /**
   * Only the count is checked; callers passing alreadyCanonical must supply spans that are sorted,
   * disjoint and merged, as dilated does.
   */
  private static List<RowSpan> requireCanonicalRows(List<RowSpan> requestedSpans) {
    Objects.requireNonNull(requestedSpans, "canonical local-place row spans");
    if (requestedSpans.isEmpty() || requestedSpans.size() > MAXIMUM_INPUT_SPANS) {
      throw new IllegalArgumentException(
          "local-place envelope requires 1..1000000 row spans");
    }
    return List.copyOf(requestedSpans);
  }

  /**
   * Same encoding as intervalSortKey, so packed values sort by minimum and then maximum.
   */
  private static long packInterval(int minimum, int maximum) {
    return (((long) minimum) << 32)
        | Integer.toUnsignedLong(maximum ^ Integer.MIN_VALUE);
  }

  private static int unpackMinimum(long encoded) {
    return (int) (encoded >> 32);
  }

  private static int unpackMaximum(long encoded) {
    return ((int) encoded) ^ Integer.MIN_VALUE;
  }

  /**
   * Extends the previous span instead of appending when it is on the same row, has the same mask
   * and ends just before minX, so [0, 2] followed by [3, 5] with one mask becomes [0, 5].
   */
  private static void appendCanonical(ArrayList<RowSpan> rows, int z, int minX, int maxX,
      int categoryMask) {
    if (!rows.isEmpty()) {
      RowSpan previous = rows.getLast();
      if (previous.z == z && previous.categoryMask == categoryMask
          && (long) previous.maxX + 1L == minX) {
        rows.set(rows.size() - 1, new RowSpan(z, previous.minX, maxX, categoryMask));
        return;
      }
    }
    rows.add(new RowSpan(z, minX, maxX, categoryMask));
  }

  /**
   * minZ and maxZ come from the ends of the z-sorted list; the X extremes need a full scan because
   * every row starts afresh.
   */
  private static Bounds boundsOf(List<RowSpan> spans) {
    int minX = spans.stream().mapToInt(RowSpan::minX).min().orElseThrow();
    int minZ = spans.getFirst().z;
    int maxX = spans.stream().mapToInt(RowSpan::maxX).max().orElseThrow();
    int maxZ = spans.getLast().z;
    return new Bounds(minX, minZ, maxX, maxZ);
  }

  /**
   * Merges each row's spans across categories into sorted, disjoint intervals, joining touching
   * spans too, so [0, 2], [3, 5] and [6, 8] with different masks form one interval [0, 8]. Relies
   * on spans being sorted by z and then minX.
   */
  private static List<DistanceRow> distanceRowsOf(List<RowSpan> spans) {
    ArrayList<DistanceRow> rows = new ArrayList<>();
    long[] intervals = new long[Math.min(16, spans.size())];
    int count = 0;
    int currentZ = spans.getFirst().z;
    for (RowSpan span : spans) {
      if (span.z != currentZ) {
        rows.add(new DistanceRow(currentZ, Arrays.copyOf(intervals, count)));
        count = 0;
        currentZ = span.z;
      }
      if (count != 0) {
        long last = intervals[count - 1];
        int maximum = intervalKeyMaximum(last);
        // Long comparison so maximum + 1 cannot wrap.
        if ((long) span.minX <= (long) maximum + 1L) {
          intervals[count - 1] = intervalSortKey(intervalKeyMinimum(last),
              Math.max(maximum, span.maxX));
          continue;
        }
      }
      if (count == intervals.length) {
        // The buffer is reused across rows; only the used prefix is copied into each DistanceRow.
        intervals = Arrays.copyOf(intervals, Math.multiplyExact(count, 2));
      }
      intervals[count++] = intervalSortKey(span.minX, span.maxX);
    }
    rows.add(new DistanceRow(currentZ, Arrays.copyOf(intervals, count)));
    return List.copyOf(rows);
  }

  /**
   * Zero inside [minimum, maximum], otherwise the gap to the nearer end; coordinate 10 against [2,
   * 6] gives 4.
   */
  private static long axisDistance(long coordinate, long minimum, long maximum) {
    if (coordinate < minimum) {
      return minimum - coordinate;
    }
    return coordinate > maximum ? coordinate - maximum : 0L;
  }

  private static long squaredDistance(long x, long z) {
    return Math.addExact(Math.multiplyExact(x, x), Math.multiplyExact(z, z));
  }

  /**
   * Returns false early when either axis alone reaches the limit, which also keeps both squares
   * below limit² and their sum within a long. For x = 3, z = 4 and limit 5, 9 + 16 = 25 is not
   * below 25, so a gap of 5 holds.
   */
  private static boolean squaredDistanceIsLessThan(long x, long z, int limit) {
    if (x >= limit || z >= limit) {
      return false;
    }
    return x * x + z * z < (long) limit * limit;
  }

  /**
   * Math.sqrt on a double can be off by one for large values; the two loops correct the estimate
   * to the exact floor. For 24 the estimate 4 already satisfies 16 <= 24 < 25.
   */
  private static int integerFloorSqrt(long value) {
    int root = (int) Math.sqrt(value);
    while ((root + 1L) * (root + 1L) <= value) {
      root++;
    }
    while ((long) root * root > value) {
      root--;
    }
    return root;
  }

  /**
   * A null remaining array means no extra categories, while a null element throws.
   */
  private static int categoryMask(Category first, Category... remaining) {
    int mask = Objects.requireNonNull(first, "first local-place category").bit();
    if (remaining != null) {
      for (Category category : remaining) {
        mask |= Objects.requireNonNull(category, "additional local-place category").bit();
      }
    }
    return mask;
  }

  /**
   * Categories a span may carry in any combination; each constant's bit is its ordinal, so
   * reordering constants changes every stored mask and the order of names in encoded spans.
   */
  public enum Category {
    BUILT_CORE("built_core"),
    DRY_CORE("dry_core"),
    LOCAL_BRIDGE_CHANNEL("local_bridge_channel"),
    ABUTMENT("abutment"),
    TRANSITION("transition"),
    FUTURE_RESERVATION("future_reservation");

    public static final Codec<Category> CODEC = Codec.STRING.comapFlatMap(Category::decode,
        Category::serializedName);

    private final String serializedName;

    Category(String serializedName) {
      this.serializedName = serializedName;
    }

    public String serializedName() {
      return serializedName;
    }

    private int bit() {
      return 1 << ordinal();
    }

    /**
     * Trims and lower-cases before matching, so " Built_Core " decodes; null becomes an empty
     * string, which matches no name and yields an error result.
     */
    private static DataResult<Category> decode(String value) {
      String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
      for (Category category : CATEGORY_VALUES) {
        if (category.serializedName.equals(normalized)) {
          return DataResult.success(category);
        }
      }
      return DataResult.error(() -> "unknown local-place category " + value);
    }
  }

  /**
   * One run of cells on row z from minX to maxX inclusive, with a non-empty category bitmask.
   */
  public record RowSpan(int z, int minX, int maxX, int categoryMask) {

    /**
     * Categories are encoded as a list of names in enum order, not as the raw mask.
     */
    public static final Codec<RowSpan> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.INT.fieldOf("z").forGetter(RowSpan::z),
        Codec.INT.fieldOf("min_x").forGetter(RowSpan::minX),
        Codec.INT.fieldOf("max_x").forGetter(RowSpan::maxX),
        Category.CODEC.listOf().fieldOf("categories").forGetter(RowSpan::categories)
    ).apply(instance, RowSpan::decode));

    public RowSpan {
      if (minX > maxX) {
        throw new IllegalArgumentException("local-place row span is reversed");
      }
      // The mask must be non-zero and use only bits of known categories; with six categories a
      // mask of 64 is rejected.
      if (categoryMask == 0 || (categoryMask & ~ALL_CATEGORY_MASK) != 0) {
        throw new IllegalArgumentException("local-place row span has invalid categories");
      }
    }

    public static RowSpan of(int z, int minX, int maxX, Category first, Category... remaining) {
      return new RowSpan(z, minX, maxX, LocalPlaceEnvelope.categoryMask(first, remaining));
    }

    public static RowSpan of(int z, int minX, int maxX, Collection<Category> categories) {
      // Builder path: repeated categories are allowed and just set the same bit.
      return new RowSpan(z, minX, maxX, categoryMask(categories, false));
    }

    private static RowSpan decode(int z, int minX, int maxX, List<Category> categories) {
      // Decode path: repeated category names in a payload are rejected.
      return new RowSpan(z, minX, maxX, categoryMask(categories, true));
    }

    public List<Category> categories() {
      ArrayList<Category> selected = new ArrayList<>(CATEGORY_COUNT);
      for (Category category : CATEGORY_VALUES) {
        if (hasCategory(category)) {
          selected.add(category);
        }
      }
      return List.copyOf(selected);
    }

    public boolean hasCategory(Category category) {
      return (categoryMask & Objects.requireNonNull(category, "local-place category").bit()) != 0;
    }

    /**
     * An empty collection throws, as does a null element.
     */
    private static int categoryMask(Collection<Category> categories, boolean rejectDuplicates) {
      Objects.requireNonNull(categories, "local-place categories");
      EnumSet<Category> selected = EnumSet.noneOf(Category.class);
      for (Category category : categories) {
        Category validated = Objects.requireNonNull(category, "local-place category");
        if (rejectDuplicates && !selected.add(validated)) {
          throw new IllegalArgumentException("duplicate local-place row category");
        }
        selected.add(validated);
      }
      if (selected.isEmpty()) {
        throw new IllegalArgumentException("local-place row requires a category");
      }
      int mask = 0;
      for (Category category : selected) {
        mask |= category.bit();
      }
      return mask;
    }
  }

  /**
   * Inclusive rectangle; construction rejects reversed edges.
   */
  public record Bounds(int minX, int minZ, int maxX, int maxZ) {
    public Bounds {
      if (minX > maxX || minZ > maxZ) {
        throw new IllegalArgumentException("local-place bounds are reversed");
      }
    }

    public boolean contains(int x, int z) {
      return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
    }

    public Bounds translatedBy(Translation translation) {
      Objects.requireNonNull(translation, "local-place translation");
      // addExact throws if a translated edge leaves int range.
      return new Bounds(
          Math.addExact(minX, translation.deltaX()),
          Math.addExact(minZ, translation.deltaZ()),
          Math.addExact(maxX, translation.deltaX()),
          Math.addExact(maxZ, translation.deltaZ()));
    }
  }

  public record Translation(int deltaX, int deltaZ) {

    public static final Translation ZERO = new Translation(0, 0);
  }

  public record XInterval(int minX, int maxX) {

    public XInterval {
      if (minX > maxX) {
        throw new IllegalArgumentException("local-place X interval is reversed");
      }
    }
  }

  /**
   * Merged intervals of one row, ascending and non-touching, encoded with intervalSortKey.
   */
  private record DistanceRow(int z, long[] intervals) {
  }

  /**
   * Counters that PlacedEnvelope.hasMinimumGap fills when a caller passes an instance: whether the
   * bounding boxes alone proved the gap, and how many row and interval pairs were compared.
   */
  static final class MinimumGapDiagnostics {
    private boolean provenByBounds;
    private long rowPairChecks;
    private long intervalPairChecks;

    boolean provenByBounds() {
      return provenByBounds;
    }

    long rowPairChecks() {
      return rowPairChecks;
    }

    long intervalPairChecks() {
      return intervalPairChecks;
    }
  }

  /** A translated view over an immutable envelope. */
  public static final class PlacedEnvelope {
    private final LocalPlaceEnvelope envelope;
    private final Translation translation;
    /**
     * Envelope bounds shifted by the translation, computed once.
     */
    private final Bounds bounds;

    private PlacedEnvelope(LocalPlaceEnvelope envelope, Translation translation) {
      this.envelope = envelope;
      this.translation = translation;
      this.bounds = envelope.bounds.translatedBy(translation);
    }

    public LocalPlaceEnvelope envelope() {
      return envelope;
    }

    public Translation translation() {
      return translation;
    }

    public Bounds bounds() {
      return bounds;
    }

    public boolean contains(int x, int z) {
      // Queries shift the point back into the envelope's own coordinates instead of shifting
      // geometry; subtractExact throws on int overflow.
      return envelope.contains(Math.subtractExact(x, translation.deltaX()),
          Math.subtractExact(z, translation.deltaZ()));
    }

    public boolean contains(int x, int z, Category category) {
      return envelope.contains(Math.subtractExact(x, translation.deltaX()),
          Math.subtractExact(z, translation.deltaZ()), category);
    }

    public boolean contains(int x, int z, Category first, Category... remaining) {
      return envelope.contains(Math.subtractExact(x, translation.deltaX()),
          Math.subtractExact(z, translation.deltaZ()), first, remaining);
    }

    public long squaredDistanceTo(int x, int z) {
      return envelope.squaredDistanceTo(Math.subtractExact(x, translation.deltaX()),
          Math.subtractExact(z, translation.deltaZ()));
    }

    public double distanceTo(int x, int z) {
      return Math.sqrt(squaredDistanceTo(x, z));
    }

    public long squaredDistanceTo(int x, int z, Category first, Category... remaining) {
      return envelope.squaredDistanceTo(Math.subtractExact(x, translation.deltaX()),
          Math.subtractExact(z, translation.deltaZ()), first, remaining);
    }

    /** Distance to the selected categories; infinite when none of them is present. */
    public double distanceTo(int x, int z, Category first, Category... remaining) {
      long squared = squaredDistanceTo(x, z, first, remaining);
      return squared == Long.MAX_VALUE ? Double.POSITIVE_INFINITY : Math.sqrt(squared);
    }

    public boolean containsWithinDilation(int x, int z, int radiusBlocks) {
      return envelope.containsWithinDilation(Math.subtractExact(x, translation.deltaX()),
          Math.subtractExact(z, translation.deltaZ()), radiusBlocks);
    }

    public boolean containsWithinDilation(int x, int z, int radiusBlocks, Category first,
        Category... remaining) {
      return envelope.containsWithinDilation(Math.subtractExact(x, translation.deltaX()),
          Math.subtractExact(z, translation.deltaZ()), radiusBlocks, first, remaining);
    }

    /** Returns translated dilation intervals without making the transient placement a stored geometry. */
    public List<XInterval> dilatedIntervalsAtZ(int z, int radiusBlocks) {
      // Z is shifted into envelope space before the lookup and X back afterwards, so every
      // placement of one envelope shares its per-radius cache.
      return translateIntervals(envelope.dilatedIntervalsAtZ(Math.subtractExact(z, translation.deltaZ()), radiusBlocks));
    }

    public List<XInterval> dilatedIntervalsAtZ(int z, int radiusBlocks, Category first,
        Category... remaining) {
      return translateIntervals(envelope.dilatedIntervalsAtZ(Math.subtractExact(z, translation.deltaZ()),
          radiusBlocks, first, remaining));
    }

    /** Exact squared gap over both translations, zero if the placements intersect. */
    public long squaredMinimumDistanceTo(PlacedEnvelope other) {
      // Compares every span pair, so the cost grows with the product of the span counts, and it
      // stops at the first pair that shares a cell. Math.addExact here takes int arguments and
      // throws if a translated coordinate leaves int range.
      Objects.requireNonNull(other, "other placed local-place envelope");
      long best = Long.MAX_VALUE;
      for (RowSpan span : envelope.rowSpans) {
        long x0 = Math.addExact(span.minX, translation.deltaX());
        long x1 = Math.addExact(span.maxX, translation.deltaX());
        long z = Math.addExact(span.z, translation.deltaZ());
        for (RowSpan otherSpan : other.envelope.rowSpans) {
          long otherX0 = Math.addExact(otherSpan.minX, other.translation.deltaX());
          long otherX1 = Math.addExact(otherSpan.maxX, other.translation.deltaX());
          long otherZ = Math.addExact(otherSpan.z, other.translation.deltaZ());
          long squared = squaredDistance(intervalDistance(x0, x1, otherX0, otherX1),
              Math.abs(z - otherZ));
          if (squared < best) {
            best = squared;
            if (best == 0L) {
              return 0L;
            }
          }
        }
      }
      return best;
    }

    /** Returns the exact Euclidean gap to the other placement. */
    public double minimumDistanceTo(PlacedEnvelope other) {
      return Math.sqrt(squaredMinimumDistanceTo(other));
    }

    /** Returns whether all cells of both placements are at least the given Euclidean gap apart. */
    public boolean hasMinimumGap(PlacedEnvelope other, int minimumGapBlocks) {
      return hasMinimumGap(other, minimumGapBlocks, null);
    }

    boolean hasMinimumGap(PlacedEnvelope other, int minimumGapBlocks,
        MinimumGapDiagnostics diagnostics) {
      if (minimumGapBlocks < 0) {
        throw new IllegalArgumentException("local-place minimum gap must be non-negative");
      }
      Objects.requireNonNull(other, "other placed local-place envelope");
      // Distances are never negative, so a zero gap always holds.
      if (minimumGapBlocks == 0) {
        return true;
      }
      if (!squaredDistanceIsLessThan(
          intervalDistance(bounds.minX(), bounds.maxX(), other.bounds.minX(), other.bounds.maxX()),
          intervalDistance(bounds.minZ(), bounds.maxZ(), other.bounds.minZ(), other.bounds.maxZ()),
          minimumGapBlocks)) {
        // Bounding boxes at least the requested gap apart prove the gap for the
        // geometry inside them.
        if (diagnostics != null) {
          diagnostics.provenByBounds = true;
        }
        return true;
      }

      // Only rows whose world z differs by less than the gap can break it. rowCursor skips the
      // other rows below that window and only moves forward, because this placement's rows ascend
      // in world z.
      List<DistanceRow> rows = envelope.distanceRows;
      List<DistanceRow> otherRows = other.envelope.distanceRows;
      int rowCursor = 0;
      for (DistanceRow row : rows) {
        long rowZ = worldZ(row, translation);
        // rowZ 10 with gap 3 admits other rows at z 8 to 12; rows at 7 or 13 are exactly 3 away
        // and already satisfy the gap.
        long allowedMinimumZ = rowZ - minimumGapBlocks + 1L;
        while (rowCursor < otherRows.size()
            && worldZ(otherRows.get(rowCursor), other.translation) < allowedMinimumZ) {
          rowCursor++;
        }
        long excludedMaximumZ = rowZ + minimumGapBlocks;
        for (int candidateCursor = rowCursor; candidateCursor < otherRows.size(); candidateCursor++) {
          DistanceRow otherRow = otherRows.get(candidateCursor);
          long otherZ = worldZ(otherRow, other.translation);
          if (otherZ >= excludedMaximumZ) {
            // Candidate rows are sorted in translated-world Z, so later rows are farther away.
            break;
          }
          if (diagnostics != null) {
            diagnostics.rowPairChecks++;
          }
          long zDistance = Math.abs(rowZ - otherZ);
          if (!rowIntervalsHaveMinimumGap(row.intervals, translation.deltaX(), otherRow.intervals,
              other.translation.deltaX(), zDistance, minimumGapBlocks, diagnostics)) {
            return false;
          }
        }
      }
      return true;
    }

    /**
     * A gap of 1 fails only at squared distance 0, so this is true exactly when the placements
     * share a cell.
     */
    public boolean overlaps(PlacedEnvelope other) {
      return !hasMinimumGap(other, 1);
    }

    private static long worldZ(DistanceRow row, Translation translation) {
      return (long) row.z + translation.deltaZ();
    }

    /**
     * Same two-pointer walk as rowIntervalsHaveMinimumGapAt, counting interval pairs in the
     * diagnostics instead of charging work.
     */
    private static boolean rowIntervalsHaveMinimumGap(long[] left, int leftDeltaX, long[] right,
        int rightDeltaX, long zDistance, int minimumGapBlocks, MinimumGapDiagnostics diagnostics) {
      int leftIndex = 0;
      int rightIndex = 0;
      while (leftIndex < left.length && rightIndex < right.length) {
        long leftInterval = left[leftIndex];
        long rightInterval = right[rightIndex];
        long leftMinimumX = (long) intervalKeyMinimum(leftInterval) + leftDeltaX;
        long leftMaximumX = (long) intervalKeyMaximum(leftInterval) + leftDeltaX;
        long rightMinimumX = (long) intervalKeyMinimum(rightInterval) + rightDeltaX;
        long rightMaximumX = (long) intervalKeyMaximum(rightInterval) + rightDeltaX;
        long xDistance = intervalDistance(leftMinimumX, leftMaximumX, rightMinimumX, rightMaximumX);
        if (diagnostics != null) {
          diagnostics.intervalPairChecks++;
        }
        if (squaredDistanceIsLessThan(xDistance, zDistance, minimumGapBlocks)) {
          return false;
        }
        if (leftMaximumX < rightMinimumX) {
          leftIndex++;
        } else if (rightMaximumX < leftMinimumX) {
          rightIndex++;
        } else {
          throw new IllegalStateException("overlapping local-place intervals escaped minimum-gap rejection");
        }
      }
      return true;
    }

    private List<XInterval> translateIntervals(List<XInterval> intervals) {
      // Returns the input list itself when there is nothing to shift.
      if (translation.deltaX() == 0 || intervals.isEmpty()) {
        return intervals;
      }
      return intervals.stream()
          .map(interval -> new XInterval(Math.addExact(interval.minX, translation.deltaX()),
              Math.addExact(interval.maxX, translation.deltaX())))
          .toList();
    }

    @Override
    public boolean equals(Object other) {
      return this == other
          || other instanceof PlacedEnvelope placed && envelope.equals(placed.envelope)
          && translation.equals(placed.translation);
    }

    @Override
    public int hashCode() {
      return 31 * envelope.hashCode() + translation.hashCode();
    }

    @Override
    public String toString() {
      return "PlacedEnvelope[translation=" + translation + ", bounds=" + bounds + "]";
    }

    /**
     * Gap between two closed intervals on one axis, zero when they overlap; [0, 2] and [5, 7] are
     * 3 apart.
     */
    private static long intervalDistance(long leftMinimum, long leftMaximum, long rightMinimum,
        long rightMaximum) {
      if (leftMaximum < rightMinimum) {
        return rightMinimum - leftMaximum;
      }
      return rightMaximum < leftMinimum ? leftMinimum - rightMaximum : 0L;
    }
  }
}
