/*
 * Checks the shop door block against a set of rules: its opening and sound type, placed state and
 * collision shape for every facing, hinge and open combination, rotation and mirror round trips, a
 * left and right hinge pair, and removal of both halves. run calls the four check methods in turn
 * and then succeeds. Any exception or assertion error thrown by any of them is turned into a
 * single test failure.
 */
package de.quavero.settlements.runtime.gametest;

import de.calsator.world.port211.gametest.BuiltinTestFunctions;
import de.calsator.world.port211.gametest.FunctionGameTestInstance;
import de.calsator.world.port211.gametest.TestData;
import de.calsator.world.port211.gametest.TestEnvironmentDefinition;
import de.quavero.settlements.runtime.registry.RuntimeBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;

/** Verifies the shop door's geometry matrix and complete-pair atomicity. */
final class ShopDoorGameTestInstance extends FunctionGameTestInstance {
    ShopDoorGameTestInstance(TestData<Holder<TestEnvironmentDefinition<?>>> data) {
        super(BuiltinTestFunctions.ALWAYS_PASS, data);
    }

    @Override
    public void run(GameTestHelper helper) {
        // Catching Throwable means an assertion error from any helper ends up in the fail message
        // with its text, rather than escaping run.
        try {
            DoorBlock door = RuntimeBlocks.SHOP_DOOR.get();
            helper.assertTrue(door.type().canOpenByHand(), "shop door must open by hand");
            helper.assertTrue(door.type().soundType() == SoundType.METAL,
                    "shop door must use metal sounds");
            assertStateAndShapeMatrix(helper, door);
            assertTransformRoundTrips(helper, door);
            assertComplementaryDoubleDoor(helper, door);
            assertTwoHalfCleanup(helper, door);
            helper.succeed();
        } catch (Throwable throwable) {
            helper.fail("shop door contract failed: " + throwable);
        }
    }

    private static void assertStateAndShapeMatrix(GameTestHelper helper, DoorBlock door) {
        // Each of the 16 combinations (4 facings, 2 hinges, 2 open states) gets its own X slot
        // three blocks apart; for example, slot 5 puts the lower half at relative x 19.
        int slot = 0;
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            for (DoorHingeSide hinge : DoorHingeSide.values()) {
                for (boolean open : new boolean[] {false, true}) {
                    BlockPos lower = helper.absolutePos(new BlockPos(4 + slot * 3, 2, 4));
                    BlockState lowerState = state(door, facing, hinge, open, DoubleBlockHalf.LOWER);
                    BlockState upperState = state(door, facing, hinge, open, DoubleBlockHalf.UPPER);
                    // Both halves are placed before either is read back, so each read sees a full
                    // door pair.
                    helper.getLevel().setBlock(lower, lowerState, Block.UPDATE_ALL);
                    helper.getLevel().setBlock(lower.above(), upperState, Block.UPDATE_ALL);
                    helper.assertValueEqual(helper.getLevel().getBlockState(lower), lowerState, "lower state " + facing + "/" + hinge + "/" + open);
                    helper.assertValueEqual(helper.getLevel().getBlockState(lower.above()), upperState, "upper state " + facing + "/" + hinge + "/" + open);
                    // Only the lower half's collision shape is checked, and it must not be empty.
                    List<AABB> shape = lowerState.getCollisionShape(helper.getLevel(), lower).toAabbs();
                    helper.assertTrue(!shape.isEmpty(), "door leaf keeps its physical collision");
                    // alongX means one box is under 0.26 thick in X and over 0.9 long in Z; alongZ
                    // is the same with the axes swapped. The XOR requires exactly one of the two
                    // orientations.
                    boolean alongX = shape.stream().anyMatch(leaf -> leaf.getXsize() < 0.26 && leaf.getZsize() > 0.9);
                    boolean alongZ = shape.stream().anyMatch(leaf -> leaf.getZsize() < 0.26 && leaf.getXsize() > 0.9);
                    helper.assertTrue(alongX ^ alongZ, "door collision must be one thin logical leaf");
                    // For example, a closed door facing EAST (X axis) must be thin in X; once
                    // open, it must instead be thin in Z.
                    if (open) {
                        helper.assertTrue(alongX != (facing.getAxis() == Direction.Axis.X),
                                "open leaf must swing out of the closed passage plane");
                    } else {
                        helper.assertTrue(alongX == (facing.getAxis() == Direction.Axis.X),
                                "closed leaf must block the doorway plane");
                    }
                    slot++;
                }
            }
        }
    }

    private static void assertTransformRoundTrips(GameTestHelper helper, DoorBlock door) {
        // Four clockwise quarter turns must give back exactly the starting state.
        BlockState original = state(door, Direction.NORTH, DoorHingeSide.LEFT, false, DoubleBlockHalf.LOWER);
        BlockState rotated = original;
        for (int i = 0; i < 4; i++) {
            rotated = rotated.rotate(Rotation.CLOCKWISE_90);
        }
        helper.assertValueEqual(rotated, original, "four quarter rotations");
        // Mirroring twice along the same axis must also give back the starting state, for both
        // mirror kinds.
        for (Mirror mirror : new Mirror[] {Mirror.LEFT_RIGHT, Mirror.FRONT_BACK}) {
            helper.assertValueEqual(original.mirror(mirror).mirror(mirror), original, "double mirror " + mirror);
        }
    }

    private static void assertComplementaryDoubleDoor(GameTestHelper helper, DoorBlock door) {
        // Only the state values are compared here; nothing is placed in the world.
        BlockState left = state(door, Direction.SOUTH, DoorHingeSide.LEFT, false, DoubleBlockHalf.LOWER);
        BlockState right = state(door, Direction.SOUTH, DoorHingeSide.RIGHT, false, DoubleBlockHalf.LOWER);
        helper.assertValueEqual(left.getValue(DoorBlock.HINGE), DoorHingeSide.LEFT, "left double door hinge");
        helper.assertValueEqual(right.getValue(DoorBlock.HINGE), DoorHingeSide.RIGHT, "right double door hinge");
        helper.assertValueEqual(left.getValue(DoorBlock.FACING), right.getValue(DoorBlock.FACING),
                "double doors share a facade direction");
    }

    private static void assertTwoHalfCleanup(GameTestHelper helper, DoorBlock door) {
        // This door is placed at z 20, away from the matrix row at z 4.
        BlockPos lower = helper.absolutePos(new BlockPos(2, 2, 20));
        helper.getLevel().setBlock(lower, state(door, Direction.NORTH, DoorHingeSide.LEFT, false, DoubleBlockHalf.LOWER), Block.UPDATE_ALL);
        helper.getLevel().setBlock(lower.above(), state(door, Direction.NORTH, DoorHingeSide.LEFT, false, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
        // The lower half is destroyed without drops, and the upper half must then be air as well.
        helper.getLevel().destroyBlock(lower, false);
        helper.assertTrue(helper.getLevel().getBlockState(lower).isAir(), "destroyed lower half is air");
        helper.assertTrue(helper.getLevel().getBlockState(lower.above()).isAir(), "upper half is removed with lower half");
    }

    /**
     * POWERED is always set to false, so the only properties that vary are the ones passed in.
     */
    private static BlockState state(DoorBlock door, Direction facing, DoorHingeSide hinge, boolean open, DoubleBlockHalf half) {
        return door.defaultBlockState()
                .setValue(DoorBlock.FACING, facing)
                .setValue(DoorBlock.HINGE, hinge)
                .setValue(DoorBlock.OPEN, open)
                .setValue(DoorBlock.POWERED, false)
                .setValue(DoorBlock.HALF, half);
    }
}
