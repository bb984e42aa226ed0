/*
 * Starts a server through StandInLauncher and checks what
 * DtcV4CatalogTemplateWriter.setBlockIfChanged actually leaves in the level for a sweet berry
 * bush. It then checks DtcNaturalGroundMaterials on the biome registry: which family a desert
 * biome is classified as and which existing surface states that biome keeps. The launcher is
 * stopped in a finally block so a failed assertion still shuts the server down.
 */
package com.ixnovik.cities.city.materialization.v4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quavero.dtc.biomes.DtcBiomeKeys;
import de.quavero.dtc.biomes.api.DtcNaturalGroundMaterials;
import java.nio.file.Path;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** BI13, BI6: what the city template writer writes, as the host's mixins and the biomes' ground API shape it. */
class CityTemplateBerryMixinTest {
    @Test
    void templateWriterPlacesFernForBerryBushAndKeepsOnlyItsBiomesGround(@TempDir Path gameDir) {
        StandInLauncher launcher = StandInLauncher.start(gameDir, false);
        try {
            ServerLevel level = launcher.server().overworld();
            BlockPos pos = new BlockPos(3, 70, 3);
            // The first write reports a change, yet the level ends up holding a fern instead of
            // the requested bush.
            assertTrue(DtcV4CatalogTemplateWriter.setBlockIfChanged(level, pos, Blocks.SWEET_BERRY_BUSH.defaultBlockState()));
            assertSame(Blocks.FERN, level.getBlockState(pos).getBlock());
            // Repeating the same request reports no change, so the comparison treats the fern
            // already present as satisfying the berry bush request.
            assertFalse(DtcV4CatalogTemplateWriter.setBlockIfChanged(level, pos, Blocks.SWEET_BERRY_BUSH.defaultBlockState()));

            Registry<Biome> biomes = level.registryAccess().registryOrThrow(Registries.BIOME);
            var desert = biomes.getHolderOrThrow(DtcBiomeKeys.DESERT);
            var sand = Blocks.SAND.defaultBlockState();
            assertEquals(Optional.of(DtcNaturalGroundMaterials.Family.DESERT), DtcNaturalGroundMaterials.classify(desert));
            // Sand is returned as the same instance for the DtcBiomeKeys desert, while grass gives
            // null.
            assertSame(sand, DtcNaturalGroundMaterials.retainExistingSurfaceOrNull(desert, sand));
            assertNull(DtcNaturalGroundMaterials.retainExistingSurfaceOrNull(desert, Blocks.GRASS_BLOCK.defaultBlockState()));
            // The vanilla desert key does not keep sand, so retention follows the DtcBiomeKeys
            // biome and not only its desert look.
            assertNull(DtcNaturalGroundMaterials.retainExistingSurfaceOrNull(biomes.getHolderOrThrow(Biomes.DESERT), sand));
        } finally {
            launcher.stop();
        }
    }
}
