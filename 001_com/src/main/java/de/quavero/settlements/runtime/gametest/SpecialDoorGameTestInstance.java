/*
 * Exercises three special multiblock doors in a game test: two cellar Bilco variants and an
 * exterior sidelight door. For each horizontal facing, and for each sidelight side, run places a
 * full closed assembly through the placeBilco/placeSidelight helpers and then drives the steps in
 * a fixed order. It damages the assembly through BlockHpApi in two steps and checks the shared HP
 * record and the damage states, repairs it fully, opens it with useBlock and checks collision
 * shapes and rotate/mirror round-trips. It then breaks one part and expects the whole assembly
 * gone. Each later step relies on the state left by the earlier ones, so the order of calls inside
 * each loop matters.
 */
package de.quavero.settlements.runtime.gametest;

import de.calsator.world.port211.gametest.BuiltinTestFunctions;
import de.calsator.world.port211.gametest.FunctionGameTestInstance;
import de.calsator.world.port211.gametest.TestData;
import de.calsator.world.port211.gametest.TestEnvironmentDefinition;
import de.ixvenia.dtccore.api.BlockHpApi;
import de.ixvenia.dtccore.blockhp.BlockMaterial;
import de.ixvenia.dtccore.blockhp.RepairMaterials;
import de.quavero.settlements.runtime.registry.CellarBilcoDoorBlock;
import de.quavero.settlements.runtime.registry.DoorDamageState;
import de.quavero.settlements.runtime.registry.ExteriorSidelightDoorBlock;
import de.quavero.settlements.runtime.registry.RuntimeBlocks;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Builds each sparse special-door assembly in a standalone sandbox coordinate. */
final class SpecialDoorGameTestInstance extends FunctionGameTestInstance {
    /**
     * Hands the always-pass test function and the test data to the base class; all real assertions
     * are made in the overriding run below.
     */
    SpecialDoorGameTestInstance(TestData<Holder<TestEnvironmentDefinition<?>>> data) {
        super(BuiltinTestFunctions.ALWAYS_PASS, data);
    }

    @Override
    public void run(GameTestHelper helper) {
        // Catching Throwable turns any assertion error or unexpected exception into a single
        // helper.fail with the cause in the message. That covers a failed cast, an orElseThrow on
        // a missing HP record, or the IllegalArgumentException from expectedClosedLowerHeight.
        try {
            // The three assemblies sit ten blocks apart along X (4, 14, 24), so each door's
            // footprint and clearing region keep to their own sandbox coordinate.
            assertBilcoVariant(
                    helper,
                    (CellarBilcoDoorBlock) RuntimeBlocks.CELLAR_BILCO_DOOR_WOOD.get(),
                    new BlockPos(4, 2, 4));
            assertBilcoVariant(
                    helper,
                    (CellarBilcoDoorBlock) RuntimeBlocks.CELLAR_BILCO_DOOR_METAL.get(),
                    new BlockPos(14, 2, 4));
            assertSidelightDoor(
                    helper,
                    RuntimeBlocks.EXTERIOR_SIDELIGHT_DOOR.get(),
                    new BlockPos(24, 2, 4));
            // Reached only when both Bilco variants and the sidelight door pass every facing
            // without throwing.
            helper.succeed();
        } catch (Throwable exception) {
            helper.fail("special multiblock door contract failed: " + exception);
        }
    }

    /**
     * Runs the full Bilco contract once per horizontal facing. Each pass clears the sandbox,
     * places all 12 closed parts, then checks footprint, HP sharing, damage-stage sync, collision
     * shapes, opening, obstruction and break-all. Each pass ends with the assembly destroyed, and
     * the next facing resets again before placing.
     */
    private static void assertBilcoVariant(
            GameTestHelper helper, CellarBilcoDoorBlock block, BlockPos relative) {
        BlockPos origin = helper.absolutePos(relative);
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            // Clears the union of all facings' footprints and sweep cells, so leftovers from the
            // previous facing, such as blocks outside this facing's footprint, cannot make
            // isComplete or the sweep check fail.
            resetBilcoSandbox(helper, block, origin);
            // Template state only: placeBilco replaces PART for every cell, and the template is
            // reused later for the transform round-trips.
            BlockState state = block.defaultBlockState()
                    .setValue(CellarBilcoDoorBlock.FACING, direction)
                    .setValue(CellarBilcoDoorBlock.OPEN, false)
                    .setValue(CellarBilcoDoorBlock.PART, CellarBilcoDoorBlock.Part.LOWER_FRONT_LEFT);
            placeBilco(helper, block, origin, state);

            // 12 comes from the 2 x 3 x 2 footprint stated in the message.
            helper.assertValueEqual(block.positions(origin, direction).size(), 12,
                    "Bilco footprint must be 2x3x2");
            helper.assertTrue(block.isComplete(helper.getLevel(), origin, state),
                    "closed Bilco assembly must be complete for " + direction);
            // Damage is dealt at this non-origin cell, while later checks expect the single HP
            // record to be keyed at origin. This tests that hits on any part reach one shared
            // master.
            BlockPos center = block.positions(origin, direction)
                    .get(CellarBilcoDoorBlock.Part.UPPER_BACK_RIGHT);
            // A small first hit makes snapshot return a record, so orElseThrow can supply the
            // profile and maxHp used to size the following hits.
            BlockHpApi.damage(helper.getLevel(), center, 10.0, 1.0, BlockHpApi.DamageKind.MELEE, null);
            BlockHpApi.Snapshot initial = BlockHpApi.snapshot(helper.getLevel(), center).orElseThrow();
            initial.currentHp();
            int maxHp = initial.profile().maxHp();
            // The expected material and repair item are chosen by the concrete Metal subclass, not
            // by the registry entry name.
            boolean metal = block instanceof CellarBilcoDoorBlock.Metal;
            helper.assertValueEqual(
                    initial.profile().material(),
                    metal ? BlockMaterial.DOOR_METAL : BlockMaterial.DOOR_WOOD,
                    "Bilco material class must follow the actual door variant");
            // The repair material is looked up from the block state at origin together with the HP
            // profile, and must match the variant: iron ingots for metal, oak planks for wood.
            helper.assertValueEqual(
                    RepairMaterials.forBlock(
                            helper.getLevel().getBlockState(origin), initial.profile(), 25).displayItem(),
                    metal ? Items.IRON_INGOT : Items.OAK_PLANKS,
                    "Bilco hammer repair must consume its own construction material");
            // Requested damage is now 10 + 0.35 * maxHp. For example, with maxHp 100 that is 10 +
            // 35 = 45, and every one of the 12 cells must then show SMALL.
            BlockHpApi.damage(
                    helper.getLevel(), center, maxHp * 0.35, 1.0, BlockHpApi.DamageKind.MELEE, null);
            for (BlockPos cell : block.positions(origin, direction).values()) {
                helper.assertValueEqual(
                        helper.getLevel().getBlockState(cell).getValue(CellarBilcoDoorBlock.DAMAGE),
                        DoorDamageState.SMALL,
                        "small Bilco damage stage must synchronize to all 12 parts");
            }
            // Adds 0.25 * maxHp more, so with maxHp 100 the requested total reaches 45 + 25 = 70.
            // Every cell must now show LARGE, map back to origin and report the master's HP.
            BlockHpApi.damage(
                    helper.getLevel(), center, maxHp * 0.25, 1.0, BlockHpApi.DamageKind.MELEE, null);
            for (Map.Entry<CellarBilcoDoorBlock.Part, BlockPos> entry
                    : block.positions(origin, direction).entrySet()) {
                BlockState cellState = helper.getLevel().getBlockState(entry.getValue());
                helper.assertValueEqual(block.origin(entry.getValue(), cellState), origin,
                        "Bilco origin round-trip " + direction + "/" + entry.getKey());
                BlockHpApi.Snapshot cell = BlockHpApi.snapshot(
                        helper.getLevel(), entry.getValue()).orElseThrow();
                helper.assertValueEqual(cell.master(), origin,
                        "all 12 Bilco cells must use one HP master");
                helper.assertValueEqual(
                        cell.currentHp(),
                        BlockHpApi.snapshot(helper.getLevel(), origin).orElseThrow().currentHp(),
                        "all 12 Bilco cells must expose the same HP");
                helper.assertValueEqual(
                        cellState.getValue(CellarBilcoDoorBlock.DAMAGE), DoorDamageState.LARGE,
                        "large Bilco aperture state must synchronize to all 12 parts");
                // Closed but heavily damaged shapes: upper cells must be empty exactly when they
                // are front cells, so only the two upper rear cells keep collision as the roof.
                // Rear lower cells stand 1.015625 blocks (16.25 pixels) tall, and front and middle
                // leaves use the sloped height below.
                VoxelShape collision = cellState.getCollisionShape(helper.getLevel(), entry.getValue());
                if (entry.getKey().upper()) {
                    helper.assertTrue(
                            collision.isEmpty() != entry.getKey().back(),
                            "only the two upper rear cells form the fixed roof");
                } else if (entry.getKey().back()) {
                    // The comparison is value equality with no tolerance, so the block's shape
                    // must produce exactly this double.
                    helper.assertValueEqual(collision.bounds().getYsize(),
                            1.015625D, "rear side-frame height");
                } else {
                    helper.assertValueEqual(collision.bounds().getYsize(),
                            expectedClosedLowerHeight(entry.getKey().depth()),
                            "closed sloped moving-leaf height");
                }
            }
            // Repairs with an amount far above the damage dealt. A full repair must delete the
            // sparse HP record, so snapshot at origin becomes empty, and must reset every cell to
            // INTACT.
            BlockHpApi.repair(helper.getLevel(), origin, 10000);
            helper.assertTrue(BlockHpApi.snapshot(helper.getLevel(), origin).isEmpty(),
                    "full Bilco repair removes its one sparse record");
            for (BlockPos cell : block.positions(origin, direction).values()) {
                helper.assertValueEqual(
                        helper.getLevel().getBlockState(cell).getValue(CellarBilcoDoorBlock.DAMAGE),
                        DoorDamageState.INTACT,
                        "full Bilco repair must close every visual and collision opening");
            }
            // Checked before opening: the following useBlock is expected to open the door only
            // when the sweep cells are clear.
            helper.assertTrue(
                    block.hasClearOpeningSweep(helper.getLevel(), origin, direction),
                    "Bilco opening sweep must be clear for " + direction);

            // Using the origin cell toggles the whole assembly, so every one of the 12 cells must
            // report OPEN, not just the clicked one.
            helper.useBlock(relative);
            for (BlockPos cell : block.positions(origin, direction).values()) {
                BlockState opened = helper.getLevel().getBlockState(cell);
                helper.assertTrue(opened.getValue(CellarBilcoDoorBlock.OPEN),
                        "all Bilco parts open together for " + direction + "/"
                                + opened.getValue(CellarBilcoDoorBlock.PART) + " at " + cell);
                VoxelShape collision = opened.getCollisionShape(helper.getLevel(), cell);
                // Open upper cells follow the same roof rule as closed ones. Open lower cells must
                // all have geometry, and front and middle leaves must reach past their hinge side.
                if (opened.getValue(CellarBilcoDoorBlock.PART).upper()) {
                    helper.assertTrue(
                            collision.isEmpty() != opened.getValue(CellarBilcoDoorBlock.PART).back(),
                            "opened Bilco keeps only its fixed upper rear roof");
                } else {
                    helper.assertTrue(!collision.isEmpty(), "opened lower Bilco part has geometry");
                    if (!opened.getValue(CellarBilcoDoorBlock.PART).back()) {
                        // The hinge side is clockwise of the facing for right parts and
                        // counter-clockwise for left parts. For example, with facing NORTH a right
                        // leaf hinges EAST, so its collision box must have maxX > 1.0.
                        Direction nearSide = opened.getValue(CellarBilcoDoorBlock.PART).right()
                                ? direction.getClockWise()
                                : direction.getCounterClockWise();
                        AABB bounds = collision.bounds();
                        boolean swingsOutside = switch (nearSide) {
                            case WEST -> bounds.minX < 0.0D;
                            case EAST -> bounds.maxX > 1.0D;
                            case NORTH -> bounds.minZ < 0.0D;
                            case SOUTH -> bounds.maxZ > 1.0D;
                            // Required because Direction also has UP and DOWN. Rotating a
                            // horizontal facing never yields them, and false here would fail the
                            // assertion.
                            default -> false;
                        };
                        helper.assertTrue(swingsOutside,
                                "opened Bilco leaf must tilt beyond its outside hinge");
                    }
                }
            }
            // Every PART value is checked against rotation and mirroring, using the closed
            // template state.
            for (CellarBilcoDoorBlock.Part part : CellarBilcoDoorBlock.Part.values()) {
                assertTransformRoundTrip(helper, state.setValue(CellarBilcoDoorBlock.PART, part));
            }

            // Toggles the assembly closed, so the next use attempts a fresh opening with the
            // obstruction in place.
            helper.useBlock(relative);
            // Stone goes at origin's counter-clockwise neighbour; with it present the third use
            // must leave every part closed.
            BlockPos obstruction = origin.relative(direction.getCounterClockWise());
            helper.getLevel().setBlock(obstruction, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            helper.useBlock(relative);
            for (BlockPos cell : block.positions(origin, direction).values()) {
                helper.assertTrue(
                        !helper.getLevel().getBlockState(cell).getValue(CellarBilcoDoorBlock.OPEN),
                        "solid side geometry must block the Bilco opening sweep");
            }
            // Removes the stone before the break test so only the door's own cells are involved.
            helper.getLevel().setBlock(obstruction, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            BlockPos removedPart = block.positions(origin, direction)
                    .get(CellarBilcoDoorBlock.Part.UPPER_BACK_RIGHT);
            // Breaking a single part without drops must clear all 12 cells, not only the broken
            // one.
            helper.getLevel().destroyBlock(removedPart, false);
            for (BlockPos cell : block.positions(origin, direction).values()) {
                helper.assertTrue(helper.getLevel().getBlockState(cell).isAir(),
                        "breaking one Bilco part must remove the complete assembly");
            }
        }
    }

    /**
     * Height of a closed sloped leaf in blocks. It starts at 3 pixels, rises by tan(22.5°) ≈
     * 0.41421 per pixel of horizontal run, adds 0.5 pixel and divides by 16. FRONT: (3 + 6.6274 +
     * 0.5) / 16 ≈ 0.63296. MIDDLE: (3 + 13.2548 + 0.5) / 16 ≈ 1.04718. BACK throws because the
     * rear row has no moving leaf, so the caller must never pass it.
     */
    private static double expectedClosedLowerHeight(CellarBilcoDoorBlock.Depth depth) {
        double runPixels = switch (depth) {
            case FRONT -> 16.0D;
            case MIDDLE -> 32.0D;
            case BACK -> throw new IllegalArgumentException(
                    "The fixed rear row has no moving Bilco leaf");
        };
        double bottom = 3.0D + Math.tan(Math.toRadians(22.5D)) * runPixels;
        return (bottom + 0.5D) / 16.0D;
    }

    /**
     * Builds one ordered set of every footprint and sweep cell for all four facings; the set drops
     * cells shared between facings. Only non-air cells are rewritten, using neighbour and client
     * updates (1 | 2) plus 32, which suppresses item drops.
     */
    private static void resetBilcoSandbox(
            GameTestHelper helper, CellarBilcoDoorBlock block, BlockPos origin) {
        Set<BlockPos> cleared = new LinkedHashSet<>();
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            cleared.addAll(block.positions(origin, direction).values());
            cleared.addAll(block.openingSweepPositions(origin, direction));
        }
        for (BlockPos cell : cleared) {
            if (!helper.getLevel().getBlockState(cell).isAir()) {
                helper.getLevel().setBlock(cell, Blocks.AIR.defaultBlockState(), 1 | 2 | 32);
            }
        }
    }

    /**
     * Writes each part with UPDATE_ALL at the positions computed for the template's FACING, so
     * cell positions and PART values always agree with one another.
     */
    private static void placeBilco(
            GameTestHelper helper, CellarBilcoDoorBlock block, BlockPos origin, BlockState state) {
        for (Map.Entry<CellarBilcoDoorBlock.Part, BlockPos> entry
                : block.positions(origin, state.getValue(CellarBilcoDoorBlock.FACING)).entrySet()) {
            helper.getLevel().setBlock(
                    entry.getValue(),
                    state.setValue(CellarBilcoDoorBlock.PART, entry.getKey()),
                    Block.UPDATE_ALL);
        }
    }

    /**
     * Sidelight version of the Bilco contract, run for every facing and every SidelightSide. It
     * covers four parts, two damage steps, full repair, opening shapes, a transform check and
     * break-all. There is no reset step, because each pass ends by destroying the assembly it
     * placed.
     */
    private static void assertSidelightDoor(
            GameTestHelper helper, ExteriorSidelightDoorBlock block, BlockPos relative) {
        BlockPos origin = helper.absolutePos(relative);
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            for (ExteriorSidelightDoorBlock.SidelightSide side
                    : ExteriorSidelightDoorBlock.SidelightSide.values()) {
                BlockState state = block.defaultBlockState()
                        .setValue(ExteriorSidelightDoorBlock.FACING, direction)
                        .setValue(ExteriorSidelightDoorBlock.OPEN, false)
                        .setValue(ExteriorSidelightDoorBlock.SIDELIGHT, side)
                        .setValue(ExteriorSidelightDoorBlock.PART,
                                ExteriorSidelightDoorBlock.Part.LOWER_DOOR);
                placeSidelight(helper, block, origin, state);

                helper.assertTrue(block.isComplete(helper.getLevel(), origin, state),
                        "sidelight assembly must be complete for " + direction + "/" + side);
                // Damage is aimed at the fixed upper sidelight, and the checks then expect the HP
                // master at origin, as with the Bilco door.
                BlockPos center = block.positions(origin, direction, side)
                        .get(ExteriorSidelightDoorBlock.Part.UPPER_SIDELIGHT);
                BlockHpApi.damage(helper.getLevel(), center, 10.0, 1.0, BlockHpApi.DamageKind.MELEE, null);
                BlockHpApi.snapshot(helper.getLevel(), center).orElseThrow().currentHp();
                int maxHp = BlockHpApi.snapshot(helper.getLevel(), center).orElseThrow().profile().maxHp();
                // Same staging as the Bilco test: 10 + 0.35 * maxHp must leave all four parts
                // SMALL, and the further 0.25 * maxHp must leave them LARGE.
                BlockHpApi.damage(helper.getLevel(), center, maxHp * 0.35, 1.0,
                        BlockHpApi.DamageKind.MELEE, null);
                for (BlockPos cell : block.positions(origin, direction, side).values()) {
                    helper.assertValueEqual(
                            helper.getLevel().getBlockState(cell)
                                    .getValue(ExteriorSidelightDoorBlock.DAMAGE),
                            DoorDamageState.SMALL,
                            "small sidelight-door damage synchronizes to all four parts");
                }
                BlockHpApi.damage(helper.getLevel(), center, maxHp * 0.25, 1.0,
                        BlockHpApi.DamageKind.MELEE, null);
                for (Map.Entry<ExteriorSidelightDoorBlock.Part, BlockPos> entry
                        : block.positions(origin, direction, side).entrySet()) {
                    BlockState cellState = helper.getLevel().getBlockState(entry.getValue());
                    helper.assertValueEqual(block.origin(entry.getValue(), cellState), origin,
                            "sidelight origin round-trip " + entry.getKey());
                    BlockHpApi.Snapshot cell = BlockHpApi.snapshot(
                            helper.getLevel(), entry.getValue()).orElseThrow();
                    helper.assertValueEqual(cell.master(), origin,
                            "all four sidelight-door cells must use one HP master");
                    helper.assertValueEqual(
                            cell.currentHp(),
                            BlockHpApi.snapshot(helper.getLevel(), origin).orElseThrow().currentHp(),
                            "all four sidelight-door cells must expose the same HP");
                    helper.assertValueEqual(
                            cellState.getValue(ExteriorSidelightDoorBlock.DAMAGE),
                            DoorDamageState.LARGE,
                            "large sidelight-door aperture state synchronizes to all four parts");
                }
                // The large repair amount must return all four parts to INTACT before the door is
                // opened.
                BlockHpApi.repair(helper.getLevel(), origin, 10000);
                for (BlockPos cell : block.positions(origin, direction, side).values()) {
                    helper.assertValueEqual(
                            helper.getLevel().getBlockState(cell)
                                    .getValue(ExteriorSidelightDoorBlock.DAMAGE),
                            DoorDamageState.INTACT,
                            "full sidelight-door repair closes every aperture");
                }

                helper.useBlock(relative);
                for (Map.Entry<ExteriorSidelightDoorBlock.Part, BlockPos> entry
                        : block.positions(origin, direction, side).entrySet()) {
                    BlockState opened = helper.getLevel().getBlockState(entry.getValue());
                    helper.assertTrue(opened.getValue(ExteriorSidelightDoorBlock.OPEN),
                            "all sidelight-door parts open together");
                    AABB bounds = opened.getCollisionShape(
                            helper.getLevel(), entry.getValue()).bounds();
                    // A thin plane is under 0.26 of a block (just over four pixels) on one
                    // horizontal axis and over 0.9 on the other. thinAlongZ means thin in X and
                    // spanning Z, the shape of a panel in the facade when the facing lies on the X
                    // axis.
                    boolean thinAlongZ = bounds.getXsize() < 0.26D && bounds.getZsize() > 0.9D;
                    boolean thinAlongX = bounds.getZsize() < 0.26D && bounds.getXsize() > 0.9D;
                    // The sidelight stays in the facade plane when the door is open, while the
                    // leaf turns 90° to lie across it. Hence the opposite comparisons against the
                    // facing's axis.
                    if (entry.getKey().sidelight()) {
                        helper.assertTrue(
                                thinAlongZ == (direction.getAxis() == Direction.Axis.X),
                                "fixed sidelight must remain in the facade plane");
                    } else {
                        helper.assertTrue(
                                thinAlongZ != (direction.getAxis() == Direction.Axis.X),
                                "opened leaf must swing perpendicular to the facade");
                    }
                    // Exactly one orientation must hold. A full block or a small post matches
                    // neither and fails here.
                    helper.assertTrue(thinAlongZ ^ thinAlongX,
                            "door geometry must stay a thin plane");
                }
                // Only the LOWER_DOOR template state is round-tripped here; the other sidelight
                // PART values are not checked.
                assertTransformRoundTrip(helper, state);
                BlockPos removedPart = block.positions(origin, direction, side)
                        .get(ExteriorSidelightDoorBlock.Part.UPPER_SIDELIGHT);
                // Breaking the fixed sidelight, not the moving leaf, must still remove all four
                // cells.
                helper.getLevel().destroyBlock(removedPart, false);
                for (BlockPos cell : block.positions(origin, direction, side).values()) {
                    helper.assertTrue(helper.getLevel().getBlockState(cell).isAir(),
                            "breaking a fixed sidelight removes the complete assembly");
                }
            }
        }
    }

    private static void placeSidelight(
            GameTestHelper helper, ExteriorSidelightDoorBlock block, BlockPos origin, BlockState state) {
        for (Map.Entry<ExteriorSidelightDoorBlock.Part, BlockPos> entry : block.positions(
                origin,
                state.getValue(ExteriorSidelightDoorBlock.FACING),
                state.getValue(ExteriorSidelightDoorBlock.SIDELIGHT)).entrySet()) {
            helper.getLevel().setBlock(
                    entry.getValue(),
                    state.setValue(ExteriorSidelightDoorBlock.PART, entry.getKey()),
                    Block.UPDATE_ALL);
        }
    }

    /**
     * Four clockwise quarter turns must restore the original state. Mirroring twice with
     * LEFT_RIGHT or FRONT_BACK must also restore it, which catches property mappings that change
     * PART, FACING or side in a way that does not undo itself.
     */
    private static void assertTransformRoundTrip(GameTestHelper helper, BlockState state) {
        BlockState rotated = state;
        for (int index = 0; index < 4; index++) {
            rotated = rotated.rotate(Rotation.CLOCKWISE_90);
        }
        helper.assertValueEqual(rotated, state, "four quarter rotations");
        for (Mirror mirror : new Mirror[]{ Mirror.LEFT_RIGHT, Mirror.FRONT_BACK }) {
            helper.assertValueEqual(state.mirror(mirror).mirror(mirror), state,
                    "double mirror " + mirror);
        }
    }
}
