package com.ixnovik.roadnetwork.materialization.vehicle;

/** Road zone a roadside decoration is placed in. */
public enum RoadsideDecorationZone {
    /**
     * Declaration order sets ordinal() and the natural compareTo order of these constants.
     */
    OUTER_SHOULDER,
    LAY_BY,
    SERVICE_PAD,
    CARRIAGEWAY
}
