/*
 * Turns a height atlas into a compact binary snapshot and restores it only after checking it
 * against the shape, center and budget the caller expects. `encode` writes these in order: a
 * leading magic long, the size class name, the center, the bounding size, the sorted shape chunks,
 * the budget fields, the natural height nodes and the raw target-height digest. `decodeInternal`
 * reads the same order and rejects bad counts, unordered entries, out-of-range heights and
 * trailing bytes. It then rebuilds the atlas through `FlatCapitalHeightAtlas.build`, using the
 * persisted nodes as the only height source. It accepts the result only if every node was used and
 * the rebuilt digest matches the stored one. `decode` checks the whole budget, while
 * `decodeBoundToRadius` checks only its radius.
 */
package com.ixnovik.cities.city.surface;

import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityShape;
import com.ixnovik.cities.city.model.CitySizeClass;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class FlatCapitalHeightAtlasCodecV1 {
    /**
     * Fixed first long of every snapshot; decoding rejects any other value as an unsupported
     * version.
     */
    private static final long MAGIC = 4923634261761807409L;
    private static final int MAX_SHAPE_CHUNKS = 8192;
    /**
     * The byte cap is applied twice: to the finished encoding and to the input before any parsing.
     */
    private static final int MAX_BYTES = 300_000;
    /**
     * Size of a SHA-256 digest, which is always the final field of a snapshot.
     */
    private static final int DIGEST_BYTES = 32;

    private FlatCapitalHeightAtlasCodecV1() {
    }

    /**
     * Field order here must match the read order in `decodeInternal` exactly, or snapshots will
     * not decode; an encoding larger than `MAX_BYTES` throws `IllegalArgumentException`.
     */
    public static byte[] encode(FlatCapitalHeightAtlas atlas) {
        Objects.requireNonNull(atlas, "height atlas");
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeLong(MAGIC);
            out.writeUTF(atlas.shape().sizeClass().serializedName());
            out.writeInt(atlas.centerChunkX());
            out.writeInt(atlas.centerChunkZ());
            out.writeInt(atlas.shape().widthChunks());
            out.writeInt(atlas.shape().depthChunks());
            // Sorted so the same shape always encodes to the same bytes; decoding requires
            // strictly increasing chunk order.
            List<CityChunk> sortedChunks = atlas.shape().chunks().stream().sorted().toList();
            out.writeInt(sortedChunks.size());
            for (CityChunk chunk : sortedChunks) {
                out.writeInt(chunk.x());
                out.writeInt(chunk.z());
            }
            FlatCapitalHeightAtlas.Budget budget = atlas.budget();
            out.writeInt(budget.radiusBlocks());
            out.writeInt(budget.maxColumns());
            out.writeInt(budget.maxSourceNodes());
            out.writeInt(budget.maxEditPerColumn());
            out.writeLong(budget.maxEstimatedEditBlocks());
            out.writeInt(budget.minFirstFreeY());
            out.writeInt(budget.maxFirstFreeY());
            // Written in snapshot order, and decoding requires that order to be strictly
            // increasing, so an atlas round-trips only if its snapshot is already ordered without
            // duplicates.
            List<FlatCapitalHeightAtlas.NaturalNode> naturalNodes = atlas.naturalNodeSnapshot();
            out.writeInt(naturalNodes.size());
            for (FlatCapitalHeightAtlas.NaturalNode node : naturalNodes) {
                out.writeInt(node.chunkX());
                out.writeInt(node.chunkZ());
                out.writeInt(node.firstFreeY());
            }
            // The hex digest is stored as raw bytes, not as text.
            out.write(HexFormat.of().parseHex(atlas.targetHeightsSha256()));
            out.flush();
            // The size check runs after the full encoding is built, so an oversized atlas is
            // serialized completely before it is rejected.
            if (bytes.size() > MAX_BYTES) {
                throw new IllegalArgumentException("Height atlas snapshot exceeds byte bound");
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("In-memory height atlas encoding failed", e);
        }
    }

    /**
     * Strict variant: the stored budget must equal `budget` in every field.
     */
    public static FlatCapitalHeightAtlas decode(byte[] bytes,
            CityShape shape,
            int centerChunkX,
            int centerChunkZ,
            FlatCapitalHeightAtlas.Budget budget) {
        return decodeInternal(bytes, shape, centerChunkX, centerChunkZ,
                Objects.requireNonNull(budget, "expected atlas budget"),
                budget.radiusBlocks());
    }

    /**
     * Looser variant: any stored budget with a matching radius is accepted, and its other limits,
     * taken from the snapshot, drive the rebuild.
     */
    public static FlatCapitalHeightAtlas decodeBoundToRadius(byte[] bytes,
            CityShape shape,
            int centerChunkX,
            int centerChunkZ,
            int radiusBlocks) {
        return decodeInternal(bytes, shape, centerChunkX, centerChunkZ, null, radiusBlocks);
    }

    /**
     * Every format problem ends as `IllegalArgumentException`, including truncated input, whose
     * `EOFException` is wrapped in the catch below.
     */
    private static FlatCapitalHeightAtlas decodeInternal(byte[] bytes,
            CityShape shape,
            int centerChunkX,
            int centerChunkZ,
            FlatCapitalHeightAtlas.Budget expectedAtlasBudgetOrNull,
            int expectedRadiusBlocks) {
        Objects.requireNonNull(bytes, "height atlas bytes");
        Objects.requireNonNull(shape, "expected city shape");
        if (bytes.length > MAX_BYTES) {
            throw new IllegalArgumentException("Height atlas snapshot exceeds byte bound");
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            if (in.readLong() != MAGIC) {
                throw new IllegalArgumentException("Unsupported height atlas snapshot version");
            }
            CitySizeClass sizeClass = CitySizeClass.fromSerializedName(in.readUTF());
            int storedCenterChunkX = in.readInt();
            int storedCenterChunkZ = in.readInt();
            int boundingWidth = in.readInt();
            int boundingDepth = in.readInt();
            int shapeCount = in.readInt();
            // Each chunk takes two ints, which is `Long.BYTES`, so a count the remaining bytes
            // cannot hold is rejected before the loop; the long cast avoids overflow. For example,
            // 8192 chunks need 65536 remaining bytes.
            if (shapeCount < 1 || shapeCount > MAX_SHAPE_CHUNKS || (long) shapeCount * Long.BYTES > in.available()) {
                throw new IllegalArgumentException("Invalid height atlas shape count");
            }
            Set<CityChunk> shapeChunks = new HashSet<>();
            CityChunk previous = null;
            for (int index = 0; index < shapeCount; index++) {
                CityChunk chunk = new CityChunk(in.readInt(), in.readInt());
                // Strictly increasing order forbids duplicates and gives each shape exactly one
                // valid encoding.
                if (previous != null && previous.compareTo(chunk) >= 0) {
                    throw new IllegalArgumentException("Height atlas shape is not canonical");
                }
                shapeChunks.add(chunk);
                previous = chunk;
            }
            CityShape storedShape = new CityShape(sizeClass, boundingWidth, boundingDepth, shapeChunks);
            FlatCapitalHeightAtlas.Budget storedBudget = new FlatCapitalHeightAtlas.Budget(
                    in.readInt(),
                    in.readInt(),
                    in.readInt(),
                    in.readInt(),
                    in.readLong(),
                    in.readInt(),
                    in.readInt());
            // Shape, center and radius must match the caller's values; the full budget must also
            // match when one was supplied.
            if (!storedShape.equals(shape)
                    || storedCenterChunkX != centerChunkX
                    || storedCenterChunkZ != centerChunkZ
                    || storedBudget.radiusBlocks() != expectedRadiusBlocks
                    || (expectedAtlasBudgetOrNull != null
                    && !storedBudget.equals(expectedAtlasBudgetOrNull))) {
                throw new IllegalArgumentException("Height atlas input identity differs");
            }
            int nodeCount = in.readInt();
            // Each node takes 12 bytes, and the 32-byte digest must still follow, so 100 nodes
            // need at least 1232 remaining bytes.
            if (nodeCount < 1 || nodeCount > 16384
                    || nodeCount > storedBudget.maxSourceNodes()
                    || (long) nodeCount * (Integer.BYTES * 3L) + DIGEST_BYTES > in.available()) {
                throw new IllegalArgumentException("Invalid height atlas node count");
            }
            Map<Long, Integer> nodesByColumn = new HashMap<>();
            FlatCapitalHeightAtlas.NaturalNode previousNode = null;
            for (int index = 0; index < nodeCount; index++) {
                FlatCapitalHeightAtlas.NaturalNode node = new FlatCapitalHeightAtlas.NaturalNode(
                        in.readInt(),
                        in.readInt(),
                        in.readInt());
                if (previousNode != null && previousNode.compareTo(node) >= 0) {
                    throw new IllegalArgumentException("Height atlas nodes are not canonical");
                }
                // Heights are bounded by the limits stored in the snapshot's own budget.
                if (node.firstFreeY() < storedBudget.minFirstFreeY()
                        || node.firstFreeY() > storedBudget.maxFirstFreeY()) {
                    throw new IllegalArgumentException("Height atlas node is outside world bounds");
                }
                // The packed column key lets the height source look up a node by chunk
                // coordinates.
                nodesByColumn.put(pack(node.chunkX(), node.chunkZ()), node.firstFreeY());
                previousNode = node;
            }
            byte[] expectedDigest = new byte[DIGEST_BYTES];
            in.readFully(expectedDigest);
            // `ByteArrayInputStream` reports the exact remaining count, so any non-zero value
            // means extra bytes after the digest.
            if (in.available() != 0) {
                throw new IllegalArgumentException("Trailing height atlas snapshot bytes");
            }
            Set<Long> touchedNodes = new HashSet<>();
            FlatCapitalHeightAtlas.Result rebuilt = FlatCapitalHeightAtlas.build(
                    storedShape,
                    storedCenterChunkX,
                    storedCenterChunkZ,
                    (chunkX, chunkZ) -> {
                        long key = pack(chunkX, chunkZ);
                        Integer firstFreeY = nodesByColumn.get(key);
                        if (firstFreeY == null) {
                            throw new IllegalArgumentException("Missing persisted height atlas node");
                        }
                        // Records which nodes the rebuild actually read, for the extra-node check
                        // below.
                        touchedNodes.add(key);
                        return firstFreeY;
                    },
                    storedBudget);
            if (rebuilt.failure() != FlatCapitalHeightAtlas.Failure.NONE) {
                throw new IllegalArgumentException("Persisted height atlas rebuild failed: " + rebuilt.failure());
            }
            // `touchedNodes` holds only keys of `nodesByColumn`, so equal sizes mean every
            // persisted node was requested.
            if (touchedNodes.size() != nodesByColumn.size()) {
                throw new IllegalArgumentException("Extra persisted height atlas node");
            }
            FlatCapitalHeightAtlas atlas = rebuilt.atlas().orElseThrow();
            // Compares the stored digest with the digest of the freshly rebuilt target heights, so
            // a snapshot whose nodes produce different targets is rejected.
            if (!MessageDigest.isEqual(expectedDigest,
                    HexFormat.of().parseHex(atlas.targetHeightsSha256()))) {
                throw new IllegalArgumentException("Height atlas target digest differs");
            }
            return atlas;
        } catch (IOException e) {
            throw new IllegalArgumentException("Malformed height atlas snapshot", e);
        }
    }

    private static long pack(int chunkX, int chunkZ) {
        // Puts X in the high 32 bits; masking Z stops a negative Z from sign-extending over X. For
        // example, (1, -1) packs to `0x00000001FFFFFFFF`.
        return (((long) chunkX) << 32) | (chunkZ & 0xFFFF_FFFFL);
    }
}
