package de.calsator.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** BI1: the launcher constructs B7World and its horror aliases land in the block and item registries. */
class B7WorldStartTest {
    @Test
    void startRegistersHorrorAliasesAndStops(@TempDir Path gameDir) {
        StandInLauncher launcher = StandInLauncher.start(gameDir, false);
        try {
            assertTrue(launcher.modInstances().stream().anyMatch(B7World.class::isInstance));
            assertTrue(ModList.get().isLoaded("b7_cities"));
            for (String[] row : HorrorStandIns.MAP) {
                ResourceLocation alias = ResourceLocation.fromNamespaceAndPath("horror_element_mod", row[0]);
                assertEquals(ResourceLocation.parse(row[1]), BuiltInRegistries.BLOCK.resolve(alias));
                assertEquals(ResourceLocation.parse(row[1]), BuiltInRegistries.ITEM.resolve(alias));
            }
            assertEquals(1, launcher.runCommand("stop"));
        } finally {
            launcher.stop();
        }
    }
}
