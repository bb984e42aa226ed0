/*
 * Serializes a TerracedNativePartCallPlanV2 into one self-verifying byte artifact and reads such
 * artifacts back one chunk slice at a time. encode builds every slice first. It then lays out a
 * fixed header, a position-ordered directory and the concatenated slices, and finally digests the
 * header prefix into the header's own tail. open checks the header digest, the directory digest,
 * slice contiguity and the recomputed plan root before it hands the open FileChannel to a Reader,
 * which then owns it. Reader.readChunk finds a slice by binary search, verifies each slice it
 * reads from disk against its digest and semantic root, and keeps decoded slices in a bounded
 * cache ordered by access.
 */
package com.ixnovik.cities.city.terrace.execution.persistence;

import com.ixnovik.cities.city.terrace.execution.TerracedNativePartCallPlanV2;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Canonical immutable sparse-addressable V6 native part-call artifact.
 *
 * <p>Wire contract, all integers and longs big-endian:
 * {@code byte[8] magic; int version=1; int flags=0; long artifactBytes; int sliceCount; long totalCalls;
 * byte[32] sourcePayloadPlanRoot; byte[32] canonicalRoot; long directoryOffset=180; long sliceDataOffset;
 * byte[32] directoryDigest; byte[32] headerDigest}.
 * The directory starts immediately after the 180-byte header and contains, per position-ordered slice,
 * {@code int x; int z; long offset; int bytes; int calls; byte[32] chunkRoot; byte[32] sliceDigest}. Slice bytes
 * contain {@code int magic; int x; int z; int calls; repeated descriptors}.
 */
public final class TerracedNativePartCallStoreV6 {
    /**
     * Reported as the schema of every Header that open parses; these bytes are not written into
     * the artifact.
     */
    public static final String SCHEMA = "dtc-cities:terraced-native-part-call-store:v6";
    public static final int FORMAT_VERSION = 1;
    /**
     * 128 MiB, or 134217728 bytes, which fits in an int; encode rejects a larger artifact and open
     * rejects a larger file.
     */
    public static final long MAX_ARTIFACT_BYTES = 128 * 1024 * 1024;
    /**
     * 2 MiB per slice; encodeSlice checks it after every descriptor, and decodeDirectory rejects
     * directory lengths above it.
     */
    public static final int MAX_SLICE_BYTES = 2 * 1024 * 1024;
    /**
     * The cache holds at most this many decoded slices at once.
     */
    public static final int MAX_CACHED_SLICES = 64;
    /**
     * Cap on the summed call counts of all cached slices; a single slice above it is never cached.
     */
    public static final int MAX_CACHED_CALLS = 4096;

    /**
     * The first eight header bytes; readers compare them only after the header digest has matched.
     */
    static final byte[] MAGIC = "DTCPCLV6".getBytes(StandardCharsets.US_ASCII);
    static final int FLAGS = 0;
    /**
     * Bytes covered by the header digest: 8 magic + 4 version + 4 flags + 8 length + 4 count + 8
     * calls + 32 + 32 roots + 8 + 8 offsets + 32 directory digest = 148.
     */
    static final int HEADER_PREFIX_BYTES = 148;
    static final int HEADER_BYTES = HEADER_PREFIX_BYTES + 32;
    /**
     * 4 x + 4 z + 8 offset + 4 length + 4 calls + 32 chunk root + 32 slice digest = 88 bytes.
     */
    static final int DIRECTORY_ENTRY_BYTES = 88;
    /**
     * Header field positions follow the put sequence in encode: 8 magic + 4 version + 4 flags put
     * artifactBytes at 16, and the directory digest comes after the two roots and two offsets, at
     * 116.
     */
    static final int HEADER_ARTIFACT_BYTES_OFFSET = 16;
    static final int HEADER_CHUNK_COUNT_OFFSET = 24;
    static final int HEADER_TOTAL_CALLS_OFFSET = 28;
    static final int HEADER_DIRECTORY_DIGEST_OFFSET = 116;
    static final int HEADER_DIGEST_OFFSET = HEADER_PREFIX_BYTES;
    /**
     * Byte positions inside one 88-byte directory entry, in the order encode writes them.
     */
    static final int DIRECTORY_CHUNK_X_OFFSET = 0;
    static final int DIRECTORY_CHUNK_Z_OFFSET = 4;
    static final int DIRECTORY_OFFSET_OFFSET = 8;
    static final int DIRECTORY_LENGTH_OFFSET = 16;
    static final int DIRECTORY_CALL_COUNT_OFFSET = 20;

    private static final int SLICE_MAGIC = 0x44544336; // DTC6
    /**
     * 16 bytes: the slice magic, x, z and call count, which is the size of a slice that holds no
     * descriptors.
     */
    private static final int MINIMUM_SLICE_BYTES = 4 * Integer.BYTES;

    private TerracedNativePartCallStoreV6() {
    }

    /**
     * Before any bytes are built, the plan's stored root must equal the root recomputed from its
     * source root and per-chunk digests; a mismatch throws IllegalArgumentException.
     */
    public static byte[] encode(TerracedNativePartCallPlanV2 plan) {
        Objects.requireNonNull(plan, "native part-call plan");
        if (!plan.canonicalRootSha256().equals(TerracedNativePartCallPlanV2.canonicalRootSha256(
                plan.sourcePayloadPlanRootSha256(),
                plan.chunks().stream().map(TerracedNativePartCallPlanV2.ChunkCalls::digest).toList()))) {
            throw new IllegalArgumentException("Native part-call plan root is noncanonical");
        }

        // The multiplication is widened to long first. Example: two chunks give a 2 * 88 =
        // 176-byte directory, so slice data starts at 180 + 176 = 356.
        long tableBytes = (long) plan.chunkCount() * DIRECTORY_ENTRY_BYTES;
        long dataOffset = addExact(HEADER_BYTES, tableBytes, "Native part-call directory size overflow");
        List<EncodedSlice> encoded = new ArrayList<>(plan.chunkCount());
        long sliceBytes = 0L;
        // Slices are encoded in the plan's chunk order, and that order becomes the directory
        // order. decodeDirectory rejects positions that are not strictly ascending, so only a plan
        // already sorted by position yields an artifact that opens.
        for (TerracedNativePartCallPlanV2.ChunkCalls chunk : plan.chunks()) {
            byte[] bytes = encodeSlice(chunk);
            // encodeSlice always writes the four-int prefix, so the 16-byte lower bound holds for
            // anything it returns; the upper bound repeats its per-descriptor check.
            if (bytes.length < MINIMUM_SLICE_BYTES || bytes.length > MAX_SLICE_BYTES) {
                throw new IllegalArgumentException("Native part-call slice byte budget exceeded");
            }
            encoded.add(new EncodedSlice(chunk, bytes, sha256(bytes)));
            sliceBytes = addExact(sliceBytes, bytes.length, "Native part-call data size overflow");
        }
        long totalBytes = addExact(dataOffset, sliceBytes, "Native part-call artifact size overflow");
        // Capping the total at 128 MiB also keeps the later Math.toIntExact conversions within int
        // range.
        if (totalBytes < HEADER_BYTES || totalBytes > MAX_ARTIFACT_BYTES) {
            throw new IllegalArgumentException("Native part-call artifact byte budget exceeded");
        }

        byte[] directory = new byte[Math.toIntExact(tableBytes)];
        ByteBuffer table = ByteBuffer.wrap(directory);
        // Each entry records where its slice will land, and offsets run on without gaps from
        // dataOffset. Example: slices of 40 and 60 bytes after a 356-byte prefix get offsets 356
        // and 396.
        long sliceOffset = dataOffset;
        for (EncodedSlice slice : encoded) {
            TerracedNativePartCallPlanV2.ChunkCalls chunk = slice.chunk();
            table.putInt(chunk.position().x())
                    .putInt(chunk.position().z())
                    .putLong(sliceOffset)
                    .putInt(slice.bytes().length)
                    .putInt(chunk.calls().size())
                    .put(parseDigest(chunk.canonicalRootSha256()))
                    .put(slice.encodedDigest());
            sliceOffset = addExact(sliceOffset, slice.bytes().length, "Native part-call slice position overflow");
        }
        // After the last slice, the running offset must land exactly on the total size;
        // decodeDirectory checks the same closure on read.
        require(sliceOffset == totalBytes, "Native part-call slice closure is incomplete");

        // The header region stays zero here and is filled last. Its fields include the directory
        // digest and, at the end, its own digest over the prefix, so it can only be written once
        // everything else is known.
        byte[] artifact = new byte[Math.toIntExact(totalBytes)];
        System.arraycopy(directory, 0, artifact, HEADER_BYTES, directory.length);
        int writeOffset = Math.toIntExact(dataOffset);
        for (EncodedSlice slice : encoded) {
            System.arraycopy(slice.bytes(), 0, artifact, writeOffset, slice.bytes().length);
            writeOffset = Math.addExact(writeOffset, slice.bytes().length);
        }
        // The buffer spans the first 180 bytes and writes straight into the artifact array.
        ByteBuffer header = ByteBuffer.wrap(artifact, 0, HEADER_BYTES);
        header.put(MAGIC)
                .putInt(FORMAT_VERSION)
                .putInt(FLAGS)
                .putLong(totalBytes)
                .putInt(plan.chunkCount())
                .putLong(plan.callCount())
                .put(parseDigest(plan.sourcePayloadPlanRootSha256()))
                .put(parseDigest(plan.canonicalRootSha256()))
                .putLong(HEADER_BYTES)
                .putLong(dataOffset)
                .put(sha256(directory));
        // The header digest covers exactly the 148 bytes just written, so these position checks
        // catch any change in field sizes before the digest is computed.
        require(header.position() == HEADER_PREFIX_BYTES, "Native part-call header layout drifted");
        header.put(sha256(artifact, 0, HEADER_PREFIX_BYTES));
        require(header.position() == HEADER_BYTES, "Native part-call header is incomplete");
        return artifact;
    }

    /**
     * The whole artifact is encoded in memory before writing, so a plan that fails validation
     * writes nothing to the stream. Write failures surface as UncheckedIOException, and the stream
     * is left open.
     */
    public static void encode(TerracedNativePartCallPlanV2 plan, OutputStream output) {
        Objects.requireNonNull(output, "native part-call output stream");
        try {
            output.write(encode(plan));
        } catch (IOException exception) {
            throw new UncheckedIOException("Unable to write native part-call artifact", exception);
        }
    }

    public static Reader open(Path path) throws IOException {
        // The path is made absolute and normalized before use. Attributes are read without
        // following links, so requireRegular rejects a symbolic link at the final path component
        // instead of following it.
        Path source = Objects.requireNonNull(path, "native part-call artifact").toAbsolutePath().normalize();
        BasicFileAttributes before = Files.readAttributes(source, BasicFileAttributes.class,
                LinkOption.NOFOLLOW_LINKS);
        requireRegular(before, source);
        // The channel is also opened without following links. Its size is compared with the
        // attributes read before opening, to catch a file replaced in between.
        FileChannel channel = FileChannel.open(source, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS);
        try {
            require(channel.size() == before.size(), "Native part-call artifact changed while opening");
            Opened opened = readHeaderAndDirectory(channel, before.size());
            // Attributes are read a second time after the header and directory pass their checks.
            // A change in size, creation time, modification time or file key means the checked
            // bytes may not belong to the file now open, so opening fails.
            BasicFileAttributes after = Files.readAttributes(source, BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS);
            requireRegular(after, source);
            require(sameFile(before, after) && channel.size() == after.size(),
                    "Native part-call artifact changed while opening");
            // From here on the Reader owns the channel and closes it in Reader.close.
            return new Reader(source, channel, opened.header(), opened.entries());
        } catch (IOException | RuntimeException | Error exception) {
            try {
                channel.close();
            } catch (IOException closeFailure) {
                exception.addSuppressed(closeFailure);
            }
            throw exception;
        }
    }

    /**
     * Parsed header summary. The compact constructor enforces the same bounds as
     * readHeaderAndDirectory: format version 1, artifact size from 180 bytes to 128 MiB, 0 to
     * 16384 chunks, 0 to 262144 calls, and each root as 64 lowercase hex characters.
     */
    public record Header(String schema, int formatVersion, long artifactBytes, int chunkCount, long callCount,
                         String sourcePayloadPlanRootSha256, String partCallPlanRootSha256,
                         String artifactRootSha256) {
        public Header {
            schema = Objects.requireNonNull(schema, "native part-call store schema");
            require(formatVersion == FORMAT_VERSION, "Unknown native part-call store format version");
            require(artifactBytes >= HEADER_BYTES && artifactBytes <= MAX_ARTIFACT_BYTES,
                    "Native part-call artifact bytes are outside bounds");
            require(chunkCount >= 0 && chunkCount <= 16384,
                    "Native part-call header chunk count is outside bounds");
            require(callCount >= 0 && callCount <= 262144L,
                    "Native part-call header call count is outside bounds");
            sourcePayloadPlanRootSha256 = requireDigest(sourcePayloadPlanRootSha256, "source payload plan");
            partCallPlanRootSha256 = requireDigest(partCallPlanRootSha256, "native part-call plan");
            artifactRootSha256 = requireDigest(artifactRootSha256, "native part-call artifact");
        }

        /**
         * Fixed at false for every header, whatever its contents.
         */
        public boolean runtimeEligible() {
            return false;
        }

        /**
         * Likewise fixed at false, independent of any field.
         */
        public boolean authorizesMaterialization() {
            return false;
        }
    }

    /**
     * Snapshot of a Reader's counters, and the constructor rejects negative values. The counters
     * grow only through Math.incrementExact, so they fail rather than wrap.
     */
    public record ReadCounters(long sliceReads, long cacheHits, long readMisses) {
        public ReadCounters {
            require(sliceReads >= 0L && cacheHits >= 0L && readMisses >= 0L,
                    "V6 read counters must not be negative");
        }
    }

    /**
     * Sparse reader over a no-follow normalized file channel using bounded positional reads. Decoded chunk
     * slices are kept in a bounded access-ordered cache.
     */
    public static final class Reader implements AutoCloseable {
        private final Path path;
        private final FileChannel channel;
        private final Header header;
        /**
         * Entries are in strictly ascending position order, as decodeDirectory guarantees, and
         * binarySearch depends on that order.
         */
        private final DirectoryEntry[] entries;
        /**
         * Positions in the same order as entries, built once. Stream.toList yields an unmodifiable
         * list, so chunkPositions can return it as is.
         */
        private final List<TerracedNativePartCallPlanV2.ChunkPosition> chunkPositions;
        /**
         * Access-ordered map, set by the third constructor argument: each get moves the hit to the
         * end, so iteration starts at the least recently used slice, which cache evicts first.
         */
        private final LinkedHashMap<TerracedNativePartCallPlanV2.ChunkPosition,
                TerracedNativePartCallPlanV2.ChunkCalls> cache =
                        new LinkedHashMap<>(16, 0.75f, true);
        private boolean closed;
        /**
         * Sum of calls().size() over the cached slices. It is kept in step with every put and
         * eviction and reset to zero on close.
         */
        private int cachedCalls;
        /**
         * sliceReads rises once readExact has returned the slice bytes, so a later digest or
         * decode failure still counts. readMisses rises before the read starts, so a truncated
         * read raises it alone.
         */
        private long sliceReads;
        private long cacheHits;
        private long readMisses;

        private Reader(Path path, FileChannel channel, Header header, DirectoryEntry[] entries) {
            this.path = path;
            this.channel = channel;
            this.header = header;
            this.entries = entries;
            this.chunkPositions = Arrays.stream(entries).map(DirectoryEntry::position).toList();
        }

        /**
         * Every public accessor except isClosed, runtimeEligible and authorizesMaterialization
         * throws IllegalStateException once the reader is closed. All of them synchronize on the
         * reader, so the cache and the counters change under one lock.
         */
        public synchronized Header header() {
            requireOpen();
            return header;
        }

        public synchronized Path path() {
            requireOpen();
            return path;
        }

        public synchronized List<TerracedNativePartCallPlanV2.ChunkPosition> chunkPositions() {
            requireOpen();
            return chunkPositions;
        }

        /**
         * A position absent from the directory returns empty without touching any counter. On a
         * miss, the slice is read positionally, checked against its directory digest, decoded with
         * the header's source root, and its recomputed chunk root is compared with the
         * directory's. Only then is it cached; any mismatch throws IllegalArgumentException and
         * nothing is cached.
         */
        public synchronized Optional<TerracedNativePartCallPlanV2.ChunkCalls> readChunk(int chunkX, int chunkZ)
                throws IOException {
            requireOpen();
            TerracedNativePartCallPlanV2.ChunkPosition position =
                    new TerracedNativePartCallPlanV2.ChunkPosition(chunkX, chunkZ);
            int index = binarySearch(position);
            if (index < 0) {
                return Optional.empty();
            }
            // The get also marks the slice as most recently used in the access-ordered map.
            TerracedNativePartCallPlanV2.ChunkCalls cached = cache.get(position);
            if (cached != null) {
                cacheHits = Math.incrementExact(cacheHits);
                return Optional.of(cached);
            }
            readMisses = Math.incrementExact(readMisses);
            DirectoryEntry entry = entries[index];
            byte[] sliceBytes = readExact(channel, entry.offset(), entry.length());
            sliceReads = Math.incrementExact(sliceReads);
            require(Arrays.equals(entry.encodedDigest(), sha256(sliceBytes)),
                    "Native part-call slice digest mismatch");
            TerracedNativePartCallPlanV2.ChunkCalls chunk = decodeSlice(sliceBytes, entry,
                    header.sourcePayloadPlanRootSha256());
            require(chunk.canonicalRootSha256().equals(entry.chunkRootSha256()),
                    "Native part-call slice semantic root mismatch");
            cache(chunk);
            return Optional.of(chunk);
        }

        public synchronized int cachedSliceCount() {
            requireOpen();
            return cache.size();
        }

        public synchronized int cachedCallCount() {
            requireOpen();
            return cachedCalls;
        }

        public synchronized long sliceReadCount() {
            requireOpen();
            return sliceReads;
        }

        public synchronized long cacheHitCount() {
            requireOpen();
            return cacheHits;
        }

        public synchronized ReadCounters readCounters() {
            requireOpen();
            return new ReadCounters(sliceReads, cacheHits, readMisses);
        }

        public synchronized boolean isClosed() {
            return closed;
        }

        /**
         * Fixed at false and, unlike the other accessors, still answers after close.
         */
        public boolean runtimeEligible() {
            return false;
        }

        public boolean authorizesMaterialization() {
            return false;
        }

        @Override
        public synchronized void close() throws IOException {
            if (closed) {
                return;
            }
            closed = true;
            cache.clear();
            cachedCalls = 0;
            channel.close();
        }

        /**
         * Binary search over the sorted entries, using ChunkPosition.compareTo; it returns the
         * matching index or -1.
         */
        private int binarySearch(TerracedNativePartCallPlanV2.ChunkPosition position) {
            int low = 0;
            int high = entries.length - 1;
            while (low <= high) {
                // `+` binds tighter than `>>>`, so this is (low + high) >>> 1. The unsigned shift
                // keeps the midpoint correct even if the sum passes Integer.MAX_VALUE.
                int middle = low + high >>> 1;
                int comparison = entries[middle].position().compareTo(position);
                if (comparison < 0) {
                    low = middle + 1;
                } else if (comparison > 0) {
                    high = middle - 1;
                } else {
                    return middle;
                }
            }
            return -1;
        }

        /**
         * Adds a freshly decoded slice, evicting older ones as needed to stay within both limits.
         */
        private void cache(TerracedNativePartCallPlanV2.ChunkCalls chunk) {
            int callCount = chunk.calls().size();
            if (callCount > MAX_CACHED_CALLS) {
                return;
            }
            // Evicts least recently used slices until a slot is free and the call budget fits.
            // Example: with 4000 calls cached, a 200-call slice forces evictions until at most
            // 3896 remain. The isEmpty guard ends the loop once nothing is left to evict.
            while (!cache.isEmpty()
                    && (cache.size() >= MAX_CACHED_SLICES || cachedCalls + callCount > MAX_CACHED_CALLS)) {
                var oldest = cache.values().iterator();
                TerracedNativePartCallPlanV2.ChunkCalls evicted = oldest.next();
                cachedCalls = Math.subtractExact(cachedCalls, evicted.calls().size());
                oldest.remove();
            }
            cache.put(chunk.position(), chunk);
            cachedCalls = Math.addExact(cachedCalls, callCount);
        }

        private void requireOpen() {
            if (closed) {
                throw new IllegalStateException("Native part-call reader is closed");
            }
        }
    }

    /**
     * Each check relies on the ones before it: first the file-size bounds, then the header digest
     * over the raw 148-byte prefix before any field is read, then the fields in wire order, then
     * the directory against its digest, then its entries, and last the plan root.
     */
    private static Opened readHeaderAndDirectory(FileChannel channel, long artifactBytes) throws IOException {
        require(artifactBytes >= HEADER_BYTES && artifactBytes <= MAX_ARTIFACT_BYTES,
                "Native part-call artifact length is outside bounds");
        byte[] headerBytes = readExact(channel, 0L, HEADER_BYTES);
        require(Arrays.equals(sha256(headerBytes, 0, HEADER_PREFIX_BYTES),
                Arrays.copyOfRange(headerBytes, HEADER_PREFIX_BYTES, HEADER_BYTES)),
                "Native part-call header digest mismatch");
        ByteBuffer header = ByteBuffer.wrap(headerBytes);
        byte[] magic = new byte[MAGIC.length];
        header.get(magic);
        require(Arrays.equals(MAGIC, magic), "Unknown native part-call artifact magic");
        require(header.getInt() == FORMAT_VERSION, "Unknown native part-call artifact format version");
        require(header.getInt() == FLAGS, "Unsupported native part-call artifact flags");
        // The length stored in the header must equal the actual file size the caller measured.
        require(header.getLong() == artifactBytes, "Native part-call artifact length differs from its header");
        int chunkCount = header.getInt();
        require(chunkCount >= 0 && chunkCount <= 16384,
                "Native part-call header chunk count is outside bounds");
        long totalCalls = header.getLong();
        require(totalCalls >= 0L && totalCalls <= 262144L,
                "Native part-call header call count is outside bounds");
        String sourceRoot = readDigest(header);
        String planRoot = readDigest(header);
        long directoryOffset = header.getLong();
        require(directoryOffset == HEADER_BYTES,
                "Native part-call directory does not follow its fixed header");
        // Example: 3 chunks give a 264-byte directory, so the stored data offset must be 180 + 264
        // = 444.
        long tableBytes = (long) chunkCount * DIRECTORY_ENTRY_BYTES;
        long dataAfterDirectory = addExact(directoryOffset, tableBytes,
                "Native part-call directory offset overflow");
        long dataOffset = header.getLong();
        require(dataOffset == dataAfterDirectory && dataOffset <= artifactBytes,
                "Native part-call data offset differs from its directory");
        byte[] directoryDigest = new byte[Integer.BYTES * 8];
        header.get(directoryDigest);
        // The artifact root reported in Header is the stored header digest itself, already matched
        // against the prefix above.
        String artifactRoot = HexFormat.of().formatHex(Arrays.copyOfRange(headerBytes,
                HEADER_PREFIX_BYTES, HEADER_BYTES));
        require(header.position() == HEADER_PREFIX_BYTES, "Native part-call header prefix has trailing data");

        // The chunk-count bound limits this to 16384 * 88 = 1441792 bytes, so the int conversion
        // succeeds.
        byte[] directory = readExact(channel, directoryOffset, Math.toIntExact(tableBytes));
        require(Arrays.equals(directoryDigest, sha256(directory)),
                "Native part-call directory digest mismatch");
        DirectoryEntry[] entries = decodeDirectory(directory, dataOffset, artifactBytes, totalCalls);
        // The plan root is recomputed from each entry's position, call count and chunk root, which
        // ties the header root to the directory contents. Slice bytes themselves are checked only
        // later, on each read, against the per-entry digests.
        String computedPlanRoot = TerracedNativePartCallPlanV2.canonicalRootSha256(sourceRoot,
                Arrays.stream(entries).map(entry -> new TerracedNativePartCallPlanV2.ChunkDigest(
                        entry.position(), entry.callCount(), entry.chunkRootSha256())).toList());
        require(planRoot.equals(computedPlanRoot), "Native part-call plan root differs from its directory");
        Header parsed = new Header(SCHEMA, FORMAT_VERSION, artifactBytes, chunkCount, totalCalls,
                sourceRoot, planRoot, artifactRoot);
        return new Opened(parsed, entries);
    }

    /**
     * Walks the entries in order. Positions must be strictly ascending, so duplicates fail. Each
     * slice must start where the previous one ended, hold 16 bytes to 2 MiB and contain 1 to 768
     * calls. Example: a data offset of 356 with lengths 40 and 60 needs offsets 356 and 396 and an
     * artifact of exactly 456 bytes. The summed calls must equal the header total.
     */
    private static DirectoryEntry[] decodeDirectory(byte[] directory, long dataOffset, long artifactBytes,
                                                    long totalCalls) {
        require(directory.length % DIRECTORY_ENTRY_BYTES == 0,
                "Native part-call directory length is invalid");
        int chunkCount = directory.length / DIRECTORY_ENTRY_BYTES;
        DirectoryEntry[] entries = new DirectoryEntry[chunkCount];
        ByteBuffer table = ByteBuffer.wrap(directory);
        TerracedNativePartCallPlanV2.ChunkPosition previous = null;
        long expectedOffset = dataOffset;
        long declaredCalls = 0L;
        for (int index = 0; index < chunkCount; index++) {
            TerracedNativePartCallPlanV2.ChunkPosition position =
                    new TerracedNativePartCallPlanV2.ChunkPosition(table.getInt(), table.getInt());
            require(previous == null || previous.compareTo(position) < 0,
                    "Native part-call directory is duplicate or unsorted");
            previous = position;
            long offset = table.getLong();
            int length = table.getInt();
            int calls = table.getInt();
            require(offset == expectedOffset,
                    "Native part-call directory contains a gap or overlap");
            require(length >= MINIMUM_SLICE_BYTES && length <= MAX_SLICE_BYTES,
                    "Native part-call slice length is outside bounds");
            require(calls >= 1 && calls <= 768,
                    "Native part-call slice count is outside bounds");
            String chunkRoot = readDigest(table);
            byte[] encodedDigest = new byte[Integer.BYTES * 8];
            table.get(encodedDigest);
            // The running end is checked at every entry, so an oversized length fails at the entry
            // that causes it.
            expectedOffset = addExact(expectedOffset, length,
                    "Native part-call directory position overflow");
            require(expectedOffset <= artifactBytes,
                    "Native part-call slice escapes the artifact");
            declaredCalls = addExact(declaredCalls, calls,
                    "Native part-call directory count overflow");
            require(declaredCalls <= 262144L,
                    "Native part-call directory total exceeds its budget");
            entries[index] = new DirectoryEntry(position, offset, length, calls, chunkRoot, encodedDigest);
        }
        require(expectedOffset == artifactBytes,
                "Native part-call directory does not cover the complete artifact");
        require(declaredCalls == totalCalls,
                "Native part-call directory count differs from its header");
        return entries;
    }

    /**
     * Each descriptor is written as six length-prefixed UTF-8 strings, then eight ints (floor,
     * source tile x and z, rotation code, hard-air code, three Y values), then the 32-byte source
     * floor root.
     */
    private static byte[] encodeSlice(TerracedNativePartCallPlanV2.ChunkCalls chunk) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(output);
            data.writeInt(SLICE_MAGIC);
            data.writeInt(chunk.position().x());
            data.writeInt(chunk.position().z());
            data.writeInt(chunk.calls().size());
            for (TerracedNativePartCallPlanV2.PartCallDescriptor call : chunk.calls()) {
                writeText(data, call.padId());
                writeText(data, call.buildingId());
                writeText(data, call.nativeBuildingId());
                writeText(data, call.multibuildingId());
                writeText(data, call.partId());
                writeText(data, call.paletteId());
                data.writeInt(call.floor());
                data.writeInt(call.sourceTileX());
                data.writeInt(call.sourceTileZ());
                data.writeInt(TerracedNativePartCallPlanV2.rotationWireCode(call.rotation()));
                data.writeInt(TerracedNativePartCallPlanV2.hardAirWireCode(call.hardAirMode()));
                data.writeInt(call.nativeUnalignedOffsetY());
                data.writeInt(call.worldOffsetY());
                data.writeInt(call.worldMaximumY());
                data.write(parseDigest(call.sourceFloorRootSha256()));
                // Checked after every descriptor, so an oversized chunk fails before all its calls
                // are encoded.
                require(output.size() <= MAX_SLICE_BYTES, "Native part-call slice byte budget exceeded");
            }
            data.flush();
            return output.toByteArray();
        } catch (IOException exception) {
            // Writes to a ByteArrayOutputStream do not throw IOException, so reaching this line is
            // treated as impossible.
            throw new AssertionError(exception);
        }
    }

    private static TerracedNativePartCallPlanV2.ChunkCalls decodeSlice(byte[] bytes, DirectoryEntry entry,
                                                                      String sourcePayloadPlanRootSha256) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // The && short-circuits, so the magic is read only when at least the 16-byte prefix is
        // present.
        require(buffer.remaining() >= MINIMUM_SLICE_BYTES && buffer.getInt() == SLICE_MAGIC,
                "Native part-call slice magic is invalid");
        TerracedNativePartCallPlanV2.ChunkPosition position =
                new TerracedNativePartCallPlanV2.ChunkPosition(buffer.getInt(), buffer.getInt());
        // Position and call count in the slice must repeat its directory entry, so a slice cannot
        // be served under another entry's position.
        require(position.equals(entry.position()), "Native part-call slice position differs from its directory");
        int count = buffer.getInt();
        require(count == entry.callCount(), "Native part-call slice count differs from its directory");
        List<TerracedNativePartCallPlanV2.PartCallDescriptor> calls = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            String pad = readText(buffer);
            String building = readText(buffer);
            String nativeBuilding = readText(buffer);
            String multibuilding = readText(buffer);
            String part = readText(buffer);
            String palette = readText(buffer);
            // Java evaluates arguments left to right, so the readInt and readDigest calls consume
            // the fields in wire order.
            calls.add(new TerracedNativePartCallPlanV2.PartCallDescriptor(sourcePayloadPlanRootSha256,
                    pad, building, nativeBuilding, multibuilding, part, palette, readInt(buffer,
                            "part-call floor"), readInt(buffer, "part-call source tile X"),
                    readInt(buffer, "part-call source tile Z"),
                    TerracedNativePartCallPlanV2.rotationFromWireCode(readInt(buffer, "part-call rotation")),
                    TerracedNativePartCallPlanV2.hardAirFromWireCode(readInt(buffer, "part-call hard-air mode")),
                    readInt(buffer, "part-call native Y"), readInt(buffer, "part-call world Y"),
                    readInt(buffer, "part-call maximum Y"), readDigest(buffer)));
        }
        // Leftover bytes after the declared descriptors fail the decode, so each accepted slice
        // has exactly one byte form.
        require(!buffer.hasRemaining(), "Native part-call slice has trailing bytes");
        return new TerracedNativePartCallPlanV2.ChunkCalls(position, calls);
    }

    /**
     * Strings go out as a 4-byte length followed by their UTF-8 bytes, capped at 256 bytes.
     */
    private static void writeText(DataOutputStream data, String value) throws IOException {
        byte[] encoded = value.getBytes(StandardCharsets.UTF_8);
        require(encoded.length <= 256,
                "Native part-call text exceeds its byte budget");
        data.writeInt(encoded.length);
        data.write(encoded);
    }

    /**
     * Accepts 1 to 256 bytes and never more than remain. Decoding malformed UTF-8 substitutes
     * replacement characters, so the re-encode comparison fails for any bytes that are not their
     * string's exact UTF-8 form. NUL and carriage return are rejected as well.
     */
    private static String readText(ByteBuffer buffer) {
        int length = readInt(buffer, "part-call text length");
        require(length >= 1 && length <= 256
                && length <= buffer.remaining(), "Native part-call text length is outside bounds");
        byte[] encoded = new byte[length];
        buffer.get(encoded);
        String value = new String(encoded, StandardCharsets.UTF_8);
        require(Arrays.equals(encoded, value.getBytes(StandardCharsets.UTF_8))
                && value.indexOf('\0') < 0 && value.indexOf('\r') < 0,
                "Native part-call text is not canonical UTF-8");
        return value;
    }

    /**
     * Checks the remaining length first, so a truncated buffer fails with the field's name instead
     * of a BufferUnderflowException.
     */
    private static int readInt(ByteBuffer buffer, String field) {
        require(buffer.remaining() >= Integer.BYTES, "Truncated native part-call " + field);
        return buffer.getInt();
    }

    /**
     * Fills exactly length bytes by positional reads, which leave the channel's own position
     * unchanged. A return of 0, or -1 at end of file, stops with a truncation error instead of
     * looping.
     */
    private static byte[] readExact(FileChannel channel, long offset, int length) throws IOException {
        require(offset >= 0L && length >= 0, "Negative native part-call positional read");
        ByteBuffer output = ByteBuffer.allocate(length);
        long cursor = offset;
        while (output.hasRemaining()) {
            int read = channel.read(output, cursor);
            require(read > 0, "Truncated native part-call artifact");
            cursor = addExact(cursor, read, "Native part-call read position overflow");
        }
        return output.array();
    }

    /**
     * Reads 32 raw bytes and renders them as 64 lowercase hex characters, the form requireDigest
     * accepts.
     */
    private static String readDigest(ByteBuffer buffer) {
        require(buffer.remaining() >= Integer.BYTES * 8, "Truncated native part-call digest");
        byte[] encoded = new byte[Integer.BYTES * 8];
        buffer.get(encoded);
        return HexFormat.of().formatHex(encoded);
    }

    /**
     * The digest is validated before parsing, so uppercase or wrong-length hex fails with a
     * message naming the digest.
     */
    private static byte[] parseDigest(String digest) {
        return HexFormat.of().parseHex(requireDigest(digest, "digest value"));
    }

    private static String requireDigest(String digest, String context) {
        require(digest != null && digest.matches("[0-9a-f]{64}"),
                context + " is not a canonical SHA-256 digest");
        return digest;
    }

    private static byte[] sha256(byte[] bytes) {
        return sha256Digest().digest(bytes);
    }

    private static byte[] sha256(byte[] bytes, int offset, int length) {
        MessageDigest digest = sha256Digest();
        digest.update(bytes, offset, length);
        return digest.digest();
    }

    /**
     * A new MessageDigest is made on each call, so callers never share digest state.
     */
    private static MessageDigest sha256Digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("JVM has no SHA-256", exception);
        }
    }

    /**
     * The attributes were read with NOFOLLOW_LINKS, so a link reports isSymbolicLink and fails
     * here; the size bounds match those in readHeaderAndDirectory.
     */
    private static void requireRegular(BasicFileAttributes attributes, Path path) {
        require(attributes.isRegularFile() && !attributes.isSymbolicLink() && !attributes.isOther()
                        && attributes.size() >= HEADER_BYTES && attributes.size() <= MAX_ARTIFACT_BYTES,
                "Native part-call path is not a bounded no-follow regular file: " + path);
    }

    /**
     * Treats the file as unchanged when size, creation time and modification time match and the
     * file keys are equal or both absent.
     */
    private static boolean sameFile(BasicFileAttributes before, BasicFileAttributes after) {
        return before.size() == after.size()
                && before.creationTime().equals(after.creationTime())
                && before.lastModifiedTime().equals(after.lastModifiedTime())
                && (before.fileKey() == null && after.fileKey() == null
                || Objects.equals(before.fileKey(), after.fileKey()));
    }

    /**
     * Turns long overflow into IllegalArgumentException, so layout failures, arithmetic ones
     * included, surface as the same exception type that require throws.
     */
    private static long addExact(long left, long right, String message) {
        try {
            return Math.addExact(left, right);
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException(message, exception);
        }
    }

    private static void require(boolean state, String message) {
        if (!state) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Holds an encoded slice with its digest between the sizing pass and the directory pass in
     * encode.
     */
    private record EncodedSlice(TerracedNativePartCallPlanV2.ChunkCalls chunk, byte[] bytes,
                                byte[] encodedDigest) {
    }

    /**
     * One decoded directory row: offset and length locate the slice, encodedDigest checks its raw
     * bytes, and chunkRootSha256 checks its decoded content.
     */
    private record DirectoryEntry(TerracedNativePartCallPlanV2.ChunkPosition position, long offset,
                                  int length, int callCount, String chunkRootSha256, byte[] encodedDigest) {
    }

    /**
     * Carries the parsed header and the entries from readHeaderAndDirectory back to open.
     */
    private record Opened(Header header, DirectoryEntry[] entries) {
    }
}
