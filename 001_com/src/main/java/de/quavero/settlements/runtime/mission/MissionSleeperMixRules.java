/*
 * Holds a fixed table of per-stage weights that decides whether a mission sleeper is normal or
 * strengthened. Each Row applies from its own stage up to the stage before the next row. at(stage)
 * returns the last row whose start does not exceed the stage. A draw from 0 up to but not
 * including totalWeight then picks the variant through Row.strengthened.
 */
package de.quavero.settlements.runtime.mission;

import java.util.List;

/** Immutable DTC stage policy for mission sleeper mixtures. */
public final class MissionSleeperMixRules {
  public static final int POLICY_VERSION = 1;
  public static final int MAX_STAGE = 720;

  /**
   * Validation keeps the stage within 1 to MAX_STAGE and the weights non-negative, and requires a
   * positive sum that fits in an int, so totalWeight can never overflow.
   */
  public record Row(int stage, int normalWeight, int strengthenedWeight) {
    public Row {
      if (stage < 1 || stage > MAX_STAGE || normalWeight < 0 || strengthenedWeight < 0
        || (long) normalWeight + strengthenedWeight < 1
        || (long) normalWeight + strengthenedWeight > Integer.MAX_VALUE) {
        throw new IllegalArgumentException("Invalid mission sleeper mixture");
      }
    }

    public int totalWeight() {
      return normalWeight + strengthenedWeight;
    }

    /**
     * The low strengthenedWeight draws mean strengthened. For Row(70, 707, 40) the total is 747,
     * draws 0 to 39 are strengthened and 40 to 746 are normal. Rows with strengthened weight 0 are
     * never strengthened.
     */
    public boolean strengthened(int draw) {
      if (draw < 0 || draw >= totalWeight()) {
        throw new IllegalArgumentException("Draw is outside this mixture");
      }
      return draw < strengthenedWeight;
    }
  }

  /**
   * The entries must stay in ascending stage order and start at stage 1, because at() relies on
   * both when it scans.
   */
  private static final List<Row> ROWS = List.of(
    new Row(1, 1000, 0), new Row(2, 1100, 0), new Row(5, 1000, 0), new Row(8, 1100, 0),
    new Row(11, 1100, 0), new Row(14, 1000, 0), new Row(18, 1000, 0), new Row(22, 1000, 0),
    new Row(27, 1100, 0), new Row(31, 1000, 0), new Row(36, 853, 0), new Row(41, 861, 0),
    new Row(46, 910, 0), new Row(52, 913, 0), new Row(58, 822, 0), new Row(64, 743, 0),
    new Row(70, 707, 40), new Row(76, 451, 110), new Row(82, 472, 174), new Row(89, 557, 228),
    new Row(96, 515, 177), new Row(103, 671, 201), new Row(110, 747, 149), new Row(117, 591, 185),
    new Row(125, 461, 294), new Row(132, 400, 320), new Row(140, 560, 349), new Row(148, 100, 697),
    new Row(156, 400, 464), new Row(164, 300, 625), new Row(172, 500, 560), new Row(181, 200, 666),
    new Row(189, 600, 352), new Row(198, 300, 910), new Row(207, 300, 856), new Row(216, 300, 821),
    new Row(225, 300, 867), new Row(234, 300, 1000), new Row(243, 300, 1125), new Row(252, 400, 875),
    new Row(262, 500, 535), new Row(272, 400, 675), new Row(281, 500, 835), new Row(291, 100, 1160),
    new Row(301, 500, 950), new Row(311, 400, 960), new Row(322, 200, 1010), new Row(332, 200, 1300),
    new Row(343, 200, 1200), new Row(353, 600, 750), new Row(364, 300, 650), new Row(374, 300, 950),
    new Row(385, 200, 1300), new Row(396, 500, 810), new Row(407, 300, 1000), new Row(419, 260, 1200),
    new Row(430, 300, 1000), new Row(441, 500, 900), new Row(453, 300, 1100), new Row(464, 400, 1050),
    new Row(476, 400, 900), new Row(488, 300, 1000), new Row(500, 400, 1050), new Row(512, 500, 850),
    new Row(524, 500, 950), new Row(536, 100, 1100), new Row(548, 660, 500), new Row(560, 400, 900),
    new Row(573, 300, 1000), new Row(585, 360, 850), new Row(598, 360, 1050), new Row(610, 560, 550),
    new Row(623, 360, 900), new Row(636, 700, 600), new Row(649, 300, 1100), new Row(662, 400, 1050),
    new Row(675, 500, 950), new Row(688, 300, 900), new Row(702, 400, 810), new Row(715, 600, 650)
  );

  private MissionSleeperMixRules() {
  }

  /**
   * Linear scan that stops at the first row starting after the stage. Stage 100 resolves to the
   * row for 96, because 103 exceeds 100, and stage 720 resolves to the row for 715.
   */
  public static Row at(int stage) {
    if (stage < 1 || stage > MAX_STAGE) {
      throw new IllegalArgumentException("Stage is outside policy");
    }
    Row current = ROWS.getFirst();
    for (Row row : ROWS) {
      if (row.stage() > stage) {
        break;
      }
      current = row;
    }
    return current;
  }
}
