// Stand-in for b7_core (de.ixvenia.dtccore.api.skill.CharacterSkillRanks): a player's skill ranks by role, 0 where none is held.
package de.ixvenia.dtccore.api.skill;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

public final class CharacterSkillRanks {
    public enum Role { SEARCH_METHOD, FAIR_TERMS, BURIED_CLUES }

    private CharacterSkillRanks() {}

    /** {@code ownerRevision} is the character ledger revision the ranks were read at. */
    public record Snapshot(UUID player, Map<Role, Integer> ranks, long ownerRevision) {
        public Snapshot {
            ranks = ranks.isEmpty() ? Map.of() : Map.copyOf(new EnumMap<>(ranks));
        }

        public Snapshot(UUID player, Map<Role, Integer> ranks) {
            this(player, ranks, 0L);
        }

        public int rank(Role role) {
            return ranks.getOrDefault(role, 0);
        }
    }
}
