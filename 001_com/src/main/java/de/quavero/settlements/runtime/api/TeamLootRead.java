package de.quavero.settlements.runtime.api;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/**
 * Reads the Search Method ranks of a loot owner and their team in one batch. The batch is taken
 * twice and must be equal and fresh before, between and after; anything else counts as rank 0
 * for the team, as the personal read does for the owner.
 */
final class TeamLootRead {
    private TeamLootRead() {
    }

    static Quote read(UUID owner, List<UUID> team, BooleanSupplier fresh,
                      Supplier<Map<UUID, CharacterSkillRanks.Snapshot>> batch, IntSupplier personalRank) {
        Objects.requireNonNull(owner, "owner");
        int searchRank = personalRank.getAsInt();
        int otherTeamRank = 0;
        if (team.size() > 1) {
            try {
                if (fresh.getAsBoolean()) {
                    Map<UUID, CharacterSkillRanks.Snapshot> first = batch.get();
                    if (fresh.getAsBoolean()) {
                        Map<UUID, CharacterSkillRanks.Snapshot> second = batch.get();
                        if (fresh.getAsBoolean() && first.equals(second)) {
                            for (UUID member : team) {
                                CharacterSkillRanks.Snapshot ranks = first.get(member);
                                if (!member.equals(owner) && ranks != null) {
                                    otherTeamRank = Math.max(otherTeamRank,
                                            ranks.rank(CharacterSkillRanks.Role.SEARCH_METHOD));
                                }
                            }
                        }
                    }
                }
            } catch (RuntimeException exception) {
                otherTeamRank = 0;
            }
        }
        return new Quote(searchRank, Math.min(5, otherTeamRank));
    }

    record Quote(int searchRank, int otherTeamRank) {
    }
}
