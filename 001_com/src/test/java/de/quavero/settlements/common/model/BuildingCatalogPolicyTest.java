package de.quavero.settlements.common.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.quavero.settlements.common.model.BuildingCatalogPolicy.LocationRole;
import java.util.LinkedHashSet;
import java.util.List;
import org.junit.jupiter.api.Test;

/** A mission building's content hash covers its encoded roles, so they keep one order in every run: the enum's. */
class BuildingCatalogPolicyTest {
    @Test
    void rolesKeepEnumOrderWhateverTheirGivenOrder() {
        BuildingCatalogPolicy policy = new BuildingCatalogPolicy(new LinkedHashSet<>(List.of(LocationRole.HAMLET,
                LocationRole.VILLAGE, LocationRole.SMALL_TOWN, LocationRole.TRADER_TOWN, LocationRole.CAPITAL)), null, 0, 0);
        assertEquals(List.of(LocationRole.CAPITAL, LocationRole.TRADER_TOWN, LocationRole.SMALL_TOWN, LocationRole.VILLAGE,
                LocationRole.HAMLET), List.copyOf(policy.allowedLocationRoles()));
    }
}
