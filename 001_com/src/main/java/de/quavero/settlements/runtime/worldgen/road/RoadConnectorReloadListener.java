/*
 * Loads connector profiles from every .json file under dtc_road_connectors during a data-pack
 * reload and passes them to the shared catalog. The prepare step runs first: it reads the files in
 * resource-location order and decodes each one through RoadConnectorProfile.CODEC. Any read,
 * parse, decode or validation failure aborts the whole load with a JsonParseException that names
 * the file. The apply step then replaces the catalog contents with the prepared list and logs the
 * snapshot that the replacement returns.
 */
package de.quavero.settlements.runtime.worldgen.road;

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

/** Server data-pack reload boundary for dynamic city/district/structure connectors. */
public final class RoadConnectorReloadListener
        extends SimplePreparableReloadListener<List<RoadConnectorProfile>> {
    public static final ResourceLocation LISTENER_ID =
            DtcSettlements.id("dynamic_road_connectors");
    /**
     * Profiles are listed from this directory in every loaded pack, with the filter keeping only
     * paths that end in .json.
     */
    public static final String RESOURCE_DIRECTORY = "dtc_road_connectors";

    private static final Logger LOGGER = LogUtils.getLogger();

    @Override
    protected List<RoadConnectorProfile> prepare(
            ResourceManager resourceManager, ProfilerFiller profiler) {
        Map<ResourceLocation, Resource> resources = resourceManager.listResources(
                RESOURCE_DIRECTORY, location -> location.getPath().endsWith(".json"));
        var ordered = new ArrayList<>(resources.entrySet());
        // Sorting by location makes the read order, and so which bad file is reported first, the
        // same on every reload.
        ordered.sort(Map.Entry.comparingByKey());
        var profiles = new ArrayList<RoadConnectorProfile>(ordered.size());
        for (var resource : ordered) {
            try (Reader reader = resource.getValue().openAsReader()) {
                // getOrThrow turns a codec error into an exception, which the catch below handles
                // together with constructor failures and I/O errors.
                profiles.add(RoadConnectorProfile.CODEC.parse(
                        JsonOps.INSTANCE, JsonParser.parseReader(reader)).getOrThrow());
            } catch (IOException | RuntimeException exception) {
                throw new JsonParseException(
                        "Cannot load road connector profile " + resource.getKey(),
                        exception);
            }
        }
        // The returned list is ordered by profile id rather than by file name; for equal ids the
        // stable sort keeps the location order.
        return profiles.stream()
                .sorted(Comparator.comparing(RoadConnectorProfile::profileId))
                .toList();
    }

    @Override
    protected void apply(List<RoadConnectorProfile> prepared, ResourceManager manager,
            ProfilerFiller profiler) {
        // The logged count, generation and fingerprint come from the snapshot that the catalog
        // returns, not from the prepared list.
        var snapshot = RoadConnectorCatalog.get().replace(prepared);
        LOGGER.info("Loaded {} dynamic road connector profiles, generation={}, fingerprint={}",
                snapshot.profilesById().size(), snapshot.generation(),
                snapshot.fingerprint());
    }
}
