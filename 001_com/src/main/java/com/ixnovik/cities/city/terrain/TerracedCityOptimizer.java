/*
 * Places a list of rectangular pad requests on a natural terrain profile by beam search, and
 * returns the lowest-scoring complete layouts with their cost figures and digests. Requests are
 * taken in pad-ID order. Each surviving state is extended at every candidate origin and at each
 * height chosen by heights, and assess then recomputes cut, fill, wall, gross-form and
 * authored-foundation figures for the whole layout so far. Only the best beamWidth states go on to
 * the next request. One Budget caps evaluations and cell visits for the run: an Abort ends the run
 * with a rejected result, while an InvalidCandidate drops one candidate and is counted by reason.
 * The public overloads differ in whether they bind surface-water caps, authored finite-pad
 * specifications and a diagnostic observer, and they validate those inputs before the search
 * starts.
 */
package com.ixnovik.cities.city.terrain;

import com.ixnovik.cities.city.terrain.v2.ExactFinitePadSubbase;
import com.ixnovik.cities.city.terrain.v2.ExactSurfaceWaterPadCaps;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** Beam-search optimizer that places terraced pads on a natural terrain profile. */
public final class TerracedCityOptimizer {
    /**
     * Cap on witnesses passed to an observer in one run; once it is reached, DiagnosticBudget
     * signals truncation once and then drops later failures.
     */
    public static final int MAX_DIAGNOSTIC_WITNESSES = 16;
    /**
     * Bounds both the observed-value map and the layer excerpt of each witness; diagnosticLayers
     * picks at most this many layers from a long column.
     */
    public static final int MAX_DIAGNOSTIC_LAYERS = 16;

    /**
     * The four orthogonal neighbour offsets as {dx, dz}, shared by the halo check, the wall edges,
     * the remainder flood fill and component grouping.
     */
    private static final int[][] DIRECTIONS = {{-1,0},{0,-1},{0,1},{1,0}};
    /**
     * Gate names attached unchanged to every Result and hashed into its digest, so accepted and
     * rejected results list the same open gates.
     */
    private static final List<String> PENDING = List.of("CORRIDORS","WALKABILITY","RETAINING_GEOMETRY",
        "STRUCTURE_EXCLUSION","CATALOG_BINDING","MATERIALIZATION","SAVE_REOPEN");

    /**
     * Plain run with no surface-water caps and no finite pads. The bound root is the profile's own
     * digest, so a null profile fails on the digest call before optimizeInternal's null checks.
     */
    public Result optimize(NaturalTerrainProfile natural, List<TerrainPadRequest> requests,
        TerrainOptimizationPolicy policy) {
        return optimizeInternal(natural, requests, policy, null, Map.of(), natural.canonicalDigest());
    }

    /** Emits bounded, profile-bound witnesses without changing optimizer input or output. */
    public Result optimizeObserved(NaturalTerrainProfile natural, List<TerrainPadRequest> requests,
        TerrainOptimizationPolicy policy, DiagnosticObserver observer) {
        // Witnesses are built only after a rejection has been counted, so the observer sees
        // failures but never variants; an exception it throws escapes as IllegalStateException.
        return optimizeInternal(natural, requests, policy, null, Map.of(), natural.canonicalDigest(),
            Objects.requireNonNull(observer, "diagnostic observer"));
    }

    /** Emits bounded witnesses for an explicitly authored finite-pad specification set. */
    public Result optimizeObserved(NaturalTerrainProfile natural, List<TerrainPadRequest> requests,
        TerrainOptimizationPolicy policy,
        Map<String, ExactFinitePadSubbase.Specification> finitePads, DiagnosticObserver observer) {
        // Finite pads without surface-water caps: no cap validation runs, and the input digest
        // takes the footprint-water-roof tag because caps are null while specifications are
        // present.
        return optimizeInternal(natural, requests, policy, null, canonicalSpecifications(finitePads),
            natural.canonicalDigest(), Objects.requireNonNull(observer, "diagnostic observer"));
    }

    public Result optimize(NaturalTerrainProfile natural, List<TerrainPadRequest> requests,
        TerrainOptimizationPolicy policy, ExactSurfaceWaterPadCaps.Result surfaceWater) {
        // Delegates with no finite pads, so cap validation and the exact-patch check run in the
        // five-argument overload.
        return optimize(natural, requests, policy, surfaceWater, Map.of());
    }

    public Result optimize(NaturalTerrainProfile natural, List<TerrainPadRequest> requests,
        TerrainOptimizationPolicy policy,
        Map<String, ExactFinitePadSubbase.Specification> finitePads) {
        // Specifications are canonicalized here and again inside optimizeInternal; the second pass
        // sees keys that already match their pad IDs, so it yields the same content.
        return optimizeInternal(natural, requests, policy, null, canonicalSpecifications(finitePads),
            natural.canonicalDigest());
    }

    public Result optimize(NaturalTerrainProfile natural, List<TerrainPadRequest> requests,
        TerrainOptimizationPolicy policy, ExactSurfaceWaterPadCaps.Result surfaceWater,
        Map<String, ExactFinitePadSubbase.Specification> finitePads) {
        // The root is computed from the profile itself, so exactPatchKnown is true: the caps must
        // also carry the same policy root and, when present, an exact-patch root equal to the
        // profile's source root.
        String naturalTerrainRootSha256 = Objects.requireNonNull(natural, "natural terrain").canonicalDigest();
        validateSurfaceWaterCaps(natural, policy, surfaceWater, naturalTerrainRootSha256, true);
        return optimizeInternal(natural, requests, policy, surfaceWater,
            canonicalSpecifications(finitePads), naturalTerrainRootSha256);
    }

    public Result optimize(NaturalTerrainProfile natural, List<TerrainPadRequest> requests,
        TerrainOptimizationPolicy policy, ExactSurfaceWaterPadCaps.Result surfaceWater,
        Map<String, ExactFinitePadSubbase.Specification> finitePads, String naturalTerrainRootSha256) {
        // The root comes from the caller and only has to be 64 lowercase hex digits. With
        // exactPatchKnown false, the policy-root and exact-patch comparisons are skipped, and only
        // the schema, authority, profile-root and area checks bind the caps.
        String boundRoot = requireRoot(naturalTerrainRootSha256, "bound natural-terrain profile");
        validateSurfaceWaterCaps(natural, policy, surfaceWater, boundRoot, false);
        return optimizeInternal(natural, requests, policy, surfaceWater,
            canonicalSpecifications(finitePads), boundRoot);
    }

    /**
     * Throws IllegalArgumentException for caps that cannot belong to this run, before any search
     * work. Every root must be a lowercase SHA-256 string. The schema must be the expected
     * literal, both authority flags must be false, and the root must equal its canonical form. The
     * caps must name the bound profile root and use minimumUsableArea as their component area
     * limit. The policy and exact-patch comparisons run only when the bound root was computed from
     * the profile.
     */
    private static void validateSurfaceWaterCaps(NaturalTerrainProfile natural,
        TerrainOptimizationPolicy policy, ExactSurfaceWaterPadCaps.Result surfaceWater,
        String naturalTerrainRootSha256, boolean exactPatchKnown) {
        NaturalTerrainProfile profile = Objects.requireNonNull(natural, "natural terrain");
        TerrainOptimizationPolicy optimizationPolicy = Objects.requireNonNull(policy, "terrain optimization policy");
        ExactSurfaceWaterPadCaps.Result caps = Objects.requireNonNull(surfaceWater, "surface-water cap classification");
        String capsRoot = requireRoot(caps.rootSha256(), "surface-water cap classification");
        String canonicalizedRoot = requireRoot(caps.canonicalRootSha256(),
            "canonical surface-water cap classification");
        // The snapshot root is only format-checked; no comparison below uses it.
        requireRoot(caps.terrainSnapshotRootSha256(), "surface-water cap terrain snapshot");
        String profileRoot = requireRoot(caps.naturalTerrainProfileRootSha256(),
            "surface-water cap natural-terrain profile");
        String capsPolicyRoot = requireRoot(caps.optimizationPolicyRootSha256(),
            "surface-water cap optimization policy");
        String policyRoot = requireRoot(optimizationPolicy.canonicalRootSha256(), "terrain optimization policy");
        String profileSourceRoot = requireRoot(profile.sourceRootSha256(), "natural terrain source");
        Optional<String> exactPatchRoot = caps.exactTerrainPatchRootSha256();
        // An absent exact-patch root is allowed. A present one must still be well formed, even
        // when it is not compared later.
        exactPatchRoot.ifPresent(root -> requireRoot(root, "surface-water cap exact terrain patch"));
        if (!"dtc-cities:exact-surface-water-pad-caps:v6-pad-support-water-evidence".equals(caps.schema())
            || caps.runtimeEligible()
            || caps.authorizesMaterialization() || !capsRoot.equals(canonicalizedRoot)) {
            throw new IllegalArgumentException(
                "Surface-water cap classification has invalid schema, authority, or root");
        }
        if (!profileRoot.equals(naturalTerrainRootSha256)) {
            throw new IllegalArgumentException(
                "Surface-water cap classification differs from the bound natural terrain");
        }
        // The area limits are compared for exact equality, so caps built with any other minimum
        // usable area are refused.
        if (caps.componentAreaLimit() != optimizationPolicy.limits().minimumUsableArea()) {
            throw new IllegalArgumentException(
                "Surface-water cap classification differs from optimizer area policy");
        }
        if (exactPatchKnown && !capsPolicyRoot.equals(policyRoot)) {
            throw new IllegalArgumentException(
                "Surface-water cap classification differs from optimizer policy");
        }
        // Only checked when the caps carry an exact-patch root, which must then equal the
        // profile's source root.
        if (exactPatchKnown && exactPatchRoot.isPresent()
            && !exactPatchRoot.get().equals(profileSourceRoot)) {
            throw new IllegalArgumentException(
                "Surface-water cap classification differs from the exact terrain patch");
        }
    }

    /**
     * Unobserved entry used by the plain overloads; NONE makes DiagnosticBudget return at once
     * without building witnesses.
     */
    private Result optimizeInternal(NaturalTerrainProfile natural, List<TerrainPadRequest> requests,
        TerrainOptimizationPolicy policy, ExactSurfaceWaterPadCaps.Result surfaceWater,
        Map<String, ExactFinitePadSubbase.Specification> finitePads, String naturalTerrainRootSha256) {
        return optimizeInternal(natural, requests, policy, surfaceWater,
            finitePads, naturalTerrainRootSha256, DiagnosticObserver.NONE);
    }

    /**
     * Observed counterpart of the six-argument optimize: the same caller-bound root and cap
     * validation, plus a required observer.
     */
    public Result optimizeObserved(NaturalTerrainProfile natural, List<TerrainPadRequest> requests,
        TerrainOptimizationPolicy policy, ExactSurfaceWaterPadCaps.Result surfaceWater,
        Map<String, ExactFinitePadSubbase.Specification> finitePads,
        String naturalTerrainRootSha256, DiagnosticObserver observer) {
        String boundRoot = requireRoot(naturalTerrainRootSha256, "bound natural-terrain profile");
        validateSurfaceWaterCaps(natural, policy, surfaceWater, boundRoot, false);
        return optimizeInternal(natural, requests, policy, surfaceWater,
            canonicalSpecifications(finitePads), boundRoot,
            Objects.requireNonNull(observer, "diagnostic observer"));
    }

    /**
     * Runs the beam search. Each request, in ascending pad-ID order, extends every state in the
     * beam at each candidate origin and candidate height; next holds at most beamWidth states and
     * stays sorted, so the worst one is dropped on overflow. Abort (from budgets, input limits or
     * an empty step) and ArithmeticException (from exact arithmetic) end the run with an empty
     * REJECTED result. IllegalArgumentException from duplicate IDs or bad specifications, and
     * observer failures, propagate to the caller.
     */
    private Result optimizeInternal(NaturalTerrainProfile natural, List<TerrainPadRequest> requests,
        TerrainOptimizationPolicy policy, ExactSurfaceWaterPadCaps.Result surfaceWater,
        Map<String, ExactFinitePadSubbase.Specification> finitePads, String naturalTerrainRootSha256,
        DiagnosticObserver observer) {
        // The null checks come first so that the budget and validation can read the profile,
        // requests and policy.
        Objects.requireNonNull(natural); Objects.requireNonNull(requests); Objects.requireNonNull(policy);
        DiagnosticBudget diagnostics = new DiagnosticBudget(observer);
        // Canonicalizing yields a pad-ID-sorted unmodifiable map, which inputDigest needs to hash
        // the specifications in a fixed order.
        Map<String, ExactFinitePadSubbase.Specification> specifications = canonicalSpecifications(finitePads);
        TerrainOptimizationPolicy.Limits limits = policy.limits();
        // One Budget is shared by every footprint, height list and assessment in the run; its
        // final counters are reported in the Result and hashed into its digest.
        Budget budget = new Budget(limits);
        // Counts rejected candidates by reason string, plus the single Abort or arithmetic reason
        // if the run ends early.
        TreeMap<String, Long> rejections = new TreeMap<>();
        // Stays unbound when validation aborts before the digest is computed; the rejected result
        // then hashes this literal as its input.
        String input = "unbound";
        try {
            validateInputs(natural, requests, limits);
            // Sorting by ID fixes the order in which pads are added, so the same request set given
            // in any list order gives the same search and digests.
            List<TerrainPadRequest> ordered = requests.stream().sorted(Comparator.comparing(TerrainPadRequest::id)).toList();
            validateFinitePadSpecifications(ordered, specifications, limits, natural,
                naturalTerrainRootSha256);
            input = inputDigest(natural,ordered,policy,surfaceWater,specifications);
            // True only when both caps and specifications are present; it selects the variant
            // digest tag below.
            boolean explicitFinitePads = surfaceWater != null && !specifications.isEmpty();
            // The seed state has no pads, no surfaces, null costs and score 0. It is never
            // reported, because validateInputs guarantees at least one request, which replaces it.
            List<State> beam = List.of(new State(List.of(), Map.of(), List.of(), null, 0L));
            for (TerrainPadRequest request : ordered) {
                ArrayList<State> next = new ArrayList<>();
                for (State state : beam) {
                    // A candidate is one state, origin and height. Failures while building the
                    // footprint or the height list are counted once for the origin with no height;
                    // failures during assessment are counted once per height.
                    for (NaturalTerrainProfile.Cell origin : request.candidateOrigins()) {
                        try {
                            List<NaturalTerrainProfile.Cell> cells = footprint(natural, request, origin,
                                state.surfaces(),surfaceWater,specifications.get(request.id()),budget);
                            // Single-slot cache, with Long.MIN_VALUE meaning not yet computed,
                            // shared by all heights of this origin in this state. The unusable
                            // remainder depends only on which cells carry pads, and that set is
                            // the same for every height.
                            long[] unusableRemainder = {Long.MIN_VALUE};
                            for (int y : heights(natural,cells,surfaceWater,specifications.get(request.id()),limits,budget)) {
                                // Each height tried costs one evaluation. The evaluation past
                                // maxEvaluations throws Abort, which passes through the
                                // InvalidCandidate handlers and ends the run.
                                budget.evaluate();
                                try {
                                    // Copies the parent's surfaces so that sibling candidates
                                    // built from the same state do not see each other's pads.
                                    Map<NaturalTerrainProfile.Cell,Integer> surfaces = new TreeMap<>(state.surfaces());
                                    for (NaturalTerrainProfile.Cell cell : cells) surfaces.put(cell,y);
                                    // The new pad keeps the request's size and the height under
                                    // trial; pads stay in the order their requests were processed.
                                    List<Pad> placed = new ArrayList<>(state.pads()); placed.add(new Pad(request.id(),origin,request.width(),request.depth(),y));
                                    Assessment assessment = assess(natural,placed,surfaces,surfaceWater,
                                        specifications,limits,budget,unusableRemainder);
                                    TerrainVariantCosts costs = assessment.costs();
                                    // The stored state holds immutable copies, because later
                                    // requests copy its surfaces and pads again.
                                    next.add(new State(List.copyOf(placed),Collections.unmodifiableMap(surfaces),
                                        assessment.finitePadSubbases(),costs,costs.score(policy.weights())));
                                    // Re-sorting after every insertion and dropping the last entry
                                    // keeps next at most beamWidth long, with the lowest scores
                                    // first. With beamWidth 2 and scores 5, 3 and 8 arriving in
                                    // turn, next ends as [3, 5].
                                    next.sort(TerracedCityOptimizer::compare);
                                    if (next.size()>limits.beamWidth()) next.removeLast();
                                } catch (InvalidCandidate e) { reject(rejections,e.getMessage());
                                    // The witness carries the height that failed; only the first
                                    // MAX_DIAGNOSTIC_WITNESSES failures of the run reach the
                                    // observer.
                                    diagnostics.observe(input,request,origin,y,e); }
                            }
                        } catch (InvalidCandidate e) { reject(rejections,e.getMessage());
                            // Footprint and height-range failures have no chosen height, so the
                            // witness records null for it.
                            diagnostics.observe(input,request,origin,null,e); }
                    }
                }
                // If no origin and height of any state survives this request, no complete layout
                // exists and the run stops with this reason.
                if (next.isEmpty()) throw new Abort("NO_FEASIBLE_VARIANT");
                beam = List.copyOf(next);
            }
            List<Variant> variants = new ArrayList<>();
            // A copy of input that is never reassigned, so the digest lambda below can capture it
            // as effectively final.
            String boundInput = input;
            // Variants keep the beam's order, so the first one has the lowest score. Each digest
            // binds a tag, the input digest, the pads in order, the subbase plan roots, the costs
            // and the score. The tag depends on explicitFinitePads and, when that is false, on
            // whether this state produced subbase plans.
            for (State state : beam) variants.add(new Variant(state.pads(), state.costs(), state.score(),
                state.finitePadSubbases(), TerrainDigests.hash(d -> { TerrainDigests.put(d,explicitFinitePads
                    ? "dtc-cities:terrain-pad-variant:v8-pad-support-water-roof"
                    : state.finitePadSubbases().isEmpty() ? "dtc-cities:terrain-pad-variant:v1"
                    : "dtc-cities:terrain-pad-variant:v4-footprint-water-roof");
                TerrainDigests.put(d,boundInput); state.pads().forEach(p -> TerrainDigests.put(d,p));
                state.finitePadSubbases().forEach(plan -> TerrainDigests.put(d,plan.rootSha256()));
                TerrainDigests.put(d,state.costs()); TerrainDigests.put(d,state.score()); })));
            return result(input,variants,rejections,budget);
        } catch (Abort e) { reject(rejections,e.getMessage()); }
        catch (ArithmeticException e) { reject(rejections,"ARITHMETIC_LIMIT"); }
        // Reached after Abort or ArithmeticException. The reason is counted (ARITHMETIC_LIMIT for
        // exact-math overflow) and any partly built beam is discarded.
        return result(input,List.of(),rejections,budget);
    }

    /**
     * Checks coarse size limits before any search: the column count, the running total of layers
     * over all columns, a request count between one and maxPads, the origins per request, and each
     * footprint area against maxColumns. A limit breach throws Abort and becomes a REJECTED
     * result. A null request or a repeated ID throws out of the call.
     */
    private static void validateInputs(NaturalTerrainProfile natural, List<TerrainPadRequest> requests,
        TerrainOptimizationPolicy.Limits limits) {
        if (natural.columns().size()>limits.maxColumns()) throw new Abort("COLUMN_BUDGET");
        long layers=0; for (NaturalTerrainProfile.Column column : natural.columns().values()) { layers=Math.addExact(layers,column.layers().size());
            if (layers>limits.maxLayers()) throw new Abort("LAYER_BUDGET"); }
        if (requests.isEmpty() || requests.size()>limits.maxPads()) throw new Abort("PAD_BUDGET");
        Set<String> ids = new HashSet<>();
        for (TerrainPadRequest request : requests) {
            if (!ids.add(Objects.requireNonNull(request).id())) throw new IllegalArgumentException("Duplicate pad ID");
            if (request.candidateOrigins().size()>limits.maxOriginsPerPad()) throw new Abort("ORIGIN_BUDGET");
            // The product is taken in long so that a large width times depth cannot wrap; a 1000
            // by 1000 pad needs a maxColumns of at least 1,000,000.
            if ((long)request.width()*request.depth()>limits.maxColumns()) throw new Abort("FOOTPRINT_BUDGET");
        }
    }

    /**
     * Copies the specifications into a pad-ID-sorted unmodifiable map. Null keys or values, and
     * any entry whose key is not its specification's own pad ID, are rejected.
     */
    private static Map<String, ExactFinitePadSubbase.Specification> canonicalSpecifications(
        Map<String, ExactFinitePadSubbase.Specification> finitePads
    ) {
        Objects.requireNonNull(finitePads, "finite-pad specifications");
        TreeMap<String, ExactFinitePadSubbase.Specification> result = new TreeMap<>();
        finitePads.forEach((padId, specification) -> {
            Objects.requireNonNull(padId, "finite-pad specification key");
            Objects.requireNonNull(specification, "finite-pad specification");
            // put returning an earlier value would mean two entries share one pad ID; that case
            // gives the same error as a mismatched key.
            if (!padId.equals(specification.padId())
                || result.put(padId, specification) != null) {
                throw new IllegalArgumentException(
                    "Finite-pad specification key differs from or duplicates its pad ID");
            }
        });
        return Collections.unmodifiableMap(result);
    }

    /**
     * Each specification must name a requested pad and bind the same natural-terrain root. Its
     * authored depth must stay within maxFillDepth, and its preferred height must lie strictly
     * inside the profile's vertical range. Its foundation bounds must fit inside at least one
     * candidate footprint, with an area no larger than the footprint. A failure throws
     * IllegalArgumentException, which escapes the run.
     */
    private static void validateFinitePadSpecifications(List<TerrainPadRequest> orderedRequests,
        Map<String, ExactFinitePadSubbase.Specification> specifications,
        TerrainOptimizationPolicy.Limits limits, NaturalTerrainProfile natural,
        String naturalTerrainRootSha256
    ) {
        TreeMap<String, TerrainPadRequest> requestsById = new TreeMap<>();
        orderedRequests.forEach(request -> requestsById.put(request.id(), request));
        for (ExactFinitePadSubbase.Specification specification : specifications.values()) {
            TerrainPadRequest request = requestsById.get(specification.padId());
            if (request == null) {
                throw new IllegalArgumentException("Finite-pad specification names an unknown request");
            }
            if (!specification.naturalTerrainProfileRootSha256().equals(naturalTerrainRootSha256)) {
                throw new IllegalArgumentException(
                    "Finite-pad specification differs from the bound natural terrain");
            }
            if (specification.maximumDepth() > limits.maxFillDepth()) {
                throw new IllegalArgumentException(
                    "Finite-pad authored depth exceeds the unchanged fill-depth policy");
            }
            // Strict on both ends: a preferred height equal to minimumY or maximumY is refused,
            // matching heights, which keeps candidates one inside those bounds.
            if (specification.preferredSurfaceY() <= natural.minimumY()
                || specification.preferredSurfaceY() >= natural.maximumY()) {
                throw new IllegalArgumentException(
                    "Finite-pad preferred height escapes the terrain profile");
            }
            // The bounds are half-open on the maximum side. With origin (10, 20), width 4 and
            // depth 3, the footprint covers x 10 to 13 and z 20 to 22, so bounds with minimum (11,
            // 20) and exclusive maxima (14, 22) fit.
            boolean insideCandidate = request.candidateOrigins().stream().anyMatch(origin ->
                specification.foundationBounds().minimumX() >= origin.x()
                    && specification.foundationBounds().maximumXExclusive()
                    <= Math.addExact(origin.x(), request.width())
                    && specification.foundationBounds().minimumZ() >= origin.z()
                    && specification.foundationBounds().maximumZExclusive()
                    <= Math.addExact(origin.z(), request.depth()));
            if (!insideCandidate) {
                throw new IllegalArgumentException(
                    "Finite-pad foundation bounds escape every request footprint");
            }
            if (specification.foundationBounds().area()
                > Math.multiplyExact((long) request.width(), request.depth())) {
                throw new IllegalArgumentException(
                    "Finite-pad foundation area exceeds its request footprint");
            }
        }
    }

    /**
     * Lists the request's width-by-depth cells from the origin, charging one visit each, and
     * rejects the origin at the first failing cell. Each cell must be free of earlier pads,
     * present, unprotected, surrounded on all four sides by existing columns and above the profile
     * floor. When its top block is fluid, one of three water allowances must hold. Because of the
     * halo rule, the neighbours of any pad cell that assess reads later exist in the profile.
     */
    private static List<NaturalTerrainProfile.Cell> footprint(NaturalTerrainProfile natural,TerrainPadRequest request,
            NaturalTerrainProfile.Cell origin,Map<NaturalTerrainProfile.Cell,Integer> placed,
            ExactSurfaceWaterPadCaps.Result caps,
            ExactFinitePadSubbase.Specification finitePad, Budget budget) {
        ArrayList<NaturalTerrainProfile.Cell> result = new ArrayList<>();
        for (int dx=0;dx<request.width();dx++) for (int dz=0;dz<request.depth();dz++) {
            budget.visit(); NaturalTerrainProfile.Cell cell=origin.offset(dx,dz);
            // Overlap with pads already placed in this state is caught here, before any height is
            // tried; assess checks again over all pads.
            if (placed.containsKey(cell)) throw new InvalidCandidate("PAD_OVERLAP");
            NaturalTerrainProfile.Column column=natural.columns().get(cell);
            if (column==null) throw new InvalidCandidate("MISSING_COLUMN");
            if (column.protectedCell()) throw new InvalidCandidate("PROTECTED_COLUMN");
            for (int[] d : DIRECTIONS) if (!natural.columns().containsKey(cell.offset(d[0],d[1])))
                throw new InvalidCandidate("MISSING_HALO");
            // A column whose surface sits at the profile's minimum Y is rejected outright;
            // dryUnprotected excludes the same columns from the remainder count.
            if (column.surfaceY()==natural.minimumY()) throw new InvalidCandidate("NO_NATURAL_SUPPORT");
            // The block just under surfaceY is the column's top block; the water allowances below
            // matter only when it is fluid.
            boolean surfaceFluid = column.substrateAt(column.surfaceY()-1)==NaturalTerrainProfile.Substrate.FLUID;
            // First allowance: the cell lies inside the authored foundation bounds and the caps
            // observed a water column there. assess then decides whether that becomes a roof or a
            // failure.
            boolean foundationWater = finitePad!=null && finitePad.foundationBounds().contains(cell)
                && caps!=null && caps.observedWaterColumns().containsKey(cell);
            OptionalInt candidateWater = candidateWaterBlockY(caps,cell);
            // True for every cell outside the authored foundation bounds, and for all cells when
            // there is no specification.
            boolean roofedWater = finitePad==null || !finitePad.foundationBounds().contains(cell);
            // Third allowance: outside the foundation, a candidate water block lies at least two
            // below maximumY with air directly above it. heights offers such cells a surface two
            // above the water, matching assess's release-gap case.
            boolean preserveWaterOffsetByAir = roofedWater
                && candidateWater.isPresent()
                && candidateWater.getAsInt() < natural.maximumY()-1
                && column.substrateAt(Math.addExact(candidateWater.getAsInt(),1))
                    == NaturalTerrainProfile.Substrate.AIR;
            // The second allowance is mayCap. A fluid top passes if any one of the three
            // allowances holds.
            if (surfaceFluid && !mayCap(caps,cell) && !foundationWater
                && !preserveWaterOffsetByAir) {
                throw new InvalidCandidate("SURFACE_FLUID");
            }
            result.add(cell);
        }
        return result;
    }

    /**
     * Chooses the candidate surface heights for one origin. The range runs from the highest
     * natural surface minus maxCutDepth up to the lowest natural surface plus maxFillDepth, kept
     * one inside the profile's vertical bounds. An authored preferred height can raise only the
     * upper limit used for preferred and water heights. Heights from three water lanes, the
     * preferred height and heights near the mean surface are merged round robin up to
     * maxHeightsPerOrigin, then returned in ascending order.
     */
    private static List<Integer> heights(NaturalTerrainProfile natural,List<NaturalTerrainProfile.Cell> cells,
            ExactSurfaceWaterPadCaps.Result caps,
            ExactFinitePadSubbase.Specification finitePad,
            TerrainOptimizationPolicy.Limits limits, Budget budget) {
        // sum is accumulated with addExact, so it fails with ArithmeticException rather than
        // wrapping.
        ArrayList<Integer> surfaces=new ArrayList<>(); long sum=0;
        TreeMap<Integer,Integer> waterBearingCounts=new TreeMap<>();
        TreeMap<Integer,Integer> fluidCapReleaseCounts=new TreeMap<>();
        TreeMap<Integer,Integer> roofedWaterFoundationCounts=new TreeMap<>();
        for (NaturalTerrainProfile.Cell cell : cells) {
            budget.visit(); NaturalTerrainProfile.Column column=natural.column(cell);
            int surface=column.surfaceY(); surfaces.add(surface); sum=Math.addExact(sum,surface);
            OptionalInt candidateWater=candidateWaterBlockY(caps,cell);
            // Each cell with a candidate water block feeds at most one lane: the height at which
            // assess treats that cell's water as capped.
            if (candidateWater.isPresent()) {
                // Inside the authored foundation only cappable cells count, keyed at the water
                // height minus the authored foundation-top offset; other foundation cells add no
                // lane entry.
                if (finitePad!=null && finitePad.foundationBounds().contains(cell)) {
                    if (mayCap(caps,cell)) {
                        int exposureOffset=Math.subtractExact(candidateWater.getAsInt(),
                            finitePad.foundationTopOffsetFromSurface());
                        roofedWaterFoundationCounts.merge(exposureOffset,1,Math::addExact);
                    }
                    continue;
                }
                // A cappable cell whose top block is fluid is keyed one above the water, the
                // height at which assess's capAtSurface case sees water at y minus 1.
                if (mayCap(caps,cell) && column.substrateAt(column.surfaceY()-1)
                    == NaturalTerrainProfile.Substrate.FLUID) {
                    int releasedSurface=Math.addExact(candidateWater.getAsInt(),1);
                    fluidCapReleaseCounts.merge(releasedSurface,1,Math::addExact);
                } else if (candidateWater.getAsInt()<natural.maximumY()-1
                    && column.substrateAt(Math.addExact(candidateWater.getAsInt(),1))
                        == NaturalTerrainProfile.Substrate.AIR) {
                    // Otherwise air directly above the water gives a surface two above it,
                    // matching assess's release-gap case with water at y minus 2 and air at y
                    // minus 1; water at 60 is keyed 62.
                    int releasedSurface=Math.addExact(candidateWater.getAsInt(),2);
                    waterBearingCounts.merge(releasedSurface,1,Math::addExact);
                }
            }
        }
        // The sorted surfaces supply the extremes for the range and the quartiles for sampling.
        surfaces.sort(Integer::compare);
        // Example: surfaces 62 to 66 with maxCutDepth 3 and maxFillDepth 2 give minimum 63 and
        // maximum 64. Long arithmetic and toIntExact stop extreme limits from wrapping.
        int minimum=Math.toIntExact(Math.max(natural.minimumY()+1L,(long)surfaces.getLast()-limits.maxCutDepth()));
        int maximum=Math.toIntExact(Math.min(natural.maximumY()-1L,(long)surfaces.getFirst()+limits.maxFillDepth()));
        int fillMaximum=maximum;
        // A preferred height at or above minimum and below maximumY can lift fillMaximum past the
        // fill limit, so that height and water heights up to it stay available. With maximum 64
        // and preferred 67, fillMaximum becomes 67.
        if (finitePad!=null && finitePad.preferredSurfaceY()>=minimum
            && finitePad.preferredSurfaceY()<natural.maximumY()) {
            fillMaximum=Math.max(fillMaximum,finitePad.preferredSurfaceY());
        }
        // fillMaximum is never below maximum, so this fires only when even the widened range is
        // empty.
        if (minimum>fillMaximum) throw new InvalidCandidate("RELIEF_EXCEEDS_CUT_FILL");
        TreeSet<Integer> retained=new TreeSet<>();
        // fillMaximum is at least maximum, so this always equals maximum: the dense and sampled
        // heights never use the widened part.
        int retainedMaximum=Math.min(fillMaximum,maximum);
        // When the whole range fits the per-origin limit, every height is kept; otherwise a sample
        // is kept. If maximum is below minimum but fillMaximum is not, neither branch runs, and
        // only preferred and water heights can fill the set.
        if (retainedMaximum>=minimum && (long)retainedMaximum-minimum+1
            <=limits.maxHeightsPerOrigin()) for (int y=minimum;y<=retainedMaximum;y++) retained.add(y);
        else if (retainedMaximum>=minimum) {
            // Sample: both ends, plus each of the five quartile surfaces of the sorted list and
            // its neighbours one either side, clamped into range. With nine surfaces, the
            // quartiles are indices 0, 2, 4, 6 and 8.
            retained.add(minimum); retained.add(retainedMaximum);
            for (int i=0;i<=4;i++) { int y=surfaces.get(i*(surfaces.size()-1)/4);
                for (int delta=-1;delta<=1;delta++) retained.add((int)Math.max(minimum,Math.min(
                    retainedMaximum,(long)y+delta))); }
            // The floor of the mean and the height one above it complete the sample, also clamped;
            // floorDiv rounds negative sums down as well.
            long mean=Math.floorDiv(sum,surfaces.size()); retained.add((int)Math.max(minimum,
                Math.min(retainedMaximum,mean))); retained.add((int)Math.max(minimum,
                    Math.min(retainedMaximum,mean+1))); }
        // The preferred height joins the set even above maximum, as long as it is within
        // fillMaximum.
        if (finitePad!=null && finitePad.preferredSurfaceY()>=minimum
            && finitePad.preferredSurfaceY()<=fillMaximum) retained.add(finitePad.preferredSurfaceY());
        // Cap, release and roof heights within the allowed range always join the candidate set.
        for (Integer y : waterBearingCounts.keySet()) {
            if (y >= minimum && y <= fillMaximum) retained.add(y);
        }
        for (Integer y : fluidCapReleaseCounts.keySet()) {
            if (y >= minimum && y <= fillMaximum) retained.add(y);
        }
        for (Integer y : roofedWaterFoundationCounts.keySet()) {
            if (y >= minimum && y <= fillMaximum) retained.add(y);
        }
        // Empty only when no dense, sampled, preferred or water height falls inside the range.
        if (retained.isEmpty()) throw new InvalidCandidate("RELIEF_EXCEEDS_CUT_FILL");
        long sumCopy=sum;
        // Orders heights by closeness to the mean surface without division, by comparing value
        // times column count with the sum. With five columns summing to 320, height 64 scores 0,
        // heights 63 and 65 score 5, and the tie goes to 63.
        List<Integer> byImpact=retained.stream().sorted(Comparator.comparingLong((Integer value) ->
            Math.abs(Math.subtractExact(Math.multiplyExact((long)value,surfaces.size()),sumCopy)))
            .thenComparingInt(Integer::intValue)).toList();
        // Each lane lists only retained heights, with the heights supported by the most cells
        // first.
        List<Integer> watersideOrder=prioritizedCapLane(roofedWaterFoundationCounts,retained,surfaces.size(),sum);
        List<Integer> fluidCapOrder=prioritizedCapLane(fluidCapReleaseCounts,retained,surfaces.size(),sum);
        List<Integer> bearingOrder=prioritizedCapLane(waterBearingCounts,retained,surfaces.size(),sum);
        ArrayList<Integer> result=new ArrayList<>();
        int limit=limits.maxHeightsPerOrigin();
        int maximumEntries=Math.max(byImpact.size(),Math.max(watersideOrder.size(),
            Math.max(fluidCapOrder.size(),bearingOrder.size())));
        // Round robin: at each index the foundation-roof lane adds one height, then at index 0 the
        // preferred height, then the fluid-cap, water-bearing and mean-closeness lanes. Repeats
        // are skipped, and the loop stops once limit heights are chosen or every lane has run out.
        for (int i=0;result.size()<limit&&i<maximumEntries;i++) {
            addRetainedAt(result,watersideOrder,i,limit);
            if (i==0) {
                // The authored preferred height follows the first roof height.
                if (finitePad!=null && retained.contains(finitePad.preferredSurfaceY())) {
                    addRetained(result,finitePad.preferredSurfaceY(),limit);
                }
            }
            for (List<Integer> order : List.of(fluidCapOrder,bearingOrder,byImpact)) {
                addRetainedAt(result,order,i,limit);
            }
        }
        // Priority decides only which heights make the cut; they are returned in ascending order,
        // so the caller tries them from lowest to highest.
        return result.stream().distinct().sorted().toList();
    }

    /**
     * Sorts one lane's retained heights by how many cells support each, then by closeness to the
     * mean surface, then by height.
     */
    private static List<Integer> prioritizedCapLane(Map<Integer,Integer> counts,
            Set<Integer> retained,int columns,long sum
    ) {
        return counts.entrySet().stream().filter(entry -> retained.contains(entry.getKey()))
            .sorted(Map.Entry.<Integer,Integer>comparingByValue().reversed()
                .thenComparingLong(entry -> Math.abs(Math.subtractExact(
                    Math.multiplyExact((long)entry.getKey(),columns),sum)))
                .thenComparingInt(Map.Entry::getKey))
            .map(Map.Entry::getKey).toList();
    }

    /**
     * Adds the source entry at index when the lane is that long; shorter lanes simply drop out of
     * later rounds.
     */
    private static void addRetainedAt(List<Integer> target,List<Integer> source,int index,int limit) {
        if (index<source.size()) addRetained(target,source.get(index),limit);
    }

    /**
     * target never grows past limit, and repeats are skipped, so one height can never take two
     * slots.
     */
    private static void addRetained(List<Integer> target,int value,int limit) {
        if (target.size()<limit && !target.contains(value)) target.add(value);
    }

    /**
     * Recomputes costs for the whole layout, not only the newest pad. Every planned cell, in
     * sorted order, goes through one of four branches: a retained water roof inside an authored
     * foundation, a cap over candidate water, an ordinary pad column, or an authored foundation
     * column. Subbase plans are then built for pads with deep or roofed columns, walls and
     * gross-form change are measured across cell pairs, and the cached unusable remainder is
     * added. Any limit breach throws InvalidCandidate, tagged with the failing cell when it
     * carries detail.
     */
    private static Assessment assess(NaturalTerrainProfile natural,List<Pad> pads,Map<NaturalTerrainProfile.Cell,Integer> surfaces,
            ExactSurfaceWaterPadCaps.Result caps,
            Map<String,ExactFinitePadSubbase.Specification> finitePads,
            TerrainOptimizationPolicy.Limits limits, Budget budget, long[] unusableRemainderCache) {
        Map<NaturalTerrainProfile.Cell,Pad> owners = null;
        // Ownership is mapped only for two or more pads; with one pad every cell belongs to it.
        if (pads.size()>1) { owners=new TreeMap<>();
            for (Pad pad:pads) for (int dx=0;dx<pad.width();dx++) for (int dz=0;dz<pad.depth();dz++) {
                // Every pad cell is charged a visit, so multi-pad layouts spend budget on
                // ownership before any column is assessed.
                budget.visit(); if (owners.put(pad.origin().offset(dx,dz),pad)!=null) throw new InvalidCandidate("PAD_OVERLAP"); } }
        TreeMap<String,TreeMap<NaturalTerrainProfile.Cell,DeepFoundationColumn>> deepByPad=new TreeMap<>();
        TreeMap<String,TreeMap<NaturalTerrainProfile.Cell,
            ExactFinitePadSubbase.RetainedWaterColumn>> capCoverByPad=new TreeMap<>();
        // Running totals across all pads, checked against maxTotalCut and maxTotalFill as they
        // grow, so a bad layout fails at the first column that breaks a limit.
        long cut=0;long fill=0;
        for (Map.Entry<NaturalTerrainProfile.Cell,Integer> column:surfaces.entrySet()) {
            budget.visit(); NaturalTerrainProfile.Cell cell=column.getKey();
            NaturalTerrainProfile.Column profile=natural.column(cell);
            int y=column.getValue();
            try {
                Pad pad = pads.size()==1 ? pads.getFirst() : owners.get(cell);
                if (pad==null) throw new InvalidCandidate("MISSING_PAD_OWNER");
                // The specification is looked up per owning pad, so each column follows its own
                // pad's authored foundation, if it has one.
                ExactFinitePadSubbase.Specification finitePad=finitePads.get(pad.id());
                boolean finiteFoundation=finitePad!=null && finitePad.foundationBounds().contains(cell);
                ExactSurfaceWaterPadCaps.ObservedWaterColumn waterColumn = caps==null
                    ? null : caps.observedWaterColumns().get(cell);
                // Roof branch for an authored foundation cell over observed water. The foundation
                // top and bottom follow from the pad height; supportTop and waterRoof bound the
                // span searched for bearing ground.
                if (finiteFoundation && waterColumn!=null) {
                    int foundationTop=finitePad.foundationTopY(y);
                    int foundationBottom=finitePad.foundationBottomY(y);
                    int supportTop=Math.subtractExact(foundationBottom,1);
                    int waterRoof=Math.addExact(foundationTop,1);
                    int topBearingWithin=highestBearingWithin(profile,supportTop,waterRoof,budget);
                    // Taken when the water does not rise above the foundation top, no bearing
                    // ground lies above the water in that span, and the water reaches the
                    // foundation top only where it cannot be capped. Any other case falls through
                    // to the cap and foundation checks below.
                    if (waterColumn.topY()<=foundationTop && topBearingWithin<=waterColumn.topY()
                        && (waterColumn.topY()!=foundationTop || !mayCap(caps,cell))) {
                        long planned=(long)profile.surfaceY()-y;
                        if (planned>limits.maxCutDepth()) throw new InvalidCandidate("CUT_DEPTH");
                        boolean exposedTopWater=waterColumn.topY()==foundationTop;
                        // Water exposed at the foundation top must rest on more water or on
                        // bearing ground.
                        if (exposedTopWater && !waterColumn.waterDirectlyBelow()
                            && !waterColumn.bearingDirectlyBelow()) {
                            throw new InvalidCandidate(
                                "FOOTPRINT_WATER_RETAINED_WITNESS");
                        }
                        // Exposed water is retained up to one below the foundation top; otherwise
                        // the water's own top is retained. Example: foundation top 60 and bottom
                        // 57 with water top 58 give a retained top of 58 and an actual bottom of
                        // 59, which is at least 57, so the roof is used.
                        int retainedTopY=exposedTopWater
                            ? Math.subtractExact(foundationTop,1) : waterColumn.topY();
                        int actualBottomY=Math.addExact(retainedTopY,1);
                        // A foundation that reaches the profile floor is rejected before the roof
                        // can be accepted.
                        if (foundationBottom<=natural.minimumY()) {
                            throw invalid("FOUNDATION_DEPTH",
                                "FOOTPRINT_WATER_BOTTOM", profile, actualBottomY,
                                Map.of("actual_bottom_y",actualBottomY,
                                    "minimum_bottom_y",foundationBottom,
                                    "water_top_y",waterColumn.topY(),
                                    "foundation_top_y",foundationTop));
                        }
                        // When the retained water ends below foundationBottom, the roof is not
                        // used and the cell falls through to the later branches.
                        if (actualBottomY>=foundationBottom) {
                            // Every block from just above the water up to the foundation top must
                            // be known and dry.
                            requireDryKnownInterval(profile,Math.addExact(waterColumn.topY(),1),
                                waterRoof,budget);
                            // Only the cut from the pad height up to the natural surface is
                            // charged here.
                            cut=Math.addExact(cut,cutWrites(profile,y,profile.surfaceY(),budget));
                            if (cut>limits.maxTotalCut()) throw new InvalidCandidate("CUT_VOLUME");
                            TreeMap<NaturalTerrainProfile.Cell,
                                ExactFinitePadSubbase.RetainedWaterColumn> coverColumns=
                                capCoverByPad.computeIfAbsent(pad.id(),ignored -> new TreeMap<>());
                            // Recorded per pad for footprintWaterRoofs; the substrate is BEARING
                            // only for exposed water resting on bearing ground.
                            coverColumns.put(cell,new ExactFinitePadSubbase.RetainedWaterColumn(
                                cell,waterColumn.topY(),retainedTopY,
                                exposedTopWater && waterColumn.bearingDirectlyBelow()
                                    ? NaturalTerrainProfile.Substrate.BEARING
                                    : NaturalTerrainProfile.Substrate.FLUID));
                            // A roofed column adds no fill here; its writes are counted through
                            // the plan's write count after the loop.
                            continue;
                        }
                    }
                }
                // Cap branch: three ways a candidate water block can be covered, each tied to the
                // pad height y.
                OptionalInt candidateWater=candidateWaterBlockY(caps,cell);
                if (candidateWater.isPresent()) {
                    int water=candidateWater.getAsInt();
                    boolean inFoundation=finitePad!=null && finitePad.foundationBounds().contains(cell);
                    int foundationTop=inFoundation ? finitePad.foundationTopY(y) : Integer.MIN_VALUE;
                    // Inside the foundation: the water sits exactly at the foundation top, and the
                    // caps allow capping that block.
                    boolean footprintCap=inFoundation
                        && water==foundationTop
                        && caps.mayCapAt(cell,water);
                    // Outside the foundation: the water is directly under the pad surface, and the
                    // caps allow capping it there.
                    boolean capAtSurface=!inFoundation
                        && water==Math.subtractExact(y,1)
                        && caps.mayCapAt(cell,water);
                    // Outside the foundation: one air block lies between the water and the pad
                    // surface; mayCapAt is not consulted in this case.
                    boolean capWithExactReleaseGap=!inFoundation
                        && water==Math.subtractExact(y,2)
                        && profile.substrateAt(Math.subtractExact(y,1))
                        == NaturalTerrainProfile.Substrate.AIR;
                    // A cap case must describe water at or above the profile floor and below the
                    // natural surface; anything else means the caps disagree with the profile.
                    if ((footprintCap || capAtSurface || capWithExactReleaseGap)
                        && (water<natural.minimumY() || water>=profile.surfaceY())) {
                        throw new InvalidCandidate("SURFACE_WATER_CAP_FACT_MISMATCH");
                    }
                    // A cap charges the cover cut above the pad height and one fill write for the
                    // cap block, then skips the ordinary checks.
                    if (footprintCap || capAtSurface || capWithExactReleaseGap) {
                        long planned=(long)profile.surfaceY()-y;
                        if (planned>limits.maxCutDepth()) throw new InvalidCandidate("CUT_DEPTH");
                        cut=Math.addExact(cut,capCoverCutWrites(profile,water,y,budget));
                        fill=Math.incrementExact(fill);
                        if (fill>limits.maxTotalFill()) throw new InvalidCandidate("FILL_VOLUME");
                        if (cut>limits.maxTotalCut()) throw new InvalidCandidate("CUT_VOLUME");
                        continue;
                    }
                    // Water above the foundation top that no cap case took is a failure; water at
                    // or below it goes on to the authored-foundation checks.
                    if (inFoundation && water>foundationTop) {
                        throw invalid("FLUID_INTERSECTION",
                            "WATER_ABOVE_FOUNDATION_TOP", profile, water,
                            Map.of("water_y",water,"foundation_top_y",foundationTop));
                    }
                }
                // Every remaining column, ordinary or authored, may lower the natural surface by
                // at most maxCutDepth.
                long planned=(long)profile.surfaceY()-y;
                if (planned>limits.maxCutDepth()) throw new InvalidCandidate("CUT_DEPTH");
                if (finitePad==null || !finitePad.foundationBounds().contains(cell)) {
                    // Ordinary column: the support is the highest bearing layer that starts below
                    // the pad height.
                    int supportIndex=highestBearingLayerIndexBelow(profile,y,budget);
                    if (supportIndex<0) throw new InvalidCandidate("NO_BEARING_SUPPORT");
                    // bearing is the top bearing block at or below y minus 1, and filled counts
                    // the blocks between it and the pad surface. A pad at 65 over a bearing layer
                    // spanning 50 to 59 gives bearing 59 and 5 blocks, which is rejected when
                    // maxFillDepth is 4.
                    int bearing=Math.subtractExact(Math.min(profile.layers().get(supportIndex).maximumY(),y),1);
                    long filled=(long)y-bearing-1;
                    // The detail records the bearing height and whether the pad has an authored
                    // foundation, for the witness.
                    if (filled>limits.maxFillDepth()) throw invalid("FOUNDATION_DEPTH",
                        "ORDINARY_PAD_BEARING_DEPTH", profile, bearing,
                        Map.of("bearing_y",bearing,
                            "maximum_fill_depth",limits.maxFillDepth(),
                            "catalog_foundation_present",finitePad == null ? 0 : 1));
                    List<NaturalTerrainProfile.Layer> layers=profile.layers();
                    // The scan runs from just above the bearing top up to the higher of the pad
                    // height and the natural surface.
                    int minimum=Math.addExact(bearing,1);
                    int maximum=Math.max(y,profile.surfaceY());
                    for (int i=supportIndex;i<layers.size();i++) {
                        budget.visit();
                        NaturalTerrainProfile.Layer layer=layers.get(i);
                        // A layer starting at or above the top of the scanned span ends the scan,
                        // because the layers are read bottom to top.
                        if (layer.minimumY()>=maximum) break;
                        int low=Math.max(layer.minimumY(),minimum);
                        int high=Math.min(layer.maximumY(),maximum);
                        if (low>=high) continue;
                        // Fluid anywhere between the bearing ground and the higher surface blocks
                        // the pad.
                        if (layer.substrate()==NaturalTerrainProfile.Substrate.FLUID) {
                            throw invalid("FLUID_INTERSECTION",
                                "ORDINARY_PAD_INTERVENTION", profile, low,
                                Map.of("bearing_y",bearing, "interval_minimum_y",low,
                                    "interval_maximum_y_exclusive",high,
                                    "catalog_foundation_present",finitePad == null ? 0 : 1));
                        }
                        // Unsuitable ground is rejected only where it would remain under the pad;
                        // above y it is counted as cut.
                        if (layer.substrate()==NaturalTerrainProfile.Substrate.UNSUITABLE
                            && low<y) {
                            throw new InvalidCandidate("UNSUITABLE_SUPPORT");
                        }
                        // Air below y is fill, and any non-air part at or above y is cut. With the
                        // pad at 65, the natural surface at 62 and air from 62, fill is 3 and cut
                        // is 0.
                        if (layer.substrate()==NaturalTerrainProfile.Substrate.AIR) {
                            fill=Math.addExact(fill,Math.max(0,Math.min(high,y)-low));
                        } else {
                            cut=Math.addExact(cut,Math.max(0,high-Math.max(low,y)));
                        }
                    }
                } else {
                    // Authored foundation column that the roof branch did not take.
                    int top=finitePad.foundationTopY(y);
                    int bottom=finitePad.foundationBottomY(y);
                    // The foundation must stay above the profile floor and below the pad surface.
                    if (bottom<=natural.minimumY() || top>=y) {
                        throw invalid("FOUNDATION_DEPTH",
                            "AUTHORED_FOUNDATION_VERTICAL_DOMAIN", profile, bottom,
                            Map.of("foundation_bottom_y",bottom,
                                "foundation_top_y",top,
                                "minimum_terrain_y",natural.minimumY()));
                    }
                    int supportTop = Math.subtractExact(bottom,1);
                    // Highest bearing block from supportTop up to the foundation top, or
                    // Integer.MIN_VALUE when there is none, which fails the test below.
                    int bearingTop=highestBearingWithin(profile,supportTop,
                        Math.addExact(top,1),budget);
                    // The cut from the pad height to the natural surface is charged before either
                    // support case.
                    cut=Math.addExact(cut,cutWrites(profile,y,profile.surfaceY(),budget));
                    // Bearing ground reaches the underside: the span from the bearing top up to
                    // the foundation top must be dry, and it is filled down to the bearing ground.
                    if (bearingTop>=bottom-1) {
                        requireDryKnownInterval(profile,bearingTop,Math.addExact(top,1),budget);
                        fill=Math.addExact(fill,ordinaryFoundationWrites(profile,top,bottom,
                            bearingTop,budget));
                    } else {
                        // No bearing ground in reach: the span must be dry and the block under the
                        // foundation must be air, and the column becomes part of a deep subbase
                        // plan.
                        requireDryKnownInterval(profile,supportTop,Math.addExact(top,1),budget);
                        if (profile.substrateAt(supportTop)
                            != NaturalTerrainProfile.Substrate.AIR) {
                            throw new InvalidCandidate("FINITE_PAD_SUPPORT_MISMATCH");
                        }
                        // Deep columns are kept per pad in cell order, ready for component
                        // grouping.
                        deepByPad.computeIfAbsent(pad.id(),ignored -> new TreeMap<>())
                            .put(cell,new DeepFoundationColumn(cell,top,bottom));
                    }
                }
                // Checked once per column after whichever branch ran; the water branches check
                // their own totals before they continue.
                if (cut>limits.maxTotalCut()) throw new InvalidCandidate("CUT_VOLUME");
                if (fill>limits.maxTotalFill()) throw new InvalidCandidate("FILL_VOLUME");
            } catch (InvalidCandidate e) {
                // Attaches the failing cell to detailed failures so that witnesses can name it;
                // plain reasons stay without a cell.
                throw e.at(cell);
            }
        }
        List<ExactFinitePadSubbase.Plan> finitePadPlans=new ArrayList<>();
        TreeSet<String> planPadIds=new TreeSet<>(deepByPad.keySet());
        planPadIds.addAll(capCoverByPad.keySet());
        // One plan per pad that has deep or roofed columns, in pad-ID order; the plan's actual
        // write count is added to fill.
        for (String padId : planPadIds) {
            Pad pad=pads.stream().filter(candidate -> candidate.id().equals(padId))
                .findFirst().orElseThrow();
            ExactFinitePadSubbase.Specification specification=finitePads.get(padId);
            ArrayList<ExactFinitePadSubbase.Component> components=new ArrayList<>();
            TreeMap<NaturalTerrainProfile.Cell,DeepFoundationColumn> deepColumns=deepByPad.get(padId);
            if (deepColumns!=null) {
                // Only the components are taken from finitePadPlan; the combined plan built below
                // is the one that is kept.
                components.addAll(finitePadPlan(natural,pad,specification,deepColumns,limits,budget).components());
            }
            TreeMap<NaturalTerrainProfile.Cell,
                ExactFinitePadSubbase.RetainedWaterColumn> capColumns=
                capCoverByPad.get(padId);
            if (capColumns!=null) {
                components.addAll(footprintWaterRoofs(natural,pad,specification,
                    capColumns,budget));
            }
            ExactFinitePadSubbase.Plan plan=ExactFinitePadSubbase.Plan.create(
                specification,pad.surfaceY(),components);
            // fill includes every plan write, so subbase work counts against maxTotalFill like
            // ordinary fill.
            fill=Math.addExact(fill,plan.actualWriteCount());
            if (fill>limits.maxTotalFill()) throw new InvalidCandidate("FILL_VOLUME");
            finitePadPlans.add(plan);
        }
        // Plans are sorted in their natural order, the same order Variant stores them in.
        finitePadPlans.sort(Comparator.naturalOrder());
        // Wall and gross-form metrics over every planned cell. seen holds each undirected
        // neighbour edge once, and macro holds each undirected pair at distance 1 or macroSpan
        // once.
        long walls=0,staggered=0,gross=0;int maxWall=0;Set<Edge> seen=new HashSet<>();Set<Edge> macro=new HashSet<>();
        for (NaturalTerrainProfile.Cell cell : surfaces.keySet()) for (int[] d:DIRECTIONS) { budget.visit();
            NaturalTerrainProfile.Cell neighbour=cell.offset(d[0],d[1]);
            if (seen.add(Edge.of(cell,neighbour))) {
                // Cells without a pad use their natural surface; the halo check in footprint makes
                // sure every neighbour of a planned cell exists.
                int wall=Math.toIntExact(Math.abs((long)height(natural,surfaces,cell)-height(natural,surfaces,neighbour)));
                // A single step taller than maxWallHeight rejects the whole layout.
                if (wall>limits.maxWallHeight()) throw new InvalidCandidate("UNSTAGGERED_WALL_HEIGHT");
                // walls sums the nonzero step heights, staggered counts those edges, and maxWall
                // keeps the largest step.
                if (wall>0) {walls=Math.addExact(walls,wall);staggered++;maxWall=Math.max(maxWall,wall);}
            }
            for (int span:new int[]{1,limits.macroSpan()}) {
                NaturalTerrainProfile.Cell other=cell.offset(Math.multiplyExact(d[0],span),Math.multiplyExact(d[1],span));
                // Gross form adds how far each pair's planned height difference departs from its
                // natural difference. A cell planned at 64 over a natural 62, next to an untouched
                // cell at 63, gives |1 - (-1)| = 2.
                if (natural.columns().containsKey(other) && macro.add(Edge.of(cell,other))) gross=Math.addExact(gross,
                    Math.abs((long)height(natural,surfaces,cell)-height(natural,surfaces,other)-((long)natural.column(cell).surfaceY()-natural.column(other).surfaceY())));
            } }
        // Checked once after all pairs, unlike walls, which fail at the first tall step.
        if (gross>limits.maxGrossForm()) throw new InvalidCandidate("GROSS_FORM_DISTORTION");
        // The unusable remainder comes through the per-origin cache, because it depends only on
        // which cells are planned.
        return new Assessment(new TerrainVariantCosts(cut,fill,gross,walls,staggered,maxWall,
            cachedUnusableRemainder(natural,surfaces.keySet(),limits.minimumUsableArea(),budget,
                unusableRemainderCache)),finitePadPlans);
    }

    /**
     * Index of the highest bearing layer that starts below y, scanning from the top layer down; -1
     * when there is none.
     */
    private static int highestBearingLayerIndexBelow(NaturalTerrainProfile.Column column,int y,
        Budget budget
    ) {
        List<NaturalTerrainProfile.Layer> layers=column.layers();
        for (int i=layers.size()-1;i>=0;i--) {
            budget.visit();
            NaturalTerrainProfile.Layer layer=layers.get(i);
            if (layer.minimumY()>=y) continue;
            if (layer.substrate() == NaturalTerrainProfile.Substrate.BEARING
                && layer.minimumY()<y) return i;
        }
        return -1;
    }

    /**
     * Highest bearing y in the span from exclusiveBottomY up to but not including exclusiveTopY.
     * The span includes exclusiveBottomY itself when a layer covers it. Scanning from the top
     * layer down, it skips layers starting at or above the top and returns Integer.MIN_VALUE when
     * no bearing layer overlaps.
     */
    private static int highestBearingWithin(NaturalTerrainProfile.Column column,int exclusiveBottomY,
        int exclusiveTopY,Budget budget
    ) {
        List<NaturalTerrainProfile.Layer> layers=column.layers();
        for (int i=layers.size()-1;i>=0;i--) {
            budget.visit();NaturalTerrainProfile.Layer layer=layers.get(i);
            if (layer.minimumY()>=exclusiveTopY) continue;
            // The first layer ending at or below the bottom ends the search, since the layers
            // below it cannot reach the span.
            if (layer.maximumY()<=exclusiveBottomY) return Integer.MIN_VALUE;
            int from=Math.max(exclusiveBottomY,layer.minimumY());
            int to=Math.min(exclusiveTopY,layer.maximumY());
            if (from<to && layer.substrate()==NaturalTerrainProfile.Substrate.BEARING) {
                return to-1;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Requires [minimumY, maximumY) to be fully covered by layers, with no fluid or unsuitable
     * ground; an empty interval passes. Walking down, each overlap must end exactly where the
     * coverage so far begins. For 58 to 61 with layers 55 to 59 and 60 to 70, the upper overlap
     * brings coverage down to 60, but the next ends at 59, so 59 is unknown.
     */
    private static void requireDryKnownInterval(NaturalTerrainProfile.Column column,int minimumY,
        int maximumY,Budget budget
    ) {
        if (minimumY>=maximumY) return;
        int knownTop=maximumY;
        List<NaturalTerrainProfile.Layer> layers=column.layers();
        for (int i=layers.size()-1;i>=0;i--) {
            budget.visit();NaturalTerrainProfile.Layer layer=layers.get(i);
            if (layer.minimumY()>=maximumY) continue;
            if (layer.maximumY()<=minimumY) break;
            int from=Math.max(minimumY,layer.minimumY());
            int to=Math.min(maximumY,layer.maximumY());
            if (from>=to) continue;
            // A gap between this layer's top and the coverage so far is unknown ground.
            if (to<knownTop) throw new InvalidCandidate("UNKNOWN_SUPPORT");
            if (layer.substrate()==NaturalTerrainProfile.Substrate.FLUID) {
                throw invalid("FLUID_INTERSECTION",
                    "FOUNDATION_DRY_INTERVAL", column, from,
                    Map.of("interval_minimum_y",minimumY,
                        "interval_maximum_y_exclusive",maximumY,
                        "fluid_minimum_y",from,
                        "fluid_maximum_y_exclusive",to));
            } else if (layer.substrate()==NaturalTerrainProfile.Substrate.UNSUITABLE) {
                throw new InvalidCandidate("UNSUITABLE_SUPPORT");
            }
            // Coverage now extends down to the bottom of this layer's overlap.
            knownTop=Math.min(knownTop,from);
        }
        // Coverage must reach all the way down to minimumY.
        if (knownTop>minimumY) throw new InvalidCandidate("UNKNOWN_SUPPORT");
    }

    /**
     * Counts the solid and bearing blocks in [minimumY, maximumY), the blocks that a pad at
     * minimumY removes. Air costs nothing, and fluid or unsuitable ground rejects. Returns 0 when
     * the pad is at or above the natural surface.
     */
    private static long cutWrites(NaturalTerrainProfile.Column column,int minimumY,int maximumY,Budget budget
    ) {
        if (minimumY>=maximumY) return 0;
        long removed=0;
        List<NaturalTerrainProfile.Layer> layers=column.layers();
        // Short profiles are scanned from the first layer; longer ones start at the first layer ending above minimumY.
        for (int layerIndex=layers.size()<=4 ? 0
            : firstLayerEndingAfter(layers,minimumY,budget);layerIndex<layers.size();layerIndex++) {
            budget.visit();
            NaturalTerrainProfile.Layer layer=layers.get(layerIndex);
            if (layer.minimumY()>=maximumY) break;
            int from=Math.max(layer.minimumY(),minimumY),to=Math.min(layer.maximumY(),maximumY);
            if (from<to) {
                if (layer.substrate()==NaturalTerrainProfile.Substrate.FLUID) {
                    throw invalid("FLUID_INTERSECTION",
                        "PAD_CUT_INTERVAL", column, from,
                        Map.of("interval_minimum_y",minimumY,
                            "interval_maximum_y_exclusive",maximumY,
                            "fluid_minimum_y",from,
                            "fluid_maximum_y_exclusive",to));
                }
                if (layer.substrate()==NaturalTerrainProfile.Substrate.UNSUITABLE) {
                    throw new InvalidCandidate("UNSUITABLE_SUPPORT");
                }
                if (layer.substrate()==NaturalTerrainProfile.Substrate.SOLID
                    || layer.substrate()==NaturalTerrainProfile.Substrate.BEARING) {
                    removed=Math.addExact(removed,to-from);
                }
            }
        }
        return removed;
    }

    /**
     * Lower-bound binary search for the first layer whose exclusive top is above minimumY, which
     * holds as long as the tops rise along the list; each probe costs a visit.
     */
    private static int firstLayerEndingAfter(List<NaturalTerrainProfile.Layer> layers,int minimumY,
        Budget budget
    ) {
        int start=0;
        int end=layers.size();
        while (start<end) {
            budget.visit();
            int midpoint=(start+end)>>>1;
            if (layers.get(midpoint).maximumY()<=minimumY) {
                start=midpoint+1;
            } else {
                end=midpoint;
            }
        }
        return start;
    }

    /**
     * Cut cost of covering water at waterY under a pad at surfaceY. Walking down from the natural
     * surface, the layer holding waterY must be fluid, and every block above the water up to the
     * natural surface must be air, solid or bearing. Only the solid or bearing blocks above
     * surfaceY count as removed. The walk stops after the water layer.
     */
    private static long capCoverCutWrites(NaturalTerrainProfile.Column column,int waterY,
        int surfaceY,Budget budget
    ) {
        long removed=0;
        boolean sawWater=false;
        List<NaturalTerrainProfile.Layer> layers=column.layers();
        for (int index=layers.size()-1;index>=0;index--) {
            budget.visit();
            NaturalTerrainProfile.Layer layer=layers.get(index);
            if (layer.minimumY()>=column.surfaceY()) continue;
            // Layers lying entirely below the water are never read.
            if (layer.maximumY()<=waterY) break;
            boolean containsWater=layer.minimumY()<=waterY && waterY<layer.maximumY();
            if (containsWater) {
                if (layer.substrate()!=NaturalTerrainProfile.Substrate.FLUID) {
                    throw new InvalidCandidate("SURFACE_WATER_CAP_FACT_MISMATCH");
                }
                sawWater=true;
            }
            int from=Math.max(layer.minimumY(),Math.addExact(waterY,1));
            int to=Math.min(layer.maximumY(),column.surfaceY());
            if (from<to) {
                if (layer.substrate()==NaturalTerrainProfile.Substrate.FLUID
                    || layer.substrate()==NaturalTerrainProfile.Substrate.UNSUITABLE) {
                    throw new InvalidCandidate("SURFACE_WATER_CAP_COVER_MISMATCH");
                }
                if (layer.substrate()==NaturalTerrainProfile.Substrate.SOLID
                    || layer.substrate()==NaturalTerrainProfile.Substrate.BEARING) {
                    // Only the part above the pad height is removed; the cover between the water
                    // and the pad stays in place.
                    removed=Math.addExact(removed,Math.max(0,to-Math.max(from,surfaceY)));
                }
            }
            if (containsWater) {
                break;
            }
        }
        // The caps named water here, so finding no layer that holds waterY is a mismatch.
        if (!sawWater) throw new InvalidCandidate("SURFACE_WATER_CAP_FACT_MISMATCH");
        return removed;
    }

    /**
     * Counts writes from top down to bottom, stopping at the first bearing block; every other
     * block that is not fluid or unsuitable, air included, counts as one write. Bearing ground
     * below bottom minus 1 leaves an unsupported underside and rejects.
     */
    private static long ordinaryFoundationWrites(NaturalTerrainProfile.Column column,int top,int bottom,
        int bearingY,Budget budget
    ) {
        long writes=0;
        for (int y=top;y>=bottom;y--) {
            budget.visit();
            NaturalTerrainProfile.Substrate substrate=column.substrateAt(y);
            if (substrate==NaturalTerrainProfile.Substrate.FLUID) {
                throw invalid("FLUID_INTERSECTION",
                    "ORDINARY_FOUNDATION_WRITE", column, y,
                    Map.of("write_y",y,"foundation_top_y",top,
                        "foundation_bottom_y",bottom,"bearing_y",bearingY));
            }
            if (substrate==NaturalTerrainProfile.Substrate.UNSUITABLE) {
                throw new InvalidCandidate("UNSUITABLE_SUPPORT");
            }
            if (substrate==NaturalTerrainProfile.Substrate.BEARING) {
                break;
            }
            writes=Math.incrementExact(writes);
        }
        // Checked after the walk, so fluid or unsuitable blocks in the span are reported first.
        if (bearingY<bottom-1) {
            throw invalid("FOUNDATION_DEPTH",
                "ORDINARY_FOUNDATION_UNDERSIDE", column, bottom,
                Map.of("foundation_bottom_y",bottom,"bearing_y",bearingY));
        }
        return writes;
    }

    /**
     * Groups deep foundation columns into four-connected components in cell order. Each component
     * must lie strictly inside the foundation bounds. It must be ringed by in-bounds, present,
     * unprotected, non-deep columns whose bearing ground reaches one below the foundation bottom
     * and is dry up to the top. Each block from a deep column's top down to its bottom is recorded
     * with its current substrate and must not be fluid, unsuitable or bearing.
     */
    private static ExactFinitePadSubbase.Plan finitePadPlan(NaturalTerrainProfile profile,Pad pad,
            ExactFinitePadSubbase.Specification finitePad,TreeMap<NaturalTerrainProfile.Cell,DeepFoundationColumn> deepColumns,
            TerrainOptimizationPolicy.Limits limits, Budget budget) {
        if (finitePad==null || deepColumns.isEmpty()) throw new InvalidCandidate("FINITE_PAD_SPECIFICATION");
        TreeSet<NaturalTerrainProfile.Cell> unvisited=new TreeSet<>(deepColumns.keySet());
        ArrayList<ExactFinitePadSubbase.Component> components=new ArrayList<>();
        while (!unvisited.isEmpty()) {
            NaturalTerrainProfile.Cell first=unvisited.first();
            ArrayDeque<NaturalTerrainProfile.Cell> pending=new ArrayDeque<>();
            TreeSet<NaturalTerrainProfile.Cell> component=new TreeSet<>();
            pending.add(first);unvisited.remove(first);
            while(!pending.isEmpty()){budget.visit();NaturalTerrainProfile.Cell cell=pending.removeFirst();
                component.add(cell);
                if (!finitePad.foundationBounds().strictlyContains(cell)) {
                    throw new InvalidCandidate("FINITE_PAD_EXPOSED_COMPONENT");
                }
                for (int[] d:DIRECTIONS){NaturalTerrainProfile.Cell next=cell.offset(d[0],d[1]);
                    if (unvisited.remove(next)) pending.addLast(next);}
            }
            // The boundary is every orthogonal neighbour outside the component; each such cell
            // becomes part of the bearing ring.
            TreeSet<NaturalTerrainProfile.Cell> boundary=new TreeSet<>();
            for (NaturalTerrainProfile.Cell cell:component)for(int[] d:DIRECTIONS){budget.visit();
                NaturalTerrainProfile.Cell neighbour=cell.offset(d[0],d[1]);if(!component.contains(neighbour))boundary.add(neighbour);}
            ArrayList<ExactFinitePadSubbase.BearingRingColumn> bearing=new ArrayList<>();
            for (NaturalTerrainProfile.Cell cell:boundary){
                // A ring cell that is itself deep, or lies outside the bounds, means the component
                // is not enclosed by supporting columns.
                if(!finitePad.foundationBounds().contains(cell) || deepColumns.containsKey(cell))
                    throw new InvalidCandidate("FINITE_PAD_BEARING_RING");
                NaturalTerrainProfile.Column column=profile.columns().get(cell);
                if (column==null || column.protectedCell()) throw new InvalidCandidate("FINITE_PAD_BEARING_RING");
                int top=finitePad.foundationTopY(pad.surfaceY());
                // Here bottom is one below the foundation bottom, so the ring's bearing ground
                // must reach at least that block.
                int bottom=Math.subtractExact(finitePad.foundationBottomY(pad.surfaceY()),1);
                int bearingTop=highestBearingWithin(column,bottom,Math.addExact(top,1),budget);
                if (bearingTop<bottom) throw new InvalidCandidate("FINITE_PAD_BEARING_RING");
                requireDryKnownInterval(column,bearingTop,Math.addExact(top,1),budget);
                bearing.add(new ExactFinitePadSubbase.BearingRingColumn(cell,bearingTop));
            }
            ArrayList<ExactFinitePadSubbase.WriteCell> writes=new ArrayList<>();
            for (NaturalTerrainProfile.Cell cell:component){
                DeepFoundationColumn deep=deepColumns.get(cell);
                // The deep column must be known and dry from one below its bottom up to its top,
                // the same span assess checked.
                requireDryKnownInterval(profile.column(cell),Math.subtractExact(deep.foundationBottomY(),1),
                    Math.addExact(deep.foundationTopY(),1),budget);
                // The writes run from the top down and include the bottom block.
                for (int y=deep.foundationTopY();y>=deep.foundationBottomY();y--){budget.visit();
                    NaturalTerrainProfile.Substrate substrate=profile.column(cell).substrateAt(y);
                    if(substrate==NaturalTerrainProfile.Substrate.FLUID)
                        throw new InvalidCandidate("FLUID_INTERSECTION");
                    if(substrate==NaturalTerrainProfile.Substrate.UNSUITABLE ||
                        substrate==NaturalTerrainProfile.Substrate.BEARING)
                        throw new InvalidCandidate("FINITE_PAD_SUPPORT_MISMATCH");
                    writes.add(new ExactFinitePadSubbase.WriteCell(cell.x(),y,cell.z(),substrate));
                }
            }
            components.add(ExactFinitePadSubbase.Component.create(
                new ArrayList<>(component),bearing,writes));
        }
        ExactFinitePadSubbase.Plan plan=ExactFinitePadSubbase.Plan.create(
            finitePad,pad.surfaceY(),components);
        // Checks this plan on its own; assess adds the combined plan's writes to the layout's fill
        // and checks again.
        if(plan.actualWriteCount()>limits.maxTotalFill())throw new InvalidCandidate("FILL_VOLUME");
        return plan;
    }

    private static boolean mayCap(ExactSurfaceWaterPadCaps.Result caps,NaturalTerrainProfile.Cell cell
    ) {
        return caps != null && caps.mayCap(cell);
    }

    /**
     * Groups roofed water columns into four-connected components, seeded from the lowest remaining
     * cell. For each column it records every block from its stored foundationBottomY up to the
     * foundation top at the pad height, with the current substrate.
     */
    private static List<ExactFinitePadSubbase.Component> footprintWaterRoofs(
        NaturalTerrainProfile profile, Pad pad,
        ExactFinitePadSubbase.Specification specification,
        TreeMap<NaturalTerrainProfile.Cell,ExactFinitePadSubbase.RetainedWaterColumn> cells,
        Budget budget
    ) {
        TreeSet<NaturalTerrainProfile.Cell> unvisited=new TreeSet<>(cells.keySet());
        ArrayList<ExactFinitePadSubbase.Component> components=new ArrayList<>();
        int topY=specification.foundationTopY(pad.surfaceY());
        while(!unvisited.isEmpty()){
            ArrayDeque<NaturalTerrainProfile.Cell> pending=new ArrayDeque<>();
            pending.add(unvisited.pollFirst());
            ArrayList<NaturalTerrainProfile.Cell> componentCells=new ArrayList<>();
            ArrayList<ExactFinitePadSubbase.WriteCell> writes=new ArrayList<>();
            ArrayList<ExactFinitePadSubbase.RetainedWaterColumn> retainedColumns=new ArrayList<>();
            while(!pending.isEmpty()){
                budget.visit();NaturalTerrainProfile.Cell cell=pending.removeFirst();
                ExactFinitePadSubbase.RetainedWaterColumn retained=cells.get(cell);
                componentCells.add(cell);retainedColumns.add(retained);
                for(int y=retained.foundationBottomY();y<=topY;y++){budget.visit();
                    writes.add(new ExactFinitePadSubbase.WriteCell(cell.x(),y,cell.z(),
                        profile.column(cell).substrateAt(y)));
                }
                for(int[]direction:DIRECTIONS){budget.visit();
                    NaturalTerrainProfile.Cell neighbour=cell.offset(direction[0],direction[1]);
                    if(unvisited.remove(neighbour)) pending.addLast(neighbour);
                }
            }
            components.add(ExactFinitePadSubbase.Component.waterRoof(componentCells,writes,
                retainedColumns));
        }
        return List.copyOf(components);
    }

    private static OptionalInt candidateWaterBlockY(
        ExactSurfaceWaterPadCaps.Result caps, NaturalTerrainProfile.Cell cell
    ) {
        return caps == null ? OptionalInt.empty() : caps.candidateWaterBlockY(cell);
    }

    /**
     * Computes the remainder once per origin and reuses it for later heights; Long.MIN_VALUE marks
     * the empty slot.
     */
    private static long cachedUnusableRemainder(NaturalTerrainProfile profile,Set<NaturalTerrainProfile.Cell> selected,
            int minimumArea,Budget budget,long[] cache){
        if(cache.length!=1)throw new IllegalArgumentException("Unusable-remainder cache has invalid scope");
        if(cache[0]==Long.MIN_VALUE)cache[0]=unusableRemainder(profile,selected,minimumArea,budget);
        return cache[0];
    }
    /**
     * Sums the area of enclosed pockets of dry, unprotected, unplanned cells that are too small to
     * use. Regions are four-connected flood fills, and a region with any cell next to a missing
     * column touches the edge and is never counted. An enclosed region counts when its area is
     * below minimumArea or its bounding box spans fewer than three cells in x or z; an enclosed 2
     * by 5 pocket has an x span of 1 and adds 10.
     */
    private static long unusableRemainder(NaturalTerrainProfile profile,Set<NaturalTerrainProfile.Cell> selected,
            int minimumArea,Budget budget){
        // Seeding seen with the planned cells makes the pads act as walls between regions.
        Set<NaturalTerrainProfile.Cell> seen=new HashSet<>(selected); long result=0;
        for(NaturalTerrainProfile.Cell start:profile.columns().keySet()) if(!seen.contains(start)&&dryUnprotected(profile,start)){
            ArrayDeque<NaturalTerrainProfile.Cell> pending=new ArrayDeque<>(); pending.add(start);seen.add(start);
            long area=0;boolean exterior=false; int minX=start.x(),maxX=minX,minZ=start.z(),maxZ=minZ;
            while(!pending.isEmpty()){budget.visit();NaturalTerrainProfile.Cell cell=pending.removeFirst();area++;
                minX=Math.min(minX,cell.x());maxX=Math.max(maxX,cell.x());minZ=Math.min(minZ,cell.z());maxZ=Math.max(maxZ,cell.z());
                // A neighbour that is wet or protected is marked seen so it is not retried, but it
                // is not entered.
                for(int[] d:DIRECTIONS){NaturalTerrainProfile.Cell neighbour=cell.offset(d[0],d[1]);
                    if(!profile.columns().containsKey(neighbour)) exterior=true;
                    else if(seen.add(neighbour)&&dryUnprotected(profile,neighbour)) pending.add(neighbour);}
            }
            if(!exterior&&(area<minimumArea||(long)maxX-minX<2||(long)maxZ-minZ<2)) result=Math.addExact(result,area);
        }
        return result;
    }
    /**
     * Cells that could hold a pad: unprotected, above the profile floor, and with a top block that
     * is not fluid.
     */
    private static boolean dryUnprotected(NaturalTerrainProfile profile,NaturalTerrainProfile.Cell cell){
        NaturalTerrainProfile.Column column=profile.column(cell);
        return !column.protectedCell()&&column.surfaceY()>profile.minimumY()
            &&column.substrateAt(column.surfaceY()-1)!=NaturalTerrainProfile.Substrate.FLUID;
    }
    /**
     * The planned height where a pad covers the cell, otherwise the natural surface.
     */
    private static int height(NaturalTerrainProfile natural,Map<NaturalTerrainProfile.Cell,Integer> surfaces,
            NaturalTerrainProfile.Cell cell){Integer y=surfaces.get(cell);return y==null?natural.column(cell).surfaceY():y;}
    /**
     * Beam order: lower score first, then pads compared pairwise by ID, origin and height, then
     * fewer pads first, so ties break the same way on every run.
     */
    private static int compare(State left,State right){int order=Long.compare(left.score(),right.score());
        for(int i=0;order==0&&i<Math.min(left.pads().size(),right.pads().size());i++){Pad leftPad=left.pads().get(i),rightPad=right.pads().get(i);
            order=leftPad.id().compareTo(rightPad.id());if(order==0)order=leftPad.origin().compareTo(rightPad.origin());if(order==0)order=Integer.compare(leftPad.surfaceY(),rightPad.surfaceY());}
        return order==0?Integer.compare(left.pads().size(),right.pads().size()):order;}
    /**
     * Hashes everything that shapes the search: a tag chosen by whether caps and finite pads are
     * present, the profile digest, the policy root, the caps root when present, the count and
     * roots of the specifications in pad-ID order, and the sorted requests. Witnesses and variant
     * digests embed this value.
     */
    private static String inputDigest(NaturalTerrainProfile natural,List<TerrainPadRequest> requests,
            TerrainOptimizationPolicy policy,ExactSurfaceWaterPadCaps.Result surfaceWater,
            Map<String,ExactFinitePadSubbase.Specification> finitePads){
        return TerrainDigests.hash(d->{TerrainDigests.put(d,
                surfaceWater!=null && !finitePads.isEmpty()
                    ? "dtc-cities:terrain-optimization-input:v8-pad-support-water-roof"
                    : !finitePads.isEmpty()
                    ? "dtc-cities:terrain-optimization-input:v5-footprint-water-roof"
                    : surfaceWater==null
                    ? "dtc-cities:terrain-optimization-input:v1"
                    : "dtc-cities:terrain-optimization-input:v3-pad-support-water-roof");
            TerrainDigests.put(d,natural.canonicalDigest());TerrainDigests.put(d,policy.canonicalRootSha256());
            if(surfaceWater!=null)TerrainDigests.put(d,surfaceWater.rootSha256());
            if(!finitePads.isEmpty()){
                TerrainDigests.put(d,finitePads.size());
                finitePads.values().forEach(specification->TerrainDigests.put(d,specification.rootSha256()));
            }
            TerrainDigests.put(d,requests.size());requests.forEach(request->TerrainDigests.put(d,request));});}
    /**
     * Counts are incremented with addExact, so an overflowing count surfaces as
     * ArithmeticException.
     */
    private static void reject(Map<String,Long> counters,String key){counters.merge(key,1L,Math::addExact);}
    /**
     * Accepts exactly 64 lowercase hex digits; null or any other form throws
     * IllegalArgumentException naming the description.
     */
    private static String requireRoot(String root, String description) {
        if (root == null || !root.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(description + " root is not lowercase SHA-256");
        }
        return root;
    }
    /**
     * Status is REJECTED exactly when no variant survived. The digest covers a tag, the input
     * digest, the status, the variant digests, the rejection counts in key order, both budget
     * counters and the pending gates.
     */
    private static Result result(String input,List<Variant> variants,Map<String,Long> counters,Budget budget){
        Status status=variants.isEmpty()?Status.REJECTED:Status.PROVISIONAL;
        return new Result(status,variants,counters,budget.evaluations,budget.visits,PENDING,
            TerrainDigests.hash(d->{TerrainDigests.put(d,"dtc-cities:terrain-optimization-result:v1");
                TerrainDigests.put(d,input);TerrainDigests.put(d,status);
                variants.forEach(v->TerrainDigests.put(d,v.canonicalDigest()));
                new TreeMap<>(counters).forEach((k,v)->{TerrainDigests.put(d,k);TerrainDigests.put(d,v);});
                TerrainDigests.put(d,budget.evaluations);TerrainDigests.put(d,budget.visits);PENDING.forEach(v->TerrainDigests.put(d,v));}));}

    /**
     * Receives diagnostic witnesses. NONE is matched by identity, so unobserved runs build no
     * witnesses; truncated is called at most once, after the witness cap is reached.
     */
    @FunctionalInterface public interface DiagnosticObserver {
        DiagnosticObserver NONE = ignored -> {};
        void rejected(DiagnosticWitness witness);
        default void truncated() {}
    }
    /**
     * One rejected candidate: its input root, pad, origin, chosen height or null, reason and
     * branch, the failing cell and its natural surface, and a focus height with observed values.
     * It also holds up to MAX_DIAGNOSTIC_LAYERS layers from a column that has totalColumnLayers
     * layers.
     */
    public record DiagnosticWitness(String optimizerInputRootSha256,String padId,NaturalTerrainProfile.Cell origin,
        Integer selectedSurfaceY,String reason,String branch,NaturalTerrainProfile.Cell failingCell,
        Integer naturalSurfaceY,Integer focusY,Map<String,Integer> observedValues,
        List<NaturalTerrainProfile.Layer> representativeLayers,int totalColumnLayers) {
        /**
         * The compact constructor bounds the excerpt, caps totalColumnLayers at 4096, and copies
         * the values into a key-sorted unmodifiable map and the layers into an immutable list.
         */
        public DiagnosticWitness{requireRoot(optimizerInputRootSha256,"observed optimizer input");
            Objects.requireNonNull(padId);Objects.requireNonNull(origin);Objects.requireNonNull(reason);
            Objects.requireNonNull(branch); if(observedValues.size()>MAX_DIAGNOSTIC_LAYERS
                || representativeLayers.size()>MAX_DIAGNOSTIC_LAYERS
                || totalColumnLayers<representativeLayers.size()
                || totalColumnLayers>4096)
                throw new IllegalArgumentException("Optimizer diagnostic witness exceeds its excerpt bounds");
            observedValues=Collections.unmodifiableMap(new TreeMap<>(observedValues));
            representativeLayers=List.copyOf(representativeLayers);
        }
        /**
         * True when the excerpt leaves out some of the column's layers.
         */
        public boolean layersTruncated(){return totalColumnLayers>representativeLayers.size();}
        public boolean runtimeEligible(){return false;}
        public boolean authorizesMaterialization(){return false;}
    }
    /**
     * Per-run gate between failures and the observer. It counts emitted witnesses and turns any
     * observer exception into IllegalStateException, which escapes optimize because only Abort and
     * ArithmeticException are caught there.
     */
    private static final class DiagnosticBudget {
        private final DiagnosticObserver observer; private int emitted; private boolean truncated;
        DiagnosticBudget(DiagnosticObserver observer){this.observer=observer;}
        void observe(String input,TerrainPadRequest request,NaturalTerrainProfile.Cell origin,
            Integer selectedSurfaceY,InvalidCandidate failure){
            if(observer==DiagnosticObserver.NONE) return;
            try{if(emitted>=MAX_DIAGNOSTIC_WITNESSES){if(!truncated){truncated=true;observer.truncated();}
                    return;}
                emitted++;FailureDetail detail=failure.detail;
                // Failures without detail carry no column or cell, so their witness has the branch
                // UNSPECIFIED_FAILURE_SITE, a null surface and focus, and empty values and layers.
                NaturalTerrainProfile.Column column=detail==null?null:detail.column();
                observer.rejected(new DiagnosticWitness(input,request.id(),origin,selectedSurfaceY,
                    failure.getMessage(),detail==null?"UNSPECIFIED_FAILURE_SITE":detail.branch(),
                    failure.cell,column==null?null:column.surfaceY(),
                    detail==null?null:detail.focusY(),detail==null?Map.of():detail.values(),
                    detail==null?List.of():diagnosticLayers(column,detail.focusY()),
                    column==null?0:column.layers().size()));
            }catch(RuntimeException e){throw new IllegalStateException("Optimizer diagnostic observer failed",e);}
        }
    }
    /**
     * Picks up to MAX_DIAGNOSTIC_LAYERS layers around the focus height. A binary search finds the
     * first layer whose top exceeds focusY. The first and last layers are always kept, then
     * indices widen out from the focus, below before above, until the quota is met. With 40 layers
     * and focus index 20, indices 0, 39 and 13 through 26 are chosen.
     */
    private static List<NaturalTerrainProfile.Layer> diagnosticLayers(
        NaturalTerrainProfile.Column column,int focusY
    ){
        List<NaturalTerrainProfile.Layer> layers=column.layers();
        if(layers.size()<=MAX_DIAGNOSTIC_LAYERS) return layers;
        int start=0,end=layers.size();
        while(start<end){int middle=(start+end)>>>1;
            if(layers.get(middle).maximumY()<=focusY) start=middle+1; else end=middle;}
        // Clamping covers a focus height above every layer's top.
        int focus=Math.min(start,layers.size()-1);
        TreeSet<Integer> selected=new TreeSet<>();
        selected.add(0); selected.add(layers.size()-1);
        for(int radius=0;selected.size()<MAX_DIAGNOSTIC_LAYERS;radius++){
            int below=focus-radius,above=focus+radius;
            if(below>=0) selected.add(below);
            if(selected.size()<MAX_DIAGNOSTIC_LAYERS&&above<layers.size()) selected.add(above);
        }
        return selected.stream().map(layers::get).toList();
    }
    private record FailureDetail(String branch,NaturalTerrainProfile.Column column,int focusY,
        Map<String,Integer> values){}
    /**
     * Builds a detailed failure with no cell yet; the at call in assess adds the cell afterwards.
     */
    private static InvalidCandidate invalid(String reason,String branch,
        NaturalTerrainProfile.Column column,int focusY,Map<String,Integer> values){
        return new InvalidCandidate(reason,new FailureDetail(branch,column,focusY,values),null);
    }
    /**
     * Beam entry: pads in insertion order, planned heights by cell, subbase plans, costs and
     * score; only the seed state has null costs.
     */
    private record State(List<Pad> pads,Map<NaturalTerrainProfile.Cell,Integer> surfaces,
        List<ExactFinitePadSubbase.Plan> finitePadSubbases,TerrainVariantCosts costs,long score){
        private State{finitePadSubbases=List.copyOf(finitePadSubbases);}
    }
    private record Assessment(TerrainVariantCosts costs,
        List<ExactFinitePadSubbase.Plan> finitePadSubbases) {
        private Assessment {
            Objects.requireNonNull(costs,"terrain costs");
            finitePadSubbases=List.copyOf(finitePadSubbases);
        }
    }
    /**
     * Authored foundation column with no bearing ground in reach, grouped later by finitePadPlan.
     */
    private record DeepFoundationColumn(NaturalTerrainProfile.Cell cell,int foundationTopY,int foundationBottomY) {}

    /**
     * Undirected cell pair; of orders its ends so that both directions map to one key in seen and
     * macro.
     */
    private record Edge(NaturalTerrainProfile.Cell first,NaturalTerrainProfile.Cell second){
        static Edge of(NaturalTerrainProfile.Cell x,NaturalTerrainProfile.Cell y){return x.compareTo(y)<0?new Edge(x,y):new Edge(y,x);}}
    /**
     * Both checks test before they increment, so exactly maxEvaluations evaluations and
     * maxCellVisits visits are allowed, and the next one throws Abort.
     */
    private static final class Budget{private final TerrainOptimizationPolicy.Limits limits;
        private long evaluations,visits; Budget(TerrainOptimizationPolicy.Limits limits){this.limits=limits;}
        void evaluate(){if(evaluations>=limits.maxEvaluations())throw new Abort("SEARCH_BUDGET");evaluations++;}
        void visit(){if(visits>=limits.maxCellVisits())throw new Abort("CELL_BUDGET");visits++;}}
    /**
     * Rejects one candidate. It is built with suppression and stack-trace capture turned off, so
     * frequent rejections skip stack capture; detail and cell feed the witnesses.
     */
    private static final class InvalidCandidate extends RuntimeException {
        private final FailureDetail detail;
        private final NaturalTerrainProfile.Cell cell;

        InvalidCandidate(String reason){
            this(reason,null,null);
        }

        InvalidCandidate(String reason,FailureDetail detail,NaturalTerrainProfile.Cell cell){
            super(reason,null,false,false);
            this.detail=detail;
            this.cell=cell;
        }

        /**
         * Only a detailed failure that has no cell yet gets a new copy naming the cell; otherwise
         * the same exception is returned, which keeps the innermost cell.
         */
        InvalidCandidate at(NaturalTerrainProfile.Cell cell){
            return this.cell==null && detail!=null ? new InvalidCandidate(getMessage(),detail,cell) : this;
        }
    }
    /**
     * Ends the whole run with its reason. It is not an InvalidCandidate, so the candidate handlers
     * let it through.
     */
    private static final class Abort extends RuntimeException {Abort(String reason){super(reason,null,false,false);}}

    /**
     * A placed pad: its ID, origin cell, width, depth and planned surface height.
     */
    public record Pad(String id,NaturalTerrainProfile.Cell origin,int width,int depth,int surfaceY){}
    public enum Status {PROVISIONAL,REJECTED}
    /**
     * Variant sorts its plans and rejects two plans with the same pad ID.
     */
    public record Variant(List<Pad> pads,TerrainVariantCosts costs,long score,
            List<ExactFinitePadSubbase.Plan> finitePadSubbases,String canonicalDigest){
        public Variant{pads=List.copyOf(pads);Objects.requireNonNull(costs);
            // The plans are sorted here, so callers may pass them in any order.
            finitePadSubbases=finitePadSubbases.stream().sorted().toList();
            if(new HashSet<>(finitePadSubbases.stream()
                .map(ExactFinitePadSubbase.Plan::padId).toList()).size()!=finitePadSubbases.size())
                throw new IllegalArgumentException("Finite-pad plan ID is duplicated");}
        /**
         * Convenience form for variants that have no subbase plans.
         */
        public Variant(List<Pad> pads,TerrainVariantCosts costs,long score,String canonicalDigest){
            this(pads,costs,score,List.of(),canonicalDigest); }
    }
    /**
     * Result copies its collections and sorts the rejections by key. best is the first variant,
     * the lowest score in beam order, and is empty for a rejected run.
     */
    public record Result(Status status,List<Variant> variants,Map<String,Long> rejections,long evaluatedCandidates,
            long cellVisits,List<String> pendingGates,String canonicalDigest){
        public Result{variants=List.copyOf(variants);rejections=Collections.unmodifiableMap(new TreeMap<>(rejections));
            pendingGates=List.copyOf(pendingGates);}
        public Optional<Variant> best(){return variants.stream().findFirst();} public boolean runtimeEligible(){return false;}}
}
