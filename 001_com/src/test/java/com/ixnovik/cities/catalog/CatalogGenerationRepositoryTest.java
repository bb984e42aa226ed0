/*
 * Checks that the shipped catalog generation set loads through CatalogGenerationRepository when
 * every registry id is accepted, and that the load fails once a single block id is refused. It
 * also converts a hand-built structure tag with Catalog211Remap and checks that CatalogIndex.parse
 * rejects JSON containing a comment. Both tests read resources from the test classpath through the
 * shared open helper.
 */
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
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

/** CI1 rule: the shipped catalog loads and validates; an entry naming an unknown block fails the load. */
class CatalogGenerationRepositoryTest {
    /**
     * Expected root hash, read from the "current" object of the shipped generations.json;
     * orElseThrow fails class setup if that resource is absent, so neither test runs without it.
     */
    private static final String SHIPPED_ROOT = JsonParser.parseReader(new InputStreamReader(
            open(ResourceLocation.parse("b7_cities:catalog/generations.json")).orElseThrow(), StandardCharsets.UTF_8))
            .getAsJsonObject().getAsJsonObject("current").get("root_sha256").getAsString();

    /**
     * Resolves an id to a classpath resource under data/<namespace>/<path>, e.g.
     * b7_cities:catalog/generations.json becomes data/b7_cities/catalog/generations.json; an
     * absent resource yields an empty Optional.
     */
    private static Optional<InputStream> open(ResourceLocation id) {
        return Optional.ofNullable(CatalogGenerationRepositoryTest.class.getClassLoader()
                .getResourceAsStream("data/" + id.getNamespace() + "/" + id.getPath()));
    }

    @Test
    void loadsShippedGenerationAndRejectsUnknownBlock() {
        // The second argument decides whether a registry id exists; accepting every id isolates
        // catalog parsing from the game registries.
        CatalogGenerationSet set = new CatalogGenerationRepository().load(
                CatalogGenerationRepositoryTest::open, (type, id) -> true);
        assertEquals(SHIPPED_ROOT, set.currentDescriptor().rootSha256());
        assertFalse(set.require(SHIPPED_ROOT).buildings().isEmpty());

        // Only BLOCK minecraft:stone is refused, so this failure depends on the shipped catalog
        // naming that block somewhere.
        CatalogLoadException failure = assertThrows(CatalogLoadException.class, () -> new CatalogGenerationRepository().load(
                CatalogGenerationRepositoryTest::open,
                (type, id) -> !(type == CatalogRegistryType.BLOCK && id.equals(ResourceLocation.parse("minecraft:stone")))));
        assertTrue(failure.getMessage().contains("Unknown BLOCK registry id"), failure.getMessage());
    }

    @Test
    void shelfStateLandsInEveryPaletteAndIndexJsonIsStrict() {
        CompoundTag root = new CompoundTag();
        // The structure's DataVersion is set relative to Catalog211Remap.DATA_VERSION before
        // conversion.
        root.putInt("DataVersion", Catalog211Remap.DATA_VERSION + 1);
        ListTag palettes = new ListTag();
        // Two palettes, each holding one oak_shelf state; after conversion each must hold two, so
        // the added state has to reach every palette, not just the first.
        for (int i = 0; i < 2; i++) {
            CompoundTag shelf = new CompoundTag();
            shelf.putString("Name", "minecraft:oak_shelf");
            ListTag palette = new ListTag();
            palette.add(shelf);
            palettes.add(palette);
        }
        root.put("palettes", palettes);
        // One block pointing at palette index 0, the shelf state.
        CompoundTag block = new CompoundTag();
        block.putInt("state", 0);
        ListTag blocks = new ListTag();
        blocks.add(block);
        root.put("blocks", blocks);
        Catalog211Remap.convertStructure(root);
        assertEquals(2, palettes.getList(0).size());
        assertEquals(2, palettes.getList(1).size());

        // A comment inside an object is something lenient parsers accept; the index parser must
        // reject it and name strict JSON in the message.
        CatalogLoadException failure = assertThrows(CatalogLoadException.class,
                () -> CatalogIndex.parse("{/* comment */}".getBytes(StandardCharsets.UTF_8)));
        assertTrue(failure.getMessage().contains("strict JSON"), failure.getMessage());
    }
}
