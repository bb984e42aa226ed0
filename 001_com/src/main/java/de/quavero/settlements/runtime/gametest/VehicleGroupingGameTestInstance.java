/*
 * Runs one game-test case that checks a two-block vehicle group from the loot object catalog at a
 * single rotation and mirror setting. execute places the primary and secondary components facing
 * each other, plus a second identical car ten blocks to the side. It then checks the catalog
 * entry, native collision, the interaction box, node validation against a series of block changes,
 * index lookups and shared loot sessions. Every check goes through GameTestHelper assertions, and
 * run turns the first thrown failure into one labelled test failure.
 */
package de.quavero.settlements.runtime.gametest;

import com.mojang.authlib.GameProfile;

import de.calsator.world.port211.gametest.BuiltinTestFunctions;
import de.calsator.world.port211.gametest.FunctionGameTestInstance;
import de.calsator.world.port211.gametest.TestData;
import de.calsator.world.port211.gametest.TestEnvironmentDefinition;
import de.quavero.settlements.common.model.AssetTransform;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.LootClass;
import de.quavero.settlements.common.model.LootGroupingRule;
import de.quavero.settlements.common.model.LootInteractionBox;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.common.transform.CoordinateTransform;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.LootNodeLookup;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldInteractionBox;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.loot.LootNodeInteractionService;
import de.quavero.settlements.runtime.loot.LootNodeSessionService;
import de.quavero.settlements.runtime.loot.LootObjectProfileCatalog;
import de.quavero.settlements.runtime.worldgen.PoiMetadataBuilder;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Each instance tests one fixture under one orientation; several instances cover the full rotation
 * and mirror matrix.
 */
final class VehicleGroupingGameTestInstance extends FunctionGameTestInstance {
	private final VehicleFixture fixture;
	/**
	 * Index into Geometry.QuarterRotation.values(); a value outside that array's range throws
	 * inside execute and is reported as a test failure.
	 */
	private final int quarterTurns;
	private final boolean mirrored;

	VehicleGroupingGameTestInstance(
			final TestData<Holder<TestEnvironmentDefinition<?>>> data,
			final VehicleFixture fixture,
			final int quarterTurns,
			final boolean mirrored
	) {
		// run is overridden below, so the outcome of this test comes from execute rather than from
		// the built-in passing function handed to the superclass.
		super(BuiltinTestFunctions.ALWAYS_PASS, data);
		this.fixture = fixture;
		this.quarterTurns = quarterTurns;
		this.mirrored = mirrored;
	}

	/**
	 * Catching Throwable also captures the exceptions thrown by failed helper assertions, and the
	 * failure message adds the group, rotation and mirror flag to the original error.
	 */
	@Override
	public void run(final GameTestHelper helper) {
		try {
			execute(helper);
			helper.succeed();
		} catch (final Throwable throwable) {
			helper.fail("vehicle grouping matrix failed for " + fixture.groupId()
					+ "/rotation=" + quarterTurns + "/mirror=" + mirrored + ": " + throwable);
		}
	}

	private void execute(final GameTestHelper helper) {
		final ServerLevel level = helper.getLevel();
		final LootObjectProfileCatalog.Snapshot snapshot =
				LootObjectProfileCatalog.get().snapshot();
		// Selects the catalog group whose groupId matches the fixture; if no group matches,
		// orElseThrow fails the test.
		final LootObjectProfileCatalog.VehicleGroup group = snapshot.vehicleGroups().stream()
				.filter((candidate) -> candidate.groupId().equals(fixture.groupId()))
				.findFirst()
				.orElseThrow();

		helper.assertValueEqual(
				group.primaryRegistryId(), fixture.primaryRegistryId(), "verified primary mapping ID"
		);
		helper.assertValueEqual(
				group.secondaryRegistryId(), fixture.secondaryRegistryId(), "verified secondary mapping ID"
		);
		// The component distance is fixed at 3 here, and the placement below offsets the secondary
		// by group.distanceBlocks().
		helper.assertValueEqual(group.distanceBlocks(), 3, "verified component distance");
		helper.assertTrue(
				group.requireOppositeFacing(), "verified opposite-facing contract"
		);

		final Block primaryBlock = block(fixture.primaryRegistryId());
		final Block secondaryBlock = block(fixture.secondaryRegistryId());
		helper.assertTrue(
				primaryBlock.defaultBlockState().hasProperty(BlockStateProperties.HORIZONTAL_FACING),
				"audited primary vehicle component must expose horizontal_facing"
		);
		helper.assertTrue(
				secondaryBlock.defaultBlockState().hasProperty(BlockStateProperties.HORIZONTAL_FACING),
				"audited secondary vehicle component must expose horizontal_facing"
		);

		// The model's base facing is EAST, so the transformed EAST facing gives the world
		// direction of the primary component.
		final AssetTransform transform = new AssetTransform(
				Geometry.QuarterRotation.values()[quarterTurns], mirrored
		);
		final Direction direction = direction(
				CoordinateTransform.transform(Geometry.Facing.EAST, transform)
		);
		final Direction opposite = direction.getOpposite();
		final BlockState primaryState = primaryBlock.defaultBlockState()
				.setValue(BlockStateProperties.HORIZONTAL_FACING, direction);
		final BlockState secondaryState = secondaryBlock.defaultBlockState()
				.setValue(BlockStateProperties.HORIZONTAL_FACING, opposite);
		final BlockPos pos = helper.absolutePos(new BlockPos(24, 2, 24));
		// The secondary sits behind the primary and faces the opposite way; for direction EAST it
		// is at pos moved 3 blocks west, and the neighbour car is at pos moved 10 blocks south,
		// since the clockwise turn of EAST is SOUTH.
		final BlockPos secondaryPos = pos.relative(direction.getOpposite(), group.distanceBlocks());
		final BlockPos neighbourPos = pos.relative(direction.getClockWise(), 10);
		final BlockPos neighbourSecondaryPos = neighbourPos.relative(
				direction.getOpposite(), group.distanceBlocks()
		);

		setVehicle(level, pos, secondaryPos, primaryState, secondaryState);
		setVehicle(level, neighbourPos, neighbourSecondaryPos, primaryState, secondaryState);
		assertNativeCollision(helper, level, pos, secondaryPos);
		assertNativeCollision(helper, level, neighbourPos, neighbourSecondaryPos);

		// The box from PoiMetadataBuilder, built from the EAST-facing catalog box and the asset
		// transform, must match the catalog's own box for the final facing.
		final LootInteractionBox interactionBox = group.interactionBox(Direction.EAST);
		final WorldInteractionBox transformedBox =
				PoiMetadataBuilder.transformInteractionBox(common(pos), interactionBox, transform);
		final WorldInteractionBox worldBox = group.worldInteractionBox(pos, direction);
		helper.assertValueEqual(
				transformedBox,
				worldBox,
				"production transform must equal the reviewed final-facing mapping box"
		);
		final WorldInteractionBox neighbourWorldBox =
				group.worldInteractionBox(neighbourPos, direction);
		helper.assertTrue(
				LootNodeInteractionService.inside(worldBox, Vec3.atCenterOf(pos)),
				"reviewed interaction box must cover the visible primary component"
		);
		helper.assertTrue(
				LootNodeInteractionService.inside(worldBox, Vec3.atCenterOf(secondaryPos)),
				"reviewed interaction box must cover the visible secondary component"
		);
		// Probes a point one sixteenth past the box's minimum X face, centred in Y and Z; the sum
		// divided by 32 is the midpoint in sixteenths converted to blocks.
		helper.assertTrue(
				!LootNodeInteractionService.inside(
						worldBox,
						new Vec3(
								(worldBox.minXSixteenths() - 1) / 16.0,
								(worldBox.minYSixteenths() + worldBox.maxYSixteenths()) / 32.0,
								(worldBox.minZSixteenths() + worldBox.maxZSixteenths()) / 32.0
						)
				),
				"point beyond the reviewed vehicle box must not interact"
		);
		assertNoInvisibleOuterWall(helper, level, worldBox, Set.of(pos, secondaryPos));

		final String dimensionId = level.dimension().location().toString();
		// System.nanoTime() in the key makes separate runs produce different UUIDs even at the
		// same position and orientation.
		final String key = dimensionId + ":" + pos + ":" + fixture.groupId() + ":"
				+ quarterTurns + ":" + mirrored + ":" + System.nanoTime();
		final UUID settlementUuid = stableUuid("settlement", key);
		final UUID poiUuid = stableUuid("poi", key);
		final WorldLootNode primaryNode = node(
				poiUuid,
				"first",
				dimensionId,
				pos,
				secondaryPos,
				direction,
				mirrored,
				worldBox,
				snapshot.lootGenerationVersion()
		);
		final WorldLootNode neighbourNode = node(
				poiUuid,
				"neighbour",
				dimensionId,
				neighbourPos,
				neighbourSecondaryPos,
				direction,
				mirrored,
				neighbourWorldBox,
				snapshot.lootGenerationVersion()
		);
		helper.assertTrue(
				snapshot.validates(level, primaryNode),
				"exact audited pair and reviewed transformed hitbox must validate"
		);
		helper.assertTrue(
				snapshot.validates(level, neighbourNode),
				"adjacent exact audited car must validate independently"
		);

		// Grows the valid box by 16 sixteenths (one block) on each X and Z side and leaves Y
		// unchanged.
		final WorldInteractionBox oversizedBox = new WorldInteractionBox(
				worldBox.minXSixteenths() - 16,
				worldBox.minYSixteenths(),
				worldBox.minZSixteenths() - 16,
				worldBox.maxXSixteenths() + 16,
				worldBox.maxYSixteenths(),
				worldBox.maxZSixteenths() + 16
		);
		helper.assertTrue(
				!snapshot.validates(
						level,
						copy(primaryNode, "wrong_hitbox", primaryNode.componentPositions(),
								primaryNode.quarterTurnsClockwise(), oversizedBox)
				),
				"oversized unreviewed outer-wall hitbox must fail closed"
		);
		// Shifts rotation by one quarter turn with wraparound; for a SOUTH facing, 2 becomes 3,
		// and for WEST, 3 becomes 0.
		helper.assertTrue(
				!snapshot.validates(
						level,
						copy(primaryNode, "wrong_rotation", primaryNode.componentPositions(),
								Math.floorMod(primaryNode.quarterTurnsClockwise() + 1, 4), worldBox)
				),
				"metadata rotation inconsistent with the visible model must fail closed"
		);
		// Pairs this car's primary with the neighbour's secondary to model components grouped
		// across two cars.
		helper.assertTrue(
				!snapshot.validates(
						level,
						copy(primaryNode, "cross_grouped",
								List.of(point(dimensionId, pos), point(dimensionId, neighbourSecondaryPos)),
								primaryNode.quarterTurnsClockwise(), worldBox)
				),
				"nearby same-model cars must never cross-group their components"
		);

		// These block changes run in order on the same position: same facing, then air, then
		// stone, then the original state. The last step leaves the pair intact for the index and
		// session checks that follow.
		level.setBlock(secondaryPos, secondaryState.setValue(
				BlockStateProperties.HORIZONTAL_FACING, direction
		), Block.UPDATE_ALL);
		helper.assertTrue(
				!snapshot.validates(level, primaryNode),
				"same-facing vehicle halves must not group"
		);
		level.setBlock(secondaryPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
		helper.assertTrue(
				!snapshot.validates(level, primaryNode),
				"a single or missing vehicle half must not group"
		);
		level.setBlock(secondaryPos, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
		helper.assertTrue(
				!snapshot.validates(level, primaryNode),
				"an unrelated nearby block must not substitute for the exact audited half"
		);
		level.setBlock(secondaryPos, secondaryState, Block.UPDATE_ALL);
		helper.assertTrue(
				snapshot.validates(level, primaryNode),
				"restoring the exact pair must restore the logical vehicle node"
		);

		final SettlementIndexSavedData indexData = SettlementIndexSavedData.get(level.getServer());
		// The POI record covers both cars and carries both nodes, so each of the four positions
		// should resolve to the node that lists it.
		indexData.registerPoi(poi(
				settlementUuid,
				poiUuid,
				dimensionId,
				List.of(pos, secondaryPos, neighbourPos, neighbourSecondaryPos),
				List.of(primaryNode, neighbourNode)
		));
		final LootNodeLookup primaryLookup = indexData.lootNodeAt(dimensionId, pos).orElseThrow();
		final LootNodeLookup secondaryLookup =
				indexData.lootNodeAt(dimensionId, secondaryPos).orElseThrow();
		final LootNodeLookup neighbourLookup =
				indexData.lootNodeAt(dimensionId, neighbourPos).orElseThrow();
		helper.assertValueEqual(
				primaryLookup.node().stableKey(),
				secondaryLookup.node().stableKey(),
				"both visible halves must resolve to one stable node"
		);
		helper.assertValueEqual(
				primaryLookup.node().nodeUuid(),
				secondaryLookup.node().nodeUuid(),
				"both visible halves must resolve to one node UUID"
		);
		helper.assertTrue(
				!primaryLookup.node().stableKey().equals(neighbourLookup.node().stableKey()),
				"adjacent vehicle must retain a separate node identity"
		);

		// All three players use one service instance, so activeSessionCount reflects every session
		// opened below.
		final LootNodeSessionService service = new LootNodeSessionService();
		final CapturingPlayer primaryPlayer = player(level, "vehicle-primary");
		final CapturingPlayer secondaryPlayer = player(level, "vehicle-secondary");
		final CapturingPlayer neighbourPlayer = player(level, "vehicle-neighbour");
		place(primaryPlayer, pos);
		place(secondaryPlayer, secondaryPos);
		place(neighbourPlayer, neighbourPos);
		helper.assertValueEqual(
				service.open(primaryPlayer, primaryLookup, 1, 10),
				LootNodeSessionService.OpenStatus.OPENED,
				"primary-half session open"
		);
		helper.assertValueEqual(
				service.open(secondaryPlayer, secondaryLookup, 1, 10),
				LootNodeSessionService.OpenStatus.OPENED,
				"secondary-half session open"
		);
		// Opening from the secondary half after the primary must reuse the primary's session
		// instead of adding one.
		helper.assertValueEqual(service.activeSessionCount(), 1,
				"both visible halves must share exactly one live session");
		// Reference comparison: both menus must wrap the same container object, not copies with
		// equal contents.
		helper.assertTrue(
				primaryPlayer.containerMenu.getSlot(0).container
						== secondaryPlayer.containerMenu.getSlot(0).container,
				"both halves must expose the same shared backing container"
		);
		helper.assertValueEqual(
				service.open(neighbourPlayer, neighbourLookup, 1, 10),
				LootNodeSessionService.OpenStatus.OPENED,
				"adjacent vehicle session open"
		);
		helper.assertValueEqual(service.activeSessionCount(), 2,
				"adjacent cars must maintain two independent sessions");
		helper.assertTrue(
				primaryPlayer.containerMenu.getSlot(0).container
						!= neighbourPlayer.containerMenu.getSlot(0).container,
				"adjacent cars must never share a loot container"
		);
		// Closing every player's menu must bring the session count to zero.
		primaryPlayer.doCloseContainer();
		secondaryPlayer.doCloseContainer();
		neighbourPlayer.doCloseContainer();
		helper.assertValueEqual(
				service.activeSessionCount(),
				0,
				"vehicle matrix test must release all transient sessions"
		);
	}

	/**
	 * Builds a vehicle node anchored at the primary position. Its component list is primary then
	 * secondary, and its rotation comes from facingQuarterTurns. The stable key joins the group
	 * id, rotation, mirror flag and name, so different names give different keys under one POI
	 * UUID.
	 */
	private WorldLootNode node(
			final UUID uuid,
			final String name,
			final String dimensionId,
			final BlockPos pos,
			final BlockPos secondaryPos,
			final Direction direction,
			final boolean mirror,
			final WorldInteractionBox box,
			final int generationVersion
	) {
		final WorldPoint point = point(dimensionId, pos);
		return new WorldLootNode(
				uuid,
				"loot/" + fixture.groupId() + "/matrix_" + quarterTurns + "_" + mirror + "_" + name,
				LootClass.VEHICLE,
				"b7_settlements:vehicle_grouping_gametest",
				point,
				List.of(point, point(dimensionId, secondaryPos)),
				facingQuarterTurns(direction),
				mirror,
				box,
				LootGroupingRule.VEHICLE_COMPONENTS,
				generationVersion,
				LootNodeMode.FREE_LOOT
		);
	}

	/**
	 * Copies a node but replaces its stable key suffix, component list, rotation and box, keeping
	 * all other fields. This lets each negative check change one property of a valid node.
	 */
	private WorldLootNode copy(
			final WorldLootNode node,
			final String suffix,
			final List<WorldPoint> componentPositions,
			final int quarterTurnsClockwise,
			final WorldInteractionBox box
	) {
		return new WorldLootNode(
				node.poiUuid(),
				"loot/" + fixture.groupId() + "/matrix_" + quarterTurns + "_"
						+ mirrored + "_" + suffix,
				node.lootClass(),
				node.assetId(),
				node.anchor(),
				componentPositions,
				quarterTurnsClockwise,
				node.mirror(),
				box,
				node.groupingRule(),
				node.generationVersion(),
				node.mode()
		);
	}

	/**
	 * Builds a POI record whose box encloses all given positions with a margin of 2 on X and Z, 1
	 * below and 2 above. Positions at x 10 and 13 give minX 8 and maxX 15. An empty list throws
	 * from orElseThrow.
	 */
	private static PoiRecord poi(
			final UUID settlementUuid,
			final UUID poiUuid,
			final String dimensionId,
			final List<BlockPos> positions,
			final List<WorldLootNode> nodes
	) {
		final int minX = positions.stream().mapToInt(Vec3i::getX).min().orElseThrow() - 2;
		final int minY = positions.stream().mapToInt(Vec3i::getY).min().orElseThrow() - 1;
		final int minZ = positions.stream().mapToInt(Vec3i::getZ).min().orElseThrow() - 2;
		final int maxX = positions.stream().mapToInt(Vec3i::getX).max().orElseThrow() + 2;
		final int maxY = positions.stream().mapToInt(Vec3i::getY).max().orElseThrow() + 2;
		final int maxZ = positions.stream().mapToInt(Vec3i::getZ).max().orElseThrow() + 2;
		// The same box instance is passed for all three box arguments.
		final BlockBox box = new BlockBox(minX, minY, minZ, maxX, maxY, maxZ);
		return new PoiRecord(
				poiUuid,
				settlementUuid,
				"b7_settlements:vehicle_grouping_gametest",
				dimensionId,
				box,
				box,
				box,
				List.of(),
				List.of(),
				List.of(),
				List.of(),
				List.of(),
				List.of(),
				List.of(),
				nodes,
				null,
				null,
				0,
				false,
				991L,
				1,
				6
		);
	}

	/**
	 * The primary is placed before the secondary, each with Block.UPDATE_ALL.
	 */
	private static void setVehicle(
			final ServerLevel level,
			final BlockPos pos,
			final BlockPos secondaryPos,
			final BlockState primaryState,
			final BlockState secondaryState
	) {
		level.setBlock(pos, primaryState, Block.UPDATE_ALL);
		level.setBlock(secondaryPos, secondaryState, Block.UPDATE_ALL);
	}

	/**
	 * Checks that both placed components still have a non-empty collision shape in the world, so
	 * they keep their own collision.
	 */
	private static void assertNativeCollision(
			final GameTestHelper helper,
			final ServerLevel level,
			final BlockPos pos,
			final BlockPos secondaryPos
	) {
		helper.assertTrue(
				!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty(),
				"audited primary vehicle body must retain native model collision"
		);
		helper.assertTrue(
				!level.getBlockState(secondaryPos).getCollisionShape(level, secondaryPos).isEmpty(),
				"audited secondary vehicle body must retain native model collision"
		);
	}

	/**
	 * Walks every block cell touched by the box, which is measured in sixteenths with an exclusive
	 * maximum, hence the minus one on the max side. A min of -24 and a max of 48 give cells -2
	 * through 2, because floorDiv rounds toward negative infinity. Visible component positions are
	 * counted but skip the air and collision checks, and any other cell must be air with no
	 * collision shape.
	 */
	private static void assertNoInvisibleOuterWall(
			final GameTestHelper helper,
			final ServerLevel level,
			final WorldInteractionBox box,
			final Set<BlockPos> visiblePositions
	) {
		final int minCellX = Math.floorDiv(box.minXSixteenths(), 16);
		final int minCellY = Math.floorDiv(box.minYSixteenths(), 16);
		final int minCellZ = Math.floorDiv(box.minZSixteenths(), 16);
		final int maxCellX = Math.floorDiv(box.maxXSixteenths() - 1, 16);
		final int maxCellY = Math.floorDiv(box.maxYSixteenths() - 1, 16);
		final int maxCellZ = Math.floorDiv(box.maxZSixteenths() - 1, 16);
		int occupied = 0;
		for (final BlockPos pos : BlockPos.betweenClosed(
				minCellX, minCellY, minCellZ, maxCellX, maxCellY, maxCellZ
		)) {
			// betweenClosed reuses a mutable position, so an immutable copy is needed for the set
			// lookup and the messages.
			final BlockPos immutablePos = pos.immutable();
			if (!level.getBlockState(immutablePos).isAir()) {
				occupied++;
			}
			if (visiblePositions.contains(immutablePos)) {
				continue;
			}
			helper.assertTrue(
					level.getBlockState(immutablePos).isAir(),
					"reviewed interaction volume must not materialize an invisible wall at " + immutablePos
			);
			helper.assertTrue(
					level.getBlockState(immutablePos).getCollisionShape(level, immutablePos).isEmpty(),
					"empty outer vehicle volume must not collide at " + immutablePos
			);
		}
		// Because only non-air cells are counted, this also fails if a visible component itself is
		// air.
		helper.assertValueEqual(
				occupied,
				visiblePositions.size(),
				"only the two visible mapped vehicle components may occupy the interaction volume"
		);
	}

	/**
	 * Looks up a block by its registry id string; an id that is not registered makes orElseThrow
	 * fail the test.
	 */
	private static Block block(final String registryId) {
		return BuiltInRegistries.BLOCK.getOptional(ResourceLocation.parse(registryId)).orElseThrow();
	}

	/**
	 * Converts a Minecraft position to the common geometry type that PoiMetadataBuilder takes.
	 */
	private static Geometry.BlockPosition common(final BlockPos pos) {
		return new Geometry.BlockPosition(pos.getX(), pos.getY(), pos.getZ());
	}

	private static WorldPoint point(final String dimensionId, final BlockPos pos) {
		return new WorldPoint(dimensionId, pos.getX(), pos.getY(), pos.getZ());
	}

	/**
	 * Only the four horizontal facings map to a Direction; any other value throws.
	 */
	private static Direction direction(final Geometry.Facing facing) {
		return switch (facing) {
			case NORTH -> Direction.NORTH;
			case EAST -> Direction.EAST;
			case SOUTH -> Direction.SOUTH;
			case WEST -> Direction.WEST;
			default -> throw new IllegalArgumentException("vehicle facing must be horizontal");
		};
	}

	/**
	 * Clockwise quarter turns counted from NORTH; this must agree with the node's
	 * quarterTurnsClockwise, which the wrong-rotation check offsets by one.
	 */
	private static int facingQuarterTurns(final Direction direction) {
		return switch (direction) {
			case NORTH -> 0;
			case EAST -> 1;
			case SOUTH -> 2;
			case WEST -> 3;
			default -> throw new IllegalArgumentException("vehicle facing must be horizontal");
		};
	}

	/**
	 * Builds a name-based UUID from a fixed prefix, the scope and the key, with NUL characters
	 * between them. Equal inputs always give the same UUID, and the scope keeps the settlement and
	 * POI UUIDs apart for one key.
	 */
	private static UUID stableUuid(final String scope, final String key) {
		return UUID.nameUUIDFromBytes(
				("dtc-vehicle-matrix\0" + scope + "\0" + key).getBytes(StandardCharsets.UTF_8)
		);
	}

	private static CapturingPlayer player(final ServerLevel level, final String name) {
		return new CapturingPlayer(level, name);
	}

	/**
	 * Centres the player on the block horizontally, with feet at the block's Y.
	 */
	private static void place(final ServerPlayer player, final BlockPos pos) {
		player.setPos(
				pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D
		);
	}

	/**
	 * Server player whose openMenu builds the menu directly and stores it in containerMenu, so the
	 * test can compare the backing containers afterwards.
	 */
	private static final class CapturingPlayer extends ServerPlayer {
		/**
		 * Each menu opened by this player takes the next id, starting at 1.
		 */
		private int nextContainerId = 1;

		private CapturingPlayer(final ServerLevel level, final String name) {
			super(
					level.getServer(),
					level,
					new GameProfile(UUID.randomUUID(), name),
					ClientInformation.createDefault()
			);
		}

		@Override
		public OptionalInt openMenu(@Nullable final MenuProvider provider) {
			// A null provider or a null menu opens nothing, returns empty and leaves containerMenu
			// unchanged.
			if (provider == null) {
				return OptionalInt.empty();
			}
			final AbstractContainerMenu menu = provider.createMenu(
					nextContainerId++, getInventory(), this
			);
			if (menu == null) {
				return OptionalInt.empty();
			}
			containerMenu = menu;
			return OptionalInt.of(menu.containerId);
		}
	}

	/**
	 * groupId selects the catalog group, and the two registry ids must equal the ids the catalog
	 * records for that group's components.
	 */
	record VehicleFixture(
			String groupId,
			String primaryRegistryId,
			String secondaryRegistryId
	) {
	}
}
