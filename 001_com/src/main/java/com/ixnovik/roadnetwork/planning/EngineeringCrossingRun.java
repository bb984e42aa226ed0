/*
 * Gives bridge and tunnel evidence runs a shared view of segment bounds and tokens, so that they
 * can be sorted deterministically.
 */
package com.ixnovik.roadnetwork.planning;

import java.util.Comparator;

/** One disjoint, complete evidence run. */
public sealed interface EngineeringCrossingRun
        permits BridgeRunEvidence, TunnelRunEvidence {

    /**
     * Sorts by first segment, then last segment, then kind token, then canonical token, so runs
     * over the same span still get a fixed order.
     */
    Comparator<EngineeringCrossingRun> CANONICAL_ORDER =
            Comparator.comparingInt(EngineeringCrossingRun::firstSegmentOrdinal)
                    .thenComparingInt(EngineeringCrossingRun::lastSegmentOrdinal)
                    .thenComparing(EngineeringCrossingRun::kindToken)
                    .thenComparing(EngineeringCrossingRun::canonicalToken);

    int firstSegmentOrdinal();

    int lastSegmentOrdinal();

    String kindToken();

    String canonicalToken();
}
