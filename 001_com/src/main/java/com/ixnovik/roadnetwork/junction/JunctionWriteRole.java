package com.ixnovik.roadnetwork.junction;

/** Purpose of a voxel written by a junction. */
public enum JunctionWriteRole { ROAD_SURFACE, PEDESTRIAN_SURFACE, CLEARANCE_RESERVATION, MARKING, SUPPORT, TUNNEL_SHELL }
