package com.ixnovik.cities.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

/** CI1 rule: the shipped catalog loads and validates; an entry naming an unknown block fails the load. */
class CatalogGenerationRepositoryTest {
    private static final String SHIPPED_ROOT = "38e7172947a1e592fe9449471a94639c6fa5430e4563398ffd7dfc522ae254fe";

    private static Optional<InputStream> open(ResourceLocation id) {
        return Optional.ofNullable(CatalogGenerationRepositoryTest.class.getClassLoader()
                .getResourceAsStream("data/" + id.getNamespace() + "/" + id.getPath()));
    }

    @Test
    void loadsShippedGenerationAndRejectsUnknownBlock() {
        CatalogGenerationSet set = new CatalogGenerationRepository().load(
                CatalogGenerationRepositoryTest::open, (type, id) -> true);
        assertEquals(SHIPPED_ROOT, set.currentDescriptor().rootSha256());
        assertTrue(set.require(SHIPPED_ROOT).buildings().stream()
                .anyMatch(b -> b.id().equals(ResourceLocation.parse("b7_cities:plain_house"))));

        CatalogLoadException failure = assertThrows(CatalogLoadException.class, () -> new CatalogGenerationRepository().load(
                CatalogGenerationRepositoryTest::open,
                (type, id) -> !(type == CatalogRegistryType.BLOCK && id.equals(ResourceLocation.parse("minecraft:stone")))));
        assertTrue(failure.getMessage().contains("Unknown BLOCK registry id"), failure.getMessage());
    }
}
