/*
 * Reads every JSON document under worldgen/external_poi_connections in all namespaces on each
 * data-pack reload, decodes each into connection profiles, and passes the combined, sorted list
 * on. prepare only parses and returns that list. apply receives the list afterwards, hands it to
 * the catalog from ExternalPoiConnectionCatalog.get() and logs the result.
 */
package de.quavero.settlements.runtime.worldgen.v3.poi;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;

import de.quavero.settlements.runtime.DtcSettlements;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

/** Parses all data-pack POI connection documents into one stable snapshot. */
public final class ExternalPoiConnectionReloadListener
        extends SimplePreparableReloadListener<List<ExternalPoiConnectionProfile>> {
    public static final ResourceLocation LISTENER_ID =
            DtcSettlements.id("external_poi_connections_v1");
    /**
     * Path searched inside each namespace; only files whose path ends in .json are read.
     */
    public static final String RESOURCE_DIRECTORY = "worldgen/external_poi_connections";

    private static final Logger LOGGER = LogUtils.getLogger();

    @Override
    protected List<ExternalPoiConnectionProfile> prepare(
            ResourceManager resourceManager,
            ProfilerFiller profiler
    ) {
        Map<ResourceLocation, Resource> resources =
                resourceManager.listResources(RESOURCE_DIRECTORY,
                        location -> location.getPath().endsWith(".json"));
        // Sort by location so the result does not depend on the order resources are listed.
        List<Map.Entry<ResourceLocation, Resource>> orderedResources =
                new ArrayList<>(resources.entrySet());
        orderedResources.sort(Map.Entry.comparingByKey());
        List<ExternalPoiConnectionProfile> preparedProfiles = new ArrayList<>();
        for (Map.Entry<ResourceLocation, Resource> entry : orderedResources) {
            // Any unreadable or invalid file aborts the whole prepare with a JsonParseException
            // that names the file, so prepare never returns a partial profile set.
            try (Reader reader = entry.getValue().openAsReader()) {
                ExternalPoiConnectionDocument document = ExternalPoiConnectionDocument.CODEC
                        .parse(JsonOps.INSTANCE, JsonParser.parseReader(reader))
                        .getOrThrow();
                preparedProfiles.addAll(document.profiles());
            } catch (IOException | RuntimeException exception) {
                throw new JsonParseException(
                        "Cannot load external POI profile document " + entry.getKey(), exception);
            }
        }
        // Final order is by selector, then structure tag. The stream sort is stable, so profiles
        // with equal keys keep the resource-location order set above.
        return preparedProfiles.stream()
                .sorted(Comparator.comparing(ExternalPoiConnectionProfile::selector)
                        .thenComparing(ExternalPoiConnectionProfile::structureTag))
                .toList();
    }

    @Override
    protected void apply(
            List<ExternalPoiConnectionProfile> preparedProfiles,
            ResourceManager resourceManager,
            ProfilerFiller profiler
    ) {
        // The snapshot returned by replace supplies the profile count, generation and fingerprint
        // that are logged.
        ExternalPoiConnectionCatalog.Snapshot snapshot =
                ExternalPoiConnectionCatalog.get().replace(preparedProfiles);
        LOGGER.info("Loaded {} external POI connection profiles, generation={}, fingerprint={}",
                snapshot.profiles().size(), snapshot.generation(), snapshot.fingerprint());
    }
}
