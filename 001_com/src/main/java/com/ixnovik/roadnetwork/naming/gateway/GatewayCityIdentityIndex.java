/*
 * Builds an immutable, sorted index of gateway-city identity facts for one road graph and answers
 * lookups by node id or gateway id. Construction requires an IssueProof, whose sealed interface
 * permits only the compiler's proof type, so instances are created through issue by the compiler.
 * The constructor sorts the evidence, rejects empty, oversized or duplicated input, derives the
 * distinct city list and hashes everything into one root that the codec later checks. Every
 * authority flag returns false.
 */
package com.ixnovik.roadnetwork.naming.gateway;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;

public final class GatewayCityIdentityIndex {

   private final String graphRootSha256;
   private final GatewayCityIdentityIndexLimits limits;
   private final String limitsRootSha256;
   private final long workUnits;

   private final List<GatewayCityIdentityEvidence> identities;
   private final NavigableMap<String, GatewayCityIdentityEvidence> byNodeId;
   private final NavigableMap<String, GatewayCityIdentityEvidence> byGatewayId;
   private final List<String> cityIds;
   private final String rootSha256;

   private GatewayCityIdentityIndex(
      IssueProof proof,
      String graphRootSha256,
      GatewayCityIdentityIndexLimits limits,
      long workUnits,
      Collection<GatewayCityIdentityEvidence> identities
   ) {
      Objects.requireNonNull(proof, "proof");
      if (!CanonicalSha256.isSha256(graphRootSha256)) {
         throw new IllegalArgumentException("invalid identity graph root");
      }
      this.graphRootSha256 = graphRootSha256;
      this.limits = Objects.requireNonNull(limits, "limits");
      this.limitsRootSha256 = this.limits.rootSha256();
      // Work must lie in 1..limits.maxWorkUnits(); zero or negative work is rejected just like
      // work above the budget.
      if (workUnits <= 0 || workUnits > limits.maxWorkUnits()) {
         throw new IllegalArgumentException("invalid identity-index work");
      }
      this.workUnits = workUnits;
      // Sorting by the evidence's compareTo makes the stored order, and therefore the root, the
      // same for any ordering of the input collection; the resulting list is unmodifiable.
      this.identities = Objects.requireNonNull(identities, "identities").stream().sorted().toList();
      if (this.identities.isEmpty() || this.identities.size() > limits.maxIdentities()) {
         throw new IllegalArgumentException("invalid identity count");
      }
      TreeMap<String, GatewayCityIdentityEvidence> nodes = new TreeMap<>();
      TreeMap<String, GatewayCityIdentityEvidence> gateways = new TreeMap<>();
      TreeSet<String> cities = new TreeSet<>();
      for (GatewayCityIdentityEvidence identity : this.identities) {
         Objects.requireNonNull(identity, "identity");
         // putIfAbsent returns the earlier entry when a key is taken, so two facts for the same
         // node, or two nodes claiming the same gateway id, fail the whole build.
         if (
            nodes.putIfAbsent(identity.gatewayNode().id(), identity) != null
            || gateways.putIfAbsent(identity.gatewayId(), identity) != null
         ) {
            throw new IllegalArgumentException("DUPLICATE_GATEWAY_CITY_IDENTITY");
         }
         // City ids are not unique keys: several gateways may belong to one city, and the set
         // collapses them into a sorted, duplicate-free list.
         cities.add(identity.cityId());
      }
      this.byNodeId = Collections.unmodifiableNavigableMap(nodes);
      this.byGatewayId = Collections.unmodifiableNavigableMap(gateways);
      this.cityIds = List.copyOf(cities);
      // The root covers the graph root, limits root, work, entry count and distinct city count,
      // then each entry's own root in sorted order, so adding, removing or altering any entry
      // changes it.
      CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:gateway-city-identity-index:v1")
         .put(graphRootSha256)
         .put(limitsRootSha256)
         .put(workUnits)
         .put(this.identities.size())
         .put(cityIds.size());
      this.identities.forEach(identity -> sha.put(identity.rootSha256()));
      this.rootSha256 = sha.finish();
   }

   static GatewayCityIdentityIndex issue(
      IssueProof proof,
      String graphRootSha256,
      GatewayCityIdentityIndexLimits limits,
      long workUnits,
      Collection<GatewayCityIdentityEvidence> identities
   ) {
      return new GatewayCityIdentityIndex(proof, graphRootSha256, limits, workUnits, identities);
   }

   public String graphRootSha256() {
      return graphRootSha256;
   }

   public GatewayCityIdentityIndexLimits limits() {
      return limits;
   }

   public String limitsRootSha256() {
      return limitsRootSha256;
   }

   public long workUnits() {
      return workUnits;
   }

   public List<GatewayCityIdentityEvidence> identities() {
      return identities;
   }

   public List<String> cityIds() {
      return cityIds;
   }

   public Optional<GatewayCityIdentityEvidence> identityForNode(String nodeId) {
      // Unknown ids give an empty Optional; a null id throws instead.
      return Optional.ofNullable(byNodeId.get(Objects.requireNonNull(nodeId, "nodeId")));
   }

   public Optional<GatewayCityIdentityEvidence> identityForGateway(String gatewayId) {
      return Optional.ofNullable(byGatewayId.get(Objects.requireNonNull(gatewayId, "gatewayId")));
   }

   public Optional<String> cityIdForNode(String nodeId) {
      return identityForNode(nodeId).map(GatewayCityIdentityEvidence::cityId);
   }

   public String rootSha256() {
      return rootSha256;
   }

   public boolean productiveGatewayAuthority() {
      // This and the following flags are constant false, so the index itself grants none of these
      // permissions.
      return false;
   }

   public boolean persistenceAuthorized() {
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
    * Sealed so that only the compiler's IndexIssueProof can satisfy the constructor's proof
    * argument.
    */
   sealed interface IssueProof permits GatewayCityIdentityIndexCompiler.IndexIssueProof {
   }
}
