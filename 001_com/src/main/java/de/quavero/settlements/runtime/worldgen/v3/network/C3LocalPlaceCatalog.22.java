package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntArrays;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongArrays;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class C3LocalPlaceCatalog {

    private enum BroadStencilMode {
        ORDINARY,
        SUPPORT_REQUIRED
    }

    enum FineFailureStage {
        AUTHORITY_MISSING,
        RAW_DOMAIN_INSUFFICIENT,
        COMPONENT_PROOF_MISSING,
        COVERAGE_INSUFFICIENT,
        REQUIRED_SUPPORT_EMPTY,
        REQUIRED_TRADER_SURFACE_EMPTY,
        MINIMUM_SPATIAL_PREFIX_MISSING
    }

    private static FineRefinementAttempt refineMinimumPrefixAtSixteenBlocks(
            long userSeed,
            DynamicRegionalPlanner.ZoneGrid parentGrid,
            RegionalGridRoutePlanner.RoutingGridView localRoutingView,
            RuntimeAssetCatalog.Snapshot assets,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> familyTemplates,
            ArrayList<List<CoarseStencil>> familyBroadStencils,
            boolean[] probeAttempted,
            int coarseIndex,
            int requestedLocalRoutingStep,
            ExactTraderSurfaceMask exactTraderSurfaceMask,
            ExactLocalPlacementUnaryMask exactLocalPlacementUnaryMask,
            boolean recordWitness) {
        // A missing authority or missing unary mask is reported as a failed attempt, while a wrong
        // grid step or an oversized parent grid throws.
        if (!(localRoutingView instanceof PrimitiveRoutingComponentAuthority authority)) {
            return new FineRefinementAttempt(null, new FineFailureEvidence(
                    FineFailureStage.AUTHORITY_MISSING, -1, -1, 0, 0, -1, -1, 0L, 0L, 0L, null));
        }
        if (exactLocalPlacementUnaryMask == null
                || !authority.hasExactLocalPlacementUnaryPreflightAuthority()) {
            return new FineRefinementAttempt(null, new FineFailureEvidence(
                    FineFailureStage.AUTHORITY_MISSING, -1, -1, 0, 0, -1, -1, 0L, 0L, 0L, null));
        }
        if (parentGrid.gridStepBlocks() != 256) {
            throw new IllegalStateException(
                    "C3_FINE_ANCHOR_REFINEMENT_REQUIRES_256_GRID:step="
                            + parentGrid.gridStepBlocks());
        }
        if (parentGrid.cells().size() > 5025) {
            throw new IllegalStateException("C3_FINE_ANCHOR_PARENT_BOUND_EXCEEDED:parents="
                    + parentGrid.cells().size()
                    + ";bound=5025");
        }

        // Rebuild every family's stencils as support stencils before reloading its variants.
        for (int family = 0; family < familyTemplates.size(); family++) {
            // The family's broad stencils are replaced in place by support stencils before its
            // variants are reloaded in SUPPORT_REQUIRED mode. The probes built below read these
            // replaced lists.
            familyBroadStencils.set(family, familyTemplates.get(family).stream()
                    .map(template -> coarseSupportStencil(template.envelope(), coarseIndex))
                    .toList());
            loadAuthoredVariants(userSeed, parentGrid.zone(), family, assets,
                    familyTemplates, familyBroadStencils, probeAttempted, coarseIndex,
                    requestedLocalRoutingStep, BroadStencilMode.SUPPORT_REQUIRED);
        }

        // Gateway offsets and probes are derived from the templates as they stand after every
        // family has been reloaded.
        long[] fineGatewayPortOffsets = fineGatewayPortOffsets(familyTemplates,
                requestedLocalRoutingStep);
        List<FineHamletProbe> fineHamletProbes = fineHamletProbes(
                familyTemplates, familyBroadStencils, fineGatewayPortOffsets,
                requestedLocalRoutingStep);
        // One support budget and one route budget are shared by anchor enumeration and by every
        // component tried below. Work spent on early components reduces what later ones may use.
        FineSupportWorkBudget fineSupportWorkBudget =
                new FineSupportWorkBudget(50000000L);
        FineRouteComponentWorkBudget fineRouteWorkBudget =
                new FineRouteComponentWorkBudget(50000000L);
        FineRawDomain rawDomain = enumerateFineAnchors(parentGrid, localRoutingView,
                fineHamletProbes, fineGatewayPortOffsets.length, fineSupportWorkBudget);
        // At least 7 raw anchors are required. Each component domain below must likewise cover at
        // least 7 cells.
        if (rawDomain.pointKeys().length < 7) {
            return new FineRefinementAttempt(null, new FineFailureEvidence(
                    FineFailureStage.RAW_DOMAIN_INSUFFICIENT, -1, -1,
                    rawDomain.pointKeys().length, 0, -1, -1, 0L, 0L, 0L, null));
        }
        // The proof covers every fine anchor plus every parent cell point, without duplicates.
        long[] proofKeys = fineProofKeys(rawDomain, parentGrid.cells());
        RegionalGridRoutePlanner.CertifiedSiteComponents components =
                authority.certifiedSiteComponents(proofKeys,
                        10, proofKeys.length);
        if (components == null) {
            return new FineRefinementAttempt(null, new FineFailureEvidence(
                    FineFailureStage.COMPONENT_PROOF_MISSING, -1, -1,
                    rawDomain.pointKeys().length, 0, -1, -1, 0L, 0L, 0L, null));
        }
        // A non-exhaustive proof is accepted only if every proof key falls in one single positive
        // component. Otherwise this throws instead of returning failure evidence.
        requireCompleteFineProof(proofKeys, components);

        // The domain is replaced by its witness-bearing form before components are ordered and
        // split into per-component domains.
        rawDomain = retainFineHamletGatewayWitnesses(rawDomain, fineGatewayPortOffsets,
                components, authority, fineRouteWorkBudget);

        List<FineComponent> components16 = orderedFineComponents(
                rawDomain, parentGrid.cells(), parentGrid.preferredCapital(), components);
        FineFailureAccumulator failureAccumulator = new FineFailureAccumulator();
        // Components are tried in order and the first successful selection wins. Each failure is
        // accumulated so the primary evidence can be reported if none succeeds.
        for (int index = 0; index < components16.size(); index++) {
            FineComponent component = components16.get(index);
            FineComponentDomain domain = FineComponentDomain.create(
                    rawDomain, component.rawIndexes(), parentGrid.cells());
            if (domain.coverageCells().size() < 7) {
                failureAccumulator.record(new FineFailureEvidence(
                        FineFailureStage.COVERAGE_INSUFFICIENT, index,
                        component.componentId(), domain.pointKeys().length,
                        domain.coverageCells().size(), -1, -1, 0L, 0L, 0L, null));
                continue;
            }

            FineSelectionAttempt selection = selectFineBroadPlacements(
                    parentGrid, localRoutingView, authority, familyTemplates,
                    familyBroadStencils, index, component, domain, fineGatewayPortOffsets,
                    fineSupportWorkBudget, fineRouteWorkBudget, exactTraderSurfaceMask,
                    exactLocalPlacementUnaryMask, recordWitness);
            if (selection.result() != null) {
                return new FineRefinementAttempt(selection.result(), null);
            }
            failureAccumulator.record(selection.failure());
        }
        // An empty accumulator means no component existed at all. This case is reported as
        // insufficient coverage with index -1.
        if (!failureAccumulator.isEmpty()) {
            return new FineRefinementAttempt(null, failureAccumulator.primaryEvidence());
        }
        // No component was available to record evidence.
        return new FineRefinementAttempt(null, new FineFailureEvidence(
                FineFailureStage.COVERAGE_INSUFFICIENT, -1, -1,
                rawDomain.pointKeys().length, 0, -1, -1, 0L, 0L, 0L, null));
    }

    private record FineRefinementAttempt(
            FineBroadResult result,
            FineFailureEvidence failure) {
        private FineRefinementAttempt {
            // Exactly one of result and failure must be present.
            if ((result == null) == (failure == null)) {
                throw new IllegalArgumentException("invalid C3 fine refinement attempt");
            }
        }
    }

    private record FineSelectionAttempt(
            FineBroadResult result,
            FineFailureEvidence failure) {
        private FineSelectionAttempt {
            // Exactly one of result and failure must be present.
            if ((result == null) == (failure == null)) {
                throw new IllegalArgumentException("invalid C3 fine selection attempt");
            }
        }
    }

    static FineRawDomain enumerateFineAnchors(
            DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView view,
            List<CoarseStencil> hamletStencils) {
        // Uses the same 50000000-unit support budget as the refinement path.
        return enumerateFineAnchors(grid, view, hamletStencils,
                new FineSupportWorkBudget(50000000L));
    }

    static FineRawDomain enumerateFineAnchors(
            DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView view,
            List<CoarseStencil> hamletStencils,
            FineSupportWorkBudget workBudget) {
        List<CoarseStencil> supplied = hamletStencils == null
                ? List.of()
                : List.copyOf(hamletStencils);
        List<FineHamletProbe> probes = new ArrayList<>(supplied.size());
        for (CoarseStencil stencil : supplied) {
            // Every supplied stencil is treated as gateway signature 0, so this overload
            // enumerates with a single signature.
            probes.add(new FineHamletProbe(stencil, 0));
        }
        return enumerateFineAnchors(grid, view, probes, 1, workBudget);
    }

    private static FineRawDomain enumerateFineAnchors(
            DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView view,
            List<FineHamletProbe> probes,
            int signatureCount,
            FineSupportWorkBudget workBudget) {
        Objects.requireNonNull(grid, "C3 fine parent grid");
        Objects.requireNonNull(view, "C3 fine routing grid");
        Objects.requireNonNull(workBudget, "C3 fine support work budget");
        List<FineHamletProbe> requestedProbes =
                probes == null ? List.of() : List.copyOf(probes);
        // The parent grid must use 256-block cells and the view must use 16-block cells, which
        // matches the 16 x 16 anchor window. Signature counts are limited to the same 480 as
        // FineHamletProbe and the port collection.
        if (grid.gridStepBlocks() != 256
                || view.gridStepBlocks() != 16
                || requestedProbes.isEmpty()
                || signatureCount < 1
                || signatureCount > 480) {
            throw new IllegalArgumentException("invalid C3 fine anchor source");
        }
        if (grid.cells().size() > 5025) {
            throw new IllegalStateException("C3_FINE_ANCHOR_PARENT_BOUND_EXCEEDED:parents="
                    + grid.cells().size()
                    + ";bound=5025");
        }
        requireFineParentLattice(grid.cells());
        int exactCandidateBound = Math.multiplyExact(
                grid.cells().size(), 256);
        LongOpenHashSet seenPoints =
                new LongOpenHashSet(exactCandidateBound);
        LongArrayList points = new LongArrayList();
        IntArrayList surfaceYs = new IntArrayList();
        IntArrayList parents = new IntArrayList();
        BitSet hamletSupported = new BitSet();
        BitSet[] hamletSupportedBySignature = new BitSet[signatureCount];
        for (int index = 0; index < hamletSupportedBySignature.length; index++) {
            hamletSupportedBySignature[index] = new BitSet();
        }
        // Per-parent buffers for the 16 x 16 fine anchors around one parent cell.
        long[] parentPointKeys = new long[256];
        int[] parentSurfaceYs = new int[256];
        boolean[] parentHamlet = new boolean[256];
        // Each anchor keeps its supported gateway signatures as a row of 64-bit words.
        int signatureWords = Math.floorDiv(signatureCount + 63, 64);
        long[] parentHamletSignatures = new long[Math.multiplyExact(
                256, signatureWords)];
        for (int parentIndex = 0; parentIndex < grid.cells().size(); parentIndex++) {
            DynamicRegionalPlanner.UsableCell parent = grid.cells().get(parentIndex);
            int centerX = parent.point().x();
            int centerZ = parent.point().z();
            int parentAnchorCount = 0;
            boolean parentHasHamlet = false;
            // Offsets -128..112 in steps of 16 give 16 columns and 16 rows, which is 256 anchors
            // per parent. This matches the 256-entry buffers and exactly tiles the parent's
            // 256-block cell.
            for (int dx = -128; dx <= 112; dx += 16) {
                int x = Math.addExact(centerX, dx);
                for (int dz = -128; dz <= 112; dz += 16) {
                    int z = Math.addExact(centerZ, dz);
                    long point = pointKey(x, z);
                    // A point already taken by an earlier parent is skipped before any sampling or
                    // budget charge, so each fine point belongs to the first parent that reaches
                    // it. Points with no surface are also marked seen and are never retried.
                    if (!seenPoints.add(point)) {
                        continue;
                    }
                    workBudget.record();
                    long surfaceY = view.sampleSurfaceY(x, z);
                    // Long.MIN_VALUE marks a point with no sampled surface. Such a point takes no
                    // buffer slot and is never an anchor.
                    if (surfaceY == Long.MIN_VALUE) {
                        continue;
                    }
                    boolean hamlet = false;
                    int signatureBase = Math.multiplyExact(
                            parentAnchorCount, signatureWords);
                    for (FineHamletProbe probe : requestedProbes) {
                        if (supports(x, z, probe.stencil(), Set.of(), view,
                                workBudget)) {
                            hamlet = true;
                            int signatureIndex = probe.gatewaySignatureIndex();
                            // Signature i lives in word i >>> 6, bit i & 63 of this anchor's row.
                            // For example, signature 70 sets bit 6 of word 1.
                            parentHamletSignatures[
                                    signatureBase + (signatureIndex >>> 6)]
                                    |= 1L << (signatureIndex & 63);
                        }
                    }
                    parentPointKeys[parentAnchorCount] = point;
                    // This throws if a sampled surface height does not fit in an int.
                    parentSurfaceYs[parentAnchorCount] = Math.toIntExact(surfaceY);
                    parentHamlet[parentAnchorCount] = hamlet;
                    parentAnchorCount++;
                    parentHasHamlet |= hamlet;
                }
            }
            // Only parents with at least one Hamlet-supported anchor contribute anchors.
            if (parentHasHamlet) {
                // The bound is 5025 parents times 256 anchors, which is 1286400, so it can only be
                // hit if the parent bound is raised.
                if ((long) points.size() + parentAnchorCount > 1286400L) {
                    throw new IllegalStateException("C3_FINE_ANCHOR_BOUND_EXCEEDED"
                            + ":candidates="
                            + ((long) points.size() + parentAnchorCount)
                            + ";bound=1286400");
                }
                for (int anchor = 0; anchor < parentAnchorCount; anchor++) {
                    int candidateIndex = points.size();
                    points.add(parentPointKeys[anchor]);
                    surfaceYs.add(parentSurfaceYs[anchor]);
                    parents.add(parentIndex);
                    if (parentHamlet[anchor]) {
                        hamletSupported.set(candidateIndex);
                        int signatureBase = Math.multiplyExact(anchor, signatureWords);
                        for (int word = 0; word < signatureWords; word++) {
                            long matches = parentHamletSignatures[signatureBase + word];
                            while (matches != 0L) {
                                int bit = Long.numberOfTrailingZeros(matches);
                                hamletSupportedBySignature[
                                        (word << 6) + bit].set(candidateIndex);
                                matches &= matches - 1L;
                            }
                        }
                    }
                }
                // The buffer is cleared only after a parent that kept anchors. Signature bits are
                // set only when an anchor is Hamlet-supported, which also sets parentHasHamlet, so
                // a parent with no Hamlet support leaves the buffer all zero for the next parent.
                Arrays.fill(parentHamletSignatures, 0L);
            }
        }
        int[] order = new int[points.size()];
        for (int index = 0; index < order.length; index++) {
            order[index] = index;
        }
        // Candidates are ordered by point key so the returned arrays do not depend on the parent
        // iteration order. The index permutation keeps all parallel arrays aligned.
        IntArrays.quickSort(order, (left, right) -> comparePointKeys(
                points.getLong(left), points.getLong(right)));
        long[] sortedPoints = new long[order.length];
        int[] sortedSurfaceYs = new int[order.length];
        int[] sortedParents = new int[order.length];
        BitSet sortedHamletSupported = new BitSet(order.length);
        BitSet[] sortedHamletBySignature =
                new BitSet[signatureCount];
        for (int index = 0; index < sortedHamletBySignature.length; index++) {
            sortedHamletBySignature[index] = new BitSet();
        }
        for (int index = 0; index < order.length; index++) {
            int source = order[index];
            sortedPoints[index] = points.getLong(source);
            sortedSurfaceYs[index] = surfaceYs.getInt(source);
            sortedParents[index] = parents.getInt(source);
            if (hamletSupported.get(source)) {
                sortedHamletSupported.set(index);
            }
            // Every signature set is probed for every candidate, so this costs points times
            // signatures.
            for (int signatureIndex = 0;
                    signatureIndex < sortedHamletBySignature.length;
                    signatureIndex++) {
                if (hamletSupportedBySignature[signatureIndex].get(source)) {
                    sortedHamletBySignature[signatureIndex].set(index);
                }
            }
        }
        return new FineRawDomain(sortedPoints, sortedSurfaceYs,
                sortedParents, sortedHamletSupported, sortedHamletBySignature);
    }

    private static List<FineHamletProbe> fineHamletProbes(
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> familyTemplates,
            ArrayList<List<CoarseStencil>> familyBroadStencils,
            long[] fineGatewayPortOffsets,
            int requestedLocalRoutingStep) {
        ArrayList<FineHamletProbe> probes = new ArrayList<>();
        // Only families at index 4 and 5 supply Hamlet probes, so familyTemplates must hold at
        // least six families.
        for (int family : List.of(4, 5)) {
            List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates =
                    familyTemplates.get(family);
            List<CoarseStencil> stencils = familyBroadStencils.get(family);
            for (int index = 0; index < templates.size(); index++) {
                // A probe's signature index is its port's position in the sorted offset array. A
                // port absent from that array throws.
                int gatewayIndex = indexOfPointKey(fineGatewayPortOffsets,
                        fineGatewayPortOffset(templates.get(index),
                                requestedLocalRoutingStep));
                if (gatewayIndex < 0) {
                    throw new IllegalStateException(
                            "C3 fine Hamlet gateway escaped its signature authority");
                }
                probes.add(new FineHamletProbe(stencils.get(index), gatewayIndex));
            }
        }
        return List.copyOf(probes);
    }

    static FineRawDomain retainFineHamletGatewayWitnesses(
            FineRawDomain domain,
            long[] fineGatewayPortOffsets,
            RegionalGridRoutePlanner.CertifiedSiteComponents components,
            PrimitiveRoutingComponentAuthority authority,
            FineRouteComponentWorkBudget routeWorkBudget) {
        Objects.requireNonNull(components, "C3 fine Hamlet component proof");
        BitSet hamletComponentSites = new BitSet();
        for (int index = 0; index < domain.pointKeys().length; index++) {
            long point = domain.pointKeys()[index];
            // Only a positive component id counts as membership; 0 or below means the site is
            // outside the proof.
            if (components.componentId(keyX(point), keyZ(point)) > 0) {
                hamletComponentSites.set(index);
            }
        }

        // This counts, per signature, the sites that are both Hamlet-supported for that signature
        // and inside a positive 16-block component.
        long requestedTranslations = 0L;
        for (BitSet signatureSupport : domain.hamletSupportedBySignature) {
            requestedTranslations = Math.addExact(requestedTranslations,
                    cardinalityOfIntersection(signatureSupport,
                            hamletComponentSites));
        }
        // Check the translation work against the budget before building the per-signature sets.
        routeWorkBudget.requireAdditional(
                Math.multiplyExact(requestedTranslations, 2L),
                "translations");

        BitSet[] components16BySignature =
                new BitSet[domain.hamletSupportedBySignature.length];
        for (int index = 0; index < components16BySignature.length; index++) {
            BitSet support =
                    (BitSet) domain.hamletSupportedBySignature[index].clone();
            support.and(hamletComponentSites);
            components16BySignature[index] = support;
        }
        // With nothing to translate, the domain still gets one non-null, empty witness set per
        // signature, so callers can index every signature.
        if (requestedTranslations == 0L) {
            BitSet[] emptyWitnesses =
                    new BitSet[components16BySignature.length];
            Arrays.setAll(emptyWitnesses, ignored -> new BitSet());
            return domain.withHamletGatewayWitnesses(new BitSet(), emptyWitnesses);
        }
        // The charge is only recorded once translations are known to be non-zero, so an empty
        // request costs nothing.
        routeWorkBudget.record(
                Math.multiplyExact(requestedTranslations, 2L),
                "translations");
        PrimitiveRoutingComponentAuthority.TranslatedComponentProof translated =
                certifiedFineGatewayComponents(authority, domain.pointKeys(),
                        fineGatewayPortOffsets, components16BySignature,
                        routeWorkBudget, true);
        BitSet hamletWitness = new BitSet();
        BitSet[] witnessesBySignature =
                new BitSet[components16BySignature.length];
        for (int signature = 0; signature < components16BySignature.length; signature++) {
            BitSet witnesses = new BitSet();
            for (int site = components16BySignature[signature].nextSetBit(0); site >= 0;
                    site = components16BySignature[signature].nextSetBit(site + 1)) {
                // A site stays a witness only if the translated gateway port lands in the same
                // positive component as the site itself.
                if (translated.samePositiveComponent(signature, site)) {
                    witnesses.set(site);
                    hamletWitness.set(site);
                }
            }
            witnessesBySignature[signature] = witnesses;
        }
        return domain.withHamletGatewayWitnesses(hamletWitness,
                witnessesBySignature);
    }

    private static int cardinalityOfIntersection(BitSet left, BitSet right) {
        // The set with the smaller highest bit is iterated, which is not necessarily the one with
        // fewer set bits.
        BitSet smaller = left.length() <= right.length() ? left : right;
        BitSet other = smaller == left ? right : left;
        int intersection = 0;
        for (int index = smaller.nextSetBit(0); index >= 0;
                index = smaller.nextSetBit(index + 1)) {
            if (other.get(index)) {
                intersection++;
            }
        }
        return intersection;
    }

    private record FineHamletProbe(CoarseStencil stencil, int gatewaySignatureIndex) {
        private FineHamletProbe {
            Objects.requireNonNull(stencil, "C3 fine Hamlet stencil");
            if (gatewaySignatureIndex < 0
                    || gatewaySignatureIndex >= 480) {
                throw new IllegalArgumentException(
                        "invalid C3 fine Hamlet gateway signature");
            }
        }
    }

    private static void requireFineParentLattice(
            List<DynamicRegionalPlanner.UsableCell> cells) {
        if (cells.isEmpty()) {
            throw new IllegalArgumentException(
                    "C3 fine anchor source has no parent cells");
        }
        RegionalSettlementPlan.Point first = cells.getFirst().point();
        int compatibleX = Math.floorMod(first.x(), 256);
        int compatibleZ = Math.floorMod(first.z(), 256);
        for (DynamicRegionalPlanner.UsableCell cell : cells) {
            int x = cell.point().x();
            int z = cell.point().z();
            if (Math.floorMod(x, 16) != 0
                    || Math.floorMod(z, 16) != 0) {
                throw new IllegalStateException(
                        "C3_FINE_ANCHOR_PARENT_MISALIGNED:point=" + x + "," + z);
            }
            // Every parent must share the first parent's position modulo 256, so parents sit on
            // one 256-block lattice. Their 16 x 16 anchor windows then tile without overlap.
            if (Math.floorMod(x, 256) != compatibleX
                    || Math.floorMod(z, 256) != compatibleZ) {
                throw new IllegalStateException(
                        "C3_FINE_ANCHOR_PARENT_PHASE_MISMATCH:first="
                                + first.x() + "," + first.z()
                                + ";point=" + x + "," + z);
            }
        }
    }

    private static long[] fineGatewayPortOffsets(
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> familyTemplates,
            int requestedLocalRoutingStep) {
        // A port is the gateway point moved one 16-block step outward. For example, relative point
        // (32, -48) with outward step (1, 0) gives port (48, -48).
        if (requestedLocalRoutingStep != 16) {
            throw new IllegalArgumentException(
                    "C3 fine gateway ports require the 16-block routing grid");
        }
        LongOpenHashSet ports = new LongOpenHashSet();
        for (List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates
                : familyTemplates) {
            for (C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template : templates) {
                LocalPlaceGateway gateway = template.gateway();
                LocalPlaceGateway.Outward outward = gateway.outward();
                int portX = Math.addExact(gateway.relativePoint().x(),
                        Math.multiplyExact(outward.stepX(),
                                requestedLocalRoutingStep));
                int portZ = Math.addExact(gateway.relativePoint().z(),
                        Math.multiplyExact(outward.stepZ(),
                                requestedLocalRoutingStep));
                if (Math.floorMod(portX, 16) != 0
                        || Math.floorMod(portZ, 16) != 0) {
                    throw new IllegalStateException(
                            "C3_FINE_GATEWAY_PORT_MISALIGNED:offset="
                                    + portX + "," + portZ);
                }
                ports.add(pointKey(portX, portZ));
                // Identical ports share one signature, and only more than 480 distinct ports fail.
                if (ports.size() > 480) {
                    throw new IllegalStateException(
                            "C3_FINE_ROUTE_COMPONENT_PERFORMANCE_BLOCKER"
                                    + ":phase=signatures"
                                    + ";signatures=" + ports.size()
                                    + ";bound=480");
                }
            }
        }
        long[] values = ports.toLongArray();
        // Sorting fixes each port's signature index independently of hash-set order.
        LongArrays.quickSort(values, C3LocalPlaceCatalog::comparePointKeys);
        return values;
    }

    private static long[] fineProofKeys(FineRawDomain domain,
            List<DynamicRegionalPlanner.UsableCell> cells) {
        LongOpenHashSet keys = new LongOpenHashSet(
                domain.pointKeys().length + cells.size());
        LongArrayList ordered = new LongArrayList(
                domain.pointKeys().length + cells.size());
        for (long key : domain.pointKeys()) {
            keys.add(key);
            ordered.add(key);
        }
        for (DynamicRegionalPlanner.UsableCell cell : cells) {
            long key = pointKey(cell.point().x(), cell.point().z());
            if (keys.add(key)) {
                ordered.add(key);
            }
        }
        long[] values = ordered.toLongArray();
        LongArrays.quickSort(values, C3LocalPlaceCatalog::comparePointKeys);
        return values;
    }

    private static void requireCompleteFineProof(
            long[] proofKeys,
            RegionalGridRoutePlanner.CertifiedSiteComponents components) {
        // An exhaustive proof is accepted without checking individual keys.
        if (components.exhaustive()) {
            return;
        }
        int representative = 0;
        for (long key : proofKeys) {
            int component = components.componentId(keyX(key), keyZ(key));
            if (component <= 0) {
                throw new IllegalArgumentException(
                        "non-exhaustive fine routing proof contains a missing site");
            }
            // A representative of 0 means "not yet set". This works because every accepted
            // component id is positive.
            if (representative == 0) {
                representative = component;
            } else if (representative != component) {
                throw new IllegalArgumentException(
                        "non-exhaustive fine routing proof has multiple components");
            }
        }
    }

}
