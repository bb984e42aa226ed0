/*
 * Reads two required JSON resources, the verified loot catalog and the loot class profiles, and
 * parses them together in the prepare phase. The apply phase then swaps the parsed documents into
 * the shared LootDataCatalog and logs the counts of the resulting snapshot. A failure in prepare
 * throws before apply runs, so the previous snapshot stays in place.
 */
package de.quavero.settlements.runtime.loot;

import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

/** Loads the verified loot catalog and profiles and replaces the runtime loot snapshot on reload. */
public final class LootDataReloadListener
        extends SimplePreparableReloadListener<LootDataParser.Documents> {
    /**
     * Identifies this listener itself, separate from the two resource locations below.
     */
    public static final ResourceLocation LISTENER_ID =
            ResourceLocation.fromNamespaceAndPath("b7_settlements", "verified_loot_data");
    public static final ResourceLocation CATALOG_RESOURCE =
            ResourceLocation.fromNamespaceAndPath("b7_settlements",
                    "loot_catalog/verified_loot_catalog.json");
    public static final ResourceLocation PROFILES_RESOURCE =
            ResourceLocation.fromNamespaceAndPath("b7_settlements",
                    "loot_profile/loot_class_profiles.json");

    private static final Logger LOGGER = LogUtils.getLogger();

    @Override
    protected LootDataParser.Documents prepare(ResourceManager resourceManager,
            ProfilerFiller profiler) {
        // Both resources are resolved before either reader opens, so a missing file fails without
        // opening anything.
        Resource catalog = required(resourceManager, CATALOG_RESOURCE);
        Resource profiles = required(resourceManager, PROFILES_RESOURCE);
        // Try-with-resources closes both readers, in reverse order, even when parsing throws.
        try (Reader catalogReader = catalog.openAsReader();
                Reader profilesReader = profiles.openAsReader()) {
            // Any IO or parse failure aborts before apply replaces the snapshot.
            return LootDataParser.parse(catalogReader, profilesReader);
        } catch (IOException | RuntimeException exception) {
            // IO and runtime failures are rewrapped as JsonParseException, keeping the original as
            // the cause.
            throw new JsonParseException("Cannot load verified DTC loot resources", exception);
        }
    }

    @Override
    protected void apply(LootDataParser.Documents resources, ResourceManager resourceManager,
            ProfilerFiller profiler) {
        // The predicate given to replace accepts a string only if it parses as a resource location
        // and names a registered item. A malformed string makes tryParse return null and is
        // rejected.
        LootDataSnapshot snapshot = LootDataCatalog.get().replace(resources,
                value -> {
                    ResourceLocation id = ResourceLocation.tryParse(value);
                    return id != null && BuiltInRegistries.ITEM.getOptional(id).isPresent();
                });
        LOGGER.info(
                "Loaded verified DTC loot snapshot: {} active entries, {} profiles, "
                        + "currency={} (available={}), generation={}",
                snapshot.entriesById().size(), snapshot.profilesByClass().size(),
                snapshot.currencyRegistryId(), snapshot.currencyAvailable(),
                snapshot.generation());
    }

    /**
     * Returns the resource or throws JsonParseException naming the missing id.
     */
    private static Resource required(ResourceManager resourceManager,
            ResourceLocation id) {
        return resourceManager.getResource(id).orElseThrow(() ->
                new JsonParseException("Missing required DTC loot resource " + id));
    }
}
