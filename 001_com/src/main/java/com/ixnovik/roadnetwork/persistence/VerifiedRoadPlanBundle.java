/*
 * Gathers the decoded parts of a committed road plan and cross-checks them in a package-private
 * constructor before any accessor can reach them. The chunk archive preflight must match the
 * manifest, archive and palette, and the structure route geometry must carry the manifest's
 * revision. Structure manifests must have unique roots, and the geometry bindings must name
 * exactly those roots, one binding per manifest. The structure manifests and gateway publications
 * are copied, and a root-keyed map serves lookups. Both materialization flags return a fixed
 * false.
 */
package com.ixnovik.roadnetwork.persistence;

import com.ixnovik.roadnetwork.access.DecodedAccessPlanSet;
import com.ixnovik.roadnetwork.chunk.ChunkSliceArchive;
import com.ixnovik.roadnetwork.gateway.VerifiedGatewayPublication;
import com.ixnovik.roadnetwork.junction.DecodedJunctionPlanSet;
import com.ixnovik.roadnetwork.materialization.MaterialPaletteSnapshot;
import com.ixnovik.roadnetwork.materialization.VerifiedChunkArchivePreflight;
import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.naming.DeterministicNamePlanner;
import com.ixnovik.roadnetwork.planning.EngineeredRoadNetwork;
import com.ixnovik.roadnetwork.signage.SignPlan;
import com.ixnovik.roadnetwork.structure.StructureManifest;
import com.ixnovik.roadnetwork.structure.StructureRouteGeometryBinding;
import com.ixnovik.roadnetwork.structure.VerifiedStructureRouteGeometry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/** Cross-checked road plan bundle; only this package can assemble one. */
public final class VerifiedRoadPlanBundle {
    private final RoadPlanManifest manifest;
    private final SparseRoadGraph graph;
    private final EngineeredRoadNetwork engineeredNetwork;
    private final DeterministicNamePlanner.Plan namePlan;
    private final SignPlan signPlan;
    private final DecodedJunctionPlanSet junctionPlanSet;
    private final DecodedAccessPlanSet accessPlanSet;
    private final ChunkSliceArchive.Reader chunkArchive;
    private final MaterialPaletteSnapshot materialPalette;
    private final VerifiedChunkArchivePreflight archivePreflight;
    private final VerifiedStructureRouteGeometry structureRouteGeometry;
    private final List<StructureManifest> structureManifests;
    private final Map<String, StructureManifest> structureManifestsByRoot;
    private final List<VerifiedGatewayPublication> verifiedGatewayPublications;
    private final Optional<VerifiedStructureConnectionRecords> verifiedStructureConnectionRecords;

    VerifiedRoadPlanBundle(RoadPlanManifest manifest, SparseRoadGraph graph,
            EngineeredRoadNetwork engineeredNetwork, DeterministicNamePlanner.Plan namePlan,
            SignPlan signPlan, DecodedJunctionPlanSet junctionPlanSet,
            DecodedAccessPlanSet accessPlanSet, ChunkSliceArchive.Reader chunkArchive,
            MaterialPaletteSnapshot materialPalette, VerifiedChunkArchivePreflight archivePreflight,
            VerifiedStructureRouteGeometry structureRouteGeometry,
            List<StructureManifest> structureManifests,
            List<VerifiedGatewayPublication> verifiedGatewayPublications,
            Optional<VerifiedStructureConnectionRecords> verifiedStructureConnectionRecords) {
        this.manifest = Objects.requireNonNull(manifest, "manifest");
        this.graph = Objects.requireNonNull(graph, "graph");
        this.engineeredNetwork = Objects.requireNonNull(engineeredNetwork, "engineeredNetwork");
        this.namePlan = Objects.requireNonNull(namePlan, "namePlan");
        this.signPlan = Objects.requireNonNull(signPlan, "signPlan");
        this.junctionPlanSet = Objects.requireNonNull(junctionPlanSet, "junctionPlanSet");
        this.accessPlanSet = Objects.requireNonNull(accessPlanSet, "accessPlanSet");
        this.chunkArchive = Objects.requireNonNull(chunkArchive, "chunkArchive");
        this.materialPalette = Objects.requireNonNull(materialPalette, "materialPalette");
        this.archivePreflight = Objects.requireNonNull(archivePreflight, "archivePreflight");
        // Runs only after the manifest, archive and palette passed their null checks, since
        // preflight compares all three.
        if (!this.archivePreflight.matches(manifest, chunkArchive, materialPalette)) {
            throw new IllegalArgumentException("ARCHIVE_PREFLIGHT_BUNDLE_MISMATCH");
        }
        this.structureRouteGeometry = Objects.requireNonNull(structureRouteGeometry, "structureRouteGeometry");
        // Geometry built for a different route revision is rejected even when its bindings match.
        if (this.structureRouteGeometry.routeRevision() != manifest.revision()) {
            throw new IllegalArgumentException("STRUCTURE_ROUTE_GEOMETRY_REVISION_MISMATCH");
        }
        // List.copyOf rejects a null list or null elements and detaches the stored list from the
        // caller.
        this.structureManifests = List.copyOf(structureManifests);
        var byRoot = new HashMap<String, StructureManifest>();
        for (StructureManifest structure : this.structureManifests) {
            // put returns the earlier manifest for a repeated root, so the second manifest with a
            // root already seen throws.
            if (byRoot.put(structure.rootSha256(), structure) != null) {
                throw new IllegalArgumentException("DUPLICATE_VERIFIED_STRUCTURE_ROOT");
            }
        }
        this.structureManifestsByRoot = Map.copyOf(byRoot);
        // Set equality alone would accept duplicate binding roots: bindings [A, A, B] against
        // manifests [A, B] give equal sets, but the size check sees 3 against 2.
        if (this.structureRouteGeometry.bindings().size() != this.structureManifests.size()
                || !this.structureRouteGeometry.bindings().stream()
                .map(StructureRouteGeometryBinding::manifestRootSha256)
                .collect(Collectors.toUnmodifiableSet())
                .equals(this.structureManifestsByRoot.keySet())) {
            throw new IllegalArgumentException("STRUCTURE_ROUTE_GEOMETRY_MANIFEST_MISMATCH");
        }
        // May be empty; the list is copied in the same way as the structure manifests.
        this.verifiedGatewayPublications = List.copyOf(verifiedGatewayPublications);
        // The Optional itself must be non-null; an empty one means no connection records were
        // supplied.
        this.verifiedStructureConnectionRecords = Objects.requireNonNull(
                verifiedStructureConnectionRecords, "verifiedStructureConnectionRecords");
    }

    /**
     * Lists and the root map were copied in the constructor; every other part is returned as it
     * was passed in.
     */
    public RoadPlanManifest manifest() { return manifest; }

    public SparseRoadGraph graph() { return graph; }

    public EngineeredRoadNetwork engineeredNetwork() { return engineeredNetwork; }

    public DeterministicNamePlanner.Plan namePlan() { return namePlan; }

    public SignPlan signPlan() { return signPlan; }

    public DecodedJunctionPlanSet junctionPlanSet() { return junctionPlanSet; }

    public DecodedAccessPlanSet accessPlanSet() { return accessPlanSet; }

    public ChunkSliceArchive.Reader chunkArchive() { return chunkArchive; }

    public MaterialPaletteSnapshot materialPalette() { return materialPalette; }

    public VerifiedChunkArchivePreflight archivePreflight() { return archivePreflight; }

    public VerifiedStructureRouteGeometry structureRouteGeometry() { return structureRouteGeometry; }

    public List<StructureManifest> structureManifests() { return structureManifests; }

    /**
     * An unknown root gives an empty Optional instead of throwing.
     */
    public Optional<StructureManifest> structureManifest(String rootSha256) {
        return Optional.ofNullable(structureManifestsByRoot.get(rootSha256));
    }

    public List<VerifiedGatewayPublication> verifiedGatewayPublications() { return verifiedGatewayPublications; }

    /** Present only when verified structure connection records were supplied with the bundle. */
    public Optional<VerifiedStructureConnectionRecords> verifiedStructureConnectionRecords() {
        return verifiedStructureConnectionRecords;
    }

    /** True when at least one verified gateway publication was persisted with the bundle. */
    public boolean hasVerifiedPersistedGatewayPublication() { return !verifiedGatewayPublications.isEmpty(); }

    /**
     * Returns false whatever gateway publications the bundle holds;
     * hasVerifiedPersistedGatewayPublication reports whether any are present.
     */
    @Deprecated(forRemoval = false)
    public boolean hasVerifiedProductiveGatewayEvidence() { return false; }

    /** A committed bundle is evidence only; it never enters the materialization gate itself. */
    public boolean mayEnterMaterializationGate() { return false; }
}
