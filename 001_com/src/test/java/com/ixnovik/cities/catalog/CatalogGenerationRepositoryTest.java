package com.ixnovik.cities.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

/** CI1 rule: the shipped catalog loads and validates; an entry naming an unknown block fails the load. */
class CatalogGenerationRepositoryTest {
    private static final String SHIPPED_ROOT = JsonParser.parseReader(new InputStreamReader(
            open(ResourceLocation.parse("b7_cities:catalog/generations.json")).orElseThrow(), StandardCharsets.UTF_8))
            .getAsJsonObject().getAsJsonObject("current").get("root_sha256").getAsString();

    private static Optional<InputStream> open(ResourceLocation id) {
        return Optional.ofNullable(CatalogGenerationRepositoryTest.class.getClassLoader()
                .getResourceAsStream("data/" + id.getNamespace() + "/" + id.getPath()));
    }

    @Test
    void loadsShippedGenerationAndRejectsUnknownBlock() {
        CatalogGenerationSet set = new CatalogGenerationRepository().load(
                CatalogGenerationRepositoryTest::open, (type, id) -> true);
        assertEquals(SHIPPED_ROOT, set.currentDescriptor().rootSha256());
        assertFalse(set.require(SHIPPED_ROOT).buildings().isEmpty());

        CatalogLoadException failure = assertThrows(CatalogLoadException.class, () -> new CatalogGenerationRepository().load(
                CatalogGenerationRepositoryTest::open,
                (type, id) -> !(type == CatalogRegistryType.BLOCK && id.equals(ResourceLocation.parse("minecraft:stone")))));
        assertTrue(failure.getMessage().contains("Unknown BLOCK registry id"), failure.getMessage());
    }
}
