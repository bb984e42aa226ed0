/*
 * Size caps for the material plan codec, each checked on construction to be at least 1 and no more
 * than its HARD_MAX constant. defaults supplies DEFAULT_MAX_BYTES for bytes and the hard maximum
 * for every other cap. rootSha256 hashes a version value and all eight caps in declaration order,
 * so two limit objects with equal fields share a root.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.material;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record ViewpointMaterialIntentPlanCodecLimits(int maxBytes, int maxIntents, int maxChunks, int maxSourceMaterials, int maxActiveReferences, int maxTransitions, int maxIntentsPerChunk, long maxWorkUnits) {
   /**
    * rootSha256 hashes the literal 1L in this position; it does not read this constant.
    */
   public static final int BUDGET_VERSION = 1;
   public static final int HARD_MAX_BYTES = 67108864;
   public static final int DEFAULT_MAX_BYTES = 33554432;
   public static final int HARD_MAX_INTENTS = 1048576;
   public static final int HARD_MAX_CHUNKS = 262144;
   public static final int HARD_MAX_SOURCE_MATERIALS = 1048576;
   public static final int HARD_MAX_ACTIVE_REFERENCES = 1048576;
   public static final int HARD_MAX_TRANSITIONS = 1048576;
   public static final int HARD_MAX_INTENTS_PER_CHUNK = 1048576;
   public static final long HARD_MAX_WORK_UNITS = 268435456L;

   /**
    * Each int cap must be in 1 through the literal passed to require, and those literals repeat
    * the HARD_MAX values; for example, maxChunks 262145 throws "invalid maxChunks".
    */
   public ViewpointMaterialIntentPlanCodecLimits(int maxBytes, int maxIntents, int maxChunks, int maxSourceMaterials, int maxActiveReferences, int maxTransitions, int maxIntentsPerChunk, long maxWorkUnits) {
      require(maxBytes, 67108864, "maxBytes");
      require(maxIntents, 1048576, "maxIntents");
      require(maxChunks, 262144, "maxChunks");
      require(maxSourceMaterials, 1048576, "maxSourceMaterials");
      require(maxActiveReferences, 1048576, "maxActiveReferences");
      require(maxTransitions, 1048576, "maxTransitions");
      require(maxIntentsPerChunk, 1048576, "maxIntentsPerChunk");
      // Work units are a long, so they are checked here instead of through the int-only require.
      if (maxWorkUnits <= 0L || maxWorkUnits > 268435456L) {
         throw new IllegalArgumentException("invalid maxWorkUnits");
      }
      this.maxBytes = maxBytes;
      this.maxIntents = maxIntents;
      this.maxChunks = maxChunks;
      this.maxSourceMaterials = maxSourceMaterials;
      this.maxActiveReferences = maxActiveReferences;
      this.maxTransitions = maxTransitions;
      this.maxIntentsPerChunk = maxIntentsPerChunk;
      this.maxWorkUnits = maxWorkUnits;
   }

   public static ViewpointMaterialIntentPlanCodecLimits defaults() {
      return new ViewpointMaterialIntentPlanCodecLimits(
         33554432, 1048576, 262144, 1048576, 1048576, 1048576, 1048576, 268435456L);
   }

   /**
    * The domain tag, the leading version value and the field order all feed the hash; reordering
    * any of them changes the root.
    */
   public String rootSha256() {
      return new CanonicalSha256("dtc-road-network:viewpoint-material-codec-limits:v1")
         .put(1L).put(this.maxBytes).put(this.maxIntents).put(this.maxChunks)
         .put(this.maxSourceMaterials).put(this.maxActiveReferences)
         .put(this.maxTransitions).put(this.maxIntentsPerChunk)
         .put(this.maxWorkUnits).finish();
   }

   /**
    * Zero and negative values are rejected along with values above the maximum.
    */
   private static void require(int value, int maximum, String name) {
      if (value <= 0 || value > maximum) {
         throw new IllegalArgumentException("invalid " + name);
      }
   }
}
