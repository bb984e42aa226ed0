package de.quavero.settlements.runtime.worldgen.placement;

/**
 * Marks a structure placement that drops candidate chunks clashing with city reservations; the
 * compatibility audit counts the structure sets that use one.
 */
public interface CityReservationAwarePlacement {
}
