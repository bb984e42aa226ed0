/*
 * Holds one road plan manifest as validated, immutable data, and derives a SHA-256 root over all
 * of its fields with CanonicalSha256. Construction checks each digest, count and list limit in
 * turn. It sorts the gateway and connection lists, rejects duplicate keys and bounds the estimated
 * encoded size. The root is computed last. The public constructor supplies the current local
 * protection producer inventory root; the package-private one accepts it and requires it to equal
 * that same value. The format version is not stored but derived from connection outcomes, and it
 * feeds both the hash label and the first hashed value.
 */
package com.ixnovik.roadnetwork.persistence;

import com.ixnovik.roadnetwork.materialization.LocalProtectionProducerInventory;
import com.ixnovik.roadnetwork.planning.EngineeringArtifactBinding;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/** Immutable persisted manifest that binds gateway, build, material, and connection roots. */
public final class RoadPlanManifest {
    /**
     * Default layout, used when no connection has the INTERRUPTED outcome; formatVersion() picks 5
     * or 6 instead when interrupted connections are present.
     */
    public static final int FORMAT_VERSION = 4;
    public static final int INTERRUPTED_FORMAT_VERSION = 5, CONSTRUCTION_SECTION_FORMAT_VERSION = 6;
    /**
     * The constructor checks this bound before sorting; a larger collection throws
     * GATEWAY_REFERENCE_LIMIT.
     */
    public static final int MAX_GATEWAY_REFERENCES = 16_384;
    public static final int MAX_CONNECTION_RECORDS = 262_144;
    /**
     * This is 67,108,864 bytes. Keeping the estimate at or below this bound is what lets the
     * constructor narrow the long size to an int with Math.toIntExact.
     */
    public static final int MAX_ENCODED_BYTES = 64 * 1024 * 1024;
    private final long worldSeed, revision; private final String worldIdentityRootSha256, dimension, configurationRootSha256;
    private final List<GatewayPlanReference> gateways; private final String topologyRootSha256, engineeredGraphRootSha256, engineeredGraphArtifactSha256;
    private final String engineeringPolicyRootSha256, engineeringRootSha256, engineeringArtifactSha256; private final int engineeringEdgeCount, engineeringSegmentCount;
    private final String namePlanRootSha256, namePlanArtifactSha256, signPlanRootSha256, signArtifactSha256;
    private final String structureSetRootSha256, structureArtifactSha256;
    private final int junctionFormatVersion, junctionPlanCount, junctionCount, junctionWriteCount, junctionChunkCount;
    private final String junctionSetRootSha256, junctionArtifactSha256;
    private final int accessFormatVersion, accessPlanCount, accessCellCount, accessRequestStationCount, accessChunkCount;
    private final String accessSetRootSha256, accessArtifactSha256;
    private final String localProtectionProducerInventoryRootSha256;
    private final String materialPaletteRootSha256, chunkPlanRootSha256, chunkArchiveSha256; private final int chunkCount;
    /**
     * estimatedEncodedBytes and rootSha256 are derived from the other fields, so the constructor
     * assigns them last.
     */
    private final List<ConnectionRecord> connections; private final int estimatedEncodedBytes; private final String rootSha256;

    /**
     * Delegates with LocalProtectionProducerInventory.rootSha256() as the inventory root, so the
     * equality check in the main constructor passes for callers of this constructor, provided that
     * call returns a value accepted by root().
     */
    public RoadPlanManifest(long worldSeed, String worldIdentityRootSha256, String dimension, String configurationRootSha256,
            long revision, Collection<GatewayPlanReference> gateways, String topologyRootSha256, String engineeredGraphRootSha256,
            String engineeredGraphArtifactSha256, String engineeringPolicyRootSha256, String engineeringRootSha256,
            String engineeringArtifactSha256, int engineeringEdgeCount, int engineeringSegmentCount, String namePlanRootSha256,
            String namePlanArtifactSha256, String signPlanRootSha256, String signArtifactSha256,
            String structureSetRootSha256, String structureArtifactSha256, int junctionFormatVersion, String junctionSetRootSha256,
            String junctionArtifactSha256, int junctionPlanCount, int junctionCount, int junctionWriteCount,
            int junctionChunkCount, int accessFormatVersion, String accessSetRootSha256, String accessArtifactSha256,
            int accessPlanCount, int accessCellCount, int accessRequestStationCount, int accessChunkCount,
            String materialPaletteRootSha256, String chunkPlanRootSha256, String chunkArchiveSha256, int chunkCount,
            Collection<ConnectionRecord> connections) {
        this(worldSeed, worldIdentityRootSha256, dimension, configurationRootSha256, revision, gateways, topologyRootSha256,
                engineeredGraphRootSha256, engineeredGraphArtifactSha256, engineeringPolicyRootSha256, engineeringRootSha256,
                engineeringArtifactSha256, engineeringEdgeCount, engineeringSegmentCount, namePlanRootSha256,
                namePlanArtifactSha256, signPlanRootSha256, signArtifactSha256, structureSetRootSha256, structureArtifactSha256,
                junctionFormatVersion, junctionSetRootSha256, junctionArtifactSha256, junctionPlanCount, junctionCount,
                junctionWriteCount, junctionChunkCount, accessFormatVersion, accessSetRootSha256, accessArtifactSha256,
                accessPlanCount, accessCellCount, accessRequestStationCount, accessChunkCount,
                LocalProtectionProducerInventory.rootSha256(), materialPaletteRootSha256, chunkPlanRootSha256,
                chunkArchiveSha256, chunkCount, connections);
    }

    /**
     * Validates in field order and throws IllegalArgumentException with a code string on the first
     * bad value. Every field must be assigned before encodedSize() and calculateRoot() run,
     * because both read the gateway and connection lists and calculateRoot() reads every field.
     */
    RoadPlanManifest(long worldSeed, String worldIdentityRootSha256, String dimension, String configurationRootSha256,
            long revision, Collection<GatewayPlanReference> gateways, String topologyRootSha256, String engineeredGraphRootSha256,
            String engineeredGraphArtifactSha256, String engineeringPolicyRootSha256, String engineeringRootSha256,
            String engineeringArtifactSha256, int engineeringEdgeCount, int engineeringSegmentCount, String namePlanRootSha256,
            String namePlanArtifactSha256, String signPlanRootSha256, String signArtifactSha256,
            String structureSetRootSha256, String structureArtifactSha256, int junctionFormatVersion, String junctionSetRootSha256,
            String junctionArtifactSha256, int junctionPlanCount, int junctionCount, int junctionWriteCount,
            int junctionChunkCount, int accessFormatVersion, String accessSetRootSha256, String accessArtifactSha256,
            int accessPlanCount, int accessCellCount, int accessRequestStationCount, int accessChunkCount,
            String localProtectionProducerInventoryRootSha256, String materialPaletteRootSha256,
            String chunkPlanRootSha256, String chunkArchiveSha256, int chunkCount,
            Collection<ConnectionRecord> connections) {
        // root() accepts only values that CanonicalSha256.isSha256 approves, and the dimension
        // must pass ConnectionRecord.requireResourceId.
        this.worldSeed = worldSeed; this.worldIdentityRootSha256 = root(worldIdentityRootSha256); this.dimension = ConnectionRecord.requireResourceId(dimension); this.configurationRootSha256 = root(configurationRootSha256);
        // Revisions start at 1; zero or negative values throw INVALID_PLAN_REVISION.
        if (revision < 1L) throw new IllegalArgumentException("INVALID_PLAN_REVISION");
        // A null collection throws NullPointerException with message "gateways"; the size limit is
        // checked on the raw input.
        this.revision = revision; Objects.requireNonNull(gateways, "gateways"); if (gateways.size() > MAX_GATEWAY_REFERENCES) throw new IllegalArgumentException("GATEWAY_REFERENCE_LIMIT");
        // Sorting by the natural order of GatewayPlanReference makes the list, and so the root,
        // independent of input order; Stream.toList also makes it unmodifiable. Two gateways with
        // the same cityId throw even if their other fields differ.
        this.gateways = gateways.stream().sorted().toList(); var cities = new HashSet<String>(); for (GatewayPlanReference gateway : this.gateways) if (!cities.add(gateway.cityId())) throw new IllegalArgumentException("DUPLICATE_GATEWAY_CITY");
        this.topologyRootSha256 = root(topologyRootSha256); this.engineeredGraphRootSha256 = root(engineeredGraphRootSha256);
        this.engineeredGraphArtifactSha256 = root(engineeredGraphArtifactSha256); this.engineeringPolicyRootSha256 = root(engineeringPolicyRootSha256);
        this.engineeringRootSha256 = root(engineeringRootSha256); this.engineeringArtifactSha256 = root(engineeringArtifactSha256);
        // Edges must be 0 to 262,144, and segments must be at least the edge count and at most
        // 2,097,152; for example, 10 edges with 9 segments throws ENGINEERING_COUNT_LIMIT.
        if (engineeringEdgeCount < 0 || engineeringEdgeCount > 262_144 || engineeringSegmentCount < engineeringEdgeCount || engineeringSegmentCount > 2_097_152) throw new IllegalArgumentException("ENGINEERING_COUNT_LIMIT");
        this.engineeringEdgeCount = engineeringEdgeCount; this.engineeringSegmentCount = engineeringSegmentCount;
        this.namePlanRootSha256 = root(namePlanRootSha256); this.namePlanArtifactSha256 = root(namePlanArtifactSha256);
        this.signPlanRootSha256 = root(signPlanRootSha256); this.signArtifactSha256 = root(signArtifactSha256);
        this.structureSetRootSha256 = root(structureSetRootSha256); this.structureArtifactSha256 = root(structureArtifactSha256);
        // The junction format must be 1, and the counts must satisfy plans ≤ junctions ≤ writes
        // within their caps. At least one chunk is needed once any plan exists; for example, 3
        // plans, 5 junctions, 5 writes and 0 chunks is rejected, while 0 plans with 0 chunks
        // passes.
        if (junctionFormatVersion != 1 || junctionPlanCount < 0 || junctionPlanCount > 4_096 || junctionCount < junctionPlanCount || junctionCount > 16_384 || junctionWriteCount < junctionCount || junctionWriteCount > 1_048_576 || junctionChunkCount < (junctionPlanCount == 0 ? 0 : 1) || junctionChunkCount > 262_144) throw new IllegalArgumentException("JUNCTION_MANIFEST_BINDING_LIMIT");
        this.junctionFormatVersion = junctionFormatVersion; this.junctionSetRootSha256 = root(junctionSetRootSha256); this.junctionArtifactSha256 = root(junctionArtifactSha256); this.junctionPlanCount = junctionPlanCount; this.junctionCount = junctionCount; this.junctionWriteCount = junctionWriteCount; this.junctionChunkCount = junctionChunkCount;
        // The access format must be 1, and cells, request stations and chunks must each be at
        // least the plan count. Unlike junctions, the chunk minimum grows with the plan count, so
        // 4 plans with 3 chunks throws ACCESS_MANIFEST_BINDING_LIMIT.
        if (accessFormatVersion != 1 || accessPlanCount < 0 || accessPlanCount > 4_096 || accessCellCount < accessPlanCount || accessCellCount > 524_288 || accessRequestStationCount < accessPlanCount || accessRequestStationCount > 262_144 || accessChunkCount < accessPlanCount || accessChunkCount > 131_072) throw new IllegalArgumentException("ACCESS_MANIFEST_BINDING_LIMIT");
        this.accessFormatVersion = accessFormatVersion; this.accessSetRootSha256 = root(accessSetRootSha256); this.accessArtifactSha256 = root(accessArtifactSha256); this.accessPlanCount = accessPlanCount; this.accessCellCount = accessCellCount; this.accessRequestStationCount = accessRequestStationCount; this.accessChunkCount = accessChunkCount;
        this.localProtectionProducerInventoryRootSha256 = root(localProtectionProducerInventoryRootSha256);
        // The stored root must match the inventory root this runtime reports, so a manifest
        // carrying any other inventory root is rejected.
        if (!this.localProtectionProducerInventoryRootSha256.equals(LocalProtectionProducerInventory.rootSha256())) throw new IllegalArgumentException("LOCAL_PROTECTION_PRODUCER_INVENTORY_ROOT_MISMATCH");
        this.materialPaletteRootSha256 = root(materialPaletteRootSha256); this.chunkPlanRootSha256 = root(chunkPlanRootSha256);
        // Zero chunks is allowed here, but claimsMaterializationCandidate() then returns false.
        this.chunkArchiveSha256 = root(chunkArchiveSha256); if (chunkCount < 0 || chunkCount > 262_144) throw new IllegalArgumentException("PLAN_CHUNK_COUNT_LIMIT"); this.chunkCount = chunkCount;
        // A null collection throws NullPointerException with message "connections"; the size is
        // capped before sorting.
        Objects.requireNonNull(connections, "connections"); if (connections.size() > MAX_CONNECTION_RECORDS) throw new IllegalArgumentException("CONNECTION_RECORD_LIMIT");
        // Connections get the same treatment as gateways: sorted into an unmodifiable list, and a
        // repeated sourceId throws DUPLICATE_CONNECTION_SOURCE.
        this.connections = connections.stream().sorted().toList(); var sources = new HashSet<String>(); for (ConnectionRecord record : this.connections) if (!sources.add(record.sourceId())) throw new IllegalArgumentException("DUPLICATE_CONNECTION_SOURCE");
        // The size is checked against MAX_ENCODED_BYTES before narrowing, so Math.toIntExact
        // cannot overflow here.
        long size = encodedSize(); if (size > MAX_ENCODED_BYTES) throw new IllegalArgumentException("PLAN_MANIFEST_SIZE_LIMIT"); this.estimatedEncodedBytes = Math.toIntExact(size);
        // Must stay the final step, since calculateRoot() reads every field assigned above.
        this.rootSha256 = calculateRoot();
    }

    /**
     * Accessors return the stored values; the two lists are the unmodifiable sorted lists built in
     * the constructor.
     */
    public long worldSeed() { return worldSeed; } public String worldIdentityRootSha256() { return worldIdentityRootSha256; }
    public String dimension() { return dimension; } public String configurationRootSha256() { return configurationRootSha256; }
    public long revision() { return revision; } public List<GatewayPlanReference> gateways() { return gateways; }
    public String topologyRootSha256() { return topologyRootSha256; } public String engineeredGraphRootSha256() { return engineeredGraphRootSha256; }
    public String engineeredGraphArtifactSha256() { return engineeredGraphArtifactSha256; }
    public String engineeringPolicyRootSha256() { return engineeringPolicyRootSha256; }
    public String engineeringRootSha256() { return engineeringRootSha256; }
    public String engineeringArtifactSha256() { return engineeringArtifactSha256; }
    public int engineeringEdgeCount() { return engineeringEdgeCount; } public int engineeringSegmentCount() { return engineeringSegmentCount; }
    public String namePlanRootSha256() { return namePlanRootSha256; }
    public String namePlanArtifactSha256() { return namePlanArtifactSha256; }
    public String signPlanRootSha256() { return signPlanRootSha256; }
    public String signArtifactSha256() { return signArtifactSha256; }
    public String structureSetRootSha256() { return structureSetRootSha256; }
    public String structureArtifactSha256() { return structureArtifactSha256; }
    public int junctionFormatVersion() { return junctionFormatVersion; }
    public String junctionSetRootSha256() { return junctionSetRootSha256; }
    public String junctionArtifactSha256() { return junctionArtifactSha256; }
    public int junctionPlanCount() { return junctionPlanCount; }
    public int junctionCount() { return junctionCount; }
    public int junctionWriteCount() { return junctionWriteCount; }
    public int junctionChunkCount() { return junctionChunkCount; }
    public int accessFormatVersion() { return accessFormatVersion; }
    public String accessSetRootSha256() { return accessSetRootSha256; }
    public String accessArtifactSha256() { return accessArtifactSha256; }
    public int accessPlanCount() { return accessPlanCount; }
    public int accessCellCount() { return accessCellCount; }
    public int accessRequestStationCount() { return accessRequestStationCount; }
    public int accessChunkCount() { return accessChunkCount; }
    public String localProtectionProducerInventoryRootSha256() {
        return localProtectionProducerInventoryRootSha256;
    }
    public String materialPaletteRootSha256() { return materialPaletteRootSha256; }
    public String chunkPlanRootSha256() { return chunkPlanRootSha256; }
    public String chunkArchiveSha256() { return chunkArchiveSha256; }
    public int chunkCount() { return chunkCount; } public List<ConnectionRecord> connections() { return connections; }
    /**
     * Derived on each call from the connections. Any INTERRUPTED record whose reason code is
     * present and equals CONSTRUCTION_SECTION gives 6; otherwise any INTERRUPTED record gives 5;
     * otherwise the result is 4. An empty connection list gives 4.
     */
    public int formatVersion() {
        if (connections.stream().anyMatch(record -> record.outcome() == ConnectionOutcome.INTERRUPTED && record.reasonCode().filter("CONSTRUCTION_SECTION"::equals).isPresent())) return CONSTRUCTION_SECTION_FORMAT_VERSION;
        return connections.stream().anyMatch(record -> record.outcome() == ConnectionOutcome.INTERRUPTED)
            ? INTERRUPTED_FORMAT_VERSION : FORMAT_VERSION;
    }
    public int estimatedEncodedBytes() { return estimatedEncodedBytes; }
    public String rootSha256() { return rootSha256; }
    /**
     * Builds the binding from the topology, graph, policy and engineering roots plus the two
     * counts; the engineered graph artifact digest and the engineering artifact digest are not
     * passed.
     */
    public EngineeringArtifactBinding engineeringArtifactBinding() {
        return new EngineeringArtifactBinding(topologyRootSha256, engineeredGraphRootSha256, engineeringPolicyRootSha256,
                engineeringRootSha256, engineeringEdgeCount, engineeringSegmentCount);
    }
    /**
     * True when at least one gateway has productivePublication set; an empty gateway list gives
     * false.
     */
    public boolean claimsProductiveGatewayPublication() { return gateways.stream().anyMatch(GatewayPlanReference::productivePublication); }
    /**
     * Needs both a productive gateway and at least one chunk.
     */
    public boolean claimsMaterializationCandidate() { return claimsProductiveGatewayPublication() && chunkCount > 0; }

    /**
     * The layout version is part of both the hash label and the first value put. The same fields
     * under layout 4 and layout 5 therefore produce different roots.
     */
    private String calculateRoot() {
        int layout = formatVersion();
        // Each list's size is put before its elements, and the same is done for connections.
        var sha = new CanonicalSha256("dtc-road-network:road-plan-manifest:v" + layout).put(layout).put(worldSeed).put(worldIdentityRootSha256)
                .put(dimension).put(configurationRootSha256).put(revision).put(gateways.size());
        // Gateways are hashed in sorted order, three values per entry: city id, contract root and
        // publication flag.
        for (GatewayPlanReference gateway : gateways) sha.put(gateway.cityId()).put(gateway.contractRootSha256()).put(gateway.productivePublication());
        sha.put(topologyRootSha256).put(engineeredGraphRootSha256).put(engineeredGraphArtifactSha256)
                .put(engineeringPolicyRootSha256).put(engineeringRootSha256).put(engineeringArtifactSha256)
                .put(engineeringEdgeCount).put(engineeringSegmentCount).put(namePlanRootSha256)
                .put(namePlanArtifactSha256).put(signPlanRootSha256).put(signArtifactSha256)
                .put(structureSetRootSha256).put(structureArtifactSha256).put(junctionFormatVersion)
                .put(junctionSetRootSha256).put(junctionArtifactSha256).put(junctionPlanCount)
                .put(junctionCount).put(junctionWriteCount).put(junctionChunkCount).put(accessFormatVersion)
                .put(accessSetRootSha256).put(accessArtifactSha256).put(accessPlanCount).put(accessCellCount)
                .put(accessRequestStationCount).put(accessChunkCount)
                .put(localProtectionProducerInventoryRootSha256)
                .put(materialPaletteRootSha256).put(chunkPlanRootSha256).put(chunkArchiveSha256).put(chunkCount).put(connections.size());
        // Enum constants are hashed by name(), so renaming an outcome or road class constant
        // changes every root that uses it. Absent node ids and reason codes are put as empty
        // strings.
        for (ConnectionRecord record : connections) sha.put(record.sourceId()).put(record.outcome().name())
                .put(record.roadClass().name()).put(record.nodeId().orElse("")).put(record.reasonCode().orElse(""));
        // Returns the digest string produced by CanonicalSha256.finish().
        return sha.finish();
    }

    // Fixed-width fields and roots are counted as constant byte blocks; only variable text is measured.
    private long encodedSize() {
        // Starts with fixed constant blocks around the dimension string; string() charges 4 bytes
        // plus the UTF-8 length, so a three-byte dimension adds 7.
        long bytes = 84L + string(dimension) + 64L + 8L + 4L;
        // Each gateway adds its city id string plus 65 fixed bytes; a city id "abc" adds 4 + 3 +
        // 64 + 1 = 72.
        for (GatewayPlanReference gateway : gateways) bytes += string(gateway.cityId()) + 64L + 1L;
        // Fixed blocks for the count and digest fields that follow the gateways; they do not
        // depend on any value.
        bytes += 392L + 584L + 360L;
        // Each connection adds its source id, 2 fixed bytes, the node id and the reason code. An
        // absent optional still costs 4 bytes, because it is measured as an empty string.
        for (ConnectionRecord record : connections) bytes += string(record.sourceId()) + 2L + string(record.nodeId().orElse(""))
                + string(record.reasonCode().orElse(""));
        // Adds a final 64-byte block after the connections.
        return bytes + 64L;
    }
    /**
     * Counts UTF-8 bytes, not characters, so "é" costs 4 + 2 = 6.
     */
    private static long string(String value) { return 4L + value.getBytes(StandardCharsets.UTF_8).length; }
    /**
     * Returns the value unchanged when CanonicalSha256 accepts it as a SHA-256 digest; otherwise
     * throws INVALID_PLAN_ROOT.
     */
    private static String root(String value) { if (!CanonicalSha256.isSha256(value)) throw new IllegalArgumentException("INVALID_PLAN_ROOT"); return value; }
}
