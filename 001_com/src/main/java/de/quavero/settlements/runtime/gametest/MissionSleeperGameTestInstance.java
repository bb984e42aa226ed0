/*
 * Runs one combined mission scenario against the server-side index and services and checks each
 * step's outcome. It builds a POI record holding one room, two sleeper anchors in that room's
 * group, one outdoor anchor and one fetch candidate, then registers it in the index taken from the
 * server. The mission is moved through its phases up to an active objective lease, a temporary
 * satchel is placed and collected, and sleeper activation is then called through room entry and
 * outdoor approach. The order matters because later calls expect the lease, the phase and the
 * activation receipts left by earlier ones in the same index, and the last two calls expect the
 * lease to be gone after the mission is abandoned.
 */
package de.quavero.settlements.runtime.gametest;

import de.calsator.world.port211.gametest.BuiltinTestFunctions;
import de.calsator.world.port211.gametest.FunctionGameTestInstance;
import de.calsator.world.port211.gametest.TestData;
import de.calsator.world.port211.gametest.TestEnvironmentDefinition;
import de.quavero.settlements.common.model.SleeperType;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.MissionPhase;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldFetchCandidate;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.api.WorldRoom;
import de.quavero.settlements.runtime.api.WorldSleeperAnchor;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.mission.MissionSleeperSpawner;
import de.quavero.settlements.runtime.mission.QuestSatchelMissionService;
import de.quavero.settlements.runtime.mission.SleeperActivationService;
import de.quavero.settlements.runtime.mission.TemporaryBlockStateService;
import de.quavero.settlements.runtime.registry.RuntimeBlocks;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** Exercises the complete server authority for one combined mission scenario in an isolated room. */
final class MissionSleeperGameTestInstance extends FunctionGameTestInstance {
    /**
     * The function passed to the superclass always passes, but run is overridden below, so the
     * result depends only on the assertions in that override.
     */
    MissionSleeperGameTestInstance(TestData<Holder<TestEnvironmentDefinition<?>>> data) {
        super(BuiltinTestFunctions.ALWAYS_PASS, data);
    }

    @Override
    public void run(GameTestHelper helper) {
        // The test succeeds only once the whole lambda runs through without a failed assertion;
        // any assertion that throws stops it at that point.
        helper.succeedIf(() -> {
            ServerLevel level = helper.getLevel();
            // Positions are given relative to the test structure and converted to world
            // coordinates; the three sleepers sit one block apart along X, and the fetch spot is
            // one block along Z from the first.
            BlockPos sleeperPos = helper.absolutePos(new BlockPos(1, 1, 1));
            BlockPos secondSleeperPos = helper.absolutePos(new BlockPos(2, 1, 1));
            BlockPos outdoorPos = helper.absolutePos(new BlockPos(3, 1, 1));
            BlockPos fetchPos = helper.absolutePos(new BlockPos(1, 1, 2));
            // A fresh mission id is used on every run, while the POI id further down is fixed.
            UUID missionId = UUID.randomUUID();
            // The "room" and "group" strings must match the WorldRoom name and its group list in
            // the record below, or room entry would not find this anchor.
            WorldSleeperAnchor anchor =
                    new WorldSleeperAnchor(
                            "gametest_sleeper",
                            WorldPoint.of(level, sleeperPos),
                            0.5,
                            0.0,
                            0.5,
                            90.0,
                            90.0,
                            0.0,
                            "minecraft:zombie",
                            "",
                            "room",
                            "group",
                            true,
                            1.0,
                            1,
                            6,
                            false,
                            false,
                            "standing",
                            8.0,
                            0,
                            1.0);
            // A second anchor in the same group proves cross-entry activation is atomic and idempotent.
            WorldSleeperAnchor secondAnchor =
                    new WorldSleeperAnchor(
                            "gametest_sleeper_2",
                            WorldPoint.of(level, secondSleeperPos),
                            0.5,
                            0.0,
                            0.5,
                            90.0,
                            90.0,
                            0.0,
                            "minecraft:zombie",
                            "",
                            "room",
                            "group",
                            true,
                            1.0,
                            1,
                            6,
                            false,
                            false,
                            "standing",
                            8.0,
                            0,
                            1.0);
            // A third, outdoor anchor exercises mission-owned work outside every room box.
            WorldSleeperAnchor outdoorAnchor =
                    new WorldSleeperAnchor(
                            "gametest_outdoor_sleeper",
                            WorldPoint.of(level, outdoorPos),
                            0.5,
                            0.0,
                            0.5,
                            90.0,
                            90.0,
                            0.0,
                            "minecraft:zombie",
                            "",
                            "",
                            "outdoor",
                            true,
                            1.0,
                            1,
                            6,
                            true,
                            false,
                            "standing",
                            8.0,
                            0,
                            1.0,
                            SleeperType.OUTDOOR_SLEEPER);
            // The search box runs from the first sleeper's corner to one past the outdoor sleeper
            // in X and Z and two up in Y, then grows by one on every side. For example, sleepers
            // at x 10 and 12 (y 5, z 10) give 9..14 in X, 4..8 in Y and 9..12 in Z.
            AABB aabb = new AABB(sleeperPos.getX(), sleeperPos.getY(), sleeperPos.getZ(),
                    outdoorPos.getX() + 1, outdoorPos.getY() + 2, outdoorPos.getZ() + 1).inflate(1.0);
            // Nothing has been triggered yet, so no zombie may be present in the search box.
            helper.assertTrue(
                    level.getEntitiesOfClass(Zombie.class, aabb).isEmpty(),
                    "a sleeper must not exist before its room-entry trigger");
            // The box reaches two blocks out from the first sleeper in X and Z, one block down and
            // three up; it serves as the room bounds and fills all three box slots of the record.
            BlockBox box =
                    new BlockBox(
                            sleeperPos.getX() - 2,
                            sleeperPos.getY() - 1,
                            sleeperPos.getZ() - 2,
                            sleeperPos.getX() + 2,
                            sleeperPos.getY() + 3,
                            sleeperPos.getZ() + 2);
            // This fixed POI id is passed to every index and service call below.
            UUID poiId = UUID.fromString("00000000-0000-0000-0000-000000000778");
            // The record lists all three anchors, a single room "room" whose group list holds
            // "group", a fetch candidate assigned to that room, and the "fetch_clear" mission type
            // that is offered next.
            PoiRecord record =
                    new PoiRecord(
                            poiId,
                            UUID.fromString("00000000-0000-0000-0000-000000000779"),
                            "b7_settlements:sleeper_gametest",
                            level.dimension().location().toString(),
                            box,
                            box,
                            box,
                            List.of(),
                            List.of(),
                            List.of(anchor, secondAnchor, outdoorAnchor),
                            List.of(new WorldRoom("room", box, true, false, false, List.of("group"))),
                            List.of(new WorldFetchCandidate("gametest_fetch", "supplies", WorldPoint.of(level, fetchPos), "NORTH", 1.0, "room", 1, 6, 0)),
                            List.of("fetch_clear"),
                            List.of(),
                            null,
                            null,
                            0,
                            false,
                            1L,
                            1,
                            6);

            // The index comes from the server, and the activation service is handed that same
            // server, so both read and write the same mission state.
            SettlementIndexSavedData data = SettlementIndexSavedData.get(level.getServer());
            // The POI must be registered before any mission can be offered for it.
            data.registerPoi(record);
            // Offering "fetch_clear" only works because the record lists that type.
            helper.assertTrue(data.offerMission(poiId, missionId, "fetch_clear").isPresent(),
                    "the indexed quest must be offered for the POI");
            // Each transition names the phase it expects to leave, so these three calls must stay
            // in this order to reach OBJECTIVE_ACTIVE.
            helper.assertTrue(data.transitionMission(missionId, MissionPhase.OFFERED, MissionPhase.STARTED),
                    "the quest must reserve the POI");
            helper.assertTrue(data.transitionMission(missionId, MissionPhase.STARTED, MissionPhase.RALLY_ACTIVE),
                    "the quest must reach its rally");
            helper.assertTrue(data.transitionMission(missionId, MissionPhase.RALLY_ACTIVE, MissionPhase.OBJECTIVE_ACTIVE),
                    "the quest must own an active objective lease");

            // The filter accepts every candidate, and the record holds only gametest_fetch, so
            // that one is the candidate available for assignment.
            helper.assertTrue(data.selectFetch(poiId, missionId, 1, ignored -> true).isPresent(),
                    "the combined mission must persist its exact fetch assignment");
            // The case is placed under its lease; collecting it must restore the exact previous state.
            BlockState blockState = level.getBlockState(fetchPos);
            // The block state read just before is the reference for the collect check; the lease
            // id is derived from the mission id so collection can find the placed block.
            helper.assertTrue(
                    new TemporaryBlockStateService().place(
                            level,
                            fetchPos,
                            RuntimeBlocks.QUEST_SATCHEL.get().defaultBlockState(),
                            QuestSatchelMissionService.leaseId(missionId)),
                    "the temporary fetch case must be placed under its persisted block lease");
            // Collection runs against the index and the world, using the same POI and mission ids
            // as the placement.
            helper.assertTrue(new QuestSatchelMissionService().collect(level, poiId, missionId),
                    "collecting the case must restore its exact previous block");
            helper.assertValueEqual(level.getBlockState(fetchPos), blockState,
                    "collecting the case must restore the authored world state");
            // The assignment is expected to be gone after collection, while the objective lease
            // checked next must stay, because the sleeper calls below need it.
            helper.assertTrue(data.fetchAssignment(missionId).isEmpty(),
                    "collection must clear the consumed fetch assignment");
            helper.assertTrue(data.ownsObjectiveLease(poiId, missionId),
                    "fetch-first collection must retain the lease needed by later sleeper rooms");

            // A single spawner and service are reused for every activation call that follows.
            MissionSleeperSpawner spawner = new MissionSleeperSpawner();
            SleeperActivationService service = new SleeperActivationService();
            // The predicate refuses the second anchor without spawning it, while the others go to
            // the spawner. Because one member of the group failed, the call is expected to return
            // 0.
            helper.assertValueEqual(service.onFirstRoomEntry(
                            level.getServer(),
                            poiId,
                            missionId,
                            "room",
                            candidate ->
                                    !candidate.anchorId().equals(secondAnchor.anchorId())
                                            && spawner.spawn(level, missionId, 1, candidate)),
                    0,
                    "a partial spawn failure must leave the whole group pending");
            // No group receipt may be recorded for a group that failed part-way.
            helper.assertTrue(data.activatedSleeperGroups(missionId).isEmpty(),
                    "a failed spawn attempt must not consume the group receipt");
            // The first anchor's zombie was still spawned before its sibling failed; it is found
            // by the sleeper tag that the spawner adds.
            Zombie zombie = level.getEntitiesOfClass(Zombie.class, aabb).stream()
                    .filter(candidate -> candidate.getTags().contains("dtc_mission_sleeper"))
                    .findFirst()
                    .orElse(null);
            helper.assertTrue(zombie != null, "the first anchor must have spawned before its sibling failed");
            // Discarding this zombie stands for a sleeper killed between the two attempts.
            zombie.discard();
            // The retry is expected to return 2, the size of the group, even though the discarded
            // first zombie is not spawned again; the count check further down expects only one
            // indoor zombie.
            helper.assertValueEqual(service.onFirstRoomEntry(
                            level.getServer(), poiId, missionId, "room", candidate -> spawner.spawn(level, missionId, 1, candidate)),
                    2,
                    "retry must finish the group from durable per-anchor receipts");
            // The zombie found now must still carry the tag and must be marked as needing
            // persistence.
            zombie = level.getEntitiesOfClass(Zombie.class, aabb).stream()
                    .filter(candidate -> candidate.getTags().contains("dtc_mission_sleeper"))
                    .findFirst()
                    .orElse(null);
            helper.assertTrue(zombie != null, "spawned zombie must carry the DTC sleeper tag");
            helper.assertTrue(zombie.isPersistenceRequired(), "mission sleeper must not naturally despawn");
            // Once the group receipt exists, entering the room again is expected to return 0.
            helper.assertValueEqual(service.onFirstRoomEntry(
                            level.getServer(), poiId, missionId, "room", candidate -> spawner.spawn(level, missionId, 1, candidate)),
                    0,
                    "re-entering the same room must not duplicate sleepers");
            // The first predicate is the property guard; when it rejects the anchor, nothing may
            // activate.
            helper.assertValueEqual(service.onOutdoorApproach(
                            level.getServer(), poiId, missionId, "outdoor", candidate -> false, candidate -> spawner.spawn(level, missionId, 1, candidate)),
                    0,
                    "an outdoor sleeper outside the property guard must not activate");
            // With the guard passing, the single outdoor anchor activates and the call returns 1;
            // calling it again returns 0.
            helper.assertValueEqual(service.onOutdoorApproach(
                            level.getServer(), poiId, missionId, "outdoor", candidate -> true, candidate -> spawner.spawn(level, missionId, 1, candidate)),
                    1,
                    "a mission approach inside the property must activate the outdoor sleeper");
            helper.assertValueEqual(service.onOutdoorApproach(
                            level.getServer(), poiId, missionId, "outdoor", candidate -> true, candidate -> spawner.spawn(level, missionId, 1, candidate)),
                    0,
                    "reapproaching the same outdoor group must not duplicate sleepers");
            // Two tagged zombies are expected: the second indoor one from the retry and the
            // outdoor one.
            helper.assertValueEqual(level.getEntitiesOfClass(Zombie.class, aabb).stream().filter(candidate -> candidate.getTags().contains("dtc_mission_sleeper")).count(),
                    2L,
                    "a killed partial anchor must not resurrect; one indoor and one outdoor must exist");
            // All zombies in the box are removed before the phase change, so the final call starts
            // from an empty box.
            level.getEntitiesOfClass(Zombie.class, aabb).forEach(Entity::discard);

            // A receipt can only be spawned while the mission-owned lease is active. The transition to
            // an exact blocking state closes that lease in the durable index.
            helper.assertTrue(data.transitionMission(missionId, MissionPhase.OBJECTIVE_ACTIVE, MissionPhase.ABANDONED),
                    "the indexed objective lease must end");
            // After the move to ABANDONED, the same approach with a passing guard must return 0
            // because no objective lease remains.
            helper.assertValueEqual(service.onOutdoorApproach(
                            level.getServer(), poiId, missionId, "outdoor", candidate -> true, candidate -> spawner.spawn(level, missionId, 1, candidate)),
                    0,
                    "a finished mission must never reactivate sleepers without a new indexed lease");
            // Cleanup removes any zombies left in the box and then ends the mission in the
            // activation service.
            level.getEntitiesOfClass(Zombie.class, aabb).forEach(Entity::discard);
            service.finishMission(level.getServer(), missionId);
        });
    }
}
