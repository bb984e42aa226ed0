package com.ixnovik.cities.city.terrace.execution.persistence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Canonical bounded artifact binding a world identity, a planning basis, a root closure and
 * per-chunk final-state overrides. Its bytes end in the SHA-256 of everything before them. It is
 * never runtime eligible and never authorizes materialization.
 */
public final class DtcTerracedRuntimeProjectionV8 {

    public static final String SCHEMA = "dtc-cities:terraced-runtime-projection:v8";
    public static final int FORMAT_VERSION = 1;
    public static final int MAX_ARTIFACT_BYTES = 64 * 1024 * 1024;
    public static final int MAX_TEXT_UTF8_BYTES = 1024;
    public static final int MAX_CHUNKS = 16_384;
    public static final int MAX_OVERRIDES_PER_CHUNK = 65_536;
    public static final int MAX_TOTAL_OVERRIDES = 32_768;
    public static final int MAX_OWNER_IDS_PER_CHUNK = 256;
    public static final int MAX_REFERENCES_PER_CHUNK = 1024;
    public static final int MAX_TOTAL_OWNER_IDS = 8192;
    public static final int MAX_TOTAL_REFERENCES = 8192;

    static final byte[] MAGIC = "DTCRPV8\0".getBytes(StandardCharsets.US_ASCII);
    static final int FLAGS = 0;
    static final int ENVELOPE_PREFIX_BYTES = MAGIC.length + Integer.BYTES * 3;
    static final int DIGEST_BYTES = 32;

    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
    private static final Pattern RESOURCE_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    private static final Comparator<StateOverride> OVERRIDE_ORDER = Comparator
            .comparingInt(StateOverride::localX)
            .thenComparingInt(StateOverride::localZ)
            .thenComparingInt(StateOverride::minimumY)
            .thenComparingInt(StateOverride::maximumYExclusive)
            .thenComparing(StateOverride::state)
            .thenComparing(StateOverride::retainedPrimitiveRootSha256)
            .thenComparing(StateOverride::verificationRootSha256);
    private static final Comparator<RootReference> REFERENCE_ORDER = Comparator
            .comparing(RootReference::kind)
            .thenComparing(RootReference::id)
            .thenComparing(RootReference::rootSha256);

    private final WorldIdentity world;
    private final PlanningBasis basis;
    private final RootClosure roots;
    private final List<ChunkProjection> chunks;
    private final byte[] canonicalBytes;
    private final String canonicalRootSha256;

    private DtcTerracedRuntimeProjectionV8(
            WorldIdentity world, PlanningBasis basis, RootClosure roots, List<ChunkProjection> chunks
    ) {
        this.world = Objects.requireNonNull(world, "V8 world identity");
        this.basis = Objects.requireNonNull(basis, "V8 planning basis");
        this.roots = Objects.requireNonNull(roots, "V8 root closure");
        require(world.cityId().equals(basis.cityId()), "V8 world and planning basis name different cities");
        List<ChunkProjection> sorted = new ArrayList<>(Objects.requireNonNull(chunks, "V8 chunks"));
        require(!sorted.isEmpty() && sorted.size() <= MAX_CHUNKS, "V8 chunk count is empty or exceeds its bound");
        sorted.sort(Comparator.naturalOrder());
        long overrideTotal = 0;
        long ownerTotal = 0;
        long referenceTotal = 0;
        ChunkProjection previous = null;
        for (ChunkProjection chunk : sorted) {
            Objects.requireNonNull(chunk, "V8 chunk");
            require(previous == null || previous.compareTo(chunk) < 0, "V8 chunk positions are duplicated");
            for (StateOverride override : chunk.finalStateOverrides()) {
                require(
                        override.minimumY() >= world.minimumY() && override.maximumYExclusive() <= world.maximumYExclusive(),
                        "V8 final-state override escapes the world height"
                );
            }
            overrideTotal = Math.addExact(overrideTotal, chunk.finalStateOverrides().size());
            require(overrideTotal <= MAX_TOTAL_OVERRIDES, "V8 total final-state override count exceeds its bound");
            ownerTotal = Math.addExact(ownerTotal, chunk.nativeTargetOwnerIds().size());
            require(ownerTotal <= MAX_TOTAL_OWNER_IDS, "V8 total native target owner-ID count exceeds its bound");
            referenceTotal = Math.addExact(referenceTotal, chunk.references().size());
            require(referenceTotal <= MAX_TOTAL_REFERENCES, "V8 total root-reference count exceeds its bound");
            previous = chunk;
        }
        this.chunks = List.copyOf(sorted);
        byte[] unsigned = encodeUnsigned(this);
        this.canonicalRootSha256 = sha256Hex(unsigned);
        this.canonicalBytes = appendDigest(unsigned, parseDigest(canonicalRootSha256));
        require(canonicalBytes.length <= MAX_ARTIFACT_BYTES, "V8 encoded artifact exceeds its byte bound");
    }

    public static DtcTerracedRuntimeProjectionV8 create(
            WorldIdentity world, PlanningBasis basis, RootClosure roots, List<ChunkProjection> chunks
    ) {
        return new DtcTerracedRuntimeProjectionV8(world, basis, roots, chunks);
    }

    public static DtcTerracedRuntimeProjectionV8 decode(byte[] encoded) {
        byte[] input = Objects.requireNonNull(encoded, "encoded V8 artifact").clone();
        require(input.length >= ENVELOPE_PREFIX_BYTES + DIGEST_BYTES && input.length <= MAX_ARTIFACT_BYTES,
                "V8 artifact is truncated or exceeds its byte bound");
        int digestStart = input.length - DIGEST_BYTES;
        byte[] payloadBytes = Arrays.copyOf(input, digestStart);
        byte[] digest = Arrays.copyOfRange(input, digestStart, input.length);
        require(MessageDigest.isEqual(sha256(payloadBytes), digest), "V8 artifact digest differs");
        try (DataInputStream input0 = new DataInputStream(new ByteArrayInputStream(payloadBytes))) {
            byte[] magic = input0.readNBytes(MAGIC.length);
            require(Arrays.equals(MAGIC, magic), "V8 artifact magic differs");
            require(input0.readInt() == FORMAT_VERSION, "V8 artifact version is unsupported");
            require(input0.readInt() == FLAGS, "V8 artifact flags are unsupported");
            int declaredPayload = input0.readInt();
            require(declaredPayload == payloadBytes.length - ENVELOPE_PREFIX_BYTES, "V8 artifact payload length differs");
            require(SCHEMA.equals(readText(input0)), "V8 artifact schema differs");
            WorldIdentity world = new WorldIdentity(
                    input0.readLong(), readText(input0), input0.readInt(), input0.readInt(),
                    readText(input0), readDigest(input0), readDigest(input0)
            );
            PlanningBasis basis = new PlanningBasis(
                    readText(input0), readText(input0), readText(input0), readDigest(input0), readDigest(input0)
            );
            RootClosure roots = readRoots(input0);
            int count = readCount(input0, MAX_CHUNKS, "V8 chunk count");
            require(count > 0, "V8 chunk count is empty");
            List<ChunkProjection> chunks = new ArrayList<>(count);
            for (int index = 0; index < count; index++) chunks.add(readChunk(input0));
            require(input0.read() == -1, "V8 artifact has trailing payload bytes");
            DtcTerracedRuntimeProjectionV8 decoded = create(world, basis, roots, chunks);
            require(Arrays.equals(input, decoded.canonicalBytes), "V8 artifact is valid but noncanonical");
            return decoded;
        } catch (EOFException error) {
            throw new ProjectionException("V8 artifact is truncated", error);
        } catch (IOException error) {
            throw new ProjectionException("V8 artifact could not be decoded", error);
        }
    }

    public WorldIdentity world() {
        return world;
    }

    public PlanningBasis basis() {
        return basis;
    }

    public RootClosure roots() {
        return roots;
    }

    public List<ChunkProjection> chunks() {
        return chunks;
    }

    public byte[] canonicalBytes() {
        return canonicalBytes.clone();
    }

    public String canonicalRootSha256() {
        return canonicalRootSha256;
    }

    public String rootSha256() {
        return canonicalRootSha256;
    }

    public String schema() {
        return SCHEMA;
    }

    public boolean runtimeEligible() {
        return false;
    }

    public boolean authorizesMaterialization() {
        return false;
    }

    @Override
    public boolean equals(Object object) {
        return this == object
                || object instanceof DtcTerracedRuntimeProjectionV8 value
                && MessageDigest.isEqual(canonicalBytes, value.canonicalBytes);
    }

    @Override
    public int hashCode() {
        return canonicalRootSha256.hashCode();
    }

    private static byte[] encodeUnsigned(DtcTerracedRuntimeProjectionV8 artifact) {
        try {
            ByteArrayOutputStream payloadStorage = new ByteArrayOutputStream();
            try (DataOutputStream data = new DataOutputStream(payloadStorage)) {
                writeText(data, SCHEMA);
                WorldIdentity world = artifact.world;
                data.writeLong(world.worldSeed());
                writeText(data, world.dimensionId());
                data.writeInt(world.minimumY());
                data.writeInt(world.maximumYExclusive());
                writeText(data, world.cityId());
                writeDigest(data, world.worldIdentityRootSha256());
                writeDigest(data, world.worldPinRootSha256());
                PlanningBasis basis = artifact.basis;
                writeText(data, basis.cityId());
                writeText(data, basis.biomeId());
                writeText(data, basis.sizeClass());
                writeDigest(data, basis.planningBasisRootSha256());
                writeDigest(data, basis.catalogDemandRootSha256());
                writeRoots(data, artifact.roots);
                data.writeInt(artifact.chunks.size());
                for (ChunkProjection chunk : artifact.chunks) writeChunk(data, chunk);
            }
            byte[] payload = payloadStorage.toByteArray();
            ByteArrayOutputStream output = new ByteArrayOutputStream(ENVELOPE_PREFIX_BYTES + payload.length);
            try (DataOutputStream data = new DataOutputStream(output)) {
                data.write(MAGIC);
                data.writeInt(FORMAT_VERSION);
                data.writeInt(FLAGS);
                data.writeInt(payload.length);
                data.write(payload);
            }
            return output.toByteArray();
        } catch (IOException error) {
            throw new AssertionError(error);
        }
    }

    private static void writeRoots(DataOutputStream output, RootClosure roots) throws IOException {
        for (String root : roots.inWireOrder()) writeDigest(output, root);
    }

    private static RootClosure readRoots(DataInputStream input) throws IOException {
        String[] roots = new String[RootClosure.WIRE_ROOT_COUNT];
        for (int index = 0; index < roots.length; index++) roots[index] = readDigest(input);
        return RootClosure.fromWireOrder(roots);
    }

    private static void writeChunk(DataOutputStream output, ChunkProjection chunk) throws IOException {
        output.writeInt(chunk.chunkX());
        output.writeInt(chunk.chunkZ());
        writeDigest(output, chunk.v5ChunkRootSha256());
        writeOptionalDigest(output, chunk.v6ChunkRootSha256());
        writeOptionalDigest(output, chunk.supplementalChunkRootSha256());
        writeDigest(output, chunk.exactChunkRootSha256());
        writeDigest(output, chunk.targetRootSha256());
        output.writeInt(chunk.finalStateOverrides().size());
        for (StateOverride override : chunk.finalStateOverrides()) {
            output.writeByte(override.localX());
            output.writeByte(override.localZ());
            output.writeInt(override.minimumY());
            output.writeInt(override.maximumYExclusive());
            writeText(output, override.state());
            writeDigest(output, override.retainedPrimitiveRootSha256());
            writeDigest(output, override.verificationRootSha256());
        }
        output.writeInt(chunk.nativeTargetOwnerIds().size());
        for (String owner : chunk.nativeTargetOwnerIds()) writeText(output, owner);
        output.writeInt(chunk.references().size());
        for (RootReference reference : chunk.references()) {
            output.writeByte(reference.kind().ordinal());
            writeText(output, reference.id());
            writeDigest(output, reference.rootSha256());
        }
    }

    private static ChunkProjection readChunk(DataInputStream input) throws IOException {
        int chunkX = input.readInt();
        int chunkZ = input.readInt();
        String v5ChunkRoot = readDigest(input);
        String v6ChunkRoot = readOptionalDigest(input);
        String supplementalRoot = readOptionalDigest(input);
        String exactChunkRoot = readDigest(input);
        String targetRoot = readDigest(input);
        int stateCount = readCount(input, MAX_OVERRIDES_PER_CHUNK, "V8 final-state override count");
        List<StateOverride> states = new ArrayList<>(stateCount);
        for (int index = 0; index < stateCount; index++) {
            states.add(new StateOverride(
                    input.readUnsignedByte(), input.readUnsignedByte(), input.readInt(), input.readInt(),
                    readText(input), readDigest(input), readDigest(input)
            ));
        }
        int ownerCount = readCount(input, MAX_OWNER_IDS_PER_CHUNK, "V8 owner-ID count");
        List<String> owners = new ArrayList<>(ownerCount);
        for (int index = 0; index < ownerCount; index++) owners.add(readText(input));
        int referenceCount = readCount(input, MAX_REFERENCES_PER_CHUNK, "V8 root-reference count");
        List<RootReference> references = new ArrayList<>(referenceCount);
        for (int index = 0; index < referenceCount; index++) {
            int ordinal = input.readUnsignedByte();
            require(ordinal < ReferenceKind.values().length, "V8 root-reference kind is unsupported");
            references.add(new RootReference(ReferenceKind.values()[ordinal], readText(input), readDigest(input)));
        }
        return new ChunkProjection(
                chunkX, chunkZ, v5ChunkRoot, v6ChunkRoot, supplementalRoot, exactChunkRoot,
                targetRoot, states, owners, references
        );
    }

    private static void writeText(DataOutputStream output, String value) throws IOException {
        byte[] text = requireText(value, "V8 text").getBytes(StandardCharsets.UTF_8);
        output.writeInt(text.length);
        output.write(text);
    }

    private static String readText(DataInputStream input) throws IOException {
        int length = readCount(input, MAX_TEXT_UTF8_BYTES, "V8 text length");
        require(length > 0, "V8 text is empty");
        byte[] bytes = input.readNBytes(length);
        if (bytes.length != length) throw new EOFException("truncated V8 text");
        try {
            return requireText(StandardCharsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(bytes))
                            .toString(),
                    "V8 text");
        } catch (CharacterCodingException error) {
            throw new ProjectionException("V8 text is not canonical UTF-8", error);
        }
    }

    private static void writeDigest(DataOutputStream output, String digest) throws IOException {
        output.write(parseDigest(digest));
    }

    private static String readDigest(DataInputStream input) throws IOException {
        byte[] digest = input.readNBytes(DIGEST_BYTES);
        if (digest.length != DIGEST_BYTES) throw new EOFException("truncated V8 digest");
        return HexFormat.of().formatHex(digest);
    }

    private static void writeOptionalDigest(DataOutputStream output, String digest) throws IOException {
        boolean present = !Objects.requireNonNull(digest, "optional V8 root").isEmpty();
        output.writeBoolean(present);
        if (present) writeDigest(output, digest);
    }

    private static String readOptionalDigest(DataInputStream input) throws IOException {
        int marker = input.readUnsignedByte();
        require(marker == 0 || marker == 1, "V8 optional-root marker differs");
        return marker == 0 ? "" : readDigest(input);
    }

    private static int readCount(DataInputStream input, int maximum, String label) throws IOException {
        int value = input.readInt();
        require(value >= 0 && value <= maximum, label + " exceeds its bound");
        return value;
    }

    private static byte[] appendDigest(byte[] payload, byte[] digest) {
        byte[] output = Arrays.copyOf(payload, payload.length + digest.length);
        System.arraycopy(digest, 0, output, payload.length, digest.length);
        return output;
    }

    private static byte[] parseDigest(String digest) {
        requireDigest(digest, "V8 root");
        return HexFormat.of().parseHex(digest);
    }

    private static String requireDigest(String digest, String label) {
        require(digest != null && SHA256.matcher(digest).matches(), label + " is not canonical SHA-256");
        return digest;
    }

    private static String requireOptionalDigest(String digest, String label) {
        Objects.requireNonNull(digest, label);
        require(digest.isEmpty() || SHA256.matcher(digest).matches(),
                label + " is neither absent nor canonical SHA-256");
        return digest;
    }

    private static String requireText(String value, String label) {
        Objects.requireNonNull(value, label);
        byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
        require(!value.isBlank() && utf8.length <= MAX_TEXT_UTF8_BYTES,
                label + " is empty or exceeds its UTF-8 byte bound");
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            require(character >= 0x20 && character != 0x7f, label + " contains a control character");
        }
        return value;
    }

    private static byte[] sha256(byte[] input) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(input);
        } catch (NoSuchAlgorithmException error) {
            throw new AssertionError(error);
        }
    }

    private static String sha256Hex(byte[] input) {
        return HexFormat.of().formatHex(sha256(input));
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new ProjectionException(message);
        }
    }

    /** World seed, dimension, height range and city, with their identity and pin roots. */
    public record WorldIdentity(
            long worldSeed,
            String dimensionId,
            int minimumY,
            int maximumYExclusive,
            String cityId,
            String worldIdentityRootSha256,
            String worldPinRootSha256
    ) {
        public WorldIdentity {
            require(dimensionId != null && RESOURCE_ID.matcher(dimensionId).matches(),
                    "V8 dimension ID is not canonical");
            require(maximumYExclusive > minimumY, "V8 world height is empty or inverted");
            requireText(cityId, "V8 city ID");
            requireDigest(worldIdentityRootSha256, "V8 world-identity root");
            requireDigest(worldPinRootSha256, "V8 world-pin root");
        }
    }

    /** City, biome and size-class planning inputs with their planning-basis and catalog-demand roots. */
    public record PlanningBasis(
            String cityId,
            String biomeId,
            String sizeClass,
            String planningBasisRootSha256,
            String catalogDemandRootSha256
    ) {
        public PlanningBasis {
            requireText(cityId, "V8 basis city ID");
            require(biomeId != null && RESOURCE_ID.matcher(biomeId).matches(),
                    "V8 biome ID is not canonical");
            requireText(sizeClass, "V8 size class");
            requireDigest(planningBasisRootSha256, "V8 planning-basis root");
            requireDigest(catalogDemandRootSha256, "V8 catalog-demand root");
        }
    }

    /** World-global root closure, written as digests in component order. */
    public record RootClosure(
            String catalogRootSha256,
            String nativeAssetRootSha256,
            String v5WorldBindingRootSha256,
            String v5PlanRootSha256,
            String v6HeaderRootSha256,
            String v6DirectoryRootSha256,
            String v6PartCallRootSha256,
            String v6ArtifactRootSha256,
            String supplementalPlanRootSha256,
            String supplementalAgreementRootSha256,
            String exactSelectionRootSha256,
            String exactAttemptRootSha256,
            String exactGeometryRootSha256,
            String exactStructureRootSha256,
            String targetCertificationRootSha256,
            String targetDecisionRootSha256,
            String retainedPrimitiveRootSha256,
            String verificationRootSha256,
            String spanRootSha256,
            String tunnelRootSha256,
            String gatewayRootSha256
    ) {

        static final int WIRE_ROOT_COUNT = 21;

        public RootClosure {
            for (String root : List.of(
                    catalogRootSha256, nativeAssetRootSha256, v5WorldBindingRootSha256, v5PlanRootSha256,
                    v6HeaderRootSha256, v6DirectoryRootSha256, v6PartCallRootSha256, v6ArtifactRootSha256,
                    supplementalPlanRootSha256, supplementalAgreementRootSha256, exactSelectionRootSha256,
                    exactAttemptRootSha256, exactGeometryRootSha256, exactStructureRootSha256,
                    targetCertificationRootSha256, targetDecisionRootSha256,
                    retainedPrimitiveRootSha256, verificationRootSha256, spanRootSha256,
                    tunnelRootSha256, gatewayRootSha256
            )) {
                requireDigest(root, "V8 closure root");
            }
        }

        private List<String> inWireOrder() {
            return List.of(
                    catalogRootSha256, nativeAssetRootSha256, v5WorldBindingRootSha256, v5PlanRootSha256,
                    v6HeaderRootSha256, v6DirectoryRootSha256, v6PartCallRootSha256, v6ArtifactRootSha256,
                    supplementalPlanRootSha256, supplementalAgreementRootSha256, exactSelectionRootSha256,
                    exactAttemptRootSha256, exactGeometryRootSha256, exactStructureRootSha256,
                    targetCertificationRootSha256, targetDecisionRootSha256,
                    retainedPrimitiveRootSha256, verificationRootSha256, spanRootSha256,
                    tunnelRootSha256, gatewayRootSha256
            );
        }

        private static RootClosure fromWireOrder(String[] roots) {
            require(roots.length == WIRE_ROOT_COUNT, "V8 closure root count differs");
            return new RootClosure(
                    roots[0], roots[1], roots[2], roots[3], roots[4], roots[5], roots[6], roots[7],
                    roots[8], roots[9], roots[10], roots[11], roots[12], roots[13], roots[14], roots[15],
                    roots[16], roots[17], roots[18], roots[19], roots[20]
            );
        }
    }

    /**
     * Per-chunk roots, final-state overrides, native target owner IDs and root references.
     * Native target owners require a V6 chunk root.
     */
    public record ChunkProjection(
            int chunkX,
            int chunkZ,
            String v5ChunkRootSha256,
            String v6ChunkRootSha256,
            String supplementalChunkRootSha256,
            String exactChunkRootSha256,
            String targetRootSha256,
            List<StateOverride> finalStateOverrides,
            List<String> nativeTargetOwnerIds,
            List<RootReference> references
    ) implements Comparable<ChunkProjection> {

        public ChunkProjection {
            requireDigest(v5ChunkRootSha256, "V8 V5 chunk root");
            requireOptionalDigest(v6ChunkRootSha256, "V8 V6 chunk root");
            requireOptionalDigest(supplementalChunkRootSha256, "V8 supplemental chunk root");
            requireDigest(exactChunkRootSha256, "V8 exact chunk root");
            requireDigest(targetRootSha256, "V8 target root");
            List<StateOverride> ordered = new ArrayList<>(Objects.requireNonNull(finalStateOverrides, "V8 final-state overrides"));
            require(ordered.size() <= MAX_OVERRIDES_PER_CHUNK, "V8 final-state override count exceeds its bound");
            ordered.sort(OVERRIDE_ORDER);
            StateOverride previous = null;
            for (StateOverride override : ordered) {
                Objects.requireNonNull(override, "V8 final-state override");
                if (previous != null && previous.localX() == override.localX() && previous.localZ() == override.localZ()) {
                    require(previous.maximumYExclusive() <= override.minimumY(),
                            "V8 final-state intervals overlap in one local column");
                }
                previous = override;
            }
            finalStateOverrides = List.copyOf(ordered);
            List<String> owners = new ArrayList<>(Objects.requireNonNull(nativeTargetOwnerIds, "V8 native target owner IDs"));
            require(owners.size() <= MAX_OWNER_IDS_PER_CHUNK, "V8 native target owner-ID count exceeds its bound");
            owners.replaceAll(owner -> requireText(owner, "V8 native target owner ID"));
            owners.sort(String::compareTo);
            require(new HashSet<>(owners).size() == owners.size(), "V8 native target owner IDs are duplicated");
            nativeTargetOwnerIds = List.copyOf(owners);
            List<RootReference> orderedReferences = new ArrayList<>(Objects.requireNonNull(references, "V8 root references"));
            require(orderedReferences.size() <= MAX_REFERENCES_PER_CHUNK, "V8 root-reference count exceeds its bound");
            orderedReferences.sort(REFERENCE_ORDER);
            Set<String> identitySet = new HashSet<>();
            for (RootReference reference : orderedReferences) {
                Objects.requireNonNull(reference, "V8 root reference");
                String identity = reference.kind().name() + '\u0000' + reference.id();
                require(identitySet.add(identity), "V8 root-reference kind/ID is duplicated");
            }
            references = List.copyOf(orderedReferences);
            require(!v6ChunkRootSha256.isEmpty() || nativeTargetOwnerIds.isEmpty(),
                    "V8 native owners have no V6 chunk root");
        }

        @Override
        public int compareTo(ChunkProjection other) {
            int x = Integer.compare(chunkX, other.chunkX);
            return x != 0 ? x : Integer.compare(chunkZ, other.chunkZ);
        }
    }

    /** Final block state for one Y interval of a local chunk column. */
    public record StateOverride(
            int localX,
            int localZ,
            int minimumY,
            int maximumYExclusive,
            String state,
            String retainedPrimitiveRootSha256,
            String verificationRootSha256
    ) {
        public StateOverride {
            require(localX >= 0 && localX < 16 && localZ >= 0 && localZ < 16,
                    "V8 final-state override is outside its local chunk column");
            require(maximumYExclusive > minimumY, "V8 final-state override interval is empty or inverted");
            requireText(state, "V8 final block-state primitive");
            requireDigest(retainedPrimitiveRootSha256, "V8 retained primitive root");
            requireDigest(verificationRootSha256, "V8 final-state verification root");
        }
    }

    public enum ReferenceKind {SPAN, TUNNEL, GATEWAY}

    public record RootReference(ReferenceKind kind, String id, String rootSha256) {
        public RootReference {
            Objects.requireNonNull(kind, "V8 reference kind");
            requireText(id, "V8 reference ID");
            requireDigest(rootSha256, "V8 reference root");
        }
    }

    public static final class ProjectionException extends IllegalArgumentException {
        public ProjectionException(String message) {
            super(message);
        }

        public ProjectionException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
