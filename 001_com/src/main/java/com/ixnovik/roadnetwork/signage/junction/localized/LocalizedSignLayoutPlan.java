/*
 * Holds one validated, immutable set of localized sign layouts, plus the hashes of the inputs it
 * came from and a root hash over all of it. Code can only build one through issue, which needs an
 * IssueProof, and the sealed proof type admits only the compiler's proof. The constructor sorts
 * the layouts and indexes them by site id. It then recomputes the totals of targets, panels, lines
 * and bilingual code points, and rejects the plan unless each total equals the caller's receipt
 * and fits the limits. Every authorization query returns false whatever the plan holds.
 */
package com.ixnovik.roadnetwork.signage.junction.localized;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

public final class LocalizedSignLayoutPlan {
    private final String presentationRootSha256;
    private final String physicalSignPolicyRootSha256;
    private final String limitsRootSha256;
    /**
     * Sorted by LocalizedSignLayout's natural order, so this list and the digest do not depend on
     * the order of the collection that was passed in.
     */
    private final List<LocalizedSignLayout> layouts;
    private final NavigableMap<String, LocalizedSignLayout> bySiteId;
    private final int targetCount;
    private final int panelCount;
    private final int lineCount;
    private final int bilingualCodePoints;
    private final long workUnits;
    /**
     * Digest over the three input roots, the layout count, the four totals, the work units and
     * each layout's root in sorted order, so a change to any of them changes this value.
     */
    private final String rootSha256;

    private LocalizedSignLayoutPlan(
            IssueProof proof,
            String presentationRootSha256,
            String physicalSignPolicyRootSha256,
            LocalizedSignLayoutLimits limits,
            int targetCount,
            int panelCount,
            int lineCount,
            int bilingualCodePoints,
            long workUnits,
            Collection<LocalizedSignLayout> layouts
    ) {
        Objects.requireNonNull(proof, "proof");
        this.presentationRootSha256 = requireRoot(presentationRootSha256, "presentation");
        this.physicalSignPolicyRootSha256 =
                requireRoot(physicalSignPolicyRootSha256, "physical-sign policy");
        Objects.requireNonNull(limits, "limits");
        this.limitsRootSha256 = limits.rootSha256();
        // Sorting needs the layouts to be comparable. toList yields an unmodifiable list, so the
        // layouts accessor can hand it out directly.
        this.layouts = Objects.requireNonNull(layouts, "layouts")
                .stream()
                .sorted()
                .toList();
        // An empty plan is refused, and so is one with more layouts than maxSigns. For example,
        // with maxSigns 64, a 65th layout throws.
        if (this.layouts.isEmpty() || this.layouts.size() > limits.maxSigns()) {
            throw new IllegalArgumentException("LOCALIZED_SIGN_LAYOUT_SIGN_LIMIT");
        }

        TreeMap<String, LocalizedSignLayout> sites = new TreeMap<>();
        int aggregateTargets = 0;
        int aggregatePanels = 0;
        int aggregateLines = 0;
        int aggregateBilingual = 0;
        for (LocalizedSignLayout layout : this.layouts) {
            // Two layouts with the same site id are refused even if their contents differ, so each
            // site maps to exactly one layout.
            if (sites.putIfAbsent(layout.siteId(), layout) != null) {
                throw new IllegalArgumentException("DUPLICATE_LOCALIZED_SIGN_LAYOUT_SITE");
            }
            // addExact throws ArithmeticException on int overflow, so a huge total cannot wrap
            // round to a small value that passes the limit checks below.
            aggregateTargets = Math.addExact(aggregateTargets, layout.targets().size());
            aggregatePanels = Math.addExact(aggregatePanels, layout.panelCount());
            aggregateLines = Math.addExact(aggregateLines, layout.lineCount());
            aggregateBilingual = Math.addExact(
                    aggregateBilingual,
                    layout.bilingualCodePoints()
            );
        }
        // Each caller-supplied count must equal the recomputed total exactly. For example, layouts
        // with 3 and 4 targets require targetCount 7. workUnits is not recomputed, only bounded to
        // 1..maxWorkUnits.
        if (aggregateTargets != targetCount
                || aggregateTargets > limits.maxTargets()
                || aggregatePanels != panelCount
                || aggregatePanels > limits.maxPanels()
                || aggregateLines != lineCount
                || aggregateLines > limits.maxLines()
                || aggregateBilingual != bilingualCodePoints
                || aggregateBilingual > limits.maxBilingualCodePoints()
                || workUnits <= 0L
                || workUnits > limits.maxWorkUnits()) {
            throw new IllegalArgumentException("INVALID_LOCALIZED_SIGN_LAYOUT_RECEIPT");
        }
        this.targetCount = aggregateTargets;
        this.panelCount = aggregatePanels;
        this.lineCount = aggregateLines;
        this.bilingualCodePoints = aggregateBilingual;
        this.workUnits = workUnits;
        bySiteId = Collections.unmodifiableNavigableMap(sites);
        // The parameter counts fed in here equal the aggregates, because the check above has
        // already thrown if they differ.
        CanonicalSha256 digest = new CanonicalSha256(
                "dtc-road-network:localized-sign-layout-plan:v1")
                .put(presentationRootSha256)
                .put(physicalSignPolicyRootSha256)
                .put(limitsRootSha256)
                .put(this.layouts.size())
                .put(targetCount)
                .put(panelCount)
                .put(lineCount)
                .put(bilingualCodePoints)
                .put(workUnits);
        // Layout roots go in sorted order, so two plans with the same layouts hash the same.
        for (LocalizedSignLayout layout : this.layouts) {
            digest.put(layout.rootSha256());
        }
        rootSha256 = digest.finish();
    }

    static LocalizedSignLayoutPlan issue(
            IssueProof proof,
            String presentationRootSha256,
            String physicalSignPolicyRootSha256,
            LocalizedSignLayoutLimits limits,
            int targetCount,
            int panelCount,
            int lineCount,
            int bilingualCodePoints,
            long workUnits,
            Collection<LocalizedSignLayout> layouts
    ) {
        return new LocalizedSignLayoutPlan(
                proof,
                presentationRootSha256,
                physicalSignPolicyRootSha256,
                limits,
                targetCount,
                panelCount,
                lineCount,
                bilingualCodePoints,
                workUnits,
                layouts
        );
    }

    public String presentationRootSha256() {
        return presentationRootSha256;
    }

    public String physicalSignPolicyRootSha256() {
        return physicalSignPolicyRootSha256;
    }

    public String limitsRootSha256() {
        return limitsRootSha256;
    }

    public List<LocalizedSignLayout> layouts() {
        return layouts;
    }

    /**
     * A null siteId throws NullPointerException. An id with no layout gives an empty Optional.
     */
    public Optional<LocalizedSignLayout> layout(String siteId) {
        return Optional.ofNullable(
                bySiteId.get(Objects.requireNonNull(siteId, "siteId"))
        );
    }

    public int targetCount() {
        return targetCount;
    }

    public int panelCount() {
        return panelCount;
    }

    public int lineCount() {
        return lineCount;
    }

    public int bilingualCodePoints() {
        return bilingualCodePoints;
    }

    public long workUnits() {
        return workUnits;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * This and the four flags below are constant false, so no plan carries any of these
     * permissions.
     */
    public boolean persistenceAuthorized() {
        return false;
    }

    public boolean physicalPlacementAuthorized() {
        return false;
    }

    public boolean materializationAuthorized() {
        return false;
    }

    public boolean worldAccessAuthorized() {
        return false;
    }

    public boolean chunkLoadingAuthorized() {
        return false;
    }

    /**
     * Accepts only strings that CanonicalSha256.isSha256 accepts. The message names which root
     * failed.
     */
    private static String requireRoot(String root, String name) {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException("invalid localized sign " + name + " root");
        }
        return root;
    }

    /**
     * Sealed to LayoutIssueProof, so only code able to obtain that proof can call issue.
     */
    sealed interface IssueProof
            permits LocalizedSignLayoutCompiler.LayoutIssueProof {
    }
}
