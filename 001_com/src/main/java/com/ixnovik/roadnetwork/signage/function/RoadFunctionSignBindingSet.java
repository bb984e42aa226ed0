/*
 * Gathers every binding issued for one route revision into a sorted, immutable set whose bindings,
 * roots and receipt must all agree. Instances come only from issue, which takes an IssueProof, and
 * the sealed IssueProof admits only RoadFunctionSignAdapter.BindingSetIssueProof. The constructor
 * copies the caller's list and sorts it by CANONICAL_ORDER. It then checks each binding against
 * the set's revision and roots, indexes the bindings by site id while rejecting repeated sites,
 * and requires a successful receipt with matching count and roots. Finally it hashes the whole set
 * into rootSha256.
 */
package com.ixnovik.roadnetwork.signage.function;

import com.ixnovik.roadnetwork.signage.SignSite;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Immutable roadway-owned handoff from road-function assignments to the sign-placement boundary.
 */
public final class RoadFunctionSignBindingSet {
  private final List<RoadFunctionSignBinding> bindings;
  private final List<SignSite> sites;
  /**
   * Keyed by site id, and because it is a TreeMap it iterates in id order. Each site maps to
   * exactly one binding.
   */
  private final NavigableMap<String, RoadFunctionSignBinding> bindingsBySite;
  private final long routeRevision;
  private final String graphRootSha256;
  private final String engineeringRootSha256;
  private final String roadFunctionPlanRootSha256;
  private final String limitsRootSha256;
  private final RoadFunctionSignReceipt receipt;
  private final String rootSha256;

  private RoadFunctionSignBindingSet(IssueProof proof, List<RoadFunctionSignBinding> suppliedBindings,
    long routeRevision, String graphRootSha256, String engineeringRootSha256,
    String roadFunctionPlanRootSha256, String limitsRootSha256,
    RoadFunctionSignReceipt receipt) {
    // Only the presence of a proof is checked. Any instance of the sealed type is accepted.
    if (proof == null) throw new IllegalArgumentException("missing issue proof");
    if (routeRevision < 1L) throw new IllegalArgumentException("invalid routeRevision");
    this.routeRevision = routeRevision;
    this.graphRootSha256 = requireRoot(graphRootSha256, "graphRootSha256");
    this.engineeringRootSha256 =
      requireRoot(engineeringRootSha256, "engineeringRootSha256");
    this.roadFunctionPlanRootSha256 =
      requireRoot(roadFunctionPlanRootSha256, "roadFunctionPlanRootSha256");
    this.limitsRootSha256 = requireRoot(limitsRootSha256, "limitsRootSha256");
    this.receipt = Objects.requireNonNull(receipt, "receipt");

    Objects.requireNonNull(suppliedBindings, "suppliedBindings");
    // Sorting a copy leaves the caller's list untouched. Because the list is sorted, supplying the
    // same bindings in any order yields the same bindings list and the same root.
    ArrayList<RoadFunctionSignBinding> ordered = new ArrayList<>(suppliedBindings);
    ordered.sort(RoadFunctionSignBinding.CANONICAL_ORDER);
    if (ordered.isEmpty()) throw new IllegalArgumentException("empty sign binding set");
    TreeMap<String, RoadFunctionSignBinding> map = new TreeMap<>();
    for (RoadFunctionSignBinding binding : ordered) {
      RoadFunctionSignBinding checked = Objects.requireNonNull(binding, "binding");
      // Each binding must carry the set's revision and its graph, engineering and plan roots.
      // Bindings hold no limits root, so that root is checked only on the receipt. putIfAbsent
      // both records the binding and detects a repeated site id. For example, a second binding for
      // site "s1" returns the first one and the whole set is rejected.
      if (checked.routeRevision() != routeRevision
        || !checked.graphRootSha256().equals(this.graphRootSha256)
        || !checked.engineeringRootSha256().equals(this.engineeringRootSha256)
        || !checked.roadFunctionPlanRootSha256().equals(this.roadFunctionPlanRootSha256)
        || map.putIfAbsent(checked.site().id(), checked) != null) {
        throw new IllegalArgumentException("inconsistent or duplicate sign binding");
      }
    }
    // The receipt must report outcome NONE, count exactly as many issued bindings as were
    // supplied, and match all four roots, including limits. For example, three bindings need
    // issuedBindings 3.
    if (
      receipt.outcome() != RoadFunctionSignFailure.NONE
      || receipt.issuedBindings() != ordered.size()
      || !receipt.graphRootSha256().equals(this.graphRootSha256)
      || !receipt.engineeringRootSha256().equals(this.engineeringRootSha256)
      || !receipt.roadFunctionPlanRootSha256().equals(this.roadFunctionPlanRootSha256)
      || !receipt.limitsRootSha256().equals(this.limitsRootSha256)
    ) {
      throw new IllegalArgumentException("sign binding receipt mismatch");
    }
    this.bindings = List.copyOf(ordered);
    // Sites are listed in the same canonical order as the bindings. Stream.toList returns an
    // unmodifiable list.
    this.sites = bindings.stream().map(RoadFunctionSignBinding::site).toList();
    // The TreeMap is a local that nothing else references, so this read-only view cannot change
    // after construction.
    this.bindingsBySite = Collections.unmodifiableNavigableMap(map);
    // This runs last because the digest reads the bindings and the receipt assigned above.
    this.rootSha256 = calculateRoot();
  }

  static RoadFunctionSignBindingSet issue(IssueProof proof,
    List<RoadFunctionSignBinding> bindings, long routeRevision, String graphRootSha256,
    String engineeringRootSha256, String roadFunctionPlanRootSha256,
    String limitsRootSha256, RoadFunctionSignReceipt receipt) {
    return new RoadFunctionSignBindingSet(proof, bindings, routeRevision, graphRootSha256,
      engineeringRootSha256, roadFunctionPlanRootSha256, limitsRootSha256, receipt);
  }

  public List<RoadFunctionSignBinding> bindings() { return bindings; }
  public List<SignSite> sites() { return sites; }
  /**
   * Returns an empty Optional for an unknown site id, and a null id throws NullPointerException.
   */
  public Optional<RoadFunctionSignBinding> bindingAtSite(String siteId) {
    return Optional.ofNullable(bindingsBySite.get(Objects.requireNonNull(siteId, "siteId")));
  }
  public long routeRevision() { return routeRevision; }
  public String graphRootSha256() { return graphRootSha256; }
  public String engineeringRootSha256() { return engineeringRootSha256; }
  public String roadFunctionPlanRootSha256() { return roadFunctionPlanRootSha256; }
  public String limitsRootSha256() { return limitsRootSha256; }
  public RoadFunctionSignReceipt receipt() { return receipt; }
  public String rootSha256() { return rootSha256; }

  public boolean materializationAuthorized() { return false; }
  public boolean physicalPlacementAuthorized() { return false; }
  public boolean mayAccessWorld() { return false; }
  public boolean mayLoadChunks() { return false; }

  /**
   * The receipt contributes only its own root, which already covers its counters and outcome. The
   * binding count is hashed before the binding roots, which follow in canonical order.
   */
  private String calculateRoot() {
    CanonicalSha256 sha =
      new CanonicalSha256("dtc-road-network:road-function-sign-binding-set:v1")
      .put(routeRevision).put(graphRootSha256).put(engineeringRootSha256)
      .put(roadFunctionPlanRootSha256).put(limitsRootSha256).put(receipt.rootSha256())
      .put(bindings.size());
    bindings.forEach(binding -> sha.put(binding.rootSha256()));
    return sha.finish();
  }

  private static String requireRoot(String root, String name) {
    if (!CanonicalSha256.isSha256(root)) throw new IllegalArgumentException("invalid " + name);
    return root;
  }

  /**
   * Only the permitted proof class can implement this, which confines issue to code that can
   * create that proof.
   */
  sealed interface IssueProof permits RoadFunctionSignAdapter.BindingSetIssueProof {}
}
