/*
 * Keeps the on/off look of each water region's machine blocks in step with its current incident,
 * and builds scanner markers for broken parts and spare stores. sync walks every region's
 * components, skips those with no player nearby, and sets the machine there to state 0 or 1;
 * scanHits reads the incident states and regions from the services and returns markers near a scan
 * origin. Both methods swallow RuntimeException and LinkageError, so a failure keeps whatever was
 * done before it.
 */
package com.ixnovik.cities.water;

import de.calsator.deko.machine.MachineBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.BlockPos.MutableBlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class B7WaterVisuals {
    /**
     * Block distances, always compared squared: NEAR limits which components sync touches, SCAN
     * limits which markers scanHits returns.
     */
    private static final double NEAR = 48.0, SCAN = 24.0;
    private B7WaterVisuals() {}

    public static void sync(ServerLevel level, WaterFacilityStates states, List<WaterSupplyRegion> regions, int tick) {
        // One try wraps every region, so a failure on one component skips all remaining components
        // and regions for this call.
        try { for (WaterSupplyRegion region : regions) {
            WaterFacilityStates.Incident incident = states.region(region.regionId()).incident().orElse(null);
            for (Map.Entry<WaterFault, WaterSupplyRegion.Pos> e : region.components().entrySet()) {
                WaterSupplyRegion.Pos pos = e.getValue();
                // Components with no player close by keep their old state until a player comes
                // within range.
                if (!playerWithin(level, pos, NEAR)) continue;
                // Machines showing the open, unrepaired fault go to state 0; all others run in state 1.
                int want = incident != null && incident.fault() == e.getKey()
                        && incident.stage() != WaterFacilityStates.Stage.REPAIRED ? 0 : 1;
                apply(level, pos, want);
            }
        } } catch (RuntimeException | LinkageError ignored) {}
    }

    private static boolean playerWithin(ServerLevel level, WaterSupplyRegion.Pos pos, double radius) {
        for (ServerPlayer player : level.players())
            if (player.distanceToSqr(pos.x() + .5, pos.y() + .5, pos.z() + .5) <= radius * radius) return true;
        return false;
    }

    private static void apply(ServerLevel level, WaterSupplyRegion.Pos pos, int state) {
        BlockPos exact = new BlockPos(pos.x(), pos.y(), pos.z());
        // An unloaded position is left untouched and its block state is never read.
        if (!level.isLoaded(exact)) return;
        BlockState stateAt = level.getBlockState(exact);
        if (stateAt.getBlock() instanceof MachineBlock machine && machine.spec.states >= 2) {
            // The state is written only when it differs, so repeated syncs cause no block updates.
            if (machine.machineState(stateAt) != state)
                machine.setMachineState(level, exact, stateAt, Math.min(state, machine.spec.states - 1));
            return;
        }
        // When the exact block is no multi-state machine, a 3x3x3 cube around it is searched, y
        // then x then z from -1, and only the first multi-state machine found is set; meeting an
        // unloaded block ends the search.
        MutableBlockPos cursor = new MutableBlockPos();
        for (int dy = -1; dy <= 1; dy++)
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) {
                    cursor.set(pos.x() + dx, pos.y() + dy, pos.z() + dz);
                    if (!level.isLoaded(cursor)) return;
                    BlockState neighbor = level.getBlockState(cursor);
                    if (!(neighbor.getBlock() instanceof MachineBlock machine) || machine.spec.states < 2) continue;
                    if (machine.machineState(neighbor) != state)
                        machine.setMachineState(level, cursor.immutable(), neighbor, Math.min(state, machine.spec.states - 1));
                    return;
                }
    }
    /**
     * Each hit is an array of block-centre x, y, z, an icon block id and an Optional label;
     * regions without an incident add nothing.
     */
    public static List<Object[]> scanHits(ServerLevel level, Vec3 origin) {
        ArrayList<Object[]> hits = new ArrayList<>();
        try { WaterFacilityStates states = WaterIncidentService.states(level.getServer());
            for (WaterSupplyRegion region : WaterSupplyService.regions(level.getServer())) {
                WaterFacilityStates.Incident incident = states.region(region.regionId()).incident().orElse(null);
                if (incident == null) continue;
                WaterSupplyRegion.Pos broken = region.components().get(incident.fault());
                // REPAIRED maps to the restart key, BROKEN to the generic fault key, and any other
                // stage to the fault key with the lower-case fault id appended.
                if (broken != null) add(hits, level, origin, broken, incident.stage() == WaterFacilityStates.Stage.REPAIRED
                    ? "scan.b7_cities.water.restart" : incident.stage() == WaterFacilityStates.Stage.BROKEN ? "scan.b7_cities.water.fault"
                    : "scan.b7_cities.water.fault." + incident.fault().id().toLowerCase(Locale.ROOT), "b7_survival:mechanical_parts");
                // A spare-store marker is added only for off-site faults that are not yet repaired
                // in regions that have a store.
                if (!incident.fault().onSite() && incident.stage() != WaterFacilityStates.Stage.REPAIRED && region.spareStore().isPresent())
                    add(hits, level, origin, region.spareStore().get(), "scan.b7_cities.water.spares", "minecraft:barrel");
            } } catch (RuntimeException | LinkageError ignored) {}
        return hits;
    }

    private static void add(List<Object[]> hits, ServerLevel level, Vec3 origin, WaterSupplyRegion.Pos pos, String key, String fallback) {
        double x = (double) pos.x() + .5, y = (double) pos.y() + .5, z = (double) pos.z() + .5;
        // Points more than 24 blocks away, over 576 squared, are dropped.
        if (origin.distanceToSqr(x, y, z) > SCAN * SCAN) return;
        String icon = fallback;
        BlockState state = level.getBlockState(new BlockPos(pos.x(), pos.y(), pos.z()));
        // A machine at the position supplies its own registry id as the icon; otherwise the given
        // fallback id is used.
        if (state.getBlock() instanceof MachineBlock) icon = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        hits.add(new Object[] { x, y, z, icon, Optional.of(Component.translatable(key)) });
    }
}
