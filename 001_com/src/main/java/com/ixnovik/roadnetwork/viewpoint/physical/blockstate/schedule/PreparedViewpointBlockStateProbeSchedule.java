/*
 * Checks a list of probe attempts against its source demand, limits and receipt, and seals them
 * into one hashed, read-only schedule. Only the constructor, reached through issue, builds an
 * instance, and it requires a non-null IssueProof, which only the compiler's proof type can
 * implement. It walks the palette keys in their own order and each key's candidates in index
 * order, expecting exactly one attempt per candidate with the key's full requirement group. It
 * also sums the attempts' probe and character counts and recomputes the work units, then requires
 * every receipt counter and root to match. Any mismatch throws IllegalArgumentException, so a
 * built schedule always agrees with its receipt.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.blockstate.schedule;

import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.ixnovik.roadnetwork.viewpoint.physical.blockstate.PreparedViewpointBlockStateProbeDemand;
import com.ixnovik.roadnetwork.viewpoint.physical.blockstate.ViewpointBlockStatePalette;
import com.ixnovik.roadnetwork.viewpoint.physical.blockstate.ViewpointBlockStateProbeRequirement;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

public final class PreparedViewpointBlockStateProbeSchedule {
    public static final int FORMAT_VERSION = 1;

    /**
     * The demand the schedule was issued for; issuedFor compares against this exact instance.
     */
    private final PreparedViewpointBlockStateProbeDemand sourceDemand;
    private final ViewpointBlockStateProbeScheduleLimits limits;
    private final ViewpointBlockStateProbeScheduleReceipt receipt;
    private final List<ViewpointBlockStateProbeAttempt> attempts;
    private final String attemptIndexRootSha256;
    /**
     * Sum over all attempts of their requirement counts, so a key with 2 candidates and 3
     * requirements adds 6.
     */
    private final long expandedFormCandidateProbes;
    private final long stateCharacters;
    private final String rootSha256;

    private PreparedViewpointBlockStateProbeSchedule(
            IssueProof proof,
            PreparedViewpointBlockStateProbeDemand sourceDemand,
            ViewpointBlockStateProbeScheduleLimits limits,
            ViewpointBlockStateProbeScheduleReceipt receipt,
            List<ViewpointBlockStateProbeAttempt> attempts
    ) {
        Objects.requireNonNull(proof, "proof");
        this.sourceDemand = Objects.requireNonNull(sourceDemand, "sourceDemand");
        this.limits = Objects.requireNonNull(limits, "limits");
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        // Copies the caller's list so later changes to it cannot alter what was checked.
        List<ViewpointBlockStateProbeAttempt> requestedAttempts = new ArrayList<>(Objects.requireNonNull(attempts, "attempts"));
        // Groups the demand's requirements once so each key's expected group can be looked up
        // inside the loop.
        TreeMap<ViewpointBlockStatePalette.Key, List<ViewpointBlockStateProbeRequirement>> requirementsByKey =
                requirementsByKey(sourceDemand);
        int attemptIndex = 0;
        long expandedForms = 0L;
        long characters = 0L;
        // The palette's key order fixes the attempt order: attempt N must be the Nth candidate
        // counted across keys in this order.
        for (ViewpointBlockStatePalette.Key key : sourceDemand.palette().keys()) {
            List<ViewpointBlockStateProbeRequirement> requirements = requirementsByKey.get(key);
            // Every palette key must have at least one requirement, or no attempt could carry a
            // non-empty group for it.
            if (requirements == null || requirements.isEmpty()) {
                throw new IllegalArgumentException("VIEWPOINT_BLOCK_STATE_PROBE_SCHEDULE_KEY_COVERAGE_MISMATCH");
            }
            List<ViewpointBlockStatePalette.Candidate> candidates = sourceDemand.palette().candidates(key).orElseThrow();
            String candidateRootSha256 = sourceDemand.palette().candidateRootSha256(key).orElseThrow();
            for (int candidateIndex = 0; candidateIndex < candidates.size(); candidateIndex++) {
                // Running out of attempts before the candidates end means the list is too short.
                if (attemptIndex >= requestedAttempts.size()) {
                    throw new IllegalArgumentException("VIEWPOINT_BLOCK_STATE_PROBE_SCHEDULE_ATTEMPT_COUNT_MISMATCH");
                }
                ViewpointBlockStateProbeAttempt attempt = Objects.requireNonNull(
                        requestedAttempts.get(attemptIndex),
                        "attempt"
                );
                // The candidate and the requirements are compared by identity, so the attempt must
                // hold the palette's own candidate object and the demand's own requirement
                // objects, not equal copies.
                if (attempt.attemptIndex() != attemptIndex
                        || !key.equals(attempt.paletteKey())
                        || attempt.candidateIndex() != candidateIndex
                        || attempt.candidate() != candidates.get(candidateIndex)
                        || !candidateRootSha256.equals(attempt.candidateIndexRootSha256())
                        || !sameRequirements(requirements, attempt.requirements())) {
                    throw new IllegalArgumentException("NON_CANONICAL_VIEWPOINT_BLOCK_STATE_PROBE_SCHEDULE");
                }
                // addExact throws ArithmeticException instead of wrapping if the totals overflow a
                // long.
                expandedForms = Math.addExact(expandedForms, attempt.expandedFormCandidateProbes());
                characters = Math.addExact(characters, attempt.stateCharacters());
                attemptIndex++;
            }
        }
        // Catches attempts left over after the last candidate, and also checks the palette's
        // reported candidate count against what was walked.
        if (attemptIndex != requestedAttempts.size() || requestedAttempts.size() != sourceDemand.palette().candidateCount()) {
            throw new IllegalArgumentException("VIEWPOINT_BLOCK_STATE_PROBE_SCHEDULE_ATTEMPT_COUNT_MISMATCH");
        }
        this.attempts = List.copyOf(requestedAttempts);
        this.expandedFormCandidateProbes = expandedForms;
        this.stateCharacters = characters;
        // Hashed after validation, so the receipt's attempt root is compared against a root built
        // from the checked attempts.
        this.attemptIndexRootSha256 = attemptIndexRoot(requestedAttempts);
        long workUnits = requiredWorkUnits(
                sourceDemand.formCount(),
                sourceDemand.palette().keyCount(),
                requestedAttempts.size(),
                expandedForms,
                characters
        );
        // The first five conditions enforce the limits; the rest require the receipt to report
        // success and to match every count and root recomputed here.
        if (sourceDemand.formCount() > limits.maxRequirements()
                || requestedAttempts.size() > limits.maxGroupAttempts()
                || expandedForms > limits.maxExpandedFormCandidateProbes()
                || characters > limits.maxStateCharacters()
                || workUnits > limits.maxWorkUnits()
                || receipt.outcome() != ViewpointBlockStateProbeScheduleFailure.NONE
                || receipt.inputRequirements() != sourceDemand.formCount()
                || receipt.inputPaletteKeys() != sourceDemand.palette().keyCount()
                || receipt.inputCandidateReferences() != sourceDemand.palette().candidateCount()
                || receipt.requirementsExamined() != sourceDemand.formCount()
                || receipt.paletteKeysExamined() != sourceDemand.palette().keyCount()
                || receipt.candidateReferencesExamined() != requestedAttempts.size()
                || receipt.groupAttemptsPrepared() != requestedAttempts.size()
                || receipt.expandedFormCandidateProbes() != expandedForms
                || receipt.stateCharacters() != characters
                || receipt.reservedWorkUnits() != workUnits
                || receipt.workUnits() != workUnits
                || !receipt.sourceDemandRootSha256().equals(sourceDemand.rootSha256())
                || !receipt.limitsRootSha256().equals(limits.rootSha256())
                || !receipt.attemptIndexRootSha256().equals(attemptIndexRootSha256)) {
            throw new IllegalArgumentException("VIEWPOINT_BLOCK_STATE_PROBE_SCHEDULE_RECEIPT_MISMATCH");
        }
        // The schedule root chains the demand, demand receipt, limits, receipt and attempt roots
        // with the totals, plus three fixed false flags, so a change to any input changes the
        // root.
        this.rootSha256 = new CanonicalSha256(
                "dtc-road-network:prepared-viewpoint-block-state-probe-schedule:v1"
        ).put((long) FORMAT_VERSION)
                .put(sourceDemand.rootSha256())
                .put(sourceDemand.receipt().rootSha256())
                .put(limits.rootSha256())
                .put(receipt.rootSha256())
                .put(attemptIndexRootSha256)
                .put(expandedForms)
                .put(characters)
                .put(false)
                .put(false)
                .put(false)
                .finish();
    }

    /**
     * Package-private factory; callers must hold an IssueProof, which the constructor also rejects
     * if null.
     */
    static PreparedViewpointBlockStateProbeSchedule issue(
            IssueProof proof,
            PreparedViewpointBlockStateProbeDemand sourceDemand,
            ViewpointBlockStateProbeScheduleLimits limits,
            ViewpointBlockStateProbeScheduleReceipt receipt,
            List<ViewpointBlockStateProbeAttempt> attempts
    ) {
        return new PreparedViewpointBlockStateProbeSchedule(proof, sourceDemand, limits, receipt, attempts);
    }

    /**
     * Groups requirements by palette key in a TreeMap, keeping each group in the demand's
     * iteration order, then freezes each group with List.copyOf. Keys with no requirements have no
     * entry, which the constructor treats as a coverage mismatch.
     */
    static TreeMap<ViewpointBlockStatePalette.Key, List<ViewpointBlockStateProbeRequirement>> requirementsByKey(
            PreparedViewpointBlockStateProbeDemand sourceDemand
    ) {
        TreeMap<ViewpointBlockStatePalette.Key, ArrayList<ViewpointBlockStateProbeRequirement>> grouped = new TreeMap<>();
        for (ViewpointBlockStateProbeRequirement requirement : sourceDemand.requirements()) {
            grouped.computeIfAbsent(requirement.paletteKey(), ignored -> new ArrayList<>()).add(requirement);
        }
        TreeMap<ViewpointBlockStatePalette.Key, List<ViewpointBlockStateProbeRequirement>> sorted = new TreeMap<>();
        grouped.forEach((key, requirements) -> sorted.put(key, List.copyOf(requirements)));
        return sorted;
    }

    /**
     * Hashes the attempt count followed by each attempt's root in list order, so reordering or
     * dropping an attempt changes the result.
     */
    static String attemptIndexRoot(List<ViewpointBlockStateProbeAttempt> attempts) {
        CanonicalSha256 canonical = new CanonicalSha256(
                "dtc-road-network:viewpoint-block-state-probe-schedule-attempt-index:v1"
        ).put(attempts.size());
        attempts.forEach(value -> canonical.put(value.rootSha256()));
        return canonical.finish();
    }

    /**
     * Root of a schedule with zero attempts, built the same way with a count of zero.
     */
    static String emptyAttemptIndexRoot() {
        return attemptIndexRoot(List.of());
    }

    /**
     * Work units are 32 plus 8 per requirement, 8 per palette key, 16 per attempt, 4 per expanded
     * probe, plus one per state character. For example, 3 requirements, 2 keys, 4 attempts, 5
     * probes and 100 characters give 32+24+16+64+20+100 = 256. Negative inputs are rejected, and
     * every step throws on overflow.
     */
    public static long requiredWorkUnits(
            int requirementCount,
            int paletteKeyCount,
            int groupAttemptCount,
            long expandedFormCandidateProbes,
            long stateCharacters
    ) {
        if (requirementCount < 0 || paletteKeyCount < 0 || groupAttemptCount < 0
                || expandedFormCandidateProbes < 0L || stateCharacters < 0L) {
            throw new IllegalArgumentException("NEGATIVE_VIEWPOINT_BLOCK_STATE_PROBE_SCHEDULE_WORK_COUNT");
        }
        return Math.addExact(
                Math.addExact(
                        Math.addExact(
                                Math.addExact(
                                        Math.addExact(32L, Math.multiplyExact(8L, requirementCount)),
                                        Math.multiplyExact(8L, paletteKeyCount)
                                ),
                                Math.multiplyExact(16L, groupAttemptCount)
                        ),
                        Math.multiplyExact(4L, expandedFormCandidateProbes)
                ),
                stateCharacters
        );
    }

    /**
     * Element-wise identity comparison of two requirement lists; the same size and the same
     * objects in the same order are needed.
     */
    private static boolean sameRequirements(
            List<ViewpointBlockStateProbeRequirement> expected,
            List<ViewpointBlockStateProbeRequirement> actual
    ) {
        if (expected.size() != actual.size()) {
            return false;
        }
        for (int index = 0; index < expected.size(); index++) {
            if (expected.get(index) != actual.get(index)) {
                return false;
            }
        }
        return true;
    }

    public PreparedViewpointBlockStateProbeDemand sourceDemand() { return sourceDemand; }
    public ViewpointBlockStateProbeScheduleLimits limits() { return limits; }
    public ViewpointBlockStateProbeScheduleReceipt receipt() { return receipt; }
    public List<ViewpointBlockStateProbeAttempt> attempts() { return attempts; }
    public int attemptCount() { return attempts.size(); }
    public long expandedFormCandidateProbes() { return expandedFormCandidateProbes; }
    public long stateCharacters() { return stateCharacters; }
    public String attemptIndexRootSha256() { return attemptIndexRootSha256; }
    public String sourceDemandRootSha256() { return sourceDemand.rootSha256(); }
    public String rootSha256() { return rootSha256; }

    /**
     * True only for the very demand instance this schedule holds, and that demand's root must also
     * still equal itself.
     */
    public boolean issuedFor(PreparedViewpointBlockStateProbeDemand demand) {
        return sourceDemand == Objects.requireNonNull(demand, "demand")
                && sourceDemand.rootSha256().equals(demand.rootSha256());
    }

    /**
     * Fixed status flags: the schedule is only descriptive, and every later stage and
     * authorization reports false.
     */
    public boolean descriptive() { return true; }
    public boolean registryProbeCompleted() { return false; }
    public boolean runtimeRegistryBound() { return false; }
    public boolean exactBlockStatesResolved() { return false; }
    public boolean exactWritesResolved() { return false; }
    public boolean vehicleDriveabilityVerified() { return false; }
    public boolean runtimeVehicleCapabilityVerified() { return false; }
    public boolean coreIntegrated() { return false; }
    public boolean vanillaStructureRegistered() { return false; }
    public boolean citiesOwnershipAuthenticated() { return false; }
    public boolean runtimeWorldIdentityVerified() { return false; }
    public boolean runtimeEligible() { return false; }
    public boolean persistenceAuthorized() { return false; }
    public boolean publicationAuthorized() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }

    /**
     * Sealed, so only the compiler's proof type can stand in for this parameter.
     */
    sealed interface IssueProof permits ViewpointBlockStateProbeScheduleCompiler.ScheduleIssueProof {
    }
}
