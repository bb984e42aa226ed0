package de.quavero.settlements.runtime.api;

/** A world interaction box in sixteenths of a block. */
public record WorldInteractionBox(int minXSixteenths, int minYSixteenths, int minZSixteenths,
                                  int maxXSixteenths, int maxYSixteenths, int maxZSixteenths) {
}
