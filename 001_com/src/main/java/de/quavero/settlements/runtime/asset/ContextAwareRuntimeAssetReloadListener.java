/*
 * Lets RuntimeAssetReloadListener see the registry lookup through NeoForge's context-aware reload
 * listener. On each reload it captures catalog compatibility from the current lookup. It then
 * hands the whole reload, with all barriers, profilers and executors, to a new
 * RuntimeAssetReloadListener built with that result.
 */
package de.quavero.settlements.runtime.asset;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.neoforge.resource.ContextAwareReloadListener;

public final class ContextAwareRuntimeAssetReloadListener extends ContextAwareReloadListener {
    @Override
    public CompletableFuture<Void> reload(
            PreparableReloadListener.PreparationBarrier barrier,
            ResourceManager resourceManager,
            ProfilerFiller preparationProfiler,
            ProfilerFiller reloadProfiler,
            Executor backgroundExecutor,
            Executor gameExecutor) {
        // Captured per reload, before delegating, so the compatibility reflects the registry
        // lookup available to this reload.
        CompiledWorldgenCatalog.CatalogCompatibility compatibility =
                RuntimeCatalogCompatibility.capture(getRegistryLookup());
        return new RuntimeAssetReloadListener(compatibility).reload(
                barrier,
                resourceManager,
                preparationProfiler,
                reloadProfiler,
                backgroundExecutor,
                gameExecutor);
    }
}
