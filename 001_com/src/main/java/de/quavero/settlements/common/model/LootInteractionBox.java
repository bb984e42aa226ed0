package de.quavero.settlements.common.model;

/** Interaction box of a loot node in sixteenths of a block, relative to its anchor block. */
public record LootInteractionBox(int minXSixteenths, int minYSixteenths, int minZSixteenths,
                                 int maxXSixteenths, int maxYSixteenths, int maxZSixteenths) {
}
