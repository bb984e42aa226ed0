/*
 * A datapack reload listener reads two fixed JSON resources, the vehicle profiles and the spawn
 * palette, during prepare and combines them into vehicle templates through VehicleTemplateAdapter.
 * Apply replaces the contents of the shared PhaseFourVehicleCatalog with those templates and logs
 * the template count and the generation from the returned snapshot. Every failure in prepare,
 * whether a missing resource, an I/O or parse error, or an adapter error, is raised as a
 * JsonParseException that keeps the cause.
 */
package de.quavero.settlements.runtime.worldgen.vehicle;

import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.vehicle.VehicleProfileDocument;
import de.quavero.settlements.common.vehicle.VehicleSpawnPaletteDocument;
import de.quavero.settlements.runtime.DtcSettlements;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

/**
 * Datapack-time bridge for vehicle data.
 *
 * <p>Reads the vehicle profile and spawn palette resources, adapts them into
 * vehicle templates and replaces the vehicle catalog with the result.</p>
 */
public final class PhaseFourVehicleReloadListener
        extends SimplePreparableReloadListener<List<VehicleTemplate>> {
    public static final ResourceLocation LISTENER_ID = DtcSettlements.id("phase_four_vehicles");
    private static final ResourceLocation PROFILES = DtcSettlements.id("loot/vehicle_profiles.json");
    private static final ResourceLocation PALETTE = DtcSettlements.id("worldgen/vehicle_palette.json");
    private static final Logger LOGGER = LogUtils.getLogger();

    @Override
    protected List<VehicleTemplate> prepare(ResourceManager manager, ProfilerFiller profiler) {
        // Both documents are read before adaptation, so a missing or malformed file stops the
        // reload before any template is built.
        VehicleProfileDocument profiles = read(manager, PROFILES, VehicleProfileDocument.class);
        VehicleSpawnPaletteDocument palette = read(manager, PALETTE, VehicleSpawnPaletteDocument.class);
        try {
            return VehicleTemplateAdapter.adapt(profiles, palette);
        } catch (RuntimeException exception) {
            throw new JsonParseException("Cannot adapt reviewed Phase-4 vehicle contracts", exception);
        }
    }

    @Override
    protected void apply(List<VehicleTemplate> templates, ResourceManager manager, ProfilerFiller profiler) {
        // The catalog returns a snapshot after replacement, and its size and generation are what
        // get logged.
        PhaseFourVehicleCatalog.Snapshot snapshot = PhaseFourVehicleCatalog.get().replace(templates);
        LOGGER.info("Loaded {} atomic two-part Phase-4 vehicle templates, generation={}",
                snapshot.allTemplates().size(), snapshot.generation());
    }

    private static <T> T read(ResourceManager manager, ResourceLocation id, Class<T> type) {
        // An absent resource becomes a JsonParseException naming the id rather than an empty
        // result.
        Resource resource = manager.getResource(id).orElseThrow(
                () -> new JsonParseException("Missing vehicle resource " + id));
        try (Reader reader = resource.openAsReader()) {
            StringBuilder json = new StringBuilder();
            char[] buffer = new char[8192];
            int count;
            // The read loop appends up to 8192 chars per read and stops when read returns -1 at
            // end of stream.
            while ((count = reader.read(buffer)) >= 0) {
                json.append(buffer, 0, count);
            }
            return DtcJson.fromJson(json.toString(), type);
        } catch (IOException | RuntimeException exception) {
            throw new JsonParseException("Cannot read vehicle resource " + id, exception);
        }
    }
}
