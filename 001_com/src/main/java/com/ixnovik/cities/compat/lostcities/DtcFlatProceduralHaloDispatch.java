/*
 * Runs the flat-capital exterior cut/fill for one Lost Cities terrain-feature chunk, but only when
 * the active configured-feature write policy is a procedural halo selection. Before writing,
 * executeIfActive checks that the exact configured-feature root is the current Overworld chunk,
 * that the failure latch is armed, that the chunk lies outside every city decision, and that a
 * fresh selection from the bound surface still matches the active one. After the chunk writer
 * runs, a failed outcome is logged and thrown, and a write that changed blocks closes the chunk's
 * heightmaps. Any RuntimeException or LinkageError is handed to NativeLostCitiesFailureState,
 * which records the failure before it is thrown. Static atomic counters and a concurrent set
 * shared across threads limit how many log lines are written.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.surface.CitySurfaceRuntime;
import com.ixnovik.cities.natural.runtime.NativeLostCitiesFailureState;
import com.ixnovik.cities.natural.runtime.NaturalCityChunkDecision;
import com.ixnovik.cities.natural.runtime.NaturalCityMaterializationSessions;
import com.mojang.logging.LogUtils;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import mcjty.lostcities.worldgen.LostCityTerrainFeature;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.slf4j.Logger;

public final class DtcFlatProceduralHaloDispatch {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Counts rejections across all threads; after MAX_REJECT_LOGS (32) rejections, further ones
     * still throw but are no longer logged.
     */
    private static final AtomicInteger REJECT_LOGS = new AtomicInteger();
    private static final int MAX_REJECT_LOGS = 32;
    /**
     * Success lines are limited in two ways: once per capital through LOGGED_CAPITALS, and at most
     * MAX_SUCCESS_LOGS (5) in total.
     */
    private static final AtomicInteger SUCCESS_LOGS = new AtomicInteger();
    private static final int MAX_SUCCESS_LOGS = 5;
    /**
     * System property name; Boolean.getBoolean treats only the text "true" (any case) as on, and
     * then every writer outcome is traced.
     */
    static final String WRITER_OUTCOME_TRACE_PROPERTY = "dtc.cities.traceFlatBorderWriterOutcomes";
    /**
     * Capital IDs that have already had a success line; because the set is concurrent, add returns
     * true for exactly one caller per ID.
     */
    private static final Set<String> LOGGED_CAPITALS = ConcurrentHashMap.newKeySet();

    private DtcFlatProceduralHaloDispatch() {}

    /**
     * Returns false and touches nothing when the active identity is not a halo selection.
     * Otherwise it returns true only after a write that did not fail, which can include a write
     * that changed no blocks. Every failed guard or failed write is turned into a latched failure
     * and thrown.
     */
    public static boolean executeIfActive(
        LostCityTerrainFeature feature,
        WorldGenRegion region,
        ChunkAccess center
    ) {
        if (DtcConfiguredFeatureWriteScopeCore.activePolicyIdentity()
            instanceof DtcFlatProceduralHaloSelection.Selected selected) {
            // The server and chunk coordinates are read before the try so the catch block can name
            // them.
            MinecraftServer server = region.getLevel().getServer();
            int cx = center.getPos().x;
            int cz = center.getPos().z;
            try {
                // The write is confined to the exact configured-feature root in the
                // current Overworld chunk.
                require(DtcConfiguredFeatureWriteScopeCore.exteriorHaloActive(region, cx, cz)
                    && selected.chunkX() == cx
                    && selected.chunkZ() == cz, "Exterior apron escaped its exact configured-feature root");
                require(Level.OVERWORLD.equals(region.getLevel().dimension())
                    && region.getCenter().equals(new ChunkPos(cx, cz))
                    && region.getChunk(cx, cz) == center, "Exterior apron escaped its current Overworld chunk");
                // The provider must point back to this same feature and share the region's seed
                // and the Overworld type, so the write cannot use the data of another generator.
                require(NativeLostCitiesFailureState.INSTANCE.isArmed(server)
                    && feature.provider.getFeature() == feature
                    && feature.provider.getSeed() == region.getSeed()
                    && Level.OVERWORLD.equals(feature.provider.getType()),
                    "Exterior apron lost its native feature, seed or failure latch");
                // A missing binding throws here, and the catch below turns it into a latched
                // failure like any failed guard.
                var decisions = NaturalCityMaterializationSessions.INSTANCE.binding(server)
                    .orElseThrow(() -> new IllegalStateException("Exterior apron has no city decision binding"));
                // Only chunks decided OUTSIDE every city may be cut or filled; any other action
                // aborts the write.
                require(decisions.actionFor(cx, cz) == NaturalCityChunkDecision.Action.OUTSIDE,
                    "Exterior apron overlaps a materialized or reserved city root");
                var surface = CitySurfaceRuntime.INSTANCE.binding(server)
                    .orElseThrow(() -> new IllegalStateException("Exterior apron has no bound city surface"));
                var current = DtcFlatProceduralHaloSelection.select(surface, cx, cz)
                    .orElseThrow(() -> new IllegalStateException("Exterior apron root is no longer selected"));
                // Re-select from the persisted layout immediately before mutation rather than
                // trusting the active identity alone.
                require(current.model() == selected.model()
                    && surface.requireCapitalLayout().worldSeed() == region.getSeed()
                    && surface.requireCapitalLayout().structurePolicyRootSha256()
                        .equals(decisions.structurePolicyRootSha256()),
                    "Exterior apron selection differs from persisted layout/policy");
                // The writer gets the halo field and the optional persisted border contract; the
                // outcome carries a failure reason, changed column and block write counts, and a
                // diagnostic.
                var outcome = DtcFlatProceduralHaloChunkWriter.write(
                    selected.field(), selected.borderContract(), center, region);
                // The trace runs before the success check, so a rejected outcome is still traced
                // before it throws.
                if (Boolean.getBoolean(WRITER_OUTCOME_TRACE_PROPERTY)) {
                    traceWriterOutcome(
                        selected.contractRootSha256(),
                        selected.capitalId(),
                        cx,
                        cz,
                        outcome
                    );
                }
                // Throws for any failure other than NONE, so the code below only sees successful
                // outcomes.
                requireSuccessfulMandatoryWrite(selected.capitalId(), cx, cz, outcome);
                // Heightmaps are rebuilt only when blocks really changed; a successful outcome
                // with zero block writes leaves them as they are.
                if (outcome.failure() == DtcFlatProceduralHaloChunkWriter.Failure.NONE
                    && outcome.blockWrites() > 0) {
                    var heightmaps = DtcNativeHeightmapClosure
                        .prepareAllColumns(cx, cz).finish(center);
                    if (Boolean.getBoolean("dtc.cities.traceFlatHeightmap")) {
                        LOGGER.info("DTC_FLAT_HEIGHTMAP_CLOSED chunk={},{} capital={} path=procedural_halo "
                                + "first_free_y={} columns=256 maps=4 block_reads={}",
                            cx, cz, selected.capitalId(), selected.field().cityFirstFreeY(), heightmaps);
                    }
                }
                // The short-circuit order matters: add marks the capital as seen before the global
                // counter is checked. A capital first seen after five success lines is therefore
                // recorded but never logged, and the counter grows only for capitals not seen
                // before.
                if (outcome.failure() == DtcFlatProceduralHaloChunkWriter.Failure.NONE
                    && outcome.blockWrites() > 0
                    && LOGGED_CAPITALS.add(selected.capitalId())
                    && SUCCESS_LOGS.getAndIncrement() < MAX_SUCCESS_LOGS) {
                    LOGGER.info("DTC_FLAT_EXTERIOR_APRON_WRITTEN capital={} chunk={},{} "
                            + "first_free_y={} changed_columns={} block_writes={}",
                        selected.capitalId(), cx, cz,
                        selected.field().cityFirstFreeY(),
                        outcome.changedColumns(), outcome.blockWrites());
                }
                // Also reached when the write succeeded but changed no blocks.
                return true;
            } catch (RuntimeException | LinkageError exception) {
                // fail returns the exception to throw, so this path always leaves by throwing and
                // never falls through to return false.
                throw NativeLostCitiesFailureState.INSTANCE.fail(
                    server,
                    "Flat capital exterior cut/fill failed at "
                        + cx + "," + cz,
                    exception
                );
            }
        }
        return false;
    }

    /**
     * Throws unless the outcome reports Failure.NONE. A rejection is logged (while under the
     * 32-line limit) with its reason and diagnostic, then thrown as IllegalStateException.
     */
    static void requireSuccessfulMandatoryWrite(String capitalId, int chunkX, int chunkZ,
            DtcFlatProceduralHaloChunkWriter.Outcome outcome) {
        Objects.requireNonNull(capitalId, "capital ID");
        Objects.requireNonNull(outcome, "procedural halo outcome");
        if (outcome.failure() == DtcFlatProceduralHaloChunkWriter.Failure.NONE) {
            return;
        }
        if (REJECT_LOGS.getAndIncrement() < MAX_REJECT_LOGS) {
            LOGGER.error("DTC_FLAT_EXTERIOR_APRON_REJECTED capital={} chunk={},{} "
                    + "reason={} detail={} "
                    + "(mandatory border plan failed closed; no blocks changed)",
                capitalId, chunkX, chunkZ,
                outcome.failure(), outcome.diagnostic());
        }
        throw new IllegalStateException("Mandatory flat-capital border write rejected "
            + "capital=" + capitalId + " chunk=" + chunkX + "," + chunkZ
            + " reason=" + outcome.failure()
            + " detail=" + outcome.diagnostic());
    }

    /**
     * Does nothing unless the trace property is on; the property is checked again here so direct
     * callers also follow it.
     */
    static void traceWriterOutcome(String contractRootSha256, String capitalId,
            int chunkX, int chunkZ,
            DtcFlatProceduralHaloChunkWriter.Outcome outcome) {
        if (!Boolean.getBoolean(WRITER_OUTCOME_TRACE_PROPERTY)) {
            return;
        }
        LOGGER.info(writerOutcomeTraceLine(
            contractRootSha256,
            capitalId,
            chunkX,
            chunkZ,
            outcome
        ));
    }

    /**
     * Builds one key=value line in which success is true exactly when the failure is NONE. With no
     * persisted contract, the caller passes "unbound" as the contract root.
     */
    static String writerOutcomeTraceLine(String contractRootSha256, String capitalId,
            int chunkX, int chunkZ,
            DtcFlatProceduralHaloChunkWriter.Outcome outcome) {
        Objects.requireNonNull(contractRootSha256, "border contract root");
        Objects.requireNonNull(capitalId, "capital ID");
        Objects.requireNonNull(outcome, "procedural halo outcome");
        return "DTC_FLAT_BORDER_WRITER_OUTCOME contract_root=" + contractRootSha256
            + " capital=" + capitalId
            + " chunk=" + chunkX + "," + chunkZ
            + " success=" + (outcome.failure() == DtcFlatProceduralHaloChunkWriter.Failure.NONE)
            + " reason=" + outcome.failure()
            + " changed_columns=" + outcome.changedColumns()
            + " block_writes=" + outcome.blockWrites()
            + " detail=" + outcome.diagnostic();
    }

    /**
     * Each failed guard throws IllegalStateException, which the catch in executeIfActive turns
     * into a latched failure.
     */
    private static void require(boolean accepted, String message) {
        if (!accepted) {
            throw new IllegalStateException(message);
        }
    }
}
