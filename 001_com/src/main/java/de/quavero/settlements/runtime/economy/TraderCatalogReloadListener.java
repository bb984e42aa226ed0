/*
 * Loads the trader catalog as part of a resource reload. prepare lists every JSON file under
 * trader_catalog in the b7_settlements namespace, sorts them by ID and parses each one, wrapping
 * any read or parse failure in a JsonParseException that names the resource and its pack. Finding
 * no files is also an error. apply passes the immutable document list to TraderCatalog.replace,
 * whose validation can still reject it.
 */
package de.quavero.settlements.runtime.economy;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/** Reads the trader catalog JSON documents during preparation and hands them to {@link TraderCatalog} on apply. */
public final class TraderCatalogReloadListener
        extends SimplePreparableReloadListener<List<TraderCatalogDocument>> {
    private static final FileToIdConverter CATALOGS =
        FileToIdConverter.json("trader_catalog");

    @Override
    protected List<TraderCatalogDocument> prepare(ResourceManager manager, ProfilerFiller profiler) {
        List<TraderCatalogDocument> result = new ArrayList<>();
        // Sorting fixes the document order, which decides entry order in the snapshot and which
        // duplicate is reported.
        CATALOGS.listMatchingResourcesFromNamespace(manager, "b7_settlements").entrySet()
            .stream()
            .sorted(Map.Entry.comparingByKey(Comparator.comparing(ResourceLocation::toString)))
            .forEach(entry -> result.add(read(entry.getValue(), entry.getKey().toString())));
        // An empty result fails the reload instead of publishing an empty catalog.
        if (result.isEmpty()) {
            throw new JsonParseException("No DTC trader catalog resources found");
        }
        return List.copyOf(result);
    }

    @Override
    protected void apply(List<TraderCatalogDocument> prepared,
                         ResourceManager manager, ProfilerFiller profiler) {
        TraderCatalog.get().replace(prepared);
    }

    private static TraderCatalogDocument read(Resource resource, String source) {
        // try-with-resources closes the reader even when parsing throws.
        try (Reader reader = resource.openAsReader()) {
            TraderCatalogDocument result = TraderCatalogJson.read(reader);
            if (result == null) {
                throw new JsonParseException("empty document");
            }
            return result;
        } catch (IOException | RuntimeException exception) {
            throw new JsonParseException("Cannot load trader catalog " + source
                + " from " + resource.sourcePackId(), exception);
        }
    }
}
