/*
 * Checks a prepared chunk-slice archive against a road plan manifest, a material palette,
 * structure manifests and gateway publications, and produces either a verified preflight or a
 * rejection with a failure code and message. The public entry points all call verifyInternal. It
 * first runs whole-archive checks: gateway binding, plan root, chunk count and budget, and palette
 * root and verification. It then builds a structure index and walks the reader's chunks one at a
 * time, reading, decoding and checking each slice against budgets, protection, palette,
 * structures, materials and gateway ownership. One Counters instance per run records the work done
 * and is frozen into the receipt of every returned result. Only a run in which every chunk passes
 * yields a VerifiedChunkArchivePreflight.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.chunk.ChunkSliceArchive;
import com.ixnovik.roadnetwork.gateway.VerifiedGatewayPublication;
import com.ixnovik.roadnetwork.materialization.coverage.PhysicalStructureWriteCoverageBinding;
import com.ixnovik.roadnetwork.materialization.coverage.SourceManifestSliceRef;
import com.ixnovik.roadnetwork.materialization.coverage.VerifiedPhysicalStructureSlice;
import com.ixnovik.roadnetwork.persistence.GatewayPlanReference;
import com.ixnovik.roadnetwork.persistence.RoadPlanManifest;
import com.ixnovik.roadnetwork.structure.StructureManifest;
import com.ixnovik.roadnetwork.structure.StructureManifestBindingSet;
import com.ixnovik.roadnetwork.structure.StructurePart;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureClaim;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Keeps no fields, so all per-run state lives in the Counters and locals of a single
 * verifyInternal call.
 */
public final class ChunkArchivePreflightVerifier {
    /**
     * Uses the default limits and rejects any vehicle-capable slice while the palette's complete
     * vehicle envelope is unverified.
     */
    public ChunkArchivePreflightResult verify(
            RoadPlanManifest manifest,
            ChunkSliceArchive.Reader reader,
            MaterialPaletteSnapshot palette,
            Collection<StructureManifest> structureManifests,
            Collection<VerifiedGatewayPublication> gateways) {
        return verifyInternal(
                manifest,
                reader,
                palette,
                structureManifests,
                gateways,
                ChunkArchivePreflightLimits.defaults(),
                false);
    }

    /**
     * Same checks as the default overload, but with the caller's limits.
     */
    public ChunkArchivePreflightResult verify(
            RoadPlanManifest manifest,
            ChunkSliceArchive.Reader reader,
            MaterialPaletteSnapshot palette,
            Collection<StructureManifest> structureManifests,
            Collection<VerifiedGatewayPublication> gateways,
            ChunkArchivePreflightLimits limits) {
        return verifyInternal(
                manifest,
                reader,
                palette,
                structureManifests,
                gateways,
                limits,
                false);
    }

    /**
     * Same checks as verify, except that a vehicle-capable slice with an unverified palette
     * vehicle envelope is recorded as a flag on the verified result instead of rejecting the
     * archive.
     */
    public ChunkArchivePreflightResult verifyForNativeEvidenceAssembly(
            RoadPlanManifest manifest,
            ChunkSliceArchive.Reader reader,
            MaterialPaletteSnapshot palette,
            Collection<StructureManifest> structureManifests,
            Collection<VerifiedGatewayPublication> gateways,
            ChunkArchivePreflightLimits limits) {
        return verifyInternal(
                manifest,
                reader,
                palette,
                structureManifests,
                gateways,
                limits,
                true);
    }

    /**
     * Returns at the first failed check, so the receipt shows how far the run got. When
     * deferUnverifiedVehicleEnvelope is false, an unverified vehicle envelope is a hard rejection.
     */
    private ChunkArchivePreflightResult verifyInternal(
            RoadPlanManifest manifest,
            ChunkSliceArchive.Reader reader,
            MaterialPaletteSnapshot palette,
            Collection<StructureManifest> structureManifests,
            Collection<VerifiedGatewayPublication> gateways,
            ChunkArchivePreflightLimits limits,
            boolean deferUnverifiedVehicleEnvelope) {
        Objects.requireNonNull(manifest, "manifest");
        Objects.requireNonNull(reader, "archive");
        Objects.requireNonNull(palette, "palette");
        Objects.requireNonNull(structureManifests, "structureManifests");
        Objects.requireNonNull(gateways, "gatewayPublications");
        Objects.requireNonNull(limits, "limits");
        // Built before any check so that even the earliest rejection carries a receipt with the
        // indexed chunk count. The constructor throws if the chunk count or the ownership-check
        // limit is negative.
        Counters counters = new Counters(reader.chunkCount(), limits.maxOwnershipGuardChecks());
        // Needed because gatewaysMatchManifest accepts an empty collection when the manifest lists
        // no productive gateways, since zero seen equals zero expected.
        if (gateways.isEmpty()) return reject(ChunkArchivePreflightFailure.MISSING_PRODUCTIVE_GATEWAY,
                "MISSING_PRODUCTIVE_GATEWAY", counters);
        if (!gatewaysMatchManifest(gateways, manifest)) return reject(ChunkArchivePreflightFailure.INVALID_GATEWAY_BINDING,
                "INVALID_GATEWAY_BINDING", counters);
        // The plan root and chunk count are checked before any slice is read, so a mismatched
        // archive fails without slice I/O.
        if (!reader.planRootSha256().equals(manifest.chunkPlanRootSha256())) return reject(
                ChunkArchivePreflightFailure.ARCHIVE_PLAN_ROOT_MISMATCH, "ARCHIVE_PLAN_ROOT_MISMATCH", counters);
        if (reader.chunkCount() != manifest.chunkCount()) return reject(
                ChunkArchivePreflightFailure.CHUNK_COUNT_MISMATCH, "CHUNK_COUNT_MISMATCH", counters);
        if (reader.chunkCount() > limits.maxChunks()) return reject(
                ChunkArchivePreflightFailure.CHUNK_BUDGET_EXCEEDED, "CHUNK_BUDGET_EXCEEDED", counters);
        if (!palette.rootSha256().equals(manifest.materialPaletteRootSha256())) return reject(
                ChunkArchivePreflightFailure.MATERIAL_PALETTE_ROOT_MISMATCH, "MATERIAL_PALETTE_ROOT_MISMATCH", counters);
        // A matching root alone is not enough; the palette itself must also report full
        // verification.
        if (!palette.isFullyVerified()) return reject(ChunkArchivePreflightFailure.UNVERIFIED_MATERIAL_PALETTE,
                "UNVERIFIED_MATERIAL_PALETTE", counters);
        StructureIndex structureIndex;
        try {
            // indexStructures reports problems as IllegalArgumentException with a code as its
            // message, and that code becomes the rejection message. Only that exception type is
            // translated here.
            structureIndex = indexStructures(structureManifests, manifest.dimension(), reader.chunks());
        } catch (IllegalArgumentException exception) {
            return reject(ChunkArchivePreflightFailure.STRUCTURE_BUNDLE_BINDING_MISMATCH,
                    exception.getMessage(), counters);
        }
        // Domain-tagged digest seeded with the chunk count. Each chunk that passes every check
        // later appends its x, z and slice root, in the reader's iteration order.
        CanonicalSha256 slotRoot = new CanonicalSha256("dtc-road-network:preflight-slice-set:v1")
                .put(reader.chunkCount());
        // Sorted by chunk key. The previous value returned by put also detects a chunk that
        // appears twice.
        TreeMap<ChunkKey, String> sliceRoots = new TreeMap<>();
        // Set when at least one vehicle-capable slice passed only because the envelope check was
        // deferred. It is carried into the verified result.
        boolean deferredUnverifiedVehicleEnvelope = false;
        for (ChunkKey chunk : reader.chunks()) {
            final byte[] bytes;
            try {
                // slicesRead is counted before the null check, so a missing indexed slice still
                // shows up as an attempted read.
                bytes = reader.readExact(chunk);
                counters.slicesRead++;
                if (bytes == null) return reject(ChunkArchivePreflightFailure.SLICE_READ_FAILED,
                        "INDEXED_SLICE_MISSING", counters);
                // The addExact overflow lands in the same catch and is reported as a read failure.
                counters.sliceBytesRead = Math.addExact(counters.sliceBytesRead, bytes.length);
            } catch (IOException | ArithmeticException exception) {
                return reject(ChunkArchivePreflightFailure.SLICE_READ_FAILED, "SLICE_READ_FAILED", counters);
            }
            // The budget is compared after adding this slice's bytes, so the slice that crosses
            // the limit has been read but is never decoded.
            if (counters.sliceBytesRead > limits.maxTotalSliceBytes()) return reject(
                    ChunkArchivePreflightFailure.SLICE_BYTE_BUDGET_EXCEEDED,
                    "SLICE_BYTE_BUDGET_EXCEEDED", counters);
            final PreparedChunkWorkPackage workPackage;
            try {
                // Decoding binds the bytes to the manifest's plan root, dimension and the expected
                // chunk key. A decode error or a binding error both map to INVALID_CHUNK_SLICE.
                workPackage = PreparedChunkWorkCodec.decode(
                        bytes,
                        manifest.chunkPlanRootSha256(),
                        manifest.dimension(),
                        chunk);
                counters.slicesDecoded++;
            } catch (IOException | IllegalArgumentException exception) {
                return reject(ChunkArchivePreflightFailure.INVALID_CHUNK_SLICE, "INVALID_CHUNK_SLICE", counters);
            }
            PreparedChunkSlice slice = workPackage.slice();
            LocalWriteProtectionMask protection = workPackage.protectionMask();
            // Rejects before any per-write protection probing when the writes and protection
            // volumes of this slice exceed the mask's probe budget. It reuses the ownership budget
            // code with its own message.
            if (!LocalWriteProtectionMask.withinCellVolumeProbeBudget(
                    slice.writes().size(),
                    protection.volumes().size())) return reject(
                    ChunkArchivePreflightFailure.OWNERSHIP_CHECK_BUDGET_EXCEEDED,
                    "LOCAL_PROTECTION_PROBE_BUDGET_EXCEEDED", counters);
            // Each slice must carry the same palette root, not only the manifest.
            if (!slice.materialPaletteRootSha256().equals(palette.rootSha256())) return reject(
                    ChunkArchivePreflightFailure.MATERIAL_PALETTE_ROOT_MISMATCH,
                    "SLICE_MATERIAL_PALETTE_ROOT_MISMATCH", counters);
            if (slice.vehicleCapable() && !palette.completeVehicleEnvelopeVerified()) {
                // Native evidence assembly records the gap instead of rejecting.
                if (!deferUnverifiedVehicleEnvelope) return reject(
                        ChunkArchivePreflightFailure.VEHICLE_ENVELOPE_UNVERIFIED,
                        "VEHICLE_ENVELOPE_UNVERIFIED", counters);
                // Rejection is skipped and the loop goes on to the remaining checks for this
                // slice.
                deferredUnverifiedVehicleEnvelope = true;
            }
            try {
                // Both totals accumulate across all slices. An overflow is reported as a write
                // budget failure with its own message.
                counters.writesValidated = Math.addExact(counters.writesValidated, slice.writes().size());
                counters.structureBindingsValidated = Math.addExact(
                        counters.structureBindingsValidated,
                        slice.structureProof().boundWriteCount());
            } catch (ArithmeticException exception) {
                return reject(ChunkArchivePreflightFailure.WRITE_BUDGET_EXCEEDED,
                        "PREFLIGHT_COUNTER_OVERFLOW", counters);
            }
            // Limits apply to the running totals, so the slice that crosses a budget is rejected
            // before its structures or materials are checked.
            if (counters.writesValidated > limits.maxTotalWrites()) return reject(
                    ChunkArchivePreflightFailure.WRITE_BUDGET_EXCEEDED, "WRITE_BUDGET_EXCEEDED", counters);
            if (counters.structureBindingsValidated > limits.maxTotalStructureBindings()) return reject(
                    ChunkArchivePreflightFailure.STRUCTURE_BINDING_BUDGET_EXCEEDED,
                    "STRUCTURE_BINDING_BUDGET_EXCEEDED", counters);
            // Structure coverage is checked before the per-write material loop, so a structure
            // mismatch is reported in preference to a material problem in the same slice.
            ChunkArchivePreflightFailure structureFailure = validateStructureSlice(slice, structureIndex);
            if (structureFailure != ChunkArchivePreflightFailure.NONE) return reject(
                    structureFailure, structureFailure.name(), counters);
            for (PreparedBlockWrite write : slice.writes()) {
                // Protection is tested per write, and only after the probe budget check above
                // allowed it.
                if (protection.forbids(write.x(), write.y(), write.z())) return reject(
                        ChunkArchivePreflightFailure.PROTECTED_WRITE, "PROTECTED_WRITE", counters);
                // A write needs a palette entry whose registry, properties and shape are all
                // verified. A missing slot and a partly verified entry fail the same way.
                ResolvedMaterial material = palette.material(write.materialSlot()).orElse(null);
                if (material == null || !material.registryVerified() || !material.propertiesVerified()
                        || !material.shapeVerified()) {
                    // FULL_BLOCK writes report a missing role and other variants report a missing
                    // slot. For a write at 17,70,-3 in chunk 1,-1, the message ends
                    // ";cell=17,70,-3;chunk=1,-1".
                    ChunkArchivePreflightFailure failure = write.materialVariant()
                            == MaterialVariant.FULL_BLOCK
                            ? ChunkArchivePreflightFailure.MISSING_MATERIAL_ROLE
                            : ChunkArchivePreflightFailure.MISSING_MATERIAL_SLOT;
                    return reject(failure, failure.name() + ";slot="
                            + write.materialRole().name() + '/' + write.materialVariant().name()
                            + ";cell=" + write.x() + ',' + write.y() + ',' + write.z()
                            + ";chunk=" + chunk.x() + ',' + chunk.z(), counters);
                }
                // Counted only for writes that passed both protection and material checks.
                counters.materialBindingsValidated++;
            }
            // Recorded after the writes pass. A chunk yielded twice by the iteration is rejected
            // here rather than hashed twice.
            if (sliceRoots.put(chunk, slice.rootSha256()) != null) return reject(
                    ChunkArchivePreflightFailure.INVALID_CHUNK_SLICE, "DUPLICATE_PREFLIGHT_CHUNK", counters);
            // Ownership runs last among the per-slice checks and draws on the shared
            // ownership-check budget in counters, which carries across chunks.
            ChunkArchivePreflightFailure ownershipFailure = validateOwnership(slice, gateways, counters);
            if (ownershipFailure != ChunkArchivePreflightFailure.NONE) return reject(
                    ownershipFailure, ownershipFailure.name(), counters);
            // Appended only once every check for this chunk has passed, so the digest covers
            // exactly the accepted slices.
            slotRoot.put(chunk.x()).put(chunk.z()).put(slice.rootSha256());
        }
        // Frozen once, and the same receipt is shared by the verified record and the result.
        ChunkArchivePreflightReceipt receipt = counters.freeze();
        VerifiedChunkArchivePreflight verified = new VerifiedChunkArchivePreflight(manifest, reader, palette,
                limits, sliceRoots, slotRoot.finish(), deferredUnverifiedVehicleEnvelope, receipt,
                new VerifiedIssue());
        return new ChunkArchivePreflightResult(Optional.of(verified),
                ChunkArchivePreflightFailure.NONE, "", receipt);
    }

    /**
     * Builds a map from city id to contract root for the manifest's productive gateway references;
     * a repeated city id keeps the last root and shrinks the map. Every publication must be
     * non-null, share the manifest's world seed, world identity root and dimension, have a city id
     * not seen before, and carry that city's expected contract root. For example, expecting cities
     * A and B but receiving A twice fails on the second A.
     */
    private static boolean gatewaysMatchManifest(
            Collection<VerifiedGatewayPublication> gateways,
            RoadPlanManifest manifest) {
        Map<String, String> expected = new HashMap<>();
        manifest.gateways().stream()
                .filter(GatewayPlanReference::productivePublication)
                .forEach(reference -> expected.put(
                        reference.cityId(), reference.contractRootSha256()));
        // Counts must match first, so extra or missing publications fail without per-gateway
        // checks.
        if (expected.size() != gateways.size()) return false;
        Set<String> seen = new HashSet<>();
        for (VerifiedGatewayPublication gateway : gateways) {
            if (gateway == null || gateway.worldSeed() != manifest.worldSeed()
                    || !gateway.worldIdentityRootSha256().equals(
                            manifest.worldIdentityRootSha256())
                    || !gateway.dimension().equals(manifest.dimension())
                    || !seen.add(gateway.cityId())
                    || !gateway.contractRootSha256().equals(
                            expected.get(gateway.cityId()))
                    || seen.size() > expected.size()) return false;
        }
        // Together with the equal sizes and the unique city ids, this means each expected city is
        // covered exactly once.
        return seen.size() == expected.size();
    }

    /**
     * byChunk holds only the archive's chunks, each list sorted by manifest root. byRoot holds
     * every manifest. manifestSetRootSha256 is the digest of the whole supplied collection.
     */
    private record StructureIndex(
            Map<ChunkKey, List<StructureManifest>> byChunk,
            Map<String, StructureManifest> byRoot,
            String manifestSetRootSha256) {}

    /**
     * Rejects an oversized or inconsistent manifest set by throwing IllegalArgumentException with
     * a code message, which verifyInternal turns into a binding mismatch.
     */
    private static StructureIndex indexStructures(Collection<StructureManifest> manifests,
                                                  String dimension,
                                                  Set<ChunkKey> chunks) {
        // The size cap is applied before iterating. The in-loop counter enforces the same cap in
        // case iteration yields more elements than size() reported.
        if (manifests.size() > 16_384) throw new IllegalArgumentException(
                "STRUCTURE_MANIFEST_COUNT_LIMIT");
        Set<String> roots = new HashSet<>();
        Map<ChunkKey, List<StructureManifest>> byChunk = new HashMap<>();
        Map<String, StructureManifest> byRoot = new HashMap<>();
        long parts = 0;
        int count = 0;
        for (StructureManifest manifest : manifests) {
            if (++count > 16_384) throw new IllegalArgumentException(
                    "STRUCTURE_MANIFEST_COUNT_LIMIT");
            // Null manifests, manifests from another dimension and repeated root digests are all
            // rejected as an invalid set.
            if (manifest == null || !dimension.equals(manifest.dimension())
                    || !roots.add(manifest.rootSha256())
                    || byRoot.putIfAbsent(manifest.rootSha256(), manifest) != null) {
                throw new IllegalArgumentException("INVALID_STRUCTURE_MANIFEST_SET");
            }
            // The total part count across all manifests is capped at 2,097,152. addExact guards
            // the running sum.
            parts = Math.addExact(parts, manifest.partCount());
            if (parts > 2_097_152L) throw new IllegalArgumentException(
                    "STRUCTURE_TOTAL_PART_COUNT_LIMIT");
            // Only chunks present in the archive are indexed. A manifest touching none of them is
            // reachable only through byRoot.
            for (ChunkKey key : manifest.chunkKeys()) if (chunks.contains(key)) {
                byChunk.computeIfAbsent(key, ignored -> new ArrayList<>()).add(manifest);
            }
        }
        // Each list is sorted by root digest because validateStructureSlice compares it with the
        // slice's manifestRoots using List.equals, which is order-sensitive.
        TreeMap<ChunkKey, List<StructureManifest>> sorted = new TreeMap<>();
        byChunk.forEach((key, list) -> sorted.put(key, list.stream()
                .sorted(Comparator.comparing(StructureManifest::rootSha256)).toList()));
        // Guards against collections whose iteration disagrees with size().
        if (count != manifests.size()) throw new IllegalArgumentException(
                "UNSTABLE_STRUCTURE_MANIFEST_COLLECTION");
        // The set root is computed from the full collection, not only from the manifests that
        // touch archive chunks.
        return new StructureIndex(Map.copyOf(sorted), Map.copyOf(byRoot),
                StructureManifestBindingSet.rootSha256(manifests));
    }

    /**
     * Computes the bounding box of the slice's writes, probes each gateway's guard with that box,
     * and tests every write only against gateways whose probe reports a possible forbidden write.
     * Each gateway costs one check plus, when probed positive, one check per write, all drawn from
     * the shared budget.
     */
    private static ChunkArchivePreflightFailure validateOwnership(
            PreparedChunkSlice slice,
            Collection<VerifiedGatewayPublication> gateways,
            Counters counters) {
        // Sentinel extremes, so the first write sets every bound.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (PreparedBlockWrite write : slice.writes()) {
            minX = Math.min(minX, write.x());
            minY = Math.min(minY, write.y());
            minZ = Math.min(minZ, write.z());
            maxX = Math.max(maxX, write.x());
            maxY = Math.max(maxY, write.y());
            maxZ = Math.max(maxZ, write.z());
        }
        // With no writes, every max stays at MIN_VALUE. The volume probe is then skipped and
        // mayOverlap is true, but the per-write loop has nothing to test and claims zero checks.
        boolean hasWrites = maxX != Integer.MIN_VALUE
                && maxY != Integer.MIN_VALUE && maxZ != Integer.MIN_VALUE;
        for (VerifiedGatewayPublication gateway : gateways) {
            if (!counters.claimOwnershipChecks(1L)) return
                    ChunkArchivePreflightFailure.OWNERSHIP_CHECK_BUDGET_EXCEEDED;
            // The bounding-volume probe lets gateways far from the slice skip the per-write checks.
            boolean mayOverlap = !hasWrites || gateway.ownershipGuard().externalVolumeWriteForbidden(
                            slice.dimension(), minX, minY, minZ,
                            maxX + 1, maxY + 1, maxZ + 1);
            if (!mayOverlap) continue;
            // Claims the checks for the whole slice at once, so an exhausted budget fails before
            // any write of this gateway is tested.
            if (!counters.claimOwnershipChecks(slice.writes().size())) return
                    ChunkArchivePreflightFailure.OWNERSHIP_CHECK_BUDGET_EXCEEDED;
            for (PreparedBlockWrite write : slice.writes()) {
                if (gateway.ownershipGuard().externalWriteForbidden(
                        slice.dimension(), write.x(), write.y(), write.z()))
                    return ChunkArchivePreflightFailure.CITIES_OWNERSHIP_VIOLATION;
            }
        }
        return ChunkArchivePreflightFailure.NONE;
    }

    /**
     * Slices that carry physical coverage take the physical path. All other slices must bind
     * exactly the indexed manifests for their chunk and every part those manifests list for it.
     */
    private static ChunkArchivePreflightFailure validateStructureSlice(
            PreparedChunkSlice slice,
            StructureIndex index) {
        VerifiedStructureSliceSet structureProof = slice.structureProof();
        VerifiedPhysicalStructureSlice physicalSlice = structureProof.physicalCoverage()
                .orElse(null);
        if (physicalSlice != null) return validatePhysicalStructureSlice(
                slice, structureProof, physicalSlice, index);
        // Manifests indexed for this chunk, already sorted by root. A chunk with none expects an
        // empty root list.
        List<StructureManifest> expected = index.byChunk().getOrDefault(slice.chunk(), List.of());
        List<String> expectedRoots = expected.stream()
                .map(StructureManifest::rootSha256)
                .toList();
        if (!structureProof.manifestRoots().equals(expectedRoots)) return
                ChunkArchivePreflightFailure.STRUCTURE_BUNDLE_BINDING_MISMATCH;
        // The proof's engineered-structure flag must agree with whether any write uses an
        // intrinsic structure material, and its coverage must match the engineered writes exactly.
        boolean engineeredWrites = slice.writes().stream().anyMatch(
                write -> VerifiedStructureSliceSet.isIntrinsicStructureMaterial(
                        write.materialRole()));
        if (engineeredWrites != structureProof.hasEngineeredStructure()
                || !structureProof.coversEngineeredWritesExactly(slice.writes()))
            return ChunkArchivePreflightFailure.UNVERIFIED_STRUCTURE_WRITE_COVERAGE;
        // Part keys join the manifest root and part id with a NUL separator, so equal part ids in
        // different manifests do not collide.
        Map<String, StructureManifest> expectedByRoot = new HashMap<>();
        expected.forEach(manifest -> expectedByRoot.put(manifest.rootSha256(), manifest));
        Map<String, StructurePart> expectedPartsById = new HashMap<>();
        for (int i = 0; i < structureProof.manifestRoots().size(); i++) {
            String manifestRoot = structureProof.manifestRoots().get(i);
            StructureManifest manifest = expectedByRoot.get(manifestRoot);
            // chunkSliceRoots and manifestPartCounts are read at the same index as manifestRoots.
            // An absent or different chunk digest is a mismatch.
            if (manifest == null || manifest.chunkSha256(slice.chunk())
                    .filter(structureProof.chunkSliceRoots().get(i)::equals).isEmpty())
                return ChunkArchivePreflightFailure.STRUCTURE_BUNDLE_BINDING_MISMATCH;
            List<StructurePart> parts = manifest.partsForChunk(slice.chunk());
            if (parts.size() != structureProof.manifestPartCounts().get(i))
                return ChunkArchivePreflightFailure.STRUCTURE_BUNDLE_BINDING_MISMATCH;
            for (StructurePart part : parts) {
                // A repeated part id within one manifest's chunk parts is a mismatch.
                if (expectedPartsById.put(manifestRoot + '\0' + part.partId(), part) != null)
                    return ChunkArchivePreflightFailure.STRUCTURE_BUNDLE_BINDING_MISMATCH;
            }
        }
        // Each binding removes its part, so a second binding to the same part finds null and
        // fails. Its digest, role, station and logical position must all equal the part's.
        for (VerifiedStructureWriteBinding binding : structureProof.bindings()) {
            String key = binding.manifestRootSha256() + '\0' + binding.partId();
            StructurePart part = expectedPartsById.remove(key);
            if (part == null || !binding.partRootSha256().equals(part.canonicalSha256())
                    || binding.partRole() != part.role()
                    || binding.station() != part.station()
                    || binding.logicalX() != part.position().x()
                    || binding.logicalY() != part.position().y()
                    || binding.logicalZ() != part.position().z())
                return ChunkArchivePreflightFailure.STRUCTURE_BUNDLE_BINDING_MISMATCH;
        }
        // Leftover parts were never bound. For example, three expected parts with two bindings
        // leave one and fail.
        return expectedPartsById.isEmpty()
                ? ChunkArchivePreflightFailure.NONE
                : ChunkArchivePreflightFailure.STRUCTURE_BUNDLE_BINDING_MISMATCH;
    }

    /**
     * Checks the slice's dimension, destination chunk, non-emptiness, manifest-set root, exact
     * write coverage, and a chunk root recomputed from its bindings. It then ties each source
     * slice and each binding back to an indexed manifest.
     */
    private static ChunkArchivePreflightFailure validatePhysicalStructureSlice(
            PreparedChunkSlice slice,
            VerifiedStructureSliceSet structureProof,
            VerifiedPhysicalStructureSlice physicalSlice,
            StructureIndex index) {
        if (!physicalSlice.dimension().equals(slice.dimension())
                || !physicalSlice.destinationChunk().equals(slice.chunk())
                || physicalSlice.empty()
                || !physicalSlice.manifestSetRootSha256().equals(index.manifestSetRootSha256())
                || !structureProof.coversEngineeredWritesExactly(slice.writes())
                || !physicalChunkRoot(physicalSlice)
                        .equals(physicalSlice.physicalChunkRootSha256()))
            return ChunkArchivePreflightFailure.UNVERIFIED_STRUCTURE_WRITE_COVERAGE;
        Map<String, StructureManifest> manifests = index.byRoot();
        // Each source slice must name an indexed manifest and match its dimension, route id,
        // revision, kind, chunk slice digest and part count for the source chunk.
        for (SourceManifestSliceRef sourceSlice : physicalSlice.sourceSlices()) {
            StructureManifest source = manifests.get(sourceSlice.manifestRootSha256());
            if (source == null || !source.dimension().equals(sourceSlice.dimension())
                    || !source.routeId().equals(sourceSlice.routeId())
                    || source.routeRevision() != sourceSlice.routeRevision()
                    || source.kind() != sourceSlice.structureKind()
                    || source.chunkSha256(sourceSlice.sourceChunk())
                            .filter(sourceSlice.sliceRootSha256()::equals).isEmpty()
                    || source.partsForChunk(sourceSlice.sourceChunk()).size()
                            != sourceSlice.sourcePartCount())
                return ChunkArchivePreflightFailure.STRUCTURE_BUNDLE_BINDING_MISMATCH;
        }
        for (PhysicalStructureWriteCoverageBinding binding : physicalSlice.bindings()) {
            StructureManifest source = manifests.get(
                    binding.sourceSlice().manifestRootSha256());
            if (source == null) return ChunkArchivePreflightFailure
                    .STRUCTURE_BUNDLE_BINDING_MISMATCH;
            // Requires exactly one part in the source chunk that matches the binding's part id and
            // digest and equals its part, so zero or duplicate matches both fail.
            long exactMatches = source.partsForChunk(binding.sourceSlice().sourceChunk())
                    .stream()
                    .filter(part -> part.partId().equals(binding.sourcePart().partId()))
                    .filter(part -> part.canonicalSha256().equals(binding.sourcePartRootSha256()))
                    .filter(binding.sourcePart()::equals)
                    .count();
            if (exactMatches != 1L) return ChunkArchivePreflightFailure
                    .STRUCTURE_BUNDLE_BINDING_MISMATCH;
        }
        return ChunkArchivePreflightFailure.NONE;
    }

    /**
     * Claims are sorted, and route ids and manifest roots are deduplicated and sorted through
     * TreeSet, so the digest does not depend on binding order. Each list is preceded by its size
     * to keep boundaries unambiguous. For example, two claims on one route put a route count of 1
     * and a claim count of 2.
     */
    private static String physicalChunkRoot(VerifiedPhysicalStructureSlice slice) {
        List<PhysicalStructureClaim> claims = slice.bindings().stream()
                .map(PhysicalStructureWriteCoverageBinding::claim).sorted().toList();
        TreeSet<String> routes = new TreeSet<>();
        TreeSet<String> manifests = new TreeSet<>();
        boolean vehicleCapable = false;
        for (PhysicalStructureClaim claim : claims) {
            routes.add(claim.routeId());
            manifests.add(claim.manifestRootSha256());
            // vehicleCapable is true if any claim is vehicle-capable.
            vehicleCapable |= claim.vehicleCapable();
        }
        CanonicalSha256 digest = new CanonicalSha256(
                "dtc-road-network:physical-structure-chunk:v2")
                .put(slice.dimension())
                .put(slice.destinationChunk().x())
                .put(slice.destinationChunk().z())
                .put(routes.size());
        routes.forEach(digest::put);
        digest.put(manifests.size());
        manifests.forEach(digest::put);
        digest.put(vehicleCapable).put(claims.size());
        claims.forEach(claim -> digest.put(claim.rootSha256()));
        return digest.finish();
    }


    /**
     * The verified result is empty, and the receipt reflects counters at the point of failure.
     */
    private static ChunkArchivePreflightResult reject(
            ChunkArchivePreflightFailure failure,
            String message,
            Counters counters) {
        return new ChunkArchivePreflightResult(
                Optional.empty(), failure, message, counters.freeze());
    }

    static final class VerifiedIssue implements VerifiedChunkArchivePreflight.IssueProof {
        private VerifiedIssue() {}
    }

    /**
     * Mutable per-run tally. slicesRead and slicesDecoded are plain ints incremented once per
     * chunk; the totals are longs.
     */
    static final class Counters {
        private final int indexedChunks;
        private final long maxOwnershipGuardChecks;
        private int slicesRead;
        private long sliceBytesRead;
        private int slicesDecoded;
        private long writesValidated;
        private long structureBindingsValidated;
        private long materialBindingsValidated;
        private long ownershipChecks;

        Counters(int indexedChunks, long maxOwnershipGuardChecks) {
            if (indexedChunks < 0 || maxOwnershipGuardChecks < 0) {
                throw new IllegalArgumentException("INVALID_PREFLIGHT_COUNTER_LIMIT");
            }
            this.indexedChunks = indexedChunks;
            this.maxOwnershipGuardChecks = maxOwnershipGuardChecks;
        }

        /**
         * Adds count only when the new total stays within the limit; a refused claim leaves the
         * tally unchanged. Comparing against max minus count avoids overflow. For example, with
         * max 100, used 95 and count 10, 95 > 90 refuses the claim.
         */
        boolean claimOwnershipChecks(long count) {
            if (count < 0 || count > maxOwnershipGuardChecks
                    || ownershipChecks > maxOwnershipGuardChecks - count) {
                return false;
            }
            ownershipChecks += count;
            return true;
        }

        /**
         * Snapshot of the current tallies. The last three receipt fields are always 0 here.
         */
        private ChunkArchivePreflightReceipt freeze() {
            return new ChunkArchivePreflightReceipt(
                    indexedChunks,
                    slicesRead,
                    sliceBytesRead,
                    slicesDecoded,
                    writesValidated,
                    structureBindingsValidated,
                    materialBindingsValidated,
                    ownershipChecks,
                    0,
                    0,
                    0);
        }
    }
}
