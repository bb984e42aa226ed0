/*
 * Starts the road network content through StandInLauncher once for the whole class and checks what
 * the start leaves behind. That covers registered blocks, items, the road sign block entity and an
 * attachment type, the ready state of both structure reload listeners, and default mode with no
 * corridor network bound or written. It also covers a road sign board that comes down together
 * when one panel is broken. All tests share one server and world, so positions placed by one test
 * must not clash with another.
 */
package com.ixnovik.roadnetwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.roadnetwork.corridor.CorridorLifecycle;
import com.ixnovik.roadnetwork.materialization.runtime.ProductionCurrentRoadPlanRevisionAssembler;
import com.ixnovik.roadnetwork.profile.runtime.ReusableStructureTemplateReloadListener;
import com.ixnovik.roadnetwork.profile.runtime.StructureProfileReloadListener;
import com.ixnovik.roadnetwork.roadsign.RoadSignBlock;
import com.ixnovik.roadnetwork.roadsign.RoadSignBlockEntity;
import com.ixnovik.roadnetwork.roadsign.RoadSignBlocks;
import com.ixnovik.roadnetwork.roadsign.RoadSignContent;
import de.calsator.world.port211.Port211;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** b7_roads started by the launcher: RD1 blocks, RD2 boards, RD3 mode, RD4 corridor start, RD6 listeners, RD8 API (RD5: DtcV4WorldStartTest). */
class DtcRoadNetworkStartTest {
    /**
     * Shared by every test and started before any of them; the game directory passed to start is
     * created by JUnit once for the class.
     */
    private static StandInLauncher launcher;

    @BeforeAll
    static void start(@TempDir Path gameDir) {
        launcher = StandInLauncher.start(gameDir, false);
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    /**
     * Builds ids in DtcRoadNetwork.MOD_ID, the namespace all road content is checked under.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(DtcRoadNetwork.MOD_ID, path);
    }

    @Test
    void startRegistersRoadContentAndLoadsStructureData() {
        // Every listed name must exist as both a block and an item.
        for (String block : new String[] {"asphalt", "asphalt_marking", "sidewalk", "sidewalk_cracked", "sidewalk_broken",
                "asphalt_slab", "asphalt_marking_slab", "sidewalk_slab", "construction_warning_sign", "construction_cement_bags"}) {
            assertTrue(BuiltInRegistries.BLOCK.containsKey(id(block)), block);
            assertTrue(BuiltInRegistries.ITEM.containsKey(id(block)), block);
        }
        assertTrue(BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(id("road_sign")));
        assertTrue(NeoForgeRegistries.ATTACHMENT_TYPES.containsKey(id("deferred_current_chunk_pending")));
        // RD6: the shipped profile and template pass the listeners' canonical checks.
        assertEquals(StructureProfileReloadListener.Phase.READY, DtcRoadNetwork.structureProfileStatus().phase());
        assertEquals(ReusableStructureTemplateReloadListener.Phase.READY, DtcRoadNetwork.structureTemplateStatus().phase());
    }

    /** RD3, RD4, RD8: without a config the legacy planner stays off; corridor mode binds nothing on a world with no V4 plan. */
    @Test
    void defaultModeKeepsLegacyPlannerOffAndBindsNoCorridorsWithoutV4Plan() {
        // Binding is refused in default mode, which keeps the legacy planner off.
        assertFalse(DtcRoadNetwork.bindCurrentRoadPlanRevisionAssembler(ProductionCurrentRoadPlanRevisionAssembler.INSTANCE));
        MinecraftServer server = launcher.server();
        assertTrue(CorridorLifecycle.boundNetwork(server).isEmpty());
        // No corridor network file may be written to the world's data path when nothing is bound.
        assertFalse(Files.exists(Port211.dataPath(server).resolve("dtc_road_corridor_network_v1.json.gz")));
    }

    /** RD2: breaking one panel of a generated board takes the whole board down. */
    @Test
    void breakingOnePanelRemovesTheWholeBoard() {
        ServerLevel level = launcher.server().overworld();
        BlockPos master = new BlockPos(0, 80, 0);
        // MASTER marks the board's origin; the block entity created here holds the board content.
        level.setBlock(master, RoadSignBlocks.ROAD_SIGN.get().defaultBlockState().setValue(RoadSignBlock.MASTER, true), 3);
        RoadSignBlockEntity sign = (RoadSignBlockEntity) level.getBlockEntity(master);
        // A 3 by 2 notice with no lines; boardParts then spans 3 × 2 = 6 positions, master
        // included.
        sign.setContentForGeneration(new RoadSignContent(RoadSignContent.Style.NOTICE, 3, 2, List.of()));
        Set<BlockPos> parts = sign.boardParts();
        BlockState panel = RoadSignBlocks.ROAD_SIGN_PANEL.get().defaultBlockState();
        // Fills each part except the master with a panel, so the board stands complete before
        // breaking.
        parts.stream().filter(p -> !p.equals(master)).forEach(p -> level.setBlock(p, panel, 3));
        assertEquals(6, parts.size());
        BlockPos broken = parts.stream().filter(p -> !p.equals(master)).findFirst().orElseThrow();
        // Runs the break hook as a player break would, with no player, and then removes the block;
        // afterwards all six parts, master included, must be air.
        panel.getBlock().playerWillDestroy(level, broken, panel, null);
        level.removeBlock(broken, false);
        for (BlockPos part : parts) assertTrue(level.getBlockState(part).isAir(), part.toString());
    }
}
