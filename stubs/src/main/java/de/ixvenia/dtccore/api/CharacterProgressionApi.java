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
                RAENGE.getOrDefault(player, Map.of()), snapshot(player).orElseThrow().revision()));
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

    // Mission reward book: per player, enrolled once, then changed only through mission(...) requests.

    public enum MissionReadStatus { UNENROLLED, READY, RECOVERY_REQUIRED }

    public enum MissionResultCode { COMMITTED, UNCHANGED, REJECTED }

    public record MissionRevisions(long owner, long book, long receipt) {}

    public record MissionEnrollmentProof(de.ixvenia.dtccore.api.mission.LegacyRewardCutover.Origin origin,
            de.ixvenia.dtccore.api.mission.MissionRewardLimits.Bytes proof, boolean provenAbsence,
            de.ixvenia.dtccore.api.mission.LegacyRewardCutover.View legacy,
            Optional<de.ixvenia.dtccore.api.mission.MissionPreEnrollment> preEnrollment) {}

    public record MissionSnapshot(MissionReadStatus status, long ownerRevision,
            Optional<de.ixvenia.dtccore.api.mission.PlayerMissionRewardBook.Stored> book,
            Optional<MissionEnrollmentProof> enrollment) {}

    public record MissionResult(MissionResultCode code, MissionSnapshot snapshot) {}

    public sealed interface MissionRequest permits EnrollMission, ConfirmPreEnrollment, AcceptMission, ReadyMission,
            SelectMission, CompleteMissionXp, BeginMissionPhysical, RecordMissionPhysical, ProjectMission, AbortMission,
            LockMissionUncertain {
        MissionRevisions revisions();
    }

    public record EnrollMission(MissionRevisions revisions, MissionEnrollmentProof proof) implements MissionRequest {}

    public record ConfirmPreEnrollment(MissionRevisions revisions, de.ixvenia.dtccore.api.mission.MissionRewardReceipt.Key key,
            de.ixvenia.dtccore.api.mission.MissionRewardLimits.Bytes migrationDigest) implements MissionRequest {}

    public record AcceptMission(MissionRevisions revisions, UUID mission,
            de.ixvenia.dtccore.api.mission.MissionRewardReceipt.Binding binding) implements MissionRequest {}

    public record ReadyMission(MissionRevisions revisions, de.ixvenia.dtccore.api.mission.MissionRewardReceipt.Key key,
            de.ixvenia.dtccore.api.mission.MissionRewardReceipt.Offer offer) implements MissionRequest {}

    public record SelectMission(MissionRevisions revisions, de.ixvenia.dtccore.api.mission.MissionRewardReceipt.Key key,
            int choice, de.ixvenia.dtccore.api.mission.MissionRewardReceipt.FrozenStack item,
            de.ixvenia.dtccore.api.mission.MissionRewardReceipt.FrozenStack money, int extraChoice,
            de.ixvenia.dtccore.api.mission.MissionRewardReceipt.FrozenStack extraItem) implements MissionRequest {}

    public record CompleteMissionXp(MissionRevisions revisions, de.ixvenia.dtccore.api.mission.MissionRewardReceipt.Key key,
            de.ixvenia.dtccore.api.mission.MissionRewardLimits.Bytes payloadDigest) implements MissionRequest {}

    public record BeginMissionPhysical(MissionRevisions revisions, de.ixvenia.dtccore.api.mission.MissionRewardReceipt.Key key,
            de.ixvenia.dtccore.api.mission.MissionRewardLimits.Bytes payloadDigest,
            de.ixvenia.dtccore.api.mission.MissionPhysicalProgress.Channel channel) implements MissionRequest {}

    public record RecordMissionPhysical(MissionRevisions revisions, de.ixvenia.dtccore.api.mission.MissionRewardReceipt.Key key,
            de.ixvenia.dtccore.api.mission.MissionPhysicalProgress.Completion completion) implements MissionRequest {}

    public record ProjectMission(MissionRevisions revisions, de.ixvenia.dtccore.api.mission.MissionRewardReceipt.Key key,
            de.ixvenia.dtccore.api.mission.MissionRewardReceipt.ProjectionCompletion completion) implements MissionRequest {}

    public record AbortMission(MissionRevisions revisions, de.ixvenia.dtccore.api.mission.MissionRewardReceipt.Key key) implements MissionRequest {}

    public record LockMissionUncertain(MissionRevisions revisions, de.ixvenia.dtccore.api.mission.MissionRewardReceipt.Key key) implements MissionRequest {}

    private static final class MissionOwner {
        long ownerRevision;
        de.ixvenia.dtccore.api.mission.PlayerMissionRewardBook book;
        MissionEnrollmentProof enrollment;
    }

    private static final Map<UUID, MissionOwner> MISSION_OWNERS = new ConcurrentHashMap<>();
    /** Identifies the progression provider a caller saw: bound while a provider serves, current while it is still that one. */
    public static final class ProviderWitness {
        public boolean bound() {
            return true;
        }

        public boolean current() {
            return this == PROVIDER_WITNESS;
        }
    }

    private static final ProviderWitness PROVIDER_WITNESS = new ProviderWitness();

    public static ProviderWitness providerWitness() {
        return PROVIDER_WITNESS;
    }

    public static MissionSnapshot missionSnapshot(UUID player) {
        MissionOwner owner = MISSION_OWNERS.computeIfAbsent(player, p -> new MissionOwner());
        synchronized (owner) {
            return snapshotOf(owner);
        }
    }

    private static MissionSnapshot snapshotOf(MissionOwner owner) {
        if (owner.book == null) return new MissionSnapshot(MissionReadStatus.UNENROLLED, owner.ownerRevision, Optional.empty(), Optional.empty());
        boolean recovering = owner.enrollment.preEnrollment().filter(pre -> !pre.complete()).isPresent();
        return new MissionSnapshot(recovering ? MissionReadStatus.RECOVERY_REQUIRED : MissionReadStatus.READY, owner.ownerRevision,
                Optional.of(owner.book.stored()), Optional.of(owner.enrollment));
    }

    /** Applies one request against the revisions it was made for; anything stale or not allowed is rejected. */
    public static MissionResult mission(UUID player, MissionRequest request) {
        MissionOwner owner = MISSION_OWNERS.computeIfAbsent(player, p -> new MissionOwner());
        synchronized (owner) {
            try {
                if (request.revisions().owner() != owner.ownerRevision) throw new IllegalStateException("stale owner revision");
                var book = owner.book;
                if (!(request instanceof EnrollMission) && book == null) throw new IllegalStateException("not enrolled");
                if (book != null && !(request instanceof EnrollMission)) {
                    de.ixvenia.dtccore.api.mission.MissionRewardLimits.expectedRevision(book.revision(), request.revisions().book());
                }
                long receipt = request.revisions().receipt();
                de.ixvenia.dtccore.api.mission.PlayerMissionRewardBook next = switch (request) {
                    case EnrollMission enroll -> {
                        if (book != null) yield book;
                        var created = de.ixvenia.dtccore.api.mission.PlayerMissionRewardBook.restore(
                                new de.ixvenia.dtccore.api.mission.PlayerMissionRewardBook.Stored(player, UUID.randomUUID(), 0L, 0L, 0L, java.util.List.of()));
                        if (enroll.proof().preEnrollment().isPresent()) {
                            var pre = enroll.proof().preEnrollment().get();
                            created = created.accept(0L, pre.mission(), pre.binding());
                            if (pre.offer().isPresent()) {
                                var key = created.slots().getFirst().key();
                                created = created.change(created.revision(), key, slot -> slot.ready(slot.revision(), pre.offer().get()));
                            }
                        }
                        owner.enrollment = enroll.proof();
                        yield created;
                    }
                    case ConfirmPreEnrollment confirm -> {
                        var pre = owner.enrollment.preEnrollment().orElseThrow();
                        if (!pre.migrationDigest().equals(confirm.migrationDigest()) || !book.slots().getFirst().key().equals(confirm.key())) {
                            throw new IllegalStateException("pre-enrollment proof mismatch");
                        }
                        owner.enrollment = new MissionEnrollmentProof(owner.enrollment.origin(), owner.enrollment.proof(),
                                owner.enrollment.provenAbsence(), owner.enrollment.legacy(),
                                Optional.of(new de.ixvenia.dtccore.api.mission.MissionPreEnrollment(pre.mission(), pre.binding(),
                                        pre.migrationDigest(), pre.offer(), true)));
                        yield book;
                    }
                    case AcceptMission accept -> book.accept(book.revision(), accept.mission(), accept.binding());
                    case ReadyMission ready -> book.change(book.revision(), ready.key(), slot -> slot.ready(receipt, ready.offer()));
                    case SelectMission select -> book.change(book.revision(), select.key(), slot -> slot.select(receipt,
                            select.choice(), select.item(), select.money(), select.extraChoice(), select.extraItem()));
                    case CompleteMissionXp xp -> {
                        var slot = book.receipt(xp.key());
                        long amount = slot.offer().orElseThrow().xp().xp();
                        var recorded = book.change(book.revision(), xp.key(), current -> current.recordXp(receipt,
                                new de.ixvenia.dtccore.api.mission.MissionRewardReceipt.XpCompletion(xp.payloadDigest(), amount)));
                        if (amount > 0) award(player, new AwardRequest(AwardSource.CHALLENGE_CLAIMED,
                                UUID.nameUUIDFromBytes(("mission-xp|" + xp.key()).getBytes(java.nio.charset.StandardCharsets.UTF_8)), amount, -1L));
                        yield recorded;
                    }
                    case BeginMissionPhysical begin -> book.change(book.revision(), begin.key(), slot -> {
                        if (!slot.payload().orElseThrow().digest().equals(begin.payloadDigest())) throw new IllegalStateException("payload digest mismatch");
                        return slot.beginPhysical(receipt, begin.channel());
                    });
                    case RecordMissionPhysical record -> book.change(book.revision(), record.key(), slot -> slot.recordPhysical(receipt, record.completion()));
                    case ProjectMission project -> book.change(book.revision(), project.key(), slot -> slot.project(receipt, project.completion()));
                    case AbortMission abort -> book.change(book.revision(), abort.key(), slot -> slot.abort(receipt));
                    case LockMissionUncertain lock -> book.change(book.revision(), lock.key(), slot -> slot.lockUncertain(receipt));
                };
                boolean changed = next != book || request instanceof ConfirmPreEnrollment;
                owner.book = next;
                if (changed) owner.ownerRevision++;
                return new MissionResult(changed ? MissionResultCode.COMMITTED : MissionResultCode.UNCHANGED, snapshotOf(owner));
            } catch (RuntimeException rejected) {
                return new MissionResult(MissionResultCode.REJECTED, snapshotOf(owner));
            }
        }
    }
}
