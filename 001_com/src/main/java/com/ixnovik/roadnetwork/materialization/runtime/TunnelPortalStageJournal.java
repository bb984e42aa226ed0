/*
 * Records and checks durable receipts of planned block-state changes for each tunnel construction
 * phase of one chunk. An Intent lists the cells with their before and after state roots. intent()
 * builds it from a marker and group, and prepare() checks it with exact() before publishing it as
 * a binary file: it writes a temporary file and then hard-links it into the issuance-store
 * directory. reopen() reads the file back, rejects non-canonical bytes and checks it again. The
 * reconcile methods compare receipts with live terrain, and every comparison uses the stateRoot
 * hash of a block id and its sorted properties.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;
import com.ixnovik.roadnetwork.materialization.PreparedTunnelPortalConstructionGroup;
import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.materialization.coverage.PhysicalStructureWriteCoverageBinding;
import com.ixnovik.roadnetwork.materialization.coverage.VerifiedPhysicalStructureSlice;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureClaim;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureRole;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import de.calsator.world.port211.Port211;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Durable per-phase intent receipts for the tunnel-portal construction stages
 * of one chunk, plus reconciliation of those intents against current terrain.
 */
final class TunnelPortalStageJournal {
    /**
     * Fixed 8-byte ASCII prefix that encode writes first and decode checks first; changing it
     * makes every existing receipt unreadable.
     */
    private static final byte[] MAGIC =
            "DTCTGSJ1".getBytes(StandardCharsets.US_ASCII);
    /**
     * Cap of 1,048,576 bytes on encoded and read receipts. The largest allowed intent fits: 4096
     * entries at 140 bytes each is 573,440 bytes plus a 341-byte header and trailer.
     */
    private static final int MAX_BYTES = 1024 * 1024;

    /**
     * encode stores the ordinal as one byte, so the order of these constants is part of the file
     * format; reordering or inserting shifts how stored receipts decode. The hashes use name()
     * instead.
     */
    enum Phase { UNDERBUILD, SHELL, EXCAVATE, FINALIZE, SET_SEAL }
    enum Reconciliation { UNTOUCHED, PARTIAL, COMPLETE, CONFLICT }

    /**
     * Current terrain state at one cell. The stored state is a deterministic
     * namespaced root over block key and full sorted properties.
     */
    record ObservedCell(
            int x, int y, int z, String stateRootSha256
    ) {
        ObservedCell {
            if (!CanonicalSha256.isSha256(stateRootSha256)) {
                throw new IllegalArgumentException(
                        "INVALID_TUNNEL_OBSERVED_STATE_ROOT");
            }
        }
    }

    /**
     * @param originalStateRootSha256 state root before the stage is applied
     * @param targetStateRootSha256 state root after the stage is applied
     *
     * An entry whose original equals its target is a no-op replacement.
     */
    record Entry(
            int x, int y, int z,
            String originalStateRootSha256,
            String targetStateRootSha256
    ) implements Comparable<Entry> {
        Entry {
            if (!CanonicalSha256.isSha256(originalStateRootSha256)
                    || !CanonicalSha256.isSha256(targetStateRootSha256)) {
                throw new IllegalArgumentException(
                        "INVALID_TUNNEL_STAGE_STATE_ROOT");
            }
        }

        /**
         * Orders cells by y, then z, then x, so (5,2,0) sorts before (0,3,0) because 2 < 3. Intent
         * and root sort with this order, which makes both the stored list and the hash independent
         * of input order.
         */
        @Override public int compareTo(Entry other) {
            int byY = Integer.compare(y, other.y);
            if (byY != 0) return byY;
            int byZ = Integer.compare(z, other.z);
            if (byZ != 0) return byZ;
            return Integer.compare(x, other.x);
        }
    }

    /**
     * One phase's receipt for one chunk, bound to a marker root, group root and local root.
     * rootSha256 must equal the hash that root() recomputes from the other fields.
     */
    record Intent(
            String markerRootSha256,
            String groupRootSha256,
            String localRootSha256,
            int chunkX,
            int chunkZ,
            Phase phase,
            List<Entry> entries,
            String rootSha256
    ) {
        /**
         * The canonical constructor is written out so that entries can be swapped for a sorted,
         * immutable copy before the fields are assigned.
         */
        Intent(
                String markerRootSha256,
                String groupRootSha256,
                String localRootSha256,
                int chunkX,
                int chunkZ,
                Phase phase,
                List<Entry> entries,
                String rootSha256
        ) {
            // The entry count must be between 1 and 4096, the same bounds decode enforces before
            // it allocates.
            if (!CanonicalSha256.isSha256(markerRootSha256)
                    || !CanonicalSha256.isSha256(groupRootSha256)
                    || !CanonicalSha256.isSha256(localRootSha256)
                    || phase == null
                    || entries == null
                    || entries.isEmpty()
                    || entries.size() > 4096) {
                throw new IllegalArgumentException(
                        "INVALID_TUNNEL_STAGE_INTENT");
            }
            List<Entry> sorted = new ArrayList<>(entries);
            // A null comparator makes sort use Entry.compareTo.
            sorted.sort(null);
            HashSet<String> addresses = new HashSet<>();
            for (Entry entry : sorted) {
                // Every cell must fall in the intent's chunk. floorDiv maps x = -1 to chunk -1,
                // where plain division would give 0. A repeated x:y:z address is rejected here.
                if (entry == null
                        || Math.floorDiv(entry.x(), 16) != chunkX
                        || Math.floorDiv(entry.z(), 16) != chunkZ
                        || !addresses.add(entry.x() + ":" + entry.y()
                                + ":" + entry.z())) {
                    throw new IllegalArgumentException(
                            "INVALID_TUNNEL_STAGE_CELL");
                }
            }
            // The sorted immutable copy replaces the argument, so the same cells given in any
            // order produce equal intents and identical encodings.
            entries = List.copyOf(sorted);
            // The root is recomputed rather than trusted, so a receipt whose entries were altered
            // without updating its stored root fails here.
            String computed = root(markerRootSha256, groupRootSha256,
                    localRootSha256, chunkX, chunkZ, phase, entries);
            if (!computed.equals(rootSha256)) {
                throw new IllegalArgumentException(
                        "TUNNEL_STAGE_INTENT_ROOT_MISMATCH");
            }
            this.markerRootSha256 = markerRootSha256;
            this.groupRootSha256 = groupRootSha256;
            this.localRootSha256 = localRootSha256;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.phase = phase;
            this.entries = entries;
            this.rootSha256 = rootSha256;
        }
    }

    private TunnelPortalStageJournal() {}

    /** Classifies observed cells as untouched, partial or complete for the intent. */
    static Reconciliation reconcile(
            Intent intent, List<ObservedCell> observed
    ) {
        // The observed list must name each recorded cell exactly once, so any size difference is
        // already a conflict.
        if (intent == null
                || observed == null
                || observed.size() != intent.entries().size()) {
            return Reconciliation.CONFLICT;
        }
        HashMap<String, String> actual = new HashMap<>();
        for (ObservedCell cell : observed) {
            // Cells are keyed by address; a second observation of the same address is a conflict,
            // not an overwrite.
            if (cell == null
                    || actual.putIfAbsent(address(cell.x(), cell.y(),
                    cell.z()), cell.stateRootSha256()) != null) {
                return Reconciliation.CONFLICT;
            }
        }
        int changedTargets = 0;
        int changedOriginals = 0;
        for (Entry entry : intent.entries()) {
            // remove() consumes each matched observation, so anything left at the end is a cell
            // the intent does not list.
            String state = actual.remove(address(entry.x(), entry.y(),
                    entry.z()));
            if (state == null) return Reconciliation.CONFLICT;
            boolean original = state.equals(entry.originalStateRootSha256());
            boolean target = state.equals(entry.targetStateRootSha256());
            // A cell in neither its original nor its target state was changed by something else.
            if (!original && !target) return Reconciliation.CONFLICT;
            // Identity entries cannot tell before from after, so only
            // genuinely changed entries are counted.
            if (entry.originalStateRootSha256().equals(
                    entry.targetStateRootSha256())) continue;
            // Only entries whose original and target differ reach this point.
            if (target) changedTargets++;
            else changedOriginals++;
        }
        if (!actual.isEmpty()) return Reconciliation.CONFLICT;
        // An intent made only of identity entries gives no evidence either way, so this general
        // path reports a conflict. Air no-op intents have their own reconciliation.
        if (changedTargets + changedOriginals == 0) {
            return Reconciliation.CONFLICT;
        }
        // Example with three changed entries: none at target gives UNTOUCHED, two at target and
        // one at original gives PARTIAL, and all three at target gives COMPLETE.
        if (changedTargets == 0) return Reconciliation.UNTOUCHED;
        return changedOriginals == 0
                ? Reconciliation.COMPLETE : Reconciliation.PARTIAL;
    }

    /**
     * Proves that a V9 excavate intent is exactly an air-to-air no-op over the
     * group's natural-closure clearance cells.
     */
    static boolean exactV9ForefieldAirNoWrite(
            PreparedChunkSlice slice,
            PreparedTunnelPortalConstructionGroup group,
            Intent intent
    ) {
        // The slice, group and intent must all agree on dimension, chunk, plan root, group root
        // and local root. The group must also match the slice's physical coverage, otherwise the
        // proof fails outright.
        if (slice == null || group == null || intent == null
                || intent.phase() != Phase.EXCAVATE
                || !group.stationPartitionV9()
                || !slice.tunnelConstructionGroups().contains(group)
                || !slice.dimension().equals(group.dimension())
                || !slice.chunk().equals(group.localChunk())
                || !slice.planRootSha256().equals(group.planRootSha256())
                || !group.groupRootSha256().equals(intent.groupRootSha256())
                || !group.localRootSha256().equals(intent.localRootSha256())
                || intent.chunkX() != group.localChunk().x()
                || intent.chunkZ() != group.localChunk().z()
                || !group.matchesLocalPhysicalCoverage(
                slice.structureProof()
                        .physicalCoverage().orElse(null))) {
            return false;
        }
        // Air's state root is computed with the same stateRoot function that produced the entries,
        // so plain string comparison works.
        String air = stateRoot(Blocks.AIR.defaultBlockState());
        HashMap<String, PreparedTunnelPortalConstructionGroup.Cell>
                clearance = new HashMap<>();
        for (PreparedTunnelPortalConstructionGroup.Cell cell
                : group.localCells()) {
            // Collects the group's NATURAL_CLOSURE cells by address; a duplicate address makes the
            // proof fail instead of hiding one cell.
            if (cell.stage() == PreparedTunnelPortalConstructionGroup.Stage
                    .NATURAL_CLOSURE
                    && clearance.putIfAbsent(address(cell.x(), cell.y(),
                    cell.z()), cell) != null) return false;
        }
        // The clearance set must be non-empty and exactly as large as the entry list; together
        // with the final emptiness check this makes the match one-to-one.
        if (clearance.isEmpty() || clearance.size() != intent.entries()
                .size()) return false;
        // Slice writes keyed by address; if two share an address, the later one in the list wins.
        HashMap<String, PreparedBlockWrite> finalWrites = new HashMap<>();
        for (PreparedBlockWrite write : slice.writes()) {
            finalWrites.put(address(write.x(), write.y(), write.z()), write);
        }
        VerifiedPhysicalStructureSlice coverage =
                slice.structureProof().physicalCoverage().orElse(null);
        // Addresses claimed by physical structure of the same manifest and station; a no-op entry
        // on any of them fails the proof.
        HashSet<String> physical = new HashSet<>();
        if (coverage != null) {
            for (PhysicalStructureWriteCoverageBinding binding
                    : coverage.bindings()) {
                PhysicalStructureClaim claim = binding.claim();
                if (claim.manifestRootSha256().equals(group.manifestRootSha256())
                        && claim.structureStation() == group.station()) {
                    PreparedBlockWrite write = binding.write();
                    physical.add(address(write.x(), write.y(), write.z()));
                }
            }
        }
        // Each entry must consume a clearance cell, be unclaimed physically, have a final EXCAVATE
        // write with role EXCAVATED_AIR and the cell's material slot, and record air as both
        // original and target.
        for (Entry entry : intent.entries()) {
            String position = address(entry.x(), entry.y(), entry.z());
            PreparedTunnelPortalConstructionGroup.Cell cell =
                    clearance.remove(position);
            PreparedBlockWrite write = finalWrites.get(position);
            if (cell == null || physical.contains(position) || write == null
                    || write.phase() != WritePhase.EXCAVATE
                    || write.materialRole() != MaterialRole.EXCAVATED_AIR
                    || !write.materialSlot().equals(cell.finalMaterial())
                    || !air.equals(entry.originalStateRootSha256())
                    || !air.equals(entry.targetStateRootSha256())) {
                return false;
            }
        }
        return clearance.isEmpty();
    }

    /**
     * Reads the live state of every recorded cell and then applies reconcile(). The chunk position
     * must equal the intent's chunk.
     */
    static Reconciliation reconcileCurrentChunk(
            LevelChunk chunk, Intent intent
    ) {
        if (chunk == null || intent == null
                || chunk.getPos().x != intent.chunkX()
                || chunk.getPos().z != intent.chunkZ()) {
            return Reconciliation.CONFLICT;
        }
        try {
            ArrayList<ObservedCell> actual =
                    new ArrayList<>(intent.entries().size());
            for (Entry entry : intent.entries()) {
                // A height outside the chunk's build range is reported as a conflict before the
                // chunk is read.
                if (entry.y() < chunk.getMinBuildHeight()
                        || entry.y() >= chunk.getMaxBuildHeight()) {
                    return Reconciliation.CONFLICT;
                }
                // stateRoot throws for block-entity states, and that exception becomes a conflict
                // in the catch below.
                actual.add(new ObservedCell(entry.x(), entry.y(),
                        entry.z(), stateRoot(chunk.getBlockState(
                        new BlockPos(entry.x(), entry.y(), entry.z())))));
            }
            return reconcile(intent, actual);
        } catch (RuntimeException unreadable) {
            return Reconciliation.CONFLICT;
        }
    }

    /** Complete only when every recorded cell is observed as air. */
    static Reconciliation reconcileV9ForefieldNoWrite(
            PreparedChunkSlice slice,
            PreparedTunnelPortalConstructionGroup group,
            Intent intent,
            List<ObservedCell> observed
    ) {
        // Accepts only intents that pass the air no-op proof. There is no PARTIAL or UNTOUCHED
        // outcome here: every recorded cell must be air.
        if (!exactV9ForefieldAirNoWrite(slice, group, intent)
                || observed == null
                || observed.size() != intent.entries().size()) {
            return Reconciliation.CONFLICT;
        }
        // The same duplicate check as reconcile(): each address may be observed once.
        HashMap<String, String> actual = new HashMap<>();
        for (ObservedCell cell : observed) {
            if (cell == null
                    || actual.putIfAbsent(address(cell.x(), cell.y(),
                    cell.z()), cell.stateRootSha256()) != null) {
                return Reconciliation.CONFLICT;
            }
        }
        String air = stateRoot(Blocks.AIR.defaultBlockState());
        for (Entry entry : intent.entries()) {
            if (!air.equals(actual.remove(address(entry.x(), entry.y(),
                    entry.z())))) return Reconciliation.CONFLICT;
        }
        // Observed cells left over after every entry has been consumed are not part of the intent,
        // which makes this a conflict.
        return actual.isEmpty()
                ? Reconciliation.COMPLETE : Reconciliation.CONFLICT;
    }

    /**
     * Live-chunk form of the check above. It reads each recorded cell within build height and
     * delegates to the list-based overload.
     */
    static Reconciliation reconcileV9ForefieldNoWrite(
            LevelChunk chunk,
            PreparedChunkSlice slice,
            PreparedTunnelPortalConstructionGroup group,
            Intent intent
    ) {
        // The proof is checked here and again inside the delegated overload.
        if (chunk == null
                || !exactV9ForefieldAirNoWrite(slice, group, intent)
                || chunk.getPos().x != intent.chunkX()
                || chunk.getPos().z != intent.chunkZ()) {
            return Reconciliation.CONFLICT;
        }
        try {
            ArrayList<ObservedCell> observed =
                    new ArrayList<>(intent.entries().size());
            for (Entry entry : intent.entries()) {
                if (entry.y() < chunk.getMinBuildHeight()
                        || entry.y() >= chunk.getMaxBuildHeight()) {
                    return Reconciliation.CONFLICT;
                }
                observed.add(new ObservedCell(entry.x(), entry.y(),
                        entry.z(), stateRoot(chunk.getBlockState(
                        new BlockPos(entry.x(), entry.y(), entry.z())))));
            }
            return reconcileV9ForefieldNoWrite(slice, group, intent, observed);
        } catch (RuntimeException unreadable) {
            return Reconciliation.CONFLICT;
        }
    }

    /**
     * Reconciles the temporary seal receipt against current terrain and, when
     * an excavate receipt also exists, checks that every seal cell pairs with
     * an excavate cell and currently holds either the seal or excavate target.
     */
    static Reconciliation reconcileSealHistory(
            ServerLevel level,
            LevelChunk chunk,
            DeferredCurrentChunkMarkerCodec.Marker marker,
            PreparedChunkSlice slice,
            PreparedTunnelPortalConstructionGroup group
    ) {
        // Without a valid seal receipt there is nothing to reconcile.
        Intent seal = reopen(level, chunk, marker, slice, group,
                Phase.SET_SEAL).orElse(null);
        if (seal == null) return Reconciliation.CONFLICT;
        // Result for the seal receipt alone; it is returned only when no excavate receipt exists.
        Reconciliation current = reconcileCurrentChunk(chunk, seal);
        Intent excavate = reopen(level, chunk, marker, slice, group,
                Phase.EXCAVATE).orElse(null);
        if (excavate == null) return current;
        // The excavate receipt must itself be consistent with the current chunk before the two
        // receipts are paired.
        if (reconcileCurrentChunk(chunk, excavate) == Reconciliation.CONFLICT) {
            return Reconciliation.CONFLICT;
        }
        HashMap<String, Entry> consumed = new HashMap<>();
        for (Entry entry : excavate.entries()) {
            consumed.put(address(entry.x(), entry.y(), entry.z()), entry);
        }
        // Each seal cell needs an excavate entry at the same address whose original root equals
        // the seal's target root.
        for (Entry entry : seal.entries()) {
            Entry paired = consumed.get(address(entry.x(), entry.y(),
                    entry.z()));
            if (paired == null || !paired.originalStateRootSha256().equals(
                    entry.targetStateRootSha256())) {
                return Reconciliation.CONFLICT;
            }
            String actual;
            try {
                actual = stateRoot(chunk.getBlockState(new BlockPos(entry.x(),
                        entry.y(), entry.z())));
            } catch (RuntimeException unreadable) {
                return Reconciliation.CONFLICT;
            }
            // The live state may be either the seal target or the excavate target. When both
            // receipts exist, the result is COMPLETE regardless of the seal-only value computed
            // above.
            if (!actual.equals(entry.targetStateRootSha256())
                    && !actual.equals(paired.targetStateRootSha256())) {
                return Reconciliation.CONFLICT;
            }
        }
        return Reconciliation.COMPLETE;
    }

    /**
     * Checks that the patch list writes exactly the recorded cells, one patch per entry, each with
     * a replacement whose state root is the entry's target.
     */
    static boolean matchesTargetPatches(
            Intent intent,
            List<CurrentChunkWriteTransaction.Patch<BlockState>> patches
    ) {
        if (intent == null || patches == null
                || patches.size() != intent.entries().size()) return false;
        HashMap<String, Entry> recorded = new HashMap<>();
        for (Entry entry : intent.entries()) {
            recorded.put(address(entry.x(), entry.y(), entry.z()), entry);
        }
        for (CurrentChunkWriteTransaction.Patch<BlockState> patch : patches) {
            // Patches outside the intent's chunk fail; floorDiv handles negative coordinates the
            // same way as in Intent.
            if (patch == null || Math.floorDiv(patch.x(), 16)
                    != intent.chunkX() || Math.floorDiv(patch.z(), 16)
                    != intent.chunkZ()) return false;
            // Removing matched entries means a duplicate patch address finds nothing the second
            // time and fails.
            Entry entry = recorded.remove(address(patch.x(), patch.y(),
                    patch.z()));
            if (entry == null) return false;
            // stateRoot rejects block-entity replacements by throwing, which counts as a mismatch.
            try {
                if (!entry.targetStateRootSha256().equals(
                        stateRoot(patch.replacement()))) return false;
            } catch (RuntimeException unsafe) {
                return false;
            }
        }
        return recorded.isEmpty();
    }

    /**
     * Final writes of a V8 tunnel slice left after removing every group cell
     * and every bridge-bank write.
     */
    static List<PreparedBlockWrite> remainingFinalWrites(
            PreparedChunkSlice slice
    ) {
        // Requires at least one construction group, and the first group must be V8.
        if (slice == null || slice.tunnelConstructionGroups().isEmpty()
                || !slice.tunnelConstructionGroups().getFirst()
                .stationPartitionV8()) {
            throw new IllegalArgumentException("NO_V8_TUNNEL_FINALIZE_SLICE");
        }
        // Every final write needs a unique address, because the subtractions below work by
        // address.
        HashMap<String, PreparedBlockWrite> remaining = new HashMap<>();
        for (PreparedBlockWrite write : slice.writes()) {
            if (remaining.putIfAbsent(address(write.x(), write.y(),
                    write.z()), write) != null) {
                throw new IllegalArgumentException(
                        "DUPLICATE_FINALIZE_FINAL_WRITE");
            }
        }
        for (PreparedTunnelPortalConstructionGroup group
                : slice.tunnelConstructionGroups()) {
            // All groups must be V8 and local to the slice's chunk. Each group cell must remove a
            // write whose material slot equals the cell's final material.
            if (!group.stationPartitionV8()
                    || !group.localChunk().equals(slice.chunk())) {
                throw new IllegalArgumentException("MIXED_FINALIZE_GROUPS");
            }
            for (PreparedTunnelPortalConstructionGroup.Cell cell
                    : group.localCells()) {
                PreparedBlockWrite removed = remaining.remove(address(
                        cell.x(), cell.y(), cell.z()));
                if (removed == null || !removed.materialSlot().equals(
                        cell.finalMaterial())) {
                    throw new IllegalArgumentException(
                            "MISBOUND_FINALIZE_REMAINDER");
                }
            }
        }
        // Bridge-bank writes must each be present exactly as recorded.
        for (PreparedBlockWrite bankWrite : bridgeBankFinalWrites(slice)) {
            PreparedBlockWrite removed = remaining.remove(address(
                    bankWrite.x(), bankWrite.y(), bankWrite.z()));
            // A missing write gives null, which equals() never matches, so absent and altered bank
            // writes both throw.
            if (!bankWrite.equals(removed)) {
                throw new IllegalArgumentException(
                        "MISBOUND_TUNNEL_BANK_REMAINDER");
            }
        }
        // What remains is sorted by the writes' natural order and returned as an immutable list.
        ArrayList<PreparedBlockWrite> ordered = new ArrayList<>(
                remaining.values());
        ordered.sort(null);
        return List.copyOf(ordered);
    }

    /** Final writes claimed by bridge-bank stations in the physical coverage. */
    static List<PreparedBlockWrite> bridgeBankFinalWrites(
            PreparedChunkSlice slice
    ) {
        // Without physical coverage no bank writes are claimed and the result is empty.
        VerifiedPhysicalStructureSlice coverage =
                slice.structureProof().physicalCoverage().orElse(null);
        if (coverage == null) return List.of();
        // Local key for a (manifest root, station) pair.
        record BankStation(String manifestRoot, int station) {}
        // First pass: the stations that carry a BRIDGE_BANK_FOUNDATION claim.
        HashSet<BankStation> banks = new HashSet<>();
        for (PhysicalStructureWriteCoverageBinding source : coverage.bindings()) {
            PhysicalStructureClaim claim = source.claim();
            if (claim.role() == PhysicalStructureRole.BRIDGE_BANK_FOUNDATION) {
                banks.add(new BankStation(claim.manifestRootSha256(),
                        claim.structureStation()));
            }
        }
        HashSet<PreparedBlockWrite> finalWrites = new HashSet<>(slice.writes());
        HashSet<String> addresses = new HashSet<>();
        ArrayList<PreparedBlockWrite> bankWrites = new ArrayList<>();
        // Second pass: every claim at those stations must have a bridge role, name a write present
        // in the slice, and have a unique address. Example: a BRIDGE_DECK claim at a foundation
        // station is included, while any other role there throws.
        for (PhysicalStructureWriteCoverageBinding source : coverage.bindings()) {
            PhysicalStructureClaim claim = source.claim();
            if (!banks.contains(new BankStation(claim.manifestRootSha256(),
                    claim.structureStation()))) continue;
            boolean bankRole = switch (claim.role()) {
                case BRIDGE_BANK_FOUNDATION, BRIDGE_BANK_CUT,
                        BRIDGE_DECK, BRIDGE_WALKWAY, BRIDGE_RAIL_BASE,
                        BRIDGE_RAIL -> true;
                default -> false;
            };
            PreparedBlockWrite write = claim.write();
            if (!bankRole || !finalWrites.contains(write)
                    || !addresses.add(address(write.x(), write.y(), write.z()))) {
                throw new IllegalArgumentException("INVALID_TUNNEL_BANK_PARTITION");
            }
            bankWrites.add(write);
        }
        bankWrites.sort(null);
        return List.copyOf(bankWrites);
    }

    /** Namespaced vanilla state identity; block-entity states are rejected. */
    static String stateRoot(BlockState state) {
        // Block-entity states are refused, so a root covers only the block id and its properties.
        if (state == null || state.hasBlockEntity()) {
            throw new IllegalArgumentException("UNSAFE_TUNNEL_JOURNAL_STATE");
        }
        String id = BuiltInRegistries.BLOCK.getKey(state.getBlock())
                .toString();
        // TreeMap sorts property names, so the hash does not depend on the order in which
        // properties are listed.
        TreeMap<String, String> properties = new TreeMap<>();
        Iterator<Property.Value<?>> values = Port211.values(state).iterator();
        while (values.hasNext()) {
            Property.Value<?> value = values.next();
            // Two values under the same property name would make the identity ambiguous, so this
            // throws.
            if (properties.put(value.property().getName(), Port211.valueName(value))
                    != null) {
                throw new IllegalArgumentException(
                        "AMBIGUOUS_TUNNEL_JOURNAL_STATE");
            }
        }
        // The hash input is the id, the property count, then each name and value pair in sorted
        // order.
        CanonicalSha256 hash = new CanonicalSha256(
                "dtc-road-network:tunnel-native-block-state:v1")
                .put(id).put(properties.size());
        for (Map.Entry<String, String> property : properties.entrySet()) {
            hash.put(property.getKey()).put(property.getValue());
        }
        return hash.finish();
    }

    /**
     * Map key for a cell, for example (-3, 64, 17) becomes "-3:64:17".
     */
    private static String address(int x, int y, int z) {
        return x + ":" + y + ":" + z;
    }

    /**
     * Builds an intent after checking that the marker and group agree on chunk, plan root,
     * dimension and world identity. The group needs at least one access block unless it is V8.
     */
    static Intent intent(
            DeferredCurrentChunkMarkerCodec.Marker marker,
            PreparedTunnelPortalConstructionGroup group,
            Phase phase,
            List<Entry> entries
    ) {
        if (marker == null || group == null || phase == null
                || entries == null
                || (group.accessBlocks() < 1 && !group.stationPartitionV8())
                || marker.chunkX() != group.localChunk().x()
                || marker.chunkZ() != group.localChunk().z()
                || !marker.roadPlanRootSha256().equals(group.planRootSha256())
                || !marker.dimension().equals(group.dimension())
                || !marker.worldIdentityRootSha256().equals(
                group.worldIdentityRootSha256())) {
            throw new IllegalArgumentException("MISBOUND_TUNNEL_STAGE_INTENT");
        }
        String markerRoot = marker.rootSha256();
        // Passing the computed root makes the Intent constructor's own recomputation succeed; both
        // sides sort the entries, so input order does not matter.
        return new Intent(markerRoot, group.groupRootSha256(),
                group.localRootSha256(), marker.chunkX(), marker.chunkZ(),
                phase, entries, root(markerRoot, group.groupRootSha256(),
                group.localRootSha256(), marker.chunkX(), marker.chunkZ(),
                phase, entries));
    }

    /** Returns true only if this exact phase intent is durably present. */
    static boolean prepare(
            ServerLevel level,
            LevelChunk chunk,
            DeferredCurrentChunkMarkerCodec.Marker marker,
            PreparedChunkSlice slice,
            PreparedTunnelPortalConstructionGroup group,
            Intent intent
    ) {
        // Binding, addresses, server thread and issuance are all validated before anything touches
        // the filesystem.
        if (!exact(level, chunk, marker, slice, group, intent)) {
            return false;
        }
        try {
            Path directory = TunnelPortalGroupIssuanceStore.directory(level,
                    true);
            // The file name is a hash of marker, group, local root, chunk and phase, so each phase
            // has one fixed path.
            Path target = target(directory, intent);
            byte[] encoded = encode(intent);
            // An existing receipt counts as success only if it is byte-identical and can be
            // synced; a different receipt is left in place and the result is false.
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                return identical(target, encoded)
                        && TunnelPortalGroupIssuanceStore
                        .syncReceiptForRestart(target, directory);
            }
            // The dot prefix and random UUID keep concurrent temporary files from colliding with
            // each other or with final names.
            Path temporary = directory.resolve("." + address(intent)
                    + "." + UUID.randomUUID() + ".tmp");
            try {
                // CREATE_NEW refuses an existing path. force(true) flushes the data and metadata
                // before the file is linked into place.
                try (FileChannel channel = FileChannel.open(temporary,
                        StandardOpenOption.CREATE_NEW,
                        StandardOpenOption.WRITE,
                        LinkOption.NOFOLLOW_LINKS)) {
                    ByteBuffer bytes = ByteBuffer.wrap(encoded);
                    while (bytes.hasRemaining()) channel.write(bytes);
                    channel.force(true);
                }
                // The temporary file is read back so that only verified bytes are published.
                if (!identical(temporary, encoded)) return false;
                try {
                    // createLink publishes the complete file under the target name in one step and
                    // fails if the target already exists.
                    Files.createLink(target, temporary);
                } catch (FileAlreadyExistsException race) {
                    // Another writer published first; succeed only if its bytes equal ours.
                    return identical(target, encoded)
                            && TunnelPortalGroupIssuanceStore
                            .syncReceiptForRestart(target, directory);
                }
                return identical(target, encoded)
                        && TunnelPortalGroupIssuanceStore
                        .syncReceiptForRestart(target, directory);
            } finally {
                // The temporary name is always removed; after linking, the target name still
                // refers to the same data.
                Files.deleteIfExists(temporary);
            }
        } catch (IOException | RuntimeException unsafe) {
            // Any IO or runtime failure is reported as an intent that is not durably present.
            return false;
        }
    }

    static Optional<Intent> reopen(
            ServerLevel level,
            LevelChunk chunk,
            DeferredCurrentChunkMarkerCodec.Marker marker,
            PreparedChunkSlice slice,
            PreparedTunnelPortalConstructionGroup group,
            Phase phase
    ) {
        // The same group preconditions as intent(), plus a check that the group's issuance can be
        // reopened, must hold before the file is looked up.
        if (level == null || chunk == null || marker == null || slice == null
                || group == null || phase == null
                || (group.accessBlocks() < 1 && !group.stationPartitionV8())
                || !TunnelPortalGroupIssuanceStore.reopenExact(level, chunk,
                marker, slice, group)) {
            return Optional.empty();
        }
        try {
            Path directory = TunnelPortalGroupIssuanceStore.directory(level,
                    false);
            // This resolves to the same path target() produces when the receipt is written.
            Path file = directory.resolve(address(marker.rootSha256(),
                    group.groupRootSha256(), group.localRootSha256(),
                    marker.chunkX(), marker.chunkZ(), phase)
                    + ".stage-v1.bin");
            // Symbolic links, non-regular files and oversized files are rejected before any bytes
            // are read.
            if (Files.isSymbolicLink(file)
                    || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                    || Files.size(file) > MAX_BYTES) return Optional.empty();
            Intent intent = decode(Files.readAllBytes(file));
            // The decoded intent is validated again against the live context, and its phase must
            // be the one requested.
            return exact(level, chunk, marker, slice, group, intent)
                    && intent.phase() == phase
                    ? Optional.of(intent) : Optional.empty();
        } catch (IOException | RuntimeException rejected) {
            return Optional.empty();
        }
    }

    /**
     * Layout: magic, three roots, chunkX, chunkZ, a phase byte, an entry count, then x, y and z
     * with two roots per entry, and finally the intent root. DataOutputStream writes the ints
     * big-endian.
     */
    static byte[] encode(Intent intent) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.write(MAGIC);
            writeRoot(out, intent.markerRootSha256());
            writeRoot(out, intent.groupRootSha256());
            writeRoot(out, intent.localRootSha256());
            out.writeInt(intent.chunkX());
            out.writeInt(intent.chunkZ());
            out.writeByte(intent.phase().ordinal());
            out.writeInt(intent.entries().size());
            for (Entry entry : intent.entries()) {
                out.writeInt(entry.x());
                out.writeInt(entry.y());
                out.writeInt(entry.z());
                writeRoot(out, entry.originalStateRootSha256());
                writeRoot(out, entry.targetStateRootSha256());
            }
            writeRoot(out, intent.rootSha256());
        }
        if (bytes.size() > MAX_BYTES) {
            throw new IOException("TUNNEL_STAGE_SIZE_LIMIT");
        }
        return bytes.toByteArray();
    }

    static Intent decode(byte[] encoded) throws IOException {
        // The minimum length is 8 + 4 × 64 + 13 = 277 bytes: the magic, four roots, two chunk
        // ints, the phase byte and the count. A count of at least 1 is checked later.
        if (encoded == null || encoded.length < MAGIC.length + 64 * 4
                + 4 + 4 + 1 + 4 || encoded.length > MAX_BYTES) {
            throw new IOException("TUNNEL_STAGE_SIZE");
        }
        try (DataInputStream in = new DataInputStream(
                new ByteArrayInputStream(encoded))) {
            if (!Arrays.equals(in.readNBytes(MAGIC.length), MAGIC)) {
                throw new IOException("TUNNEL_STAGE_MAGIC");
            }
            String marker = readRoot(in);
            String group = readRoot(in);
            String local = readRoot(in);
            int chunkX = in.readInt();
            int chunkZ = in.readInt();
            // The phase byte is read unsigned, so values up to 255 reach this range check instead
            // of going negative.
            int phaseIndex = in.readUnsignedByte();
            if (phaseIndex >= Phase.values().length) {
                throw new IOException("TUNNEL_STAGE_PHASE");
            }
            int count = in.readInt();
            // Long arithmetic bounds the remaining bytes: each entry needs 12 + 128 bytes and the
            // trailing root needs 64, so count 2 needs 344.
            if (count < 1 || count > 4096
                    || in.available() < count * (12L + 128) + 64) {
                throw new IOException("TUNNEL_STAGE_CELL_COUNT");
            }
            ArrayList<Entry> cells = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                // Entry and Intent constructors throw IllegalArgumentException on invalid roots,
                // cells or a root mismatch; the catch below turns these into IOException.
                cells.add(new Entry(in.readInt(), in.readInt(),
                        in.readInt(), readRoot(in), readRoot(in)));
            }
            Intent intent = new Intent(marker, group, local, chunkX, chunkZ,
                    Phase.values()[phaseIndex], cells, readRoot(in));
            // Trailing bytes, or any input whose re-encoding differs (such as unsorted entries),
            // are rejected, so each intent has exactly one byte form.
            if (in.read() != -1 || !Arrays.equals(encode(intent), encoded)) {
                throw new IOException("NON_CANONICAL_TUNNEL_STAGE");
            }
            return intent;
        } catch (IllegalArgumentException invalid) {
            throw new IOException("INVALID_TUNNEL_STAGE", invalid);
        }
    }

    private static boolean exact(
            ServerLevel level,
            LevelChunk chunk,
            DeferredCurrentChunkMarkerCodec.Marker marker,
            PreparedChunkSlice slice,
            PreparedTunnelPortalConstructionGroup group,
            Intent intent
    ) {
        if (intent == null || group == null) return false;
        // Maps the phase to the group cell stage whose addresses it must cover; FINALIZE and
        // SET_SEAL take their addresses from other sources.
        PreparedTunnelPortalConstructionGroup.Stage stage = switch (
                intent.phase()) {
            case UNDERBUILD -> PreparedTunnelPortalConstructionGroup.Stage
                    .UNDERBUILD;
            case SHELL -> PreparedTunnelPortalConstructionGroup.Stage.SHELL;
            case EXCAVATE -> PreparedTunnelPortalConstructionGroup.Stage
                    .NATURAL_CLOSURE;
            case FINALIZE -> null;
            case SET_SEAL -> null;
        };
        HashSet<String> expectedAddresses = new HashSet<>();
        // For SET_SEAL, the addresses come from the temporary seal's bore cells, and each entry
        // must be an exact seal transition.
        if (intent.phase() == Phase.SET_SEAL) {
            try {
                for (PreparedTunnelPortalConstructionGroup.Cell cell
                        : TunnelStationTemporarySeal.bore(slice, group)) {
                    expectedAddresses.add(address(cell.x(), cell.y(),
                            cell.z()));
                }
                for (Entry entry : intent.entries()) {
                    if (!TunnelStationTemporarySeal.exactTransition(entry)) {
                        return false;
                    }
                }
            } catch (RuntimeException invalidSeal) {
                return false;
            }
        } else if (intent.phase() == Phase.FINALIZE) {
            // FINALIZE is accepted only for the slice's first construction group and covers the
            // remaining final writes.
            if (slice == null || slice.tunnelConstructionGroups().isEmpty()
                    || !slice.tunnelConstructionGroups().getFirst()
                    .equals(group)) {
                return false;
            }
            try {
                // Finalize covers exactly the final writes left over after
                // the construction groups and bridge-bank writes.
                for (PreparedBlockWrite write : remainingFinalWrites(slice)) {
                    expectedAddresses.add(address(write.x(), write.y(),
                            write.z()));
                }
            } catch (RuntimeException invalidRemainder) {
                return false;
            }
        } else {
            // UNDERBUILD, SHELL and EXCAVATE use the group's local cells at the mapped stage.
            for (PreparedTunnelPortalConstructionGroup.Cell cell
                    : group.localCells()) {
                if (cell.stage() == stage) {
                    expectedAddresses.add(address(cell.x(), cell.y(),
                            cell.z()));
                }
            }
        }
        HashSet<String> recordedAddresses = new HashSet<>();
        for (Entry entry : intent.entries()) {
            recordedAddresses.add(entry.x() + ":" + entry.y() + ":"
                    + entry.z());
        }
        // Entry lists are never empty, so allMatch is meaningful. Identity-only intents must pass
        // the air no-op proof.
        boolean identityOnly = intent.entries().stream().allMatch(entry ->
                entry.originalStateRootSha256().equals(
                        entry.targetStateRootSha256()));
        // The recorded addresses must equal the expected set exactly, and the call must run on the
        // server's own thread. The issuance store must still reopen the group.
        return intent != null && level != null && chunk != null
                && marker != null && slice != null && group != null
                && chunk.getLevel() == level
                && !expectedAddresses.isEmpty()
                && expectedAddresses.equals(recordedAddresses)
                && (!identityOnly || exactV9ForefieldAirNoWrite(
                slice, group, intent))
                && level.getServer() != null
                && level.getServer().isSameThread()
                && marker.rootSha256().equals(intent.markerRootSha256())
                && group.groupRootSha256().equals(intent.groupRootSha256())
                && group.localRootSha256().equals(intent.localRootSha256())
                && marker.chunkX() == intent.chunkX()
                && marker.chunkZ() == intent.chunkZ()
                && slice.tunnelConstructionGroups().contains(group)
                && TunnelPortalGroupIssuanceStore.reopenExact(level, chunk,
                marker, slice, group);
    }

    /**
     * Sorting here keeps the root independent of entry order, even when intent() passes an
     * unsorted list.
     */
    private static String root(
            String marker, String group, String local, int chunkX,
            int chunkZ, Phase phase, List<Entry> entries
    ) {
        List<Entry> sorted = new ArrayList<>(entries);
        sorted.sort(null);
        CanonicalSha256 hash = new CanonicalSha256(
                "dtc-road-network:tunnel-portal-stage-intent:v1")
                .put(marker).put(group).put(local).put(chunkX)
                .put(chunkZ).put(phase.name()).put(sorted.size());
        sorted.forEach(entry -> hash.put(entry.x()).put(entry.y())
                .put(entry.z()).put(entry.originalStateRootSha256())
                .put(entry.targetStateRootSha256()));
        return hash.finish();
    }

    private static Path target(Path directory, Intent intent) {
        return directory.resolve(address(intent) + ".stage-v1.bin");
    }

    private static String address(Intent intent) {
        return address(intent.markerRootSha256(), intent.groupRootSha256(),
                intent.localRootSha256(), intent.chunkX(), intent.chunkZ(),
                intent.phase());
    }

    /**
     * A hash of the intent's identity is used as the file name, so the inputs never form path
     * segments themselves.
     */
    private static String address(
            String marker, String group, String local, int chunkX,
            int chunkZ, Phase phase
    ) {
        return new CanonicalSha256("dtc-road-network:tunnel-stage-address:v1")
                .put(marker).put(group).put(local).put(chunkX).put(chunkZ)
                .put(phase.name()).finish();
    }

    /**
     * Symbolic links and size mismatches are rejected before the full content is compared.
     */
    private static boolean identical(Path file, byte[] expected)
            throws IOException {
        return !Files.isSymbolicLink(file)
                && Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                && Files.size(file) == expected.length
                && Arrays.equals(Files.readAllBytes(file), expected);
    }

    /**
     * No length is written, so decode's 64-byte readRoot only round-trips roots of exactly 64
     * ASCII characters.
     */
    private static void writeRoot(DataOutputStream out, String root)
            throws IOException {
        out.write(root.getBytes(StandardCharsets.US_ASCII));
    }

    private static String readRoot(DataInputStream in) throws IOException {
        byte[] root = in.readNBytes(64);
        // A short read at the end of the data is reported as truncation instead of producing a
        // shorter string.
        if (root.length != 64) throw new IOException("TRUNCATED_TUNNEL_STAGE_ROOT");
        return new String(root, StandardCharsets.US_ASCII);
    }
}
