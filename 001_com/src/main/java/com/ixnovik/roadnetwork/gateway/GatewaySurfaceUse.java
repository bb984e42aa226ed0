/*
 * Role of a lateral surface cell: a footpath on either side, or a vehicle lane.
 */
package com.ixnovik.roadnetwork.gateway;

public enum GatewaySurfaceUse { LEFT_FOOTPATH, VEHICLE, RIGHT_FOOTPATH }
