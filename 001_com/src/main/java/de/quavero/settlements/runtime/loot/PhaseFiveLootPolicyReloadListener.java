/*
 * Reloads the loot policy table on every resource reload. prepare reads the single required JSON
 * resource and parses it into a catalog document. apply hands that document to the shared
 * PhaseFiveLootPolicyCatalog and logs the policy count and the generation of the resulting
 * snapshot. As with any SimplePreparableReloadListener, prepare runs on a worker and apply runs
 * afterwards on the main thread, so the catalog changes only in apply.
 */
package de.quavero.settlements.runtime.loot;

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

/** Loads the required Phase-5 loot policy table and publishes it to the catalog. */
public final class PhaseFiveLootPolicyReloadListener
        extends SimplePreparableReloadListener<PhaseFiveLootPolicyCatalog.Document>{

    public static final ResourceLocation LISTENER_ID =
            DtcSettlements.id("phase_five_loot_policy");
    public static final ResourceLocation RESOURCE =
            DtcSettlements.id("loot/phase_five_loot_policy.json");

    private static final Logger LOGGER = LogUtils.getLogger();

    @Override
    protected PhaseFiveLootPolicyCatalog.Document prepare(
            ResourceManager manager,
            ProfilerFiller profiler){
        // The file is mandatory, and a missing resource aborts the reload with JsonParseException.
        Resource resource = manager.getResource(RESOURCE).orElseThrow(() ->
                new JsonParseException("Missing required Phase-5 loot policy " + RESOURCE));
        try(Reader reader = resource.openAsReader()){
            var json = new StringBuilder();
            var buffer = new char[8192];
            int read;
            // Reads in 8192-character chunks until read returns -1. Both IO and parse failures are
            // rethrown as JsonParseException, so a bad file fails the reload.
            while((read = reader.read(buffer)) >= 0){
                json.append(buffer, 0, read);
            }
            return DtcJson.fromJson(
                    json.toString(), PhaseFiveLootPolicyCatalog.Document.class);
        }catch(IOException | RuntimeException failure){
            throw new JsonParseException("Cannot load Phase-5 loot policy", failure);
        }
    }

    @Override
    protected void apply(
            PhaseFiveLootPolicyCatalog.Document document,
            ResourceManager manager,
            ProfilerFiller profiler){
        var snapshot = PhaseFiveLootPolicyCatalog.get().replace(document);
        LOGGER.info(
                "Loaded {} Phase-5 field-loot policies, generation={}",
                snapshot.byBlockId().size(), snapshot.generation());
    }
}
