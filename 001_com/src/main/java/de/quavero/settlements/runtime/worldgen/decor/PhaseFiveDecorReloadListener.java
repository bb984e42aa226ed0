/*
 * Loads one JSON decor palette from the active resource packs during a resource reload. The
 * background prepare stage decodes it with DecorPalette's codec. The apply stage runs after
 * prepare, receives the decoded palette and stores it in the shared PhaseFiveDecorCatalog.
 */
package de.quavero.settlements.runtime.worldgen.decor;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;

import de.quavero.settlements.runtime.DtcSettlements;

import java.io.IOException;
import java.io.Reader;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

public final class PhaseFiveDecorReloadListener
    extends SimplePreparableReloadListener<DecorPalette> {
  public static final ResourceLocation LISTENER_ID =
      DtcSettlements.id("phase_five_loot_decor");
  public static final ResourceLocation RESOURCE =
      DtcSettlements.id("decor_palette/start_forest_ground.json");
  private static final Logger LOGGER = LogUtils.getLogger();

  @Override
  protected DecorPalette prepare(ResourceManager manager, ProfilerFiller profiler) {
    // A missing file throws here, outside the try, so its message is not rewrapped; the reload
    // fails before apply and this listener does not replace the catalog.
    Resource resource = manager.getResource(RESOURCE)
        .orElseThrow(() -> new JsonParseException("Missing Phase-5 decor palette " + RESOURCE));
    try (Reader reader = resource.openAsReader()) {
      return DecorPalette.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseReader(reader))
          .getOrThrow(error -> new JsonParseException("Invalid Phase-5 decor palette: " + error));
    } catch (IOException | RuntimeException exception) {
      throw new JsonParseException("Cannot load Phase-5 decor palette", exception);
    }
  }

  @Override
  protected void apply(DecorPalette prepared, ResourceManager manager, ProfilerFiller profiler) {
    PhaseFiveDecorCatalog.Snapshot snapshot = PhaseFiveDecorCatalog.get().replace(prepared);
    // Only LOOT-role entries are counted, and only for the log line; the count has no effect on
    // what the catalog stores.
    long loot = prepared.entries().stream()
        .filter(entry -> entry.role() == DecorPalette.Role.LOOT)
        .count();
    LOGGER.info("Loaded Phase-5 loot decor palette {} with {} loot entries, generation={}",
        prepared.paletteId(), loot, snapshot.generation());
  }
}
