/*
 * Converts a LocalizedPresentationManifest to and from a fixed-length big-endian byte record.
 * encode writes the magic, the version 2, two longs, the root strings, the int counts, two more
 * longs and the manifest's own root, then checks the total size. decode first checks the expected
 * roots, the buffer length and a SHA-256 over the whole buffer. Only then does it parse, rebuild
 * the manifest through reopen, and accept the result if re-encoding gives back the same bytes.
 */
package com.ixnovik.roadnetwork.persistence.localized;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

/** Exact canonical DTCLPM02 codec. Field order is fixed by the format. */
public final class LocalizedPresentationManifestCodec {
  /**
   * Eight ASCII bytes at offset 0; decode compares them byte for byte before reading the version
   * int.
   */
  private static final byte[] MAGIC = "DTCLPM02".getBytes(StandardCharsets.US_ASCII);
  /**
   * Sum of the layout: 8 magic + 4 version + 8 + 8 + 25×64 roots + 14×4 counts + 8 + 8 + 64 final
   * root = 1764.
   */
  public static final int ENCODED_BYTES = 1764;

  private LocalizedPresentationManifestCodec() {}

  public static byte[] encode(LocalizedPresentationManifest manifest) {
    Objects.requireNonNull(manifest, "manifest");
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(ENCODED_BYTES);
      try (DataOutputStream out = new DataOutputStream(bytes)) {
        out.write(MAGIC);
        out.writeInt(2);
        out.writeLong(manifest.worldSeed());
        out.writeLong(manifest.routeRevision());
        for (String root : manifest.roots()) {
          root(out, root);
        }
        for (int count : manifest.counts()) {
          out.writeInt(count);
        }
        out.writeLong(manifest.pathArcCount());
        out.writeLong(manifest.layoutWorkUnits());
        root(out, manifest.rootSha256());
      }
      byte[] encoded = bytes.toByteArray();
      // A manifest whose roots or counts arrays hold a different number of entries than the 25 and
      // 14 that decode reads would change this total, so it fails here.
      if (encoded.length != ENCODED_BYTES) {
        throw new AssertionError("localized presentation manifest size drift");
      }
      return encoded;
    } catch (IOException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * Hash of the exact encoded bytes; decode compares it with the artifact root its caller
   * supplies.
   */
  public static String artifactSha256(byte[] encoded) {
    return CanonicalSha256.bytes(Objects.requireNonNull(encoded, "encoded"));
  }

  public static LocalizedPresentationManifest decode(
      byte[] encoded, String expectedArtifactRoot, String expectedManifestRoot)
      throws IOException {
    // These checks sit outside the try, so a malformed expected root reaches the caller as
    // IllegalArgumentException, not IOException.
    requireRoot(expectedArtifactRoot, "artifact");
    requireRoot(expectedManifestRoot, "manifest");
    if (encoded == null || encoded.length != ENCODED_BYTES) {
      throw new IOException("LOCALIZED_PRESENTATION_MANIFEST_SIZE_MISMATCH");
    }
    // The whole buffer is hashed before any field is parsed, so bytes that differ from the
    // caller's artifact root are never interpreted.
    if (!artifactSha256(encoded).equals(expectedArtifactRoot)) {
      throw new IOException("LOCALIZED_PRESENTATION_MANIFEST_ARTIFACT_MISMATCH");
    }
    try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(encoded))) {
      if (!Arrays.equals(in.readNBytes(MAGIC.length), MAGIC)
          || in.readInt() != 2) {
        throw new IOException("LOCALIZED_PRESENTATION_MANIFEST_SCHEMA_MISMATCH");
      }
      long worldSeed = in.readLong();
      long routeRevision = in.readLong();
      String[] roots = new String[25];
      for (int i = 0; i < roots.length; i++) {
        roots[i] = readRoot(in);
      }
      int[] counts = new int[14];
      for (int i = 0; i < counts.length; i++) {
        counts[i] = in.readInt();
      }
      long pathArcCount = in.readLong();
      long layoutWorkUnits = in.readLong();
      String rootSha256 = readRoot(in);
      if (in.read() != -1) {
        throw new IOException("TRAILING_LOCALIZED_PRESENTATION_MANIFEST_BYTES");
      }
      LocalizedPresentationManifest manifest =
          LocalizedPresentationManifest.reopen(
              worldSeed,
              routeRevision,
              roots,
              counts,
              pathArcCount,
              layoutWorkUnits,
              rootSha256);
      // This runs only after reopen has accepted the fields, so a field that reopen rejects is
      // reported as INVALID, not as a root mismatch.
      if (!rootSha256.equals(expectedManifestRoot)) {
        throw new IOException("LOCALIZED_PRESENTATION_MANIFEST_ROOT_MISMATCH");
      }
      // Round-trip guard that rejects any buffer whose decoded manifest encodes to different
      // bytes.
      if (!Arrays.equals(encoded, encode(manifest))) {
        throw new IOException("NON_CANONICAL_LOCALIZED_PRESENTATION_MANIFEST");
      }
      return manifest;
    } catch (EOFException e) {
      throw new IOException("TRUNCATED_LOCALIZED_PRESENTATION_MANIFEST", e);
    } catch (IllegalArgumentException e) {
      throw new IOException("INVALID_LOCALIZED_PRESENTATION_MANIFEST", e);
    }
  }

  private static void root(DataOutputStream out, String root) throws IOException {
    requireRoot(root, "persisted");
    out.write(root.getBytes(StandardCharsets.US_ASCII));
  }

  /**
   * Reads exactly 64 bytes as ASCII. A short read raises EOFException, which decode reports as
   * truncation.
   */
  private static String readRoot(DataInputStream in) throws IOException {
    byte[] bytes = in.readNBytes(64);
    if (bytes.length != 64) {
      throw new EOFException("TRUNCATED_ROOT");
    }
    String root = new String(bytes, StandardCharsets.US_ASCII);
    if (!CanonicalSha256.isSha256(root)) {
      throw new IOException("INVALID_LOCALIZED_PRESENTATION_ROOT");
    }
    return root;
  }

  private static void requireRoot(String root, String what) {
    if (!CanonicalSha256.isSha256(root)) {
      throw new IllegalArgumentException("invalid expected localized-presentation " + what + " root");
    }
  }
}
