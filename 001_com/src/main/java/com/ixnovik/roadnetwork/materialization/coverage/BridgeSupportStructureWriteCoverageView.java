/*
 * Read-only view shared by the built coverage index and its decoded form. It exposes format
 * version, dimension, destination chunk, receipt, limits, entries and the SHA-256 roots, so
 * callers read either form the same way.
 */
package com.ixnovik.roadnetwork.materialization.coverage;

import com.ixnovik.roadnetwork.chunk.ChunkKey;

import java.util.List;

public sealed interface BridgeSupportStructureWriteCoverageView
        permits BridgeSupportStructureWriteCoverageIndex,
                DecodedBridgeSupportStructureWriteCoverageIndex {
    int formatVersion();

    String dimension();

    ChunkKey destinationChunk();

    BridgeSupportStructureWriteCoverageReceipt receipt();

    BridgeSupportStructureWriteCoverageLimits limits();

    List<BridgeSupportStructureWriteCoverageIndexEntry> entries();

    /**
     * The decoded implementation derives this from the size of the entries list.
     */
    int bindingCount();

    String corePlanRootSha256();

    String coreChunkRootSha256();

    String extensionPlanRootSha256();

    String physicalCoverageRootSha256();

    String bindingRootSha256();

    String coverageProofRootSha256();

    String rootSha256();
}
