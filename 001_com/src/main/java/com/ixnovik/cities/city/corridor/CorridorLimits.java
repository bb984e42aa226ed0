/*
 * Holds the validated bounds used to plan road corridors: widths, grades, curves, cut and fill,
 * tunnels, bridges, search sizes, height range and retaining height. The two shorter constructors
 * funnel into the full one: the one without a retaining height passes 0, and the one without a
 * fill policy adds RoadFillLimits.disabled(). The full constructor checks every range and
 * cross-field relation in one condition and throws a single generic IllegalArgumentException. The
 * derived maximumLocalDeck methods size local deck components from the fill limits and return 0
 * when fill is disabled.
 */
package com.ixnovik.cities.city.corridor;

/** Validated bounds for road corridor planning. */
public record CorridorLimits(
    int roadWidth,
    int sidewalkWidth,
    int clearance,
    int foundationDepth,
    int bridgeDeckThickness,
    double maxGrade,
    double maxGradeChange,
    double minCurveRadius,
    double maxCurveChange,
    double maxSampleGap,
    int maxOpenCutDepth,
    double maxOpenCutLength,
    int maxFillDepth,
    RoadFillLimits fillLimits,
    int minTunnelCover,
    int tunnelSideMass,
    double minTunnelLength,
    double maxTunnelLength,
    int maxPortalCutDepth,
    double maxPortalLength,
    double maxUnsupportedBridgeSpan,
    int minBridgeDrop,
    int waterFreeboard,
    int maxCandidates,
    int maxStations,
    int maxColumns,
    int maxCells,
    int minY,
    int maxY,
    int maxRetainingHeight) {
  /**
   * Full set except retaining height, which is passed as 0, so retaining walls stay off.
   */
  public CorridorLimits(
      int roadWidth,
      int sidewalkWidth,
      int clearance,
      int foundationDepth,
      int bridgeDeckThickness,
      double maxGrade,
      double maxGradeChange,
      double minCurveRadius,
      double maxCurveChange,
      double maxSampleGap,
      int maxOpenCutDepth,
      double maxOpenCutLength,
      int maxFillDepth,
      RoadFillLimits fillLimits,
      int minTunnelCover,
      int tunnelSideMass,
      double minTunnelLength,
      double maxTunnelLength,
      int maxPortalCutDepth,
      double maxPortalLength,
      double maxUnsupportedBridgeSpan,
      int minBridgeDrop,
      int waterFreeboard,
      int maxCandidates,
      int maxStations,
      int maxColumns,
      int maxCells,
      int minY,
      int maxY) {
    this(roadWidth, sidewalkWidth, clearance, foundationDepth, bridgeDeckThickness, maxGrade,
        maxGradeChange, minCurveRadius, maxCurveChange, maxSampleGap, maxOpenCutDepth,
        maxOpenCutLength, maxFillDepth, fillLimits, minTunnelCover, tunnelSideMass, minTunnelLength,
        maxTunnelLength, maxPortalCutDepth, maxPortalLength, maxUnsupportedBridgeSpan, minBridgeDrop,
        waterFreeboard, maxCandidates, maxStations, maxColumns, maxCells, minY, maxY, 0);
  }

  /**
   * Form without a fill policy; the disabled policy has all zero limits, so the fill-related
   * checks pass and the retaining height must stay 0.
   */
  public CorridorLimits(
      int roadWidth,
      int sidewalkWidth,
      int clearance,
      int foundationDepth,
      int bridgeDeckThickness,
      double maxGrade,
      double maxGradeChange,
      double minCurveRadius,
      double maxCurveChange,
      double maxSampleGap,
      int maxOpenCutDepth,
      double maxOpenCutLength,
      int maxFillDepth,
      int minTunnelCover,
      int tunnelSideMass,
      double minTunnelLength,
      double maxTunnelLength,
      int maxPortalCutDepth,
      double maxPortalLength,
      double maxUnsupportedBridgeSpan,
      int minBridgeDrop,
      int waterFreeboard,
      int maxCandidates,
      int maxStations,
      int maxColumns,
      int maxCells,
      int minY,
      int maxY) {
    this(roadWidth, sidewalkWidth, clearance, foundationDepth, bridgeDeckThickness, maxGrade,
        maxGradeChange, minCurveRadius, maxCurveChange, maxSampleGap, maxOpenCutDepth,
        maxOpenCutLength, maxFillDepth, RoadFillLimits.disabled(), minTunnelCover, tunnelSideMass,
        minTunnelLength, maxTunnelLength, maxPortalCutDepth, maxPortalLength,
        maxUnsupportedBridgeSpan, minBridgeDrop, waterFreeboard, maxCandidates, maxStations,
        maxColumns, maxCells, minY, maxY);
  }

  public CorridorLimits(
      int roadWidth,
      int sidewalkWidth,
      int clearance,
      int foundationDepth,
      int bridgeDeckThickness,
      double maxGrade,
      double maxGradeChange,
      double minCurveRadius,
      double maxCurveChange,
      double maxSampleGap,
      int maxOpenCutDepth,
      double maxOpenCutLength,
      int maxFillDepth,
      RoadFillLimits fillLimits,
      int minTunnelCover,
      int tunnelSideMass,
      double minTunnelLength,
      double maxTunnelLength,
      int maxPortalCutDepth,
      double maxPortalLength,
      double maxUnsupportedBridgeSpan,
      int minBridgeDrop,
      int waterFreeboard,
      int maxCandidates,
      int maxStations,
      int maxColumns,
      int maxCells,
      int minY,
      int maxY,
      int maxRetainingHeight) {
    // Rejected before the range check, because that check calls methods on the fill policy.
    if (fillLimits == null) {
      throw new IllegalArgumentException("Missing bounded road-fill policy");
    }
    // Besides the plain ranges there are cross-field rules. The curve radius must be at least half
    // the total width, e.g. with road 8 and sidewalk 3 it must be at least (8 + 6) / 2 = 7, which
    // the default 18.0 passes. maxGrade may not exceed 1/6 (about 0.167), the bridge drop must
    // exceed the fill depth (default 4 > 2), and portal cuts must be at least as deep as open
    // cuts. With fill enabled, the foundation depth must be 2 or 3, and a positive retaining
    // height needs fill enabled and at least the fill's exposed height.
    if (roadWidth < 3 || roadWidth > 32
        || sidewalkWidth < 3 || sidewalkWidth > 8
        || clearance < 3 || clearance > 12
        || foundationDepth < 1 || foundationDepth > 8
        || bridgeDeckThickness < 1 || bridgeDeckThickness > 4
        || !positive(maxGrade) || maxGrade > 1.0 / 6.0 || !positive(maxGradeChange)
        || maxGradeChange > maxGrade
        || !positive(minCurveRadius) || minCurveRadius < (roadWidth + 2.0 * sidewalkWidth) / 2.0
        || !positive(maxCurveChange) || maxCurveChange > 1.0
        || !positive(maxSampleGap) || maxSampleGap > 1.5
        || maxOpenCutDepth < 0 || maxOpenCutDepth > 3 || !positive(maxOpenCutLength)
        || maxOpenCutLength > 32.0 || maxFillDepth < 0 || maxFillDepth > 4
        || minTunnelCover < 2 || minTunnelCover > 16 || tunnelSideMass < 1
        || tunnelSideMass > 8 || !positive(minTunnelLength) || !positive(maxTunnelLength)
        || minTunnelLength > maxTunnelLength || maxTunnelLength > 512.0
        || maxPortalCutDepth < maxOpenCutDepth || maxPortalCutDepth > 16
        || !positive(maxPortalLength)
        || maxPortalLength > 12.0 || !positive(maxUnsupportedBridgeSpan)
        || maxUnsupportedBridgeSpan > 64.0
        || minBridgeDrop <= maxFillDepth
        || waterFreeboard < 2 || waterFreeboard > 12
        || maxCandidates < 1 || maxCandidates > 64
        || maxStations < 2 || maxStations > 8192
        || maxColumns < 1 || maxColumns > 262_144
        || maxCells < 1 || maxCells > 4_000_000
        || (fillLimits.enabled() && (foundationDepth < 2 || foundationDepth > 3))
        || fillLimits.sectionSpanBlocks() > maxColumns
        || fillLimits.maxSectionArea() > maxColumns
        || fillLimits.maxSectionVolume() > maxCells
        || fillLimits.maxTotalVolume() > maxCells
        || (fillLimits.enabled() && fillLimits.maxExposedHeight() > maxFillDepth)
        || maxRetainingHeight < 0 || maxRetainingHeight > 32
        || (maxRetainingHeight > 0
            && (!fillLimits.enabled() || maxRetainingHeight < fillLimits.maxExposedHeight()))
        || minY < -4096 || maxY > 4095 || minY >= maxY) {
      // One message covers every failed bound, so the exception does not say which value was
      // wrong.
      throw new IllegalArgumentException("Invalid bounded road corridor policy");
    }
    this.roadWidth = roadWidth;
    this.sidewalkWidth = sidewalkWidth;
    this.clearance = clearance;
    this.foundationDepth = foundationDepth;
    this.bridgeDeckThickness = bridgeDeckThickness;
    this.maxGrade = maxGrade;
    this.maxGradeChange = maxGradeChange;
    this.minCurveRadius = minCurveRadius;
    this.maxCurveChange = maxCurveChange;
    this.maxSampleGap = maxSampleGap;
    this.maxOpenCutDepth = maxOpenCutDepth;
    this.maxOpenCutLength = maxOpenCutLength;
    this.maxFillDepth = maxFillDepth;
    this.fillLimits = fillLimits;
    this.minTunnelCover = minTunnelCover;
    this.tunnelSideMass = tunnelSideMass;
    this.minTunnelLength = minTunnelLength;
    this.maxTunnelLength = maxTunnelLength;
    this.maxPortalCutDepth = maxPortalCutDepth;
    this.maxPortalLength = maxPortalLength;
    this.maxUnsupportedBridgeSpan = maxUnsupportedBridgeSpan;
    this.minBridgeDrop = minBridgeDrop;
    this.waterFreeboard = waterFreeboard;
    this.maxCandidates = maxCandidates;
    this.maxStations = maxStations;
    this.maxColumns = maxColumns;
    this.maxCells = maxCells;
    this.minY = minY;
    this.maxY = maxY;
    this.maxRetainingHeight = maxRetainingHeight;
  }

  public int totalWidth() {
    // Road plus a sidewalk on each side; the defaults give 8 + 2 * 3 = 14.
    return roadWidth + 2 * sidewalkWidth;
  }

  /** With fill enabled, one block deeper than the fill policy's maximum depth. */
  public int maximumSurfaceFillDepth() {
    // addExact throws on int overflow instead of wrapping; e.g. a fill maxDepth of 4 gives 5, and
    // with fill disabled the corridor's own maxFillDepth is returned unchanged.
    return fillLimits.enabled()
        ? Math.addExact(fillLimits.maxDepth(), 1)
        : maxFillDepth;
  }

  public int maximumLocalDeckComponentSpan() {
    // One block more than a sidewalk, capped by the fill section span; e.g. sidewalk 3 with span 8
    // gives 4.
    return fillLimits.enabled()
        ? Math.min(Math.addExact(sidewalkWidth, 1), fillLimits.sectionSpanBlocks())
        : 0;
  }

  public int maximumLocalDeckComponentCells() {
    // Cells of one component are capped by the corridor's total width and by the smallest fill
    // area or volume limit; e.g. width 14 with area 64 gives 14.
    return fillLimits.enabled()
        ? Math.min(totalWidth(), Math.min(fillLimits.maxSectionArea(),
            Math.min(fillLimits.maxSectionVolume(), fillLimits.maxTotalVolume())))
        : 0;
  }

  public int maximumLocalDeckComponents() {
    // The component count is capped by the station limit, the fill section span and the total
    // local deck cell budget below.
    return fillLimits.enabled()
        ? Math.min(maxStations, Math.min(fillLimits.sectionSpanBlocks(), maximumLocalDeckCells()))
        : 0;
  }

  public int maximumLocalDeckCells() {
    // The total cells are capped by maxColumns and by the smallest of the fill area and volume
    // limits.
    return fillLimits.enabled()
        ? Math.min(maxColumns, Math.min(fillLimits.maxSectionArea(),
            Math.min(fillLimits.maxSectionVolume(), fillLimits.maxTotalVolume())))
        : 0;
  }

  public CorridorLimits withFiniteRetainingHeight(int retainingHeight) {
    // Rebuilds through the full constructor, so the new height is validated: a positive value
    // needs fill enabled and at least maxExposedHeight, so on mainRoadDefaults, which has fill
    // disabled, any positive value throws.
    return new CorridorLimits(roadWidth, sidewalkWidth, clearance, foundationDepth,
        bridgeDeckThickness, maxGrade, maxGradeChange, minCurveRadius, maxCurveChange,
        maxSampleGap, maxOpenCutDepth, maxOpenCutLength, maxFillDepth, fillLimits, minTunnelCover,
        tunnelSideMass, minTunnelLength, maxTunnelLength, maxPortalCutDepth, maxPortalLength,
        maxUnsupportedBridgeSpan, minBridgeDrop, waterFreeboard, maxCandidates, maxStations,
        maxColumns, maxCells, minY, maxY, retainingHeight);
  }

  public static CorridorLimits mainRoadDefaults() {
    // Uses the constructor without a fill policy, so these defaults have fill disabled and a
    // retaining height of 0.
    return new CorridorLimits(8, 3, 5, 2, 2, 0.125, 0.035, 18.0, 0.05, 1.25,
        2, 16.0, 2, 3, 2, 6.0, 128.0, 8, 6.0, 32.0, 4,
        3, 16, 4096, 80_000, 1_000_000, -64, 319);
  }

  /**
   * Infinities and NaN are rejected here because a NaN fails every comparison and would otherwise
   * slip past the upper-bound checks.
   */
  private static boolean positive(double value) {
    return Double.isFinite(value) && value > 0.0;
  }
}
