/*
 * Implements DynamicOps over immutable Node trees and computes a SHA-256 digest for every node as
 * it is created. Each digest covers a fixed ASCII prefix, a one-byte type tag, and then either the
 * big-endian value bytes or, for containers, the entry count followed by the child digests. Each
 * creation path charges counters for nodes, UTF-8 bytes, container entries, logical work and
 * modeled bytes against Limits, and throws LimitExceededException before a bound would be passed.
 * Lists and maps are collected in accumulators that hold scratch bytes until they are built or
 * released. Maps reject keys with repeated digests and are stored sorted by key digest. finish
 * reports the root digest with the work and peak totals, and sealUsage freezes the instance.
 */
package de.quavero.settlements.runtime.worldgen.v9.facts;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.Lifecycle;
import com.mojang.serialization.ListBuilder;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

/** Strict, bounded canonical Java value codec. */
final class V9BoundedCanonicalOps implements DynamicOps<V9BoundedCanonicalOps.Node> {
    /**
     * Length of a SHA-256 output in bytes. finishHash checks each digest against it and charges it
     * as work units.
     */
    private static final int SHA_256_BYTES = 32;

    /**
     * Fixed modeled costs, not measured from the JVM. The RETAINED amounts are added to
     * retainedBytes for the ops object and for each node, and they stay there. Example: a list of
     * 3 items retains 192 + 64 + 3 * 16 = 304 bytes.
     */
    private static final long OPS_RETAINED_BYTES = 512L;
    private static final long NODE_RETAINED_BYTES = 192L;
    private static final long LIST_RETAINED_BASE_BYTES = 64L;
    private static final long LIST_RETAINED_ENTRY_BYTES = 16L;
    private static final long MAP_RETAINED_BASE_BYTES = 96L;
    private static final long MAP_RETAINED_ENTRY_BYTES = 80L;
    /**
     * SCRATCH amounts are held only while an accumulator or a hash is open. An accumulator starts
     * at 256 and adds 32 per list entry or 160 per map entry, plus 16 per entry while a map is
     * sorted. Each open hash holds 1024.
     */
    private static final long BUILDER_BASE_SCRATCH_BYTES = 256L;
    private static final long LIST_ENTRY_SCRATCH_BYTES = 32L;
    private static final long MAP_ENTRY_SCRATCH_BYTES = 160L;
    private static final long SORT_REFERENCE_SCRATCH_BYTES = 16L;
    private static final long HASH_SCRATCH_BYTES = 1_024L;

    private final Limits limits;
    /**
     * Identity token stamped into every Node this instance creates. requireOwned compares it by
     * reference, so a node from another instance is rejected even when its content is identical.
     */
    private final Object ownerIdentity = new Object();
    /**
     * nodeCount, utf8ByteCount, containerEntryCount and logicalWorkUnits only grow, because
     * nothing here subtracts from them. They therefore also count intermediate nodes and the
     * entries that merges copy again.
     */
    private long nodeCount;
    private long utf8ByteCount;
    private long containerEntryCount;
    private long logicalWorkUnits;
    /**
     * retainedBytes only grows, while scratchBytes rises and falls as accumulators and hashes open
     * and close. modeledOwnedPeakBytes is the largest retained-plus-scratch sum reached so far.
     */
    private long retainedBytes;
    private long scratchBytes;
    private long modeledOwnedPeakBytes;
    /**
     * Created lazily on the first empty() call, so later calls return the same node without
     * charging another node.
     */
    private Node emptyNode;
    /**
     * Set by sealUsage. addWork checks it through requireOpen, so after sealing any call that
     * charges work throws IllegalStateException.
     */
    private boolean sealed;

    V9BoundedCanonicalOps(Limits limits) {
        this.limits = Objects.requireNonNull(limits, "limits");
        // The ops object charges its own 512 bytes here. A maximumModeledOwnedPeakBytes below 512
        // therefore fails in the constructor.
        retain(OPS_RETAINED_BYTES);
    }

    /**
     * Requires the instance to be unsealed and the root to belong to it, then returns the root's
     * 64-character hex digest with the current totals. It does not seal, so more nodes can still
     * be built afterwards.
     */
    HashMetrics finish(Node root) {
        requireOpen();
        Node owned = requireOwned(root);
        return new HashMetrics(
                owned.digest.toHex(),
                logicalWorkUnits,
                modeledOwnedPeakBytes);
    }

    /**
     * requireOpen runs before the flag is set, so a second call throws instead of reporting again.
     */
    UsageMetrics sealUsage() {
        requireOpen();
        sealed = true;
        return new UsageMetrics(logicalWorkUnits, modeledOwnedPeakBytes);
    }

    @Override
    public Node empty() {
        if (emptyNode == null) {
            // Width 0 means the EMPTY digest covers only the prefix and the type tag.
            emptyNode = createPrimitive(NodeType.EMPTY, null, 0L, 0);
        }
        return emptyNode;
    }

    @Override
    public Node emptyMap() {
        // Unlike empty(), this builds a new node on each call and charges a node, scratch and work
        // each time.
        return createMap(Stream.empty());
    }

    @Override
    public Node emptyList() {
        return createList(Stream.empty());
    }

    @Override
    public <U> U convertTo(DynamicOps<U> output, Node input) {
        Objects.requireNonNull(output, "outOps");
        Node node = requireOwned(input);
        return switch (node.type) {
            case EMPTY -> output.empty();
            case BYTE -> output.createByte((Byte) node.value);
            case SHORT -> output.createShort((Short) node.value);
            case INT -> output.createInt((Integer) node.value);
            case LONG -> output.createLong((Long) node.value);
            case FLOAT -> output.createFloat((Float) node.value);
            case DOUBLE -> output.createDouble((Double) node.value);
            case BOOLEAN -> output.createBoolean((Boolean) node.value);
            case STRING -> output.createString((String) node.value);
            // List children are converted in their stored order.
            case LIST -> output.createList(node.listValue().stream().map(item -> convertTo(output, item)));
            // Map entries are converted in their stored order, which is ascending key digest
            // rather than the order of insertion.
            case MAP -> output.createMap(node.mapValue()
                    .stream()
                    .map(entry -> Pair.of(convertTo(output, entry.key), convertTo(output, entry.value))));
        };
    }

    @Override
    public DataResult<Number> getNumberValue(Node input) {
        Node node = requireOwned(input);
        return switch (node.type) {
            // Returns the boxed value as stored, so the Number subclass matches the node type, for
            // example Short for SHORT.
            case BYTE, SHORT, INT, LONG, FLOAT, DOUBLE -> DataResult.success((Number) node.value);
            default -> DataResult.error(() -> "Not a numeric canonical node: " + node.type);
        };
    }

    @Override
    public Node createNumeric(Number value) {
        // Dispatches on the exact boxed class. Any other Number subclass, such as BigInteger,
        // throws InvalidEncodingException instead of being narrowed.
        Objects.requireNonNull(value, "value");
        if (value instanceof Byte byteValue) {
            return createByte(byteValue);
        }
        if (value instanceof Short shortValue) {
            return createShort(shortValue);
        }
        if (value instanceof Integer intValue) {
            return createInt(intValue);
        }
        if (value instanceof Long longValue) {
            return createLong(longValue);
        }
        if (value instanceof Float floatValue) {
            return createFloat(floatValue);
        }
        if (value instanceof Double doubleValue) {
            return createDouble(doubleValue);
        }
        throw new InvalidEncodingException("Unsupported numeric representation: "
                + value.getClass().getName());
    }

    @Override
    public Node createByte(byte value) {
        // The value is passed twice: boxed for storage, and widened to long for hashing.
        // createPrimitive hashes only the low width bytes, so byte -1 widens to all ones and
        // hashes as the single byte 0xFF.
        return createPrimitive(NodeType.BYTE, value, value, 1);
    }

    @Override
    public Node createShort(short value) {
        return createPrimitive(NodeType.SHORT, value, value, 2);
    }

    @Override
    public Node createInt(int value) {
        return createPrimitive(NodeType.INT, value, value, 4);
    }

    @Override
    public Node createLong(long value) {
        return createPrimitive(NodeType.LONG, value, value, 8);
    }

    @Override
    public Node createFloat(float value) {
        // Raw bits make -0.0f and 0.0f, and NaNs with different payloads, produce different
        // digests. toUnsignedLong keeps the upper half zero, and only the low 4 bytes are hashed.
        return createPrimitive(NodeType.FLOAT, value, Integer.toUnsignedLong(Float.floatToRawIntBits(value)), 4);
    }

    @Override
    public Node createDouble(double value) {
        // Raw bits are used for the same reason as in createFloat, and all 8 bytes are hashed.
        return createPrimitive(NodeType.DOUBLE, value, Double.doubleToRawLongBits(value), 8);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(Node input) {
        Node node = requireOwned(input);
        if (node.type == NodeType.BOOLEAN) {
            return DataResult.success((Boolean) node.value);
        }
        return DataResult.error(() -> "Not a boolean canonical node: " + node.type);
    }

    @Override
    public Node createBoolean(boolean value) {
        // The boolean is hashed as one byte: 1 for true, 0 for false.
        return createPrimitive(NodeType.BOOLEAN, value, value ? 1L : 0L, 1);
    }

    @Override
    public DataResult<String> getStringValue(Node input) {
        Node node = requireOwned(input);
        if (node.type == NodeType.STRING) {
            return DataResult.success((String) node.value);
        }
        return DataResult.error(() -> "Not a string canonical node: " + node.type);
    }

    @Override
    public Node createString(String value) {
        Objects.requireNonNull(value, "value");
        // The exact length is computed first, so the UTF-8 byte and scratch limits fail before any
        // array is allocated. It also rejects unpaired surrogates, which String.getBytes would
        // replace with '?', producing a digest for different text.
        long encodedBytes = exactUtf8Length(value);
        // Charge order is UTF-8 bytes, then the node, then scratch. A string that is too long
        // fails on the byte limit before a node is counted.
        reserveUtf8Bytes(encodedBytes);
        reserveNode();
        // Scratch for the encoded array is held until the outer finally, after the hash scratch
        // has already been released.
        acquireScratch(encodedBytes);
        try {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            // The precomputed count must equal the encoded length. Otherwise the charged bytes and
            // the hashed length prefix would disagree with the bytes actually hashed.
            if (bytes.length != encodedBytes) {
                throw new InvalidEncodingException("UTF-8 length changed during encoding");
            }
            // beginHash takes its own 1024 scratch bytes, and the inner finally returns them. If
            // beginHash itself throws, it releases that scratch before the inner try is reached.
            MessageDigest digest = beginHash(NodeType.STRING);
            try {
                // Hashing the byte length before the bytes gives each string an unambiguous
                // boundary when its digest is combined inside a container.
                updateLong(digest, encodedBytes);
                updateBytes(digest, bytes);
                // Only the fixed node cost is retained, whatever the string length. Text size is
                // bounded by maximumUtf8Bytes instead.
                return allocateReservedNode(
                        NodeType.STRING,
                        value,
                        1,
                        finishHash(digest),
                        NODE_RETAINED_BYTES);
            } finally {
                releaseScratch(HASH_SCRATCH_BYTES);
            }
        } finally {
            releaseScratch(encodedBytes);
        }
    }

    @Override
    public DataResult<Node> mergeToList(Node listInput, Node valueInput) {
        Node list = requireOwned(listInput);
        Node value = requireOwned(valueInput);
        if (list.type != NodeType.EMPTY && list.type != NodeType.LIST) {
            return DataResult.error(() -> "Cannot merge a value into " + list.type);
        }
        ListAccumulator accumulator = newListAccumulator();
        try {
            if (list.type == NodeType.LIST) {
                for (Node item : list.listValue()) {
                    accumulator.add(item);
                }
            }
            accumulator.add(value);
            return DataResult.success(accumulator.build());
        } catch (RuntimeException exception) {
            accumulator.release();
            throw exception;
        }
    }

    @Override
    public DataResult<Node> mergeToList(Node listInput, List<Node> values) {
        Objects.requireNonNull(values, "values");
        Node list = requireOwned(listInput);
        if (list.type != NodeType.EMPTY && list.type != NodeType.LIST) {
            return DataResult.error(() -> "Cannot merge values into " + list.type);
        }
        ListAccumulator accumulator = newListAccumulator();
        try {
            if (list.type == NodeType.LIST) {
                for (Node item : list.listValue()) {
                    accumulator.add(item);
                }
            }
            for (Node value : values) {
                accumulator.add(requireOwned(value));
            }
            return DataResult.success(accumulator.build());
        } catch (RuntimeException exception) {
            accumulator.release();
            throw exception;
        }
    }

    @Override
    public DataResult<Node> mergeToMap(Node mapInput, Node keyInput, Node valueInput) {
        Node map = requireOwned(mapInput);
        if (map.type != NodeType.EMPTY && map.type != NodeType.MAP) {
            return DataResult.error(() -> "Cannot merge an entry into " + map.type);
        }
        MapAccumulator accumulator = newMapAccumulator();
        try {
            if (map.type == NodeType.MAP) {
                for (MapEntry entry : map.mapValue()) {
                    accumulator.add(entry.key, entry.value);
                }
            }
            accumulator.add(requireOwned(keyInput), requireOwned(valueInput));
            return DataResult.success(accumulator.build());
        } catch (RuntimeException exception) {
            accumulator.release();
            throw exception;
        }
    }

    @Override
    public DataResult<Node> mergeToMap(Node mapInput, Map<Node, Node> values) {
        Objects.requireNonNull(values, "values");
        Node map = requireOwned(mapInput);
        if (map.type != NodeType.EMPTY && map.type != NodeType.MAP) {
            return DataResult.error(() -> "Cannot merge entries into " + map.type);
        }
        MapAccumulator accumulator = newMapAccumulator();
        try {
            if (map.type == NodeType.MAP) {
                for (MapEntry entry : map.mapValue()) {
                    accumulator.add(entry.key, entry.value);
                }
            }
            for (Map.Entry<Node, Node> entry : values.entrySet()) {
                accumulator.add(requireOwned(entry.getKey()), requireOwned(entry.getValue()));
            }
            return DataResult.success(accumulator.build());
        } catch (RuntimeException exception) {
            accumulator.release();
            throw exception;
        }
    }

    @Override
    public DataResult<Node> mergeToMap(Node mapInput, MapLike<Node> values) {
        Objects.requireNonNull(values, "values");
        Node map = requireOwned(mapInput);
        if (map.type != NodeType.EMPTY && map.type != NodeType.MAP) {
            return DataResult.error(() -> "Cannot merge entries into " + map.type);
        }
        MapAccumulator accumulator = newMapAccumulator();
        try {
            if (map.type == NodeType.MAP) {
                for (MapEntry entry : map.mapValue()) {
                    accumulator.add(entry.key, entry.value);
                }
            }
            // The MapLike stream is closed by try-with-resources even when an add throws.
            try (Stream<Pair<Node, Node>> entries = values.entries()) {
                entries.forEachOrdered(entry -> accumulator.add(
                        requireOwned(entry.getFirst()),
                        requireOwned(entry.getSecond())));
            }
            return DataResult.success(accumulator.build());
        } catch (RuntimeException exception) {
            accumulator.release();
            throw exception;
        }
    }

    @Override
    public DataResult<Stream<Pair<Node, Node>>> getMapValues(Node input) {
        Node node = requireOwned(input);
        if (node.type != NodeType.MAP) {
            return DataResult.error(() -> "Not a map canonical node: " + node.type);
        }
        return DataResult.success(node.mapValue()
                .stream()
                .map(entry -> Pair.of(entry.key, entry.value)));
    }

    @Override
    public DataResult<MapLike<Node>> getMap(Node input) {
        Node node = requireOwned(input);
        if (node.type != NodeType.MAP) {
            return DataResult.error(() -> "Not a map canonical node: " + node.type);
        }
        // The view wraps the stored immutable entry list, so reading through it charges no limits.
        return DataResult.success(new CanonicalMapLike(node.mapValue()));
    }

    @Override
    public Node createMap(Stream<Pair<Node, Node>> entries) {
        // Keys may be of any node type. A null Pair throws InvalidEncodingException, and the input
        // stream is closed whether or not the build succeeds.
        Objects.requireNonNull(entries, "map");
        MapAccumulator accumulator = newMapAccumulator();
        try {
            try (Stream<Pair<Node, Node>> source = entries) {
                source.forEachOrdered(entry -> {
                    if (entry == null) {
                        throw new InvalidEncodingException("Null map entry");
                    }
                    accumulator.add(
                            requireOwned(entry.getFirst()),
                            requireOwned(entry.getSecond()));
                });
                // The build happens inside try-with-resources, so the stream is closed only after
                // the node exists or the build has failed.
                return accumulator.build();
            }
        } catch (RuntimeException exception) {
            accumulator.release();
            throw exception;
        }
    }

    @Override
    public DataResult<Stream<Node>> getStream(Node input) {
        Node node = requireOwned(input);
        if (node.type != NodeType.LIST) {
            return DataResult.error(() -> "Not a list canonical node: " + node.type);
        }
        return DataResult.success(node.listValue().stream());
    }

    @Override
    public Node createList(Stream<Node> input) {
        Objects.requireNonNull(input, "input");
        ListAccumulator accumulator = newListAccumulator();
        try {
            try (Stream<Node> source = input) {
                source.forEachOrdered(value -> accumulator.add(requireOwned(value)));
                return accumulator.build();
            }
        } catch (RuntimeException exception) {
            accumulator.release();
            throw exception;
        }
    }

    @Override
    public Node remove(Node input, String key) {
        Node map = requireOwned(input);
        Objects.requireNonNull(key, "key");
        if (map.type != NodeType.MAP) {
            return map;
        }
        // This scan charges nothing, so the no-match case returns the same node without building.
        // Equal strings have equal digests, so at most one entry can match.
        boolean removes = map.mapValue()
                .stream()
                .anyMatch(entry -> entry.key.type == NodeType.STRING
                        && key.equals(entry.key.value));
        if (!removes) {
            return map;
        }
        MapAccumulator accumulator = newMapAccumulator();
        try {
            // Every other entry is copied into a fresh map, so a removal costs as much as building
            // the remaining map.
            for (MapEntry entry : map.mapValue()) {
                if (entry.key.type != NodeType.STRING || !key.equals(entry.key.value)) {
                    accumulator.add(entry.key, entry.value);
                }
            }
            return accumulator.build();
        } catch (RuntimeException exception) {
            accumulator.release();
            throw exception;
        }
    }

    @Override
    public ListBuilder<Node> listBuilder() {
        // The builder opens its accumulator immediately, so it holds 256 scratch bytes from this
        // call until it is built or fails.
        return new BoundedListBuilder();
    }

    @Override
    public RecordBuilder<Node> mapBuilder() {
        return new BoundedMapBuilder();
    }

    /**
     * valueBytes selects how many low-order bytes of hashValue are hashed, big-endian. Example:
     * createShort(0x1234) feeds 0x12 and then 0x34, and width 0 feeds nothing.
     */
    private Node createPrimitive(
            NodeType type,
            Object value,
            long hashValue,
            int valueBytes) {
        // The node slot is reserved before hashing, so hitting the node limit fails before any
        // digest work is done.
        reserveNode();
        MessageDigest digest = beginHash(type);
        try {
            if (valueBytes == 1) {
                updateByte(digest, (byte) hashValue);
            } else if (valueBytes == 2) {
                updateShort(digest, (short) hashValue);
            } else if (valueBytes == 4) {
                updateInt(digest, (int) hashValue);
            } else if (valueBytes == 8) {
                updateLong(digest, hashValue);
            } else if (valueBytes != 0) {
                throw new InvalidEncodingException("Unsupported primitive width: "
                        + valueBytes);
            }
            return allocateReservedNode(
                    type,
                    value,
                    1,
                    finishHash(digest),
                    NODE_RETAINED_BYTES);
        } finally {
            // Returns the hash scratch on success and on failure, including when retain inside
            // allocateReservedNode throws.
            releaseScratch(HASH_SCRATCH_BYTES);
        }
    }

    /**
     * Depth is one more than the deepest child, and each child is checked against maximumDepth.
     * Example: children of depth 1 and 3 give depth 4, and an empty list has depth 1.
     */
    private Node createListNode(List<Node> items) {
        int nodeDepth = 1;
        for (Node item : items) {
            nodeDepth = Math.max(nodeDepth, checkedContainerDepth(item.depth));
        }
        reserveNode();
        MessageDigest digest = beginHash(NodeType.LIST);
        try {
            // The item count and then each child digest in order are hashed. Reordering or adding
            // items therefore changes the list digest.
            updateLong(digest, items.size());
            for (Node item : items) {
                updateDigest(digest, item.digest);
            }
            // Retained cost is 192 + 64 + 16 per item, using checked arithmetic so that an
            // enormous size throws instead of wrapping.
            long retained = checkedAdd(
                    NODE_RETAINED_BYTES + LIST_RETAINED_BASE_BYTES,
                    checkedMultiply(items.size(), LIST_RETAINED_ENTRY_BYTES));
            Digest completed = finishHash(digest);
            // The peak limit is checked before List.copyOf allocates. The bytes are committed
            // later in allocateReservedNode.
            preflightRetain(retained);
            // The copy separates the node from the accumulator's list, which release clears
            // immediately afterwards.
            List<Node> stored = List.copyOf(items);
            return allocateReservedNode(NodeType.LIST, stored, nodeDepth, completed, retained);
        } finally {
            releaseScratch(HASH_SCRATCH_BYTES);
        }
    }

    /**
     * The entries arrive sorted by key digest from MapAccumulator.build. The count and then each
     * key and value digest are hashed in that order.
     */
    private Node createMapNode(List<MapEntry> entries) {
        int nodeDepth = 1;
        for (MapEntry entry : entries) {
            nodeDepth = Math.max(nodeDepth, checkedContainerDepth(entry.key.depth));
            nodeDepth = Math.max(nodeDepth, checkedContainerDepth(entry.value.depth));
        }
        reserveNode();
        MessageDigest digest = beginHash(NodeType.MAP);
        try {
            updateLong(digest, entries.size());
            for (MapEntry entry : entries) {
                updateDigest(digest, entry.key.digest);
                updateDigest(digest, entry.value.digest);
            }
            // Example: 3 entries retain 192 + 96 + 3 * 80 = 528 bytes.
            long retained = checkedAdd(
                    NODE_RETAINED_BYTES + MAP_RETAINED_BASE_BYTES,
                    checkedMultiply(entries.size(), MAP_RETAINED_ENTRY_BYTES));
            Digest completed = finishHash(digest);
            preflightRetain(retained);
            List<MapEntry> stored = List.copyOf(entries);
            return allocateReservedNode(NodeType.MAP, stored, nodeDepth, completed, retained);
        } finally {
            releaseScratch(HASH_SCRATCH_BYTES);
        }
    }

    private Node allocateReservedNode(
            NodeType type,
            Object value,
            int depth,
            Digest digest,
            long retained) {
        // Retained bytes are committed only here, once the digest exists and the node is about to
        // be constructed.
        retain(retained);
        return new Node(ownerIdentity, type, value, depth, digest);
    }

    /**
     * Both null and foreign nodes throw InvalidEncodingException, an IllegalArgumentException,
     * instead of returning a DataResult error.
     */
    private Node requireOwned(Node candidate) {
        if (candidate == null) {
            throw new InvalidEncodingException("Null canonical node");
        }
        if (candidate.ownerIdentity != ownerIdentity) {
            throw new InvalidEncodingException(
                    "Canonical node belongs to a different encode");
        }
        return candidate;
    }

    /**
     * The depth is computed in long, and one work unit is charged even when the check throws.
     * Example: with maximumDepth 4, a child of depth 4 proposes 5 and throws DEPTH.
     */
    private int checkedContainerDepth(int childDepth) {
        long proposed = (long) childDepth + 1L;
        addWork(1L);
        if (proposed > limits.maximumDepth) {
            throw new LimitExceededException(
                    LimitDimension.DEPTH,
                    limits.maximumDepth,
                    proposed);
        }
        return (int) proposed;
    }

    private void reserveNode() {
        addWork(1L);
        // Each node costs one work unit plus one slot against maximumNodes.
        nodeCount = reserve(
                LimitDimension.NODES,
                nodeCount,
                1L,
                limits.maximumNodes);
    }

    private void reserveUtf8Bytes(long bytes) {
        // String bytes are charged as work as well, on top of the per-character units from
        // exactUtf8Length and the per-byte units of hashing.
        addWork(bytes);
        utf8ByteCount = reserve(
                LimitDimension.UTF8_BYTES,
                utf8ByteCount,
                bytes,
                limits.maximumUtf8Bytes);
    }

    /**
     * Every accumulator add counts here, including entries re-added during merges and prefix
     * builds.
     */
    private void reserveContainerEntry() {
        addWork(1L);
        containerEntryCount = reserve(
                LimitDimension.CONTAINER_ENTRIES,
                containerEntryCount,
                1L,
                limits.maximumContainerEntries);
    }

    private ListAccumulator newListAccumulator() {
        // Opening an accumulator refuses when no node slot is left, so no scratch is taken for a
        // container that could not be built. The slot itself is reserved later, by reserveNode in
        // build.
        preflightContainerNode();
        return new ListAccumulator();
    }

    private MapAccumulator newMapAccumulator() {
        preflightContainerNode();
        return new MapAccumulator();
    }

    private void preflightContainerNode() {
        if (nodeCount >= limits.maximumNodes) {
            // The attempted value saturates at Long.MAX_VALUE instead of overflowing when
            // nodeCount has already reached it.
            long attempted = nodeCount == Long.MAX_VALUE
                    ? Long.MAX_VALUE
                    : nodeCount + 1L;
            throw new LimitExceededException(
                    LimitDimension.NODES,
                    limits.maximumNodes,
                    attempted);
        }
    }

    /**
     * Testing current > limit - amount avoids overflowing current + amount. Example: with limit 10
     * and current 8, an amount of 2 gives exactly 10 and is allowed. An amount of 3 throws,
     * reporting 11.
     */
    private static long reserve(
            LimitDimension dimension,
            long current,
            long amount,
            long limit) {
        if (amount < 0L) {
            throw new InvalidEncodingException("Negative reservation for " + dimension);
        }
        if (current > limit - amount) {
            long attempted = current > Long.MAX_VALUE - amount
                    ? Long.MAX_VALUE
                    : current + amount;
            throw new LimitExceededException(dimension, limit, attempted);
        }
        return current + amount;
    }

    /**
     * Sums UTF-8 bytes per UTF-16 unit: 1 up to 0x7F, 2 up to 0x7FF, 4 for a surrogate pair, and 3
     * for the rest. Example: "é€" plus an emoji pair gives 2 + 3 + 4 = 9 bytes. Each unit read
     * costs one work unit.
     */
    private long exactUtf8Length(String value) {
        long encodedLength = 0L;
        for (int index = 0; index < value.length(); index++) {
            char current = value.charAt(index);
            addWork(1L);
            if (current <= 0x7F) {
                encodedLength = checkedAdd(encodedLength, 1L);
            } else if (current <= 0x7FF) {
                encodedLength = checkedAdd(encodedLength, 2L);
            } else if (Character.isHighSurrogate(current)) {
                if (index + 1 >= value.length()
                        || !Character.isLowSurrogate(value.charAt(index + 1))) {
                    throw new InvalidEncodingException("Unpaired high surrogate in string");
                }
                // Skips the low surrogate already consumed by this pair and charges work for it.
                index++;
                addWork(1L);
                encodedLength = checkedAdd(encodedLength, 4L);
            } else if (Character.isLowSurrogate(current)) {
                throw new InvalidEncodingException("Unpaired low surrogate in string");
            } else {
                encodedLength = checkedAdd(encodedLength, 3L);
            }
        }
        return encodedLength;
    }

    /**
     * Scratch is acquired before the digest object exists and returned on any failure here. The
     * caller therefore releases only after a successful return.
     */
    private MessageDigest beginHash(NodeType type) {
        acquireScratch(HASH_SCRATCH_BYTES);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Every digest starts with the same six ASCII bytes followed by the type tag. Each
            // byte costs one work unit, so starting any hash costs 7.
            updateByte(digest, (byte) 'D');
            updateByte(digest, (byte) 'T');
            updateByte(digest, (byte) 'C');
            updateByte(digest, (byte) '9');
            updateByte(digest, (byte) 'M');
            updateByte(digest, (byte) '1');
            // The type tag keeps equal values of different types apart. For example, INT 1 and
            // LONG 1 get different digests.
            updateByte(digest, type.domainTag);
            return digest;
        } catch (NoSuchAlgorithmException exception) {
            releaseScratch(HASH_SCRATCH_BYTES);
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        } catch (RuntimeException exception) {
            releaseScratch(HASH_SCRATCH_BYTES);
            throw exception;
        }
    }

    private Digest finishHash(MessageDigest digest) {
        // Finishing costs 32 work units, one per output byte.
        addWork(SHA_256_BYTES);
        byte[] value = digest.digest();
        if (value.length != SHA_256_BYTES) {
            throw new IllegalStateException("Unexpected SHA-256 length: " + value.length);
        }
        return Digest.from(value);
    }

    /**
     * Writing the four longs big-endian reproduces the child's 32 digest bytes in their original
     * order.
     */
    private void updateDigest(MessageDigest digest, Digest value) {
        updateLong(digest, value.first);
        updateLong(digest, value.second);
        updateLong(digest, value.third);
        updateLong(digest, value.fourth);
    }

    private void updateBytes(MessageDigest digest, byte[] bytes) {
        // A byte array is charged one work unit per byte but fed to the digest in a single update.
        addWork(bytes.length);
        digest.update(bytes);
    }

    private void updateByte(MessageDigest digest, byte value) {
        // Every single byte fed to a digest costs one work unit, so a long costs 8.
        addWork(1L);
        digest.update(value);
    }

    private void updateShort(MessageDigest digest, short value) {
        // Writes the value big-endian, high byte first. updateInt and updateLong below follow the
        // same order.
        updateByte(digest, (byte) (value >>> 8));
        updateByte(digest, (byte) value);
    }

    private void updateInt(MessageDigest digest, int value) {
        updateByte(digest, (byte) (value >>> 24));
        updateByte(digest, (byte) (value >>> 16));
        updateByte(digest, (byte) (value >>> 8));
        updateByte(digest, (byte) value);
    }

    private void updateLong(MessageDigest digest, long value) {
        updateByte(digest, (byte) (value >>> 56));
        updateByte(digest, (byte) (value >>> 48));
        updateByte(digest, (byte) (value >>> 40));
        updateByte(digest, (byte) (value >>> 32));
        updateByte(digest, (byte) (value >>> 24));
        updateByte(digest, (byte) (value >>> 16));
        updateByte(digest, (byte) (value >>> 8));
        updateByte(digest, (byte) value);
    }

    private void addWork(long units) {
        // The sealed check sits here, so any operation that charges work fails once usage has been
        // sealed.
        requireOpen();
        logicalWorkUnits = reserve(
                LimitDimension.LOGICAL_WORK,
                logicalWorkUnits,
                units,
                limits.maximumLogicalWorkUnits);
    }

    private void requireOpen() {
        if (sealed) {
            throw new IllegalStateException("bounded canonical ops is already sealed");
        }
    }

    /**
     * Retained plus scratch is checked against the peak limit before either field changes. A
     * failed check therefore leaves the totals as they were.
     */
    private void retain(long bytes) {
        long nextRetained = checkedAdd(retainedBytes, bytes);
        long peak = checkedAdd(nextRetained, scratchBytes);
        requireOwnedPeak(peak);
        retainedBytes = nextRetained;
        modeledOwnedPeakBytes = Math.max(modeledOwnedPeakBytes, peak);
    }

    /**
     * Runs the same peak check as retain without committing anything, so a node that would not fit
     * fails before its value list is copied.
     */
    private void preflightRetain(long bytes) {
        requireOwnedPeak(checkedAdd(checkedAdd(retainedBytes, bytes), scratchBytes));
    }

    /**
     * Like retain, the check happens before scratchBytes is raised, and the peak is updated only
     * on success.
     */
    private void acquireScratch(long bytes) {
        long nextScratch = checkedAdd(scratchBytes, bytes);
        long peak = checkedAdd(retainedBytes, nextScratch);
        requireOwnedPeak(peak);
        scratchBytes = nextScratch;
        modeledOwnedPeakBytes = Math.max(modeledOwnedPeakBytes, peak);
    }

    private void requireOwnedPeak(long peak) {
        if (peak > limits.maximumModeledOwnedPeakBytes) {
            throw new LimitExceededException(
                    LimitDimension.MODELED_OWNED_PEAK,
                    limits.maximumModeledOwnedPeakBytes,
                    peak);
        }
    }

    /**
     * Releasing a negative amount, or more than is currently held, throws IllegalStateException,
     * so each release must match bytes that were acquired.
     */
    private void releaseScratch(long bytes) {
        if (bytes < 0L || bytes > scratchBytes) {
            throw new IllegalStateException("Invalid scratch release: " + bytes);
        }
        scratchBytes -= bytes;
    }

    /**
     * Overflow is reported as LimitExceededException with dimension ARITHMETIC_OVERFLOW, and both
     * limit and attempted are set to Long.MAX_VALUE.
     */
    private static long checkedAdd(long left, long right) {
        try {
            return Math.addExact(left, right);
        } catch (ArithmeticException exception) {
            throw new LimitExceededException(
                    LimitDimension.ARITHMETIC_OVERFLOW,
                    Long.MAX_VALUE,
                    Long.MAX_VALUE,
                    exception);
        }
    }

    /**
     * Same reporting as checkedAdd, used for the per-entry cost products.
     */
    private static long checkedMultiply(long left, long right) {
        try {
            return Math.multiplyExact(left, right);
        } catch (ArithmeticException exception) {
            throw new LimitExceededException(
                    LimitDimension.ARITHMETIC_OVERFLOW,
                    Long.MAX_VALUE,
                    Long.MAX_VALUE,
                    exception);
        }
    }

    /**
     * The four-argument constructor sets the work and peak limits to Long.MAX_VALUE. A
     * maximumUtf8Bytes of 0 allows only empty strings, and a maximumContainerEntries of 0 allows
     * only empty containers.
     */
    record Limits(
            long maximumNodes,
            long maximumUtf8Bytes,
            long maximumContainerEntries,
            int maximumDepth,
            long maximumLogicalWorkUnits,
            long maximumModeledOwnedPeakBytes) {
        Limits(
                long maximumNodes,
                long maximumUtf8Bytes,
                long maximumContainerEntries,
                int maximumDepth) {
            this(
                    maximumNodes,
                    maximumUtf8Bytes,
                    maximumContainerEntries,
                    maximumDepth,
                    Long.MAX_VALUE,
                    Long.MAX_VALUE);
        }

        Limits {
            if (maximumNodes < 1L) {
                throw new IllegalArgumentException("maximumNodes must be positive");
            }
            if (maximumUtf8Bytes < 0L) {
                throw new IllegalArgumentException("maximumUtf8Bytes must be non-negative");
            }
            if (maximumContainerEntries < 0L) {
                throw new IllegalArgumentException(
                        "maximumContainerEntries must be non-negative");
            }
            // Depth must be between 1 and 256 inclusive. The upper bound also bounds recursion in
            // convertTo.
            if (maximumDepth < 1 || maximumDepth > 256) {
                throw new IllegalArgumentException("maximumDepth must be in [1, 256]");
            }
            // A work limit of 0 still lets construction succeed, but every node creation then
            // throws, because each one charges work.
            if (maximumLogicalWorkUnits < 0L) {
                throw new IllegalArgumentException(
                        "maximumLogicalWorkUnits must be non-negative");
            }
            if (maximumModeledOwnedPeakBytes < 0L) {
                throw new IllegalArgumentException(
                        "maximumModeledOwnedPeakBytes must be non-negative");
            }
        }
    }

    /**
     * The hex check matches the 64 lowercase characters produced by Digest.toHex.
     */
    record HashMetrics(String sha256, long logicalWorkUnits, long modeledOwnedPeakBytes) {
        HashMetrics {
            Objects.requireNonNull(sha256, "sha256");
            if (!sha256.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("sha256 must be lowercase hexadecimal");
            }
            if (logicalWorkUnits < 0L || modeledOwnedPeakBytes < 0L) {
                throw new IllegalArgumentException("metrics must be non-negative");
            }
        }
    }

    /**
     * Holds the same totals as HashMetrics without a digest, and rejects negative values in the
     * same way.
     */
    record UsageMetrics(long logicalWorkUnits, long modeledOwnedPeakBytes) {
        UsageMetrics {
            if (logicalWorkUnits < 0L || modeledOwnedPeakBytes < 0L) {
                throw new IllegalArgumentException("usage metrics must be non-negative");
            }
        }
    }

    /**
     * Names the counter that tripped. ARITHMETIC_OVERFLOW marks a failed checked addition or
     * multiplication rather than a configured limit.
     */
    enum LimitDimension {
        NODES,
        UTF8_BYTES,
        CONTAINER_ENTRIES,
        DEPTH,
        LOGICAL_WORK,
        MODELED_OWNED_PEAK,
        ARITHMETIC_OVERFLOW
    }

    /**
     * Extends IllegalStateException and exposes the dimension, limit and attempted value. Its
     * constructors are private, so only this class creates it.
     */
    static final class LimitExceededException extends IllegalStateException {
        private final LimitDimension dimension;
        private final long limit;
        private final long attempted;

        private LimitExceededException(
                LimitDimension dimension,
                long limit,
                long attempted) {
            this(dimension, limit, attempted, null);
        }

        private LimitExceededException(
                LimitDimension dimension,
                long limit,
                long attempted,
                Throwable cause) {
            super("Canonical " + dimension + " limit " + limit
                    + " exceeded by " + attempted, cause);
            this.dimension = Objects.requireNonNull(dimension, "dimension");
            this.limit = limit;
            this.attempted = attempted;
        }

        LimitDimension dimension() {
            return dimension;
        }

        long limit() {
            return limit;
        }

        long attempted() {
            return attempted;
        }
    }

    /**
     * Signals malformed or foreign input: null or foreign nodes, unpaired surrogates, duplicate
     * keys, unsupported Number types, or closed accumulators. It is separate from limit failures.
     */
    static final class InvalidEncodingException extends IllegalArgumentException {
        private InvalidEncodingException(String message) {
            super(message);
        }

        private InvalidEncodingException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Immutable node. value holds a boxed primitive, a String, an immutable List of Node or of
     * MapEntry depending on type, or null for EMPTY. Node has no equals override, so content
     * identity is carried by digest.
     */
    static final class Node {
        private final Object ownerIdentity;
        private final NodeType type;
        private final Object value;
        private final int depth;
        private final Digest digest;

        private Node(
                Object ownerIdentity,
                NodeType type,
                Object value,
                int depth,
                Digest digest) {
            this.ownerIdentity = ownerIdentity;
            this.type = type;
            this.value = value;
            this.depth = depth;
            this.digest = digest;
        }

        /**
         * The unchecked casts are valid only when type is LIST or MAP, and every caller tests the
         * type first.
         */
        @SuppressWarnings("unchecked")
        private List<Node> listValue() {
            return (List<Node>) value;
        }

        @SuppressWarnings("unchecked")
        private List<MapEntry> mapValue() {
            return (List<MapEntry>) value;
        }
    }

    /**
     * domainTag is the byte hashed right after the prefix. Changing any tag changes the digest of
     * every node of that type and of any container holding one.
     */
    private enum NodeType {
        EMPTY(0),
        BYTE(1),
        SHORT(2),
        INT(3),
        LONG(4),
        FLOAT(5),
        DOUBLE(6),
        BOOLEAN(7),
        STRING(8),
        LIST(9),
        MAP(10);

        private final byte domainTag;

        NodeType(int domainTag) {
            this.domainTag = (byte) domainTag;
        }
    }

    /**
     * The 32 digest bytes packed into four big-endian longs. Record equality and hashCode let it
     * serve as the HashMap key for duplicate detection.
     */
    private record Digest(
            long first,
            long second,
            long third,
            long fourth) implements Comparable<Digest> {
        private static Digest from(byte[] bytes) {
            return new Digest(
                    readLong(bytes, 0),
                    readLong(bytes, 8),
                    readLong(bytes, 16),
                    readLong(bytes, 24));
        }

        private static long readLong(byte[] bytes, int offset) {
            long value = 0L;
            for (int index = 0; index < Long.BYTES; index++) {
                // Shifting in each byte as unsigned reads eight bytes big-endian, so bytes[offset]
                // becomes the top byte.
                value = (value << 8) | Byte.toUnsignedLong(bytes[offset + index]);
            }
            return value;
        }

        private String toHex() {
            // Java's %x prints a negative long as its two's-complement hex, so each part is always
            // exactly 16 characters, 64 in all.
            return "%016x%016x%016x%016x".formatted(first, second, third, fourth);
        }

        /**
         * Unsigned comparison of the parts in order matches byte-wise comparison of the raw
         * digest. It is consistent with equals.
         */
        @Override
        public int compareTo(Digest other) {
            int compared = Long.compareUnsigned(first, other.first);
            if (compared != 0) {
                return compared;
            }
            compared = Long.compareUnsigned(second, other.second);
            if (compared != 0) {
                return compared;
            }
            compared = Long.compareUnsigned(third, other.third);
            if (compared != 0) {
                return compared;
            }
            return Long.compareUnsigned(fourth, other.fourth);
        }
    }

    private record MapEntry(Node key, Node value) {
    }

    /**
     * Holds 256 scratch bytes from creation and 32 more per element. release returns the whole
     * tracked amount once, and later add or build calls throw.
     */
    private final class ListAccumulator {
        private final ArrayList<Node> elements;
        private long ownedScratchBytes;
        private boolean released;

        private ListAccumulator() {
            ownedScratchBytes = BUILDER_BASE_SCRATCH_BYTES;
            acquireScratch(ownedScratchBytes);
            this.elements = new ArrayList<>();
        }

        private void add(Node value) {
            ensureOpen();
            Node owned = requireOwned(value);
            // Checking depth on each add fails early. createListNode checks again, so each child
            // is depth-checked and charged twice.
            checkedContainerDepth(owned.depth);
            reserveContainerEntry();
            acquireOwnedScratch(LIST_ENTRY_SCRATCH_BYTES);
            elements.add(owned);
        }

        /**
         * release runs in finally, so scratch is returned whether createListNode succeeds or
         * throws. The new node's retained bytes replace it.
         */
        private Node build() {
            ensureOpen();
            try {
                return createListNode(elements);
            } finally {
                release();
            }
        }

        private void release() {
            if (released) {
                return;
            }
            released = true;
            releaseScratch(ownedScratchBytes);
            ownedScratchBytes = 0L;
            elements.clear();
        }

        /**
         * The new total is computed before acquiring, so an overflow throws without touching
         * global scratch. It is recorded only after acquireScratch succeeds, so release returns
         * exactly what was taken.
         */
        private void acquireOwnedScratch(long bytes) {
            long nextOwned = checkedAdd(ownedScratchBytes, bytes);
            acquireScratch(bytes);
            ownedScratchBytes = nextOwned;
        }

        private void ensureOpen() {
            if (released) {
                throw new InvalidEncodingException("List accumulator is closed");
            }
        }
    }

    /**
     * keysByDigest detects repeated keys. Two keys with equal type and content have equal digests,
     * so calling createString("a") twice and adding both throws.
     */
    private final class MapAccumulator {
        private final ArrayList<MapEntry> entries;
        private final HashMap<Digest, Node> keysByDigest;
        private long ownedScratchBytes;
        private boolean released;

        private MapAccumulator() {
            ownedScratchBytes = BUILDER_BASE_SCRATCH_BYTES;
            acquireScratch(ownedScratchBytes);
            this.entries = new ArrayList<>();
            this.keysByDigest = new HashMap<>();
        }

        private void add(Node keyCandidate, Node valueCandidate) {
            ensureOpen();
            Node key = requireOwned(keyCandidate);
            Node value = requireOwned(valueCandidate);
            checkedContainerDepth(key.depth);
            checkedContainerDepth(value.depth);
            addWork(1L);
            // The duplicate check comes before the entry is reserved, so a rejected key does not
            // count toward maximumContainerEntries.
            if (keysByDigest.containsKey(key.digest)) {
                throw new InvalidEncodingException(
                        "Duplicate or digest-colliding canonical map key: "
                                + key.digest.toHex());
            }
            reserveContainerEntry();
            acquireOwnedScratch(MAP_ENTRY_SCRATCH_BYTES);
            MapEntry entry = new MapEntry(key, value);
            keysByDigest.put(key.digest, key);
            entries.add(entry);
        }

        /**
         * Sorting by key digest makes the map's digest independent of insertion order. It takes 16
         * scratch bytes per entry, and each comparison costs one work unit, so the cost follows
         * the sort's comparison count.
         */
        private Node build() {
            ensureOpen();
            try {
                acquireOwnedScratch(
                        checkedMultiply(entries.size(), SORT_REFERENCE_SCRATCH_BYTES));
                ArrayList<MapEntry> sorted = new ArrayList<>(entries);
                sorted.sort((left, right) -> {
                    addWork(1L);
                    return left.key.digest.compareTo(right.key.digest);
                });
                return createMapNode(sorted);
            } finally {
                release();
            }
        }

        private void release() {
            if (released) {
                return;
            }
            released = true;
            releaseScratch(ownedScratchBytes);
            ownedScratchBytes = 0L;
            entries.clear();
            keysByDigest.clear();
        }

        private void acquireOwnedScratch(long bytes) {
            long nextOwned = checkedAdd(ownedScratchBytes, bytes);
            acquireScratch(bytes);
            ownedScratchBytes = nextOwned;
        }

        private void ensureOpen() {
            if (released) {
                throw new InvalidEncodingException("Map accumulator is closed");
            }
        }
    }

    /**
     * Read-only view over stored entries. get(Node) scans for an equal digest, get(String) matches
     * only STRING keys, and both return null when no entry matches.
     */
    private final class CanonicalMapLike implements MapLike<Node> {
        private final List<MapEntry> entries;

        private CanonicalMapLike(List<MapEntry> entries) {
            this.entries = entries;
        }

        @Override
        public Node get(Node key) {
            Node owned = requireOwned(key);
            for (MapEntry entry : entries) {
                if (entry.key.digest.equals(owned.digest)) {
                    return entry.value;
                }
            }
            return null;
        }

        @Override
        public Node get(String key) {
            Objects.requireNonNull(key, "key");
            for (MapEntry entry : entries) {
                if (entry.key.type == NodeType.STRING && key.equals(entry.key.value)) {
                    return entry.value;
                }
            }
            return null;
        }

        @Override
        public Stream<Pair<Node, Node>> entries() {
            return entries.stream().map(entry -> Pair.of(entry.key, entry.value));
        }
    }

    /**
     * Wraps one accumulator opened at construction. Any exception thrown from a builder method
     * releases it, after which further adds or builds throw InvalidEncodingException.
     */
    private final class BoundedListBuilder implements ListBuilder<Node> {
        private final ListAccumulator accumulator;
        private String error;
        private Lifecycle lifecycle = Lifecycle.stable();

        private BoundedListBuilder() {
            this.accumulator = newListAccumulator();
        }

        @Override
        public DynamicOps<Node> ops() {
            return V9BoundedCanonicalOps.this;
        }

        @Override
        public DataResult<Node> build(Node prefixCandidate) {
            try {
                Node prefix = requireOwned(prefixCandidate);
                // A recorded input error makes build return an error carrying the accumulated
                // lifecycle and discard the collected items.
                if (error != null) {
                    accumulator.release();
                    String message = error;
                    return DataResult.error(() -> message, lifecycle);
                }
                if (prefix.type != NodeType.EMPTY && prefix.type != NodeType.LIST) {
                    accumulator.release();
                    String message = "Cannot build a list onto " + prefix.type;
                    return DataResult.error(() -> message, lifecycle);
                }
                // With no prefix items, the builder's own accumulator becomes the node directly.
                if (prefix.type != NodeType.LIST || prefix.listValue().isEmpty()) {
                    return DataResult.success(accumulator.build(), lifecycle);
                }
                // A non-empty prefix is copied into a fresh accumulator first, then the builder's
                // items are appended, so the prefix items come first. elements is read here before
                // release clears it.
                ListAccumulator merged = newListAccumulator();
                try {
                    for (Node item : prefix.listValue()) {
                        merged.add(item);
                    }
                    for (Node item : accumulator.elements) {
                        merged.add(item);
                    }
                    return DataResult.success(merged.build(), lifecycle);
                } finally {
                    merged.release();
                    accumulator.release();
                }
            } catch (RuntimeException exception) {
                accumulator.release();
                throw exception;
            }
        }

        @Override
        public ListBuilder<Node> add(Node value) {
            try {
                accumulator.add(requireOwned(value));
                return this;
            } catch (RuntimeException exception) {
                accumulator.release();
                throw exception;
            }
        }

        @Override
        public ListBuilder<Node> add(DataResult<Node> value) {
            try {
                Objects.requireNonNull(value, "value");
                lifecycle = lifecycle.add(value.lifecycle());
                if (value.isSuccess()) {
                    // isSuccess guarantees a value is present. The node still passes requireOwned
                    // inside the accumulator.
                    accumulator.add(value.getOrThrow(InvalidEncodingException::new));
                } else {
                    // A failed input is recorded but does not stop later adds. The error surfaces
                    // only when build runs.
                    markError();
                }
                return this;
            } catch (RuntimeException exception) {
                accumulator.release();
                throw exception;
            }
        }

        @Override
        public ListBuilder<Node> withErrorsFrom(DataResult<?> result) {
            try {
                Objects.requireNonNull(result, "result");
                lifecycle = lifecycle.add(result.lifecycle());
                if (result.error().isPresent()) {
                    markError();
                }
                return this;
            } catch (RuntimeException exception) {
                accumulator.release();
                throw exception;
            }
        }

        @Override
        public ListBuilder<Node> mapError(UnaryOperator<String> onError) {
            try {
                Objects.requireNonNull(onError, "onError");
                if (error != null) {
                    error = "bounded canonical codec input reported an error";
                }
                return this;
            } catch (RuntimeException exception) {
                accumulator.release();
                throw exception;
            }
        }

        /**
         * Every recorded input error uses this fixed message. build returns it together with the
         * accumulated lifecycle.
         */
        private void markError() {
            error = "bounded canonical codec input reported an error";
        }
    }

    /**
     * Follows the same pattern as BoundedListBuilder but over a MapAccumulator, so a repeated key
     * throws immediately instead of being recorded as a DataResult error.
     */
    private final class BoundedMapBuilder implements RecordBuilder<Node> {
        private final MapAccumulator accumulator;
        private String error;
        private Lifecycle lifecycle = Lifecycle.stable();

        private BoundedMapBuilder() {
            this.accumulator = newMapAccumulator();
        }

        @Override
        public DynamicOps<Node> ops() {
            return V9BoundedCanonicalOps.this;
        }

        @Override
        public RecordBuilder<Node> add(Node key, Node value) {
            try {
                accumulator.add(requireOwned(key), requireOwned(value));
                return this;
            } catch (RuntimeException exception) {
                accumulator.release();
                throw exception;
            }
        }

        @Override
        public RecordBuilder<Node> add(Node key, DataResult<Node> value) {
            try {
                Objects.requireNonNull(value, "value");
                lifecycle = lifecycle.add(value.lifecycle());
                if (value.isSuccess()) {
                    accumulator.add(
                            requireOwned(key),
                            value.getOrThrow(InvalidEncodingException::new));
                } else {
                    markError();
                }
                return this;
            } catch (RuntimeException exception) {
                accumulator.release();
                throw exception;
            }
        }

        @Override
        public RecordBuilder<Node> add(DataResult<Node> key, DataResult<Node> value) {
            try {
                Objects.requireNonNull(key, "key");
                Objects.requireNonNull(value, "value");
                lifecycle = lifecycle.add(key.lifecycle()).add(value.lifecycle());
                // An entry is added only when both results succeed. Otherwise the error is
                // recorded if either result carries one.
                if (key.isSuccess() && value.isSuccess()) {
                    accumulator.add(
                            key.getOrThrow(InvalidEncodingException::new),
                            value.getOrThrow(InvalidEncodingException::new));
                } else if (key.error().isPresent() || value.error().isPresent()) {
                    markError();
                }
                return this;
            } catch (RuntimeException exception) {
                accumulator.release();
                throw exception;
            }
        }

        @Override
        public RecordBuilder<Node> withErrorsFrom(DataResult<?> result) {
            try {
                Objects.requireNonNull(result, "result");
                lifecycle = lifecycle.add(result.lifecycle());
                if (result.error().isPresent()) {
                    markError();
                }
                return this;
            } catch (RuntimeException exception) {
                accumulator.release();
                throw exception;
            }
        }

        @Override
        public RecordBuilder<Node> setLifecycle(Lifecycle lifecycle) {
            try {
                // Replaces the lifecycle gathered from earlier adds instead of combining with it.
                this.lifecycle = Objects.requireNonNull(lifecycle, "lifecycle");
                return this;
            } catch (RuntimeException exception) {
                accumulator.release();
                throw exception;
            }
        }

        @Override
        public RecordBuilder<Node> mapError(UnaryOperator<String> onError) {
            try {
                Objects.requireNonNull(onError, "onError");
                if (error != null) {
                    error = "bounded canonical codec input reported an error";
                }
                return this;
            } catch (RuntimeException exception) {
                accumulator.release();
                throw exception;
            }
        }

        @Override
        public DataResult<Node> build(Node prefixCandidate) {
            try {
                Node prefix = requireOwned(prefixCandidate);
                if (error != null) {
                    accumulator.release();
                    String message = error;
                    return DataResult.error(() -> message, lifecycle);
                }
                if (prefix.type != NodeType.EMPTY && prefix.type != NodeType.MAP) {
                    accumulator.release();
                    String message = "Cannot build a map onto " + prefix.type;
                    return DataResult.error(() -> message, lifecycle);
                }
                // With no prefix entries, the accumulated entries become the map directly.
                if (prefix.type != NodeType.MAP || prefix.mapValue().isEmpty()) {
                    return DataResult.success(accumulator.build(), lifecycle);
                }
                // Prefix entries are added first. A builder key already in the prefix throws
                // InvalidEncodingException instead of overriding the prefix value.
                MapAccumulator merged = newMapAccumulator();
                try {
                    for (MapEntry entry : prefix.mapValue()) {
                        merged.add(entry.key, entry.value);
                    }
                    // Entries are read in insertion order before release clears them, and the
                    // final order comes from the key-digest sort in build.
                    for (MapEntry entry : accumulator.entries) {
                        merged.add(entry.key, entry.value);
                    }
                    return DataResult.success(merged.build(), lifecycle);
                } finally {
                    merged.release();
                    accumulator.release();
                }
            } catch (RuntimeException exception) {
                accumulator.release();
                throw exception;
            }
        }

        private void markError() {
            error = "bounded canonical codec input reported an error";
        }
    }
}
