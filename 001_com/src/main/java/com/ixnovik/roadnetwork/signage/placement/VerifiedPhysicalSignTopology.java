/*
 * Records the digests, counts, limits and receipt of one verified physical sign topology and seals
 * them under a single root. Instances come only from issue, which needs an IssueProof. IssueProof
 * is sealed to PhysicalSignTopologyVerifier.TopologyIssueProof, so code outside that verifier
 * cannot create an instance. The private constructor checks each field's format, then hashes every
 * field, the limits root and the receipt root in a fixed order into rootSha256. Only the
 * road-function binding may be the literal NONE, which its Optional accessor turns into empty.
 */
package com.ixnovik.roadnetwork.signage.placement;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;
import java.util.Optional;

/**
 * All fields are final and set once in the constructor. The limits are reachable only through
 * their root, while the receipt is returned as is.
 */
public final class VerifiedPhysicalSignTopology {
	private final String physicalPlanSetRootSha256;
	private final String topologyReferenceSetRootSha256;
	private final String graphRootSha256;
	private final String engineeringRootSha256;
	/** Binding root, or "NONE" when unbound. */
	private final String roadFunctionSignBinding;
	private final String junctionPlanSetRootSha256;
	private final String logicalSignPlanRootSha256;
	private final String physicalChunkSetRootSha256;
	private final String authorizationBindingRootSha256;
	private final int authorizationCount;
	private final int targetCount;
	private final int chunkCount;
	private final PhysicalSignTopologyLimits limits;
	private final PhysicalSignTopologyReceipt receipt;
	private final String rootSha256;

	private VerifiedPhysicalSignTopology(
			String physicalPlanSetRootSha256, String topologyReferenceSetRootSha256,
			String graphRootSha256, String engineeringRootSha256,
			String roadFunctionSignBinding, String junctionPlanSetRootSha256,
			String logicalSignPlanRootSha256, String physicalChunkSetRootSha256,
			String authorizationBindingRootSha256, int authorizationCount, int targetCount,
			int chunkCount, PhysicalSignTopologyLimits limits, PhysicalSignTopologyReceipt receipt) {
		this.physicalPlanSetRootSha256 = requireRoot(
				physicalPlanSetRootSha256, "physicalPlanSetRootSha256");
		this.topologyReferenceSetRootSha256 = requireRoot(
				topologyReferenceSetRootSha256, "topologyReferenceSetRootSha256");
		this.graphRootSha256 = requireRoot(graphRootSha256, "graphRootSha256");
		this.engineeringRootSha256 = requireRoot(engineeringRootSha256, "engineeringRootSha256");
		this.roadFunctionSignBinding = requireRootOrNone(
				roadFunctionSignBinding, "roadFunctionSignBinding");
		this.junctionPlanSetRootSha256 = requireRoot(
				junctionPlanSetRootSha256, "junctionPlanSetRootSha256");
		this.logicalSignPlanRootSha256 = requireRoot(
				logicalSignPlanRootSha256, "logicalSignPlanRootSha256");
		this.physicalChunkSetRootSha256 = requireRoot(
				physicalChunkSetRootSha256, "physicalChunkSetRootSha256");
		this.authorizationBindingRootSha256 = requireRoot(
				authorizationBindingRootSha256, "authorizationBindingRootSha256");
		// Counts only need to be non-negative, and zero is allowed. A negative value in any of the
		// three fails the whole construction.
		if (authorizationCount < 0 || targetCount < 0 || chunkCount < 0) {
			throw new IllegalArgumentException("negative physical sign topology count");
		}
		this.authorizationCount = authorizationCount;
		this.targetCount = targetCount;
		this.chunkCount = chunkCount;
		this.limits = Objects.requireNonNull(limits, "limits");
		this.receipt = Objects.requireNonNull(receipt, "receipt");
		// The nine string roots come first, then the three counts, then the limits and receipt
		// roots. The binding is hashed as stored, so an unbound topology contributes the literal
		// NONE.
		this.rootSha256 = new CanonicalSha256("dtc-road-network:verified-physical-sign-topology:v2")
				.put(this.physicalPlanSetRootSha256).put(this.topologyReferenceSetRootSha256)
				.put(this.graphRootSha256)
				.put(this.engineeringRootSha256).put(this.roadFunctionSignBinding)
				.put(this.junctionPlanSetRootSha256).put(this.logicalSignPlanRootSha256)
				.put(this.physicalChunkSetRootSha256).put(this.authorizationBindingRootSha256)
				.put(authorizationCount).put(targetCount).put(chunkCount)
				.put(this.limits.rootSha256()).put(this.receipt.rootSha256()).finish();
	}

	/**
	 * Package-private factory. The proof carries no data and is only checked for null; the gate
	 * lies in its type, which only the permitted verifier type can supply.
	 */
	static VerifiedPhysicalSignTopology issue(IssueProof proof,
			String physicalPlanSetRootSha256, String topologyReferenceSetRootSha256,
			String graphRootSha256, String engineeringRootSha256,
			String roadFunctionSignBinding, String junctionPlanSetRootSha256,
			String logicalSignPlanRootSha256, String physicalChunkSetRootSha256,
			String authorizationBindingRootSha256, int authorizationCount, int targetCount, int chunkCount,
			PhysicalSignTopologyLimits limits, PhysicalSignTopologyReceipt receipt) {
		Objects.requireNonNull(proof, "proof");
		return new VerifiedPhysicalSignTopology(physicalPlanSetRootSha256,
				topologyReferenceSetRootSha256, graphRootSha256, engineeringRootSha256,
				roadFunctionSignBinding,
				junctionPlanSetRootSha256, logicalSignPlanRootSha256, physicalChunkSetRootSha256,
				authorizationBindingRootSha256, authorizationCount, targetCount, chunkCount,
				limits, receipt);
	}

	public String physicalPlanSetRootSha256() { return physicalPlanSetRootSha256; }
	public String topologyReferenceSetRootSha256() { return topologyReferenceSetRootSha256; }
	public String graphRootSha256() { return graphRootSha256; }
	public String engineeringRootSha256() { return engineeringRootSha256; }
	/** The raw value; "NONE" is valid and means unbound. */
	public String roadFunctionSignBinding() { return roadFunctionSignBinding; }
	/**
	 * Maps the NONE marker to empty and returns any real root unchanged.
	 */
	public Optional<String> roadFunctionSignBindingRootSha256() {
		return "NONE".equals(roadFunctionSignBinding)
				? Optional.empty() : Optional.of(roadFunctionSignBinding);
	}
	public String junctionPlanSetRootSha256() { return junctionPlanSetRootSha256; }
	public String logicalSignPlanRootSha256() { return logicalSignPlanRootSha256; }
	public String physicalChunkSetRootSha256() { return physicalChunkSetRootSha256; }
	public String authorizationBindingRootSha256() { return authorizationBindingRootSha256; }
	public int authorizationCount() { return authorizationCount; }
	public int targetCount() { return targetCount; }
	public int chunkCount() { return chunkCount; }
	/**
	 * Exposes only the digest of the limits, not the limits record itself.
	 */
	public String limitsRootSha256() { return limits.rootSha256(); }
	public PhysicalSignTopologyReceipt receipt() { return receipt; }
	public String rootSha256() { return rootSha256; }

	/**
	 * Has a single permitted subtype, so only that verifier's nested type can satisfy issue's
	 * proof parameter.
	 */
	sealed interface IssueProof permits PhysicalSignTopologyVerifier.TopologyIssueProof { }

	/**
	 * Accepts only values that CanonicalSha256.isSha256 accepts; anything else fails with the
	 * field name in the message.
	 */
	private static String requireRoot(String value, String name) {
		if (!CanonicalSha256.isSha256(value)) {
			throw new IllegalArgumentException(name + " must be a lowercase SHA-256 root");
		}
		return value;
	}

	/**
	 * The exact string NONE passes unchanged. Any other casing, such as "none", goes through the
	 * root check instead.
	 */
	private static String requireRootOrNone(String value, String name) {
		if ("NONE".equals(value)) return value;
		return requireRoot(value, name);
	}
}
