/*
 * Compiles a fully localized sign plan into a layout plan. It checks the sign and target counts
 * against the limits up front. For each logical sign, it looks up the road designation by site id
 * and each target's destination name by node id, then builds the target presentations and a
 * LocalizedSignLayout. Running totals of targets, panels, lines and bilingual code points are
 * checked against the limits as each sign is added. Finally it computes a work estimate and passes
 * everything to LocalizedSignLayoutPlan.issue. Any failure throws IllegalArgumentException, so no
 * partial plan is produced.
 */
package com.ixnovik.roadnetwork.signage.junction.localized;

import com.ixnovik.roadnetwork.routing.localized.LocalizedRoadDesignation;
import com.ixnovik.roadnetwork.signage.junction.JunctionSignTarget;
import com.ixnovik.roadnetwork.signage.junction.TopologyBoundPlannedSign;
import com.ixnovik.roadnetwork.signage.junction.TopologyBoundSignPlan;
import com.ixnovik.roadnetwork.signage.placement.PhysicalSignPlacementPolicy;

import java.util.ArrayList;
import java.util.Objects;

public final class LocalizedSignLayoutCompiler {
    /**
     * LayoutIssueProof has a private constructor, so only this class can create the proof object
     * it passes to issue.
     */
    private static final LayoutIssueProof LAYOUT_ISSUE_PROOF = new LayoutIssueProof();
    static final class LayoutIssueProof implements LocalizedSignLayoutPlan.IssueProof {
        private LayoutIssueProof() {}
    }
    public LocalizedSignLayoutPlan compile(FullyLocalizedTopologyBoundSignPlan presentation,
            PhysicalSignPlacementPolicy physicalPolicy) {
        // Uses LocalizedSignLayoutLimits.defaults().
        return compile(presentation, physicalPolicy, LocalizedSignLayoutLimits.defaults());
    }

    public LocalizedSignLayoutPlan compile(FullyLocalizedTopologyBoundSignPlan presentation,
            PhysicalSignPlacementPolicy physicalPolicy, LocalizedSignLayoutLimits limits) {
        Objects.requireNonNull(presentation, "presentation"); Objects.requireNonNull(physicalPolicy, "policy");
        Objects.requireNonNull(limits, "limits"); TopologyBoundSignPlan logical = presentation.logicalPlan();
        // Both empty plans and plans with more signs than allowed fail before any layout is built.
        if (logical.signs().isEmpty() || logical.signs().size() > limits.maxSigns())
            throw new IllegalArgumentException("LOCALIZED_SIGN_LAYOUT_SIGN_LIMIT");
        // This is an early check on the plan's own count; the loop below checks the sum again per
        // layout.
        if (logical.targetCount() > limits.maxTargets())
            throw new IllegalArgumentException("LOCALIZED_SIGN_LAYOUT_TARGET_LIMIT");
        ArrayList<LocalizedSignLayout> signs = new ArrayList<>(logical.signs().size());
        int targets = 0; int panels = 0; int lines = 0; int codePoints = 0;
        for (TopologyBoundPlannedSign sign : logical.signs()) {
            // A sign whose site has no road designation aborts the whole compile.
            LocalizedRoadDesignation road = presentation.roadDesignation(sign.siteId())
                    .orElseThrow(() -> new IllegalArgumentException("LOCALIZED_SIGN_LAYOUT_ROAD_MISSING"));
            ArrayList<LocalizedJunctionSignTargetPresentation> localizedTargets = new ArrayList<>(sign.targets().size());
            for (JunctionSignTarget target : sign.targets()) {
                LocalizedDestinationName name = presentation.destinationPresentation().names()
                        .destination(target.destinationNodeId())
                        .orElseThrow(() -> new IllegalArgumentException("LOCALIZED_SIGN_LAYOUT_DESTINATION_MISSING"));
                // The presentation constructor rejects a name whose node, city or biome does not
                // match the target.
                localizedTargets.add(new LocalizedJunctionSignTargetPresentation(target, name));
            }
            LocalizedSignLayout layout = new LocalizedSignLayout(sign, road, localizedTargets, physicalPolicy);
            // Each total is checked as it grows, so the first sign that pushes a total over its
            // limit throws.
            targets = add(targets, layout.targets().size(), limits.maxTargets(),
                    "LOCALIZED_SIGN_LAYOUT_TARGET_LIMIT");
            panels = add(panels, layout.panelCount(), limits.maxPanels(), "LOCALIZED_SIGN_LAYOUT_PANEL_LIMIT");
            lines = add(lines, layout.lineCount(), limits.maxLines(), "LOCALIZED_SIGN_LAYOUT_LINE_LIMIT");
            codePoints = add(codePoints, layout.bilingualCodePoints(), limits.maxBilingualCodePoints(),
                    "LOCALIZED_SIGN_LAYOUT_CODE_POINT_LIMIT");
            signs.add(layout);
        }
        // Work units: one per sign and per target, two per line.
        long work;
        // The sum is done in long arithmetic. For example, 3 signs, 9 targets and 40 lines give 3
        // + 9 + 80 = 92 units.
        try { work = Math.addExact(Math.addExact((long) signs.size(), targets), Math.multiplyExact((long) lines, 2L)); }
        catch (ArithmeticException exception) {
            throw new IllegalArgumentException("LOCALIZED_SIGN_LAYOUT_COUNTER_OVERFLOW", exception);
        }
        if (work > limits.maxWorkUnits()) throw new IllegalArgumentException("LOCALIZED_SIGN_LAYOUT_WORK_LIMIT");
        return LocalizedSignLayoutPlan.issue(LAYOUT_ISSUE_PROOF, presentation.rootSha256(),
                physicalPolicy.rootSha256(), limits, targets, panels, lines, codePoints, work, signs);
    }
    /**
     * Comparing value > max − delta avoids overflowing value + delta. For example, value 8190,
     * delta 3 and max 8192 give 8190 > 8189, which throws. A negative delta is rejected outright.
     */
    private static int add(int value, int delta, int max, String code) {
        if (delta < 0 || value > max - delta) throw new IllegalArgumentException(code);
        return value + delta;
    }
}
