/*
 * Holds fixed integer limits and a version number as compile-time constants; the private
 * constructor keeps the class from being instantiated.
 */
package com.ixnovik.roadnetwork.structure;

public final class StructureBudgets {
  public static final int BUDGET_VERSION = 1;
  public static final int MAX_PARTS = 65_536;
  public static final int MAX_CHUNKS = 4_096;
  public static final int MAX_PARTS_PER_CHUNK = 4_096;
  public static final int MAX_ALIGNMENT_STATIONS = 8_192;
  public static final int MAX_TUNNEL_STATIONS = 4_096;
  public static final int MAX_BRIDGE_PIERS = 512;
  public static final int MAX_UNSUPPORTED_BRIDGE_STATIONS = 64;

  private StructureBudgets() {}
}
