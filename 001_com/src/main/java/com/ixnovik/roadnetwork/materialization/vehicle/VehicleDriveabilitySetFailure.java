/*
 * Lists result codes: NONE, a binding mismatch, four budget overruns, a route verification
 * rejection and unstable input.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

public enum VehicleDriveabilitySetFailure {
	NONE,
	TURN_PROFILE_SET_BINDING_MISMATCH,
	ROUTE_BUDGET_EXCEEDED,
	STATION_BUDGET_EXCEEDED,
	CLAIM_BUDGET_EXCEEDED,
	WORK_BUDGET_EXCEEDED,
	ROUTE_VERIFICATION_REJECTED,
	UNSTABLE_INPUT
}
