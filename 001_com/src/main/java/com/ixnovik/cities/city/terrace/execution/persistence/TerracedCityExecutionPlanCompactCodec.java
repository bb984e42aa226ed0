/*
 * Serializes a TerracedCityExecutionPlan into a bounded binary artifact and reads it back,
 * checking SHA-256 digests at every level. encode gathers all strings into five sorted
 * dictionaries and writes a header holding the plan root, the dictionaries, the identity, the
 * building placements and a chunk directory. It then appends each chunk's payload and a trailing
 * SHA-256 over everything before it. open verifies the trailer, parses and validates everything
 * except chunk bodies, checks each payload digest and recomputes the plan root from the directory,
 * returning a CompactPlan that decodes single chunks on demand into a small LRU cache or decodes
 * them all and re-encodes to prove the bytes are canonical. Writer and Reader share one varint,
 * zig-zag and dictionary-index vocabulary, so each write step has a read step in the same order.
 */
package com.ixnovik.cities.city.terrace.execution.persistence;

import com.ixnovik.cities.city.terrace.execution.LostCitiesVerticalPlacement;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** Lazy compact codec for terraced-city execution plans, framed and verified by SHA-256 digests. */
public final class TerracedCityExecutionPlanCompactCodec {
    /**
     * The eight ASCII bytes that start every artifact; open compares them byte for byte only after
     * the trailer digest has been checked.
     */
    private static final byte[] MAGIC =
            "DTCPLAN4".getBytes(StandardCharsets.US_ASCII);

    /**
     * Same text as MAGIC, exposed as a String for callers.
     */
    public static final String MAGIC_ASCII = "DTCPLAN4";
    /**
     * Schema name reported by CompactPlan.schema(); it is not itself written into the artifact
     * bytes.
     */
    public static final String SCHEMA = "dtc-cities:terraced-city-execution-plan-compact:v1";
    /**
     * Written as a varint right after the magic; open reads it with this value as the upper bound,
     * so any higher version fails the bound check before the equality test is reached.
     */
    public static final int FORMAT_VERSION = 1;
    public static final boolean RUNTIME_ELIGIBLE = false;
    /**
     * Ceiling of 64 MiB on the whole artifact, trailer included; it also caps the running sum of
     * chunk payload lengths in both encode and open.
     */
    public static final int MAX_ARTIFACT_BYTES = 64 * 1024 * 1024;
    /**
     * Per-chunk payload ceiling of 8 MiB, enforced as the chunk Writer's limit during encode and
     * as the payload length bound when the directory is read.
     */
    public static final int MAX_CHUNK_PAYLOAD_BYTES = 1024 * 1024 * 8;
    /**
     * Upper bound on the entry count of each of the five dictionaries, checked both when they are
     * built and when they are read.
     */
    public static final int MAX_DICTIONARY_ENTRIES = 128 * 1024;
    /**
     * Upper bound on the UTF-8 byte length of one dictionary string; zero-length strings are
     * rejected on both sides as well.
     */
    public static final int MAX_DICTIONARY_STRING_BYTES = 2048;
    /**
     * Number of decoded chunks a CompactPlan keeps; requireChunk evicts the least recently used
     * one as soon as a 65th would be held.
     */
    public static final int MAX_CACHED_CHUNKS = 64;

    /**
     * Length of a raw SHA-256 digest; the 64-character hex digests used by the plan are stored as
     * these 32 bytes.
     */
    private static final int DIGEST_BYTES = 32;
    /**
     * The only flag word accepted; open reads it with bound 0, so any nonzero flag value fails.
     */
    private static final int FLAGS = 0;
    /**
     * Written as a string in the identity section; readLostCitiesBinding reads it back only as a
     * dictionary index and discards the value.
     */
    private static final String LOST_CITIES_BINDING_KIND = "semantic-roots-v1";

    private TerracedCityExecutionPlanCompactCodec() {
    }

    /** Encodes a complete v4 execution plan into the lazy compact SHA-256-framed form. */
    public static byte[] encode(TerracedCityExecutionPlan plan) {
        Objects.requireNonNull(plan, "execution plan");
        if (!"dtc-cities:terraced-city-execution-plan:v4".endsWith(":v4")) {
            throw new IllegalStateException("Compact codec requires execution-plan v4");
        }
        // Dictionaries are built first because every string field, in the header and in the chunk
        // payloads, is written as an index into one of them.
        Dictionaries dictionaries = Dictionaries.from(plan);
        List<EncodedChunk> encodedChunks = new ArrayList<>(plan.chunks().size());
        int aggregatePayloadBytes = 0;
        for (TerracedCityExecutionPlan.ChunkExecution chunk : plan.chunks()) {
            // Payloads are encoded before any header byte because each directory entry needs its
            // payload's offset, length and digest.
            byte[] payload = encodeChunk(chunk, dictionaries);
            if (payload.length < 1 || payload.length > MAX_CHUNK_PAYLOAD_BYTES) {
                throw new IllegalArgumentException("Compact chunk payload exceeds byte budget");
            }
            // Offsets are relative to the start of the payload area, not the artifact: with
            // payload lengths 120 and 80 the offsets are 0 and 120 and the total is 200, which is
            // exactly the layout open demands.
            int offset = aggregatePayloadBytes;
            // addExact throws ArithmeticException on int overflow instead of wrapping; the 64 MiB
            // comparison below then bounds the running sum.
            aggregatePayloadBytes = Math.addExact(aggregatePayloadBytes, payload.length);
            if (aggregatePayloadBytes > MAX_ARTIFACT_BYTES) {
                throw new IllegalArgumentException("Compact payload exceeds artifact budget");
            }
            // The payload digest is kept raw while the chunk root stays a hex string, matching how
            // each is written into the directory entry.
            encodedChunks.add(new EncodedChunk(
                    chunk, offset, payload, sha256(payload), chunk.canonicalRootSha256()));
        }
        // The header-and-payload Writer stops 32 bytes short of the artifact ceiling so the
        // trailer digest still fits within 64 MiB.
        Writer writer = new Writer(MAX_ARTIFACT_BYTES - DIGEST_BYTES);
        writer.raw(MAGIC);
        writer.unsignedInt(FORMAT_VERSION);
        writer.unsignedInt(FLAGS);
        // The plan root is the first value after magic, version and flags; open later compares it
        // with a root recomputed from identity, placements and directory.
        writer.digest(plan.canonicalRootSha256());
        // Five dictionaries in fixed order, strings, states, owners, semantics, variants;
        // Dictionaries.readFrom reads them back in the same order.
        dictionaries.writeTo(writer);
        writeIdentity(writer, plan.identity(), dictionaries.strings());
        // Placements are written in plan order, but open requires strictly ascending placement
        // IDs, so the plan must already be sorted that way for the artifact to open.
        writer.unsignedInt(plan.buildingPlacements().size());
        for (TerracedCityExecutionPlan.BuildingPlacementElevation placement : plan.buildingPlacements()) {
            writePlacement(writer, placement, dictionaries.strings());
        }
        // Chunk directory: one entry per chunk in plan order, which open requires to be strictly
        // ascending by ChunkPosition.
        writer.unsignedInt(encodedChunks.size());
        for (EncodedChunk encoded : encodedChunks) {
            TerracedCityExecutionPlan.ChunkExecution chunk = encoded.chunk();
            // Position and counts are repeated here although each payload carries them too;
            // decodeChunk checks that both copies agree.
            writer.signedInt(chunk.position().x());
            writer.signedInt(chunk.position().z());
            writer.unsignedInt(chunk.nativeTileActions().size());
            writer.unsignedInt(chunk.writes().size());
            writer.unsignedInt(chunk.protectedSpans().size());
            writer.unsignedInt(encoded.offset());
            writer.unsignedInt(encoded.payload().length);
            writer.raw(encoded.payloadDigest());
            writer.digest(encoded.chunkRoot());
        }
        // The total payload length lets open check that the directory ranges cover the payload
        // area exactly, with no gap and nothing left over.
        writer.unsignedInt(aggregatePayloadBytes);
        for (EncodedChunk encoded : encodedChunks) {
            writer.raw(encoded.payload());
        }
        // The final artifact is these bytes followed by their SHA-256; open recomputes that digest
        // over all but the last 32 bytes before parsing anything.
        byte[] unframed = writer.toByteArray();
        if (unframed.length + DIGEST_BYTES > MAX_ARTIFACT_BYTES) {
            throw new IllegalArgumentException("Compact artifact exceeds byte budget");
        }
        byte[] encoded = Arrays.copyOf(unframed, unframed.length + DIGEST_BYTES);
        System.arraycopy(sha256(unframed), 0, encoded, unframed.length, DIGEST_BYTES);
        return encoded;
    }

    /** Opens the directory and identity slice without decoding any chunk payload. */
    public static CompactPlan open(byte[] bytes) {
        Objects.requireNonNull(bytes, "compact execution-plan bytes");
        // The artifact must be longer than magic plus trailer, 8 + 32 = 40 bytes; anything that
        // short cannot hold a version, flags or plan root.
        if (bytes.length <= MAGIC.length + DIGEST_BYTES || bytes.length > MAX_ARTIFACT_BYTES) {
            throw new IllegalArgumentException("Compact artifact byte count is outside bounds");
        }
        // Working on a copy means the returned CompactPlan is unaffected if the caller later
        // changes its own array.
        byte[] artifact = bytes.clone();
        int unframedLength = artifact.length - DIGEST_BYTES;
        // The whole-artifact digest is checked before any field is parsed, so every later read is
        // over bytes covered by the trailer; MessageDigest.isEqual compares the full arrays
        // without stopping early.
        byte[] expectedDigest = sha256(artifact, 0, unframedLength);
        byte[] actualDigest = Arrays.copyOfRange(artifact, unframedLength, artifact.length);
        if (!MessageDigest.isEqual(expectedDigest, actualDigest)) {
            throw new IllegalArgumentException("Compact artifact SHA-256 digest mismatch");
        }

        // The Reader's limit ends before the trailer, so no field read can run into the trailer
        // bytes.
        Reader reader = new Reader(artifact, 0, unframedLength);
        if (!Arrays.equals(MAGIC, reader.raw(MAGIC.length))) {
            throw new IllegalArgumentException("Unknown compact execution-plan magic");
        }
        if (reader.unsignedInt(FORMAT_VERSION) != FORMAT_VERSION) {
            throw new IllegalArgumentException("Unknown compact execution-plan version");
        }
        if (reader.unsignedInt(FLAGS) != FLAGS) {
            throw new IllegalArgumentException("Unsupported compact execution-plan flags");
        }
        // The stored plan root is held aside and compared only after the directory is read, when
        // calculatePlanRoot can rebuild it.
        String expectedRoot = reader.digest();
        Dictionaries dictionaries = Dictionaries.readFrom(reader);
        TerracedCityExecutionPlan.ExecutionIdentity identity = readIdentity(reader, dictionaries.strings());
        // At most 4096 placements, and the tile count summed across all placements may not exceed
        // 16384.
        int placementCount = reader.count(4096, "building placement count");
        List<TerracedCityExecutionPlan.BuildingPlacementElevation> placements = new ArrayList<>(placementCount);
        long totalTiles = 0L;
        String previousPlacementId = null;
        for (int index = 0; index < placementCount; index++) {
            TerracedCityExecutionPlan.BuildingPlacementElevation placement = readPlacement(reader, dictionaries.strings());
            totalTiles = Math.addExact(totalTiles, placement.tiles().size());
            if (totalTiles > 16384L) {
                throw new IllegalArgumentException("Compact total tile count exceeds budget");
            }
            // Strict string ordering rejects both duplicates and reordering: IDs b then a fail,
            // and so does a twice.
            if (previousPlacementId != null
                    && previousPlacementId.compareTo(placement.placementId()) >= 0) {
                throw new IllegalArgumentException("Compact building placements are duplicate or noncanonical");
            }
            previousPlacementId = placement.placementId();
            placements.add(placement);
        }

        // The directory must list between 1 and 8192 chunks; a plan with zero chunks is rejected.
        int chunkCount = reader.count(8192, "chunk count");
        if (chunkCount < 1) {
            throw new IllegalArgumentException("Compact plan has no chunk directory");
        }
        NavigableMap<TerracedCityExecutionPlan.ChunkPosition, DirectoryEntry> directory = new TreeMap<>();
        TerracedCityExecutionPlan.ChunkPosition previousPosition = null;
        long nextPayloadOffset = 0L;
        long aggregateActionCount = 0L;
        long aggregateWriteCount = 0L;
        long aggregateSpanCount = 0L;
        for (int index = 0; index < chunkCount; index++) {
            // Java evaluates the two signedInt calls left to right, so X is read before Z,
            // matching encode.
            TerracedCityExecutionPlan.ChunkPosition position =
                    new TerracedCityExecutionPlan.ChunkPosition(reader.signedInt(), reader.signedInt());
            // Each chunk holds at most one native tile action, up to 16384 writes and up to 512
            // protected spans; a chunk whose three counts are all zero is rejected.
            int actionCount = reader.count(1, "native tile action count");
            int writeCount = reader.count(16384, "write count");
            int spanCount = reader.count(512, "protected span count");
            if (actionCount == 0 && writeCount == 0 && spanCount == 0) {
                throw new IllegalArgumentException("Compact directory contains an empty chunk");
            }
            // Running totals across all chunks add further caps of 16384 actions, 65536 writes and
            // 16384 spans.
            aggregateActionCount = Math.addExact(aggregateActionCount, actionCount);
            aggregateWriteCount = Math.addExact(aggregateWriteCount, writeCount);
            aggregateSpanCount = Math.addExact(aggregateSpanCount, spanCount);
            if (aggregateActionCount > 16384L
                    || aggregateWriteCount > 65536L
                    || aggregateSpanCount > 16384L) {
                throw new IllegalArgumentException("Compact aggregate chunk counts exceed budget");
            }
            // Offsets must be contiguous from zero in directory order: with lengths 120 and 80 the
            // only accepted offsets are 0 and 120, which rules out gaps, overlaps and reordered
            // ranges.
            int payloadOffset = reader.nonnegativeInt("chunk payload offset");
            int payloadLength = reader.count(MAX_CHUNK_PAYLOAD_BYTES, "chunk payload length");
            if (payloadLength < 1 || payloadOffset != nextPayloadOffset) {
                throw new IllegalArgumentException("Compact chunk payload offsets are noncanonical or overlapping");
            }
            nextPayloadOffset = Math.addExact(nextPayloadOffset, payloadLength);
            if (nextPayloadOffset > MAX_ARTIFACT_BYTES) {
                throw new IllegalArgumentException("Compact chunk payload range exceeds budget");
            }
            // The payload digest stays raw for byte comparison, while the chunk root is read as
            // lowercase hex to match the plan's string roots.
            byte[] payloadDigest = reader.raw(DIGEST_BYTES);
            String chunkRoot = reader.digest();
            DirectoryEntry entry = new DirectoryEntry(position, actionCount, writeCount,
                    spanCount, payloadOffset, payloadLength, payloadDigest, chunkRoot);
            // Positions must rise strictly under ChunkPosition's ordering; putIfAbsent below
            // repeats the duplicate check through the map.
            if (previousPosition != null && previousPosition.compareTo(position) >= 0) {
                throw new IllegalArgumentException("Compact chunk directory is duplicate or noncanonical");
            }
            if (directory.putIfAbsent(position, entry) != null) {
                throw new IllegalArgumentException("Duplicate compact chunk directory entry");
            }
            previousPosition = position;
        }
        // The stored total must equal the end of the last directory range and also exactly the
        // bytes left before the trailer.
        int aggregatePayloadLength = reader.nonnegativeInt("aggregate chunk payload length");
        if (aggregatePayloadLength != nextPayloadOffset
                || reader.remaining() != aggregatePayloadLength) {
            throw new IllegalArgumentException("Compact chunk payload length, offsets or trailing bytes disagree");
        }
        // Directory offsets are added to this position, the first byte after the aggregate length,
        // to find each payload.
        int payloadStart = reader.position();

        // Every chunk payload digest is verified here; the payloads themselves are decoded lazily.
        for (DirectoryEntry entry : directory.values()) {
            // The contiguity and total checks above guarantee each range lies inside the payload
            // area, so every chunk is digest-checked here even though none is decoded.
            byte[] actualPayloadDigest = sha256(
                    artifact, Math.addExact(payloadStart, entry.offset()), entry.length());
            if (!MessageDigest.isEqual(entry.payloadDigest(), actualPayloadDigest)) {
                throw new IllegalArgumentException(
                        "Compact chunk payload SHA-256 digest mismatch at " + entry.position());
            }
        }
        // Skipping moves the reader to the trailer boundary; the remaining check repeats the
        // earlier total check after the move.
        reader.skip(aggregatePayloadLength);
        if (reader.remaining() != 0) {
            throw new IllegalArgumentException("Trailing bytes after compact chunk payload");
        }
        // The recomputed root covers identity, placement roots and each chunk's position and
        // stored root; chunk contents enter only through those roots, and each root is checked
        // against its decoded chunk when that chunk is decoded.
        String actualRoot = calculatePlanRoot(identity, placements, directory.values());
        if (!expectedRoot.equals(actualRoot)) {
            throw new IllegalArgumentException("Compact execution-plan root digest mismatch");
        }
        // Placements become an immutable copy and the directory an unmodifiable view; the
        // validated copy of the artifact is kept for later lazy decoding.
        return new CompactPlan(artifact, payloadStart, expectedRoot, identity,
                List.copyOf(placements), dictionaries,
                Collections.unmodifiableNavigableMap(directory));
    }

    /** Verifies, decodes every chunk and proves the decoded aggregate encodes identically. */
    public static TerracedCityExecutionPlan decode(byte[] bytes) {
        // open performs all structural and digest checks first; decodeFully then adds per-chunk
        // decoding, the plan root check and the re-encode comparison.
        return open(bytes).decodeFully();
    }

    /** Memory-bounded lazy reader; it validates the whole artifact and retains up to 64 decoded chunks. */
    public static final class CompactPlan {
        /**
         * The full validated artifact including its trailer; decodeChunk reads chunk payloads
         * straight from it.
         */
        private final byte[] encoded;
        /**
         * Absolute index of the first payload byte; each directory offset is added to it.
         */
        private final int payloadStart;
        private final String canonicalRootSha256;
        private final TerracedCityExecutionPlan.ExecutionIdentity identity;
        private final List<TerracedCityExecutionPlan.BuildingPlacementElevation> placements;
        private final Dictionaries dictionaries;
        private final NavigableMap<TerracedCityExecutionPlan.ChunkPosition, DirectoryEntry> directory;
        /**
         * Access-ordered LinkedHashMap used as an LRU cache: every get moves an entry to the end,
         * so the first key is always the least recently used. It is only touched from synchronized
         * methods.
         */
        private final LinkedHashMap<TerracedCityExecutionPlan.ChunkPosition,
                TerracedCityExecutionPlan.ChunkExecution> decodedChunks =
                new LinkedHashMap<>(MAX_CACHED_CHUNKS + 1, 0.75f, true);

        private CompactPlan(byte[] encoded, int payloadStart, String canonicalRootSha256,
                TerracedCityExecutionPlan.ExecutionIdentity identity,
                List<TerracedCityExecutionPlan.BuildingPlacementElevation> placements,
                Dictionaries dictionaries,
                NavigableMap<TerracedCityExecutionPlan.ChunkPosition, DirectoryEntry> directory) {
            this.encoded = encoded;
            this.payloadStart = payloadStart;
            this.canonicalRootSha256 = canonicalRootSha256;
            this.identity = identity;
            this.placements = placements;
            this.dictionaries = dictionaries;
            this.directory = directory;
        }

        public String schema() {
            return SCHEMA;
        }

        public String canonicalRootSha256() {
            return canonicalRootSha256;
        }

        public TerracedCityExecutionPlan.ExecutionIdentity identity() {
            return identity;
        }

        public List<TerracedCityExecutionPlan.BuildingPlacementElevation> buildingPlacements() {
            return placements;
        }

        public int chunkCount() {
            return directory.size();
        }

        public List<TerracedCityExecutionPlan.ChunkPosition> chunkPositions() {
            // Positions come back ascending because the directory is a sorted map view.
            return List.copyOf(directory.keySet());
        }

        /**
         * The size counts the 32-byte trailer as well.
         */
        public int encodedSizeBytes() {
            return encoded.length;
        }

        /** Compact artifacts are never runtime eligible. */
        public boolean runtimeEligible() {
            return RUNTIME_ELIGIBLE;
        }

        /**
         * Returns false unconditionally.
         */
        public boolean authorizesMaterialization() {
            return false;
        }

        public synchronized int decodedChunkCount() {
            return decodedChunks.size();
        }

        /** Decodes and canonically verifies only the requested chunk, caching the result. */
        public synchronized TerracedCityExecutionPlan.ChunkExecution requireChunk(int chunkX, int chunkZ) {
            // The lookup key is built from both coordinates; a position absent from the directory
            // is rejected rather than treated as an empty chunk.
            TerracedCityExecutionPlan.ChunkPosition position =
                    new TerracedCityExecutionPlan.ChunkPosition(chunkX, chunkZ);
            DirectoryEntry entry = directory.get(position);
            if (entry == null) {
                throw new IllegalArgumentException("Chunk is outside this compact closure");
            }
            // A cache hit also refreshes that entry's recency, since the map is access-ordered.
            TerracedCityExecutionPlan.ChunkExecution cached = decodedChunks.get(position);
            if (cached != null) {
                return cached;
            }
            // Decoding re-verifies position, counts and chunk root but not the payload digest,
            // which open already checked.
            TerracedCityExecutionPlan.ChunkExecution decoded =
                    decodeChunk(encoded, payloadStart, entry, dictionaries);
            decodedChunks.put(position, decoded);
            // The new chunk was just inserted last, so the first key is the least recently used;
            // with 64 chunks cached, decoding a 65th evicts whichever was touched longest ago.
            if (decodedChunks.size() > MAX_CACHED_CHUNKS) {
                TerracedCityExecutionPlan.ChunkPosition eldest =
                        decodedChunks.keySet().iterator().next();
                decodedChunks.remove(eldest);
            }
            return decoded;
        }

        /** Decodes, constructs and re-encodes the entire artifact to prove canonical storage. */
        public TerracedCityExecutionPlan decodeFully() {
            // Decodes every chunk straight from the artifact in ascending position order,
            // bypassing the cache so it neither reads nor fills it.
            List<TerracedCityExecutionPlan.ChunkExecution> chunks = new ArrayList<>(directory.size());
            for (DirectoryEntry entry : directory.values()) {
                chunks.add(decodeChunk(encoded, payloadStart, entry, dictionaries));
            }
            // Building the plan and comparing its own root checks that the plan's root calculation
            // agrees with the root stored in the header.
            TerracedCityExecutionPlan plan = new TerracedCityExecutionPlan(identity, placements, chunks);
            if (!canonicalRootSha256.equals(plan.canonicalRootSha256())) {
                throw new IllegalArgumentException("Decoded compact execution-plan root digest mismatch");
            }
            // Re-encoding rejects artifacts that decode cleanly but differ from what encode
            // produces, for example a dictionary holding extra sorted strings that nothing
            // references.
            byte[] reencoded = encode(plan);
            if (!Arrays.equals(encoded, reencoded)) {
                throw new IllegalArgumentException("Compact execution-plan bytes are not canonical");
            }
            return plan;
        }
    }

    /**
     * Payload layout: position, three counts, then actions, block writes and spans in that order;
     * decodeChunk reads the same sequence.
     */
    private static byte[] encodeChunk(TerracedCityExecutionPlan.ChunkExecution chunk, Dictionaries dictionaries) {
        // The Writer limit enforces the 8 MiB payload ceiling as bytes are appended.
        Writer writer = new Writer(MAX_CHUNK_PAYLOAD_BYTES);
        writer.signedInt(chunk.position().x());
        writer.signedInt(chunk.position().z());
        writer.unsignedInt(chunk.nativeTileActions().size());
        writer.unsignedInt(chunk.writes().size());
        writer.unsignedInt(chunk.protectedSpans().size());
        for (TerracedCityExecutionPlan.NativeTileAction action : chunk.nativeTileActions()) {
            writeAction(writer, action, dictionaries.strings());
        }
        for (TerracedCityExecutionPlan.BlockWrite write : chunk.writes()) {
            writeBlockWrite(writer, chunk.position(), write, dictionaries);
        }
        for (TerracedCityExecutionPlan.ProtectedVoxelSpan span : chunk.protectedSpans()) {
            writeSpan(writer, chunk.position(), span, dictionaries);
        }
        return writer.toByteArray();
    }

    private static TerracedCityExecutionPlan.ChunkExecution decodeChunk(
            byte[] encoded, int payloadStart, DirectoryEntry entry, Dictionaries dictionaries) {
        // The reader covers payloadStart + offset through offset + length, so it cannot read past
        // this chunk even if a count claims more items than the bytes hold.
        int absoluteStart = Math.addExact(payloadStart, entry.offset());
        Reader reader = new Reader(encoded, absoluteStart,
                Math.addExact(absoluteStart, entry.length()));
        int x = reader.signedInt();
        int z = reader.signedInt();
        if (x != entry.position().x() || z != entry.position().z()) {
            throw new IllegalArgumentException("Chunk payload position differs from directory");
        }
        // The same bounds as the directory, after which each count must equal the directory
        // entry's.
        int actionCount = reader.count(1, "chunk native action count");
        int writeCount = reader.count(16384, "chunk write count");
        int spanCount = reader.count(512, "chunk protected span count");
        if (actionCount != entry.actionCount()
                || writeCount != entry.writeCount()
                || spanCount != entry.spanCount()) {
            throw new IllegalArgumentException("Chunk payload counts differ from directory");
        }
        List<TerracedCityExecutionPlan.NativeTileAction> actions = new ArrayList<>(actionCount);
        List<TerracedCityExecutionPlan.BlockWrite> writes = new ArrayList<>(writeCount);
        List<TerracedCityExecutionPlan.ProtectedVoxelSpan> spans = new ArrayList<>(spanCount);
        for (int index = 0; index < actionCount; index++) {
            actions.add(readAction(reader, dictionaries.strings()));
        }
        for (int index = 0; index < writeCount; index++) {
            writes.add(readBlockWrite(reader, entry.position(), dictionaries));
        }
        for (int index = 0; index < spanCount; index++) {
            spans.add(readSpan(reader, entry.position(), dictionaries));
        }
        // Every payload byte must be consumed; leftovers mean the bytes do not match the declared
        // counts.
        if (reader.remaining() != 0) {
            throw new IllegalArgumentException("Trailing bytes inside compact chunk payload");
        }
        TerracedCityExecutionPlan.ChunkExecution chunk =
                new TerracedCityExecutionPlan.ChunkExecution(x, z, actions, writes, spans);
        // The root recomputed by ChunkExecution must equal the directory's root, which is also
        // what calculatePlanRoot hashed during open.
        if (!entry.chunkRoot().equals(chunk.canonicalRootSha256())) {
            throw new IllegalArgumentException("Compact chunk canonical root digest mismatch");
        }
        return chunk;
    }

    /**
     * Identity layout: seed as 8 fixed bytes, dimension ID, Y range, city ID, then catalog, asset,
     * registry, palette, Lost Cities, terrain, corridor and engineering fields, ending with the
     * identity's own root. readIdentity must consume them in exactly this order.
     */
    private static void writeIdentity(Writer writer, TerracedCityExecutionPlan.ExecutionIdentity identity,
                                      Dictionary strings) {
        writer.fixedLong(identity.worldSeed());
        writer.index(strings, identity.dimensionId());
        writer.signedInt(identity.minimumY());
        writer.signedInt(identity.maximumYExclusive());
        writer.index(strings, identity.cityId());
        writer.digest(identity.parentLayoutRootSha256());
        writer.index(strings, identity.catalog().catalogId());
        // Catalog generation uses the unsigned varint long form, so a negative generation throws
        // here.
        writer.unsignedLong(identity.catalog().generation());
        writer.digest(identity.catalog().rootSha256());
        writer.index(strings, identity.nativeAssets().contractId());
        writer.digest(identity.nativeAssets().rootSha256());
        writer.digest(identity.supplementalRegistryRootSha256());
        writer.digest(identity.terraceMaterialPaletteRootSha256());
        // The binding kind written is always this constant, not a value taken from the identity.
        writer.index(strings, LOST_CITIES_BINDING_KIND);
        writer.digest(identity.lostCities().runtimeRootSha256());
        writer.digest(identity.lostCities().materializationRootSha256());
        writer.digest(identity.terrainRootSha256());
        writer.digest(identity.corridorRootSha256());
        writer.digest(identity.engineeringRootSha256());
        // The identity root is stored so readIdentity can compare it with the root recomputed from
        // the decoded fields.
        writer.digest(identity.canonicalRootSha256());
    }

    private static TerracedCityExecutionPlan.ExecutionIdentity readIdentity(
            Reader reader, Dictionary strings) {
        // Java evaluates constructor arguments left to right, so these nested reads consume the
        // stream in the order writeIdentity wrote it; moving any argument would misparse every
        // field after it.
        TerracedCityExecutionPlan.ExecutionIdentity identity =
                new TerracedCityExecutionPlan.ExecutionIdentity(
                        reader.fixedLong(), reader.value(strings, "dimension ID"),
                        reader.signedInt(), reader.signedInt(), reader.value(strings, "city ID"),
                        reader.digest(),
                        new TerracedCityExecutionPlan.CatalogBinding(
                                reader.value(strings, "catalog ID"), reader.unsignedLong(),
                                reader.digest()),
                        new TerracedCityExecutionPlan.NativeAssetBinding(
                                reader.value(strings, "native asset contract ID"),
                                reader.digest()),
                        reader.digest(), reader.digest(), readLostCitiesBinding(reader, strings),
                        reader.digest(), reader.digest(), reader.digest());
        // The stored root is read last and must equal the root the constructed identity computes.
        if (!reader.digest().equals(identity.canonicalRootSha256())) {
            throw new IllegalArgumentException("Compact execution identity root digest mismatch");
        }
        return identity;
    }

    private static TerracedCityExecutionPlan.LostCitiesBinding readLostCitiesBinding(
            Reader reader, Dictionary strings) {
        // The kind only has to be a valid string index; its value is not compared with the
        // constant.
        reader.value(strings, "Lost Cities semantic binding kind");
        return new TerracedCityExecutionPlan.LostCitiesBinding(
                reader.digest(), reader.digest());
    }

    /**
     * Placement layout: four string IDs, asset root, pad ID, origin chunk, source size, transform,
     * vertical placement, tiles, and finally the placement root used for verification on read.
     */
    private static void writePlacement(Writer writer,
                                       TerracedCityExecutionPlan.BuildingPlacementElevation placement,
                                       Dictionary strings) {
        writer.index(strings, placement.placementId());
        writer.index(strings, placement.buildingId());
        writer.index(strings, placement.multibuildingId());
        writer.index(strings, placement.nativeAssetId());
        writer.digest(placement.nativeAssetRootSha256());
        writer.index(strings, placement.padId());
        writer.signedInt(placement.originChunkX());
        writer.signedInt(placement.originChunkZ());
        // Width and depth are written unsigned; readPlacement caps each at 4096.
        writer.unsignedInt(placement.sourceWidthTiles());
        writer.unsignedInt(placement.sourceDepthTiles());
        // Enums are stored by ordinal, so reordering an enum's constants changes what existing
        // artifacts decode to.
        writer.enumeration(placement.transform());
        writeVertical(writer, placement.verticalPlacement());
        writer.unsignedInt(placement.tiles().size());
        for (TerracedCityExecutionPlan.TileBinding tile : placement.tiles()) {
            writeTile(writer, tile, strings);
        }
        writer.digest(placement.canonicalRootSha256());
    }

    private static TerracedCityExecutionPlan.BuildingPlacementElevation readPlacement(
            Reader reader, Dictionary strings) {
        String placementId = reader.value(strings, "placement ID");
        String buildingId = reader.value(strings, "building ID");
        String multibuildingId = reader.value(strings, "multibuilding ID");
        String nativeAssetId = reader.value(strings, "native asset ID");
        String nativeAssetRoot = reader.digest();
        String padId = reader.value(strings, "pad ID");
        int originChunkX = reader.signedInt();
        int originChunkZ = reader.signedInt();
        // Same 4096 cap for width and depth as for the tile count below.
        int sourceWidth = reader.count(4096, "source width tiles");
        int sourceDepth = reader.count(4096, "source depth tiles");
        TerracedCityExecutionPlan.LostCitiesTransform transform = reader.enumeration(
                TerracedCityExecutionPlan.LostCitiesTransform.class, "Lost Cities transform");
        LostCitiesVerticalPlacement verticalPlacement = readVertical(reader);
        // At most 4096 tiles per placement; open additionally caps the sum across placements.
        int tileCount = reader.count(4096, "tile count");
        List<TerracedCityExecutionPlan.TileBinding> tiles = new ArrayList<>(tileCount);
        for (int index = 0; index < tileCount; index++) {
            tiles.add(readTile(reader, strings));
        }
        TerracedCityExecutionPlan.BuildingPlacementElevation placement =
                new TerracedCityExecutionPlan.BuildingPlacementElevation(
                        placementId, buildingId, multibuildingId, nativeAssetId, nativeAssetRoot,
                        padId, originChunkX, originChunkZ, sourceWidth, sourceDepth, transform,
                        verticalPlacement, tiles);
        // The stored placement root is read after the tiles and must match the root of the rebuilt
        // placement.
        if (!reader.digest().equals(placement.canonicalRootSha256())) {
            throw new IllegalArgumentException("Compact building placement root digest mismatch");
        }
        return placement;
    }

    /**
     * Tile layout: two string indices, six zig-zag ints for source, transformed and world
     * coordinates, the transform ordinal and the Y offset; readTile mirrors it through
     * left-to-right argument evaluation.
     */
    private static void writeTile(Writer writer, TerracedCityExecutionPlan.TileBinding tile,
                                  Dictionary strings) {
        writer.index(strings, tile.multibuildingId());
        writer.index(strings, tile.nativeBuildingId());
        writer.signedInt(tile.sourceTileX());
        writer.signedInt(tile.sourceTileZ());
        writer.signedInt(tile.transformedTileX());
        writer.signedInt(tile.transformedTileZ());
        writer.signedInt(tile.worldChunkX());
        writer.signedInt(tile.worldChunkZ());
        writer.enumeration(tile.transform());
        writer.signedInt(tile.nativePartOffsetDeltaY());
    }

    private static TerracedCityExecutionPlan.TileBinding readTile(Reader reader, Dictionary strings) {
        return new TerracedCityExecutionPlan.TileBinding(
                reader.value(strings, "tile multibuilding ID"),
                reader.value(strings, "native building ID"),
                reader.signedInt(), reader.signedInt(), reader.signedInt(), reader.signedInt(),
                reader.signedInt(), reader.signedInt(),
                reader.enumeration(TerracedCityExecutionPlan.LostCitiesTransform.class,
                        "tile transform"),
                reader.signedInt());
    }

    /**
     * Action layout: the placement's identifying strings and asset root, the six tile coordinates,
     * the transform and the vertical placement; no per-action digest is stored.
     */
    private static void writeAction(Writer writer,
                                    TerracedCityExecutionPlan.NativeTileAction action,
                                    Dictionary strings) {
        writer.index(strings, action.placementId());
        writer.index(strings, action.multibuildingId());
        writer.index(strings, action.nativeBuildingId());
        writer.index(strings, action.nativeAssetId());
        writer.digest(action.nativeAssetRootSha256());
        writer.index(strings, action.padId());
        writer.signedInt(action.sourceTileX());
        writer.signedInt(action.sourceTileZ());
        writer.signedInt(action.transformedTileX());
        writer.signedInt(action.transformedTileZ());
        writer.signedInt(action.worldChunkX());
        writer.signedInt(action.worldChunkZ());
        writer.enumeration(action.transform());
        writeVertical(writer, action.verticalPlacement());
    }

    private static TerracedCityExecutionPlan.NativeTileAction readAction(
            Reader reader, Dictionary strings) {
        return new TerracedCityExecutionPlan.NativeTileAction(
                reader.value(strings, "action placement ID"),
                reader.value(strings, "action multibuilding ID"),
                reader.value(strings, "action native building ID"),
                reader.value(strings, "action native asset ID"), reader.digest(),
                reader.value(strings, "action pad ID"),
                reader.signedInt(), reader.signedInt(), reader.signedInt(), reader.signedInt(),
                reader.signedInt(), reader.signedInt(),
                reader.enumeration(TerracedCityExecutionPlan.LostCitiesTransform.class,
                        "action transform"),
                readVertical(reader));
    }

    private static void writeBlockWrite(Writer writer, TerracedCityExecutionPlan.ChunkPosition position,
                                        TerracedCityExecutionPlan.BlockWrite write,
                                        Dictionaries dictionaries) {
        // Converts absolute X and Z to offsets inside the 16 by 16 chunk: chunk (-2, 3) spans X
        // -32..-17 and Z 48..63, so voxel X -27, Z 50 gives local (5, 2).
        int minimumX = Math.multiplyExact(position.x(), 16);
        int minimumZ = Math.multiplyExact(position.z(), 16);
        int localX = Math.subtractExact(write.voxel().x(), minimumX);
        int localZ = Math.subtractExact(write.voxel().z(), minimumZ);
        // Only offsets 0 to 15 fit in a nibble, so a write outside its chunk is rejected instead
        // of wrapping.
        if (localX < 0 || localX > 15 || localZ < 0 || localZ > 15) {
            throw new IllegalArgumentException("Block write lies outside its compact chunk");
        }
        // X goes in the high nibble and Z in the low one, so local (5, 2) is written as 0x52.
        writer.oneByte((localX << 4) | localZ);
        // Y is not tied to the chunk, so it is stored as a full zig-zag int.
        writer.signedInt(write.voxel().y());
        writer.enumeration(write.operation());
        // State, owner, semantic and variant each index their own dictionary, so a string used in
        // two categories gets a separate entry in each.
        writer.index(dictionaries.states(), write.resolvedState());
        writer.index(dictionaries.owners(), write.owner());
        writer.index(dictionaries.semantics(), write.semanticKind());
        writer.enumeration(write.placementRole());
        writer.enumeration(write.mode());
        // An absent variant is written as 0 and a present one as its index plus one.
        writer.optionalIndex(dictionaries.variants(), write.supplementalVariantId());
        writer.enumeration(write.minecraftMirror());
        writer.enumeration(write.minecraftRotation());
        // Three booleans in one byte: bit 0 block entity data, bit 1 fluid, bit 2 scheduled tick;
        // entity data plus tick gives 5.
        writer.oneByte((write.hasBlockEntityData() ? 1 : 0)
                | (write.containsFluid() ? 2 : 0)
                | (write.requiresScheduledTick() ? 4 : 0));
    }

    private static TerracedCityExecutionPlan.BlockWrite readBlockWrite(
            Reader reader, TerracedCityExecutionPlan.ChunkPosition position, Dictionaries dictionaries) {
        // Reverse of writeBlockWrite: 0x52 in chunk (-2, 3) gives X -32 + 5 = -27 and Z 48 + 2 =
        // 50. Any byte is a valid pair since each nibble is 0 to 15.
        int packedLocal = reader.oneByte();
        int localX = packedLocal >>> 4;
        int localZ = packedLocal & 0x0F;
        int x = Math.addExact(Math.multiplyExact(position.x(), 16), localX);
        int z = Math.addExact(Math.multiplyExact(position.z(), 16), localZ);
        // Y is read here, right after the packed byte, matching the write order.
        TerracedCityExecutionPlan.Voxel voxel = new TerracedCityExecutionPlan.Voxel(x, reader.signedInt(), z);
        TerracedCityExecutionPlan.WriteOperation operation =
                reader.enumeration(TerracedCityExecutionPlan.WriteOperation.class, "write operation");
        String resolvedState = reader.value(dictionaries.states(), "resolved block state");
        String owner = reader.value(dictionaries.owners(), "write owner");
        String semanticKind = reader.value(dictionaries.semantics(), "write semantic kind");
        TerracedCityExecutionPlan.PlacementRole placementRole =
                reader.enumeration(TerracedCityExecutionPlan.PlacementRole.class, "placement role");
        TerracedCityExecutionPlan.WriteMode mode =
                reader.enumeration(TerracedCityExecutionPlan.WriteMode.class, "write mode");
        Optional<String> variant = reader.optionalValue(dictionaries.variants(), "supplemental variant");
        TerracedCityExecutionPlan.MinecraftMirror mirror =
                reader.enumeration(TerracedCityExecutionPlan.MinecraftMirror.class, "Minecraft mirror");
        TerracedCityExecutionPlan.MinecraftRotation rotation =
                reader.enumeration(TerracedCityExecutionPlan.MinecraftRotation.class, "Minecraft rotation");
        int flags = reader.oneByte();
        // Only the three known bits may be set; a byte such as 8 fails.
        if ((flags & ~0x07) != 0) {
            throw new IllegalArgumentException("Unknown compact block-write flags");
        }
        return new TerracedCityExecutionPlan.BlockWrite(
                voxel, operation, resolvedState, owner, semanticKind, placementRole, mode,
                variant, mirror, rotation, (flags & 1) != 0, (flags & 2) != 0,
                (flags & 4) != 0);
    }

    /**
     * Span layout: protection ID from the general string dictionary, minimum and maximum corners
     * as local voxels, then owner and semantic indices shared with block writes.
     */
    private static void writeSpan(Writer writer, TerracedCityExecutionPlan.ChunkPosition position,
                                  TerracedCityExecutionPlan.ProtectedVoxelSpan span, Dictionaries dictionaries) {
        writer.index(dictionaries.strings(), span.protectionId());
        writeLocalVoxel(writer, position, span.minimum());
        writeLocalVoxel(writer, position, span.maximum());
        writer.index(dictionaries.owners(), span.owner());
        writer.index(dictionaries.semantics(), span.semanticKind());
    }

    private static TerracedCityExecutionPlan.ProtectedVoxelSpan readSpan(
            Reader reader, TerracedCityExecutionPlan.ChunkPosition position, Dictionaries dictionaries) {
        String protectionId = reader.value(dictionaries.strings(), "protection ID");
        TerracedCityExecutionPlan.Voxel minimum = readLocalVoxel(reader, position);
        TerracedCityExecutionPlan.Voxel maximum = readLocalVoxel(reader, position);
        return new TerracedCityExecutionPlan.ProtectedVoxelSpan(
                protectionId, minimum, maximum,
                reader.value(dictionaries.owners(), "protection owner"),
                reader.value(dictionaries.semantics(), "protection semantic kind"));
    }

    private static void writeLocalVoxel(Writer writer,
                                        TerracedCityExecutionPlan.ChunkPosition position,
                                        TerracedCityExecutionPlan.Voxel voxel) {
        // Same nibble packing and Y encoding as block writes, so both corners of a span must lie
        // inside the span's chunk column.
        int localX = Math.subtractExact(voxel.x(), Math.multiplyExact(position.x(), 16));
        int localZ = Math.subtractExact(voxel.z(), Math.multiplyExact(position.z(), 16));
        if (localX < 0 || localX > 15 || localZ < 0 || localZ > 15) {
            throw new IllegalArgumentException("Protected voxel lies outside compact chunk");
        }
        writer.oneByte((localX << 4) | localZ);
        writer.signedInt(voxel.y());
    }

    private static TerracedCityExecutionPlan.Voxel readLocalVoxel(
            Reader reader, TerracedCityExecutionPlan.ChunkPosition position) {
        // The packed byte comes first and Y second in the stream; Z is computed last only from the
        // byte already read.
        int combined = reader.oneByte();
        int x = Math.addExact(Math.multiplyExact(position.x(), 16), combined >>> 4);
        int y = reader.signedInt();
        int z = Math.addExact(Math.multiplyExact(position.z(), 16), combined & 15);
        return new TerracedCityExecutionPlan.Voxel(x, y, z);
    }

    /**
     * Seven zig-zag ints in a fixed order; readVertical passes them to the constructor in the same
     * order.
     */
    private static void writeVertical(Writer writer, LostCitiesVerticalPlacement placement) {
        writer.signedInt(placement.groundLevel());
        writer.signedInt(placement.padFirstFreeY());
        writer.signedInt(placement.authoredRoadSurfaceY());
        writer.signedInt(placement.sourceMinimumY());
        writer.signedInt(placement.sourceMaximumY());
        writer.signedInt(placement.dimensionMinimumY());
        writer.signedInt(placement.dimensionMaximumYExclusive());
    }

    private static LostCitiesVerticalPlacement readVertical(Reader reader) {
        return new LostCitiesVerticalPlacement(
                reader.signedInt(), reader.signedInt(), reader.signedInt(), reader.signedInt(),
                reader.signedInt(), reader.signedInt(), reader.signedInt());
    }

    /**
     * Rebuilds the plan root from header data alone: schema, publication state, identity root,
     * each placement root in order, chunk count, then each chunk's X, Z and root in directory
     * order. No chunk payload is decoded for it.
     */
    private static String calculatePlanRoot(
            TerracedCityExecutionPlan.ExecutionIdentity identity,
            List<TerracedCityExecutionPlan.BuildingPlacementElevation> placements,
            Iterable<DirectoryEntry> directory) {
        RootHasher hasher = new RootHasher("dtc-cities:terraced-city-execution-plan:v4");
        hasher.text("schema", "dtc-cities:terraced-city-execution-plan:v4");
        // The publication state is hashed by enum name and is always EXACT_UNPUBLISHED here.
        hasher.text("publication_state", TerracedCityExecutionPlan.PublicationState.EXACT_UNPUBLISHED.name());
        hasher.text("identity_root_sha256", identity.canonicalRootSha256());
        hasher.integer("building_placement_count", placements.size());
        for (TerracedCityExecutionPlan.BuildingPlacementElevation placement : placements) {
            hasher.text("building_placement_root_sha256", placement.canonicalRootSha256());
        }
        // The count is hashed before any entry, so it is gathered in a first pass and the Iterable
        // is walked a second time for the entries.
        int chunkCount = 0;
        for (DirectoryEntry entry : directory) {
            chunkCount++;
        }
        hasher.integer("chunk_count", chunkCount);
        for (DirectoryEntry entry : directory) {
            hasher.integer("chunk_x", entry.position().x());
            hasher.integer("chunk_z", entry.position().z());
            hasher.text("chunk_execution_root_sha256", entry.chunkRoot());
        }
        return hasher.finish();
    }

    /**
     * Result of encode's first pass for one chunk, carrying the payload and the values its
     * directory entry needs.
     */
    private record EncodedChunk(TerracedCityExecutionPlan.ChunkExecution chunk, int offset,
                                byte[] payload, byte[] payloadDigest, String chunkRoot) {
    }

    /**
     * One directory entry as parsed by open; the constructor clones the digest array on the way in
     * and the accessor clones it on the way out, so changes to either array never reach the stored
     * one.
     */
    private record DirectoryEntry(TerracedCityExecutionPlan.ChunkPosition position,
                                  int actionCount, int writeCount, int spanCount,
                                  int offset, int length, byte[] payloadDigest,
                                  String chunkRoot) {
        private DirectoryEntry(TerracedCityExecutionPlan.ChunkPosition position,
                               int actionCount, int writeCount, int spanCount, int offset,
                               int length, byte[] payloadDigest, String chunkRoot) {
            payloadDigest = payloadDigest.clone();
            this.position = position;
            this.actionCount = actionCount;
            this.writeCount = writeCount;
            this.spanCount = spanCount;
            this.offset = offset;
            this.length = length;
            this.payloadDigest = payloadDigest;
            this.chunkRoot = chunkRoot;
        }

        @Override
        public byte[] payloadDigest() {
            return payloadDigest.clone();
        }
    }

    /**
     * The five string tables shared by the header and every chunk payload.
     */
    private record Dictionaries(Dictionary strings, Dictionary states, Dictionary owners,
                                Dictionary semantics, Dictionary variants) {
        /**
         * Collects each string the encoder will index into per-category TreeSets, which sort by
         * String.compareTo and drop duplicates, so a string's index is its rank in sorted order. A
         * field left out here would make requireIndex throw during encoding.
         */
        private static Dictionaries from(TerracedCityExecutionPlan plan) {
            TreeSet<String> strings = new TreeSet<>();
            TreeSet<String> states = new TreeSet<>();
            TreeSet<String> owners = new TreeSet<>();
            TreeSet<String> semantics = new TreeSet<>();
            TreeSet<String> variants = new TreeSet<>();
            TerracedCityExecutionPlan.ExecutionIdentity identity = plan.identity();
            // The binding kind constant is always added, so the string dictionary has at least one
            // entry.
            Collections.addAll(strings, identity.dimensionId(), identity.cityId(),
                    identity.catalog().catalogId(),
                    identity.nativeAssets().contractId(), LOST_CITIES_BINDING_KIND);
            for (TerracedCityExecutionPlan.BuildingPlacementElevation placement : plan.buildingPlacements()) {
                Collections.addAll(strings, placement.placementId(), placement.buildingId(),
                        placement.multibuildingId(), placement.nativeAssetId(),
                        placement.padId());
                for (TerracedCityExecutionPlan.TileBinding tile : placement.tiles()) {
                    strings.add(tile.multibuildingId());
                    strings.add(tile.nativeBuildingId());
                }
            }
            for (TerracedCityExecutionPlan.ChunkExecution chunk : plan.chunks()) {
                for (TerracedCityExecutionPlan.NativeTileAction action : chunk.nativeTileActions()) {
                    Collections.addAll(strings, action.placementId(), action.multibuildingId(),
                            action.nativeBuildingId(), action.nativeAssetId(), action.padId());
                }
                for (TerracedCityExecutionPlan.BlockWrite write : chunk.writes()) {
                    states.add(write.resolvedState());
                    owners.add(write.owner());
                    semantics.add(write.semanticKind());
                    // Only present variants are collected; absence is written as 0 by
                    // optionalIndex and needs no entry.
                    write.supplementalVariantId().ifPresent(variants::add);
                }
                for (TerracedCityExecutionPlan.ProtectedVoxelSpan span : chunk.protectedSpans()) {
                    strings.add(span.protectionId());
                    owners.add(span.owner());
                    semantics.add(span.semanticKind());
                }
            }
            return new Dictionaries(Dictionary.of(strings, "string"), Dictionary.of(states, "state"),
                    Dictionary.of(owners, "owner"), Dictionary.of(semantics, "semantic"),
                    Dictionary.of(variants, "variant"));
        }

        private void writeTo(Writer writer) {
            strings.writeTo(writer);
            states.writeTo(writer);
            owners.writeTo(writer);
            semantics.writeTo(writer);
            variants.writeTo(writer);
        }

        private static Dictionaries readFrom(Reader reader) {
            return new Dictionaries(Dictionary.readFrom(reader, "string"), Dictionary.readFrom(reader, "state"),
                    Dictionary.readFrom(reader, "owner"), Dictionary.readFrom(reader, "semantic"),
                    Dictionary.readFrom(reader, "variant"));
        }
    }

    /**
     * Immutable list of strings plus a reverse map from each string to its list position.
     */
    private static final class Dictionary {
        private final List<String> values;
        private final Map<String, Integer> indices;
        private final String subject;

        private Dictionary(List<String> values, String subject) {
            // Indices follow list order: for values a, c, d the map gives c the index 1.
            this.values = List.copyOf(values);
            this.subject = subject;
            Map<String, Integer> builder = new HashMap<>();
            for (int index = 0; index < values.size(); index++) {
                builder.put(values.get(index), index);
            }
            this.indices = Map.copyOf(builder);
        }

        /**
         * The incoming set is a sorted TreeSet from Dictionaries.from, so list order equals sorted
         * order.
         */
        private static Dictionary of(Set<String> values, String subject) {
            if (values.size() > MAX_DICTIONARY_ENTRIES) {
                throw new IllegalArgumentException("Compact " + subject + " dictionary too large");
            }
            return new Dictionary(List.copyOf(values), subject);
        }

        /**
         * The entry count followed by each string as length-prefixed UTF-8.
         */
        private void writeTo(Writer writer) {
            writer.unsignedInt(values.size());
            for (String value : values) {
                writer.utf8(value);
            }
        }

        /**
         * Strictly ascending order is required, which is exactly what a TreeSet yields on encode,
         * so each dictionary has one accepted byte form.
         */
        private static Dictionary readFrom(Reader reader, String subject) {
            int count = reader.count(MAX_DICTIONARY_ENTRIES, subject + " dictionary count");
            List<String> values = new ArrayList<>(count);
            String previous = null;
            for (int index = 0; index < count; index++) {
                String value = reader.utf8(subject + " dictionary value");
                if (previous != null && previous.compareTo(value) >= 0) {
                    throw new IllegalArgumentException("Compact " + subject
                            + " dictionary is duplicate or unsorted");
                }
                previous = value;
                values.add(value);
            }
            return new Dictionary(values, subject);
        }

        /**
         * Throws when encoding meets a string that Dictionaries.from did not collect.
         */
        private int requireIndex(String value) {
            Integer index = indices.get(value);
            if (index == null) {
                throw new IllegalArgumentException(
                        "Value is absent from compact " + subject + " dictionary");
            }
            return index;
        }

        /**
         * Bounds-checked lookup used by Reader.value and Reader.optionalValue.
         */
        private String value(int index) {
            if (index < 0 || index >= values.size()) {
                throw new IllegalArgumentException(
                        "Compact " + subject + " dictionary index is out of bounds");
            }
            return values.get(index);
        }
    }

    /**
     * Appends encoded fields to an in-memory buffer and refuses any write that would take the
     * buffer past its limit.
     */
    private static final class Writer {
        private final ByteArrayOutputStream output = new ByteArrayOutputStream();
        private final int limit;

        private Writer(int limit) {
            this.limit = limit;
        }

        /**
         * Every varint byte passes through here, so each one is counted against the limit.
         */
        private void oneByte(int value) {
            if (value < 0 || value > 0xFF) {
                throw new IllegalArgumentException("Compact byte value is outside bounds");
            }
            ensure(1);
            output.write(value);
        }

        /**
         * Copies bytes as they are with no length prefix; the reader must know the length from the
         * format.
         */
        private void raw(byte[] bytes) {
            ensure(bytes.length);
            output.writeBytes(bytes);
        }

        /**
         * Eight bytes in big-endian order, ByteBuffer's default.
         */
        private void fixedLong(long value) {
            raw(ByteBuffer.allocate(Long.BYTES).putLong(value).array());
        }

        /**
         * Varint with 7 bits per byte, low bits first, high bit set on every byte but the last:
         * 300 becomes 0xAC 0x02, values below 128 take one byte and the maximum 2^32 − 1 takes
         * five.
         */
        private void unsignedInt(long value) {
            if (value < 0 || value > 0xFFFF_FFFFL) {
                throw new IllegalArgumentException("Compact unsigned int is outside bounds");
            }
            do {
                int payload = (int) (value & 0x7FL);
                value >>>= 7;
                oneByte(value == 0 ? payload : payload | 0x80);
            } while (value != 0);
        }

        private void signedInt(int value) {
            // Zig-zag maps small magnitudes of either sign to small unsigned values, 0 to 0, −1 to
            // 1, 1 to 2, −2 to 3, so negative coordinates stay short.
            long zigZag = (((long) value << 1) ^ (value >> 31)) & 0xFFFF_FFFFL;
            unsignedInt(zigZag);
        }

        /**
         * Same varint scheme over a non-negative long, up to nine bytes for its 63 bits.
         */
        private void unsignedLong(long value) {
            if (value < 0) {
                throw new IllegalArgumentException("Compact unsigned long is outside bounds");
            }
            do {
                int payload = (int) (value & 0x7FL);
                value >>>= 7;
                oneByte(value == 0 ? payload : payload | 0x80);
            } while (value != 0);
        }

        private void enumeration(Enum<?> value) {
            unsignedInt(value.ordinal());
        }

        private void index(Dictionary dictionary, String value) {
            unsignedInt(dictionary.requireIndex(value));
        }

        private void optionalIndex(Dictionary dictionary, Optional<String> value) {
            // Zero stands for absent; otherwise the index plus one, so index 0 is written as 1.
            long encoded = value.map(text -> (long) dictionary.requireIndex(text) + 1L).orElse(0L);
            unsignedInt(encoded);
        }

        /**
         * Parses hex text and stores the 32 raw bytes; non-hex characters, odd length or a byte
         * count other than 32 are rejected.
         */
        private void digest(String value) {
            try {
                byte[] decoded = HexFormat.of().parseHex(value);
                if (decoded.length != DIGEST_BYTES) {
                    throw new IllegalArgumentException();
                }
                raw(decoded);
            } catch (IllegalArgumentException exception) {
                throw new IllegalArgumentException("Noncanonical compact SHA-256 digest", exception);
            }
        }

        /**
         * Length-prefixed UTF-8 whose length must be 1 to 2048 bytes, the same range Reader.utf8
         * accepts.
         */
        private void utf8(String value) {
            byte[] bytes = Objects.requireNonNull(value, "compact dictionary string")
                    .getBytes(StandardCharsets.UTF_8);
            if (bytes.length < 1 || bytes.length > MAX_DICTIONARY_STRING_BYTES) {
                throw new IllegalArgumentException("Compact dictionary string exceeds byte budget");
            }
            unsignedInt(bytes.length);
            raw(bytes);
        }

        private byte[] toByteArray() {
            return output.toByteArray();
        }

        /**
         * Long arithmetic keeps size plus length from overflowing int before the comparison.
         */
        private void ensure(int bytes) {
            if (bytes < 0 || (long) output.size() + bytes > limit) {
                throw new IllegalArgumentException("Compact binary section exceeds byte budget");
            }
        }
    }

    /**
     * Reads fields from the range [position, limit) of an array, throwing IllegalArgumentException
     * on anything truncated, overlong, out of range or malformed.
     */
    private static final class Reader {
        private final byte[] bytes;
        private final int limit;
        private int position;

        private Reader(byte[] bytes, int position, int limit) {
            this.bytes = bytes;
            this.position = position;
            this.limit = limit;
            // The range must lie inside the array and may not run backwards.
            if (position < 0 || limit < position || limit > bytes.length) {
                throw new IllegalArgumentException("Invalid compact binary bounds");
            }
        }

        private int position() {
            return position;
        }

        private int remaining() {
            return limit - position;
        }

        private int oneByte() {
            requireAvailable(1);
            // Masks to 0..255 because Java bytes are signed.
            return bytes[position++] & 0xFF;
        }

        private byte[] raw(int length) {
            requireAvailable(length);
            byte[] result = Arrays.copyOfRange(bytes, position, position + length);
            position += length;
            return result;
        }

        private void skip(int length) {
            requireAvailable(length);
            position += length;
        }

        /**
         * Reads at most five varint bytes; the fifth may carry only four payload bits, since 7 × 4
         * + 4 = 32. A final zero byte after the first is rejected as overlong, so 0x80 0x00 is
         * refused for 0 and each value has one encoding. A negative maximum rejects every value.
         */
        private long unsignedInt(long maximum) {
            long result = 0L;
            for (int index = 0; index < 5; index++) {
                int current = oneByte();
                int payload = current & 0x7F;
                if (index == 4 && payload > 0x0F) {
                    throw new IllegalArgumentException("Compact unsigned int overflows");
                }
                result |= ((long) payload) << (index * 7);
                if ((current & 0x80) == 0) {
                    if (index > 0 && payload == 0) {
                        throw new IllegalArgumentException("Overlong compact unsigned int");
                    }
                    if (result > maximum) {
                        throw new IllegalArgumentException("Compact unsigned int exceeds bound");
                    }
                    return result;
                }
            }
            throw new IllegalArgumentException("Overlong compact unsigned int");
        }

        /**
         * Up to nine bytes give 63 bits, enough for any non-negative long; same overlong rule as
         * unsignedInt but with no caller bound.
         */
        private long unsignedLong() {
            long result = 0L;
            for (int index = 0; index < 9; index++) {
                int current = oneByte();
                int payload = current & 0x7F;
                result |= ((long) payload) << (index * 7);
                if ((current & 0x80) == 0) {
                    if (index > 0 && payload == 0) {
                        throw new IllegalArgumentException("Overlong compact unsigned long");
                    }
                    return result;
                }
            }
            throw new IllegalArgumentException("Compact unsigned long overflows");
        }

        private int signedInt() {
            long zigZag = unsignedInt(0xFFFF_FFFFL);
            // Inverse zig-zag: 3 gives 1 ^ −1 = −2, and 2 gives 1 ^ 0 = 1.
            long decoded = (zigZag >>> 1) ^ -(zigZag & 1L);
            if (decoded < Integer.MIN_VALUE || decoded > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Compact signed int overflows");
            }
            return (int) decoded;
        }

        private long fixedLong() {
            return ByteBuffer.wrap(raw(Long.BYTES)).getLong();
        }

        /**
         * Narrows a bounded unsigned int; every bound passed in this class fits in an int, so the
         * cast keeps the value.
         */
        private int count(int maximum, String subject) {
            return (int) unsignedInt(maximum);
        }

        private int nonnegativeInt(String subject) {
            return (int) unsignedInt(Integer.MAX_VALUE);
        }

        private <E extends Enum<E>> E enumeration(Class<E> type, String subject) {
            E[] constants = type.getEnumConstants();
            // The ordinal must be below the number of constants; an enum with no constants gives
            // bound −1, which rejects every value.
            return constants[count(constants.length - 1, subject)];
        }

        private String value(Dictionary dictionary, String subject) {
            // The bound is size − 1, so an empty dictionary rejects every index.
            return dictionary.value(count(dictionary.values.size() - 1, subject));
        }

        private Optional<String> optionalValue(Dictionary dictionary, String subject) {
            // Accepts 0 for absent and 1 to size for present entries, mirroring
            // Writer.optionalIndex.
            int encoded = count(dictionary.values.size(), subject);
            return encoded == 0 ? Optional.empty() : Optional.of(dictionary.value(encoded - 1));
        }

        private String digest() {
            // Always formats lowercase hex, the form in which digests are compared as strings
            // throughout.
            return HexFormat.of().formatHex(raw(DIGEST_BYTES));
        }

        /**
         * A strict decoder reports malformed or unmappable bytes instead of substituting
         * replacement characters, so invalid UTF-8 fails rather than changing the string.
         */
        private String utf8(String subject) {
            int length = count(MAX_DICTIONARY_STRING_BYTES, subject + " byte length");
            if (length < 1) {
                throw new IllegalArgumentException("Empty compact dictionary string");
            }
            byte[] data = raw(length);
            try {
                return StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(data))
                        .toString();
            } catch (CharacterCodingException exception) {
                throw new IllegalArgumentException("Malformed compact UTF-8", exception);
            }
        }

        /**
         * Negative lengths are rejected too, so a bad length cannot move the position backwards.
         */
        private void requireAvailable(int length) {
            if (length < 0 || length > remaining()) {
                throw new IllegalArgumentException("Truncated compact execution-plan artifact");
            }
        }
    }

    private static byte[] sha256(byte[] bytes) {
        return sha256(bytes, 0, bytes.length);
    }

    /**
     * A fresh MessageDigest per call, since instances hold state; a missing SHA-256 provider
     * becomes IllegalStateException.
     */
    private static byte[] sha256(byte[] bytes, int offset, int length) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(bytes, offset, length);
            return digest.digest();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    /** SHA-256 hasher over type-tagged, length-prefixed labelled fields. */
    private static final class RootHasher {
        private final MessageDigest digest;

        /**
         * The domain string is hashed first as a labelled text field, so hashes under different
         * domains start from different inputs.
         */
        private RootHasher(String domain) {
            try {
                this.digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException exception) {
                throw new IllegalStateException("SHA-256 is unavailable", exception);
            }
            text("domain", domain);
        }

        /**
         * A text field is tag 's', label length and label, then a 4-byte big-endian value length
         * and the UTF-8 value; the length prefixes keep adjacent fields from running together.
         */
        private void text(String label, String value) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            label(label, (byte) 's');
            digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(bytes.length).array());
            digest.update(bytes);
        }

        /**
         * Integers are tagged 'i' and written as four big-endian bytes, so −1 becomes FF FF FF FF.
         */
        private void integer(String label, int value) {
            label(label, (byte) 'i');
            digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(value).array());
        }

        private void label(String label, byte typeTag) {
            byte[] bytes = label.getBytes(StandardCharsets.UTF_8);
            digest.update(typeTag);
            digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(bytes.length).array());
            digest.update(bytes);
        }

        /**
         * digest() resets the underlying MessageDigest, so finish must be the last call on a
         * hasher.
         */
        private String finish() {
            return HexFormat.of().formatHex(digest.digest());
        }
    }
}
