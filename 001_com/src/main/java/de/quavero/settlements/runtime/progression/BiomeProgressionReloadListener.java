/*
 * Loads the biome progression JSON resource during Minecraft resource reloads and installs it in
 * BiomeProgressionCatalog. Read and decode errors are rethrown as JsonParseException from prepare.
 * A successful apply logs the new snapshot's hash, thresholds and generation.
 */
package de.quavero.settlements.runtime.progression;

import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import de.quavero.settlements.common.progression.BiomeProgressionCodec;
import de.quavero.settlements.common.progression.BiomeProgressionDefinition;
import de.quavero.settlements.runtime.DtcSettlements;

import java.io.IOException;
import java.io.Reader;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

/**
 * Minecraft reload boundary. The resource is decoded in the prepare phase and
 * only handed to the catalog in the apply phase, so a resource that fails to
 * load never replaces the current catalog contents.
 */
public final class BiomeProgressionReloadListener extends SimplePreparableReloadListener<BiomeProgressionDefinition> {
    public static final ResourceLocation LISTENER_ID = DtcSettlements.id("biome_progression");
    public static final ResourceLocation RESOURCE =
            DtcSettlements.id("progression/biome_progression.json");

    private static final Logger LOGGER = LogUtils.getLogger();

    @Override
    protected BiomeProgressionDefinition prepare(ResourceManager resourceManager, ProfilerFiller profiler) {
        // A missing resource counts as a failure, not a skip. The reload stops here instead of
        // continuing with no definition.
        Resource resource = resourceManager.getResource(RESOURCE)
                .orElseThrow(() -> new JsonParseException(
                        "Missing required DTC biome progression " + RESOURCE));
        try (Reader reader = resource.openAsReader()) {
            var json = new StringBuilder();
            var buffer = new char[8192];
            int read;
            // read returns -1 only at end of stream, so a read of 0 characters just loops again.
            // The whole text is gathered before decoding because the codec takes one string.
            while ((read = reader.read(buffer)) >= 0) {
                json.append(buffer, 0, read);
            }
            return BiomeProgressionCodec.decode(json.toString());
        } catch (IOException | RuntimeException exception) {
            throw new JsonParseException("Cannot load DTC biome progression " + RESOURCE, exception);
        }
    }

    @Override
    protected void apply(BiomeProgressionDefinition definition, ResourceManager resourceManager, ProfilerFiller profiler) {
        // replace can still throw IllegalArgumentException for a definition that fails validation
        // or the palette check. In that case nothing is logged and the catalog keeps its previous
        // snapshot.
        var snapshot = BiomeProgressionCatalog.get().replace(definition);
        LOGGER.info(
                "Loaded DTC biome progression: id={}, hash={}, thresholds={}, generation={}",
                definition.progressionId(),
                snapshot.definitionHash(),
                snapshot.missionThresholds(),
                snapshot.generation());
    }
}
