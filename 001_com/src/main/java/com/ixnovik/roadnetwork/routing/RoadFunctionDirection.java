/*
 * Lists exactly two opposite directions: first to second, or second to first.
 */
package com.ixnovik.roadnetwork.routing;

public enum RoadFunctionDirection {
  FIRST_TO_SECOND,
  SECOND_TO_FIRST
}
