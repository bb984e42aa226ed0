/*
 * Holds an immutable, checked batch of junction road-function sign bindings that all share one
 * route revision and the same six input SHA-256 roots, together with the successful receipt that
 * reports them. The constructor copies the bindings into canonical order and checks each one
 * against the set's revision and roots. It also indexes them by site id, rejecting repeats, and
 * cross-checks the totals against the receipt. Only then does it derive the intent list, the site
 * map and the set's own digest. Accessors expose read-only views, and each of the seven permission
 * queries returns false.
 */
package com.ixnovik.roadnetwork.signage.junction.function;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Instances can only be built through issue, which needs an IssueProof; every field is fixed once
 * the constructor's checks pass.
 */
public final class JunctionRoadFunctionSignBindingSet {
    private final List<JunctionRoadFunctionSignBinding> bindings;
    private final List<JunctionDirectionalSignIntent> intents;
    /**
     * Maps site id to binding in String natural order, with exactly one binding per site because
     * the constructor rejects a repeated site id.
     */
    private final NavigableMap<String, JunctionRoadFunctionSignBinding> bindingsBySite;
    private final long routeRevision;
    private final String graphRootSha256;
    private final String engineeringRootSha256;
    private final String alignmentRootSha256;
    private final String junctionRoutingTopologyRootSha256;
    private final String roadFunctionPlanRootSha256;
    private final String limitsRootSha256;
    private final JunctionRoadFunctionSignReceipt receipt;
    private final String rootSha256;

    /**
     * All rules are checked before the views are derived, so rejected input never yields a partly
     * built set. A broken rule throws IllegalArgumentException, a null receipt, list or binding
     * throws NullPointerException, and a destination total beyond the long range throws
     * ArithmeticException.
     */
    private JunctionRoadFunctionSignBindingSet(
            IssueProof proof,
            List<JunctionRoadFunctionSignBinding> suppliedBindings,
            long routeRevision,
            String graphRootSha256,
            String engineeringRootSha256,
            String alignmentRootSha256,
            String junctionRoutingTopologyRootSha256,
            String roadFunctionPlanRootSha256,
            String limitsRootSha256,
            JunctionRoadFunctionSignReceipt receipt
    ) {
        // The proof is only checked for null here; the sealed IssueProof type limits which code
        // can produce one.
        if (proof == null) {
            throw new IllegalArgumentException("missing issue proof");
        }
        // Revisions start at 1, so 0 and negative values are rejected.
        if (routeRevision < 1L) {
            throw new IllegalArgumentException("invalid routeRevision");
        }
        this.routeRevision = routeRevision;
        // Each root must pass CanonicalSha256.isSha256 before any binding or the receipt is
        // compared against it.
        this.graphRootSha256 = requireRoot(graphRootSha256, "graphRootSha256");
        this.engineeringRootSha256 = requireRoot(engineeringRootSha256, "engineeringRootSha256");
        this.alignmentRootSha256 = requireRoot(alignmentRootSha256, "alignmentRootSha256");
        this.junctionRoutingTopologyRootSha256 = requireRoot(junctionRoutingTopologyRootSha256, "junctionRoutingTopologyRootSha256");
        this.roadFunctionPlanRootSha256 = requireRoot(roadFunctionPlanRootSha256, "roadFunctionPlanRootSha256");
        this.limitsRootSha256 = requireRoot(limitsRootSha256, "limitsRootSha256");
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        Objects.requireNonNull(suppliedBindings, "suppliedBindings");
        // Sorting a copy leaves the caller's list untouched and fixes the order used for bindings,
        // intents and the digest, so the same bindings in any input order give the same root.
        var ordered = new ArrayList<>(suppliedBindings);
        ordered.sort(JunctionRoadFunctionSignBinding.CANONICAL_ORDER);
        // Empty input is refused, so every set holds at least one binding.
        if (ordered.isEmpty()) {
            throw new IllegalArgumentException("empty sign binding set");
        }
        var bySite = new TreeMap<String, JunctionRoadFunctionSignBinding>();
        var destinationCount = 0L;
        for (var binding : ordered) {
            var checked = Objects.requireNonNull(binding, "binding");
            // Sums destination node ids across all bindings for the receipt check below. For
            // example, bindings with 2 and 3 destinations give 5, which must equal
            // receipt.submittedTargets(); addExact throws rather than wrapping.
            destinationCount = Math.addExact(destinationCount, checked.destinationNodeIds().size());
            // Because of short-circuit evaluation, putIfAbsent runs only after the revision and
            // all roots match. A non-null return means the site id was already taken, and any
            // failed test rejects the whole set.
            if (checked.routeRevision() != routeRevision
                    || !checked.graphRootSha256().equals(graphRootSha256)
                    || !checked.engineeringRootSha256().equals(engineeringRootSha256)
                    || !checked.alignmentRootSha256().equals(alignmentRootSha256)
                    || !checked.junctionRoutingTopologyRootSha256().equals(junctionRoutingTopologyRootSha256)
                    || !checked.roadFunctionPlanRootSha256().equals(roadFunctionPlanRootSha256)
                    || !checked.limitsRootSha256().equals(limitsRootSha256)
                    || bySite.putIfAbsent(checked.siteId(), checked) != null) {
                throw new IllegalArgumentException("inconsistent or duplicate junction sign binding");
            }
        }
        // A NONE receipt already requires issuedBindings to equal submittedIntents, so these
        // checks also tie the submitted intent count to the number of bindings. The receipt
        // carries no route revision, so only the roots are compared here.
        if (receipt.outcome() != JunctionRoadFunctionSignFailure.NONE
                || receipt.issuedBindings() != ordered.size()
                || destinationCount != receipt.submittedTargets()
                || !receipt.graphRootSha256().equals(graphRootSha256)
                || !receipt.engineeringRootSha256().equals(engineeringRootSha256)
                || !receipt.alignmentRootSha256().equals(alignmentRootSha256)
                || !receipt.junctionRoutingTopologyRootSha256().equals(junctionRoutingTopologyRootSha256)
                || !receipt.roadFunctionPlanRootSha256().equals(roadFunctionPlanRootSha256)
                || !receipt.limitsRootSha256().equals(limitsRootSha256)) {
            throw new IllegalArgumentException("junction sign binding receipt mismatch");
        }
        this.bindings = List.copyOf(ordered);
        // toList gives an unmodifiable list with one intent per binding, in the same canonical
        // order.
        this.intents = this.bindings.stream().map(JunctionRoadFunctionSignBinding::intent).toList();
        this.bindingsBySite = Collections.unmodifiableNavigableMap(bySite);
        // Runs last because calculateRoot reads the bindings list and every root field assigned
        // above.
        this.rootSha256 = calculateRoot();
    }

    /**
     * Package-private factory that passes straight to the constructor, so every check there
     * applies.
     */
    static JunctionRoadFunctionSignBindingSet issue(
            IssueProof proof,
            List<JunctionRoadFunctionSignBinding> suppliedBindings,
            long routeRevision,
            String graphRootSha256,
            String engineeringRootSha256,
            String alignmentRootSha256,
            String junctionRoutingTopologyRootSha256,
            String roadFunctionPlanRootSha256,
            String limitsRootSha256,
            JunctionRoadFunctionSignReceipt receipt
    ) {
        return new JunctionRoadFunctionSignBindingSet(
                proof, suppliedBindings, routeRevision, graphRootSha256,
                engineeringRootSha256, alignmentRootSha256, junctionRoutingTopologyRootSha256,
                roadFunctionPlanRootSha256, limitsRootSha256, receipt
        );
    }

    public List<JunctionRoadFunctionSignBinding> bindings() {
        return bindings;
    }

    public List<JunctionDirectionalSignIntent> intents() {
        return intents;
    }

    /**
     * A null siteId throws NullPointerException; an unknown site gives an empty Optional.
     */
    public Optional<JunctionRoadFunctionSignBinding> bindingAtSite(String siteId) {
        Objects.requireNonNull(siteId, "siteId");
        return Optional.ofNullable(bindingsBySite.get(siteId));
    }

    public long routeRevision() {
        return routeRevision;
    }

    public String graphRootSha256() {
        return graphRootSha256;
    }

    public String engineeringRootSha256() {
        return engineeringRootSha256;
    }

    public String alignmentRootSha256() {
        return alignmentRootSha256;
    }

    public String junctionRoutingTopologyRootSha256() {
        return junctionRoutingTopologyRootSha256;
    }

    public String roadFunctionPlanRootSha256() {
        return roadFunctionPlanRootSha256;
    }

    public String limitsRootSha256() {
        return limitsRootSha256;
    }

    public JunctionRoadFunctionSignReceipt receipt() {
        return receipt;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * This query and the six below return a constant false, whatever the set contains.
     */
    public boolean materializationAuthorized() {
        return false;
    }

    public boolean physicalPlacementAuthorized() {
        return false;
    }

    public boolean persistenceAuthorized() {
        return false;
    }

    public boolean mayAccessWorld() {
        return false;
    }

    public boolean mayLoadChunks() {
        return false;
    }

    public boolean worldAccessAuthorized() {
        return false;
    }

    public boolean chunkLoadingAuthorized() {
        return false;
    }

    /**
     * Feeds a fixed domain label, the revision, the six input roots, the receipt digest and the
     * binding count, then each binding root in canonical order. Changing the label, the order or
     * the fields changes every set root.
     */
    private String calculateRoot() {
        var sha = new CanonicalSha256("dtc-road-network:junction-road-function-sign-binding-set:v2")
                .put(routeRevision)
                .put(graphRootSha256)
                .put(engineeringRootSha256)
                .put(alignmentRootSha256)
                .put(junctionRoutingTopologyRootSha256)
                .put(roadFunctionPlanRootSha256)
                .put(limitsRootSha256)
                .put(receipt.rootSha256())
                .put(bindings.size());
        bindings.forEach(binding -> sha.put(binding.rootSha256()));
        return sha.finish();
    }

    private static String requireRoot(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + name);
        }
        return value;
    }

    /**
     * Sealed with a single permitted implementation, so only
     * JunctionRoadFunctionSignAdapter.BindingSetIssueProof can satisfy the constructor's proof
     * parameter.
     */
    sealed interface IssueProof permits JunctionRoadFunctionSignAdapter.BindingSetIssueProof {
    }
}
