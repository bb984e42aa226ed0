/*
 * Lists the four structural roles a sign part can have, from PANEL to FOUNDATION.
 */
package com.ixnovik.roadnetwork.signage.placement;

public enum SignStructureRole { PANEL, POST, CROSSBEAM, FOUNDATION }
