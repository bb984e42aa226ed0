/*
 * Wraps a mission reset for one placement: before the reset it asks the loaded building to capture
 * the natural ground inside the record's bounds, and after the reset it hands that capture back so
 * the building can redecorate the site. The building is looked up by placement ID on every call,
 * so it can be present for one phase and absent for the other. beforeReset must run first for the
 * capture to be used, and afterReset empties it after use.
 */
package com.ixnovik.cities.compat.settlements;

import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplatePlan;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplateWriter;
import com.ixnovik.cities.city.materialization.v4.DtcV4LoadedBuildingRegistry;
import com.mojang.logging.LogUtils;

import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.ExternalMissionResetSources;
import de.quavero.settlements.runtime.api.PoiRecord;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Reset decorator for Cities mission sites: captures the natural ground before a reset and lets the loaded
 * building redecorate the site afterwards.
 */
final class CitiesMissionResetDecorator implements ExternalMissionResetSources.ResetDecorator {

    private final String placementId;
    /** Captured in {@link #beforeReset}; consumed by {@link #afterReset}. Empty if the building was not loaded. */
    private Map<BlockPos, BlockState> capturedGround = Map.of();

    CitiesMissionResetDecorator(String placementId) {
        this.placementId = Objects.requireNonNull(placementId, "placement ID");
    }

    static ExternalMissionResetSources.ResetDecorator forPlacement(String placementId) {
        return new CitiesMissionResetDecorator(placementId);
    }

    private Optional<DtcV4CatalogTemplateWriter.LoadedBuilding> building() {
        return DtcV4LoadedBuildingRegistry.find(placementId);
    }

    /**
     * Copies the record's world bounds into the writer's box type corner for corner.
     */
    private static DtcV4CatalogTemplatePlan.WorldBox box(PoiRecord record) {
        BlockBox b = record.worldBounds();
        return new DtcV4CatalogTemplatePlan.WorldBox(b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ());
    }

    @Override
    public void beforeReset(ServerLevel level, PoiRecord record) {
        // Cleared first so an unloaded building leaves no capture from an earlier reset behind.
        capturedGround = Map.of();
        Optional<DtcV4CatalogTemplateWriter.LoadedBuilding> loaded = building();
        if (loaded.isEmpty()) return;
        capturedGround = loaded.orElseThrow().captureNaturalGround(level, box(record));
    }

    @Override
    public void afterReset(ServerLevel level, PoiRecord record) {
        Optional<DtcV4CatalogTemplateWriter.LoadedBuilding> loaded = building();
        // With no loaded building the capture is left as it is and only a warning is logged.
        if (loaded.isEmpty()) {
            LogUtils.getLogger().warn("DTC_CITIES_RESET_DECORATION_SKIPPED placement={} reason=unloaded", placementId);
            return;
        }
        // Size is read before the capture is cleared so the log reports how many ground cells were
        // passed in.
        int captured = capturedGround.size();
        long writes = loaded.orElseThrow().decorateAfterReset(
                level,
                box(record),
                capturedGround);
        capturedGround = Map.of();
        LogUtils.getLogger().info("DTC_CITIES_RESET_DECORATED placement={} ground_cells={} writes={}",
                placementId, captured, writes);
    }
}
