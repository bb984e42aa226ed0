/*
 * Wraps a decision delegate and binds itself, through a StructureClearanceCertificate, to a
 * structure-policy root and a validation mode. The physical factory certifies a physical resolver
 * against a prepared probe, and nonMaterializing certifies any source while downgrading
 * MATERIALIZE decisions to reserved. capitalFirst combines a capital resolver with an already
 * certified natural source once the capital receipt and the natural certificate both match the
 * natural root. The static requireExactCertificate helpers let other code confirm that a source
 * carries a certificate for a given root.
 */
package com.ixnovik.cities.natural.runtime;

import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.planning.CapitalStructureClearanceReceipt;
import com.ixnovik.cities.city.runtime.CapitalCityDecisionResolver;
import com.ixnovik.cities.city.runtime.CapitalFirstDecisionSource;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe;

import java.util.Objects;

public final class StructureClearanceCertifiedDecisionSource
        implements NaturalCityChunkDecisionSource {
    private final NaturalCityChunkDecisionSource delegate;
    private final boolean suppressMaterialization;
    private final StructureClearanceCertificate certificate;

    private StructureClearanceCertifiedDecisionSource(
            NaturalCityChunkDecisionSource delegate,
            boolean suppressMaterialization,
            String structurePolicyRootSha256,
            String validationMode) {
        this.delegate = Objects.requireNonNull(delegate, "certified decision delegate");
        this.suppressMaterialization = suppressMaterialization;
        // The certificate is issued with this instance, so its identity check in requireExact
        // matches only this wrapper, not the delegate.
        this.certificate = StructureClearanceCertificate.issue(
                this, structurePolicyRootSha256, validationMode);
    }

    public static StructureClearanceCertifiedDecisionSource physical(
            PhysicalNaturalCityDecisionResolver decisions,
            PotentialStructureConflictProbe structureProbe) {
        PhysicalNaturalCityDecisionResolver resolver = Objects.requireNonNull(
                decisions, "physical natural-city decisions");
        PotentialStructureConflictProbe probe = Objects.requireNonNull(
                structureProbe, "prepared potential-structure probe");
        // A probe marked capital-planning-only is refused here, so it cannot produce a
        // materializing natural source.
        if (probe.isCapitalPlanningOnly()) {
            throw new IllegalArgumentException(
                    "A provisional capital planning view cannot certify natural materialization");
        }
        // The resolver checks this probe before any certificate is issued, and the probe's root
        // then becomes the certified root.
        resolver.requireExactStructurePrevalidationProbe(probe);
        return new StructureClearanceCertifiedDecisionSource(
                resolver, false, probe.structurePolicyRootSha256(),
                "PHYSICAL_LAYOUT_PREPUBLICATION");
    }

    public static StructureClearanceCertifiedDecisionSource nonMaterializing(
            NaturalCityChunkDecisionSource decisions,
            PotentialStructureConflictProbe structureProbe) {
        NaturalCityChunkDecisionSource delegate = Objects.requireNonNull(
                decisions, "decision source");
        PotentialStructureConflictProbe probe = Objects.requireNonNull(
                structureProbe, "prepared potential-structure probe");
        // The delegate gets no probe check here, so the root format is checked up front;
        // materialization is then suppressed.
        requireRoot(probe.structurePolicyRootSha256());
        return new StructureClearanceCertifiedDecisionSource(
                delegate, true, probe.structurePolicyRootSha256(),
                "LEGACY_FAIL_CLOSED_NON_MATERIALIZING");
    }

    public static StructureClearanceCertifiedDecisionSource capitalFirst(
            CapitalSettlementLayout capitalLayout,
            CapitalStructureClearanceReceipt capitalClearance,
            StructureClearanceCertifiedDecisionSource naturalDecisions) {
        CapitalSettlementLayout layout = Objects.requireNonNull(
                capitalLayout, "capital settlement layout");
        StructureClearanceCertifiedDecisionSource natural = Objects.requireNonNull(
                naturalDecisions, "certified natural-city decisions");
        // Both halves are tied to the natural certificate's root: the capital receipt must match
        // the layout under that root, and the natural certificate must still bind the natural
        // source to it.
        String root = natural.certificate.structurePolicyRootSha256();
        Objects.requireNonNull(
                        capitalClearance, "capital structure-clearance receipt")
                .requireExact(layout, root);
        natural.certificate.requireExact(natural, root);
        // The result materializes, with false meaning no suppression, and wraps a capital resolver
        // built from the layout and the receipt's gateway chunks together with the natural source.
        return new StructureClearanceCertifiedDecisionSource(
                new CapitalFirstDecisionSource(
                        new CapitalCityDecisionResolver(layout, capitalClearance.safeGatewayChunks()),
                        natural),
                false,
                root,
                "CAPITAL_FIRST_AND_NATURAL_PREVALIDATED");
    }

    @Override
    public NaturalCityChunkDecision decisionFor(int chunkX, int chunkZ) {
        // A null decision from the delegate throws. When suppressing, only MATERIALIZE is
        // replaced: a nonMaterializing source whose delegate returns MATERIALIZE for chunk (3, -2)
        // yields reserved, while other actions pass through unchanged.
        NaturalCityChunkDecision original = Objects.requireNonNull(
                delegate.decisionFor(chunkX, chunkZ), "certified natural-city decision");
        return suppressMaterialization
                && original.action() == NaturalCityChunkDecision.Action.MATERIALIZE
                        ? NaturalCityChunkDecision.reserved()
                        : original;
    }

    public String structurePolicyRootSha256() {
        return certificate.structurePolicyRootSha256();
    }

    StructureClearanceCertificate certificate() {
        return certificate;
    }

    /**
     * Sources that are not certified wrappers are rejected; otherwise the certificate is returned
     * only after its identity and root match.
     */
    static StructureClearanceCertificate requireExactCertificate(
            NaturalCityChunkDecisionSource source,
            String expectedRoot) {
        if (!(Objects.requireNonNull(source, "natural-city decisions")
                instanceof StructureClearanceCertifiedDecisionSource certified)) {
            throw new IllegalArgumentException(
                    "Natural-city decision source has no structure-clearance certificate");
        }
        certified.certificate.requireExact(certified, expectedRoot);
        return certified.certificate;
    }

    /**
     * Checks a separately held certificate against the given source, so it fails unless that
     * certificate was issued for this exact source instance and root.
     */
    static void requireExactCertificate(
            NaturalCityChunkDecisionSource source,
            StructureClearanceCertificate certificate,
            String expectedRoot) {
        Objects.requireNonNull(certificate, "structure-clearance certificate")
                .requireExact(source, expectedRoot);
    }

    private static String requireRoot(String root) {
        // A null root throws NullPointerException; otherwise only 64 lowercase hex characters
        // pass.
        Objects.requireNonNull(root, "structure-policy root");
        if (!root.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(
                    "Structure-policy root is not lowercase SHA-256 hex");
        }
        return root;
    }
}
