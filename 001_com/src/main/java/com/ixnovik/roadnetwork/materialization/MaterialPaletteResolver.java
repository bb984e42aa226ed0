/*
 * Resolves one exact block state for each required material slot and returns either a palette
 * snapshot or a failure code with a count receipt. Callers pass either roles, which become
 * full-block slots, or slots, but never both kinds in one call. The required keys are sorted into
 * slot order. Each slot then probes its sorted candidates until one is a registered state with the
 * exact shape. A breached limit returns a rejected result. Malformed input, such as mixed key
 * types, duplicates, mismatched slots or a collection whose size changes, throws
 * IllegalArgumentException.
 */
package com.ixnovik.roadnetwork.materialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;

public final class MaterialPaletteResolver {
    private final MaterialResolutionLimits limits;

    public MaterialPaletteResolver(MaterialResolutionLimits limits) {
        this.limits = Objects.requireNonNull(limits, "limits");
    }

    /**
     * Keys may be MaterialRole or MaterialSlot; with role keys, limit and unresolved failures are
     * reported at role level.
     */
    public <K> MaterialResolutionResult resolve(Collection<K> requiredSlots,
        Map<K, ? extends Collection<MaterialCandidate>> candidatesBySlot,
        ExactBlockStateProbe probe) {
        return resolveInternal(requiredSlots, candidatesBySlot, probe, false);
    }

    /**
     * Slot mode reports slot-level failure codes even for limit breaches.
     */
    public MaterialResolutionResult resolveSlots(Collection<MaterialSlot> requiredSlots,
        Map<MaterialSlot, ? extends Collection<MaterialCandidate>> candidatesBySlot,
        ExactBlockStateProbe probe) {
        return resolveInternal(requiredSlots, candidatesBySlot, probe, true);
    }

    private <K> MaterialResolutionResult resolveInternal(Collection<K> requiredSlots,
        Map<K, ? extends Collection<MaterialCandidate>> candidatesBySlot,
        ExactBlockStateProbe probe,
        boolean slotMode) {
        Objects.requireNonNull(requiredSlots, "requiredSlots");
        Objects.requireNonNull(candidatesBySlot, "candidatesBySlot");
        Objects.requireNonNull(probe, "probe");
        // The size is read once and used as a contract: iteration must yield exactly this many
        // keys, or the input is treated as unstable and throws.
        int declaredSlotLimit = requiredSlots.size();
        // Over-limit input is rejected before any iteration. Outside slot mode the code is
        // ROLE_LIMIT_EXCEEDED even when the keys are slots.
        if (declaredSlotLimit < 0 || declaredSlotLimit > limits.maxRequiredSlots()) {
            return rejected(slotMode
                ? MaterialResolutionFailure.SLOT_LIMIT_EXCEEDED
                : MaterialResolutionFailure.ROLE_LIMIT_EXCEEDED,
                null,
                new MutableReceipt(Math.max(declaredSlotLimit, 0)));
        }
        // Slots are ordered by role, then variant, so resolution order and the first failing slot
        // do not depend on caller order; the map recovers the caller's key for candidate lookup.
        TreeSet<MaterialSlot> orderedRequiredSlots = new TreeSet<>();
        TreeMap<MaterialSlot, K> originalCandidateKeys = new TreeMap<>();
        int consumedRequiredSlots = 0;
        // Null until the first key is seen; after that it fixes whether every later key must be a
        // role.
        Boolean typedByRole = null;
        // Bound the caller input by the slot limit before any per-slot work.
        for (K requiredSlot : requiredSlots) {
            if (consumedRequiredSlots >= declaredSlotLimit) {
                throw new IllegalArgumentException("UNSTABLE_REQUIRED_MATERIAL_SLOT_INPUT");
            }
            if (orderedRequiredSlots.size() >= limits.maxRequiredSlots()) {
                // The receipt counts the key that overflowed, so with a maximum of 4 it reports 5
                // required.
                return rejected(Boolean.TRUE.equals(typedByRole) && !slotMode
                    ? MaterialResolutionFailure.ROLE_LIMIT_EXCEEDED
                    : MaterialResolutionFailure.SLOT_LIMIT_EXCEEDED,
                    null, new MutableReceipt(Math.addExact(orderedRequiredSlots.size(), 1)));
            }
            consumedRequiredSlots++;
            boolean isRole = requiredSlot instanceof MaterialRole;
            // A null key fails this check, so null is reported as an invalid slot, not a
            // duplicate.
            if (!isRole && !(requiredSlot instanceof MaterialSlot)) {
                throw new IllegalArgumentException("INVALID_REQUIRED_MATERIAL_SLOT");
            }
            if (typedByRole != null && typedByRole != isRole) {
                throw new IllegalArgumentException("MIXED_REQUIRED_MATERIAL_KEY_TYPES");
            }
            typedByRole = isRole;
            // A role maps to its full-block slot, so two equal roles collide as duplicates.
            MaterialSlot slot = isRole
                ? MaterialSlot.fullBlock((MaterialRole) requiredSlot)
                : (MaterialSlot) requiredSlot;
            if (!orderedRequiredSlots.add(slot)) {
                throw new IllegalArgumentException("NULL_OR_DUPLICATE_REQUIRED_MATERIAL_SLOT");
            }
            originalCandidateKeys.put(slot, requiredSlot);
        }
        if (consumedRequiredSlots != declaredSlotLimit) {
            throw new IllegalArgumentException("UNSTABLE_REQUIRED_MATERIAL_SLOT_INPUT");
        }
        MutableReceipt receipt = new MutableReceipt(orderedRequiredSlots.size());
        // An empty key set is a rejected result, not an exception.
        if (orderedRequiredSlots.isEmpty()) {
            return rejected(MaterialResolutionFailure.NO_REQUIRED_ROLES, null, receipt);
        }
        boolean roleLevelSemantics = Boolean.TRUE.equals(typedByRole) && !slotMode;
        List<ResolvedMaterial> materials = new ArrayList<>(orderedRequiredSlots.size());
        for (MaterialSlot slot : orderedRequiredSlots) {
            K originalKey = originalCandidateKeys.get(slot);
            // A slot with no map entry gets no candidates and ends as unresolved; an entry mapped
            // to null throws.
            Collection<MaterialCandidate> candidateInput = candidatesBySlot.containsKey(originalKey)
                ? candidatesBySlot.get(originalKey)
                : List.of();
            Objects.requireNonNull(candidateInput, "material candidates");
            int declaredCandidateLimit = candidateInput.size();
            if (declaredCandidateLimit < 0
                || declaredCandidateLimit > limits.maxCandidatesPerRole()) {
                return rejected(MaterialResolutionFailure.CANDIDATE_LIMIT_EXCEEDED, null, receipt);
            }
            ArrayList<MaterialCandidate> candidateList = new ArrayList<>(declaredCandidateLimit);
            // Bound the unsorted and duplicate-bearing caller input before sorting.
            for (MaterialCandidate candidate : candidateInput) {
                if (candidateList.size() >= declaredCandidateLimit) {
                    throw new IllegalArgumentException("UNSTABLE_MATERIAL_CANDIDATE_INPUT");
                }
                if (candidateList.size() >= limits.maxCandidatesPerRole()) {
                    return rejected(MaterialResolutionFailure.CANDIDATE_LIMIT_EXCEEDED, null, receipt);
                }
                candidateList.add(Objects.requireNonNull(candidate, "material candidate"));
            }
            if (candidateList.size() != declaredCandidateLimit) {
                throw new IllegalArgumentException("UNSTABLE_MATERIAL_CANDIDATE_INPUT");
            }
            // Natural ordering fixes probe order, so the earliest passing candidate in that order
            // wins; sorting fails if candidates are not mutually comparable.
            candidateList.sort(null);
            List<MaterialCandidate> candidates = List.copyOf(candidateList);
            // Duplicates are detected through equals and hashCode after copying.
            if (new HashSet<>(candidates).size() != candidates.size()) {
                throw new IllegalArgumentException("DUPLICATE_MATERIAL_CANDIDATE");
            }
            ResolvedMaterial selected = null;
            for (MaterialCandidate candidate : candidates) {
                // Only candidates reached before a match are checked; those after the selected one
                // are not inspected.
                if (!candidate.materialSlot().equals(slot)) {
                    throw new IllegalArgumentException("CANDIDATE_SLOT_MISMATCH");
                }
                // The probe budget is shared across all slots: with a budget of 3, if the first
                // slot uses 2 probes, the next slot gets one probe before rejection.
                if (receipt.exactProbes >= limits.maxExactProbes()) {
                    return rejected(MaterialResolutionFailure.PROBE_BUDGET_EXCEEDED, null, receipt);
                }
                receipt.exactProbes++;
                // The shape check runs only for a registered state, and the pair counts as a
                // single probe.
                if (probe.isRegisteredState(candidate.blockId(), candidate.properties())
                    && probe.hasExactShape(slot, candidate.blockId(), candidate.properties())) {
                    // All three verification flags are set, as the snapshot constructor requires.
                    selected = new ResolvedMaterial(slot, candidate.blockId(),
                        candidate.properties(), true, true, true);
                    receipt.resolvedRoles++;
                    break;
                }
                receipt.rejectedCandidates++;
            }
            // Resolution stops at the first slot with no passing candidate, so later slots are
            // never probed.
            if (selected == null) {
                return rejected(roleLevelSemantics
                    ? MaterialResolutionFailure.UNRESOLVED_ROLE
                    : MaterialResolutionFailure.UNRESOLVED_SLOT,
                    slot, receipt);
            }
            materials.add(selected);
        }
        MaterialPaletteSnapshot snapshot = new MaterialPaletteSnapshot(materials);
        return new MaterialResolutionResult(Optional.of(snapshot),
            MaterialResolutionFailure.NONE, null, receipt.freeze());
    }

    private static MaterialResolutionResult rejected(MaterialResolutionFailure failure,
        MaterialSlot unresolvedSlot, MutableReceipt receipt) {
        return new MaterialResolutionResult(Optional.empty(), failure, unresolvedSlot,
            receipt.freeze());
    }

    /**
     * Counters that accumulate during one resolution and are frozen into an immutable receipt on
     * every exit path; requiredRoles also counts slots.
     */
    private static final class MutableReceipt {
        private final int requiredRoles;
        private int exactProbes;
        private int rejectedCandidates;
        private int resolvedRoles;

        private MutableReceipt(int requiredRoles) {
            this.requiredRoles = requiredRoles;
        }

        private MaterialResolutionReceipt freeze() {
            return new MaterialResolutionReceipt(requiredRoles, exactProbes,
                rejectedCandidates, resolvedRoles, 0);
        }
    }
}
