package de.calsator.world;

/**
 * Alias table for the {@code horror_element_mod} namespace that {@link B7World} registers.
 * <p>
 * Each row is {@code {aliasPath, fullId}}: the alias {@code horror_element_mod:<aliasPath>}
 * resolves to {@code fullId}. The rows pair the pool names of the horror compatibility pools
 * with the template ids they point at (see RuntimeAssertionsGameTestInstance).
 */
public final class HorrorStandIns {

    public static final String[][] MAP = {
            {"entitytower", "horror_element_mod:entity_tower"},
            {"fortified_church", "horror_element_mod:haunted_church"},
            {"labyrinth", "horror_element_mod:small_labyrinth"},
            {"psycho_house", "horror_element_mod:horror_fabric"},
            {"crucifiedsect", "horror_element_mod:crucified_sect"},
            {"villagertree", "horror_element_mod:villager_tree"},
    };

    private HorrorStandIns() {}
}
