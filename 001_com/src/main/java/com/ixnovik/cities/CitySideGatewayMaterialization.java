/*
 * Reads back, on the server thread and only from already loaded chunks, the thirteen-column last
 * Cities-owned plane of one gateway in a road contract, and reports it as materialized, pending,
 * rejected or stale. currentExit first proves that the READY capability is the current instance
 * and that the contract matches its generation or its exact contract set. It then checks the
 * Overworld bounds and the 3-7-3 profile and gathers the one or two chunks the plane touches. Next
 * it builds the planned block states from one of three surface bindings, chosen by the contract's
 * source plan schema, and hands planned and observed cells to checkLastOwned. Failures in the
 * binding checks and in the readback are caught and reported as a Result status.
 */
package com.ixnovik.cities;

import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.surface.CapitalSurfacePlanSavedData;
import com.ixnovik.cities.city.surface.CitySurfaceRuntime;

import de.calsator.world.port211.Port211;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Strict city-side readback of the last Cities-owned plane stored in a
 * Cities-authored road contract.
 *
 * <p>The service verifies the current READY instance, the bound generation and
 * the loaded block-state columns. It never writes.</p> */
public final class CitySideGatewayMaterialization {
    public static final CitySideGatewayMaterialization INSTANCE = new CitySideGatewayMaterialization();
    public static final int ABI_VERSION = 1;

    private CitySideGatewayMaterialization() {}

    /**
     * READY_CITY_SIDE_MATERIALIZED is the only status for which citySideReady is true.
     * PENDING_CITY_SIDE is returned when the call is off the server thread or a needed chunk is
     * not loaded. STALE_EPOCH covers bindings or roots that no longer match.
     * REJECTED_PROTECTION_OR_GEOMETRY covers geometry, ownership and block mismatches.
     */
    public enum Status { READY_CITY_SIDE_MATERIALIZED, PENDING_CITY_SIDE, REJECTED_PROTECTION_OR_GEOMETRY, STALE_EPOCH }
    public record Result(Status status, String detail) { public Result { Objects.requireNonNull(status, "status"); Objects.requireNonNull(detail, "detail"); }
        public boolean citySideReady() { return status == Status.READY_CITY_SIDE_MATERIALIZED; }
        /**
         * Returns false whatever the status, so even a READY readback grants no permission to
         * write blocks.
         */
        public boolean authorizesWorldWrites() { return false; } }

    /** Current-instance readback; never loads neighbor chunks.
     * Support and carriageway cells require exact full solid states, headroom
     * requires air; no block entity, fluid or bedrock is accepted. */
    public Result currentExit(ServerLevel overworld, GatewayPublicationRuntimeReady.Capability capability,
            CityRoadGatewayContractV1 contract, String gatewayId) {
        Objects.requireNonNull(overworld, "server level"); Objects.requireNonNull(capability, "runtime READY binding");
        Objects.requireNonNull(contract, "exact gateway contract"); Objects.requireNonNull(gatewayId, "gateway ID");
        MinecraftServer server = overworld.getServer();
        // The additional-city schema is matched by exact string; it switches both the epoch check
        // below and the planned-write source further down.
        boolean additionalLayer = "dtc-cities:v4-additional-city-terrain:v1".equals(contract.cityPlan().sourcePlanSchema());
        // Any RuntimeException from these binding and index checks, including requireCurrent and
        // requireMatches, is reported as STALE_EPOCH rather than thrown.
        try { capability.requireCurrent(server, Port211.dataPath(server), capability.index());
            // Identity comparison: an equal but different capability object still counts as stale,
            // so only the instance currently registered passes.
            if (GatewayPublicationRuntimeReady.INSTANCE.current(server).orElse(null) != capability) return result(Status.STALE_EPOCH, "READY binding is not the current instance");
            // For additional-city contracts the match is made field by field against the live
            // generation's world, catalog ID, catalog generation and catalog root, instead of
            // through the exact contract map.
            if (additionalLayer) { var generation = capability.generation(); var plan = contract.cityPlan();
                if (!generation.world().equals(contract.world()) || !generation.catalog().catalogId().equals(plan.catalogId())
                        || generation.catalog().generation() != plan.catalogGeneration()
                        || !generation.catalog().rootSha256().equals(plan.catalogRootSha256()))
                    return result(Status.STALE_EPOCH, "additional-city contract differs from the live world/catalog epoch");
            } else {
                // Other contracts must be the very contract the capability holds for this city ID,
                // compared by canonical root hash, and they must also pass the index check.
                CityRoadGatewayContractV1 exact = capability.exactContracts().get(contract.cityPlan().cityId());
                if (exact == null || !exact.canonicalRootSha256().equals(contract.canonicalRootSha256())) return result(Status.STALE_EPOCH, "contract is not the exact reopened READY instance");
                capability.index().requireMatches(contract);
            }
        } catch (RuntimeException e) { return result(Status.STALE_EPOCH, "READY/index/world binding is no longer current: " + e.getMessage()); }
        // Contract bounds must equal the live level's minimum build height and its maximum build
        // height minus one, the same arithmetic FlatCapitalGatewayPublication uses when it derives
        // the world identity.
        if (!Level.OVERWORLD.equals(overworld.dimension()) || !"minecraft:overworld".equals(contract.world().dimensionId())
                || contract.world().minimumY() != overworld.getMinBuildHeight() || contract.world().maximumYExclusive() != overworld.getMaxBuildHeight() - 1)
            return result(Status.REJECTED_PROTECTION_OR_GEOMETRY, "gateway dimension or vertical bounds differ from exact Overworld contract");
        Optional<CityRoadGatewayContractV1.RoadGateway> maybe;
        // A malformed ID surfaces as IllegalArgumentException from contract.gateway and is mapped
        // to a rejection; an absent ID yields an empty Optional.
        try { maybe = contract.gateway(gatewayId); } catch (IllegalArgumentException e) { return result(Status.REJECTED_PROTECTION_OR_GEOMETRY, "gateway ID is malformed"); }
        if (maybe.isEmpty()) return result(Status.REJECTED_PROTECTION_OR_GEOMETRY, "gateway ID is absent from exact contract");
        CityRoadGatewayContractV1.RoadGateway gateway = maybe.orElseThrow();
        CityRoadGatewayContractV1.RoadCrossSection section = gateway.takeover().lastCitiesOwnedPlane();
        // Only the full 3-7-3 profile, 13 columns in all, is accepted; any other width split is
        // rejected before any chunk is accessed.
        if (section.roadWidthBlocks() != 7 || section.leftFootpathWidthBlocks() != 3 || section.rightFootpathWidthBlocks() != 3)
            return result(Status.REJECTED_PROTECTION_OR_GEOMETRY, "flat handoff is not the complete 3-7-3 profile");
        // Keys collect the distinct chunks containing each cell's surface body, and values stay
        // null until the chunks are fetched below. Support and headroom cells share the column's x
        // and z, so these chunks cover every cell checked later.
        Map<CityRoadGatewayContractV1.ChunkPosition, LevelChunk> chunks = new HashMap<>();
        for (CityRoadGatewayContractV1.CrossSectionCell cell : section.cells())
            chunks.putIfAbsent(CityRoadGatewayContractV1.ChunkPosition.containing(cell.surface().body()), null);
        // A 13-wide plane can straddle at most one chunk boundary. For example, surface x from 10
        // to 22 spans chunk x 0 and 1. An empty set means the section has no cells.
        if (chunks.isEmpty() || chunks.size() > 2) return result(Status.REJECTED_PROTECTION_OR_GEOMETRY, "last Cities-owned 13-wide cross-section touches an invalid chunk set");
        // Chunk and block-state access happens only on the server thread; other callers get
        // PENDING without touching any chunk.
        if (!server.isSameThread()) return result(Status.PENDING_CITY_SIDE, "server-thread FULL-chunk readback required");
        // Iterates a copy of the keys because the loop stores each fetched chunk back into the
        // same map. getChunkNow returns an already loaded chunk or null, and never loads one.
        for (var position : List.copyOf(chunks.keySet())) { LevelChunk chunk = overworld.getChunkSource().getChunkNow(position.x(), position.z());
            if (chunk == null) return result(Status.PENDING_CITY_SIDE, "a Cities gateway chunk is not loaded FULL; no neighbor load attempted");
            chunks.put(position, chunk); }
        // planned maps each block point to the state the active surface binding writes there; if
        // several writes hit the same point, the last one put wins.
        try { Map<CityBlockPoint, ObservedCell> planned = new HashMap<>();
            // The source of planned writes is chosen by schema. Mandatory capital regions v5 use
            // the V4 gateway surface runtime, the additional-city schema uses the bound additional
            // gateway road binding, and anything else uses the persisted capital surface binding.
            if ("dtc-cities-mandatory-capital-regions-v5".equals(contract.cityPlan().sourcePlanSchema())) {
                var binding = V4GatewaySurfaceRuntime.INSTANCE.binding(server).orElse(null); if (binding == null) return result(Status.STALE_EPOCH, "exact V4 gateway surface binding is absent");
                binding.requireCurrent(server, capability, contract);
                for (var position : chunks.keySet()) for (var write : binding.writesForChunk(contract.cityPlan().cityId(), position.x(), position.z())) planned.put(write.position(), observed(write.state(), write.position()));
            } else if (additionalLayer) { var first = gateway.takeover().firstExternalPlane().referenceSurface().body();
                // The additional-city binding is looked up at the x and z of the first external
                // plane's reference surface, keyed by the contract's city ID and canonical root,
                // before its source plan and runtime roots are compared.
                var binding = DtcCities.findBoundV4AdditionalGatewayRoadBindingAt(overworld, first.x(), first.z(), contract.cityPlan().cityId(), contract.canonicalRootSha256()).orElse(null);
                if (binding == null) return result(Status.STALE_EPOCH, "exact additional-city gateway binding is absent");
                if (!binding.sourcePlanRootSha256().equals(contract.cityPlan().sourcePlanRootSha256())
                        || !binding.runtimeBindingRootSha256().equals(contract.cityPlan().runtimeBindingRootSha256()))
                    return result(Status.STALE_EPOCH, "additional-city terrain or runtime root changed");
                for (var position : chunks.keySet()) for (var write : binding.surfaceWritesForChunk(position.x(), position.z())) planned.put(write.position(), observed(write.state(), write.position()));
            } else { var binding = CitySurfaceRuntime.INSTANCE.binding(server).orElse(null); if (binding == null) return result(Status.STALE_EPOCH, "persisted Cities surface binding is absent");
                var draft = binding.requireCapitalSurfacePlan();
                // The persisted capital surface plan is re-hashed through
                // CapitalSurfacePlanSavedData and must equal the runtime binding root recorded in
                // the contract.
                if (!contract.cityPlan().runtimeBindingRootSha256().equals(CapitalSurfacePlanSavedData.from(draft).rootSha256())) return result(Status.STALE_EPOCH, "persisted Cities surface root changed");
                for (var position : chunks.keySet()) for (var write : binding.writesFor(position.x(), position.z())) planned.put(write.position(), observed(binding.state(write), write.position()));
            }
            // The actual-cell function reads only from the chunks gathered above; a point in any
            // other chunk maps to null, which checkLastOwned reports as a mismatch.
            String exact = checkLastOwned(section, gateway, contract, planned,
                    point -> { var chunk = chunks.get(CityRoadGatewayContractV1.ChunkPosition.containing(new CityRoadGatewayContractV1.BlockPosition(point.x(), point.y(), point.z())));
                        return chunk == null ? null : observed(chunk.getBlockState(new BlockPos(point.x(), point.y(), point.z())), point); });
            // A null message means every cell matched; otherwise the first failing message becomes
            // the rejection detail. Runtime exceptions from this block, such as overflow inside
            // checkLastOwned, are also reported as rejections.
            return exact == null ? result(Status.READY_CITY_SIDE_MATERIALIZED, "exact 3-7-3 last Cities-owned plane, support and headroom read back across " + chunks.size() + " loaded chunk(s)")
                    : result(Status.REJECTED_PROTECTION_OR_GEOMETRY, exact);
        } catch (RuntimeException e) { return result(Status.REJECTED_PROTECTION_OR_GEOMETRY, "city-side readback failed closed: " + e.getClass().getSimpleName() + ": " + e.getMessage()); }
    }

    /** Pure check of the last Cities-owned plane against planned and actual cells.
     * Surface+support+headroom are checked, never only the top face. */
    static String checkLastOwned(CityRoadGatewayContractV1.RoadCrossSection section, CityRoadGatewayContractV1.RoadGateway gateway,
            CityRoadGatewayContractV1 contract, Map<CityBlockPoint, ObservedCell> planned, Function<CityBlockPoint, ObservedCell> actual) {
        Objects.requireNonNull(planned, "planned exact writes"); Objects.requireNonNull(actual, "actual block readback");
        // Each column checks support blocks below the surface body and clearance blocks above it.
        // With support 2 and clearance 4, dy runs from -2 to 4, which is seven blocks per column.
        int support = gateway.clearance().supportDepthBlocks(), clearance = gateway.clearance().verticalClearanceBlocks();
        for (CityRoadGatewayContractV1.CrossSectionCell cell : section.cells()) {
            var body = cell.surface().body();
            // topHalfY is in half-block units, so a body at y=64 must report 2*64+2=130, the top
            // face of that full block; any other height is rejected.
            if (cell.surface().topHalfY() != 2 * body.y() + 2) return "last Cities-owned surface is not a full-block roadway at " + body;
            // Math.addExact throws on int overflow instead of wrapping, and the caller reports
            // that as a rejection.
            for (int dy = -support; dy <= clearance; dy++) { var b = new CityRoadGatewayContractV1.BlockPosition(body.x(), Math.addExact(body.y(), dy), body.z());
                var p = new CityBlockPoint(b.x(), b.y(), b.z());
                // Every checked cell must be one the contract forbids external writers to touch,
                // so the whole column lies inside Cities ownership.
                if (!contract.externalWriteForbidden(b)) return "Cities ownership excludes required terminal cell " + p;
                var want = planned.get(p); var got = actual.apply(p);
                // The observed state key must equal the planned one; a point with no planned write
                // or outside the loaded chunks fails here.
                if (want == null || got == null || !got.stateKey().equals(want.stateKey())) return "first terminal block mismatch at " + p + " planned=" + want + " actual=" + got;
                if (got.blockEntity() || got.fluid() || got.bedrock()) return "protected, wet or block-entity terminal cell at " + p;
                // Cells above the surface (dy>0) must be planned and observed as air. The surface
                // body and the support below it (dy<=0) must be planned non-air and observed full
                // solid.
                if (dy > 0) { if (!want.air() || !got.air()) return "terminal headroom is obstructed at " + p; }
                else if (want.air() || !got.fullSolid()) return "terminal support or carriageway is not a full solid block at " + p; } }
        // null signals that every cell of every column passed.
        return null;
    }
    /**
     * stateKey holds the BlockState itself, so the comparison is of the exact state, properties
     * included.
     */
    record ObservedCell(Object stateKey, boolean fullSolid, boolean air, boolean fluid, boolean blockEntity, boolean bedrock) { ObservedCell { Objects.requireNonNull(stateKey, "block-state identity"); } }
    private static ObservedCell observed(BlockState state, CityBlockPoint p) { var pos = new BlockPos(p.x(), p.y(), p.z());
        // fullSolid needs a non-air state whose collision shape is a full block. The shape is
        // computed against an empty block getter, so neighbouring blocks do not affect it.
        return new ObservedCell(state, !state.isAir() && Block.isShapeFullBlock(state.getCollisionShape(EmptyBlockGetter.INSTANCE, pos)),
                state.isAir(), !state.getFluidState().isEmpty(), state.hasBlockEntity(), state.is(Blocks.BEDROCK)); }
    private static Result result(Status status, String detail) { return new Result(status, detail); }
}
