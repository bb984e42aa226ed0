package de.calsator.stadtbild.mixin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.cities.city.v5.V5Raster;
import java.nio.file.Path;
import java.util.Arrays;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The host applies b7_stadtbild's mixin config: SchnellRasterMixin's redirect is merged into b7_cities' V5Raster. */
class SchnellRasterMixinTest {
    @Test
    void rasterHypotIsRedirectedToSchnell(@TempDir Path gameDir) {
        StandInLauncher launcher = StandInLauncher.start(gameDir, false);
        try {
            assertTrue(Arrays.stream(V5Raster.class.getDeclaredMethods()).anyMatch(m -> m.getName().endsWith("b7stadtbild$hypot")));
        } finally {
            launcher.stop();
        }
    }
}
