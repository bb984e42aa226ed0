/*
 * Builds a checked, sorted gateway city identity index from a road graph and a collection of
 * identity evidence. The short compile overload passes default limits to the full one. The full
 * overload checks the entry count and the work cost against the limits, and copies the collection
 * while detecting size changes. It then sorts the copy and checks each entry against the graph and
 * for duplicates. Only then does it pass the sorted list, the graph digest and the work count to
 * GatewayCityIdentityIndex.issue.
 */
package com.ixnovik.roadnetwork.naming.gateway;

import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.model.SparseRoadGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class GatewayCityIdentityIndexCompiler {
      /**
       * One shared proof instance is passed to issue, and the private constructor of
       * IndexIssueProof means no other class can create one.
       */
      private static final IndexIssueProof INDEX_ISSUE_PROOF = new IndexIssueProof();
      static final class IndexIssueProof implements GatewayCityIdentityIndex.IssueProof {
            private IndexIssueProof() { }
      }
      public GatewayCityIdentityIndex compile(SparseRoadGraph graph,
                  Collection<GatewayCityIdentityEvidence> supplied) {
            return compile(graph, supplied, GatewayCityIdentityIndexLimits.defaults());
      }

      public GatewayCityIdentityIndex compile(SparseRoadGraph graph,
                  Collection<GatewayCityIdentityEvidence> supplied,
                  GatewayCityIdentityIndexLimits limits) {
            Objects.requireNonNull(graph, "graph"); Objects.requireNonNull(supplied, "supplied");
            Objects.requireNonNull(limits, "limits");
            int count = supplied.size();
            // Both empty and oversized inputs fail here; with maxIdentities of 500, for example,
            // counts of 0 and 501 are both rejected.
            if (count < 1 || count > limits.maxIdentities()) throw new IllegalArgumentException("GATEWAY_CITY_IDENTITY_BUDGET");
            final long workUnits;
            // Each identity costs two work units, computed as a long; 300 identities cost 600
            // units, which are then checked against maxWorkUnits.
            try { workUnits = Math.multiplyExact(count, 2L); }
            catch (ArithmeticException error) {
                  throw new IllegalArgumentException("GATEWAY_CITY_IDENTITY_COUNTER_OVERFLOW", error);
            }
            if (workUnits > limits.maxWorkUnits()) throw new IllegalArgumentException("GATEWAY_CITY_IDENTITY_WORK_LIMIT");
            ArrayList<GatewayCityIdentityEvidence> sorted = new ArrayList<>(count);
            // Copy once and detect collections whose size changes during iteration.
            for (GatewayCityIdentityEvidence value : supplied) {
                  // Fires when iteration yields more elements than size() reported, before the
                  // extra element is stored.
                  if (sorted.size() >= count) throw new IllegalArgumentException(
                              "UNSTABLE_GATEWAY_CITY_IDENTITY_COLLECTION");
                  sorted.add(Objects.requireNonNull(value, "identity"));
            }
            // Also catches iteration yielding fewer elements than reported, or size() changing
            // after the copy.
            if (sorted.size() != count || supplied.size() != count) throw new IllegalArgumentException(
                        "UNSTABLE_GATEWAY_CITY_IDENTITY_COLLECTION");
            // Sorting by the evidence's natural order makes the issued list independent of the
            // supplied collection's iteration order.
            sorted.sort(GatewayCityIdentityEvidence::compareTo);
            Set<Object> gateways = new HashSet<>(); Set<Object> records = new HashSet<>();
            for (GatewayCityIdentityEvidence value : sorted) {
                  // Lookup is by id, and the full equality check then requires the evidence to
                  // carry the same node the graph holds, not just the same id.
                  RoadNode exact = graph.node(value.gatewayNode().id());
                  if (exact == null || !exact.equals(value.gatewayNode())) throw new IllegalArgumentException(
                              "GATEWAY_CITY_IDENTITY_GRAPH_MISMATCH");
                  // The two sets check independently, so a repeated gateway node id fails even
                  // with distinct gatewayIds, and the reverse also fails.
                  if (!gateways.add(value.gatewayNode().id()) || !records.add(value.gatewayId()))
                        throw new IllegalArgumentException("DUPLICATE_GATEWAY_CITY_IDENTITY");
            }
            // Passing the graph digest binds the issued index to the graph it was checked against.
            return GatewayCityIdentityIndex.issue(INDEX_ISSUE_PROOF, graph.deterministicDigest(), limits,
                        workUnits, sorted);
      }
}
