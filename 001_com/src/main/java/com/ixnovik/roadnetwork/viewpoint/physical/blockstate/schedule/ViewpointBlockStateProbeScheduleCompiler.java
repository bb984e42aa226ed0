/*
 * Checks one prepared demand against caller limits and, if every check passes, expands it into one
 * attempt for each palette candidate, each attempt carrying all requirement forms of its key.
 * compile works in stages: it checks the input counts and the fixed work cost, then walks the
 * requirements in order and groups them by palette key. It then walks the palette keys and
 * candidates, adding up expanded probes and state characters. Finally it rechecks counts and
 * digests, builds the attempts and issues the schedule. A MutableReceipt records progress through
 * all stages, so any Abort, overflow or IllegalArgumentException becomes a rejected result that
 * reports how far compilation got.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.blockstate.schedule;

import com.ixnovik.roadnetwork.viewpoint.physical.blockstate.PreparedViewpointBlockStateProbeDemand;
import com.ixnovik.roadnetwork.viewpoint.physical.blockstate.ViewpointBlockStatePalette;
import com.ixnovik.roadnetwork.viewpoint.physical.blockstate.ViewpointBlockStateProbeRequirement;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/** Stateless CPU-only compiler from demand rows to exhaustive bounded group attempts. */
public final class ViewpointBlockStateProbeScheduleCompiler {
    /**
     * Token handed to PreparedViewpointBlockStateProbeSchedule.issue; its private constructor
     * keeps instance creation inside this compiler.
     */
    static final class ScheduleIssueProof implements PreparedViewpointBlockStateProbeSchedule.IssueProof {
        private ScheduleIssueProof() {}
    }

    /**
     * The only instance, reused for every compile call since the token holds no state.
     */
    private static final ScheduleIssueProof SCHEDULE_ISSUE = new ScheduleIssueProof();

    /**
     * Compiles exact attempts only after proving that the demand, all accumulation, and the exact
     * cartesian state-string product fit the caller-supplied limits.
     */
    public ViewpointBlockStateProbeScheduleResult compile(
        PreparedViewpointBlockStateProbeDemand sourceDemand,
        ViewpointBlockStateProbeScheduleLimits limits
    ) {
        // Null demand or limits throws NullPointerException before any receipt exists, so these
        // are the only failures not turned into a result.
        final PreparedViewpointBlockStateProbeDemand demand =
            Objects.requireNonNull(sourceDemand, "sourceDemand");
        final ViewpointBlockStateProbeScheduleLimits budgets =
            Objects.requireNonNull(limits, "limits");
        final MutableReceipt receipt = new MutableReceipt(demand, budgets);
        // Both roots are captured before the walks so the later comparisons detect a demand that
        // reports different digests while it is being read.
        final String demandRootSha256 = demand.rootSha256();
        final String forestRootSha256 = demand.receipt().rootSha256();
        try {
            // Rejected before any iteration, so the receipt's examined counters stay at zero.
            if (receipt.inputRequirements > budgets.maxRequirements()) {
                throw abort(
                    ViewpointBlockStateProbeScheduleFailure.REQUIREMENT_LIMIT_EXCEEDED, "requirements"
                );
            }
            // Each candidate reference later becomes exactly one group attempt, so the candidate
            // count is the attempt count and can be checked up front.
            if (receipt.inputCandidateReferences > budgets.maxGroupAttempts()) {
                throw abort(
                    ViewpointBlockStateProbeScheduleFailure.GROUP_ATTEMPT_LIMIT_EXCEEDED,
                    "group-attempts"
                );
            }
            // Fixed base charge; each requirement, key and candidate examined below adds 8, and
            // the counter is replaced by the reserved total once all checks pass.
            receipt.workUnits = 32L;
            // The cheapest possible total, with zero probes and zero state characters; if even
            // this exceeds the budget, the walks are skipped.
            final long zeroingWorkUnits = PreparedViewpointBlockStateProbeSchedule.requiredWorkUnits(
                receipt.inputRequirements,
                receipt.inputPaletteKeys,
                receipt.inputCandidateReferences,
                0L,
                0L
            );
            if (zeroingWorkUnits > budgets.maxWorkUnits()) {
                throw abort(
                    ViewpointBlockStateProbeScheduleFailure.WORK_LIMIT_EXCEEDED,
                    "fixed-work:" + zeroingWorkUnits
                );
            }

            final TreeMap<ViewpointBlockStatePalette.Key, ArrayList<ViewpointBlockStateProbeRequirement>>
                byKey = new TreeMap<>();
            ViewpointBlockStateProbeRequirement previous = null;
            // Each step uses addExact, so an int or long overflow raises ArithmeticException,
            // which the handler turns into arithmetic-overflow.
            for (final ViewpointBlockStateProbeRequirement requirement : demand.requirements()) {
                Objects.requireNonNull(requirement, "requirement");
                receipt.requirementsExamined = Math.addExact(receipt.requirementsExamined, 1);
                receipt.workUnits = Math.addExact(receipt.workUnits, 8L);
                // Because && binds tighter than ||, this rejects either a requirement that is not
                // strictly greater than the previous one (so duplicates fail) or one whose
                // candidateIndexRootSha256 differs from the palette's root for its key.
                if (previous != null && previous.compareTo(requirement) >= 0
                    || !demand.palette().candidateRootSha256(requirement.paletteKey()).orElse("")
                        .equals(requirement.candidateIndexRootSha256())) {
                    throw abort(
                        ViewpointBlockStateProbeScheduleFailure.SOURCE_INVARIANT_MISMATCH, "requirements"
                    );
                }
                // Demand order is ascending, so each bucket's list stays in ascending requirement
                // order.
                byKey.computeIfAbsent(requirement.paletteKey(), ignored -> new ArrayList<>())
                    .add(requirement);
                previous = requirement;
            }
            // A count that differs from formCount, a number of distinct keys that differs from
            // keyCount, or a changed digest means the iterated requirements are not the demand
            // that was measured.
            if (receipt.requirementsExamined != receipt.inputRequirements
                || byKey.size() != receipt.inputPaletteKeys
                || !demandRootSha256.equals(demand.rootSha256())
                || !forestRootSha256.equals(demand.receipt().rootSha256())) {
                throw abort(
                    ViewpointBlockStateProbeScheduleFailure.SOURCE_INVARIANT_MISMATCH, "demand-changed"
                );
            }
            final TreeMap<ViewpointBlockStatePalette.Key, List<ViewpointBlockStateProbeRequirement>>
                buckets = new TreeMap<>();
            // Unmodifiable copies, so the form lists passed to attempts cannot be changed through
            // byKey.
            byKey.forEach((key, values) -> buckets.put(key, List.copyOf(values)));

            long expandedProbes = 0L;
            long stateCharacters = 0L;
            // Local twin of receipt.candidateReferencesExamined; both must equal the input count
            // in the check after the walk.
            int candidateReferencesExamined = 0;
            // Both palette walks use keys() in the same order, so the budget walk and the attempt
            // build see the same sequence.
            for (final ViewpointBlockStatePalette.Key key : demand.palette().keys()) {
                receipt.paletteKeysExamined = Math.addExact(receipt.paletteKeysExamined, 1);
                receipt.workUnits = Math.addExact(receipt.workUnits, 8L);
                final List<ViewpointBlockStateProbeRequirement> forms = buckets.get(key);
                final List<ViewpointBlockStatePalette.Candidate> candidates =
                    demand.palette().candidates(key).orElse(null);
                // Every palette key must have at least one requirement form and at least one
                // candidate, otherwise it cannot produce an attempt.
                if (forms == null || forms.isEmpty() || candidates == null || candidates.isEmpty()) {
                    throw abort(
                        ViewpointBlockStateProbeScheduleFailure.SOURCE_INVARIANT_MISMATCH, "key-coverage"
                    );
                }
                for (final ViewpointBlockStatePalette.Candidate candidate : candidates) {
                    receipt.candidateReferencesExamined = Math.addExact(
                        receipt.candidateReferencesExamined, 1
                    );
                    receipt.workUnits = Math.addExact(receipt.workUnits, 8L);
                    candidateReferencesExamined = Math.addExact(candidateReferencesExamined, 1);
                    // Each candidate is probed against every form of its key; for example, a key
                    // with 3 forms and 4 candidates adds 3 four times, for 12.
                    expandedProbes = Math.addExact(expandedProbes, forms.size());
                    if (expandedProbes > budgets.maxExpandedFormCandidateProbes()) {
                        throw abort(
                            ViewpointBlockStateProbeScheduleFailure
                                .EXPANDED_FORM_CANDIDATE_PROBE_LIMIT_EXCEEDED,
                            "expanded-probes:" + expandedProbes
                        );
                    }
                    // Checks the work cost with the new probe total before this candidate's state
                    // characters are added.
                    if (PreparedViewpointBlockStateProbeSchedule.requiredWorkUnits(
                        receipt.inputRequirements,
                        receipt.inputPaletteKeys,
                        receipt.inputCandidateReferences,
                        expandedProbes,
                        stateCharacters
                    ) > budgets.maxWorkUnits()) {
                        throw abort(
                            ViewpointBlockStateProbeScheduleFailure.WORK_LIMIT_EXCEEDED,
                            "expanded-work"
                        );
                    }
                    for (final ViewpointBlockStateProbeRequirement form : forms) {
                        // Characters are summed per candidate–form pair and checked after each
                        // pair, so the first pair that crosses a budget stops compilation.
                        stateCharacters = Math.addExact(
                            stateCharacters,
                            ViewpointBlockStateProbeAttempt.requiredStateCharacters(candidate, form)
                        );
                        if (stateCharacters > budgets.maxStateCharacters()) {
                            throw abort(
                                ViewpointBlockStateProbeScheduleFailure.STATE_CHARACTER_LIMIT_EXCEEDED,
                                "state-characters:" + stateCharacters
                            );
                        }
                        if (PreparedViewpointBlockStateProbeSchedule.requiredWorkUnits(
                            receipt.inputRequirements,
                            receipt.inputPaletteKeys,
                            receipt.inputCandidateReferences,
                            expandedProbes,
                            stateCharacters
                        ) > budgets.maxWorkUnits()) {
                            throw abort(
                                ViewpointBlockStateProbeScheduleFailure.WORK_LIMIT_EXCEEDED,
                                "state-work"
                            );
                        }
                    }
                }
            }
            // Second consistency check, after the palette walk, against counts and the demand
            // digest captured at the start.
            if (receipt.paletteKeysExamined != receipt.inputPaletteKeys
                || receipt.candidateReferencesExamined != receipt.inputCandidateReferences
                || candidateReferencesExamined != receipt.inputCandidateReferences
                || !demandRootSha256.equals(demand.rootSha256())) {
                throw abort(
                    ViewpointBlockStateProbeScheduleFailure.SOURCE_INVARIANT_MISMATCH, "palette-changed"
                );
            }
            // Uses the local candidate count, which the check above has just made equal to the
            // input count.
            final long reservedWork = PreparedViewpointBlockStateProbeSchedule.requiredWorkUnits(
                receipt.inputRequirements,
                receipt.inputPaletteKeys,
                candidateReferencesExamined,
                expandedProbes,
                stateCharacters
            );
            // Stored before the final checks so a rejection from them still reports the full
            // reserved work.
            receipt.reservedWorkUnits = reservedWork;
            if (expandedProbes > budgets.maxExpandedFormCandidateProbes()) {
                throw abort(
                    ViewpointBlockStateProbeScheduleFailure
                        .EXPANDED_FORM_CANDIDATE_PROBE_LIMIT_EXCEEDED,
                    "expanded-probes:" + expandedProbes
                );
            }
            if (stateCharacters > budgets.maxStateCharacters()) {
                throw abort(
                    ViewpointBlockStateProbeScheduleFailure.STATE_CHARACTER_LIMIT_EXCEEDED,
                    "state-characters:" + stateCharacters
                );
            }
            if (reservedWork > budgets.maxWorkUnits()) {
                throw abort(
                    ViewpointBlockStateProbeScheduleFailure.WORK_LIMIT_EXCEEDED,
                    "work:" + reservedWork
                );
            }

            // Capacity equals the candidate count, which is also the number of attempts built
            // below.
            final ArrayList<ViewpointBlockStateProbeAttempt> attempts =
                new ArrayList<>(candidateReferencesExamined);
            for (final ViewpointBlockStatePalette.Key key : demand.palette().keys()) {
                final List<ViewpointBlockStateProbeRequirement> forms = buckets.get(key);
                // The first walk already rejected keys without candidates, so these lookups are
                // expected to return values.
                final List<ViewpointBlockStatePalette.Candidate> candidates =
                    demand.palette().candidates(key).orElseThrow();
                final String root = demand.palette().candidateRootSha256(key).orElseThrow();
                // The attempt id is the running global position and index is the position within
                // the key; keys A with 2 candidates and B with 3 give ids 0–1 and 2–4, with
                // indices 0–1 and 0–2.
                for (int index = 0; index < candidates.size(); index++) {
                    attempts.add(
                        new ViewpointBlockStateProbeAttempt(
                            attempts.size(), key, index, candidates.get(index), forms, root
                        )
                    );
                }
            }
            receipt.groupAttemptsPrepared = attempts.size();
            receipt.expandedFormCandidateProbes = expandedProbes;
            receipt.stateCharacters = stateCharacters;
            // Setting workUnits equal to reservedWork satisfies the receipt rule that work never
            // exceeds the reservation.
            receipt.workUnits = reservedWork;
            final String attemptRoot =
                PreparedViewpointBlockStateProbeSchedule.attemptIndexRoot(attempts);
            final ViewpointBlockStateProbeScheduleReceipt acceptedReceipt =
                receipt.freeze(ViewpointBlockStateProbeScheduleFailure.NONE, attemptRoot);
            final PreparedViewpointBlockStateProbeSchedule schedule =
                PreparedViewpointBlockStateProbeSchedule.issue(
                    SCHEDULE_ISSUE,
                    demand,
                    budgets,
                    acceptedReceipt,
                    attempts
                );
            return new ViewpointBlockStateProbeScheduleResult(
                Optional.of(schedule),
                ViewpointBlockStateProbeScheduleFailure.NONE,
                "accepted",
                acceptedReceipt
            );
        } catch (final Abort abort) {
            // Budget and consistency aborts keep the failure and detail they were created with.
            return reject(abort.failure, abort.getMessage(), receipt);
        } catch (final ArithmeticException ignored) {
            return reject(
                ViewpointBlockStateProbeScheduleFailure.OUTPUT_INVARIANT_MISMATCH,
                "arithmetic-overflow", receipt
            );
        } catch (final IllegalArgumentException exception) {
            return reject(
                ViewpointBlockStateProbeScheduleFailure.OUTPUT_INVARIANT_MISMATCH,
                "output-invariant:" + exception.getMessage(), receipt
            );
        }
    }

    /**
     * Zeroes the output counters because the receipt constructor rejects a non-NONE outcome that
     * has prepared attempts, probes, state characters or a non-empty attempt root. It raises
     * reservedWorkUnits to at least workUnits; for example, an abort on the fixed-work check
     * leaves 32 work and 0 reserved, so reserved becomes 32.
     */
    private static ViewpointBlockStateProbeScheduleResult reject(
        ViewpointBlockStateProbeScheduleFailure failure,
        String detail,
        MutableReceipt receipt
    ) {
        receipt.groupAttemptsPrepared = 0;
        receipt.expandedFormCandidateProbes = 0L;
        receipt.stateCharacters = 0L;
        if (receipt.workUnits > receipt.reservedWorkUnits) {
            receipt.reservedWorkUnits = receipt.workUnits;
        }
        final ViewpointBlockStateProbeScheduleReceipt rejectedReceipt = receipt.freeze(
            failure,
            PreparedViewpointBlockStateProbeSchedule.emptyAttemptIndexRoot()
        );
        return new ViewpointBlockStateProbeScheduleResult(
            Optional.empty(),
            failure,
            detail == null || detail.isBlank() ? failure.name() : detail,
            rejectedReceipt
        );
    }

    /**
     * Returns rather than throws, so call sites write throw abort(...) and the compiler sees each
     * branch end there.
     */
    private static Abort abort(ViewpointBlockStateProbeScheduleFailure failure, String detail) {
        return new Abort(failure, detail);
    }

    /**
     * Input counts and digests are fixed at construction; the examined counters grow during the
     * walks, so a frozen receipt shows how far compilation progressed.
     */
    private static final class MutableReceipt {
        private final int inputRequirements;
        private final int inputPaletteKeys;
        private final int inputCandidateReferences;
        private final String sourceDemandRootSha256;
        private final String limitsRootSha256;
        private int requirementsExamined;
        private int paletteKeysExamined;
        private int candidateReferencesExamined;
        private int groupAttemptsPrepared;
        private long expandedFormCandidateProbes;
        private long stateCharacters;
        private long reservedWorkUnits;
        private long workUnits;

        private MutableReceipt(
            PreparedViewpointBlockStateProbeDemand demand,
            ViewpointBlockStateProbeScheduleLimits limits
        ) {
            this.inputRequirements = demand.formCount();
            this.inputPaletteKeys = demand.palette().keyCount();
            this.inputCandidateReferences = demand.palette().candidateCount();
            this.sourceDemandRootSha256 = demand.rootSha256();
            this.limitsRootSha256 = limits.rootSha256();
        }

        /**
         * Snapshots the current counters into an immutable receipt; its constructor checks them,
         * and a failed check throws IllegalArgumentException.
         */
        private ViewpointBlockStateProbeScheduleReceipt freeze(
            ViewpointBlockStateProbeScheduleFailure failure,
            String attemptIndexRootSha256
        ) {
            return new ViewpointBlockStateProbeScheduleReceipt(
                inputRequirements,
                inputPaletteKeys,
                inputCandidateReferences,
                requirementsExamined,
                paletteKeysExamined,
                candidateReferencesExamined,
                groupAttemptsPrepared,
                expandedFormCandidateProbes,
                stateCharacters,
                reservedWorkUnits,
                workUnits,
                failure,
                sourceDemandRootSha256,
                limitsRootSha256,
                attemptIndexRootSha256
            );
        }
    }

    /**
     * Carries a failure code to the catch in compile; only compile catches it, and it never leaves
     * this class.
     */
    private static final class Abort extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final ViewpointBlockStateProbeScheduleFailure failure;

        private Abort(ViewpointBlockStateProbeScheduleFailure failure, String detail) {
            // Suppression and stack trace capture are turned off, so raising this costs little
            // when it is used for control flow.
            super(detail, null, false, false);
            this.failure = Objects.requireNonNull(failure, "failure");
        }
    }
}
