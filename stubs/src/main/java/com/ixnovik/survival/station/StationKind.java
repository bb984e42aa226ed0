// Stand-in for b7_survival (com.ixnovik.survival.station.StationKind): the kinds of crafting station; b7_survival is not in this commit, so no kind is known.
package com.ixnovik.survival.station;

public enum StationKind {
}
