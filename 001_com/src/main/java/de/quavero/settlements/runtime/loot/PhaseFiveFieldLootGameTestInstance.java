/*
 * Runs the field loot path with a block that must be rejected. It places an east-facing forest
 * stump and offers it to registerSingle with the live policy and object snapshots. It then asserts
 * that nothing was inserted, that find sees no marker and that no block entity exists. The
 * constructor hands ALWAYS_PASS to the base class, while run performs its own checks.
 */
package de.quavero.settlements.runtime.loot;

import de.calsator.world.port211.gametest.BuiltinTestFunctions;
import de.calsator.world.port211.gametest.FunctionGameTestInstance;
import de.calsator.world.port211.gametest.TestData;
import de.calsator.world.port211.gametest.TestEnvironmentDefinition;
import de.quavero.settlements.runtime.registry.RuntimeBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * GameTest checking that a mineable forest stump registers no field loot
 * marker, exposes none at its position and creates no BlockEntity.
 */
public final class PhaseFiveFieldLootGameTestInstance extends FunctionGameTestInstance {

    public PhaseFiveFieldLootGameTestInstance(
            TestData<Holder<TestEnvironmentDefinition<?>>> environment) {
        super(BuiltinTestFunctions.ALWAYS_PASS, environment);
    }

    @Override
    public void run(GameTestHelper helper) {
        // Every failure, including a failed assertTrue, is caught and reported through helper.fail
        // together with the error text.
        try {
            ServerLevel level = helper.getLevel();
            // The relative offset (1, 2, 1) is turned into world coordinates so the stump lands
            // inside the test area.
            BlockPos relative = new BlockPos(1, 2, 1);
            BlockPos pos = helper.absolutePos(relative);
            BlockState stump = RuntimeBlocks.FOREST_STUMP.get().defaultBlockState()
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST);
            level.setBlockAndUpdate(pos, stump);
            // Uses the same floorDiv chunk mapping as PhaseFiveFieldLoot, so the test writes to
            // the chunk that find reads later.
            LevelChunk chunk = level.getChunkSource().getChunkNow(
                    Math.floorDiv(pos.getX(), 16), Math.floorDiv(pos.getZ(), 16));
            helper.assertTrue(chunk != null, "GameTest owner chunk must already be loaded");
            // Attempt 1 and source key gametest/stump feed the marker identity; with the current
            // snapshots the stump is expected to be refused.
            boolean inserted = PhaseFiveFieldLoot.registerSingle(
                    chunk, level.dimension().location().toString(), level.getSeed(),
                    pos, stump, 1, "gametest/stump",
                    PhaseFiveLootPolicyCatalog.get().snapshot(),
                    LootObjectProfileCatalog.get().snapshot());
            helper.assertTrue(!inserted, "mineable stump must not register field loot");
            helper.assertTrue(PhaseFiveFieldLoot.find(level, pos).isEmpty(),
                    "mineable stump must not expose a right-click loot marker");
            helper.assertTrue(level.getBlockEntity(pos) == null,
                    "mineable stump must not create a BlockEntity");
            helper.succeed();
        } catch (Throwable error) {
            helper.fail("Phase-5 field loot integration failed: " + error);
        }
    }
}
