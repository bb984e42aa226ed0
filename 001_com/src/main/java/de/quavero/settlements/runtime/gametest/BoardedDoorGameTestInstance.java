/*
 * Game test for the boarded wood door. It places a closed, north-facing door and checks the
 * following: neither use nor setOpen opens it; both halves share one 900 HP reinforced-wood record
 * mastered at the lower block; damage first opens a see-through hole and then removes geometry; a
 * plank repairs 225 HP; and a full repair clears the record and leaves the door closed and solid.
 * Any Throwable, including a failed assertion or a missing snapshot, is turned into a single
 * helper.fail message.
 */
package de.quavero.settlements.runtime.gametest;

import de.calsator.world.port211.gametest.BuiltinTestFunctions;
import de.calsator.world.port211.gametest.FunctionGameTestInstance;
import de.calsator.world.port211.gametest.TestData;
import de.calsator.world.port211.gametest.TestEnvironmentDefinition;
import de.ixvenia.dtccore.api.BlockHpApi;
import de.ixvenia.dtccore.blockhp.BlockMaterial;
import de.ixvenia.dtccore.blockhp.DamageStage;
import de.ixvenia.dtccore.blockhp.RepairMaterials;
import de.quavero.settlements.runtime.registry.RuntimeBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

final class BoardedDoorGameTestInstance extends FunctionGameTestInstance {

    BoardedDoorGameTestInstance(TestData<Holder<TestEnvironmentDefinition<?>>> environment) {
        // ALWAYS_PASS only satisfies the base constructor, because run is overridden and performs
        // the real checks.
        super(BuiltinTestFunctions.ALWAYS_PASS, environment);
    }

    @Override
    public void run(GameTestHelper helper) {
        try {
            var door = RuntimeBlocks.BOARDED_WOOD_DOOR.get();
            var lower = new BlockPos(10, 2, 10);
            var absolute = helper.absolutePos(lower);
            var base = door.defaultBlockState()
                    .setValue(DoorBlock.FACING, Direction.NORTH)
                    .setValue(DoorBlock.OPEN, false)
                    .setValue(DoorBlock.POWERED, false)
                    .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER);
            // Flag 3 updates neighbours and sends the change to clients. setBlock places only the
            // given state, so the upper half is set separately on the next line.
            helper.getLevel().setBlock(absolute, base, 3);
            helper.getLevel().setBlock(absolute.above(), base.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 3);

            helper.useBlock(lower);
            helper.assertTrue(!helper.getLevel().getBlockState(absolute).getValue(DoorBlock.OPEN),
                    "an empty-hand right-click must not open an authored boarded door");
            door.setOpen(null, helper.getLevel(), base, absolute, true);
            helper.assertTrue(!helper.getLevel().getBlockState(absolute).getValue(DoorBlock.OPEN),
                    "setOpen integrations must not bypass the nailed boards");

            // Damage is applied to the upper half but the snapshot is read at the lower position,
            // which is what proves that the halves share one record. The 180 damage is 20 percent
            // of 900.
            BlockHpApi.damage(helper.getLevel(), absolute.above(), 180.0, 1.0, BlockHpApi.DamageKind.MELEE, null);
            var light = BlockHpApi.snapshot(helper.getLevel(), absolute).orElseThrow();
            helper.assertValueEqual(light.master(), absolute, "both boarded-door halves share the lower HP master");
            helper.assertValueEqual(light.profile().maxHp(), 900, "boarded wood door uses the 900 HP reinforced-door profile");
            helper.assertValueEqual(light.profile().material(), BlockMaterial.REINFORCED_WOOD,
                    "boarded door repair class is reinforced wood material");
            helper.assertValueEqual(light.stage(), DamageStage.LIGHT, "first damage threshold creates the small aperture");
            // The segment runs from z+2 to z-1 at mid-width and 0.8 height, crossing the door
            // plane. A null clip means no box was hit, so the hole lies on that line.
            helper.assertTrue(helper.getLevel().getBlockState(absolute).getShape(helper.getLevel(), absolute)
                    .clip(
                            new Vec3(absolute.getX() + 0.5, absolute.getY() + 0.8, absolute.getZ() + 2.0),
                            new Vec3(absolute.getX() + 0.5, absolute.getY() + 0.8, absolute.getZ() - 1.0),
                            absolute) == null,
                    "the small boarded-door hole must be a real sight line");

            // The further 360 damage brings the total to 540 of 900, or 60 percent, which is
            // expected to reach HEAVY.
            BlockHpApi.damage(helper.getLevel(), absolute, 360.0, 1.0, BlockHpApi.DamageKind.MELEE, null);
            var heavy = BlockHpApi.snapshot(helper.getLevel(), absolute).orElseThrow();
            helper.assertValueEqual(heavy.stage(), DamageStage.HEAVY, "continued damage creates the large aperture");
            helper.assertTrue(helper.getLevel().getBlockState(absolute).getShape(helper.getLevel(), absolute)
                    .toAabbs().size() >= 2, "large damage removes geometry instead of only swapping a texture");

            // With 25 percent of the 900 HP profile, one plank repairs 900 × 25 / 100 = 225.
            var wood = RepairMaterials.forBlock(helper.getLevel().getBlockState(absolute), heavy.profile(), 25);
            helper.assertValueEqual(wood.displayItem(), Items.OAK_PLANKS,
                    "the carpenter hammer must request planks for this door");
            helper.assertValueEqual(wood.repairHp(), 225, "one plank repairs 25 percent of the 900 HP door");
            // The amount of 10,000 exceeds the 540 missing HP, so the repair is full. It is again
            // applied through the upper half.
            BlockHpApi.repair(helper.getLevel(), absolute.above(), 10_000);
            helper.assertTrue(BlockHpApi.snapshot(helper.getLevel(), absolute).isEmpty(),
                    "full hammer repair removes the sparse record and closes every hole");
            // The same segment as before must now hit the shape, which shows the hole has closed.
            helper.assertTrue(helper.getLevel().getBlockState(absolute).getShape(helper.getLevel(), absolute)
                    .clip(
                            new Vec3(absolute.getX() + 0.5, absolute.getY() + 0.8, absolute.getZ() + 2.0),
                            new Vec3(absolute.getX() + 0.5, absolute.getY() + 0.8, absolute.getZ() - 1.0),
                            absolute) != null,
                    "repair restores the intact closed surface");
            helper.assertTrue(!door.isOpen(helper.getLevel().getBlockState(absolute)),
                    "repaired authored door remains nailed shut");
            helper.succeed();
        } catch (Throwable ex) {
            helper.fail("boarded door contract failed: " + ex);
        }
    }
}
