/*
 * Turns a captured foreign structure start into an exact connection profile by finding its
 * reusable template and placing the template's relative entry into the observed bounding box.
 * resolve runs a fixed chain of checks: capture state, capture bindings, facts binding, template
 * identity, lookup, selector, translation and finalization. Each stage first spends one work unit
 * against the limit. The first failing check returns Rejected with a failure code, a detail string
 * and a receipt frozen from MutableReceipt at that point. Passing every stage returns Accepted
 * holding a profile issued with the private proof.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.profile.BlockBox;
import com.ixnovik.roadnetwork.profile.EntryPoint;
import com.ixnovik.roadnetwork.profile.Footprint;
import com.ixnovik.roadnetwork.profile.ResourceId;
import com.ixnovik.roadnetwork.profile.StructureConnectionProfile;

import java.util.Objects;
import java.util.Optional;

public final class ReusableStructureProfileResolver {
    public ReusableProfileResolutionResult resolve(
            CapturedForeignStructureStart captured,
            ReusableStructureTemplateRegistry registry,
            SubmittedStructureInstanceFacts instanceFacts,
            ReusableProfileResolutionLimits limits) {
        Objects.requireNonNull(captured, "capture");
        Objects.requireNonNull(registry, "registry");
        Objects.requireNonNull(instanceFacts, "instanceFacts");
        Objects.requireNonNull(limits, "limits");
        // Accumulates work units, the lookup count and the template root as stages pass, so a
        // rejection's receipt records how far resolution got.
        MutableReceipt receipt = new MutableReceipt(
                captured, registry, instanceFacts, limits);
        ForeignStructureStartObservation observation = captured.observation();
        // There are eight charges on the success path, so a limit below eight always ends in
        // WORK_BUDGET_EXCEEDED. With a limit of 3, the first three charges succeed and the fourth,
        // before the template identity stage, fails with workUnits 3 in the receipt.
        if (!receipt.charge()) {
            return reject(ReusableProfileResolutionFailure.WORK_BUDGET_EXCEEDED,
                    "capture state", receipt);
        }
        if (observation.state() != ForeignStructureStartObservation.State.VALID) {
            return reject(ReusableProfileResolutionFailure.INVALID_CAPTURE_STATE,
                    observation.state().name(), receipt);
        }
        if (!receipt.charge()) {
            return reject(ReusableProfileResolutionFailure.WORK_BUDGET_EXCEEDED,
                    "capture boundary bindings", receipt);
        }
        // The capture must carry a world scope and an enumeration key, and both its start chunk
        // and its key must agree with what the observation reports.
        if (captured.worldScope().isEmpty()) {
            return reject(ReusableProfileResolutionFailure.WORLD_SCOPE_MISSING,
                    "captured start has no world-scope binding", receipt);
        }
        if (captured.enumerationStructureId().isEmpty()) {
            return reject(ReusableProfileResolutionFailure.ENUMERATION_BINDING_MISSING,
                    "captured start was not map-key enumerated", receipt);
        }
        if (!captured.expectedStartChunk().equals(observation.startChunk())) {
            return reject(ReusableProfileResolutionFailure.START_CHUNK_MISMATCH,
                    "observed start chunk differs from callback chunk", receipt);
        }
        if (!captured.enumerationStructureId().equals(observation.registeredStructureId())) {
            return reject(ReusableProfileResolutionFailure.ENUMERATION_ID_MISMATCH,
                    "enumeration key differs from observed structure id", receipt);
        }
        if (!receipt.charge()) {
            return reject(ReusableProfileResolutionFailure.WORK_BUDGET_EXCEEDED,
                    "instance facts binding", receipt);
        }
        // Facts submitted for a different capture are refused before any template work is done.
        if (!instanceFacts.captureRootSha256().equals(captured.rootSha256())) {
            return reject(ReusableProfileResolutionFailure.INSTANCE_FACTS_BINDING_MISMATCH,
                    "submitted facts bind another captured start", receipt);
        }
        if (!receipt.charge()) {
            return reject(ReusableProfileResolutionFailure.WORK_BUDGET_EXCEEDED,
                    "template identity", receipt);
        }
        ReusableStructureTemplateIdentity identity;
        // Any exception while deriving the identity or parsing the enumeration key becomes
        // INVALID_RUNTIME_IDENTITY; this orElseThrow cannot fail, because an empty key was
        // rejected above.
        try {
            identity = ReusableStructureTemplateIdentity.from(captured);
            ResourceId.of(captured.enumerationStructureId().orElseThrow());
        } catch (RuntimeException exception) {
            return reject(ReusableProfileResolutionFailure.INVALID_RUNTIME_IDENTITY,
                    "captured identifiers or geometry are invalid", receipt);
        }
        if (!receipt.charge()) {
            return reject(ReusableProfileResolutionFailure.WORK_BUDGET_EXCEEDED,
                    "template lookup", receipt);
        }
        // Set before the lookup, so every later rejection reports one lookup, within the receipt's
        // 0..1 bound.
        receipt.templateLookups = 1;
        Optional<ReusableStructureConnectionTemplate> lookedUp = registry.lookup(identity);
        if (lookedUp.isEmpty()) {
            return reject(ReusableProfileResolutionFailure.UNKNOWN_TEMPLATE,
                    identity.rootSha256(), receipt);
        }
        ReusableStructureConnectionTemplate template = lookedUp.orElseThrow();
        // Recorded at this point, so a selector-mismatch receipt still names the returned template
        // while its profile root stays empty.
        receipt.templateRoot = Optional.of(template.rootSha256());
        if (!receipt.charge()) {
            return reject(ReusableProfileResolutionFailure.WORK_BUDGET_EXCEEDED,
                    "template selector verification", receipt);
        }
        // The returned template's identity must equal the one derived from the capture, not merely
        // be found under it.
        if (!template.identity().equals(identity)) {
            return reject(ReusableProfileResolutionFailure.TEMPLATE_SELECTOR_MISMATCH,
                    "registry returned a non-exact selector", receipt);
        }
        if (!receipt.charge()) {
            return reject(ReusableProfileResolutionFailure.WORK_BUDGET_EXCEEDED,
                    "exact profile translation", receipt);
        }
        StructureConnectionProfile profile;
        // A missing bounding box or placement transform, or an entry that fails to translate,
        // throws inside this try and becomes INVALID_RESOLVED_PROFILE.
        try {
            BlockBox box = observation.boundingBox().orElseThrow();
            StructurePlacementTransform transform = captured.placementTransform().orElseThrow();
            EntryPoint entry = template.entry().translateTo(box, identity.footprint(), transform);
            // Identity, entry, road class, role and vehicle come from the template; the box and
            // footprint come from the observation; cluster and terrain come from the submitted
            // facts. The footprint is rebuilt from the box so that it meets the equality check in
            // the resolved profile's constructor.
            profile = new StructureConnectionProfile(
                    1,
                    identity.structureId(),
                    identity.dimension(),
                    box,
                    entry,
                    template.explicitRoadClass(),
                    template.role(),
                    new Footprint(box.width(), box.height(), box.depth()),
                    instanceFacts.cluster(),
                    template.vehicle(),
                    instanceFacts.terrain());
        } catch (RuntimeException exception) {
            return reject(ReusableProfileResolutionFailure.INVALID_RESOLVED_PROFILE,
                    "translated entry or clearance is invalid", receipt);
        }
        if (!receipt.charge()) {
            return reject(ReusableProfileResolutionFailure.WORK_BUDGET_EXCEEDED,
                    "resolution finalization", receipt);
        }
        // Outcome NONE with both template and profile roots present satisfies the receipt's
        // outcome rule and the resolved profile's cross-checks.
        ReusableProfileResolutionReceipt finished = receipt.freeze(
                ReusableProfileResolutionFailure.NONE, Optional.of(profile.digest()));
        ResolvedReusableStructureProfile result = ResolvedReusableStructureProfile.issue(
                ISSUE_PROOF, profile, template, captured, instanceFacts,
                registry.rootSha256(), finished);
        return new ReusableProfileResolutionResult.Accepted(result);
    }

    /**
     * Failures always freeze with no profile root, while keeping whatever template root was
     * recorded so far.
     */
    private static ReusableProfileResolutionResult.Rejected reject(
            ReusableProfileResolutionFailure failure,
            String detail,
            MutableReceipt receipt) {
        return new ReusableProfileResolutionResult.Rejected(
                failure, detail, receipt.freeze(failure, Optional.empty()));
    }

    /**
     * The only proof instance; because it is private, issue can only be used successfully from
     * this class.
     */
    private static final ResolutionIssueProof ISSUE_PROOF = new ResolutionIssueProof();

    static final class ResolutionIssueProof
            implements ResolvedReusableStructureProfile.IssueProof {
        private ResolutionIssueProof() {}
    }

    private static final class MutableReceipt {
        private final CapturedForeignStructureStart capture;
        private final ReusableStructureTemplateRegistry registry;
        private final SubmittedStructureInstanceFacts instanceFacts;
        private final ReusableProfileResolutionLimits limits;
        private int workUnits;
        private int templateLookups;
        private Optional<String> templateRoot = Optional.empty();

        private MutableReceipt(
                CapturedForeignStructureStart capture,
                ReusableStructureTemplateRegistry registry,
                SubmittedStructureInstanceFacts instanceFacts,
                ReusableProfileResolutionLimits limits) {
            this.capture = capture;
            this.registry = registry;
            this.instanceFacts = instanceFacts;
            this.limits = limits;
        }

        /**
         * Refuses without incrementing once the limit is reached, so a budget rejection's receipt
         * shows exactly the limit; a limit of zero fails on the first charge.
         */
        private boolean charge() {
            if (workUnits >= limits.maxWorkUnits()) {
                return false;
            }
            workUnits++;
            return true;
        }

        /**
         * Snapshots the current counters and template root into an immutable receipt, and create
         * computes its root.
         */
        private ReusableProfileResolutionReceipt freeze(
                ReusableProfileResolutionFailure outcome,
                Optional<String> resolvedProfileRootSha256) {
            return ReusableProfileResolutionReceipt.create(
                    outcome, workUnits, templateLookups,
                    capture.rootSha256(), capture.observation().observationRootSha256(),
                    instanceFacts.rootSha256(), registry.rootSha256(),
                    templateRoot, resolvedProfileRootSha256, limits.rootSha256());
        }
    }
}
