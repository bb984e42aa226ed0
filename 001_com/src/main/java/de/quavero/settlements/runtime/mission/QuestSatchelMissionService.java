/*
 * Runs the world side of a fetch mission. A quest satchel block is placed as a temporary leased
 * block at a candidate chosen through the settlements API, is later collected, and is finally
 * cleaned up. The lease id from leaseId ties the stored block snapshot to the quest, so activate,
 * collect and finish must all use the same quest UUID. collect restores the block and clears the
 * fetch assignment but keeps the objective lease; finish also releases that lease.
 */
package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.api.DtcSettlementsApi;
import de.quavero.settlements.runtime.api.FetchAssignment;
import de.quavero.settlements.runtime.api.SettlementApi;
import de.quavero.settlements.runtime.api.WorldFetchCandidate;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.registry.QuestSupplyKind;
import de.quavero.settlements.runtime.registry.RuntimeBlocks;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;

public final class QuestSatchelMissionService {
    private final TemporaryBlockStateService temporaryBlocks;

    public QuestSatchelMissionService() {
        this(new TemporaryBlockStateService());
    }

    public QuestSatchelMissionService(TemporaryBlockStateService temporaryBlocks) {
        this.temporaryBlocks = temporaryBlocks;
    }

    public Optional<FetchAssignment> activate(
            ServerLevel level,
            UUID poiUuid,
            UUID questUuid,
            int seed,
            Predicate<WorldFetchCandidate> candidateStillValid) {
        // This overload uses the default mission type FETCH_SUPPLIES.
        return activate(
                level, poiUuid, questUuid, seed, "FETCH_SUPPLIES", candidateStillValid);
    }

    /**
     * Selects a loaded, replaceable fetch candidate in this level and places a quest satchel
     * whose supply kind matches the mission type.
     */
    public Optional<FetchAssignment> activate(
            ServerLevel level,
            UUID poiUuid,
            UUID questUuid,
            int seed,
            String missionType,
            Predicate<WorldFetchCandidate> candidateStillValid) {
        final SettlementApi api = DtcSettlementsApi.get(level.getServer());
        Objects.requireNonNull(candidateStillValid, "currentlyValid");
        final var assignment = api
                .selectFetchCandidate(poiUuid, questUuid, seed, candidate -> {
                    final var point = candidate.position();
                    if (!point.dimension().equals(level.dimension().location().toString())) {
                        return false;
                    }
                    final var position = point.blockPos();
                    return level.hasChunkAt(position)
                            && level.getBlockState(position).canBeReplaced()
                            && candidateStillValid.test(candidate);
                });
        if (assignment.isEmpty()) {
            return Optional.empty();
        }
        final var point = assignment.get().position();
        // The dimension is checked again on the returned assignment before any block is placed.
        if (!point.dimension().equals(level.dimension().location().toString())) {
            return Optional.empty();
        }
        final var state = RuntimeBlocks.QUEST_SATCHEL.get().defaultBlockState()
                .setValue(
                        RuntimeBlocks.QUEST_SUPPLY_KIND,
                        QuestSupplyKind.forMissionType(missionType));
        // If the satchel cannot be placed, the caller gets no assignment.
        return temporaryBlocks.place(level, point.blockPos(), state, leaseId(questUuid))
                ? assignment
                : Optional.empty();
    }

    public boolean collect(ServerLevel level, UUID poiUuid, UUID questUuid) {
        final var index = SettlementIndexSavedData.get(level.getServer());
        // Binds this level's dimension and a restore of this quest's lease into the shared check
        // below.
        return collectKeepingMissionLease(
                index,
                poiUuid,
                questUuid,
                level.dimension().location().toString(),
                () -> temporaryBlocks.restore(level, leaseId(questUuid)));
    }

    /**
     * Restores the satchel block and clears the fetch assignment while the objective lease
     * stays held; every check runs under the index lock.
     */
    static boolean collectKeepingMissionLease(
            SettlementIndexSavedData index,
            UUID poiUuid,
            UUID questUuid,
            String dimension,
            BooleanSupplier restoreBlock) {
        Objects.requireNonNull(index, "index");
        Objects.requireNonNull(restoreBlock, "restore");
        // All checks, the restore and the clear run under the index's monitor, so no other code
        // that synchronizes on the index can change the assignment between them.
        synchronized (index) {
            if (!index.ownsObjectiveLease(poiUuid, questUuid)) {
                return false;
            }
            final var assignment = index.fetchAssignment(questUuid).orElse(null);
            if (assignment == null
                    || !assignment.poiUuid().equals(poiUuid)
                    || dimension == null
                    || !assignment.position().dimension().equals(dimension)) {
                return false;
            }
            final var storedBlock =
                    index.blockSnapshot(leaseId(questUuid)).orElse(null);
            // The stored satchel must sit exactly on the assigned position; a missing or
            // mismatched snapshot stops collection.
            if (storedBlock == null
                    || !storedBlock.position().equals(assignment.position())) {
                return false;
            }
            // The block is restored before the assignment is cleared, so a failed restore leaves
            // the assignment in place and collection can be tried again.
            if (!restoreBlock.getAsBoolean()) {
                return false;
            }
            // The objective lease is not released here; the result is whatever
            // clearFetchAssignment reports.
            return index.clearFetchAssignment(questUuid, poiUuid);
        }
    }

    public boolean finish(ServerLevel level, UUID poiUuid, UUID questUuid) {
        // Nothing is cleared if the satchel cannot be restored. Once it is restored, the result of
        // clearing the assignment is ignored and the objective lease is released.
        if (!temporaryBlocks.restore(level, leaseId(questUuid))) {
            return false;
        }
        final var index = SettlementIndexSavedData.get(level.getServer());
        index.clearFetchAssignment(questUuid, poiUuid);
        index.release(poiUuid, questUuid);
        return true;
    }

    public static String leaseId(UUID questUuid) {
        // Lease ids have the form fetch: followed by the quest UUID.
        return "fetch:" + questUuid;
    }
}
