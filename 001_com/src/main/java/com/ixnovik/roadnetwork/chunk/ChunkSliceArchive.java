/*
 * Packs a set of chunk slices into one binary archive and reads them back. encode sorts the slices
 * by ChunkKey and writes a fixed header (magic, version, 64-byte plan root, chunk count), then one
 * fixed-size index entry per chunk, then the slice bytes back to back in index order. open and
 * openVerifiedArtifact both run parseIndex, which enforces sorted keys and contiguous slices with
 * no trailing bytes, and builds a DirectChunkIndex hash table for lookups. Reader opens a new file
 * handle for each read, while VerifiedScanner first hashes the whole file against an expected
 * digest and then keeps one handle until close. Both compare file attributes before and after
 * reading to detect a replaced or rewritten file.
 */
package com.ixnovik.roadnetwork.chunk;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeMap;

/**
 * Static codec with no instances; all per-archive state lives in the returned Reader or
 * VerifiedScanner.
 */
public final class ChunkSliceArchive {
    /**
     * parseIndex compares the first eight bytes of a file with this array byte for byte.
     */
    private static final byte[] MAGIC = "DTCROAD1".getBytes(StandardCharsets.US_ASCII);
    private static final int VERSION = 1;
    /**
     * 8 + 4 + 64 + 4 = 80 bytes: magic, version, plan-root text and chunk count.
     */
    private static final int HEADER_BYTES = MAGIC.length + Integer.BYTES + 64 + Integer.BYTES;
    /**
     * 4 + 4 + 8 + 4 + 64 = 84 bytes: x, z, absolute offset, length and the 64-character digest
     * text, so the index for n chunks ends at 80 + 84n.
     */
    private static final int INDEX_ENTRY_BYTES = Integer.BYTES * 2 + Long.BYTES + Integer.BYTES + 64;

    /**
     * Readers always apply these ceilings; encode callers may pass lower limits but never higher
     * ones.
     */
    public static final int MAX_CHUNKS = 262_144;
    public static final int MAX_SLICE_BYTES = 2 * 1024 * 1024;
    public static final long MAX_ARCHIVE_BYTES = 128L * 1024L * 1024L;

    private ChunkSliceArchive() {
    }

    /**
     * Uses the default ceilings for both the chunk count and the total archive size.
     */
    public static byte[] encode(String planRoot, Map<ChunkKey, byte[]> unorderedSlices) {
        return encode(planRoot, unorderedSlices, MAX_CHUNKS, MAX_ARCHIVE_BYTES);
    }

    /**
     * Builds the exact archive image in memory, treating the caller's map as possibly changing:
     * each map call is wrapped, and counts are compared before and after iteration.
     */
    public static byte[] encode(String planRoot, Map<ChunkKey, byte[]> unorderedSlices,
            int maxChunks, long maxArchiveBytes) {
        requireRoot(planRoot);
        Objects.requireNonNull(unorderedSlices, "unorderedSlices");
        requireEncodeLimits(maxChunks, maxArchiveBytes);
        final int expectedCount;
        try {
            // The size is read once and becomes the reference every later count must match.
            expectedCount = unorderedSlices.size();
        } catch (RuntimeException exception) {
            throw unstableSliceMap(exception);
        }
        // An empty map is rejected, so every archive holds at least one chunk.
        if (expectedCount < 1 || expectedCount > maxChunks) {
            throw new IllegalArgumentException("CHUNK_COUNT_LIMIT");
        }
        // Header plus index size alone, found by passing a payload of 0; it also rejects counts
        // whose index alone breaks the limit. Example: 2 chunks give 80 + 2 × 84 = 248.
        long expectedIndexBytes = encodedSize(expectedCount, 0L,
                maxChunks, maxArchiveBytes);
        long payloadBytes = 0L;
        TreeMap<ChunkKey, byte[]> slices = new TreeMap<>();
        final Iterator<Map.Entry<ChunkKey, byte[]>> sourceSlices;
        try {
            sourceSlices = unorderedSlices.entrySet().iterator();
        } catch (RuntimeException exception) {
            throw unstableSliceMap(exception);
        }
        int seen = 0;
        // The running size is checked on each entry, so an oversized input fails before the rest
        // of it is gathered.
        while (stableHasNext(sourceSlices)) {
            // Receiving more entries than size() reported means the map changed while being read.
            if (seen >= expectedCount) {
                throw new IllegalArgumentException("UNSTABLE_SLICE_MAP");
            }
            Map.Entry<ChunkKey, byte[]> entry = stableNext(sourceSlices);
            if (entry == null) {
                throw new IllegalArgumentException("UNSTABLE_SLICE_MAP");
            }
            final ChunkKey key;
            final byte[] bytes;
            try {
                key = entry.getKey();
                bytes = entry.getValue();
            } catch (RuntimeException exception) {
                throw unstableSliceMap(exception);
            }
            seen++;
            // A null key, a null value, an empty slice and a slice over 2 MiB all fail with the
            // same code.
            if (key == null || bytes == null
                    || bytes.length == 0 || bytes.length > MAX_SLICE_BYTES) {
                throw new IllegalArgumentException("SLICE_SIZE_LIMIT");
            }
            long nextPayloadBytes;
            long nextArchiveBytes;
            try {
                // Example: with 2 chunks and slices of 10 and 20 bytes, the totals go 248 + 10 =
                // 258, then 248 + 30 = 278.
                nextPayloadBytes = Math.addExact(payloadBytes, bytes.length);
                nextArchiveBytes = Math.addExact(expectedIndexBytes, nextPayloadBytes);
            } catch (ArithmeticException exception) {
                throw new IllegalArgumentException("ARCHIVE_SIZE_LIMIT", exception);
            }
            if (nextArchiveBytes > maxArchiveBytes
                    || nextArchiveBytes > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("ARCHIVE_SIZE_LIMIT");
            }
            payloadBytes = nextPayloadBytes;
            // TreeMap matches keys by compareTo, so two keys the source map kept apart but that
            // compare equal are reported as duplicates.
            if (slices.put(key, bytes) != null) {
                throw new IllegalArgumentException("DUPLICATE_CHUNK");
            }
        }
        final int afterScanCount;
        try {
            afterScanCount = unorderedSlices.size();
        } catch (RuntimeException exception) {
            throw unstableSliceMap(exception);
        }
        // The size before, the size after, the entries seen and the distinct sorted keys must all
        // agree, or the map is treated as unstable.
        if (afterScanCount != expectedCount
                || seen != expectedCount || slices.size() != expectedCount) {
            throw new IllegalArgumentException("UNSTABLE_SLICE_MAP");
        }
        // Slices are copied only after validation, and both the digest and the written bytes come
        // from these copies, so they match even if the caller later changes its arrays.
        for (Map.Entry<ChunkKey, byte[]> entry : slices.entrySet()) {
            entry.setValue(entry.getValue().clone());
        }
        long archiveBytes = Math.addExact(expectedIndexBytes, payloadBytes);
        // The buffer is allocated at the exact final size, which the earlier checks bounded to the
        // int range.
        ByteBuffer buffer = ByteBuffer.allocate(Math.toIntExact(archiveBytes));
        // The layout reserves 64 bytes for the root text, matching the 64 bytes parseIndex reads
        // back and compares.
        buffer.put(MAGIC).putInt(VERSION)
                .put(planRoot.getBytes(StandardCharsets.US_ASCII))
                .putInt(slices.size());
        // Offsets are absolute from the start of the file; the first slice begins right after the
        // index.
        long offset = expectedIndexBytes;
        for (Map.Entry<ChunkKey, byte[]> entry : slices.entrySet()) {
            byte[] bytes = entry.getValue();
            // Fields are written in the same order and widths that parseIndex reads: x, z, offset,
            // length, digest text.
            buffer.putInt(entry.getKey().x()).putInt(entry.getKey().z())
                    .putLong(offset).putInt(bytes.length)
                    .put(CanonicalSha256.bytes(bytes).getBytes(StandardCharsets.US_ASCII));
            offset = Math.addExact(offset, bytes.length);
        }
        // Payloads follow in the same sorted order as the index entries, so each recorded offset
        // points at its slice.
        for (byte[] bytes : slices.values())
            buffer.put(bytes);
        // The buffer must be exactly full and the last offset must equal the total; otherwise the
        // layout arithmetic disagrees with what was written.
        if (buffer.hasRemaining() || offset != archiveBytes) {
            throw new AssertionError("CHUNK_ARCHIVE_SIZE_MISMATCH");
        }
        return buffer.array();
    }

    /**
     * Returns 80 + 84 × chunkCount + payloadBytes after range checks. Example: 3 chunks with 100
     * payload bytes give 80 + 252 + 100 = 432.
     */
    public static long encodedSize(int chunkCount, long payloadBytes,
            int maxChunks, long maxArchiveBytes) {
        requireEncodeLimits(maxChunks, maxArchiveBytes);
        if (chunkCount < 1 || chunkCount > maxChunks) {
            throw new IllegalArgumentException("CHUNK_COUNT_LIMIT");
        }
        if (payloadBytes < 0L) {
            throw new IllegalArgumentException("ARCHIVE_SIZE_LIMIT");
        }
        long bytes;
        try {
            bytes = Math.addExact(HEADER_BYTES, Math.multiplyExact(
                    (long) chunkCount, INDEX_ENTRY_BYTES));
            bytes = Math.addExact(bytes, payloadBytes);
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException("ARCHIVE_SIZE_LIMIT", exception);
        }
        // The int bound matters because ByteBuffer.allocate takes an int size.
        if (bytes > maxArchiveBytes || bytes > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("ARCHIVE_SIZE_LIMIT");
        }
        return bytes;
    }

    /**
     * Custom limits must stay within 1..MAX_CHUNKS and 1..MAX_ARCHIVE_BYTES.
     */
    private static void requireEncodeLimits(int maxChunks, long maxArchiveBytes) {
        if (maxChunks < 1 || maxChunks > MAX_CHUNKS
                || maxArchiveBytes < 1L || maxArchiveBytes > MAX_ARCHIVE_BYTES) {
            throw new IllegalArgumentException("INVALID_ARCHIVE_ENCODING_LIMITS");
        }
    }

    /**
     * File attributes are taken before opening and again after parsing, so a file swapped or
     * resized during parsing is rejected; the returned Reader keeps no open handle.
     */
    public static Reader open(Path archive, String planRoot) throws IOException {
        requireRoot(planRoot);
        // The absolute, normalized path is stored in the Reader and reused for every later read
        // and attribute check.
        Path path = Objects.requireNonNull(archive, "archive").toAbsolutePath().normalize();
        ArchiveIdentity identity = archiveIdentity(path);
        long archiveBytes = identity.size();
        requireArchiveSize(archiveBytes);
        try (var input = new RandomAccessFile(path.toFile(), "r")) {
            ParsedArchive parsed = parseIndex(input, planRoot, archiveBytes, null);
            if (input.length() != archiveBytes
                    || !identity.sameFile(archiveIdentity(path))) {
                throw new IOException("ARCHIVE_FILE_CHANGED");
            }
            return new Reader(path, planRoot, parsed.index(), parsed.firstOffset(),
                    archiveBytes, identity);
        } catch (EOFException exception) {
            throw new IOException("TRUNCATED_ARCHIVE", exception);
        } catch (ArithmeticException exception) {
            throw new IOException("ARCHIVE_OFFSET_OVERFLOW", exception);
        }
    }

    /**
     * Checks the expected length against file attributes before reading, then hashes the header
     * and index while parsing them and the payload afterwards, so the full file is read once and
     * its digest compared with artifactSha256.
     */
    public static VerifiedScanner openVerifiedArtifact(Path archive, String planRoot,
            String artifactSha256, long artifactLength) throws IOException {
        requireRoot(planRoot);
        requireRoot(artifactSha256);
        // 164 bytes is the smallest possible archive: the 80-byte header plus one 84-byte entry.
        if (artifactLength < HEADER_BYTES + INDEX_ENTRY_BYTES
                || artifactLength > MAX_ARCHIVE_BYTES) {
            throw new IllegalArgumentException("INVALID_EXPECTED_ARCHIVE_LENGTH");
        }
        Path path = Objects.requireNonNull(archive, "archive").toAbsolutePath().normalize();
        ArchiveIdentity identity = archiveIdentity(path);
        long archiveBytes = identity.size();
        requireArchiveSize(archiveBytes);
        if (archiveBytes != artifactLength) {
            throw new IOException("ARCHIVE_LENGTH_MISMATCH");
        }
        // On success the open handle passes to the scanner and must stay open; on every failure
        // path the finally block closes it.
        boolean transferred = false;
        RandomAccessFile input = null;
        try {
            input = new RandomAccessFile(path.toFile(), "r");
            MessageDigest digest = sha256Digest();
            // The digest is fed the header and index bytes as they are parsed, so hashPayload can
            // continue from the first slice and the result covers the whole file.
            ParsedArchive parsed = parseIndex(input, planRoot, archiveBytes, digest);
            hashPayload(input, parsed.firstOffset(), archiveBytes, digest);
            if (input.length() != archiveBytes
                    || !identity.sameFile(archiveIdentity(path))) {
                throw new IOException("ARCHIVE_FILE_CHANGED");
            }
            // HexFormat.of() writes lowercase hex, and the comparison with the expected digest is
            // exact string equality.
            String actualSha256 = HexFormat.of().formatHex(digest.digest());
            if (!actualSha256.equals(artifactSha256)) {
                throw new IOException("ARCHIVE_ARTIFACT_DIGEST_MISMATCH");
            }
            VerifiedScanner scanner = new VerifiedScanner(path, planRoot, actualSha256,
                    parsed.index(), parsed.firstOffset(), archiveBytes, identity, input);
            transferred = true;
            return scanner;
        } catch (EOFException exception) {
            throw new IOException("TRUNCATED_ARCHIVE", exception);
        } catch (ArithmeticException exception) {
            throw new IOException("ARCHIVE_OFFSET_OVERFLOW", exception);
        } finally {
            if (!transferred) {
                closeQuietly(input);
            }
        }
    }

    /**
     * Reads the header and index in order, rejecting anything the encoder would not have produced,
     * and returns the lookup table and the offset of the first slice.
     */
    private static ParsedArchive parseIndex(RandomAccessFile source, String planRoot,
            long archiveBytes, MessageDigest digest) throws IOException {
        // The digest is null when called from open; SequentialInput then only reads.
        SequentialInput input = new SequentialInput(source, digest);
        byte[] magic = new byte[MAGIC.length];
        input.readFully(magic);
        if (!Arrays.equals(magic, MAGIC) || input.readInt() != VERSION) {
            throw new IOException("ARCHIVE_SCHEMA_MISMATCH");
        }
        byte[] root = new byte[64];
        input.readFully(root);
        // The 64 stored bytes are decoded as ASCII and must equal the whole expected root string.
        if (!new String(root, StandardCharsets.US_ASCII).equals(planRoot)) {
            throw new IOException("PLAN_ROOT_MISMATCH");
        }
        int count = input.readInt();
        // The default ceiling applies here even if the archive was encoded with lower custom
        // limits.
        if (count < 1 || count > MAX_CHUNKS) {
            throw new IOException("CHUNK_COUNT_LIMIT");
        }
        long indexBytes;
        try {
            indexBytes = Math.addExact(HEADER_BYTES, Math.multiplyExact(
                    (long) count, INDEX_ENTRY_BYTES));
        } catch (ArithmeticException exception) {
            throw new IOException("INDEX_SIZE_OVERFLOW", exception);
        }
        // The index must fit inside the file before any entry is read, so a large count cannot
        // trigger large allocations for a short file.
        if (indexBytes > archiveBytes) {
            throw new IOException("TRUNCATED_INDEX");
        }
        ChunkKey[] chunks = new ChunkKey[count];
        Entry[] entries = new Entry[count];
        ChunkKey previous = null;
        long expectedOffset = indexBytes;
        for (int i = 0; i < count; i++) {
            ChunkKey key = new ChunkKey(input.readInt(), input.readInt());
            long offset = input.readLong();
            int length = input.readInt();
            byte[] rawSha = new byte[64];
            input.readFully(rawSha);
            String sha = new String(rawSha, StandardCharsets.US_ASCII);
            // Strictly increasing keys rule out both duplicates and misordering, matching the
            // TreeMap order used by encode.
            boolean ordered = previous == null || key.compareTo(previous) > 0;
            if (!ordered) {
                throw new IOException("UNSORTED_CHUNK_INDEX");
            }
            // Each slice must start exactly where the previous one ended, beginning at indexBytes.
            // Example: with 2 entries the first must sit at 248 and, if it is 10 bytes long, the
            // second at 258.
            if (offset != expectedOffset || length < 1 || length > MAX_SLICE_BYTES
                    || !CanonicalSha256.isSha256(sha)) {
                throw new IOException("INVALID_CHUNK_INDEX_ENTRY");
            }
            expectedOffset = Math.addExact(expectedOffset, length);
            // Stops as soon as the declared slices run past the file length, without reading
            // further entries.
            if (expectedOffset > archiveBytes) {
                throw new IOException("TRUNCATED_SLICE");
            }
            chunks[i] = key;
            entries[i] = new Entry(offset, length, sha);
            previous = key;
        }
        // After the loop the file pointer must sit exactly at the end of the index, confirming
        // every byte of the header and index was consumed.
        if (source.getFilePointer() != indexBytes) {
            throw new IOException("INVALID_CHUNK_INDEX_ENTRY");
        }
        // The last slice must end exactly at the file length, so no bytes after the payload go
        // unaccounted for.
        if (expectedOffset != archiveBytes) {
            throw new IOException("TRAILING_ARCHIVE_BYTES");
        }
        // The first slice offset equals the index size, so indexBytes is passed as firstOffset.
        return new ParsedArchive(new DirectChunkIndex(chunks, entries), indexBytes);
    }

    /**
     * Continues the digest from the first slice to the end of the file. Example: 20,000 payload
     * bytes are read as 8192, 8192 and 3616.
     */
    private static void hashPayload(RandomAccessFile source, long firstOffset,
            long archiveBytes, MessageDigest digest) throws IOException {
        // The digest is only contiguous if reading resumes exactly where parseIndex stopped.
        if (source.getFilePointer() != firstOffset) {
            throw new IOException("INVALID_CHUNK_INDEX_ENTRY");
        }
        byte[] buffer = new byte[8192];
        long remaining = Math.subtractExact(archiveBytes, firstOffset);
        while (remaining > 0) {
            int length = (int) Math.min(buffer.length, remaining);
            source.readFully(buffer, 0, length);
            digest.update(buffer, 0, length);
            remaining -= length;
        }
        // Ending anywhere but the recorded length means the file changed while it was being
        // hashed.
        if (source.getFilePointer() != archiveBytes) {
            throw new IOException("ARCHIVE_FILE_CHANGED");
        }
    }

    private record ParsedArchive(DirectChunkIndex index, long firstOffset) {
    }

    /**
     * Holds only the path, index and open-time identity; every readExact opens and closes its own
     * handle, so a Reader needs no closing.
     */
    public static final class Reader {
        private final Path archive;
        private final String planRootSha256;
        private final DirectChunkIndex index;
        private final long indexBytes;
        private final long archiveBytes;
        private final ArchiveIdentity archiveIdentity;

        private Reader(Path archive, String planRootSha256, DirectChunkIndex index,
                long indexBytes, long archiveBytes, ArchiveIdentity archiveIdentity) {
            this.archive = archive;
            this.planRootSha256 = planRootSha256;
            this.index = index;
            this.indexBytes = indexBytes;
            this.archiveBytes = archiveBytes;
            this.archiveIdentity = archiveIdentity;
        }

        public String planRootSha256() {
            return planRootSha256;
        }

        public int chunkCount() {
            return index.size();
        }

        /**
         * The same value is the offset of the first slice.
         */
        public long indexBytesReadAtOpen() {
            return indexBytes;
        }

        public long archiveBytes() {
            return archiveBytes;
        }

        public boolean contains(ChunkKey key) {
            return index.contains(Objects.requireNonNull(key, "chunk"));
        }

        /**
         * Unmodifiable view that iterates in ascending key order.
         */
        public Set<ChunkKey> chunks() {
            return index.chunks();
        }

        /**
         * Returns a fresh copy of the slice, read from a newly opened file handle and checked
         * against its indexed digest.
         */
        public byte[] readExact(ChunkKey key) throws IOException {
            // A chunk absent from the index yields null rather than an exception.
            Entry entry = index.get(Objects.requireNonNull(key, "chunk"));
            if (entry == null) {
                return null;
            }
            // Attributes from before and after the read are both compared with those captured at
            // open, so a change at any point between open and the end of this read is caught.
            ArchiveIdentity before = archiveIdentity(archive);
            byte[] bytes = new byte[entry.length()];
            try (var input = new RandomAccessFile(archive.toFile(), "r")) {
                // A length differing from the open-time size means the file was rewritten.
                if (input.length() != archiveIdentity.size()) {
                    throw new IOException("ARCHIVE_FILE_CHANGED");
                }
                input.seek(entry.offset());
                input.readFully(bytes);
            }
            // The slice is checked against its indexed digest before it is returned.
            if (!CanonicalSha256.bytes(bytes).equals(entry.sha256())) {
                throw new IOException("SLICE_DIGEST_MISMATCH");
            }
            ArchiveIdentity after = archiveIdentity(archive);
            if (!archiveIdentity.sameFile(before) || !archiveIdentity.sameFile(after)) {
                throw new IOException("ARCHIVE_FILE_CHANGED");
            }
            return bytes;
        }
    }

    /**
     * Keeps one file handle for its lifetime; methods that use or change that handle are
     * synchronized because seek and read share one file pointer.
     */
    public static final class VerifiedScanner implements AutoCloseable {
        private final Path archive;
        private final String planRootSha256;
        private final String artifactSha256;
        private final DirectChunkIndex index;
        private final long indexBytes;
        private final long archiveBytes;
        private final long payloadBytes;
        private final ArchiveIdentity archiveIdentity;
        private RandomAccessFile input;

        private VerifiedScanner(Path archive, String planRootSha256, String artifactSha256,
                DirectChunkIndex index, long indexBytes, long archiveBytes,
                ArchiveIdentity archiveIdentity, RandomAccessFile input) {
            this.archive = archive;
            this.planRootSha256 = planRootSha256;
            this.artifactSha256 = artifactSha256;
            this.index = index;
            this.indexBytes = indexBytes;
            this.archiveBytes = archiveBytes;
            // Payload size is the file length minus the header and index.
            this.payloadBytes = Math.subtractExact(archiveBytes, indexBytes);
            this.archiveIdentity = archiveIdentity;
            this.input = input;
        }

        /**
         * Always true: opening verifies the full-file artifact digest before returning.
         */
        public boolean artifactVerified() {
            return true;
        }

        public String planRootSha256() {
            return planRootSha256;
        }

        public String artifactSha256() {
            return artifactSha256;
        }

        public String artifactRootSha256() {
            return artifactSha256;
        }

        public long artifactLength() {
            return archiveBytes;
        }

        public long archiveBytes() {
            return archiveBytes;
        }

        public long indexBytesReadAtOpen() {
            return indexBytes;
        }

        public long payloadBytes() {
            return payloadBytes;
        }

        public int chunkCount() {
            return index.size();
        }

        public boolean contains(ChunkKey key) {
            return index.contains(Objects.requireNonNull(key, "chunk"));
        }

        public Set<ChunkKey> chunks() {
            return index.chunks();
        }

        /**
         * Answers from the in-memory index without touching the file, so it also works after
         * close.
         */
        public OptionalInt sliceLength(ChunkKey key) {
            Entry entry = index.get(Objects.requireNonNull(key, "chunk"));
            return entry == null ? OptionalInt.empty() : OptionalInt.of(entry.length());
        }

        /**
         * Digest text as stored in the index entry.
         */
        public Optional<String> sliceDigestSha256(ChunkKey key) {
            Entry entry = index.get(Objects.requireNonNull(key, "chunk"));
            return entry == null ? Optional.empty() : Optional.of(entry.sha256());
        }

        public synchronized boolean isOpen() {
            return input != null;
        }

        /**
         * Reads one slice through the shared handle; throws once closed, returns null for an
         * unknown chunk, and rejects the file if its attributes or length differ from open before
         * or after the read.
         */
        public synchronized byte[] readExact(ChunkKey key) throws IOException {
            Objects.requireNonNull(key, "chunk");
            if (input == null) {
                throw new IOException("ARCHIVE_SCANNER_CLOSED");
            }
            Entry entry = index.get(key);
            if (entry == null) {
                return null;
            }
            ArchiveIdentity before = archiveIdentity(archive);
            if (!archiveIdentity.sameFile(before) || input.length() != archiveBytes) {
                throw new IOException("ARCHIVE_FILE_CHANGED");
            }
            byte[] bytes = new byte[entry.length()];
            input.seek(entry.offset());
            input.readFully(bytes);
            // Each slice is checked against its indexed digest on every read, not only at open.
            if (!CanonicalSha256.bytes(bytes).equals(entry.sha256())) {
                throw new IOException("SLICE_DIGEST_MISMATCH");
            }
            ArchiveIdentity after = archiveIdentity(archive);
            if (input.length() != archiveBytes
                    || !archiveIdentity.sameFile(after)) {
                throw new IOException("ARCHIVE_FILE_CHANGED");
            }
            return bytes;
        }

        @Override
        public synchronized void close() throws IOException {
            RandomAccessFile toClose = input;
            if (toClose == null) {
                return;
            }
            input = null;
            toClose.close();
        }
    }

    /**
     * Offset is absolute from the start of the file; sha256 is the 64-character text stored in the
     * index.
     */
    private record Entry(long offset, int length, String sha256) {
    }

    /**
     * Attribute snapshot used to detect that the path now names a different or modified file.
     */
    private record ArchiveIdentity(long size, FileTime creationTime,
            FileTime lastModifiedTime, Object fileKey) {
        /**
         * fileKey may be null where the file system supplies none; two nulls count as equal.
         */
        private boolean sameFile(ArchiveIdentity other) {
            return other != null
                    && size == other.size
                    && creationTime.equals(other.creationTime)
                    && lastModifiedTime.equals(other.lastModifiedTime)
                    && (fileKey == null ? other.fileKey == null : fileKey.equals(other.fileKey));
        }
    }

    /**
     * Open-addressing hash table over the parsed arrays; slot values hold an array position plus
     * one, so 0 marks an empty slot.
     */
    private static final class DirectChunkIndex {
        private final ChunkKey[] chunks;
        private final Entry[] entries;
        private final int[] slots;
        private final Set<ChunkKey> chunkView;

        private DirectChunkIndex(ChunkKey[] chunks, Entry[] entries) {
            if (chunks.length == 0 || chunks.length != entries.length) {
                throw new IllegalArgumentException("INVALID_DIRECT_CHUNK_INDEX");
            }
            this.chunks = chunks;
            this.entries = entries;
            // Capacity is the smallest power of two at least twice the count. Example: 3 chunks
            // need at least 6 slots, giving 8.
            int capacity = 2;
            int minimum = Math.multiplyExact(chunks.length, 2);
            while (capacity < minimum) {
                capacity = Math.multiplyExact(capacity, 2);
            }
            this.slots = new int[capacity];
            for (int index = 0; index < chunks.length; index++) {
                int slot = slot(chunks[index]);
                // Linear probing: on collision the next slot is tried, wrapping with the
                // power-of-two mask.
                while (slots[slot] != 0) {
                    slot = (slot + 1) & (slots.length - 1);
                }
                slots[slot] = index + 1;
            }
            // Read-only set backed by the sorted array, with membership answered by the hash table
            // instead of a scan.
            this.chunkView = Collections.unmodifiableSet(new AbstractSet<>() {
                @Override
                public Iterator<ChunkKey> iterator() {
                    return Arrays.asList(chunks).iterator();
                }

                @Override
                public int size() {
                    return chunks.length;
                }

                @Override
                public boolean contains(Object value) {
                    return value instanceof ChunkKey key && find(key) >= 0;
                }
            });
        }

        private int size() {
            return chunks.length;
        }

        private Entry get(ChunkKey key) {
            int index = find(key);
            return index < 0 ? null : entries[index];
        }

        private boolean contains(ChunkKey key) {
            return find(key) >= 0;
        }

        private Set<ChunkKey> chunks() {
            return chunkView;
        }

        /**
         * The loop always ends because at most half the slots are filled, so probing reaches an
         * empty slot.
         */
        private int find(ChunkKey key) {
            int slot = slot(key);
            while (true) {
                int stored = slots[slot];
                if (stored == 0) {
                    return -1;
                }
                int index = stored - 1;
                if (chunks[index].equals(key)) {
                    return index;
                }
                slot = (slot + 1) & (slots.length - 1);
            }
        }

        private int slot(ChunkKey key) {
            // z is masked to 32 bits so its sign does not overwrite x in the high half; the result
            // is then bit-mixed to spread nearby coordinates across slots.
            long value = (((long) key.x()) << 32) ^ (key.z() & 0xFFFF_FFFFL);
            value ^= value >>> 33;
            value *= 0xFF51AFD7ED558CCDL;
            value ^= value >>> 33;
            value *= 0xC4CEB9FE1A85EC53L;
            value ^= value >>> 33;
            // Masking with capacity − 1 works because capacity is a power of two.
            return ((int) value) & (slots.length - 1);
        }
    }

    /**
     * Wraps the file so every value read is also fed to an optional digest, in the same byte order
     * as on disk.
     */
    private static final class SequentialInput {
        private final RandomAccessFile input;
        private final MessageDigest digest;

        private SequentialInput(RandomAccessFile input, MessageDigest digest) {
            this.input = Objects.requireNonNull(input, "input");
            this.digest = digest;
        }

        private void readFully(byte[] bytes) throws IOException {
            input.readFully(bytes);
            if (digest != null) {
                digest.update(bytes);
            }
        }

        private int readInt() throws IOException {
            int value = input.readInt();
            if (digest != null) {
                // RandomAccessFile reads ints big-endian, so feeding bytes from the highest down
                // reproduces the exact file bytes in the digest.
                digest.update((byte) (value >>> 24));
                digest.update((byte) (value >>> 16));
                digest.update((byte) (value >>> 8));
                digest.update((byte) value);
            }
            return value;
        }

        private long readLong() throws IOException {
            long value = input.readLong();
            if (digest != null) {
                // Same big-endian order for the 8-byte offset field.
                for (int shift = 56; shift >= 0; shift -= 8) {
                    digest.update((byte) (value >>> shift));
                }
            }
            return value;
        }
    }

    /**
     * Reads attributes without following links and accepts only a regular file.
     */
    private static ArchiveIdentity archiveIdentity(Path path) throws IOException {
        BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class,
                LinkOption.NOFOLLOW_LINKS);
        // The second link check also rejects a path that is itself a symbolic link, whatever the
        // attribute read reported.
        if (!attributes.isRegularFile() || attributes.isSymbolicLink() || attributes.isOther()
                || Files.isSymbolicLink(path)) {
            throw new IOException("UNSAFE_SLICE_ARCHIVE");
        }
        return new ArchiveIdentity(attributes.size(), attributes.creationTime(),
                attributes.lastModifiedTime(), attributes.fileKey());
    }

    private static void requireRoot(String root) {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException("Invalid plan root");
        }
    }

    // Smallest valid archive: header plus one index entry.
    private static void requireArchiveSize(long bytes) throws IOException {
        // With the sizes above the minimum is 80 + 84 = 164 bytes.
        if (bytes < HEADER_BYTES + INDEX_ENTRY_BYTES || bytes > MAX_ARCHIVE_BYTES) {
            throw new IOException("ARCHIVE_SIZE_LIMIT");
        }
    }

    private static MessageDigest sha256Digest() {
        try {
            // Every Java platform is required to support SHA-256, so this failure is treated as
            // impossible.
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new AssertionError(exception);
        }
    }

    /**
     * Any runtime failure from the caller's iterator is reported as UNSTABLE_SLICE_MAP.
     */
    private static boolean stableHasNext(Iterator<Map.Entry<ChunkKey, byte[]>> source) {
        try {
            return source.hasNext();
        } catch (RuntimeException exception) {
            throw unstableSliceMap(exception);
        }
    }

    private static Map.Entry<ChunkKey, byte[]> stableNext(
            Iterator<Map.Entry<ChunkKey, byte[]>> source) {
        try {
            return source.next();
        } catch (RuntimeException exception) {
            throw unstableSliceMap(exception);
        }
    }

    /**
     * Keeps the original exception as the cause.
     */
    private static IllegalArgumentException unstableSliceMap(RuntimeException cause) {
        return new IllegalArgumentException("UNSTABLE_SLICE_MAP", cause);
    }

    /**
     * Close errors are dropped so the exception that caused the cleanup is the one that
     * propagates.
     */
    private static void closeQuietly(RandomAccessFile input) {
        if (input == null) {
            return;
        }
        try {
            input.close();
        } catch (IOException ignored) {
        }
    }
}
