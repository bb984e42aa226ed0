/*
 * Builds an immutable record that ties a verified road-plan bundle to its decoded surface,
 * physical-structure, corridor, turn-profile and driveability artifacts, and answers per-slice
 * classification questions against it. The constructor does all the checking up front. It
 * classifies each engineered route as vehicle or trail and marks a vehicle route as proven when it
 * has all three vehicle artifacts. It derives the expected construction-section-end claims and
 * groups them by chunk. It validates each surface chunk against the recompiled plan and folds
 * everything into one root digest. Later queries compare a slice against the stored surface
 * coverage and against a physical classification re-derived from the slice's own bindings.
 */
package com.ixnovik.roadnetwork.persistence;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.CompiledRouteSurfaceChunk;
import com.ixnovik.roadnetwork.materialization.CompiledRouteSurfaceClaim;
import com.ixnovik.roadnetwork.materialization.CompiledRouteSurfacePlan;
import com.ixnovik.roadnetwork.materialization.DecodedRouteSurfaceBundle;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;
import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.materialization.coverage.PhysicalStructureWriteCoverageBinding;
import com.ixnovik.roadnetwork.materialization.coverage.VerifiedPhysicalStructureSlice;
import com.ixnovik.roadnetwork.materialization.vehicle.DecodedVehicleCorridorSetIndex;
import com.ixnovik.roadnetwork.materialization.vehicle.DecodedVehicleDriveabilitySet;
import com.ixnovik.roadnetwork.materialization.vehicle.DecodedVehicleTurnProfileSet;
import com.ixnovik.roadnetwork.materialization.vehicle.VehicleGeometryPolicy;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.planning.ConstructionSectionDescriptor;
import com.ixnovik.roadnetwork.planning.EngineeredRoute;
import com.ixnovik.roadnetwork.structure.ConstructionSectionEndDescriptor;
import com.ixnovik.roadnetwork.structure.PreparedStructurePlan;
import com.ixnovik.roadnetwork.structure.StructureKind;
import com.ixnovik.roadnetwork.structure.StructureManifestPlanner;
import com.ixnovik.roadnetwork.structure.StructurePart;
import com.ixnovik.roadnetwork.structure.StructurePlanResult;
import com.ixnovik.roadnetwork.structure.physical.DecodedPhysicalStructurePlanIndex;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureClaim;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlanChunkIndexEntry;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureRole;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Vehicle-geometry issuance from canonical evidence.
 *
 * <p>Construction checks that the decoded surface bundle matches the surface
 * plan recompiled from the same verified road-plan bundle, and cross-binds
 * every physical slice to the independently reopened plan index. The public
 * queries only accept the exact source bundle this authorization was issued
 * for, and {@link #authorizes} answers true only for slices with
 * {@code vehicleCapable==true}.
 */
public final class NativeVehicleGeometryAuthorization {
    /**
     * Sealed with a single permitted subtype, and the constructor rejects a null proof, so only
     * code that can produce that subtype can build an instance.
     */
    sealed interface IssueProof permits NativeEvidenceBundleReopener.VehicleGeometryIssue {
    }

    /**
     * Map key for per-chunk data, ordered by dimension and then by chunk, so TreeMap iteration,
     * and therefore the digest input order, is deterministic.
     */
    private record Address(String dimension, ChunkKey chunk)
            implements Comparable<Address> {
        @Override
        public int compareTo(Address other) {
            int d = dimension.compareTo(other.dimension);
            return d != 0 ? d : chunk.compareTo(other.chunk);
        }
    }

    /**
     * Per surface chunk: the writes are kept sorted for the containment scan, the vehicle route
     * ids are sorted, and rootSha256 is the chunk's classification digest that feeds the
     * authorization root.
     */
    private record ChunkCoverage(
            String surfaceChunkRootSha256,
            boolean vehicleCapable,
            List<PreparedBlockWrite> exactSurfaceWrites,
            List<String> vehicleRouteIds,
            String rootSha256) {
    }

    /**
     * Result of classifyPhysical when the physical evidence is consistent; any inconsistency is
     * reported as null rather than as an instance of this record.
     */
    private record PhysicalClassification(
            boolean present,
            boolean vehicleCapable,
            List<String> vehicleRouteIds) {
        /**
         * Used only when neither the slice nor the independent index has physical coverage and no
         * construction-end claims are expected in the chunk.
         */
        private static PhysicalClassification absent() {
            return new PhysicalClassification(false, false, List.of());
        }
    }

    /**
     * Compared by reference in every query, so an equal but distinct bundle instance is refused.
     */
    private final VerifiedRoadPlanBundle sourceBundle;
    private final String nativeCertificateRootSha256;
    private final Map<Address, ChunkCoverage> surfaceChunks;
    private final DecodedPhysicalStructurePlanIndex physicalPlan;
    /**
     * Edge id mapped to true unless the route's effective road class is TRAIL.
     */
    private final Map<String, Boolean> vehicleRoutesById;
    /**
     * Vehicle routes that have a corridor entry, a turn profile and a driveability proof.
     */
    private final Set<String> fullyProvenVehicleRoutes;
    private final Set<PhysicalStructureClaim> exactConstructionEndClaims;
    /**
     * Only chunks holding at least one expected construction-end claim have a key; every other
     * chunk is looked up as an empty set.
     */
    private final Map<Address, Set<PhysicalStructureClaim>> constructionClaimsByChunk;
    /**
     * Number of surface chunks whose vehicleCapable flag is set, counted while the chunks are
     * built.
     */
    private final int coveredVehicleChunkCount;
    private final String rootSha256;

    /**
     * @param proof package-computed complete issue evidence; callers cannot
     *     provide substitute proof objects.
     */
    NativeVehicleGeometryAuthorization(
            VerifiedRoadPlanBundle sourceBundle,
            String nativeCertificateRootSha256,
            DecodedRouteSurfaceBundle surfaceBundle,
            CompiledRouteSurfacePlan recompiledSurfacePlan,
            DecodedPhysicalStructurePlanIndex physicalIndex,
            DecodedVehicleCorridorSetIndex corridorIndex,
            DecodedVehicleTurnProfileSet turnSet,
            DecodedVehicleDriveabilitySet driveabilitySet,
            IssueProof proof) {
        // The proof's contents are never read; requiring it non-null is what restricts who can
        // construct.
        Objects.requireNonNull(proof, "proof");
        this.sourceBundle = Objects.requireNonNull(sourceBundle, "sourceBundle");
        this.nativeCertificateRootSha256 =
                requireRoot(nativeCertificateRootSha256, "native certificate");
        Objects.requireNonNull(surfaceBundle, "surface");
        Objects.requireNonNull(recompiledSurfacePlan, "recompiledSurface");
        // Bundle-level check only; each chunk's root, claims and flag are compared with the
        // recompiled plan later, inside validatedVehicleRouteIds.
        if (!surfaceBundle.surfacePlanRootSha256()
                .equals(recompiledSurfacePlan.rootSha256())
                || surfaceBundle.chunkCount() != recompiledSurfacePlan.chunkCount()) {
            throw new IllegalArgumentException(
                    "NATIVE_SURFACE_RECOMPILATION_MISMATCH");
        }
        this.physicalPlan = Objects.requireNonNull(physicalIndex, "physical");
        Objects.requireNonNull(corridorIndex, "corridors");
        Objects.requireNonNull(turnSet, "turns");
        Objects.requireNonNull(driveabilitySet, "driveability");
        // putIfAbsent returns the earlier value when an edge id repeats, which is how duplicates
        // are detected. The TreeMap also gives sorted iteration to the proof loop below.
        TreeMap<String, Boolean> routes = new TreeMap<>();
        sourceBundle.engineeredNetwork().routes().forEach(route -> {
            if (routes.putIfAbsent(route.edgeId(),
                    route.effectiveRoadClass() != RoadClass.TRAIL) != null) {
                throw new IllegalArgumentException(
                        "DUPLICATE_ENGINEERED_ROUTE_CLASSIFICATION:"
                                + route.edgeId());
            }
        });
        // An empty network is rejected, so every later route lookup has a non-empty map to check
        // against.
        if (routes.isEmpty()) {
            throw new IllegalArgumentException(
                    "EMPTY_ENGINEERED_ROUTE_CLASSIFICATION");
        }
        this.vehicleRoutesById = Map.copyOf(routes);
        // Trail routes are skipped. A vehicle route missing any one of the three artifacts stays
        // unproven; that does not fail here, only when a surface chunk or physical claim relies on
        // it.
        TreeSet<String> proven = new TreeSet<>();
        routes.forEach((routeId, vehicle) -> {
            if (!vehicle) {
                return;
            }
            if (corridorIndex.entry(routeId).isPresent()
                    && turnSet.profile(routeId).isPresent()
                    && driveabilitySet.proof(routeId).isPresent()) {
                proven.add(routeId);
            }
        });
        this.fullyProvenVehicleRoutes = Set.copyOf(proven);
        // Computed before the surface loop because the per-chunk grouping below needs the full
        // claim set.
        this.exactConstructionEndClaims = constructionEndClaims(
                sourceBundle,
                recompiledSurfacePlan);
        TreeMap<Address, Set<PhysicalStructureClaim>> constructionByChunk =
                new TreeMap<>();
        // Each expected claim is placed in the chunk containing its write's x and z, within the
        // manifest's dimension. The independent physical index must list that chunk, or
        // construction fails.
        for (PhysicalStructureClaim claim : exactConstructionEndClaims) {
            PreparedBlockWrite write = claim.write();
            Address address = new Address(
                    sourceBundle.manifest().dimension(),
                    ChunkKey.containing(write.x(), write.z()));
            if (physicalIndex.entry(address.dimension(), address.chunk()).isEmpty()) {
                throw new IllegalArgumentException(
                        "NATIVE_CONSTRUCTION_CHUNK_MISSING");
            }
            constructionByChunk.computeIfAbsent(address, ignored -> new HashSet<>())
                    .add(claim);
        }
        // Each mutable HashSet is frozen into an immutable copy; set equality in
        // matchesConstructionEndClaims still compares by content.
        constructionByChunk.replaceAll(
                (ignored, claims) -> Set.copyOf(claims));
        this.constructionClaimsByChunk = Map.copyOf(constructionByChunk);
        TreeMap<Address, ChunkCoverage> chunks = new TreeMap<>();
        int vehicleChunks = 0;
        for (DecodedRouteSurfaceBundle.SurfaceChunkData chunk :
                surfaceBundle.chunks()) {
            List<String> vehicleRouteIds = validatedVehicleRouteIds(
                    chunk, recompiledSurfacePlan, routes);
            // A chunk's flag must equal whether it has any vehicle route. For example, a chunk
            // flagged vehicle-capable whose claims name only trail routes yields an empty list and
            // throws here.
            if (chunk.vehicleCapable() != (!vehicleRouteIds.isEmpty())) {
                throw new IllegalArgumentException(
                        "NATIVE_SURFACE_CHUNK_CLASSIFICATION_MISMATCH");
            }
            // Every surface-backed vehicle route must be fully proven, so a surface chunk can only
            // be stored as vehicle-capable when all of its vehicle routes carry the three
            // artifacts.
            for (String routeId : vehicleRouteIds) {
                if (!proven.contains(routeId)) {
                    throw new IllegalArgumentException(
                            "NATIVE_VEHICLE_ROUTE_PROOF_MISSING:" + routeId);
                }
            }
            // Sorted into natural order, which gives the digest a canonical order and lets
            // containsEverySurfaceWrite do a single forward scan.
            List<PreparedBlockWrite> writes = chunk.claims().stream()
                    .map(CompiledRouteSurfaceClaim::write)
                    .sorted()
                    .toList();
            // Each list is preceded by its size, so the hashed field sequence marks where the
            // route ids end and the writes begin.
            CanonicalSha256 classification = new CanonicalSha256(
                            "dtc-road-network:native-surface-chunk-classification:v2")
                    .put(chunk.dimension())
                    .put(chunk.chunk().x())
                    .put(chunk.chunk().z())
                    .put(chunk.rootSha256())
                    .put(chunk.vehicleCapable())
                    .put(vehicleRouteIds.size());
            vehicleRouteIds.forEach(classification::put);
            classification.put(writes.size());
            writes.forEach(write -> classification
                    .put(write.x())
                    .put(write.y())
                    .put(write.z())
                    .put(write.phase().name())
                    .put(write.materialRole().name())
                    .put(write.materialVariant().name()));
            ChunkCoverage coverage = new ChunkCoverage(
                    chunk.rootSha256(),
                    chunk.vehicleCapable(),
                    writes,
                    vehicleRouteIds,
                    classification.finish());
            // put returns the previous coverage when two decoded chunks share a dimension and
            // chunk key, which is rejected.
            if (chunks.put(new Address(chunk.dimension(), chunk.chunk()),
                    coverage) != null) {
                throw new IllegalArgumentException(
                        "DUPLICATE_NATIVE_SURFACE_CHUNK_COVERAGE");
            }
            if (chunk.vehicleCapable()) {
                vehicleChunks++;
            }
        }
        this.surfaceChunks = Map.copyOf(chunks);
        this.coveredVehicleChunkCount = vehicleChunks;
        // Binds the manifest and preflight roots, the certificate root and every artifact's roots,
        // then each chunk's classification root in Address order after the chunk count. A change
        // to any input therefore changes rootSha256.
        CanonicalSha256 digest = new CanonicalSha256(
                        "dtc-road-network:native-vehicle-geometry-authorization:v3")
                .put(sourceBundle.manifest().rootSha256())
                .put(sourceBundle.archivePreflight().rootSha256())
                .put(nativeCertificateRootSha256)
                .put(surfaceBundle.contentRootSha256())
                .put(surfaceBundle.artifactSha256())
                .put(physicalIndex.planRootSha256())
                .put(physicalIndex.chunkIndexRootSha256())
                .put(physicalIndex.rootSha256())
                .put(physicalIndex.artifactSha256())
                .put(corridorIndex.setRootSha256())
                .put(corridorIndex.artifactSha256())
                .put(turnSet.setRootSha256())
                .put(turnSet.artifactSha256())
                .put(driveabilitySet.setRootSha256())
                .put(driveabilitySet.artifactSha256())
                .put(chunks.size());
        chunks.forEach((address, coverage) -> digest
                .put(address.dimension())
                .put(address.chunk().x())
                .put(address.chunk().z())
                .put(coverage.rootSha256()));
        this.rootSha256 = digest.finish();
    }

    /** Checks that the slice's vehicle classification agrees with the surface and physical coverage. */
    public boolean matchesSliceClassification(
            VerifiedRoadPlanBundle bundle,
            PreparedChunkSlice slice) {
        // Reference check first, then the archive preflight must recognise the slice before any
        // coverage lookup.
        if (bundle == null || slice == null
                || sourceBundle != bundle
                || !bundle.archivePreflight().matchesSlice(slice)) {
            return false;
        }
        ChunkCoverage surface = surfaceChunks.get(
                new Address(slice.dimension(), slice.chunk()));
        // A slice may carry extra writes, such as structure writes, but must contain every exact
        // surface write recorded for its chunk.
        if (surface != null
                && !containsEverySurfaceWrite(
                        slice.writes(), surface.exactSurfaceWrites())) {
            return false;
        }
        PhysicalClassification physical = classifyPhysical(slice);
        // Null means the physical evidence disagrees. A slice with neither surface coverage nor
        // physical coverage is also refused.
        if (physical == null || surface == null && !physical.present()) {
            return false;
        }
        // The expected flag is the OR of both sources. For example, a non-vehicle surface chunk
        // plus a physical vehicle claim expects true, so a slice reporting false is refused.
        boolean vehicle = surface != null && surface.vehicleCapable()
                || physical.vehicleCapable();
        return slice.vehicleCapable() == vehicle;
    }

    /** True only for matching vehicle-capable slices backed by proven vehicle routes. */
    public boolean authorizes(VerifiedRoadPlanBundle bundle, PreparedChunkSlice slice) {
        // Only vehicle-capable slices qualify, and only after the full classification check has
        // passed.
        if (bundle == null || slice == null
                || sourceBundle != bundle
                || !slice.vehicleCapable()
                || !matchesSliceClassification(bundle, slice)) {
            return false;
        }
        ChunkCoverage surface = surfaceChunks.get(
                new Address(slice.dimension(), slice.chunk()));
        PhysicalClassification physical = classifyPhysical(slice);
        // At least one source must be vehicle-capable and name at least one vehicle route.
        // Physical routes in that list were already required to be fully proven inside
        // classifyPhysical.
        return physical != null
                && (surface != null && surface.vehicleCapable()
                        && !surface.vehicleRouteIds().isEmpty()
                || physical.vehicleCapable()
                        && !physical.vehicleRouteIds().isEmpty());
    }

    public String nativeCertificateRootSha256() {
        return nativeCertificateRootSha256;
    }

    /**
     * True only for the same bundle instance and an equal certificate root string.
     */
    boolean issuedFor(
            VerifiedRoadPlanBundle bundle,
            String nativeCertificateRootSha256) {
        return sourceBundle == bundle
                && this.nativeCertificateRootSha256.equals(nativeCertificateRootSha256);
    }

    /**
     * Counts every stored surface chunk, vehicle-capable or not.
     */
    public int coveredSurfaceChunkCount() {
        return surfaceChunks.size();
    }

    public int coveredVehicleChunkCount() {
        return coveredVehicleChunkCount;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * Constant false. This accessor and the four that follow it grant no world, chunk-loading,
     * protection, write or materialization permission, whatever the evidence holds.
     */
    public boolean worldAccessAuthorized() {
        return false;
    }

    public boolean chunkLoadingAuthorized() {
        return false;
    }

    public boolean nativeProtectionAuthenticated() {
        return false;
    }

    public boolean worldWriteAuthorized() {
        return false;
    }

    public boolean materializationAuthorized() {
        return false;
    }

    /**
     * Derives the only set of vehicle routes a surface chunk may advertise.
     * Every reported route must be known to the engineered network and every
     * vehicle-capable claim must carry at least one vehicle route.
     */
    static List<String> validatedVehicleRouteIds(
            DecodedRouteSurfaceBundle.SurfaceChunkData chunk,
            CompiledRouteSurfacePlan recompiledSurfacePlan,
            Map<String, Boolean> vehicleRoutesById) {
        Objects.requireNonNull(chunk, "chunk");
        Objects.requireNonNull(recompiledSurfacePlan, "recompiledSurface");
        Objects.requireNonNull(vehicleRoutesById, "vehicleRoutesById");
        // The chunk must exist in the recompiled plan with an equal root, equal claim list and
        // equal vehicle flag, so decoded data cannot diverge from recompilation.
        CompiledRouteSurfaceChunk canonical = recompiledSurfacePlan
                .slice(chunk.dimension(), chunk.chunk())
                .orElseThrow(() -> new IllegalArgumentException(
                        "NATIVE_SURFACE_RECOMPILED_CHUNK_MISSING"));
        if (!canonical.rootSha256().equals(chunk.rootSha256())
                || !canonical.claims().equals(chunk.claims())
                || canonical.vehicleCapable() != chunk.vehicleCapable()) {
            throw new IllegalArgumentException(
                    "NATIVE_SURFACE_RECOMPILED_CLAIMS_MISMATCH");
        }
        // Routes are collected only from vehicle-capable claims. A non-vehicle claim that names a
        // vehicle route is accepted here without adding that route; the list overload below
        // rejects that same claim.
        TreeSet<String> supported = new TreeSet<>();
        for (CompiledRouteSurfaceClaim claim : chunk.claims()) {
            boolean vehicleRoute = false;
            for (String routeId : claim.routeIds()) {
                Boolean known = vehicleRoutesById.get(routeId);
                // Any route id absent from the engineered network aborts, whatever the claim's
                // flag.
                if (known == null) {
                    throw new IllegalArgumentException(
                            "UNKNOWN_NATIVE_SURFACE_ROUTE:" + routeId);
                }
                if (known && claim.vehicleCapable()) {
                    vehicleRoute = true;
                    supported.add(routeId);
                }
            }
            // A vehicle-capable claim whose routes are all trails has no vehicle support and is
            // rejected.
            if (claim.vehicleCapable() && !vehicleRoute) {
                throw new IllegalArgumentException(
                        "NATIVE_SURFACE_CLAIM_CLASSIFICATION_MISMATCH");
            }
        }
        return List.copyOf(supported);
    }

    /**
     * Stricter check: each claim's flag must equal whether any of its routes is a vehicle route.
     * For example, a claim with flag false naming one vehicle route sets vehicleRoute to true and
     * throws.
     */
    static List<String> validatedVehicleRouteIds(
            List<CompiledRouteSurfaceClaim> claims,
            Map<String, Boolean> vehicleRoutesById) {
        Objects.requireNonNull(claims, "claims");
        Objects.requireNonNull(vehicleRoutesById, "vehicleRoutesById");
        TreeSet<String> supported = new TreeSet<>();
        for (CompiledRouteSurfaceClaim claim : claims) {
            Objects.requireNonNull(claim, "claim");
            boolean vehicleRoute = false;
            for (String routeId : claim.routeIds()) {
                Boolean known = vehicleRoutesById.get(routeId);
                if (known == null) {
                    throw new IllegalArgumentException(
                            "UNKNOWN_NATIVE_SURFACE_ROUTE:" + routeId);
                }
                if (known) {
                    vehicleRoute = true;
                    supported.add(routeId);
                }
            }
            if (claim.vehicleCapable() != vehicleRoute) {
                throw new IllegalArgumentException(
                        "NATIVE_SURFACE_CLAIM_CLASSIFICATION_MISMATCH");
            }
        }
        return List.copyOf(supported);
    }

    private PhysicalClassification classifyPhysical(PreparedChunkSlice slice) {
        Optional<VerifiedPhysicalStructureSlice> physical =
                slice.structureProof().physicalCoverage();
        Optional<PhysicalStructurePlanChunkIndexEntry> independent =
                physicalPlan.entry(slice.dimension(), slice.chunk());
        Set<PhysicalStructureClaim> expectedConstructionEnds =
                constructionClaimsByChunk.getOrDefault(
                        new Address(slice.dimension(), slice.chunk()),
                        Set.of());
        // The slice proof and the independently reopened index must agree on whether the chunk has
        // physical coverage at all.
        if (physical.isPresent() != independent.isPresent()) {
            return null;
        }
        // With no physical coverage, the chunk must also have no expected construction-end claims;
        // otherwise those claims would go missing unnoticed.
        if (physical.isEmpty()) {
            return expectedConstructionEnds.isEmpty()
                    ? PhysicalClassification.absent() : null;
        }
        VerifiedPhysicalStructureSlice coverage = physical.orElseThrow();
        PhysicalStructurePlanChunkIndexEntry index = independent.orElseThrow();
        // The coverage must name the slice's own dimension and chunk and match the index's plan
        // root, chunk root and claim count. The structure proof must also cover the slice's
        // engineered writes exactly.
        if (!coverage.dimension().equals(slice.dimension())
                || !coverage.destinationChunk().equals(slice.chunk())
                || !coverage.physicalPlanRootSha256()
                        .equals(physicalPlan.planRootSha256())
                || !coverage.physicalChunkRootSha256()
                        .equals(index.physicalChunkRootSha256())
                || coverage.physicalClaimCount() != index.claimCount()
                || !slice.structureProof().coversEngineeredWritesExactly(
                        slice.writes())) {
            return null;
        }
        ArrayList<PhysicalStructureClaim> claims =
                new ArrayList<>(coverage.physicalClaimCount());
        TreeSet<String> vehicleRoutes = new TreeSet<>();
        HashSet<String> claimRoots = new HashSet<>();
        HashSet<PhysicalStructureClaim> constructionEnds = new HashSet<>();
        for (PhysicalStructureWriteCoverageBinding binding : coverage.bindings()) {
            PhysicalStructureClaim claim = binding.claim();
            Boolean route = vehicleRoutesById.get(claim.routeId());
            // Each claim needs a known route. A construction-end claim must be one of the exact
            // expected non-vehicle claims, and any other claim's flag must equal its route's
            // class. Repeated claim roots fail.
            if (route == null
                    || (claim.structureKind()
                            == StructureKind.CONSTRUCTION_SECTION_END
                            ? !matchesConstructionEndClaim(claim)
                            : claim.vehicleCapable() != route)
                    || !claimRoots.add(claim.rootSha256())) {
                return null;
            }
            if (claim.structureKind()
                    == StructureKind.CONSTRUCTION_SECTION_END) {
                constructionEnds.add(claim);
            }
            // A physical vehicle claim is only accepted when its route is fully proven.
            if (claim.vehicleCapable()) {
                if (!fullyProvenVehicleRoutes.contains(claim.routeId())) {
                    return null;
                }
                vehicleRoutes.add(claim.routeId());
            }
            claims.add(claim);
        }
        // The construction-end claims found must equal the expected set for this chunk, so both
        // missing and extra claims fail.
        if (!matchesConstructionEndClaims(
                slice.dimension(), slice.chunk(), constructionEnds)) {
            return null;
        }
        // The chunk root is recomputed from the bound claims and compared with the independent
        // index, tying the slice's bindings to the reopened plan.
        if (!physicalChunkRoot(
                        slice.dimension(),
                        slice.chunk(),
                        claims)
                .equals(index.physicalChunkRootSha256())) {
            return null;
        }
        return new PhysicalClassification(
                true, !vehicleRoutes.isEmpty(), List.copyOf(vehicleRoutes));
    }

    boolean matchesConstructionEndClaim(PhysicalStructureClaim claim) {
        // An expected construction-end claim is never vehicle-capable; the explicit flag test
        // keeps a vehicle claim from passing even if it equals an expected one.
        return claim != null
                && !claim.vehicleCapable()
                && exactConstructionEndClaims.contains(claim);
    }

    boolean matchesConstructionEndClaims(
            String dimension,
            ChunkKey chunk,
            Set<PhysicalStructureClaim> claims) {
        // A chunk with no expected claims compares against an empty set, so it matches only when
        // none were found.
        return constructionClaimsByChunk
                .getOrDefault(new Address(dimension, chunk), Set.of())
                .equals(claims);
    }

    private static Set<PhysicalStructureClaim> constructionEndClaims(
            VerifiedRoadPlanBundle bundle,
            CompiledRouteSurfacePlan compiledSurface) {
        // One descriptor per construction-section end derived from the engineered network; each is
        // replanned independently below.
        List<ConstructionSectionEndDescriptor> descriptors =
                ConstructionSectionDescriptor.endDescriptors(
                        bundle.engineeredNetwork());
        HashSet<PhysicalStructureClaim> claims = new HashSet<>();
        HashSet<String> acceptedManifestRoots = new HashSet<>();
        for (ConstructionSectionEndDescriptor descriptor : descriptors) {
            // The descriptor's route must exist in the network; otherwise orElseThrow raises
            // NoSuchElementException.
            EngineeredRoute route = bundle.engineeredNetwork().routes().stream()
                    .filter(candidate -> candidate.edgeId()
                            .equals(descriptor.routeId()))
                    .findFirst()
                    .orElseThrow();
            // Expected parts come from the endpoint checked against the compiled surface's height
            // stations under the conservative vehicle policy.
            List<StructurePart> parts = descriptor.expectedParts(
                    descriptor.checkedEndpoint(
                            route,
                            index -> compiledSurface.heightStation(
                                    route.edgeId(), index),
                            VehicleGeometryPolicy.conservativeRoadV1()));
            StructurePlanResult result = new StructureManifestPlanner().plan(
                    PreparedStructurePlan.fromParts(
                            route.edgeId(),
                            bundle.manifest().revision(),
                            StructureKind.CONSTRUCTION_SECTION_END,
                            parts));
            // Replanning must be accepted, its manifest root must be present in the bundle, and no
            // two descriptors may produce the same manifest root.
            if (!(result instanceof StructurePlanResult.Accepted accepted)
                    || bundle.structureManifest(accepted.manifest().rootSha256())
                    .isEmpty()
                    || !acceptedManifestRoots.add(
                            accepted.manifest().rootSha256())) {
                throw new IllegalArgumentException(
                        "NATIVE_CONSTRUCTION_MANIFEST_MISMATCH");
            }
            for (StructurePart part : parts) {
                // Only construction roles map to physical roles; any other part role aborts
                // construction.
                PhysicalStructureRole role = switch (part.role()) {
                    case CONSTRUCTION_FOUNDATION ->
                            PhysicalStructureRole.CONSTRUCTION_FOUNDATION;
                    case CONSTRUCTION_BARRIER ->
                            PhysicalStructureRole.CONSTRUCTION_BARRIER;
                    case CONSTRUCTION_SIGN ->
                            PhysicalStructureRole.CONSTRUCTION_SIGN;
                    case CONSTRUCTION_LIGHT ->
                            PhysicalStructureRole.CONSTRUCTION_LIGHT;
                    case CONSTRUCTION_PYLON ->
                            PhysicalStructureRole.CONSTRUCTION_PYLON;
                    case CONSTRUCTION_CEMENT_BAGS ->
                            PhysicalStructureRole.CONSTRUCTION_CEMENT_BAGS;
                    default -> throw new IllegalArgumentException(
                            "NATIVE_CONSTRUCTION_ROLE_MISMATCH");
                };
                // Foundations are written in SUPPORT, lights in LIGHT and the rest in SAFETY.
                // Every claim is non-vehicle, and an equal claim produced twice is rejected.
                if (!claims.add(new PhysicalStructureClaim(
                        new PreparedBlockWrite(
                                part.position().x(),
                                part.position().y(),
                                part.position().z(),
                                role == PhysicalStructureRole.CONSTRUCTION_FOUNDATION
                                        ? WritePhase.SUPPORT
                                        : role == PhysicalStructureRole.CONSTRUCTION_LIGHT
                                                ? WritePhase.LIGHT
                                                : WritePhase.SAFETY,
                                descriptor.materialSlot(part.role())),
                        route.edgeId(),
                        accepted.manifest().rootSha256(),
                        StructureKind.CONSTRUCTION_SECTION_END,
                        part.station(),
                        role,
                        part.groupId(),
                        false))) {
                    throw new IllegalArgumentException(
                            "DUPLICATE_NATIVE_CONSTRUCTION_CLAIM");
                }
            }
        }
        // Every construction-end manifest in the bundle must have been produced by some
        // descriptor, so the bundle cannot carry unexplained construction manifests.
        if (bundle.structureManifests().stream()
                .filter(manifest -> manifest.kind()
                        == StructureKind.CONSTRUCTION_SECTION_END)
                .anyMatch(manifest -> !acceptedManifestRoots.contains(
                        manifest.rootSha256()))) {
            throw new IllegalArgumentException(
                    "UNBOUND_NATIVE_CONSTRUCTION_MANIFEST");
        }
        return Set.copyOf(claims);
    }

    private static String physicalChunkRoot(
            String dimension,
            ChunkKey chunk,
            List<PhysicalStructureClaim> claims) {
        ArrayList<PhysicalStructureClaim> ordered = new ArrayList<>(claims);
        // Natural-order sort, so the digest does not depend on the order the bindings arrived in.
        ordered.sort(null);
        TreeSet<String> routes = new TreeSet<>();
        TreeSet<String> manifests = new TreeSet<>();
        HashSet<String> blocks = new HashSet<>();
        boolean vehicleCapable = false;
        for (PhysicalStructureClaim claim : ordered) {
            PreparedBlockWrite write = claim.write();
            // Every claim must lie inside the chunk (16 blocks wide) and occupy a distinct block.
            if (Math.floorDiv(write.x(), 16)
                            != chunk.x()
                    || Math.floorDiv(write.z(), 16)
                            != chunk.z()
                    || !blocks.add(write.x() + ":" + write.y() + ":" + write.z())) {
                return "";
            }
            routes.add(claim.routeId());
            manifests.add(claim.manifestRootSha256());
            vehicleCapable |= claim.vehicleCapable();
        }
        // Sorted distinct routes and manifests, the OR of vehicle flags and the ordered claim
        // roots are hashed, each collection preceded by its size.
        CanonicalSha256 sha = new CanonicalSha256(
                        "dtc-road-network:physical-structure-chunk:v2")
                .put(dimension)
                .put(chunk.x())
                .put(chunk.z())
                .put(routes.size());
        routes.forEach(sha::put);
        sha.put(manifests.size());
        manifests.forEach(sha::put);
        sha.put(vehicleCapable).put(ordered.size());
        ordered.forEach(claim -> sha.put(claim.rootSha256()));
        return sha.finish();
    }

    private static boolean containsEverySurfaceWrite(
            List<PreparedBlockWrite> actual,
            List<PreparedBlockWrite> expected) {
        // Forward merge scan that expects both lists in ascending order. For expected [A, C] and
        // actual [A, B, C]: A matches at j=0 and j becomes 1; for C, B is skipped, C matches at
        // j=2, and the result is true.
        int j = 0;
        for (PreparedBlockWrite write : expected) {
            while (j < actual.size() && actual.get(j).compareTo(write) < 0) {
                j++;
            }
            // Running past the end, or stopping on a larger unequal write, means the expected
            // write is absent. An empty expected list returns true.
            if (j >= actual.size() || !write.equals(actual.get(j))) {
                return false;
            }
            j++;
        }
        return true;
    }

    private static String requireRoot(String value, String role) {
        if (!CanonicalSha256.isSha256(value)) {
            // For the role "native certificate", the message becomes
            // INVALID_NATIVE_CERTIFICATE_ROOT: the role is uppercased and its spaces are replaced
            // by underscores.
            throw new IllegalArgumentException(
                    "INVALID_" + role.toUpperCase(Locale.ROOT)
                            .replace(' ', '_') + "_ROOT");
        }
        return value;
    }
}
