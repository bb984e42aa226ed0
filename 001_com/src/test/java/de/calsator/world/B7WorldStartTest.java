/*
 * Starts a server and checks, for six pool names, that each resolves through both the block and
 * the item registry to its horror_element_mod template.
 */
package de.calsator.world;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** BI1: after the start the horror pool names that RuntimeAssertionsGameTestInstance asks for resolve to their templates as blocks and items. */
class B7WorldStartTest {
    @Test
    void startRegistersHorrorAliases(@TempDir Path gameDir) {
        StandInLauncher launcher = StandInLauncher.start(gameDir, false);
        try {
            // Each entry is pool=template, split on spaces and then on the equals sign.
            for (String pool : "entitytower=entity_tower fortified_church=haunted_church labyrinth=small_labyrinth psycho_house=horror_fabric crucifiedsect=crucified_sect villagertree=villager_tree".split(" ")) {
                String[] alias = pool.split("=");
                ResourceLocation template = ResourceLocation.fromNamespaceAndPath("horror_element_mod", alias[1]);
                // The pool name is looked up in the template's namespace and must resolve to the
                // template id.
                assertEquals(template, BuiltInRegistries.BLOCK.resolve(template.withPath(alias[0])));
                assertEquals(template, BuiltInRegistries.ITEM.resolve(template.withPath(alias[0])));
            }
        } finally {
            // In finally, so a failing assertion still stops the server.
            launcher.stop();
        }
    }
}
