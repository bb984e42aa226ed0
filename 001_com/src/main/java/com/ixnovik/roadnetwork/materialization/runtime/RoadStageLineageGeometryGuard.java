/*
 * Decides whether a list of reopened road-plan stages, oldest first, may be used together as one
 * generation, and whether such a list fits a stored stage head. Whether the first stage's graph
 * yields construction-section descriptors selects one of two modes. In sectioned mode, stages must
 * share one source topology and have disjoint node and edge ids. In legacy mode, at most four
 * stages are allowed, and each stage must keep everything its predecessor had and add exactly one
 * connected city. Every rejection logs a reason code and yields false, and runtime exceptions are
 * treated as rejection rather than propagated.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.junction.JunctionPlan;
import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.persistence.ReopenedNativeEvidenceBundle;
import com.ixnovik.roadnetwork.persistence.RoadStageHeadStore;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;
import com.ixnovik.roadnetwork.planning.ConstructionSectionDescriptor;
import com.ixnovik.roadnetwork.planning.EngineeredRoute;
import com.ixnovik.roadnetwork.structure.StructureManifest;
import com.mojang.logging.LogUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

final class RoadStageLineageGeometryGuard {
	private static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * Only static members are used, so instances are blocked.
	 */
	private RoadStageLineageGeometryGuard() {
	}

	/**
	 * Checks only scope, not geometry: a null or empty list, or one longer than the head's stage
	 * limit, fails. The sectioned flag is taken from the first stage's graph and must equal the
	 * head's lineage flag. Unlike accepts, exceptions here return false without logging.
	 */
	static boolean matchesHeadScope(RoadStageHeadStore.Head head, List<ReopenedNativeEvidenceBundle> generation) {
		if (head == null || generation == null || generation.isEmpty() || generation.size() > head.maxStages()) {
			return false;
		}
		try {
			var sectioned = !ConstructionSectionDescriptor.assessGraph(generation.getFirst().baseBundle().graph()).isEmpty();
			return head.constructionSectionLineage() == sectioned;
		} catch (RuntimeException ignored) {
			return false;
		}
	}

	/**
	 * The generation is capped at 64 stages in both modes; legacy mode is further capped at 4, so
	 * five legacy stages give LEGACY_STAGE_LIMIT. Whole-list section geometry is checked before
	 * the per-stage loop, so those problems are reported first.
	 */
	static boolean accepts(List<ReopenedNativeEvidenceBundle> generation) {
		if (generation == null || generation.isEmpty() || generation.size() > 64) {
			return false;
		}
		try {
			boolean sectloned = !ConstructionSectionDescriptor.assessGraph(generation.getFirst().baseBundle().graph()).isEmpty();
			if (sectloned) {
				String reason = sectionGeometryProblem(generation.stream()
						.map(stage -> stage.baseBundle().graph())
						.toList());
				if (reason != null) return reject(reason);
			} else if (generation.size() > 4) {
				return reject("LEGACY_STAGE_LIMIT");
			}
			// One set spans all stages, so a chunk coordinate repeated anywhere, including twice
			// within the same stage, is rejected.
			Set<ChunkKey> chunks = new HashSet<>();
			ReopenedNativeEvidenceBundle preceding = null;
			for (var stage : generation) {
				var bundle = stage.baseBundle();
				if (!bundle.archivePreflight().matches(
						bundle.manifest(),
						bundle.chunkArchive(),
						bundle.materialPalette())) {
					return reject("ARCHIVE_PREFLIGHT_MISMATCH");
				}
				for (ChunkKey coordinate : bundle.chunkArchive().chunks()) {
					if (!chunks.add(coordinate)) {
						return reject("CHUNK_OVERLAP:" + coordinate);
					}
				}
				// Each stage must be in the same mode as the first; the first stage matches
				// trivially.
				if (sectloned != !ConstructionSectionDescriptor.assessGraph(bundle.graph()).isEmpty()) {
					return reject("MIXED_STAGE_SCOPE");
				}
				// Each stage is compared only with its immediate predecessor, so lineage is
				// checked as a chain. The helpers log their own specific reason, so one failure
				// can produce two warnings.
				if (preceding != null) {
					boolean accepted = sectloned
							? sameLineageInputs(preceding, stage)
							: preservesStage(preceding, stage);
					if (!accepted) {
						return reject("PARENT_CONTENT_OR_POLICY_MISMATCH:"
								+ preceding.baseBundle().manifest().revision() + ":"
								+ bundle.manifest().revision());
					}
				}
				preceding = stage;
			}
		} catch (RuntimeException exception) {
			return reject("INVALID_STAGE_DATA:" + exception.getClass().getSimpleName());
		}
		return true;
	}

	/**
	 * Always returns false, so callers can write `return reject(...)` directly.
	 */
	private static boolean reject(String reason) {
		LOGGER.warn("DTC Road stage geometry rejected reason={}", reason);
		return false;
	}

	/**
	 * Legacy stages must pass the shared lineage checks before the more costly geometry comparison
	 * runs.
	 */
	private static boolean preservesStage(
			ReopenedNativeEvidenceBundle preceding,
			ReopenedNativeEvidenceBundle stage
	) {
		if (!sameLineageInputs(preceding, stage)) {
			return false;
		}
		return preservesLegacyGeometry(
				preceding,
				stage,
				preceding.baseBundle(),
				stage.baseBundle());
	}

	private static boolean sameLineageInputs(
			ReopenedNativeEvidenceBundle preceding,
			ReopenedNativeEvidenceBundle stage
	) {
		var precedingBundle = preceding.baseBundle();
		var stageBundle = stage.baseBundle();
		var precedingManifest = precedingBundle.manifest();
		var successorManifest = stageBundle.manifest();
		// The revision must be exactly the predecessor's plus one: 7 then 8 passes, while 7 then 9
		// gives STAGE_REVISION_GAP:7:9. The MAX_VALUE guard stops the +1 from wrapping to
		// Long.MIN_VALUE.
		if (precedingManifest.revision() == Long.MAX_VALUE
				|| successorManifest.revision() != precedingManifest.revision() + 1L) {
			return reject("STAGE_REVISION_GAP:" + precedingManifest.revision() + ":" + successorManifest.revision());
		}
		if (!(precedingManifest.worldSeed() == successorManifest.worldSeed()
				&& precedingManifest.worldIdentityRootSha256()
				.equals(successorManifest.worldIdentityRootSha256())
				&& precedingManifest.dimension().equals(successorManifest.dimension()))) {
			return reject("STAGE_WORLD_SCOPE_CHANGED");
		}
		if (!precedingManifest.gateways().equals(successorManifest.gateways())) {
			return reject("STAGE_GATEWAY_REFERENCES_CHANGED");
		}
		if (!precedingBundle.materialPalette().rootSha256().equals(
				stageBundle.materialPalette().rootSha256())) {
			return reject("STAGE_MATERIAL_PALETTE_CHANGED");
		}
		if (!precedingBundle.engineeredNetwork().policyRoot()
				.equals(stageBundle.engineeredNetwork().policyRoot())) {
			return reject("STAGE_ENGINEERING_POLICY_CHANGED");
		}
		return true;
	}

	private static boolean preservesLegacyGeometry(
			ReopenedNativeEvidenceBundle preceding,
			ReopenedNativeEvidenceBundle stage,
			VerifiedRoadPlanBundle precedingBundle,
			VerifiedRoadPlanBundle stageBundle
	) {
		// The previous nodes, edges and route tokens must all still be present in the new stage,
		// which may only add to them.
		if (!(preservesOriginalEntries(
						precedingBundle.graph().nodes(),
						stageBundle.graph().nodes())
				&& preservesOriginalEntries(
						precedingBundle.graph().edges(),
						stageBundle.graph().edges())
				&& preservesOriginalEntries(
						precedingBundle.engineeredNetwork().routes().stream()
								.map(EngineeredRoute::canonicalToken)
								.toList(),
						stageBundle.engineeredNetwork().routes().stream()
								.map(EngineeredRoute::canonicalToken)
								.toList()))) {
			return false;
		}
		// Ids are held as Object, so only their equals and hashCode matter here.
		var precedingNodes = new HashSet<Object>();
		precedingBundle.graph().nodes().forEach(node -> precedingNodes.add(node.id()));
		var precedingEdges = new HashSet<Object>();
		precedingBundle.graph().edges().forEach(edge -> precedingEdges.add(edge.id()));
		// A new edge whose two endpoints both already existed is rejected. For example, with old
		// nodes A and B, an edge A-B that was not an old edge counts as stale, because growth must
		// go through new nodes.
		var staleIncident = stageBundle.graph().edges().stream().anyMatch(edge ->
				!precedingEdges.contains(edge.id())
						&& precedingNodes.contains(edge.firstNodeId())
						&& precedingNodes.contains(edge.secondNodeId()));
		if (staleIncident) {
			return false;
		}
		// Exactly one city must be added. {X,Y} to {X,Y,Z} passes; {X,Y} to {X,Y,Z,W} fails; {X}
		// to {X,Y} fails, because the earlier stage needs at least two cities.
		var previouslyConnectedCities = connectedCities(precedingBundle);
		var nowConnectedCities = connectedCities(stageBundle);
		boolean appendedOneFullPair = previouslyConnectedCities.size() >= 2
				&& nowConnectedCities.containsAll(previouslyConnectedCities)
				&& nowConnectedCities.size() == previouslyConnectedCities.size() + 1;
		boolean connected = stageBundle.graph().isConnectedWithinEachDimension();
		// A node with degree zero counts as orphaned even if the graph reports itself as
		// connected.
		boolean orphanNode = stageBundle.graph().nodes().stream()
				.anyMatch(node -> stageBundle.graph().degree(node.id()) == 0);
		// The new stage must attach to the preceding graph through at least one edge.
		boolean attachesToPreceding = stageBundle.graph().edges().stream()
				.anyMatch(edge -> precedingNodes.contains(edge.firstNodeId())
						!= precedingNodes.contains(edge.secondNodeId()));
		// Any one of the four topology conditions failing rejects the stage without logging a
		// reason here.
		if (!appendedOneFullPair || !connected || orphanNode || !attachesToPreceding) {
			return false;
		}
		// Every derived plan of the predecessor must also survive unchanged in the new stage.
		// Structure manifests and junction plans are compared by root hash; the other collections
		// are compared by element equality.
		return preservesOriginalEntries(preceding.routeSurface().routes(), stage.routeSurface().routes())
				&& preservesOriginalEntries(preceding.routeSurface().chunks(), stage.routeSurface().chunks())
				&& preservesOriginalEntries(preceding.physicalPlan().entries(), stage.physicalPlan().entries())
				&& preservesOriginalEntries(
						preceding.physicalPlan().portalForefields(),
						stage.physicalPlan().portalForefields())
				&& preservesOriginalEntries(preceding.corridors().entries(), stage.corridors().entries())
				&& preservesOriginalEntries(preceding.turns().profiles(), stage.turns().profiles())
				&& preservesOriginalEntries(preceding.driveability().proofs(), stage.driveability().proofs())
				&& preservesOriginalEntries(
						precedingBundle.structureManifests().stream()
								.map(StructureManifest::rootSha256)
								.toList(),
						stageBundle.structureManifests().stream()
								.map(StructureManifest::rootSha256)
								.toList())
				&& preservesOriginalEntries(
						precedingBundle.structureRouteGeometry().bindings(),
						stageBundle.structureRouteGeometry().bindings())
				&& preservesOriginalEntries(
						precedingBundle.junctionPlanSet().plans().stream()
								.map(JunctionPlan::rootSha256)
								.toList(),
						stageBundle.junctionPlanSet().plans().stream()
								.map(JunctionPlan::rootSha256)
								.toList())
				&& preservesOriginalEntries(
						precedingBundle.accessPlanSet().stairPlans(),
						stageBundle.accessPlanSet().stairPlans())
				&& preservesOriginalEntries(
						precedingBundle.accessPlanSet().rampPlans(),
						stageBundle.accessPlanSet().rampPlans())
				&& preservesOriginalEntries(
						precedingBundle.namePlan().entries(),
						stageBundle.namePlan().entries())
				&& preservesOriginalEntries(
						precedingBundle.signPlan().signs(),
						stageBundle.signPlan().signs());
	}

	/**
	 * True exactly when sectionGeometryProblem finds no reason code.
	 */
	static boolean independentSectionGeometry(List<SparseRoadGraph> stages) {
		return sectionGeometryProblem(stages) == null;
	}

	/**
	 * Returns a reason code or null. The first section seen fixes the source topology root that
	 * all later sections must share. Each source-edge and ordinal pair may appear only once across
	 * all stages, and node and edge ids must not repeat between stages. Exceptions are turned into
	 * SECTION_DATA_INVALID here, so callers get a code rather than an exception.
	 */
	private static String sectionGeometryProblem(List<SparseRoadGraph> stages) {
			if (stages == null || stages.isEmpty() || stages.size() > 64) {
				return "SECTION_LIST_LIMIT";
			}
			try {
				String sourceRoot = null;
				var nodeIds = new HashSet<Object>();
				var edgeIds = new HashSet<Object>();
				var sectionKeys = new HashSet<String>();
				var sourceEvidence = new HashMap<Object, ConstructionSectionDescriptor>();
				for (var stage : stages) {
					var sections = ConstructionSectionDescriptor.assessGraph(stage);
					if (sections.isEmpty()) {
						return "SECTION_DESCRIPTOR_MISSING";
					}
					for (var section : sections) {
						if (sourceRoot == null) {
							sourceRoot = section.fullTopologyRootSha256();
						}
						if (!sourceRoot.equals(section.fullTopologyRootSha256())) {
							return "SECTION_SOURCE_TOPOLOGY_CHANGED";
						}
						// The key joins the source edge id and the ordinal with a colon, for
						// example e12:3, so the same ordinal under different source edges does not
						// collide.
						if (!sectionKeys.add(section.sourceEdgeId() + ":" + section.sectionOrdinal())) {
							return "SECTION_ORDINAL_DUPLICATE:"
									+ section.sourceEdgeId() + ":" + section.sectionOrdinal();
						}
						// putIfAbsent keeps the first descriptor for each source edge as the
						// witness. Later sections are compared with that witness, not with each
						// other, and need either identical attachments or a mirrored gateway
						// attachment.
						var firstWitness = sourceEvidence.putIfAbsent(section.sourceEdgeId(), section);
						if (firstWitness != null
								&& !sameAttachments(firstWitness, section)
								&& !oppositeGatewayAttachments(firstWitness, section)) {
							return "SECTION_SOURCE_ATTACHMENTS_CHANGED:" + section.sourceEdgeId();
						}
					}
					for (var node : stage.nodes()) {
						if (!nodeIds.add(node.id())) {
							return "SECTION_NODE_OVERLAP:" + node.id();
						}
					}
					for (var edge : stage.edges()) {
						if (!edgeIds.add(edge.id())) {
							return "SECTION_EDGE_OVERLAP:" + edge.id();
						}
					}
				}
			} catch (RuntimeException exception) {
				return "SECTION_DATA_INVALID:" + exception.getClass().getSimpleName();
			}
			return null;
		}

	private static boolean sameAttachments(
			ConstructionSectionDescriptor first,
			ConstructionSectionDescriptor second
	) {
		return first.originalGatewayNodeIds().equals(second.originalGatewayNodeIds())
				&& first.originalAnchorIds().equals(second.originalAnchorIds())
				&& first.originalStubLengths().equals(second.originalStubLengths());
	}

	/**
	 * This is only evaluated when the attachments differ. Both sections must start with a
	 * GATEWAY_ATTACHMENT boundary reason, and all three lists must be exact reversals, for example
	 * gateways [g1,g2] against [g2,g1]. An empty reasons list makes getFirst throw, which the
	 * enclosing catch reports as SECTION_DATA_INVALID.
	 */
	private static boolean oppositeGatewayAttachments(
			ConstructionSectionDescriptor first,
			ConstructionSectionDescriptor second
	) {
		return first.boundaryReasons().getFirst()
				== ConstructionSectionDescriptor.BoundaryReason.GATEWAY_ATTACHMENT
				&& second.boundaryReasons().getFirst()
				== ConstructionSectionDescriptor.BoundaryReason.GATEWAY_ATTACHMENT
				&& first.originalGatewayNodeIds().reversed().equals(second.originalGatewayNodeIds())
				&& first.originalAnchorIds().reversed().equals(second.originalAnchorIds())
				&& first.originalStubLengths().reversed().equals(second.originalStubLengths());
	}

	/**
	 * A city counts when every endpoint node of one of its publications exists in the graph; a
	 * publication with no endpoints passes allMatch vacuously. Repeated city ids collapse, and the
	 * result is an unmodifiable copy.
	 */
	private static Set<String> connectedCities(
			VerifiedRoadPlanBundle bundle
	) {
		var cities = new HashSet<String>();
		bundle.verifiedGatewayPublications().stream()
				.filter(publication -> publication.endpoints().stream()
						.allMatch(endpoint -> bundle.graph().node(endpoint.node().id()) != null))
				.forEach(publication -> cities.add(publication.cityId()));
		return Set.copyOf(cities);
	}

	/**
	 * This is a superset test that ignores order and repeats: a preceding [a,a,b] against a stage
	 * [b,a] passes. An empty preceding collection always passes.
	 */
	static boolean preservesOriginalEntries(
			Collection<?> preceding,
			Collection<?> stage
	) {
		return new HashSet<>(stage).containsAll(preceding);
	}
}
