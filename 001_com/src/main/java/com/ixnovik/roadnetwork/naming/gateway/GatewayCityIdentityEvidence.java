/*
 * Holds one validated link between a road-graph gateway node, the gateway id it was sourced from,
 * and the city it belongs to, plus two SHA-256 roots. The constructor rejects any combination that
 * disagrees with what the node itself records, so every built instance is internally consistent.
 * rootSha256 fingerprints the whole fact, and compareTo gives the canonical order that the index
 * sorts by and the codec enforces.
 */
package com.ixnovik.roadnetwork.naming.gateway;

import com.ixnovik.roadnetwork.gateway.CityGatewayEndpoint;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/**
 * One strict gateway-node/source-gateway/source-B7-city identity fact.
 */
public record GatewayCityIdentityEvidence(
   RoadNode gatewayNode,
   String gatewayId,
   String cityId,
   String contractRootSha256,
   String gatewayRootSha256
) implements Comparable<GatewayCityIdentityEvidence> {
   public GatewayCityIdentityEvidence {
      Objects.requireNonNull(gatewayNode, "gatewayNode");
      gatewayId = requireResourceId(gatewayId, "gatewayId");
      cityId = requireResourceId(cityId, "cityId");
      contractRootSha256 = requireRoot(contractRootSha256, "contractRootSha256");
      gatewayRootSha256 = requireRoot(gatewayRootSha256, "gatewayRootSha256");
      // The city id must carry the "b7_cities:" namespace, and the node must name this gateway as
      // its source reference and this contract root as its source snapshot; for example "other:x"
      // passes the id pattern but fails here.
      if (
         !cityId.startsWith("b7_cities:")
         || !gatewayId.equals(gatewayNode.sourceReference())
         || !contractRootSha256.equals(gatewayNode.sourceSnapshot())
      ) {
         throw new IllegalArgumentException("INVALID_GATEWAY_CITY_IDENTITY_EVIDENCE");
      }
   }

   public static GatewayCityIdentityEvidence from(CityGatewayEndpoint endpoint) {
      Objects.requireNonNull(endpoint, "endpoint");
      return new GatewayCityIdentityEvidence(
         endpoint.node(),
         endpoint.gatewayId(),
         endpoint.cityId(),
         endpoint.contractRootSha256(),
         endpoint.gatewayRootSha256()
      );
   }

   public String rootSha256() {
      // Recomputed on every call; the node's canonical token is hashed with its id, so the same
      // ids on a node with a different token give a different root.
      return new CanonicalSha256("dtc-road-network:gateway-city-identity-evidence:v1")
         .put(gatewayNode.id())
         .put(gatewayNode.canonicalToken())
         .put(gatewayId)
         .put(cityId)
         .put(contractRootSha256)
         .put(gatewayRootSha256)
         .finish();
   }

   @Override
   public int compareTo(GatewayCityIdentityEvidence other) {
      // Orders by node id, then gateway id; the index rejects a repeat of either key, so no two
      // entries inside one index compare equal.
      int node = gatewayNode.id().compareTo(other.gatewayNode.id());
      return node != 0 ? node : gatewayId.compareTo(other.gatewayId);
   }

   private static String requireResourceId(String value, String name) {
      // Null and length are checked before the regex, which accepts a lowercase namespace, a colon
      // and a path such as "b7_cities:north/gate-1" and rejects uppercase or a missing colon.
      if (value == null || value.length() > 256 || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
         throw new IllegalArgumentException("invalid " + name);
      }
      return value;
   }

   private static String requireRoot(String value, String name) {
      if (!CanonicalSha256.isSha256(value)) {
         throw new IllegalArgumentException("invalid " + name);
      }
      return value;
   }
}
