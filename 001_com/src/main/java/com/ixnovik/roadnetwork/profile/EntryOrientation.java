/*
 * Lists the four compass directions an entry can face.
 */
package com.ixnovik.roadnetwork.profile;

public enum EntryOrientation { NORTH, EAST, SOUTH, WEST }
