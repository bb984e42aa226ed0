/*
 * Describes the byte, identity, text and work budget for one codec run, each field bounded by a
 * hard maximum in the constructor. defaults() returns exactly those maxima, and rootSha256
 * fingerprints the budget together with its version.
 */
package com.ixnovik.roadnetwork.naming.gateway;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record GatewayCityIdentityIndexCodecLimits(
   int maxBytes,
   int maxIdentities,
   int maxTextUtf8Bytes,
   long maxWorkUnits
) {

   public static final int BUDGET_VERSION = 1;
   public static final int HARD_MAX_BYTES = GatewayCityIdentityIndexCodec.MAX_BYTES;
   public static final int HARD_MAX_TEXT_UTF8_BYTES = 1024;
   public static final long HARD_MAX_WORK_UNITS = 1048576L;

   public GatewayCityIdentityIndexCodecLimits {
      require(maxBytes, HARD_MAX_BYTES, "maxBytes");
      // Identities are capped at 262144; at four work units each, the default work budget of
      // 1048576 units allows the same number.
      require(maxIdentities, 262144, "maxIdentities");
      require(maxTextUtf8Bytes, HARD_MAX_TEXT_UTF8_BYTES, "maxTextUtf8Bytes");
      if (maxWorkUnits <= 0 || maxWorkUnits > HARD_MAX_WORK_UNITS) {
         throw new IllegalArgumentException("invalid maxWorkUnits");
      }
   }

   public static GatewayCityIdentityIndexCodecLimits defaults() {
      return new GatewayCityIdentityIndexCodecLimits(
         HARD_MAX_BYTES,
         262144,
         HARD_MAX_TEXT_UTF8_BYTES,
         HARD_MAX_WORK_UNITS
      );
   }

   public String rootSha256() {
      // BUDGET_VERSION is hashed first, so a different version gives a different root even for
      // identical limits.
      return new CanonicalSha256("dtc-road-network:gateway-city-identity-codec-limits:v1")
         .put((long) BUDGET_VERSION)
         .put(maxBytes)
         .put(maxIdentities)
         .put(maxTextUtf8Bytes)
         .put(maxWorkUnits)
         .finish();
   }

   private static void require(int value, int maximum, String name) {
      // Zero and negative values fail as well as values above the maximum.
      if (value <= 0 || value > maximum) {
         throw new IllegalArgumentException("invalid " + name);
      }
   }
}
