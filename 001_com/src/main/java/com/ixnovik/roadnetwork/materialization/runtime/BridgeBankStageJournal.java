/*
 * Keeps write-once files on disk for one bridge-bank local chunk and checks them later against the
 * live world. An issue receipt, named by a hash of the marker, group and local roots, must exist
 * with identical bytes before any per-phase stage file can be written or reopened. Each stage file
 * stores an Intent, a sorted list of cells with hashes of their expected and replacement block
 * states. The level-facing entry points first check that the level, chunk, marker, work package
 * and group agree and that they run on the server thread, then delegate to the bound-directory
 * variants. A reopened Intent can be reconciled against current chunk states to tell how far its
 * phase has been applied.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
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
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.event.level.ChunkEvent;

/**
 * Write-once stage journal for one bridge-bank local chunk.
 *
 * <p>An issue receipt is written when the chunk is first generated; per-phase stage
 * intents are written next to it and can be reopened and reconciled against the
 * current chunk state.</p>
 */
final class BridgeBankStageJournal {
    /**
     * Outcome of comparing an Intent with observed states: UNTOUCHED when every changing cell is
     * still at its original hash, COMPLETE when every one is at its target, PARTIAL for a mix,
     * CONFLICT for anything else.
     */
    enum Reconciliation { UNTOUCHED, PARTIAL, COMPLETE, CONFLICT }

    /**
     * Observed cells are paired with intent entries by list index, so a list must follow the
     * intent's sorted entry order and repeat each entry's coordinates.
     */
    record ObservedCell(int x, int y, int z, String stateRootSha256) { }

    /**
     * One cell of a stage, holding hashes of the state it is expected to have before the write and
     * the state it should have after it.
     */
    record Entry(int x, int y, int z, String originalRootSha256, String targetRootSha256)
            implements Comparable<Entry> {
        Entry {
            // readRoot applies the same check when decoding, so a malformed hash fails at either
            // end.
            if (!CanonicalSha256.isSha256(originalRootSha256)
                    || !CanonicalSha256.isSha256(targetRootSha256)) {
                throw new IllegalArgumentException("INVALID_BRIDGE_BANK_STATE_ROOT");
            }
        }

        @Override public int compareTo(Entry other) {
            // Orders by y, then z, then x, so (5,10,3) sorts before (0,11,0). Intent, root and
            // matchesTargetPatches all depend on this order.
            int result = Integer.compare(y, other.y);
            if (result != 0) return result;
            result = Integer.compare(z, other.z);
            return result != 0 ? result : Integer.compare(x, other.x);
        }
    }

    record Intent(String markerRootSha256, String groupRootSha256, String localRootSha256,
                  int chunkX, int chunkZ, BridgeBankStagePlan.Phase phase,
                  List<Entry> entries, String rootSha256) {
        Intent {
            // The 1 to 16384 entry bound is the same one decodeStage enforces on the stored count.
            if (!CanonicalSha256.isSha256(markerRootSha256)
                    || !CanonicalSha256.isSha256(groupRootSha256)
                    || !CanonicalSha256.isSha256(localRootSha256) || phase == null || entries == null
                    || entries.isEmpty() || entries.size() > 16384) {
                throw new IllegalArgumentException("INVALID_BRIDGE_BANK_INTENT");
            }
            // Sorting a copy makes the stored order independent of the caller's order and leaves
            // the caller's list unchanged.
            var copy = new ArrayList<>(entries);
            copy.sort(null);
            Set<BlockPos> coordinates = new HashSet<>();
            for (var entry : copy) {
                // floorDiv maps negative coordinates to the correct chunk: x = -1 gives chunk -1,
                // where plain division would give 0. A coordinate that is already in the set makes
                // add return false and is rejected as a duplicate.
                if (entry == null || Math.floorDiv(entry.x(), 16) != chunkX
                        || Math.floorDiv(entry.z(), 16) != chunkZ
                        || !coordinates.add(new BlockPos(entry.x(), entry.y(), entry.z()))) {
                    throw new IllegalArgumentException("INVALID_BRIDGE_BANK_INTENT_CELL");
                }
            }
            // The record keeps the sorted, unmodifiable copy, not the list it was given.
            entries = List.copyOf(copy);
            // Recomputing the root from the validated fields means a decoded stage whose stored
            // root disagrees with its contents cannot be built.
            if (!root(markerRootSha256, groupRootSha256, localRootSha256, chunkX, chunkZ,
                    phase, entries).equals(rootSha256)) {
                throw new IllegalArgumentException("BRIDGE_BANK_INTENT_ROOT_MISMATCH");
            }
        }
    }

    /**
     * Eight-byte ASCII prefixes written at the start of issue and stage files. decodeStage checks
     * the stage prefix.
     */
    private static final byte[] ISSUE_MAGIC = "DTCBBI1!".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] STAGE_MAGIC = "DTCBBS1!".getBytes(StandardCharsets.US_ASCII);
    /**
     * Relative path under the world data path. directory() checks or creates it one segment at a
     * time.
     */
    private static final String DIRECTORY = "b7_roads/bridge_bank_stage/v1";
    /**
     * 1 MiB cap, enforced when encoding and again before reading or decoding a stage file.
     */
    private static final int MAX_STAGE_BYTES = 1_048_576;

    private BridgeBankStageJournal() { }

    /**
     * Acts only for the load event of this exact level and chunk, and only when the event reports
     * a newly generated chunk. The directory is created if missing. Returns true when the receipt
     * is written or an identical one already exists.
     */
    static boolean issueAtFirstGeneration(ChunkEvent.Load event, ServerLevel level,
                                          LevelChunk chunk, DeferredCurrentChunkMarkerCodec.Marker marker,
                                          PreparedChunkWorkPackage pcwp, BridgeBankStagePlan.Group group) {
        if (event == null || event.getLevel() != level || event.getChunk() != chunk
                || !event.isNewChunk() || !matches(level, chunk, marker, pcwp, group)) return false;
        try {
            return issueInBoundDirectory(directory(level, true), marker, group);
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Does not create the directory, so a world without one gets NoSuchFileException from
     * directory(), and the result is false.
     */
    static boolean reopenIssue(ServerLevel level, LevelChunk chunk,
                               DeferredCurrentChunkMarkerCodec.Marker marker,
                               PreparedChunkWorkPackage pcwp, BridgeBankStagePlan.Group group) {
        if (!matches(level, chunk, marker, pcwp, group)) return false;
        try {
            return reopenIssueInBoundDirectory(directory(level, false), marker, group);
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Builds entries from the patches' expected and replacement states. Unlike the file methods,
     * bad input throws IllegalArgumentException here. root() sorts internally, so the value
     * computed here matches the check in the constructor.
     */
    static Intent intent(DeferredCurrentChunkMarkerCodec.Marker marker,
                         BridgeBankStagePlan.Group group, BridgeBankStagePlan.Phase phase,
                         List<CurrentChunkWriteTransaction.Patch<BlockState>> patches) {
        if (marker == null || group == null || phase == null || patches == null || patches.isEmpty()) {
            throw new IllegalArgumentException("EMPTY_BRIDGE_BANK_STAGE");
        }
        var entries = new ArrayList<Entry>(patches.size());
        for (var patch : patches) {
            entries.add(new Entry(patch.x(), patch.y(), patch.z(),
                    stateRoot(patch.expected()), stateRoot(patch.replacement())));
        }
        String root = root(marker.rootSha256(), group.groupRootSha256(), group.localRootSha256(),
                marker.chunkX(), marker.chunkZ(), phase, entries);
        return new Intent(marker.rootSha256(), group.groupRootSha256(), group.localRootSha256(),
                marker.chunkX(), marker.chunkZ(), phase, entries, root);
    }

    /**
     * Checks the game context and that the intent belongs to this marker and group, then writes
     * the stage file into a directory created if needed.
     */
    static boolean prepare(ServerLevel level, LevelChunk chunk,
                           DeferredCurrentChunkMarkerCodec.Marker marker,
                           PreparedChunkWorkPackage pcwp, BridgeBankStagePlan.Group group,
                           Intent intent) {
        if (!matches(level, chunk, marker, pcwp, group) || !intentMatches(marker, group, intent)) return false;
        try {
            return prepareInBoundDirectory(directory(level, true), marker, group, intent);
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Returns an intent only for the requested phase. Any lookup, read or validation failure gives
     * an empty Optional.
     */
    static Optional<Intent> reopen(ServerLevel level, LevelChunk chunk,
                                   DeferredCurrentChunkMarkerCodec.Marker marker,
                                   PreparedChunkWorkPackage pcwp, BridgeBankStagePlan.Group group,
                                   BridgeBankStagePlan.Phase phase) {
        if (!matches(level, chunk, marker, pcwp, group)) return Optional.empty();
        try {
            return reopenInBoundDirectory(directory(level, false), marker, group, phase);
        } catch (IOException | RuntimeException ignored) {
            return Optional.empty();
        }
    }

    /**
     * The receipt file is named by issueAddress with a .issue suffix, so there is one receipt per
     * marker, group and local root triple.
     */
    static boolean issueInBoundDirectory(Path boundDirectory,
                                         DeferredCurrentChunkMarkerCodec.Marker marker,
                                         BridgeBankStagePlan.Group group) {
        try {
            return writeOnce(verifiedBoundDirectory(boundDirectory),
                    issueAddress(marker, group) + ".issue", encodeIssue(marker, group));
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Succeeds only if the stored receipt matches a fresh encoding byte for byte. Any change to
     * the group's dimension, route revision, local chunk or member chunks makes it fail.
     */
    static boolean reopenIssueInBoundDirectory(Path boundDirectory,
                                               DeferredCurrentChunkMarkerCodec.Marker marker,
                                               BridgeBankStagePlan.Group group) {
        try {
            return identical(verifiedBoundDirectory(boundDirectory)
                    .resolve(issueAddress(marker, group) + ".issue"), encodeIssue(marker, group));
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * A stage needs the issue receipt first. There is one stage file per phase, so a later prepare
     * with a different intent for the same phase finds a non-identical file and returns false.
     */
    static boolean prepareInBoundDirectory(Path boundDirectory,
                                           DeferredCurrentChunkMarkerCodec.Marker marker,
                                           BridgeBankStagePlan.Group group, Intent intent) {
        if (!reopenIssueInBoundDirectory(boundDirectory, marker, group)
                || !intentMatches(marker, group, intent)) return false;
        try {
            return writeOnce(verifiedBoundDirectory(boundDirectory),
                    stageAddress(marker, group, intent.phase()) + ".stage", encodeStage(intent));
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Decodes the stage file, then requires the same marker, group and phase. It also requires
     * that re-encoding the intent reproduces the exact bytes, so only the canonical encoding is
     * accepted.
     */
    static Optional<Intent> reopenInBoundDirectory(Path boundDirectory,
                                                   DeferredCurrentChunkMarkerCodec.Marker marker,
                                                   BridgeBankStagePlan.Group group,
                                                   BridgeBankStagePlan.Phase phase) {
        if (!reopenIssueInBoundDirectory(boundDirectory, marker, group)) return Optional.empty();
        try {
            Path file = verifiedBoundDirectory(boundDirectory)
                    .resolve(stageAddress(marker, group, phase) + ".stage");
            // Links, non-regular files and oversized files are rejected before anything is read
            // into memory.
            if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(file)
                    || Files.size(file) > MAX_STAGE_BYTES) return Optional.empty();
            byte[] bytes = Files.readAllBytes(file);
            var intent = decodeStage(bytes);
            return intentMatches(marker, group, intent) && intent.phase() == phase
                    && Arrays.equals(bytes, encodeStage(intent)) ? Optional.of(intent) : Optional.empty();
        } catch (IOException | RuntimeException ignored) {
            return Optional.empty();
        }
    }

    /**
     * The Intent constructor already places every entry's x and z in the intent's chunk, so only
     * the chunk position and heights are checked here. A y must satisfy min ≤ y < max - 1. With
     * min -64 and max 320, that allows y from -64 to 318.
     */
    static Reconciliation reconcileCurrentChunk(LevelChunk chunk, Intent intent) {
        if (chunk == null || intent == null || chunk.getPos().x != intent.chunkX()
                || chunk.getPos().z != intent.chunkZ()) return Reconciliation.CONFLICT;
        var observed = new ArrayList<ObservedCell>(intent.entries().size());
        try {
            for (var entry : intent.entries()) {
                if (entry.y() < chunk.getMinBuildHeight() || entry.y() >= chunk.getMaxBuildHeight() - 1) {
                    return Reconciliation.CONFLICT;
                }
                var pos = new BlockPos(entry.x(), entry.y(), entry.z());
                observed.add(new ObservedCell(entry.x(), entry.y(), entry.z(),
                        stateRoot(chunk.getBlockState(pos))));
            }
        } catch (RuntimeException ignored) {
            return Reconciliation.CONFLICT;
        }
        return reconcile(intent, observed);
    }

    /**
     * Entries whose original and target hashes are equal, and whose observed state matches them,
     * count toward neither side. Example: three entries, two observed at target and one at
     * original, gives PARTIAL.
     */
    static Reconciliation reconcile(Intent intent, List<ObservedCell> observed) {
        if (intent == null || observed == null || observed.size() != intent.entries().size()) {
            return Reconciliation.CONFLICT;
        }
        int original = 0;
        int target = 0;
        for (int index = 0; index < intent.entries().size(); index++) {
            var entry = intent.entries().get(index);
            var cell = observed.get(index);
            if (cell == null || cell.x() != entry.x() || cell.y() != entry.y() || cell.z() != entry.z()) {
                return Reconciliation.CONFLICT;
            }
            String actual = cell.stateRootSha256();
            if (actual.equals(entry.originalRootSha256()) && actual.equals(entry.targetRootSha256())) continue;
            if (actual.equals(entry.originalRootSha256())) original++;
            else if (actual.equals(entry.targetRootSha256())) target++;
            else return Reconciliation.CONFLICT;
        }
        // If every entry is such a no-op, nothing shows progress either way, and the result is
        // CONFLICT rather than UNTOUCHED.
        if (original + target == 0) return Reconciliation.CONFLICT;
        if (target == 0) return Reconciliation.UNTOUCHED;
        return original == 0 ? Reconciliation.COMPLETE : Reconciliation.PARTIAL;
    }

    /**
     * Sorts the patches into Entry order (y, z, x) and compares them one to one. Each replacement
     * must hash to the entry's target. A patch's expected state may hash to either the entry's
     * original or its target, so patches rebuilt after the phase was applied still match.
     */
    static boolean matchesTargetPatches(Intent intent,
                                        List<CurrentChunkWriteTransaction.Patch<BlockState>> patches) {
        if (intent == null || patches == null || intent.entries().size() != patches.size()) return false;
        var actual = new ArrayList<>(patches);
        actual.sort(Comparator.<CurrentChunkWriteTransaction.Patch<BlockState>>comparingInt(
                        CurrentChunkWriteTransaction.Patch::y)
                .thenComparingInt(CurrentChunkWriteTransaction.Patch::z)
                .thenComparingInt(CurrentChunkWriteTransaction.Patch::x));
        int index = 0;
        for (var entry : intent.entries()) {
            var patch = actual.get(index++);
            String original = stateRoot(patch.expected());
            String target = stateRoot(patch.replacement());
            if (entry.x() != patch.x() || entry.y() != patch.y() || entry.z() != patch.z()
                    || !entry.targetRootSha256().equals(target)
                    || !(entry.originalRootSha256().equals(original)
                    || entry.targetRootSha256().equals(original))) return false;
        }
        return true;
    }

    /**
     * Delegates to TunnelPortalStageJournal.stateRoot, so both journals hash block states the same
     * way.
     */
    static String stateRoot(BlockState state) {
        return TunnelPortalStageJournal.stateRoot(state);
    }

    /**
     * Requires the server thread. It also requires that the world identity, plan root, dimension,
     * slice root and local chunk agree across the marker, group, work package, level and chunk.
     */
    private static boolean matches(ServerLevel level, LevelChunk chunk,
                                   DeferredCurrentChunkMarkerCodec.Marker marker,
                                   PreparedChunkWorkPackage pcwp, BridgeBankStagePlan.Group group) {
        return level != null && chunk != null && marker != null && pcwp != null && group != null
                && chunk.getLevel() == level && level.getServer() != null
                && level.getServer().isSameThread()
                && group.worldIdentityRootSha256().equals(marker.worldIdentityRootSha256())
                && group.planRootSha256().equals(marker.roadPlanRootSha256())
                && group.dimension().equals(marker.dimension())
                && group.dimension().equals(level.dimension().location().toString())
                && pcwp.slice().rootSha256().equals(marker.chunkSliceRootSha256())
                && pcwp.slice().planRootSha256().equals(group.planRootSha256())
                && pcwp.slice().chunk().equals(group.localChunk())
                && marker.chunkX() == group.localChunk().x()
                && marker.chunkZ() == group.localChunk().z()
                && chunk.getPos().x == group.localChunk().x()
                && chunk.getPos().z == group.localChunk().z();
    }

    /**
     * Does not compare phases. reopenInBoundDirectory checks the phase separately, and prepare
     * takes the file name from intent.phase().
     */
    private static boolean intentMatches(DeferredCurrentChunkMarkerCodec.Marker marker,
                                         BridgeBankStagePlan.Group group, Intent intent) {
        return marker != null && group != null && intent != null
                && intent.markerRootSha256().equals(marker.rootSha256())
                && intent.groupRootSha256().equals(group.groupRootSha256())
                && intent.localRootSha256().equals(group.localRootSha256())
                && intent.chunkX() == marker.chunkX() && intent.chunkZ() == marker.chunkZ();
    }

    /**
     * Hash of the marker, group and local roots under a fixed domain string. It is used as a file
     * name stem.
     */
    private static String issueAddress(DeferredCurrentChunkMarkerCodec.Marker marker,
                                       BridgeBankStagePlan.Group group) {
        return new CanonicalSha256("dtc-road-network:bridge-bank-issue-address:v1")
                .put(marker.rootSha256())
                .put(group.groupRootSha256()).put(group.localRootSha256()).finish();
    }

    /**
     * Includes the phase's enum name, so renaming a Phase constant changes which stage file is
     * addressed.
     */
    private static String stageAddress(DeferredCurrentChunkMarkerCodec.Marker marker,
                                       BridgeBankStagePlan.Group group,
                                       BridgeBankStagePlan.Phase phase) {
        return new CanonicalSha256("dtc-road-network:bridge-bank-stage-address:v1")
                .put(issueAddress(marker, group)).put(phase.name()).finish();
    }

    /**
     * Sorts again so the hash does not depend on the argument's order. The entry count is hashed
     * before the entries.
     */
    private static String root(String marker, String group, String local, int chunkX,
                               int chunkZ, BridgeBankStagePlan.Phase phase, List<Entry> entries) {
        var sorted = new ArrayList<>(entries);
        sorted.sort(null);
        var sha = new CanonicalSha256("dtc-road-network:bridge-bank-stage-intent:v1")
                .put(marker).put(group).put(local).put(chunkX).put(chunkZ).put(phase.name())
                .put(sorted.size());
        sorted.forEach(entry -> sha.put(entry.x()).put(entry.y()).put(entry.z())
                .put(entry.originalRootSha256()).put(entry.targetRootSha256()));
        return sha.finish();
    }

    /**
     * Layout: magic, three 64-byte roots, the dimension as modified UTF-8, the route revision, the
     * local chunk, the member count as one byte, member chunk pairs, and a closing hash. Both this
     * hash and issueAddress cover the same three roots, but here the local root comes before the
     * group root.
     */
    private static byte[] encodeIssue(DeferredCurrentChunkMarkerCodec.Marker marker,
                                      BridgeBankStagePlan.Group group) throws IOException {
        var bytes = new ByteArrayOutputStream(512);
        try (var out = new DataOutputStream(bytes)) {
            out.write(ISSUE_MAGIC);
            writeRoot(out, marker.rootSha256()); writeRoot(out, group.groupRootSha256());
            writeRoot(out, group.localRootSha256()); out.writeUTF(group.dimension());
            out.writeLong(group.routeRevision()); out.writeInt(group.localChunk().x());
            out.writeInt(group.localChunk().z()); out.writeByte(group.memberChunks().size());
            for (ChunkKey key : group.memberChunks()) {
                out.writeInt(key.x()); out.writeInt(key.z());
            }
            writeRoot(out, new CanonicalSha256("dtc-road-network:bridge-bank-first-issuance:v1")
                    .put(marker.rootSha256()).put(group.localRootSha256())
                    .put(group.groupRootSha256()).finish());
        }
        // Receipts above 1024 bytes are refused rather than written.
        if (bytes.size() > 1024) throw new IOException("BRIDGE_BANK_ISSUE_SIZE");
        return bytes.toByteArray();
    }

    /**
     * Layout: 8-byte magic, three 64-byte roots, chunkX, chunkZ, a one-byte phase ordinal, an int
     * count, 140 bytes per entry (three ints and two roots), then a 64-byte root. The phase is
     * stored by ordinal, so reordering Phase constants changes how existing files decode.
     */
    private static byte[] encodeStage(Intent intent) throws IOException {
        var bytes = new ByteArrayOutputStream();
        try (var out = new DataOutputStream(bytes)) {
            out.write(STAGE_MAGIC);
            writeRoot(out, intent.markerRootSha256()); writeRoot(out, intent.groupRootSha256());
            writeRoot(out, intent.localRootSha256()); out.writeInt(intent.chunkX());
            out.writeInt(intent.chunkZ()); out.writeByte(intent.phase().ordinal());
            out.writeInt(intent.entries().size());
            for (var entry : intent.entries()) {
                out.writeInt(entry.x()); out.writeInt(entry.y()); out.writeInt(entry.z());
                writeRoot(out, entry.originalRootSha256()); writeRoot(out, entry.targetRootSha256());
            }
            writeRoot(out, intent.rootSha256());
        }
        if (bytes.size() > MAX_STAGE_BYTES) throw new IOException("BRIDGE_BANK_STAGE_SIZE");
        return bytes.toByteArray();
    }

    /**
     * 277 bytes is the fixed part alone: 8 + 192 + 4 + 4 + 1 + 4 + 64, the layout with zero
     * entries.
     */
    private static Intent decodeStage(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length < 277 || bytes.length > MAX_STAGE_BYTES) {
            throw new IOException("STAGE_SIZE");
        }
        try (var in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (!Arrays.equals(in.readNBytes(STAGE_MAGIC.length), STAGE_MAGIC)) {
                throw new IOException("STAGE_MAGIC");
            }
            String marker = readRoot(in), group = readRoot(in), local = readRoot(in);
            int chunkX = in.readInt(), chunkZ = in.readInt();
            int phaseOrdinal = in.readUnsignedByte();
            if (phaseOrdinal >= BridgeBankStagePlan.Phase.values().length) {
                throw new IOException("STAGE_PHASE");
            }
            int count = in.readInt();
            // After the count, the remaining bytes must hold count × 140 entry bytes. For example,
            // count 2 needs at least 280. Computing in long keeps the product exact.
            if (count < 1 || count > 16384
                    || count * 140L > in.available()) {
                throw new IOException("STAGE_CELL_COUNT");
            }
            var entries = new ArrayList<Entry>(count);
            for (int index = 0; index < count; index++) {
                entries.add(new Entry(in.readInt(), in.readInt(), in.readInt(),
                        readRoot(in), readRoot(in)));
            }
            String root = readRoot(in);
            // Extra bytes after the final root make the file invalid.
            if (in.available() != 0) throw new IOException("STAGE_TRAILING_BYTES");
            // The constructor checks again that cells lie in the chunk, that coordinates are
            // unique and that the root matches.
            return new Intent(marker, group, local, chunkX, chunkZ,
                    BridgeBankStagePlan.Phase.values()[phaseOrdinal], entries, root);
        }
    }

    /**
     * Compares sizes before reading, so a file of the wrong length is never loaded into memory.
     */
    private static boolean identical(Path file, byte[] bytes) throws IOException {
        return !Files.isSymbolicLink(file)
                && Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                && Files.size(file) == bytes.length
                && Arrays.equals(Files.readAllBytes(file), bytes);
    }

    /**
     * If the target already exists, success requires identical bytes and a successful
     * syncReceiptForRestart. Otherwise the bytes go to a temporary file that is flushed and
     * verified, then published with a hard link, which never replaces an existing target.
     */
    private static boolean writeOnce(Path directory, String file, byte[] bytes) throws IOException {
        Path target = directory.resolve(file);
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            return identical(target, bytes)
                    && TunnelPortalGroupIssuanceStore.syncReceiptForRestart(target, directory);
        }
        // A leading dot and a random UUID keep temporary names apart between writers. CREATE_NEW
        // fails instead of reusing an existing name.
        Path temp = directory.resolve("." + file + "." + UUID.randomUUID() + ".tmp");
        try {
            try (var channel = FileChannel.open(temp, StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
                var buffer = ByteBuffer.wrap(bytes);
                while (buffer.hasRemaining()) channel.write(buffer);
                // Content and metadata are forced to disk before the file becomes visible under
                // the target name.
                channel.force(true);
            }
            if (!identical(temp, bytes)) return false;
            try {
                // If another writer publishes first, the existing file is accepted only when its
                // bytes are identical.
                Files.createLink(target, temp);
            } catch (FileAlreadyExistsException exists) {
                return identical(target, bytes)
                        && TunnelPortalGroupIssuanceStore.syncReceiptForRestart(target, directory);
            }
            return identical(target, bytes)
                    && TunnelPortalGroupIssuanceStore.syncReceiptForRestart(target, directory);
        } finally {
            // Deleting the temporary name leaves the target intact, since the target is a separate
            // link to the same data.
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Starts from the absolute, normalized Port211.dataPath of the server. It rejects a filesystem
     * root, a link or a non-directory.
     */
    private static Path directory(ServerLevel level, boolean create) throws IOException {
        Path data = Port211.dataPath(Objects.requireNonNull(level.getServer(), "world data root"))
                .toAbsolutePath().normalize();
        if (data.getRoot() == null || data.equals(data.getRoot()) || Files.isSymbolicLink(data)
                || !Files.isDirectory(data, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("UNSAFE_BRIDGE_BANK_WORLD_ROOT");
        }
        Path current = data;
        // Each existing segment must be a real directory, not a link. When create is false, a
        // missing segment raises NoSuchFileException. When it is true, the segment is created and
        // its parent synced.
        for (String part : DIRECTORY.split("/")) {
            current = current.resolve(part);
            if (Files.exists(current, LinkOption.NOFOLLOW_LINKS)) {
                if (Files.isSymbolicLink(current) || !Files.isDirectory(current, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("UNSAFE_BRIDGE_BANK_DIRECTORY");
                }
            } else if (create) {
                Files.createDirectory(current);
                TunnelPortalGroupIssuanceStore.syncDirectory(current.getParent());
            } else {
                throw new NoSuchFileException(current.toString());
            }
        }
        // Final check that the result still lies under the data path.
        if (!current.normalize().startsWith(data)) throw new IOException("BRIDGE_BANK_DIRECTORY_ESCAPE");
        return current;
    }

    /**
     * Checks only the given directory itself: absolute, not a filesystem root, not a link, and an
     * existing directory. It creates nothing.
     */
    private static Path verifiedBoundDirectory(Path boundDirectory) throws IOException {
        Path absolute = Objects.requireNonNull(boundDirectory, "bound directory")
                .toAbsolutePath().normalize();
        if (absolute.getRoot() == null || absolute.equals(absolute.getRoot())
                || Files.isSymbolicLink(absolute)
                || !Files.isDirectory(absolute, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("UNSAFE_BRIDGE_BANK_BOUND_DIRECTORY");
        }
        return absolute;
    }

    /**
     * Writes the root's characters with no length prefix. readRoot reads back exactly 64 bytes.
     */
    private static void writeRoot(DataOutputStream out, String root) throws IOException {
        out.write(root.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * A short read or a string that fails the hash check ends decoding with an IOException.
     */
    private static String readRoot(DataInputStream in) throws IOException {
        byte[] bytes = in.readNBytes(64);
        if (bytes.length != 64) throw new IOException("SHORT_ROOT");
        String root = new String(bytes, StandardCharsets.US_ASCII);
        if (!CanonicalSha256.isSha256(root)) throw new IOException("INVALID_ROOT");
        return root;
    }
}
