/*
 * Encodes a native-evidence bundle manifest into one fixed binary layout and decodes it back under
 * size, version and shape limits. The layout is an 8-byte magic, the ints 2 and 1, the base commit
 * address, the base certificate and marker roots, an artifact count, one record per
 * NativeEvidenceBundleArtifact constant in declaration order, and finally the manifest content
 * root. Roots travel as 64 ASCII characters accepted by CanonicalSha256.isSha256, and text travels
 * as an int length followed by UTF-8 bytes. Decoding validates each field as it reads, rebuilds
 * the manifest, checks its recomputed root and any caller expectations, then re-encodes it and
 * demands byte equality, so each manifest has exactly one accepted byte form. Encode reports bad
 * input with IllegalArgumentException, while decode reports every rejection as an IOException
 * carrying a code string.
 */
package com.ixnovik.roadnetwork.persistence;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/** Strict, canonical, bounded DTCNEV02 manifest codec. */
public final class NativeEvidenceBundleManifestCodec {
  /**
   * Decode compares these 8 bytes exactly against the start of the input.
   */
  private static final byte[] MAGIC = "DTCNEV02".getBytes(StandardCharsets.US_ASCII);
  /**
   * Caps the UTF-8 byte length of every text field written by writeText, and of the dimension when
   * decoding.
   */
  private static final int MAX_TEXT_BYTES = 256;
  private NativeEvidenceBundleManifestCodec() {}

  public static byte[] encode(NativeEvidenceBundleManifest manifest) {
    return encode(manifest, NativeEvidenceBundleManifestLimits.defaults());
  }

  /**
   * Artifact limits are checked before any bytes are written, so an oversized or incomplete
   * artifact map fails without partial output.
   */
  public static byte[] encode(NativeEvidenceBundleManifest manifest,
      NativeEvidenceBundleManifestLimits limits) {
    Objects.requireNonNull(manifest, "manifest"); Objects.requireNonNull(limits, "limits");
    validateArtifactLimits(manifest.artifacts(), limits);
    try {
      final ByteArrayOutputStream raw = new ByteArrayOutputStream(2048);
      final DataOutputStream out = new DataOutputStream(raw);
      // Decode rejects anything other than exactly these two ints after the magic.
      out.write(MAGIC); out.writeInt(2); out.writeInt(1);
      final RoadPlanCommitAddress a = manifest.baseAddress();
      // The address fields are written as seed, world identity root, dimension, configuration root
      // and manifest root, which is the order decode passes them to the RoadPlanCommitAddress
      // constructor.
      out.writeLong(a.worldSeed()); writeRoot(out, a.worldIdentityRootSha256());
      writeText(out, a.dimension()); writeRoot(out, a.configurationRootSha256());
      writeRoot(out, a.manifestRootSha256());
      writeRoot(out, manifest.baseCertificateRootSha256());
      writeRoot(out, manifest.baseMarkerArtifactSha256());
      out.writeInt(manifest.artifacts().size());
      // Records follow enum declaration order rather than map iteration order, which lets decode
      // insist on one fixed order. Each record takes 148 bytes plus its name's bytes: five 4-byte
      // ints, two 64-byte roots and one 8-byte length.
      for (NativeEvidenceBundleArtifact artifact : NativeEvidenceBundleArtifact.values()) {
        NativeEvidenceBundleManifest.ArtifactBinding b = manifest.artifact(artifact);
        out.writeInt(artifact.ordinal()); writeText(out, artifact.persistentName());
        out.writeInt(b.artifactFormatVersion()); writeRoot(out, b.contentRootSha256());
        writeRoot(out, b.artifactSha256()); out.writeLong(b.length());
      }
      // The total size is only known after the text fields are written, so the limit is checked on
      // the finished array.
      writeRoot(out, manifest.rootSha256()); out.flush();
      byte[] encoded = raw.toByteArray();
      if (encoded.length > limits.maxEncodedBytes()) throw new IllegalArgumentException("NATIVE_EVIDENCE_MANIFEST_SIZE_LIMIT");
      return encoded;
    } catch (IOException impossible) { throw new AssertionError(impossible); }
  }

  /** SHA-256 of the encoded manifest bytes, distinct from the manifest content root. */
  public static String artifactSha256(byte[] encoded) { return CanonicalSha256.bytes(Objects.requireNonNull(encoded, "encoded")); }

  /**
   * Checks only internal consistency, with default limits and no expected identities.
   */
  public static NativeEvidenceBundleManifest decode(byte[] encoded) throws IOException {
    return decodeInternal(encoded, null, null, null, null, NativeEvidenceBundleManifestLimits.defaults());
  }
  public static NativeEvidenceBundleManifest decode(byte[] encoded,
      NativeEvidenceBundleManifestLimits limits) throws IOException {
    return decodeInternal(encoded, null, null, null, null, limits);
  }
  /**
   * Every expectation must be present and hold a valid root before any bytes are read. The sidecar
   * expectation is compared with the manifest content root, not with the hash of the encoded
   * bytes.
   */
  public static NativeEvidenceBundleManifest decode(byte[] encoded,
      String expectedSidecarSha256, RoadPlanCommitAddress expectedBaseAddress,
      String expectedBaseCertificateSha256, String expectedBaseMarkerArtifactSha256,
      NativeEvidenceBundleManifestLimits limits) throws IOException {
    requireExpectedRoot(expectedSidecarSha256, "sidecar");
    Objects.requireNonNull(expectedBaseAddress, "expectedBaseAddress");
    requireExpectedRoot(expectedBaseCertificateSha256, "base certificate");
    requireExpectedRoot(expectedBaseMarkerArtifactSha256, "base marker artifact");
    return decodeInternal(encoded, expectedSidecarSha256, expectedBaseAddress,
        expectedBaseCertificateSha256, expectedBaseMarkerArtifactSha256, limits);
  }
  /**
   * Takes its expectations from a verified certificate and accepts only format version 1. A
   * mismatch throws IllegalArgumentException, not IOException.
   */
  public static NativeEvidenceBundleManifest decode(byte[] encoded, String expectedSidecarSha256,
      VerifiedRoadPlanCommitCertificate expectedBaseCertificate,
      NativeEvidenceBundleManifestLimits limits) throws IOException {
    Objects.requireNonNull(expectedBaseCertificate, "expectedBaseCertificate");
    if (expectedBaseCertificate.formatVersion() != 1) {
      throw new IllegalArgumentException("BASE_COMMIT_FORMAT_MISMATCH");
    }
    return decode(encoded, expectedSidecarSha256, expectedBaseCertificate.address(),
        expectedBaseCertificate.certificateRootSha256(),
        expectedBaseCertificate.markerArtifactSha256(), limits);
  }
  private static NativeEvidenceBundleManifest decodeInternal(byte[] encoded,
      String expectedSidecarSha256, RoadPlanCommitAddress expectedBaseAddress,
      String expectedBaseCertificateSha256, String expectedBaseMarkerArtifactSha256,
      NativeEvidenceBundleManifestLimits limits) throws IOException {
    Objects.requireNonNull(limits, "limits");
    // The minimum is 16 bytes, the magic plus the two ints. Null, shorter or over-limit input is
    // rejected before parsing, all with the same size code.
    if (encoded == null || encoded.length < MAGIC.length + Long.BYTES
        || encoded.length > limits.maxEncodedBytes()) throw new IOException("NATIVE_EVIDENCE_MANIFEST_SIZE_LIMIT");
    try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(encoded))) {
      // A short read returns fewer than 8 bytes, so Arrays.equals fails on it instead of throwing.
      byte[] magic = in.readNBytes(MAGIC.length);
      if (!Arrays.equals(magic, MAGIC) ||
          in.readInt() != 2 || in.readInt() != 1) {
        throw new IOException("NATIVE_EVIDENCE_MANIFEST_SCHEMA_MISMATCH");
      }
      RoadPlanCommitAddress base = new RoadPlanCommitAddress(in.readLong(), readRoot(in),
          readText(in, MAX_TEXT_BYTES), readRoot(in), readRoot(in));
      String baseCertificate = readRoot(in), baseMarker = readRoot(in);
      int count = in.readInt();
      NativeEvidenceBundleArtifact[] values = NativeEvidenceBundleArtifact.values();
      // The count must equal the number of enum constants. Each record must then carry that
      // constant's ordinal and persistent name in declaration order, with names read under a
      // 64-byte cap.
      if (count != values.length) throw new IOException("NATIVE_EVIDENCE_ARTIFACT_COUNT_MISMATCH");
      EnumMap<NativeEvidenceBundleArtifact, NativeEvidenceBundleManifest.ArtifactBinding> artifacts =
          new EnumMap<>(NativeEvidenceBundleArtifact.class);
      long total = 0;
      for (NativeEvidenceBundleArtifact expected : values) {
        int ordinal = in.readInt(); String name = readText(in, 64);
        if (ordinal != expected.ordinal() || !name.equals(expected.persistentName()))
          throw new IOException("NON_CANONICAL_NATIVE_EVIDENCE_ARTIFACT_ORDER");
        int version = in.readInt(); if (version < 1 || version > limits.maxArtifactFormatVersion())
          throw new IOException("NATIVE_EVIDENCE_ARTIFACT_FORMAT_VERSION_LIMIT");
        String content = readRoot(in), file = readRoot(in); long length = in.readLong();
        // A length must be at least 1 and within both the artifact's own hard maximum and the
        // configured single-artifact limit.
        if (length < 1 || length > expected.hardMaximumBytes() || length > limits.maxSingleArtifactBytes())
          throw new IOException("NATIVE_EVIDENCE_ARTIFACT_SIZE_LIMIT");
        // addExact turns a long overflow into the total-size code. The total is checked after each
        // addition, so lengths 10 and 20 give a running total of 30, and rejection happens at the
        // first record that crosses the limit.
        try { total = Math.addExact(total, length); }
        catch (ArithmeticException exception) { throw new IOException("NATIVE_EVIDENCE_TOTAL_ARTIFACT_SIZE_LIMIT", exception); }
        if (total > limits.maxTotalArtifactBytes()) throw new IOException("NATIVE_EVIDENCE_TOTAL_ARTIFACT_SIZE_LIMIT");
        artifacts.put(expected, new NativeEvidenceBundleManifest.ArtifactBinding(
            version, content, file, length));
      }
      // Any byte left after the final root rejects the input.
      String root = readRoot(in); if (in.read() != -1) throw new IOException("TRAILING_NATIVE_EVIDENCE_MANIFEST_BYTES");
      NativeEvidenceBundleManifest manifest = new NativeEvidenceBundleManifest(
          base, baseCertificate, baseMarker, artifacts);
      // The stored root must match the root recomputed from the parsed fields, and any expected
      // sidecar root must match that same value.
      if (!root.equals(manifest.rootSha256()) || (expectedSidecarSha256 != null &&
          !expectedSidecarSha256.equals(manifest.rootSha256()))) {
        throw new IOException("NATIVE_EVIDENCE_MANIFEST_ROOT_MISMATCH");
      }
      // The public overloads pass either all four expectations or none, so a null base address
      // means no identity check.
      if (expectedBaseAddress != null && !manifest.matchesBaseIdentity(
          expectedBaseAddress, expectedBaseCertificateSha256, expectedBaseMarkerArtifactSha256)) {
        throw new IOException("NATIVE_EVIDENCE_BASE_IDENTITY_MISMATCH");
      }
      // Re-encoding catches any remaining byte forms that parse to the same manifest. An
      // IllegalArgumentException from encode lands in the catch below.
      if (!Arrays.equals(encoded, encode(manifest, limits))) {
        throw new IOException("NON_CANONICAL_NATIVE_EVIDENCE_MANIFEST_BYTES");
      }
      return manifest;
    } catch (EOFException exception) { throw new IOException("TRUNCATED_NATIVE_EVIDENCE_MANIFEST", exception); }
    catch (IllegalArgumentException | ArithmeticException exception) { throw new IOException("INVALID_NATIVE_EVIDENCE_MANIFEST", exception); }
  }

  /**
   * Every enum constant must have a binding. A missing binding is reported under the
   * format-version code. An overflowing total escapes encode as ArithmeticException.
   */
  private static void validateArtifactLimits(
      Map<NativeEvidenceBundleArtifact, NativeEvidenceBundleManifest.ArtifactBinding> artifacts,
      NativeEvidenceBundleManifestLimits limits) {
    long total = 0;
    for (NativeEvidenceBundleArtifact artifact : NativeEvidenceBundleArtifact.values()) {
      NativeEvidenceBundleManifest.ArtifactBinding binding = artifacts.get(artifact);
      if (binding == null || binding.artifactFormatVersion() > limits.maxArtifactFormatVersion())
        throw new IllegalArgumentException("NATIVE_EVIDENCE_ARTIFACT_FORMAT_VERSION_LIMIT");
      if (binding.length() > artifact.hardMaximumBytes()
          || binding.length() > limits.maxSingleArtifactBytes())
        throw new IllegalArgumentException("NATIVE_EVIDENCE_ARTIFACT_SIZE_LIMIT");
      total = Math.addExact(total, binding.length());
      if (total > limits.maxTotalArtifactBytes())
        throw new IllegalArgumentException("NATIVE_EVIDENCE_TOTAL_ARTIFACT_SIZE_LIMIT");
    }
  }

  /**
   * readRoot reads exactly 64 bytes back, so only values passing isSha256 may be written here.
   */
  private static void writeRoot(DataOutputStream out, String value) throws IOException {
    if (!CanonicalSha256.isSha256(value)) throw new IllegalArgumentException("INVALID_NATIVE_EVIDENCE_ROOT");
    out.write(value.getBytes(StandardCharsets.US_ASCII));
  }
  private static String readRoot(DataInputStream in) throws IOException {
    // readNBytes returns a short array at end of stream. Throwing EOFException lets decodeInternal
    // report truncation.
    byte[] bytes = in.readNBytes(64); if (bytes.length != 64) throw new EOFException("TRUNCATED_NATIVE_EVIDENCE_ROOT");
    String value = new String(bytes, StandardCharsets.US_ASCII);
    if (!CanonicalSha256.isSha256(value)) throw new IOException("CORRUPT_NATIVE_EVIDENCE_ROOT");
    return value;
  }
  /**
   * The value is written as an int byte count followed by its bytes, so "abc" becomes the int 3
   * then three bytes. Empty text, text over 256 bytes and text with ISO control characters are all
   * rejected.
   */
  private static void writeText(DataOutputStream out, String value) throws IOException {
    byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
    if (bytes.length < 1 || bytes.length > MAX_TEXT_BYTES ||
        value.codePoints().anyMatch(Character::isISOControl)) {
      throw new IllegalArgumentException("NATIVE_EVIDENCE_TEXT_LIMIT");
    }
    out.writeInt(bytes.length); out.write(bytes);
  }
  private static String readText(DataInputStream in, int maxBytes) throws IOException {
    // The length is bounded before the read, so a corrupt prefix cannot ask for more than
    // maxBytes.
    int length = in.readInt(); if (length < 1 || length > maxBytes)
      throw new IOException("NATIVE_EVIDENCE_TEXT_LIMIT");
    byte[] bytes = in.readNBytes(length); if (bytes.length != length)
      throw new EOFException("TRUNCATED_NATIVE_EVIDENCE_TEXT");
    String value = new String(bytes, StandardCharsets.UTF_8);
    // Re-encoding the decoded string must give back the same bytes. This rejects malformed UTF-8,
    // which the decoder replaces with U+FFFD.
    if (value.codePoints().anyMatch(Character::isISOControl) ||
        !Arrays.equals(bytes, value.getBytes(StandardCharsets.UTF_8))) {
      throw new IOException("NON_CANONICAL_NATIVE_EVIDENCE_TEXT");
    }
    return value;
  }
  /**
   * Rejects a null or malformed expected root before decoding starts.
   */
  private static void requireExpectedRoot(String value, String role) {
    if (!CanonicalSha256.isSha256(value)) {
      throw new IllegalArgumentException("invalid expected " + role + " root");
    }
  }
}
