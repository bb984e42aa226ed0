/*
 * Decides whether a native placement at a given origin falls under the terraced target that is
 * current for the server. Returns empty when no binding is current or the origin chunk is OUTSIDE;
 * otherwise returns whether its disposition permits the target. The level must be a WorldGenRegion
 * accepted by the binding, and the origin's chunk must be the region's center. Runtime and linkage
 * failures are passed to the shared failure state, and the exception it returns is thrown.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.natural.runtime.NativeLostCitiesFailureState;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.placement.PlacementContext;

public final class DtcTerracedNativePlacement {
    private DtcTerracedNativePlacement() {
    }

    public static Optional<Boolean> observe(PlacementContext context, BlockPos pos) {
        Objects.requireNonNull(context, "actual native placement context");
        Objects.requireNonNull(pos, "actual native placement origin");
        WorldGenLevel level = Objects.requireNonNull(context.getLevel(),
                "actual placement level");
        // Resolved before the try, so a null level or server throws directly instead of going
        // through the failure state.
        MinecraftServer server = Objects.requireNonNull(level.getLevel(),
                "actual server level").getServer();
        DtcTerracedRuntimeTargetBinding binding = DtcTerracedRuntimeTargetBinding
                .current(server)
                .orElse(null);
        if (binding == null) {
            return Optional.empty();
        }
        try {
            if (!(level instanceof WorldGenRegion region)) {
                throw new IllegalStateException(
                        "Terraced native placement requires an actual WorldGenRegion");
            }
            binding.requireRegion(region);
            // Arithmetic shift by 4: x = 37 gives 2 and x = -1 gives -1. On the horizontal axes
            // these section coordinates are the chunk coordinates compared below.
            int sectionX = SectionPos.blockToSectionCoord(pos.getX());
            int sectionZ = SectionPos.blockToSectionCoord(pos.getZ());
            ChunkPos center = region.getCenter();
            if (center.x != sectionX || center.z != sectionZ) {
                throw new IllegalStateException(
                        "Terraced native placement origin differs from its own generation center");
            }
            DtcConfiguredFeatureWriteScopeCore.TerracedDisposition disposition =
                    binding.dispositionFor(sectionX, sectionZ);
            if (disposition == DtcConfiguredFeatureWriteScopeCore.TerracedDisposition.OUTSIDE) {
                return Optional.empty();
            }
            return Optional.of(Boolean.valueOf(permitsTarget(disposition)));
        } catch (RuntimeException | LinkageError e) {
            throw NativeLostCitiesFailureState.INSTANCE.fail(server,
                    "Terraced native placement target or generation identity failed", e);
        }
    }

    /**
     * True only for NATIVE_TILE and SUPPLEMENTAL_ONLY; every other disposition gives false, and
     * observe filters out OUTSIDE before it reaches here.
     */
    static boolean permitsTarget(DtcConfiguredFeatureWriteScopeCore.TerracedDisposition disposition) {
        Objects.requireNonNull(disposition, "actual terraced target disposition");
        return disposition == DtcConfiguredFeatureWriteScopeCore.TerracedDisposition.NATIVE_TILE
                || disposition == DtcConfiguredFeatureWriteScopeCore.TerracedDisposition.SUPPLEMENTAL_ONLY;
    }
}
