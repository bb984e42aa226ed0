/*
 * Checks that the structure manifests touching one chunk and that chunk's final block writes
 * correspond one-to-one through a list of proposed part-to-write bindings. The result is either
 * Accepted, carrying a VerifiedStructureSliceSet, or Rejected, carrying a failure reason and a
 * diagnostic token. bind works in three sorted passes: it indexes the manifests and their parts
 * for the chunk, then checks the writes for chunk membership and unique positions, then checks
 * each binding against both indexes. Two completeness sweeps follow, so every part must be bound
 * and every write with intrinsic structure material must be bound. Each pass increments counters
 * in a MutableReceipt, and every return freezes it, so a rejection shows how far checking got.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.structure.StructureManifest;
import com.ixnovik.roadnetwork.structure.StructurePart;
import com.ixnovik.roadnetwork.structure.StructurePartRole;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/**
 * Binds the structure manifests overlapping one chunk to that chunk's prepared block writes. A
 * VerifiedStructureSliceSet is produced only if every manifest part is bound to exactly one write and
 * every intrinsic structure write is bound to a part.
 */
public final class StructureWriteBindingCompiler {
    public StructureWriteBindingResult bind(
            String dimension,
            ChunkKey chunk,
            Collection<StructureManifest> manifests,
            Collection<PreparedBlockWrite> finalWrites,
            Collection<PreparedStructureWrite> structureBindings
    ) {
        // A malformed dimension or a null argument throws an exception instead of returning
        // Rejected; only problems with the content produce a rejection.
        requireDimension(dimension);
        Objects.requireNonNull(chunk, "chunk");
        Objects.requireNonNull(manifests, "manifests");
        Objects.requireNonNull(finalWrites, "writes");
        Objects.requireNonNull(structureBindings, "preparedBindings");
        MutableReceipt receipt = new MutableReceipt();
        // An empty manifest set is rejected before any budget check, with a receipt whose counters
        // are all zero.
        if (manifests.isEmpty()) {
            return reject(StructureWriteBindingFailure.EMPTY_MANIFEST_SET, "no manifests", receipt);
        }
        // The budgets use collection sizes alone, so oversized input is refused before any element
        // is read. The limits are 1024 manifests and 262144 each for writes and bindings.
        if (manifests.size() > 1024) {
            return reject(
                StructureWriteBindingFailure.MANIFEST_BUDGET_EXCEEDED,
                "manifests=" + manifests.size(),
                receipt
            );
        }
        if (finalWrites.size() > 262144) {
            return reject(
                StructureWriteBindingFailure.WRITE_BUDGET_EXCEEDED,
                "writes=" + finalWrites.size(),
                receipt
            );
        }
        if (structureBindings.size() > 262144) {
            return reject(
                StructureWriteBindingFailure.BINDING_BUDGET_EXCEEDED,
                "bindings=" + structureBindings.size(),
                receipt
            );
        }

        // checked copies the manifests and throws on a null element. Sorting by root hash makes
        // rejections deterministic whatever the input order, and it fixes the order of the
        // parallel lists manifestRoots, sliceRoots and partCounts that are later handed to
        // fromVerifiedBindings.
        List<StructureManifest> orderedManifests = checked(manifests, "manifest").stream()
            .sorted(Comparator.comparing(StructureManifest::rootSha256))
            .toList();
        TreeMap<String, StructureManifest> manifestsByRoot = new TreeMap<>();
        TreeMap<PartKey, StructurePart> partsByKey = new TreeMap<>();
        ArrayList<String> manifestRoots = new ArrayList<>();
        ArrayList<String> sliceRoots = new ArrayList<>();
        ArrayList<Integer> partCounts = new ArrayList<>();
        for (StructureManifest manifest : orderedManifests) {
            receipt.examinedManifests++;
            // After sorting, equal roots sit next to each other, so the second copy is the one
            // that fails putIfAbsent.
            if (manifestsByRoot.putIfAbsent(manifest.rootSha256(), manifest) != null) {
                return reject(
                    StructureWriteBindingFailure.DUPLICATE_MANIFEST,
                    manifest.rootSha256(),
                    receipt
                );
            }
            if (!dimension.equals(manifest.dimension())) {
                return reject(
                    StructureWriteBindingFailure.DIMENSION_MISMATCH,
                    manifest.routeId(),
                    receipt
                );
            }
            List<StructurePart> parts = manifest.partsForChunk(chunk);
            String sliceRoot = manifest.chunkSha256(chunk).orElse(null);
            // A manifest must contribute both at least one part and a slice hash for this chunk.
            // Having only one of the two is treated as having no slice.
            if (parts.isEmpty() || sliceRoot == null) {
                return reject(
                    StructureWriteBindingFailure.MANIFEST_HAS_NO_CHUNK_SLICE,
                    manifest.routeId(),
                    receipt
                );
            }
            if (parts.size() > 16384) {
                return reject(
                    StructureWriteBindingFailure.PART_BUDGET_EXCEEDED,
                    manifest.routeId() + " parts=" + parts.size(),
                    receipt
                );
            }
            // The sum is done in long so the check itself cannot overflow. For example, 260000
            // parts already counted plus 3000 gives 263000, which is over 262144 and is rejected.
            // Only manifests that pass are added to expectedParts.
            if (receipt.expectedParts + (long) parts.size() > 262144L) {
                return reject(
                    StructureWriteBindingFailure.PART_BUDGET_EXCEEDED,
                    "total parts exceed binding ceiling",
                    receipt
                );
            }
            manifestRoots.add(manifest.rootSha256());
            sliceRoots.add(sliceRoot);
            partCounts.add(parts.size());
            for (StructurePart part : parts) {
                // The key pairs the manifest root with the part id, so the same part id used in
                // two manifests refers to two separate parts.
                partsByKey.put(new PartKey(manifest.rootSha256(), part.partId()), part);
            }
            receipt.expectedParts += parts.size();
        }

        // The writes are sorted by their natural ordering, so the order of checks and the choice
        // of which offending write is reported do not depend on the input order.
        List<PreparedBlockWrite> orderedWrites = checked(finalWrites, "write").stream().sorted().toList();
        Set<PreparedBlockWrite> intrinsicWrites = new HashSet<>();
        Set<BlockPosition> occupiedPositions = new HashSet<>();
        for (PreparedBlockWrite write : orderedWrites) {
            receipt.examinedWrites++;
            // floorDiv rounds toward negative infinity, so a block at x = -1 falls in chunk -1.
            // Plain division would give 0 and put the block in the wrong chunk.
            if (Math.floorDiv(write.x(), 16) != chunk.x() || Math.floorDiv(write.z(), 16) != chunk.z()) {
                return reject(StructureWriteBindingFailure.WRONG_CHUNK, token(write), receipt);
            }
            // Uniqueness is checked on coordinates alone. Two writes that differ in any other
            // field still collide if they target the same block.
            if (!occupiedPositions.add(new BlockPosition(write.x(), write.y(), write.z()))) {
                return reject(
                    StructureWriteBindingFailure.DUPLICATE_FINAL_BLOCK_POSITION,
                    token(write),
                    receipt
                );
            }
            // Every write that passes the two checks above is recorded here. A binding may only
            // point at a write in this set.
            intrinsicWrites.add(write);
        }

        // Bindings are sorted by manifest root, then part id, then write, so any duplicate or
        // faulty binding is found in a fixed order.
        List<PreparedStructureWrite> orderedBindings = checked(structureBindings, "prepared binding").stream()
            .sorted(
                Comparator.comparing(PreparedStructureWrite::manifestRootSha256)
                    .thenComparing(PreparedStructureWrite::partId)
                    .thenComparing(PreparedStructureWrite::write)
            )
            .toList();
        Set<PartKey> boundParts = new HashSet<>();
        Set<PreparedBlockWrite> boundWrites = new HashSet<>();
        ArrayList<VerifiedStructureWriteBinding> bindings = new ArrayList<>();
        for (PreparedStructureWrite binding : orderedBindings) {
            receipt.examinedBindings++;
            StructureManifest manifest = manifestsByRoot.get(binding.manifestRootSha256());
            if (manifest == null) {
                return reject(
                    StructureWriteBindingFailure.UNKNOWN_MANIFEST,
                    binding.manifestRootSha256(),
                    receipt
                );
            }
            // orElseThrow cannot fail here. A manifest is only in manifestsByRoot if the first
            // pass found a slice hash for this chunk, because any failure in that pass returns at
            // once.
            if (!manifest.chunkSha256(chunk).orElseThrow().equals(binding.chunkSliceRootSha256())) {
                return reject(
                    StructureWriteBindingFailure.CHUNK_SLICE_ROOT_MISMATCH,
                    binding.partId(),
                    receipt
                );
            }
            PartKey partKey = new PartKey(binding.manifestRootSha256(), binding.partId());
            StructurePart part = partsByKey.get(partKey);
            if (part == null) {
                return reject(StructureWriteBindingFailure.UNKNOWN_PART, binding.partId(), receipt);
            }
            // Together with the completeness sweep below, this rejection of a second binding for
            // the same part makes each part bound exactly once.
            if (!boundParts.add(partKey)) {
                return reject(
                    StructureWriteBindingFailure.DUPLICATE_PART_BINDING,
                    binding.partId(),
                    receipt
                );
            }
            // A write is claimed before its batch membership is checked. Because any rejection
            // ends bind, the order of these two checks only decides which failure is reported.
            if (!boundWrites.add(binding.write())) {
                return reject(
                    StructureWriteBindingFailure.DUPLICATE_WRITE_BINDING,
                    token(binding.write()),
                    receipt
                );
            }
            if (!intrinsicWrites.contains(binding.write())) {
                return reject(
                    StructureWriteBindingFailure.WRITE_NOT_IN_BATCH,
                    token(binding.write()),
                    receipt
                );
            }
            // materialRole throws for any role without a mapping. That exception leaves bind
            // directly instead of producing a Rejected result.
            MaterialRole expectedMaterial = materialRole(part.role());
            if (binding.write().materialRole() != expectedMaterial) {
                return reject(
                    StructureWriteBindingFailure.WRONG_MATERIAL_ROLE,
                    binding.partId(),
                    receipt
                );
            }
            WritePhase expectedPhase = writePhase(part.role());
            if (binding.write().phase() != expectedPhase) {
                return reject(StructureWriteBindingFailure.WRONG_WRITE_PHASE, binding.partId(), receipt);
            }
            if (!matchesPosition(part, binding.write())) {
                return reject(StructureWriteBindingFailure.WRONG_PART_POSITION, binding.partId(), receipt);
            }
            // The verified binding copies the part's identity, hash, role, station and declared
            // position alongside the accepted write. For portal parts the declared y may differ
            // from the write's y.
            bindings.add(new VerifiedStructureWriteBinding(
                binding.manifestRootSha256(),
                binding.chunkSliceRootSha256(),
                part.partId(),
                part.canonicalSha256(),
                part.role(),
                part.station(),
                part.position().x(),
                part.position().y(),
                part.position().z(),
                binding.write()
            ));
        }
        // Keys are visited in PartKey order, so the first unbound part by root and then part id is
        // the one reported.
        for (PartKey required : partsByKey.navigableKeySet()) {
            if (!boundParts.contains(required)) {
                return reject(
                    StructureWriteBindingFailure.MISSING_PART_BINDING,
                    required.partId(),
                    receipt
                );
            }
        }
        // Only writes whose material role is intrinsic structure material must be claimed. Writes
        // with any other role may stay unbound.
        for (PreparedBlockWrite write : orderedWrites) {
            if (VerifiedStructureSliceSet.isIntrinsicStructureMaterial(write.materialRole())
                && !boundWrites.contains(write)) {
                return reject(
                    StructureWriteBindingFailure.ORPHAN_ENGINEERED_WRITE,
                    token(write),
                    receipt
                );
            }
        }
        // The three parallel lists line up index by index in the order of the manifests' root
        // hashes.
        VerifiedStructureSliceSet verified = VerifiedStructureSliceSet.fromVerifiedBindings(
            dimension,
            chunk,
            manifestRoots,
            sliceRoots,
            partCounts,
            bindings
        );
        return new StructureWriteBindingResult.Accepted(verified, receipt.freeze());
    }

    /**
     * Maps each part role to the material role its write must carry; the three pier roles all
     * share BRIDGE_PIER. Roles not listed throw IllegalArgumentException.
     */
    static MaterialRole materialRole(StructurePartRole role) {
        return switch (role) {
            case BRIDGE_DECK -> MaterialRole.BRIDGE_DECK;
            case BRIDGE_PIER_FOUNDATION,
                 BRIDGE_PIER_SHAFT,
                 BRIDGE_PIER_CAP -> MaterialRole.BRIDGE_PIER;
            case BRIDGE_ABUTMENT -> MaterialRole.BRIDGE_ABUTMENT;
            case TUNNEL_BORE -> MaterialRole.EXCAVATED_AIR;
            case TUNNEL_LINING -> MaterialRole.TUNNEL_LINING;
            case TUNNEL_FLOOR -> MaterialRole.TUNNEL_FLOOR;
            case TUNNEL_LIGHT -> MaterialRole.TUNNEL_LIGHT;
            case TUNNEL_PORTAL -> MaterialRole.TUNNEL_PORTAL;
            default -> throw new IllegalArgumentException(
                "ENDCAP_REQUIRES_EXACT_PHYSICAL_COVERAGE"
            );
        };
    }

    /**
     * Maps each part role to the write phase its write must belong to. Roles not listed throw,
     * just as in materialRole.
     */
    static WritePhase writePhase(StructurePartRole role) {
        return switch (role) {
            case TUNNEL_BORE -> WritePhase.EXCAVATE;
            case BRIDGE_PIER_FOUNDATION,
                 BRIDGE_PIER_SHAFT,
                 BRIDGE_PIER_CAP,
                 BRIDGE_ABUTMENT,
                 TUNNEL_LINING,
                 TUNNEL_PORTAL -> WritePhase.SUPPORT;
            case TUNNEL_FLOOR, BRIDGE_DECK -> WritePhase.SURFACE;
            case TUNNEL_LIGHT -> WritePhase.LIGHT;
            default -> throw new IllegalArgumentException(
                "ENDCAP_REQUIRES_EXACT_PHYSICAL_COVERAGE"
            );
        };
    }

    private static boolean matchesPosition(StructurePart part, PreparedBlockWrite write) {
        if (part.position().x() != write.x() || part.position().z() != write.z()) {
            return false;
        }
        // Portal parts tolerate a small vertical offset; all other parts must match exactly.
        if (part.role() == StructurePartRole.TUNNEL_PORTAL) {
            // The subtraction is done in long so extreme y values cannot overflow. For example, a
            // part at y=64 accepts writes from y=60 to y=68, and y=69 fails.
            return Math.abs((long) part.position().y() - write.y()) <= 4L;
        }
        return part.position().y() == write.y();
    }

    /**
     * Copies the values into a new list, throwing NullPointerException with the given label on the
     * first null. The sorted streams above therefore never see a null.
     */
    private static <T> List<T> checked(Collection<T> values, String label) {
        ArrayList<T> copied = new ArrayList<>(values.size());
        for (T value : values) {
            copied.add(Objects.requireNonNull(value, label));
        }
        return copied;
    }

    /**
     * Freezes the counters as they stand at the moment of failure, so the receipt shows how many
     * items were examined before the rejection.
     */
    private static StructureWriteBindingResult.Rejected reject(
        StructureWriteBindingFailure reason,
        String diagnosticToken,
        MutableReceipt receipt
    ) {
        return new StructureWriteBindingResult.Rejected(
            reason,
            diagnosticToken,
            receipt.freeze()
        );
    }

    /**
     * Formats the write's coordinates as x,y,z for use as the diagnostic token.
     */
    private static String token(PreparedBlockWrite write) {
        return write.x() + "," + write.y() + "," + write.z();
    }

    private static void requireDimension(String value) {
        // The dimension must be at most 256 characters and look like namespace:path in lowercase,
        // for example a:b; the path may also contain slashes.
        if (value == null || value.length() > 256 || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("INVALID_STRUCTURE_BINDING_DIMENSION");
        }
    }

    /**
     * Orders keys by manifest root and then by part id, which is what the TreeMap and the
     * missing-part sweep rely on. The ordering agrees with the record's field-based equals.
     */
    private record PartKey(String manifestRoot, String partId) implements Comparable<PartKey> {
        @Override
        public int compareTo(PartKey other) {
            int root = manifestRoot.compareTo(other.manifestRoot);
            return root != 0 ? root : partId.compareTo(other.partId);
        }
    }

    private record BlockPosition(int x, int y, int z) {
    }

    /**
     * Counts examined items as bind runs. expectedParts stays an int because the budget check caps
     * it at 262144.
     */
    private static final class MutableReceipt {
        private int examinedManifests;
        private int expectedParts;
        private int examinedWrites;
        private int examinedBindings;

        private StructureWriteBindingReceipt freeze() {
            return new StructureWriteBindingReceipt(
                examinedManifests,
                expectedParts,
                examinedWrites,
                examinedBindings
            );
        }
    }
}
