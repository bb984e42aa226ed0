package de.ixvenia.b7overgrowth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** OG1: the launcher starts b7_overgrowth (with the client side, which builds the creative tabs); its five blocks, their items and its tab are registered. */
class B7OvergrowthStartTest {
    @TempDir
    static Path gameDir;

    @Test
    void blocksItemsAndTabAreRegistered() {
        StandInLauncher launcher = StandInLauncher.start(gameDir, true);
        try {
            List<String> names = List.of("weeds", "asphalt_weeds", "asphalt_weeds_dry", "sidewalk_moss", "sidewalk_weeds_dry");
            for (String name : names) {
                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(B7Overgrowth.MOD_ID, name);
                assertTrue(BuiltInRegistries.BLOCK.containsKey(id), name);
                assertTrue(BuiltInRegistries.ITEM.containsKey(id), name);
            }
            var tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(ResourceLocation.fromNamespaceAndPath(B7Overgrowth.MOD_ID, "overgrowth"));
            assertEquals(names.size(), tab.getDisplayItems().size());
        } finally {
            launcher.stop();
        }
    }
}
