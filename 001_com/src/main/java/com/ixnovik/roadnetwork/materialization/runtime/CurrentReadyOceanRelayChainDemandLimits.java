/*
 * Holds the upper bounds for cities, gateways, obligations and work units, rejects any value
 * outside its fixed ceiling when the record is built, and hashes the chosen bounds into a digest.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record CurrentReadyOceanRelayChainDemandLimits(
    int maxCities,
    int maxGateways,
    int maxObligations,
    long maxWorkUnits) {
  public static final int FORMAT_VERSION = 1;
  public static final int HARD_MAX_CITIES = 256;
  public static final int HARD_MAX_GATEWAYS = 32_768;
  /**
   * The extra slot leaves room for one attachment obligation per gateway plus the single
   * whole-chain obligation the receipt allows.
   */
  public static final int HARD_MAX_OBLIGATIONS = HARD_MAX_GATEWAYS + 1;
  /**
   * 1L << 20 is 1,048,576 work units.
   */
  public static final long HARD_MAX_WORK_UNITS = 1L << 20;

  /**
   * Each field must lie in 1 up to its ceiling, so zero or negative limits fail.
   */
  public CurrentReadyOceanRelayChainDemandLimits {
    if (maxCities < 1
        || maxCities > HARD_MAX_CITIES
        || maxGateways < 1
        || maxGateways > HARD_MAX_GATEWAYS
        || maxObligations < 1
        || maxObligations > HARD_MAX_OBLIGATIONS
        || maxWorkUnits < 1
        || maxWorkUnits > HARD_MAX_WORK_UNITS) {
      throw new IllegalArgumentException("INVALID_CURRENT_READY_OCEAN_RELAY_CHAIN_DEMAND_LIMITS");
    }
  }

  public static CurrentReadyOceanRelayChainDemandLimits defaults() {
    return new CurrentReadyOceanRelayChainDemandLimits(
        HARD_MAX_CITIES, HARD_MAX_GATEWAYS, HARD_MAX_OBLIGATIONS, HARD_MAX_WORK_UNITS);
  }

  /**
   * The format version and every limit go in, in declared order, so changing any of them yields a
   * different digest.
   */
  public String rootSha256() {
    return new CanonicalSha256("dtc-road-network:current-ready-ocean-relay-chain-demand-limits:v1")
        .put((long) FORMAT_VERSION)
        .put(maxCities)
        .put(maxGateways)
        .put(maxObligations)
        .put(maxWorkUnits)
        .finish();
  }
}
