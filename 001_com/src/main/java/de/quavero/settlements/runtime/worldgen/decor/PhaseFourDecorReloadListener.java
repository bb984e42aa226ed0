/*
 * Loads the phase-four static decor JSON during a resource reload. The background prepare stage
 * reads the whole file into a string, decodes it with DtcJson into PhaseFourDecorDocument and runs
 * validated() on it. Apply then hands the result to the shared PhaseFourDecorCatalog and logs the
 * palette counts and generation from the returned snapshot.
 */
package de.quavero.settlements.runtime.worldgen.decor;

import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.runtime.DtcSettlements;

import java.io.IOException;
import java.io.Reader;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

public final class PhaseFourDecorReloadListener
    extends SimplePreparableReloadListener<PhaseFourDecorDocument> {
  public static final ResourceLocation LISTENER_ID =
      DtcSettlements.id("phase_four_static_decor");
  public static final ResourceLocation RESOURCE =
      DtcSettlements.id("worldgen/phase_four_static_decor.json");
  private static final Logger LOGGER = LogUtils.getLogger();

  @Override
  protected PhaseFourDecorDocument prepare(ResourceManager resources, ProfilerFiller profiler) {
    // A missing resource throws before the try, so it is not rewrapped; the reload fails without
    // reaching apply.
    Resource resource =
        resources.getResource(RESOURCE)
            .orElseThrow(
                () ->
                    new JsonParseException(
                        "Missing Phase-4 decor contract " + RESOURCE));
    try (Reader reader = resource.openAsReader()) {
      StringBuilder source = new StringBuilder();
      char[] buffer = new char[8192];
      int read;
      // Reader.read returns -1 only at end of stream, so each chunk of up to 8192 chars is
      // appended until the whole file is in source.
      while ((read = reader.read(buffer)) >= 0) {
        source.append(buffer, 0, read);
      }
      return DtcJson.fromJson(source.toString(), PhaseFourDecorDocument.class)
          .validated();
    } catch (IOException | RuntimeException exception) {
      throw new JsonParseException("Cannot load Phase-4 decor contract", exception);
    }
  }

  @Override
  protected void apply(
      PhaseFourDecorDocument document,
      ResourceManager resources,
      ProfilerFiller profiler) {
    PhaseFourDecorCatalog.Snapshot snapshot =
        PhaseFourDecorCatalog.get().replace(document);
    // The logged counts are read from the snapshot's per-biome maps, not from the document's
    // lists.
    LOGGER.info(
        "Loaded {} natural + {} roadside loot-free Phase-4 biome decor palettes, generation={}",
        snapshot.palettesByBiome().size(),
        snapshot.roadsidePalettesByBiome().size(),
        snapshot.generation());
  }
}
