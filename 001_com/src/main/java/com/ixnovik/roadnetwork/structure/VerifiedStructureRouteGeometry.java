/*
 * Holds a route revision, an immutable copy of its geometry bindings and the receipt that produced
 * them. The constructor rejects any receipt that reports a failure, names another revision or
 * counts a different number of bound manifests. Instances come only from issue, whose proof
 * parameter belongs to a sealed type that only the binder's proof class may implement. The three
 * root hash accessors read from the receipt.
 */
package com.ixnovik.roadnetwork.structure;

import java.util.List;
import java.util.Objects;

/** Verified route geometry bindings, issued only with the binder's proof. */
public final class VerifiedStructureRouteGeometry {
  private final long routeRevision;
  private final List<StructureRouteGeometryBinding> bindings;
  private final StructureRouteGeometryReceipt receipt;

  private VerifiedStructureRouteGeometry(
      long routeRevision,
      List<StructureRouteGeometryBinding> bindings,
      StructureRouteGeometryReceipt receipt) {
    this.routeRevision = routeRevision;
    // The list is copied before the check below, so the size compared is that of the stored list;
    // List.copyOf also rejects a null list or null elements.
    this.bindings = List.copyOf(bindings);
    this.receipt = Objects.requireNonNull(receipt, "receipt");
    // For example, a receipt with outcome NONE, expected revision 7 and three bound manifests
    // passes only with routeRevision 7 and exactly three bindings.
    if (receipt.outcome() != StructureRouteGeometryFailure.NONE
        || receipt.expectedRouteRevision() != routeRevision
        || receipt.boundManifests() != this.bindings.size()) {
      throw new IllegalArgumentException("INVALID_VERIFIED_STRUCTURE_GEOMETRY");
    }
  }

  static VerifiedStructureRouteGeometry issue(
      IssueProof proof,
      long routeRevision,
      List<StructureRouteGeometryBinding> bindings,
      StructureRouteGeometryReceipt receipt) {
    Objects.requireNonNull(proof, "proof");
    return new VerifiedStructureRouteGeometry(routeRevision, bindings, receipt);
  }

  public long routeRevision() {
    return routeRevision;
  }

  public List<StructureRouteGeometryBinding> bindings() {
    return bindings;
  }

  public String routeSetRootSha256() {
    return receipt.routeSetRootSha256();
  }

  public String manifestSetRootSha256() {
    return receipt.manifestSetRootSha256();
  }

  public String bindingRootSha256() {
    return receipt.bindingRootSha256();
  }

  public StructureRouteGeometryReceipt receipt() {
    return receipt;
  }

  /**
   * Being sealed with a single permitted type, only code holding a binder proof can pass the null
   * check in issue.
   */
  sealed interface IssueProof permits StructureRouteGeometryBinder.GeometryIssueProof {}
}
