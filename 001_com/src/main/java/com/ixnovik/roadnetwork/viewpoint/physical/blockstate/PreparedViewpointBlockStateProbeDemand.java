/*
 * Checks and freezes a block-state probe demand built from a material-intent plan, a palette,
 * limits, a receipt, a list of requirements and a list of bindings. Instances come only from the
 * package-private issue factory, which needs an IssueProof, a sealed type whose single permitted
 * subtype is the compiler's DemandIssueProof. The constructor first checks the requirements
 * against the palette, then the bindings against the plan's intents and the requirement list. It
 * then recomputes both index roots and the work and reservation units, checks every receipt field
 * against those values and the limits, and finally folds all roots into one digest. The static
 * root and work helpers are exposed so the same values can be computed without an instance.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.blockstate;

import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.ixnovik.roadnetwork.viewpoint.physical.material.ViewpointMaterialIntent;
import com.ixnovik.roadnetwork.viewpoint.physical.material.ViewpointMaterialIntentPlan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Descriptive block-state probe demand derived from a material-intent plan: canonically ordered
 * requirements covering the palette, exactly one binding per source intent, and a receipt that is
 * checked against the plan, the palette and the limits.
 *
 * <p>The demand does not resolve exact block states or writes and authorizes no world access,
 * persistence, publication or materialization.</p>
 */
public final class PreparedViewpointBlockStateProbeDemand {
    public static final int FORMAT_VERSION = 1;

    private final ViewpointMaterialIntentPlan sourcePlan;
    private final ViewpointBlockStatePalette palette;
    private final ViewpointBlockStateProbeLimits limits;
    private final ViewpointBlockStateProbeReceipt receipt;
    private final List<ViewpointBlockStateProbeRequirement> requirements;
    private final List<ViewpointBlockStateProbeBinding> bindings;
    /**
     * Positions map to bindings one to one, because the constructor rejects a second binding at a
     * position it has already seen.
     */
    private final Map<RoadPosition, ViewpointBlockStateProbeBinding> bindingsByPosition;
    /**
     * Digest over the frozen requirement list in order, so reordering the requirements changes it.
     */
    private final String requirementIndexRootSha256;
    private final String bindingIndexRootSha256;
    /**
     * Digest over the plan, plan receipt, palette, limits, probe receipt and both index roots,
     * fixed once the constructor's checks pass.
     */
    private final String rootSha256;

    private PreparedViewpointBlockStateProbeDemand(
            final IssueProof proof,
            final ViewpointMaterialIntentPlan sourcePlan,
            final ViewpointBlockStatePalette palette,
            final ViewpointBlockStateProbeLimits limits,
            final ViewpointBlockStateProbeReceipt receipt,
            final List<ViewpointBlockStateProbeRequirement> requirements,
            final List<ViewpointBlockStateProbeBinding> bindings
    ) {
        // The proof is only checked for null, but its sealed type keeps callers without a
        // DemandIssueProof from reaching this constructor.
        Objects.requireNonNull(proof, "proof");
        this.sourcePlan = Objects.requireNonNull(sourcePlan, "sourcePlan");
        this.palette = Objects.requireNonNull(palette, "palette");
        this.limits = Objects.requireNonNull(limits, "limits");
        this.receipt = Objects.requireNonNull(receipt, "receipt");

        // Checks run on a private copy, so later changes to the caller's list cannot alter what
        // was validated.
        final ArrayList<ViewpointBlockStateProbeRequirement> copiedForms =
                new ArrayList<>(Objects.requireNonNull(requirements, "requirements"));
        ViewpointBlockStateProbeRequirement previous = null;
        final var paletteKeysMaterialized = new HashSet<Object>();
        for (final var form : copiedForms) {
            Objects.requireNonNull(form, "requirement");
            // Requirements must be strictly ascending under their compareTo, so both a duplicate
            // (compare equal to zero) and a step backwards are rejected.
            if (previous != null && previous.compareTo(form) >= 0) {
                throw new IllegalArgumentException("NON_CANONICAL_VIEWPOINT_BLOCK_STATE_REQUIREMENTS");
            }
            // Each requirement must carry exactly the candidate index root the palette holds for
            // its key.
            if (!palette.candidateRootSha256(form.paletteKey())
                    .orElse("")
                    .equals(form.candidateIndexRootSha256())) {
                throw new IllegalArgumentException("NON_CANONICAL_VIEWPOINT_BLOCK_STATE_REQUIREMENTS");
            }
            // Several requirements may share a key, because only the set of distinct keys is
            // compared below.
            paletteKeysMaterialized.add(form.paletteKey());
            previous = form;
        }
        this.requirements = List.copyOf(copiedForms);

        // Coverage must be exact: every palette key needs at least one requirement, and no
        // requirement may use a key outside the palette.
        if (!paletteKeysMaterialized.equals(Set.copyOf(palette.keys()))) {
            throw new IllegalArgumentException("VIEWPOINT_BLOCK_STATE_PALETTE_COVERAGE_MISMATCH");
        }

        final ArrayList<ViewpointBlockStateProbeBinding> copiedBindings =
                new ArrayList<>(Objects.requireNonNull(bindings, "bindings"));
        // One binding per source intent, no more and no fewer.
        if (copiedBindings.size() != sourcePlan.intentCount()) {
            throw new IllegalArgumentException("VIEWPOINT_BLOCK_STATE_BINDING_COUNT_MISMATCH");
        }
        // Identity map, so the same intent object bound twice is caught even if another intent
        // would compare equal to it.
        final var sourceIntents = new IdentityHashMap<ViewpointMaterialIntent, Boolean>();
        final var requirementsReferenced = new HashSet<ViewpointBlockStateProbeRequirement>();
        final var materializedByPosition = new HashMap<RoadPosition, ViewpointBlockStateProbeBinding>();
        int materialBindings = 0;
        int clearanceOnlyBindings = 0;
        for (int i = 0; i < copiedBindings.size(); i++) {
            final var binding = Objects.requireNonNull(copiedBindings.get(i), "binding");
            // Binding i must name index i, hold the very same intent object as the plan's entry i
            // and carry the plan's root. It must also be the first binding for that intent and for
            // its position. Because putIfAbsent returns the earlier binding, a second binding at a
            // position fails here.
            if (binding.sourceIntentIndex() != i
                    || binding.sourceIntent() != sourcePlan.intents().get(i)
                    || !sourcePlan.rootSha256().equals(binding.materialPlanRootSha256())
                    || sourceIntents.put(binding.sourceIntent(), Boolean.TRUE) != null
                    || materializedByPosition.putIfAbsent(binding.position(), binding) != null) {
                throw new IllegalArgumentException("VIEWPOINT_BLOCK_STATE_SOURCE_BINDING_MISMATCH");
            }
            if (binding.requirement().isPresent()) {
                // The binding constructor pairs a present requirement with a non-negative index,
                // so the index lookup cannot be empty here.
                final int boundIndex = binding.requirementIndex().orElseThrow();
                // The index must lie inside the frozen list and point at the very same requirement
                // object, not merely an equal one.
                if (boundIndex < 0
                        || boundIndex >= this.requirements.size()
                        || binding.requirement().orElseThrow()
                        != this.requirements.get(boundIndex)) {
                    throw new IllegalArgumentException(
                            "VIEWPOINT_BLOCK_STATE_REQUIREMENT_INDEX_MISMATCH"
                    );
                }
                requirementsReferenced.add(binding.requirement().orElseThrow());
                // Material bindings are counted here and clearance-only bindings below; the
                // receipt must later report both counts exactly.
                materialBindings = Math.addExact(materialBindings, 1);
            } else {
                clearanceOnlyBindings = Math.addExact(clearanceOnlyBindings, 1);
            }
        }
        this.bindings = List.copyOf(copiedBindings);
        this.bindingsByPosition = Collections.unmodifiableMap(materializedByPosition);
        // Every referenced requirement is an entry of the list, so equal sizes mean each
        // requirement is bound at least once.
        if (requirementsReferenced.size() != this.requirements.size()) {
            throw new IllegalArgumentException("UNREFERENCED_VIEWPOINT_BLOCK_STATE_REQUIREMENT");
        }

        this.requirementIndexRootSha256 = requirementIndexRoot(this.requirements);
        this.bindingIndexRootSha256 = bindingIndexRoot(this.bindings);
        // Example: 10 intents, 6 material bindings, 3 requirements and 5 candidates give 32 + 160
        // + 96 + 36 + 40 = 364 work units.
        final long requiredWork = requiredWorkUnits(
                sourcePlan.intentCount(),
                materialBindings,
                this.requirements.size(),
                palette.candidateCount()
        );
        // With the same counts the reservation charges the 6 material cells in place of the
        // requirements, 32 + 160 + 96 + 72 + 40 = 400. Each requirement is bound by a material
        // binding, so requirements never exceed material bindings and the reservation is never
        // below the work.
        final long requiredReservation = requiredReservationUnits(
                sourcePlan.intentCount(),
                materialBindings,
                palette.candidateCount()
        );
        // The receipt must report outcome NONE, every count must stay within its limit, and each
        // receipt count and root must equal the value recomputed here or taken from the plan,
        // palette and limits. Any difference rejects the whole demand.
        if (receipt.outcome() != ViewpointBlockStateProbeFailure.NONE
                || sourcePlan.intentCount() > limits.maxInputIntents()
                || materialBindings > limits.maxMaterialCells()
                || this.requirements.size() > limits.maxForms()
                || palette.candidateCount() > limits.maxCandidateReferences()
                || palette.maximumCandidatesPerKey() > limits.maxCandidatesPerKey()
                || requiredWork > limits.maxWorkUnits()
                || requiredReservation > limits.maxWorkUnits()
                || receipt.inputIntents() != sourcePlan.intentCount()
                || receipt.inputMaterialCells() != sourcePlan.receipt().materialCells()
                || receipt.inputClearanceReservations()
                != sourcePlan.receipt().clearanceReservations()
                || receipt.intentsExamined() != sourcePlan.intentCount()
                || receipt.materialCellsExamined() != materialBindings
                || receipt.clearanceReservationsExamined() != clearanceOnlyBindings
                || receipt.formsPrepared() != this.requirements.size()
                || receipt.candidateReferences() != palette.candidateCount()
                || receipt.bindingsPrepared() != this.bindings.size()
                || receipt.reservedWorkUnits() != requiredReservation
                || receipt.workUnits() != requiredWork
                || !receipt.materialPlanRootSha256().equals(sourcePlan.rootSha256())
                || !receipt.paletteRootSha256().equals(palette.rootSha256())
                || !receipt.limitsRootSha256().equals(limits.rootSha256())
                || !receipt.requirementIndexRootSha256().equals(requirementIndexRootSha256)
                || !receipt.bindingIndexRootSha256().equals(bindingIndexRootSha256)) {
            throw new IllegalArgumentException("VIEWPOINT_BLOCK_STATE_PROBE_RECEIPT_MISMATCH");
        }

        // Domain-separated digest: a fixed label, the format version, the plan and plan-receipt
        // roots, then the palette, limits and receipt roots and both index roots, closed by three
        // constant false flags.
        rootSha256 = new CanonicalSha256(
                "dtc-road-network:prepared-viewpoint-block-state-probe-demand:v1"
        )
                .put((long) FORMAT_VERSION)
                .put(sourcePlan.rootSha256())
                .put(sourcePlan.receipt().rootSha256())
                .put(palette.rootSha256())
                .put(limits.rootSha256())
                .put(receipt.rootSha256())
                .put(requirementIndexRootSha256)
                .put(bindingIndexRootSha256)
                .put(false)
                .put(false)
                .put(false)
                .finish();
    }

    /**
     * Package-private factory and the only way to reach the constructor; all validation happens
     * there.
     */
    static PreparedViewpointBlockStateProbeDemand issue(
            final IssueProof proof,
            final ViewpointMaterialIntentPlan sourcePlan,
            final ViewpointBlockStatePalette palette,
            final ViewpointBlockStateProbeLimits limits,
            final ViewpointBlockStateProbeReceipt receipt,
            final List<ViewpointBlockStateProbeRequirement> requirements,
            final List<ViewpointBlockStateProbeBinding> bindings
    ) {
        return new PreparedViewpointBlockStateProbeDemand(
                proof,
                sourcePlan,
                palette,
                limits,
                receipt,
                requirements,
                bindings
        );
    }

    /**
     * Hashes the record count followed by each record's root in list order, so both count and
     * order affect the result.
     */
    static String requirementIndexRoot(
            final List<ViewpointBlockStateProbeRequirement> records
    ) {
        final var hash = new CanonicalSha256(
                "dtc-road-network:viewpoint-block-state-requirement-index:v1"
        ).put(records.size());
        records.forEach(record -> hash.put(record.rootSha256()));
        return hash.finish();
    }

    static String bindingIndexRoot(final List<ViewpointBlockStateProbeBinding> records) {
        final var hash = new CanonicalSha256(
                "dtc-road-network:viewpoint-block-state-binding-index:v1"
        ).put(records.size());
        records.forEach(record -> hash.put(record.rootSha256()));
        return hash.finish();
    }

    /**
     * Root of an empty index, which hashes only the count zero.
     */
    static String emptyRequirementIndexRoot() {
        return requirementIndexRoot(List.of());
    }

    static String emptyBindingIndexRoot() {
        return bindingIndexRoot(List.of());
    }

    /**
     * Work units for the given counts: a fixed base plus a linear charge per intent, material cell,
     * requirement and candidate reference. Overflow throws.
     */
    public static long requiredWorkUnits(
            final int inputIntents,
            final int inputMaterialCells,
            final int requirements,
            final int candidateReferences
    ) {
        // Negative counts are rejected before any arithmetic is done.
        requireNonNegative(
                inputIntents,
                inputMaterialCells,
                requirements,
                candidateReferences
        );
        // Base of 32, then 16 per intent, 16 per material cell, 12 per requirement and 8 per
        // candidate reference; for example one intent and nothing else gives 48. Each step uses
        // exact arithmetic, so an overflow throws ArithmeticException instead of wrapping.
        long work = 32L;
        work = Math.addExact(
                work,
                Math.multiplyExact(
                        16L,
                        inputIntents
                )
        );
        work = Math.addExact(
                work,
                Math.multiplyExact(
                        16L,
                        inputMaterialCells
                )
        );
        work = Math.addExact(
                work,
                Math.multiplyExact(
                        12L,
                        requirements
                )
        );
        return Math.addExact(
                work,
                Math.multiplyExact(
                        8L,
                        candidateReferences
                )
        );
    }

    /**
     * Reservation is the work charge with the requirement count replaced by the material-cell
     * count, that is, as if each material cell needed its own requirement.
     */
    public static long requiredReservationUnits(
            final int inputIntents,
            final int inputMaterialCells,
            final int candidateReferences
    ) {
        return requiredWorkUnits(
                inputIntents,
                inputMaterialCells,
                inputMaterialCells,
                candidateReferences
        );
    }

    public ViewpointMaterialIntentPlan sourcePlan() {
        return sourcePlan;
    }

    public ViewpointBlockStatePalette palette() {
        return palette;
    }

    public ViewpointBlockStateProbeLimits limits() {
        return limits;
    }

    public ViewpointBlockStateProbeReceipt receipt() {
        return receipt;
    }

    public List<ViewpointBlockStateProbeRequirement> requirements() {
        return requirements;
    }

    public List<ViewpointBlockStateProbeBinding> bindings() {
        return bindings;
    }

    /**
     * Counts the requirements, whose number the receipt's formsPrepared must match.
     */
    public int formCount() {
        return requirements.size();
    }

    public int bindingCount() {
        return bindings.size();
    }

    public int candidateReferenceCount() {
        return palette.candidateCount();
    }

    public String materialPlanRootSha256() {
        return sourcePlan.rootSha256();
    }

    public String paletteRootSha256() {
        return palette.rootSha256();
    }

    public String requirementIndexRootSha256() {
        return requirementIndexRootSha256;
    }

    public String bindingIndexRootSha256() {
        return bindingIndexRootSha256;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * Throws on a null position; a position with no binding gives an empty result.
     */
    public Optional<ViewpointBlockStateProbeBinding> bindingAt(final RoadPosition position) {
        return Optional.ofNullable(bindingsByPosition.get(Objects.requireNonNull(position, "position")));
    }

    /**
     * Needs both the same plan and palette objects and matching roots; an equal but different plan
     * or palette instance gives false.
     */
    public boolean issuedFor(
            final ViewpointMaterialIntentPlan materialPlan,
            final ViewpointBlockStatePalette expectedPalette
    ) {
        return sourcePlan == Objects.requireNonNull(materialPlan, "materialPlan")
                && this.palette == Objects.requireNonNull(expectedPalette, "expectedPalette")
                && sourcePlan.rootSha256().equals(materialPlan.rootSha256())
                && this.palette.rootSha256().equals(expectedPalette.rootSha256());
    }

    /**
     * Constant flags: only descriptive is true, and every capability and authorization flag below
     * is fixed at false.
     */
    public boolean descriptive() {
        return true;
    }

    public boolean registryProbeCompleted() {
        return false;
    }

    public boolean exactBlockStatesResolved() {
        return false;
    }

    public boolean exactWritesResolved() {
        return false;
    }

    public boolean vehicleDriveabilityVerified() {
        return false;
    }

    public boolean runtimeVehicleCapabilityVerified() {
        return false;
    }

    public boolean coreIntegrated() {
        return false;
    }

    public boolean vanillaStructureRegistered() {
        return false;
    }

    public boolean citiesOwnershipAuthenticated() {
        return false;
    }

    public boolean runtimeWorldIdentityVerified() {
        return false;
    }

    public boolean runtimeEligible() {
        return false;
    }

    public boolean persistenceAuthorized() {
        return false;
    }

    public boolean publicationAuthorized() {
        return false;
    }

    public boolean worldAccessAuthorized() {
        return false;
    }

    public boolean chunkLoadingAuthorized() {
        return false;
    }

    public boolean materializationAuthorized() {
        return false;
    }

    /**
     * Shared guard for the work formulas; any single negative count fails the call.
     */
    private static void requireNonNegative(final int... values) {
        for (final var value : values) {
            if (value < 0) {
                throw new IllegalArgumentException("NEGATIVE_VIEWPOINT_BLOCK_STATE_WORK_COUNT");
            }
        }
    }

    /**
     * Sealed so the only permitted implementation is the compiler's DemandIssueProof, which limits
     * who can call issue.
     */
    sealed interface IssueProof permits ViewpointBlockStateProbeDemandCompiler.DemandIssueProof {
    }
}
