/*
 * Checks a material intent plan against a block-state palette and limits and, when every check
 * passes, builds a descriptive demand made of one requirement per distinct material form and one
 * binding per intent. compile runs preflight on the counts and reserved work, walks the intents
 * once to validate them and collect forms, maps forms to palette keys and checks exact key
 * coverage, then walks the intents again to bind each to its requirement. A MutableReceipt shared
 * by all steps counts examined items and work units and is frozen into the terminal receipt on
 * success and on rejection. Abort, arithmetic overflow and IllegalArgumentException are all turned
 * into rejected results through reject.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.blockstate;

import com.ixnovik.roadnetwork.viewpoint.physical.material.ViewpointMaterialCell;
import com.ixnovik.roadnetwork.viewpoint.physical.material.ViewpointMaterialIntent;
import com.ixnovik.roadnetwork.viewpoint.physical.material.ViewpointMaterialIntentPlan;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** Stateless source-bound descriptive helper-demand compiler. */
public final class ViewpointBlockStateProbeDemandCompiler {
    /**
     * Token passed to PreparedViewpointBlockStateProbeDemand.issue; its constructor is private, so
     * only this compiler can create one.
     */
    static final class DemandIssueProof implements PreparedViewpointBlockStateProbeDemand.IssueProof {
        private DemandIssueProof() {}
    }

    /**
     * The single token instance, shared by every compile call.
     */
    private static final DemandIssueProof DEMAND_ISSUE = new DemandIssueProof();

    public ViewpointBlockStateProbeResult compile(
            ViewpointMaterialIntentPlan source,
            ViewpointBlockStatePalette palette,
            ViewpointBlockStateProbeLimits limits) {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(palette, "palette");
        Objects.requireNonNull(limits, "limits");
        // Captures input counts and the three input roots up front; every later abort freezes this
        // same receipt, so its counters show how far the run got.
        MutableReceipt receipt = new MutableReceipt(source, palette, limits);
        // Roots are read before any work so the post-scan check can tell whether the source
        // changed while it was being walked.
        String sourceRoot = source.rootSha256();
        String sourceReceiptRoot = source.receipt().rootSha256();
        try {
            preflight(source, palette, limits, receipt);
            List<ViewpointMaterialIntent> intents = source.intents();
            // The intent list must be as long as the count recorded by the receipt, which the
            // source reported through intentCount.
            if (intents.size() != receipt.inputIntents) {
                throw abort(
                        ViewpointBlockStateProbeFailure.SOURCE_INVARIANT_MISMATCH,
                        "source-intent-count");
            }
            TreeSet<ViewpointMaterialCell> forms =
                    new TreeSet<>(ViewpointBlockStateProbeRequirement.MATERIAL_FORM_ORDER);
            TreeSet<ViewpointBlockStatePalette.Key> keys = new TreeSet<>();
            for (int index = 0; index < intents.size(); index++) {
                ViewpointMaterialIntent intent = Objects.requireNonNull(
                        intents.get(index),
                        "source intent");
                // Each intent costs 8 work units on this first pass, added to the 32 set by
                // preflight.
                receipt.intentsExamined = Math.addExact(receipt.intentsExamined, 1);
                receipt.workUnits = Math.addExact(receipt.workUnits, 8L);
                // Uses reference comparison, so the plan's lookup by position must return this
                // exact intent object, not just an equal one.
                if (source.intentAt(intent.position()).orElse(null) != intent) {
                    throw abort(
                            ViewpointBlockStateProbeFailure.SOURCE_INVARIANT_MISMATCH,
                            intent.position().canonicalToken());
                }
                // Material cells must carry a ViewpointMaterialCell disposition and no clearance
                // flag, and cost 16 more work units; clearance intents must carry the flag and no
                // material role, and add no extra work.
                if (intent.materialCell()) {
                    if (!(intent.disposition() instanceof ViewpointMaterialCell form)
                            || intent.clearanceReservation()) {
                        throw abort(
                                ViewpointBlockStateProbeFailure.SOURCE_INVARIANT_MISMATCH,
                                intent.position().canonicalToken() + ":material");
                    }
                    receipt.materialCellsExamined =
                            Math.addExact(receipt.materialCellsExamined, 1);
                    receipt.workUnits = Math.addExact(receipt.workUnits, 16L);
                    // Only a form not seen yet counts against maxForms; with maxForms 2 and two
                    // forms held, a third distinct form aborts with detail "forms:3", while
                    // repeats of known forms pass.
                    if (!forms.contains(form)
                            && forms.size() >= limits.maxForms()) {
                        throw abort(
                                ViewpointBlockStateProbeFailure.FORM_LIMIT_EXCEEDED,
                                "forms:" + Math.addExact(forms.size(), 1));
                    }
                    forms.add(form);
                } else {
                    if (!intent.clearanceReservation()
                            || intent.materialRole().isPresent()) {
                        throw abort(
                                ViewpointBlockStateProbeFailure.SOURCE_INVARIANT_MISMATCH,
                                intent.position().canonicalToken() + ":clearance");
                    }
                    receipt.clearanceReservationsExamined =
                            Math.addExact(receipt.clearanceReservationsExamined, 1);
                }
            }
            // Repeats the identity checks after the scan: both roots must be unchanged and every
            // examined count must equal its input count, which also proves the receipt's partition
            // into material cells and clearance reservations held.
            if (!sourceRoot.equals(source.rootSha256())
                    || !sourceReceiptRoot.equals(source.receipt().rootSha256())
                    || source.intents().size() != receipt.inputIntents
                    || receipt.intentsExamined != receipt.inputIntents
                    || receipt.materialCellsExamined != receipt.inputMaterialCells
                    || receipt.clearanceReservationsExamined
                    != receipt.inputClearanceReservations) {
                throw abort(
                        ViewpointBlockStateProbeFailure.SOURCE_INVARIANT_MISMATCH,
                        "source-changed");
            }
            // Each distinct form maps to Key.from(form); the TreeSet of keys drops duplicates, so
            // keys can be fewer than forms.
            TreeMap<ViewpointMaterialCell, ViewpointBlockStatePalette.Key> keyByForm =
                    new TreeMap<>(ViewpointBlockStateProbeRequirement.MATERIAL_FORM_ORDER);
            for (ViewpointMaterialCell form : forms) {
                ViewpointBlockStatePalette.Key key =
                        ViewpointBlockStatePalette.Key.from(form);
                keyByForm.put(form, key);
                keys.add(key);
            }
            // Each distinct form costs 12 work units and each palette candidate 8.
            receipt.workUnits = Math.addExact(
                    receipt.workUnits,
                    Math.multiplyExact(12L, forms.size()));
            receipt.workUnits = Math.addExact(
                    receipt.workUnits,
                    Math.multiplyExact(8L, palette.candidateCount()));
            // Each needed key must have at least one candidate; a key with none is reported as
            // missing before any coverage check.
            for (ViewpointBlockStatePalette.Key key : keys) {
                if (palette.candidates(key).isEmpty()) {
                    throw abort(
                            ViewpointBlockStateProbeFailure.MISSING_PALETTE_KEY,
                            key.role().name() + ":" + key.shapeKind().name());
                }
            }
            // Needed keys and palette keys must match exactly, so a palette that also holds keys
            // no form uses is rejected here.
            if (!Set.copyOf(palette.keys()).equals(keys)) {
                throw abort(
                        ViewpointBlockStateProbeFailure.UNUSED_PALETTE_KEY,
                        "exact-key-coverage");
            }
            // The exact cost is computed independently from the counts; it must fit inside the
            // preflight reservation and the work limit, and the running total must equal it at the
            // end.
            long exactWork = PreparedViewpointBlockStateProbeDemand.requiredWorkUnits(
                    receipt.inputIntents,
                    receipt.inputMaterialCells,
                    forms.size(),
                    palette.candidateCount());
            if (exactWork > receipt.reservedWorkUnits) {
                throw abort(
                        ViewpointBlockStateProbeFailure.OUTPUT_INVARIANT_MISMATCH,
                        "exact-work-exceeds-reservation:" + exactWork);
            }
            if (exactWork > limits.maxWorkUnits()) {
                throw abort(
                        ViewpointBlockStateProbeFailure.WORK_LIMIT_EXCEEDED,
                        "exact-work:" + exactWork);
            }
            // Requirements are added in MATERIAL_FORM_ORDER, so a form's position in this list is
            // its requirement index.
            ArrayList<ViewpointBlockStateProbeRequirement> requirements =
                    new ArrayList<>(forms.size());
            TreeMap<ViewpointMaterialCell, Integer> requirementIndexByForm =
                    new TreeMap<>(ViewpointBlockStateProbeRequirement.MATERIAL_FORM_ORDER);
            for (ViewpointMaterialCell form : forms) {
                ViewpointBlockStatePalette.Key key = keyByForm.get(form);
                String candidateRoot = palette.candidateRootSha256(key)
                        .orElseThrow(() -> abort(
                                ViewpointBlockStateProbeFailure.MISSING_PALETTE_KEY,
                                key.role().name() + ":" + key.shapeKind().name()));
                int requirementIndex = requirements.size();
                requirements.add(
                        new ViewpointBlockStateProbeRequirement(form, key, candidateRoot));
                requirementIndexByForm.put(form, requirementIndex);
            }
            // These receipt fields are set only on this path; reject resets them to zero.
            receipt.formsPrepared = requirements.size();
            receipt.candidateReferences = palette.candidateCount();
            ArrayList<ViewpointBlockStateProbeBinding> bindings = new ArrayList<>(intents.size());
            // Second pass in source order: one binding per intent, each costing 8 more work units.
            for (int index = 0; index < intents.size(); index++) {
                receipt.workUnits = Math.addExact(receipt.workUnits, 8L);
                ViewpointMaterialIntent intent = intents.get(index);
                // Clearance intents keep index -1 and a null requirement; only material-cell
                // intents are bound to a requirement.
                int requirementIndex = -1;
                ViewpointBlockStateProbeRequirement requirement = null;
                if (intent.disposition() instanceof ViewpointMaterialCell form) {
                    Integer mapped = requirementIndexByForm.get(form);
                    if (mapped == null) {
                        throw abort(
                                ViewpointBlockStateProbeFailure.OUTPUT_INVARIANT_MISMATCH,
                                intent.position().canonicalToken());
                    }
                    requirementIndex = mapped;
                    requirement = requirements.get(requirementIndex);
                }
                // The binding records the source root, the intent's position in the list and its
                // requirement, if any.
                bindings.add(new ViewpointBlockStateProbeBinding(
                        source.rootSha256(),
                        index,
                        intent,
                        requirementIndex,
                        requirement));
            }
            receipt.bindingsPrepared = bindings.size();
            // The running total must equal exactWork. With 3 intents, 2 of them material cells, 1
            // distinct form and 4 candidates it is 32 + 3*8 + 2*16 + 12 + 4*8 + 3*8 = 156.
            if (receipt.workUnits != exactWork) {
                throw abort(
                        ViewpointBlockStateProbeFailure.OUTPUT_INVARIANT_MISMATCH,
                        "work-accounting");
            }
            String requirementRoot =
                    PreparedViewpointBlockStateProbeDemand.requirementIndexRoot(requirements);
            String bindingRoot =
                    PreparedViewpointBlockStateProbeDemand.bindingIndexRoot(bindings);
            // The frozen receipt carries the index roots of both lists and outcome NONE; the same
            // instance goes into the demand and the result.
            ViewpointBlockStateProbeReceipt terminalReceipt = receipt.freeze(
                    ViewpointBlockStateProbeFailure.NONE,
                    requirementRoot,
                    bindingRoot);
            PreparedViewpointBlockStateProbeDemand prepared =
                    PreparedViewpointBlockStateProbeDemand.issue(
                            DEMAND_ISSUE,
                            source,
                            palette,
                            limits,
                            terminalReceipt,
                            requirements,
                            bindings);
            return new ViewpointBlockStateProbeResult(
                    Optional.of(prepared),
                    ViewpointBlockStateProbeFailure.NONE,
                    "accepted",
                    terminalReceipt);
        } catch (Abort abort) {
            // Abort carries its own failure code and detail.
            return reject(abort.failure, abort.getMessage(), receipt);
        } catch (ArithmeticException exception) {
            return reject(
                    ViewpointBlockStateProbeFailure.OUTPUT_INVARIANT_MISMATCH,
                    "arithmetic-overflow",
                    receipt);
        } catch (IllegalArgumentException exception) {
            return reject(
                    ViewpointBlockStateProbeFailure.OUTPUT_INVARIANT_MISMATCH,
                    "output-invariant:" + exception.getMessage(),
                    receipt);
        }
    }

    /**
     * Checks counts and limits before any intent is read, and sets reservedWorkUnits before the
     * work-limit check so a rejected receipt still shows the reservation.
     */
    private static void preflight(
            ViewpointMaterialIntentPlan source,
            ViewpointBlockStatePalette palette,
            ViewpointBlockStateProbeLimits limits,
            MutableReceipt receipt) {
        // Summed as long so two large int counts can't overflow before the comparison.
        if ((long) receipt.inputMaterialCells + receipt.inputClearanceReservations
                != receipt.inputIntents) {
            throw abort(
                    ViewpointBlockStateProbeFailure.SOURCE_INVARIANT_MISMATCH,
                    "source-receipt-partition");
        }
        if (receipt.inputIntents > limits.maxInputIntents()) {
            throw abort(
                    ViewpointBlockStateProbeFailure.INPUT_INTENT_LIMIT_EXCEEDED,
                    "input-intents");
        }
        if (receipt.inputMaterialCells > limits.maxMaterialCells()) {
            throw abort(
                    ViewpointBlockStateProbeFailure.MATERIAL_CELL_LIMIT_EXCEEDED,
                    "material-cells");
        }
        if (palette.candidateCount() > limits.maxCandidateReferences()) {
            throw abort(
                    ViewpointBlockStateProbeFailure.CANDIDATE_REFERENCE_LIMIT_EXCEEDED,
                    "palette-candidates");
        }
        if (palette.maximumCandidatesPerKey() > limits.maxCandidatesPerKey()) {
            throw abort(
                    ViewpointBlockStateProbeFailure.CANDIDATES_PER_KEY_LIMIT_EXCEEDED,
                    "candidates-per-key");
        }
        // The reservation depends only on counts known before the scan, since the number of
        // distinct forms is not yet known.
        long reservedWork = PreparedViewpointBlockStateProbeDemand.requiredReservationUnits(
                receipt.inputIntents,
                receipt.inputMaterialCells,
                palette.candidateCount());
        receipt.reservedWorkUnits = reservedWork;
        if (reservedWork > limits.maxWorkUnits()) {
            throw abort(
                    ViewpointBlockStateProbeFailure.WORK_LIMIT_EXCEEDED,
                    "reserved-work:" + reservedWork);
        }
        // Base cost of a run, charged only once preflight passes; an earlier abort leaves
        // workUnits at 0.
        receipt.workUnits = 32L;
    }

    /**
     * Builds a rejected result: prepared counts are zeroed, both index roots use the empty roots,
     * and a null or blank detail is replaced by the failure's name.
     */
    private static ViewpointBlockStateProbeResult reject(
            ViewpointBlockStateProbeFailure failure,
            String detail,
            MutableReceipt receipt) {
        receipt.formsPrepared = 0;
        receipt.candidateReferences = 0;
        receipt.bindingsPrepared = 0;
        ViewpointBlockStateProbeReceipt terminal = receipt.freeze(
                failure,
                PreparedViewpointBlockStateProbeDemand.emptyRequirementIndexRoot(),
                PreparedViewpointBlockStateProbeDemand.emptyBindingIndexRoot());
        return new ViewpointBlockStateProbeResult(
                Optional.empty(),
                failure,
                detail == null || detail.isBlank() ? failure.name() : detail,
                terminal);
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw abort(...) and
     * orElseThrow can take it from a supplier.
     */
    private static Abort abort(
            ViewpointBlockStateProbeFailure failure,
            String detail) {
        return new Abort(failure, detail);
    }

    /**
     * Running counters for one compile call; the input counts and roots are fixed at construction
     * and the rest grow as steps pass.
     */
    private static final class MutableReceipt {
        private final int inputIntents;
        private final int inputMaterialCells;
        private final int inputClearanceReservations;
        private final String materialPlanRootSha256;
        private final String paletteRootSha256;
        private final String limitsRootSha256;
        private int intentsExamined;
        private int materialCellsExamined;
        private int clearanceReservationsExamined;
        private int formsPrepared;
        private int candidateReferences;
        private int bindingsPrepared;
        /**
         * Work units allowed for the run, set by preflight; freeze rejects a receipt whose
         * workUnits exceed it.
         */
        private long reservedWorkUnits;
        /**
         * Work units charged so far; at success it must equal the exact cost.
         */
        private long workUnits;

        private MutableReceipt(
                ViewpointMaterialIntentPlan source,
                ViewpointBlockStatePalette palette,
                ViewpointBlockStateProbeLimits limits) {
            inputIntents = source.intentCount();
            inputMaterialCells = source.receipt().materialCells();
            inputClearanceReservations = source.receipt().clearanceReservations();
            materialPlanRootSha256 = source.rootSha256();
            paletteRootSha256 = palette.rootSha256();
            limitsRootSha256 = limits.rootSha256();
        }

        /**
         * Copies every counter into the immutable receipt record, whose constructor checks the
         * ranges between them.
         */
        private ViewpointBlockStateProbeReceipt freeze(
                ViewpointBlockStateProbeFailure failure,
                String requirementRoot,
                String bindingRoot) {
            return new ViewpointBlockStateProbeReceipt(
                    inputIntents,
                    inputMaterialCells,
                    inputClearanceReservations,
                    intentsExamined,
                    materialCellsExamined,
                    clearanceReservationsExamined,
                    formsPrepared,
                    candidateReferences,
                    bindingsPrepared,
                    reservedWorkUnits,
                    workUnits,
                    failure,
                    materialPlanRootSha256,
                    paletteRootSha256,
                    limitsRootSha256,
                    requirementRoot,
                    bindingRoot);
        }
    }

    /**
     * Carries a failure code out of the nested checks to compile's catch block.
     */
    private static final class Abort extends RuntimeException {
        private static final long serialVersionUID = 1L;

        private final ViewpointBlockStateProbeFailure failure;

        private Abort(ViewpointBlockStateProbeFailure failure, String detail) {
            // Suppression and stack-trace capture are turned off, so raising it records no stack
            // trace; only the detail and failure matter.
            super(detail, null, false, false);
            this.failure = Objects.requireNonNull(failure, "failure");
        }
    }
}
