// Stand-in for b7_core (de.ixvenia.dtccore.api.CharacterProgressionApi): per-player XP, level and revision, awards applied once per request id.
package de.ixvenia.dtccore.api;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class CharacterProgressionApi {
    public enum AwardSource { KILL_CONFIRMED, CHALLENGE_CLAIMED }

    public record Snapshot(UUID player, long xp, int level, long revision) {}

    public record AwardRequest(AwardSource source, UUID requestId, long xp, long expectedRevision) {}

    public record AwardResult(long acceptedXp, String code) {}

    private static final class Stand {
        long xp;
        long revision;
        final Set<UUID> angewendet = new HashSet<>();
    }

    private static final Map<UUID, Stand> STAENDE = new ConcurrentHashMap<>();

    private CharacterProgressionApi() {}

    private static int level(long xp) {
        return 1 + (int) (xp / 1000);
    }

    public static Optional<Snapshot> snapshot(UUID player) {
        Stand stand = STAENDE.computeIfAbsent(player, p -> new Stand());
        synchronized (stand) {
            return Optional.of(new Snapshot(player, stand.xp, level(stand.xp), stand.revision));
        }
    }

    private static final Map<UUID, Map<de.ixvenia.dtccore.api.skill.CharacterSkillRanks.Role, Integer>> RAENGE =
            new ConcurrentHashMap<>();

    public static Optional<de.ixvenia.dtccore.api.skill.CharacterSkillRanks.Snapshot> skillRanksSnapshot(
            Object server, UUID player) {
        return Optional.of(new de.ixvenia.dtccore.api.skill.CharacterSkillRanks.Snapshot(player,
                RAENGE.getOrDefault(player, Map.of())));
    }

    public static Map<UUID, de.ixvenia.dtccore.api.skill.CharacterSkillRanks.Snapshot> skillRanksBatchSnapshot(
            Object server, java.util.Collection<UUID> players) {
        Map<UUID, de.ixvenia.dtccore.api.skill.CharacterSkillRanks.Snapshot> result = new java.util.LinkedHashMap<>();
        for (UUID player : players) result.put(player, skillRanksSnapshot(server, player).orElseThrow());
        return result;
    }

    /** The player's activity stage (1..720, from the character level) that mission threat policies read. */
    public record ActivitySnapshot(UUID player, int stage, long revision) {}

    public static ActivitySnapshot activitySnapshot(Object server, UUID player) {
        Snapshot snapshot = snapshot(player).orElseThrow();
        return new ActivitySnapshot(player, Math.max(1, Math.min(720, snapshot.level())), snapshot.revision());
    }

    public static AwardResult award(UUID player, AwardRequest request) {
        Stand stand = STAENDE.computeIfAbsent(player, p -> new Stand());
        synchronized (stand) {
            if (stand.angewendet.contains(request.requestId())) {
                return new AwardResult(0, "already_applied");
            }
            if (request.xp() <= 0) {
                return new AwardResult(0, "invalid");
            }
            stand.angewendet.add(request.requestId());
            stand.xp += request.xp();
            stand.revision++;
            return new AwardResult(request.xp(), "accepted");
        }
    }
}
