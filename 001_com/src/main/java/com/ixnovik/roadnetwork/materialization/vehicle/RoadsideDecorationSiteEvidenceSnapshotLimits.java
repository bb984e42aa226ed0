/*
 * Holds the resource budgets for capturing decoration-site evidence. Each caller value must be
 * between zero and a fixed hard maximum, and rootSha256 digests the hard maxima together with the
 * chosen values so receipts record the exact budget used.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/**
 * Independently captured resource budget for decoration-site evidence.
 *
 * <p>Callers may lower budgets but only up to the fixed hard maxima.</p>
 */
public record RoadsideDecorationSiteEvidenceSnapshotLimits(
      int maxChunks,
      int maxCells,
      int maxCellsPerChunk,
      long maxStateCharacters,
      long maxWorkUnits) {
   public static final int BUDGET_VERSION = 1;
   public static final int HARD_MAX_CHUNKS = 250_000;
   public static final int HARD_MAX_CELLS =
         RoadsideDecorationSiteLimits.HARD_MAX_UNIQUE_CELLS;
   /**
    * The per-chunk cap uses the same hard maximum as the whole-demand cell cap.
    */
   public static final int HARD_MAX_CELLS_PER_CHUNK =
         RoadsideDecorationSiteEvidenceSnapshotLimits.HARD_MAX_CELLS;
   public static final long HARD_MAX_STATE_CHARACTERS = 128_000_000L;
   public static final long HARD_MAX_WORK_UNITS = 256_000_000L;

   /**
    * Zero is a valid value for every budget, and a zero budget rejects any demand that needs that
    * resource.
    */
   public
   RoadsideDecorationSiteEvidenceSnapshotLimits {
      require(maxChunks, HARD_MAX_CHUNKS, "maxChunks");
      require(maxCells, HARD_MAX_CELLS, "maxCells");
      require(maxCellsPerChunk, HARD_MAX_CELLS_PER_CHUNK,
            "maxCellsPerChunk");
      if (maxStateCharacters < 0L
            || maxStateCharacters > HARD_MAX_STATE_CHARACTERS) {
         throw new IllegalArgumentException("invalid maxStateCharacters");
      }
      if (maxWorkUnits < 0L || maxWorkUnits > HARD_MAX_WORK_UNITS) {
         throw new IllegalArgumentException("invalid maxWorkUnits");
      }
   }

   /**
    * Default values that stay within every hard maximum, for example 50,000 chunks against the
    * hard maximum of 250,000.
    */
   public static
   RoadsideDecorationSiteEvidenceSnapshotLimits defaults() {
      return new RoadsideDecorationSiteEvidenceSnapshotLimits(
            50_000, 500_000, 65_536, 32_000_000L, 64_000_000L);
   }

   /**
    * The digest covers the budget version and all hard maxima along with the chosen values, so
    * changing either gives a different root.
    */
   public
   String rootSha256() {
      return new CanonicalSha256(
            "dtc-road-network:"
                  + "roadside-decoration-site-evidence-snapshot-" +
                  "limits:v1")
            .put((long) BUDGET_VERSION)
            .put((long) HARD_MAX_CHUNKS)
            .put(HARD_MAX_CELLS)
            .put(HARD_MAX_CELLS_PER_CHUNK)
            .put(HARD_MAX_STATE_CHARACTERS)
            .put(HARD_MAX_WORK_UNITS)
            .put(this.maxChunks)
            .put(this.maxCells)
            .put(this.maxCellsPerChunk)
            .put(this.maxStateCharacters)
            .put(this.maxWorkUnits)
            .finish();
   }

   private static
   void require(int value, int maximum, String name) {
      if (value < 0 || value > maximum) {
         throw new IllegalArgumentException("invalid " + name);
      }
   }
}
