/*
 * Serialises a gateway-city identity index to a fixed binary layout and reads it back only when
 * every check agrees. encode writes a header, each entry and the index root through a size-capped
 * in-memory stream. decode checks the whole-artifact hash first, parses field by field against the
 * supplied graph, rebuilds the index with the compiler and finally re-encodes it, accepting the
 * input only if the bytes match exactly. A limits record bounds size, counts, text length and work
 * in both directions.
 */
package com.ixnovik.roadnetwork.naming.gateway;

import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

/** Bounded deterministic binary codec for gateway-city identity indexes. */
public final class GatewayCityIdentityIndexCodec {

   /**
    * Eight ASCII bytes at the start of every artifact; with FORMAT_VERSION they identify the
    * layout.
    */
   private static final byte[] MAGIC = "DTCGCI01".getBytes(StandardCharsets.US_ASCII);
   public static final int FORMAT_VERSION = 1;
   /**
    * 256 MiB, i.e. 268435456 bytes; also the hard cap for the codec limits' maxBytes.
    */
   public static final int MAX_BYTES = 256 * 1024 * 1024;

   private GatewayCityIdentityIndexCodec() {
   }

   public static byte[] encode(GatewayCityIdentityIndex index) {
      return encode(index, GatewayCityIdentityIndexCodecLimits.defaults());
   }

   public static byte[] encode(GatewayCityIdentityIndex index, GatewayCityIdentityIndexCodecLimits codecLimits) {
      Objects.requireNonNull(index, "index");
      Objects.requireNonNull(codecLimits, "codecLimits");
      // Count and work are checked before any byte is written, so an index too large for these
      // limits fails fast rather than partway through.
      requireCounts(index.identities().size(), codecLimits);
      if (codecWork(index.identities().size()) > codecLimits.maxWorkUnits()) {
         throw new IllegalArgumentException("GATEWAY_CITY_IDENTITY_CODEC_WORK_LIMIT");
      }
      try {
         // The stream throws SizeLimitExceeded as soon as a write would pass maxBytes; it is
         // caught below and reported as a size-limit error.
         LimitedByteArrayOutputStream bytes = new LimitedByteArrayOutputStream(codecLimits.maxBytes());
         try (DataOutputStream out = new DataOutputStream(bytes)) {
            // Layout: magic, version, graph root, maxIdentities, maxWorkUnits, limits root, work,
            // count, then per entry node id, gateway id, city id, contract root, gateway root and
            // entry root, then the index root; roots have no length prefix, text has an int
            // prefix.
            out.write(MAGIC);
            out.writeInt(FORMAT_VERSION);
            root(out, index.graphRootSha256());
            out.writeInt(index.limits().maxIdentities());
            out.writeLong(index.limits().maxWorkUnits());
            root(out, index.limitsRootSha256());
            out.writeLong(index.workUnits());
            out.writeInt(index.identities().size());
            for (GatewayCityIdentityEvidence identity : index.identities()) {
               // The node id is written as a root, so it must itself pass the SHA-256 format check
               // or encoding throws.
               root(out, identity.gatewayNode().id());
               text(out, identity.gatewayId(), codecLimits);
               text(out, identity.cityId(), codecLimits);
               root(out, identity.contractRootSha256());
               root(out, identity.gatewayRootSha256());
               // The stored entry root lets decode compare each rebuilt entry against what was
               // written.
               root(out, identity.rootSha256());
            }
            root(out, index.rootSha256());
         }
         // Reading the bytes after the DataOutputStream is closed works because closing a
         // ByteArrayOutputStream has no effect.
         return bytes.toByteArray();
      } catch (SizeLimitExceeded failure) {
         throw new IllegalArgumentException("GATEWAY_CITY_IDENTITY_CODEC_SIZE_LIMIT", failure);
      } catch (IOException impossible) {
         throw new AssertionError(impossible);
      }
   }

   public static String artifactSha256(byte[] bytes) {
      return CanonicalSha256.bytes(Objects.requireNonNull(bytes, "encoded"));
   }

   public static GatewayCityIdentityIndex decode(
      byte[] bytes,
      String expectedArtifactSha256,
      String expectedIndexSha256,
      SparseRoadGraph expectedGraph
   ) throws IOException {
      return decode(
         bytes,
         expectedArtifactSha256,
         expectedIndexSha256,
         expectedGraph,
         GatewayCityIdentityIndexCodecLimits.defaults()
      );
   }

   public static GatewayCityIdentityIndex decode(
      byte[] bytes,
      String expectedArtifactSha256,
      String expectedIndexSha256,
      SparseRoadGraph expectedGraph,
      GatewayCityIdentityIndexCodecLimits codecLimits
   ) throws IOException {
      requireExpectedRoot(expectedArtifactSha256, "artifact");
      requireExpectedRoot(expectedIndexSha256, "index");
      Objects.requireNonNull(expectedGraph, "expectedGraph");
      Objects.requireNonNull(codecLimits, "codecLimits");
      // The floor is 8 + 4 + 5*64 + 2*8 + 2*4 = 356 bytes; inputs that clear it but end early
      // surface later as EOFException and are reported as truncation.
      int minimum = MAGIC.length + Integer.BYTES + 5 * 64 + 2 * Long.BYTES + 2 * Integer.BYTES;
      if (bytes == null || bytes.length < minimum || bytes.length > codecLimits.maxBytes()) {
         throw new IOException("GATEWAY_CITY_IDENTITY_CODEC_SIZE_LIMIT");
      }
      // The whole-artifact hash is compared before parsing, so bytes that differ from the expected
      // artifact are never interpreted.
      if (!artifactSha256(bytes).equals(expectedArtifactSha256)) {
         throw new IOException("GATEWAY_CITY_IDENTITY_ARTIFACT_ROOT_MISMATCH");
      }
      try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
         if (!Arrays.equals(in.readNBytes(MAGIC.length), MAGIC) || in.readInt() != FORMAT_VERSION) {
            throw new IOException("GATEWAY_CITY_IDENTITY_CODEC_SCHEMA_MISMATCH");
         }
         String graphRoot = readRoot(in);
         // The index must belong to the caller's graph; a root from another graph is rejected
         // before any entry is read.
         if (!graphRoot.equals(expectedGraph.deterministicDigest())) {
            throw new IOException("GATEWAY_CITY_IDENTITY_GRAPH_ROOT_MISMATCH");
         }
         // Stored limits are capped at 262144 identities and 524288 work units, and the recomputed
         // root of the built limits record must then match the stored limits root.
         GatewayCityIdentityIndexLimits limits = new GatewayCityIdentityIndexLimits(
            positive(in.readInt(), 262144,
               "GATEWAY_CITY_IDENTITY_PLANNING_LIMIT"),
            positive(in.readLong(), 524288L,
               "GATEWAY_CITY_IDENTITY_PLANNING_LIMIT")
         );
         if (!limits.rootSha256().equals(readRoot(in))) {
            throw new IOException("GATEWAY_CITY_IDENTITY_LIMIT_ROOT_MISMATCH");
         }
         long workUnits = positive(in.readLong(), limits.maxWorkUnits(), "GATEWAY_CITY_IDENTITY_WORK_MISMATCH");
         // The count is bounded by both the stored limits and the codec limits, so the ArrayList
         // below never preallocates more than the smaller of the two.
         int count = positive(
            in.readInt(),
            Math.min(limits.maxIdentities(), codecLimits.maxIdentities()),
            "GATEWAY_CITY_IDENTITY_COUNT_LIMIT"
         );
         // Four work units per identity: with the default 1048576 units this check alone allows up
         // to 262144 identities.
         if (codecWork(count) > codecLimits.maxWorkUnits()) {
            throw new IOException("GATEWAY_CITY_IDENTITY_CODEC_WORK_LIMIT");
         }
         ArrayList<GatewayCityIdentityEvidence> identities = new ArrayList<>(count);
         GatewayCityIdentityEvidence previous = null;
         for (int index = 0; index < count; index++) {
            // Each node id must resolve in the expected graph; the evidence constructor then
            // checks the stored gateway id and contract root against that node's source reference
            // and snapshot.
            RoadNode node = expectedGraph.node(readRoot(in));
            if (node == null) {
               throw new IOException("GATEWAY_CITY_IDENTITY_NODE_MISSING");
            }
            GatewayCityIdentityEvidence identity = new GatewayCityIdentityEvidence(
               node,
               text(in, codecLimits),
               text(in, codecLimits),
               readRoot(in),
               readRoot(in)
            );
            if (!identity.rootSha256().equals(readRoot(in))) {
               throw new IOException("GATEWAY_CITY_IDENTITY_ENTRY_ROOT_MISMATCH");
            }
            // Strictly ascending order is required, which rejects both repeated entries and any
            // order the index itself would not produce.
            if (previous != null && previous.compareTo(identity) >= 0) {
               throw new IOException("NON_CANONICAL_GATEWAY_CITY_IDENTITY_ORDER");
            }
            identities.add(identity);
            previous = identity;
         }
         String indexRoot = readRoot(in);
         // read() returns -1 only at end of input, so any byte after the index root fails
         // decoding.
         if (in.read() != -1) {
            throw new IOException("TRAILING_GATEWAY_CITY_IDENTITY_BYTES");
         }
         // Rebuilding through the compiler re-applies its checks and recomputes work and root,
         // which must equal the stored work, the stored root and the caller's expected root.
         GatewayCityIdentityIndex rebuilt = new GatewayCityIdentityIndexCompiler()
            .compile(expectedGraph, identities, limits);
         if (
            rebuilt.workUnits() != workUnits
            || !rebuilt.rootSha256().equals(indexRoot)
            || !indexRoot.equals(expectedIndexSha256)
         ) {
            throw new IOException("GATEWAY_CITY_IDENTITY_INDEX_ROOT_MISMATCH");
         }
         // Re-encoding with the same codec limits and comparing bytes accepts only the single
         // canonical encoding of this index.
         if (!Arrays.equals(bytes, encode(rebuilt, codecLimits))) {
            throw new IOException("NON_CANONICAL_GATEWAY_CITY_IDENTITY_BYTES");
         }
         return rebuilt;
      } catch (EOFException failure) {
         throw new IOException("TRUNCATED_GATEWAY_CITY_IDENTITY_INDEX", failure);
      } catch (CharacterCodingException failure) {
         throw new IOException("INVALID_GATEWAY_CITY_IDENTITY_UTF8", failure);
      } catch (IllegalArgumentException failure) {
         throw new IOException("INVALID_GATEWAY_CITY_IDENTITY_INDEX", failure);
      }
   }

   private static long codecWork(int identityCount) {
      // Four units per identity; the long factor keeps the product in long range for any int
      // count.
      return Math.multiplyExact(identityCount, 4L);
   }

   private static void requireCounts(int identityCount, GatewayCityIdentityIndexCodecLimits limits) {
      if (identityCount < 1 || identityCount > limits.maxIdentities()) {
         throw new IllegalArgumentException("GATEWAY_CITY_IDENTITY_COUNT_LIMIT");
      }
   }

   private static void text(DataOutputStream out, String value, GatewayCityIdentityIndexCodecLimits limits)
      throws IOException {
      byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
      // Empty strings are rejected as well as oversized ones; the limit counts UTF-8 bytes, not
      // characters.
      if (bytes.length < 1 || bytes.length > limits.maxTextUtf8Bytes()) {
         throw new IllegalArgumentException("GATEWAY_CITY_IDENTITY_TEXT_LIMIT");
      }
      out.writeInt(bytes.length);
      out.write(bytes);
   }

   private static String text(DataInputStream in, GatewayCityIdentityIndexCodecLimits limits) throws IOException {
      int length = in.readInt();
      // The declared length is validated before reading, so no read allocates more than
      // maxTextUtf8Bytes.
      if (length < 1 || length > limits.maxTextUtf8Bytes()) {
         throw new IOException("GATEWAY_CITY_IDENTITY_TEXT_LIMIT");
      }
      byte[] bytes = in.readNBytes(length);
      if (bytes.length != length) {
         throw new EOFException("TRUNCATED_TEXT");
      }
      // The strict decoder throws on malformed or unmappable input instead of substituting
      // replacement characters.
      String value = StandardCharsets.UTF_8.newDecoder()
         .onMalformedInput(CodingErrorAction.REPORT)
         .onUnmappableCharacter(CodingErrorAction.REPORT)
         .decode(ByteBuffer.wrap(bytes))
         .toString();
      // Bytes whose decoded text does not re-encode to the same bytes are rejected too, so each
      // string has exactly one accepted encoding.
      if (!Arrays.equals(bytes, value.getBytes(StandardCharsets.UTF_8))) {
         throw new CharacterCodingException();
      }
      return value;
   }

   private static void root(DataOutputStream out, String value) throws IOException {
      // Persisted roots must pass the same SHA-256 format check as expected roots, and are written
      // as bare ASCII that readRoot reads back in 64-byte units.
      requireExpectedRoot(value, "persisted");
      out.write(value.getBytes(StandardCharsets.US_ASCII));
   }

   private static String readRoot(DataInputStream in) throws IOException {
      // A root occupies exactly 64 bytes; fewer means the input ended early.
      byte[] bytes = in.readNBytes(64);
      if (bytes.length != 64) {
         throw new EOFException("TRUNCATED_ROOT");
      }
      String value = new String(bytes, StandardCharsets.US_ASCII);
      if (!CanonicalSha256.isSha256(value)) {
         throw new IOException("INVALID_GATEWAY_CITY_IDENTITY_ROOT");
      }
      return value;
   }

   private static int positive(int value, int maximum, String code) throws IOException {
      // Accepts 1..maximum inclusive and throws the given code otherwise; the long overload below
      // applies the same rule.
      if (value < 1 || value > maximum) {
         throw new IOException(code);
      }
      return value;
   }

   private static long positive(long value, long maximum, String code) throws IOException {
      if (value < 1 || value > maximum) {
         throw new IOException(code);
      }
      return value;
   }

   private static void requireExpectedRoot(String root, String name) {
      if (!CanonicalSha256.isSha256(root)) {
         throw new IllegalArgumentException("invalid expected gateway-city " + name + " root");
      }
   }

   /**
    * Unchecked, so it passes out of DataOutputStream's write methods unchanged and encode can tell
    * it apart from IOException.
    */
   private static final class SizeLimitExceeded extends RuntimeException {
   }

   /**
    * Caps the in-memory buffer at a fixed maximum, checking capacity on both single-byte and range
    * writes before the buffer grows.
    */
   private static final class LimitedByteArrayOutputStream extends ByteArrayOutputStream {
      private final int maximum;

      private LimitedByteArrayOutputStream(int maximum) {
         this.maximum = maximum;
      }

      @Override
      public synchronized void write(int value) {
         ensureCapacityFor(1);
         super.write(value);
      }

      @Override
      public synchronized void write(byte[] bytes, int offset, int length) {
         // The range is validated first, so a bad offset or length fails as
         // IndexOutOfBoundsException before the size check.
         Objects.checkFromIndexSize(offset, length, bytes.length);
         ensureCapacityFor(length);
         super.write(bytes, offset, length);
      }

      private void ensureCapacityFor(int bytesToAdd) {
         // Phrase the invariant as `count <= maximum - n`, not
         // `count + n > maximum`: the proposed addition may be Integer.MAX_VALUE.
         // Once maximum >= 0, maximum - n cannot overflow and otherwise cannot be
         // a smaller bound than maximum (the preceding check proves that n >= 0).
         if (bytesToAdd < 0 || count > maximum - bytesToAdd) {
            throw new SizeLimitExceeded();
         }
      }
   }
}
