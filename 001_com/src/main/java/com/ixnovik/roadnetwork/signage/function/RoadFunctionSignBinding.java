/*
 * Checks and freezes one pairing of a sign site with a road function, direction, variant and
 * requested and effective road classes. It also records the route revision and four upstream
 * SHA-256 roots that the pairing was derived against. The constructor validates every input, then
 * folds all fields and the site's destination ids into one digest, rootSha256. CANONICAL_ORDER
 * uses that digest to break ties, and the binding set hashes it into its own root. The constructor
 * is package-private, so only code in this package can create instances.
 */
package com.ixnovik.roadnetwork.signage.function;

import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.routing.RoadFunction;
import com.ixnovik.roadnetwork.routing.RoadFunctionDirection;
import com.ixnovik.roadnetwork.signage.SignSite;
import com.ixnovik.roadnetwork.signage.placement.PhysicalSignPurpose;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.Objects;

/** Immutable exact adapter from road-function evidence to one typed directional sign target. */
public final class RoadFunctionSignBinding implements Comparable<RoadFunctionSignBinding> {
  /**
   * Orders by site id, then junction node, then approach edge, and falls back to the digest. Two
   * bindings therefore compare as 0 only when all three site keys and their roots are equal.
   */
  public static final Comparator<RoadFunctionSignBinding> CANONICAL_ORDER = Comparator
    .comparing((RoadFunctionSignBinding binding) -> binding.site().id())
    .thenComparing(binding -> binding.site().junctionNodeId())
    .thenComparing(binding -> binding.site().approachEdgeId())
    .thenComparing(RoadFunctionSignBinding::rootSha256);

  private final SignSite site;
  private final PhysicalSignPurpose purpose;
  private final RoadFunction function;
  private final RoadFunctionDirection direction;
  private final DirectionalSignVariant variant;
  private final RoadClass requestedRoadClass;
  private final RoadClass effectiveRoadClass;
  private final long routeRevision;
  private final String assignmentRootSha256;
  private final String graphRootSha256;
  private final String engineeringRootSha256;
  private final String roadFunctionPlanRootSha256;
  private final String rootSha256;

  RoadFunctionSignBinding(SignSite site, PhysicalSignPurpose purpose, RoadFunction function,
    RoadFunctionDirection direction, DirectionalSignVariant variant, RoadClass requestedRoadClass,
    RoadClass effectiveRoadClass, long routeRevision, String assignmentRootSha256,
    String graphRootSha256, String engineeringRootSha256, String roadFunctionPlanRootSha256) {
    this.site = Objects.requireNonNull(site, "site");
    this.purpose = Objects.requireNonNull(purpose, "purpose");
    this.function = Objects.requireNonNull(function, "function");
    this.direction = Objects.requireNonNull(direction, "direction");
    this.variant = Objects.requireNonNull(variant, "variant");
    this.requestedRoadClass =
      Objects.requireNonNull(requestedRoadClass, "requestedRoadClass");
    this.effectiveRoadClass =
      Objects.requireNonNull(effectiveRoadClass, "effectiveRoadClass");
    // NONE is refused for both classes, and the effective class must be one the function supports.
    // The requested class is never checked against the function, so a request for an unsupported
    // class can still bind if the effective class is supported.
    if (
      requestedRoadClass == RoadClass.NONE || effectiveRoadClass == RoadClass.NONE
      || !function.supports(effectiveRoadClass)
    ) {
      throw new IllegalArgumentException("incompatible bound road classes");
    }
    // Revision 0 and all negative revisions are rejected, so the smallest valid revision is 1.
    if (routeRevision < 1L) throw new IllegalArgumentException("invalid routeRevision");
    this.routeRevision = routeRevision;
    // Each root must pass CanonicalSha256.isSha256, and the string is kept exactly as given.
    this.assignmentRootSha256 = requireRoot(assignmentRootSha256, "assignmentRootSha256");
    this.graphRootSha256 = requireRoot(graphRootSha256, "graphRootSha256");
    this.engineeringRootSha256 = requireRoot(engineeringRootSha256, "engineeringRootSha256");
    this.roadFunctionPlanRootSha256 =
      requireRoot(roadFunctionPlanRootSha256, "roadFunctionPlanRootSha256");
    // This must stay after every assignment above, because calculateRoot reads those fields.
    // Moving it earlier would dereference unset fields.
    this.rootSha256 = calculateRoot();
  }

  public SignSite site() { return site; }
  public PhysicalSignPurpose purpose() { return purpose; }
  public RoadFunction function() { return function; }
  public RoadFunctionDirection direction() { return direction; }
  public DirectionalSignVariant variant() { return variant; }
  public RoadClass requestedRoadClass() { return requestedRoadClass; }
  public RoadClass effectiveRoadClass() { return effectiveRoadClass; }
  public long routeRevision() { return routeRevision; }
  public String assignmentRootSha256() { return assignmentRootSha256; }
  public String graphRootSha256() { return graphRootSha256; }
  public String engineeringRootSha256() { return engineeringRootSha256; }
  public String roadFunctionPlanRootSha256() { return roadFunctionPlanRootSha256; }
  public String rootSha256() { return rootSha256; }

  public boolean materializationAuthorized() { return false; }
  public boolean physicalPlacementAuthorized() { return false; }

  @Override public int compareTo(RoadFunctionSignBinding other) {
    return CANONICAL_ORDER.compare(this, other);
  }

  /**
   * The order of the put calls defines the digest, so reordering, adding or removing a call
   * changes every root. The site's requested mount name is hashed even though no field stores it.
   * The destination count is written before the ids, and the ids follow in the site's own order.
   * Listing the same destinations in another order gives a different root.
   */
  private String calculateRoot() {
    CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:road-function-sign-binding:v1")
      .put(site.id()).put(site.junctionNodeId()).put(site.approachEdgeId())
      .put(site.requestedMount().name()).put(purpose.name()).put(function.name())
      .put(direction.name()).put(variant.name()).put(requestedRoadClass.name())
      .put(effectiveRoadClass.name()).put(routeRevision).put(assignmentRootSha256)
      .put(graphRootSha256).put(engineeringRootSha256).put(roadFunctionPlanRootSha256)
      .put(site.destinationNodeIds().size());
    site.destinationNodeIds().forEach(sha::put);
    return sha.finish();
  }

  /**
   * Rejects any string that isSha256 does not accept and returns valid input unchanged.
   */
  private static String requireRoot(String root, String name) {
    if (!CanonicalSha256.isSha256(root)) throw new IllegalArgumentException("invalid " + name);
    return root;
  }
}
