/*
 * Serialises a SparseRoadGraph into one fixed byte layout and reads it back only when every check
 * passes. encode writes a header, then the nodes, the edges and the graph's 64-character ASCII
 * digest, in that order. decode reads the same fields and rejects unsorted or duplicate entries,
 * ids that differ from their derived values, and non-canonical text. It then rebuilds the graph,
 * matches its digest against both the stored root and the caller's root, and re-encodes it to
 * demand byte-for-byte equality. The write and read helpers mirror each other field by field, so a
 * change to one needs the same change in its partner.
 */
package com.ixnovik.roadnetwork.persistence;

import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.util.BoundedByteArrayOutputStream;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/** Canonical, bounded and root-verified binary codec for sparse road graphs. */
public final class SparseRoadGraphCodec {
  /**
   * Checked as the first bytes of every encoding; its length also feeds the minimum-size check in
   * decode.
   */
  private static final byte[] MAGIC = "DTCGRPH1".getBytes(StandardCharsets.US_ASCII);
  private static final int VERSION = 1;
  public static final int MAX_BYTES = 64 * 1024 * 1024;
  public static final int MAX_NODES = 256 * 1024;
  public static final int MAX_EDGES = 512 * 1024;
  /**
   * Applies to each string's UTF-8 length in both writeText and readText; zero-length strings are
   * refused as well.
   */
  public static final int MAX_TEXT_UTF8_BYTES = 2048;

  private SparseRoadGraphCodec() {}

  /** Encodes with the default byte bound; other counts remain explicitly bounded. */
  public static byte[] encode(SparseRoadGraph graph) {
    return encode(graph, MAX_BYTES);
  }

  /** Encodes exact canonical bytes without exceeding the requested byte bound. */
  public static byte[] encode(SparseRoadGraph graph, int maxBytes) {
    Objects.requireNonNull(graph, "graph");
    requireEncodeLimit(maxBytes);
    // Counts are checked before writing, so an oversized graph fails with a count error rather
    // than part-way through the output.
    if (graph.nodes().size() > MAX_NODES || graph.edges().size() > MAX_EDGES) {
      throw new IllegalArgumentException("GRAPH_COUNT_LIMIT");
    }
    try {
      BoundedByteArrayOutputStream bytes =
          new BoundedByteArrayOutputStream(maxBytes, "GRAPH_SIZE_LIMIT");
      DataOutputStream output = new DataOutputStream(bytes);
      output.write(MAGIC);
      output.writeInt(VERSION);
      // Counts come before the records so decode can size its lists and know where the nodes end
      // and the edges begin.
      output.writeInt(graph.nodes().size());
      output.writeInt(graph.edges().size());
      // Records are written in the graph's list order, and decode requires that order to be
      // strictly increasing under each type's CANONICAL_ORDER.
      for (RoadNode node : graph.nodes()) writeNode(output, node);
      for (RoadEdge edge : graph.edges()) writeEdge(output, edge);
      // The digest is written as raw ASCII with no length prefix, and decode reads exactly 64
      // bytes for it.
      output.write(graph.deterministicDigest().getBytes(StandardCharsets.US_ASCII));
      output.flush();
      return bytes.toByteArray();
    } catch (IOException impossible) {
      throw new AssertionError(impossible);
    }
  }

  private static void requireEncodeLimit(int maxBytes) {
    if (maxBytes < 1 || maxBytes > MAX_BYTES)
      throw new IllegalArgumentException("INVALID_GRAPH_BYTE_LIMIT");
  }

  /**
   * Decodes only bytes whose encoded root exactly matches the caller's trusted graph root.
   *
   * @param encoded bounded canonical serialisation
   * @param expectedGraphRootSha256 caller-pinned SHA-256 graph root
   * @return verified graph
   * @throws IOException when bytes are oversized, truncated, non-canonical or root-mismatched
   */
  public static SparseRoadGraph decode(byte[] encoded, String expectedGraphRootSha256)
      throws IOException {
    // The expected root is checked first, so a malformed root surfaces as an
    // IllegalArgumentException rather than an IOException.
    requireRoot(expectedGraphRootSha256);
    // The smallest valid input is 84 bytes: 8 marker bytes, 12 bytes of version and two counts,
    // and 64 root bytes. That is exactly the encoding of a graph with no nodes and no edges.
    if (encoded == null || encoded.length < MAGIC.length + 12 + 64 || encoded.length > MAX_BYTES) {
      throw new IOException("GRAPH_SIZE_LIMIT");
    }
    try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(encoded))) {
      if (!Arrays.equals(input.readNBytes(MAGIC.length), MAGIC) || input.readInt() != VERSION) {
        throw new IOException("GRAPH_SCHEMA_MISMATCH");
      }
      int nodeCount = input.readInt();
      int edgeCount = input.readInt();
      // Negative counts would make ArrayList sizing fail, and the caps bound allocation before any
      // record is read.
      if (nodeCount < 0 || nodeCount > MAX_NODES || edgeCount < 0 || edgeCount > MAX_EDGES) {
        throw new IOException("GRAPH_COUNT_LIMIT");
      }
      List<RoadNode> nodes = new ArrayList<>(nodeCount);
      RoadNode previousNode = null;
      for (int index = 0; index < nodeCount; index++) {
        RoadNode node = readNode(input);
        // Rejecting a comparison result of 0 or more against the previous node enforces strict
        // ascending order, which also rules out duplicates.
        if (previousNode != null && RoadNode.CANONICAL_ORDER.compare(previousNode, node) >= 0) {
          throw new IOException("UNSORTED_OR_DUPLICATE_GRAPH_NODES");
        }
        nodes.add(node);
        previousNode = node;
      }
      List<RoadEdge> edges = new ArrayList<>(edgeCount);
      RoadEdge previousEdge = null;
      for (int index = 0; index < edgeCount; index++) {
        RoadEdge edge = readEdge(input);
        if (previousEdge != null && RoadEdge.CANONICAL_ORDER.compare(previousEdge, edge) >= 0) {
          throw new IOException("UNSORTED_OR_DUPLICATE_GRAPH_EDGES");
        }
        edges.add(edge);
        previousEdge = edge;
      }
      // readNBytes returns fewer bytes at end of input, which asciiRoot reports as truncation.
      String publishedRoot = asciiRoot(input.readNBytes(64), "TRUNCATED_GRAPH_ROOT");
      if (input.read() != -1) throw new IOException("TRAILING_GRAPH_BYTES");
      final SparseRoadGraph graph;
      // Failures from graph construction, such as edges naming absent nodes, get a more specific
      // reason than the outer catch would give.
      try {
        graph = new SparseRoadGraph(nodes, edges);
      } catch (IllegalArgumentException failure) {
        throw new IOException("INVALID_GRAPH_REFERENCES", failure);
      }
      // The rebuilt digest must equal the stored root, and the stored root must equal the caller's
      // root, so both altered content and a different graph fail.
      if (!graph.deterministicDigest().equals(publishedRoot)
          || !publishedRoot.equals(expectedGraphRootSha256)) {
        throw new IOException("GRAPH_ROOT_MISMATCH");
      }
      // Comparing the whole array after re-encoding catches any encoding freedom the field checks
      // miss, at the cost of a second full serialisation on every decode.
      if (!Arrays.equals(encoded, encode(graph))) {
        throw new IOException("NON_CANONICAL_GRAPH_BYTES");
      }
      return graph;
    } catch (EOFException truncated) {
      throw new IOException("TRUNCATED_GRAPH", truncated);
    } catch (IllegalArgumentException invalid) {
      throw new IOException("INVALID_GRAPH_VALUE", invalid);
    }
  }

  private static void writeNode(DataOutputStream output, RoadNode node) throws IOException {
    writeText(output, node.id());
    writeText(output, node.dimension());
    output.writeInt(node.position().x());
    output.writeInt(node.position().y());
    output.writeInt(node.position().z());
    writeText(output, node.sourceReference());
    writeText(output, node.sourceSnapshot());
    // The road class is stored as its enum ordinal in one byte, so reordering or inserting
    // RoadClass constants changes what stored bytes mean.
    output.writeByte(node.roadClass().ordinal());
  }

  private static RoadNode readNode(DataInputStream input) throws IOException {
    String id = readText(input);
    String dimension = readText(input);
    // Java evaluates arguments left to right, so x, y and z are read in the order they were
    // written; the node's dimension string is reused for the position.
    RoadPosition position = new RoadPosition(dimension, input.readInt(), input.readInt(),
        input.readInt());
    String sourceReference = readText(input);
    String sourceSnapshot = readText(input);
    RoadClass roadClass = roadClass(input.readUnsignedByte());
    RoadNode node = new RoadNode(id, position, sourceReference, sourceSnapshot, roadClass);
    // The stored id must equal the one RoadNode.create derives from the other fields, so an id
    // cannot vary independently of the content.
    if (!RoadNode
        .create(position, sourceReference, sourceSnapshot, roadClass).id().equals(id)) {
      throw new IOException("NON_DERIVED_NODE_ID");
    }
    return node;
  }

  private static void writeEdge(DataOutputStream output, RoadEdge edge) throws IOException {
    writeText(output, edge.id());
    writeText(output, edge.dimension());
    writeText(output, edge.firstNodeId());
    writeText(output, edge.secondNodeId());
    output.writeByte(edge.roadClass().ordinal());
    output.writeLong(edge.lengthBlocks());
    output.writeBoolean(edge.usefulLoop());
  }

  private static RoadEdge readEdge(DataInputStream input) throws IOException {
    String id = readText(input);
    String dimension = readText(input);
    String first = readText(input);
    String second = readText(input);
    RoadClass roadClass = roadClass(input.readUnsignedByte());
    long length = input.readLong();
    boolean usefulLoop = input.readBoolean();
    RoadEdge edge = new RoadEdge(id, dimension, first, second, roadClass, length, usefulLoop);
    // As with nodes, the edge id must match the id derived from its fields.
    if (!RoadEdge
        .create(dimension, first, second, roadClass, length, usefulLoop).id().equals(id)) {
      throw new IOException("NON_DERIVED_EDGE_ID");
    }
    return edge;
  }

  private static void writeText(DataOutputStream output, String value) throws IOException {
    byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
    // Enforcing the same bounds on write means encode never produces text that readText would
    // reject.
    if (utf8.length < 1 || utf8.length > MAX_TEXT_UTF8_BYTES) {
      throw new IllegalArgumentException("GRAPH_TEXT_LIMIT");
    }
    output.writeInt(utf8.length);
    output.write(utf8);
  }

  private static String readText(DataInputStream input) throws IOException {
    int length = input.readInt();
    if (length < 1 || length > MAX_TEXT_UTF8_BYTES)
      throw new IOException("GRAPH_TEXT_LIMIT");
    byte[] utf8 = input.readNBytes(length);
    // Throwing EOFException here lets decode report a short read as TRUNCATED_GRAPH.
    if (utf8.length != length)
      throw new EOFException("TRUNCATED_GRAPH_TEXT");
    String value;
    try {
      // A reporting decoder fails on malformed bytes instead of silently substituting replacement
      // characters.
      value =
          StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
              .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(utf8))
              .toString();
    } catch (CharacterCodingException malformed) {
      throw new IOException("MALFORMED_GRAPH_UTF8", malformed);
    }
    // Blank text, control characters and bytes that do not re-encode identically are all rejected,
    // so each string has only one accepted byte form.
    if (value.isBlank() || value.codePoints().anyMatch(Character::isISOControl)
        || !Arrays.equals(utf8, value.getBytes(StandardCharsets.UTF_8))) {
      throw new IOException("NON_CANONICAL_GRAPH_TEXT");
    }
    return value;
  }

  private static RoadClass roadClass(int ordinal) throws IOException {
    if (ordinal < 0 || ordinal >= RoadClass.values().length)
      throw new IOException("UNKNOWN_GRAPH_ROAD_CLASS");
    RoadClass value = RoadClass.values()[ordinal];
    // NONE is a valid enum constant but is not allowed in a stored graph.
    if (value == RoadClass.NONE) throw new IOException("NONE_GRAPH_ROAD_CLASS");
    return value;
  }

  private static String asciiRoot(byte[] bytes, String truncatedReason) throws IOException {
    if (bytes.length != 64) throw new IOException(truncatedReason);
    String root = new String(bytes, StandardCharsets.US_ASCII);
    if (!CanonicalSha256.isSha256(root)) throw new IOException("INVALID_GRAPH_ROOT");
    return root;
  }

  private static void requireRoot(String root) {
    if (!CanonicalSha256.isSha256(root)) {
      throw new IllegalArgumentException("invalid expected graph root");
    }
  }
}
