/*
 * Computes a SHA-256 hex signature over catalog index entries that does not depend on the order of
 * the entries or of their references.
 */
package com.ixnovik.cities.catalog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;

final class CatalogSignatures {
  private CatalogSignatures() {}

  /**
   * Entries are sorted by resource string, and each entry's references by id string. Every field
   * is written as UTF-8 followed by a zero byte, and each entry ends with a newline, so adjacent
   * fields cannot run together. Two entries with the same resource string keep their input order,
   * because sorting an ordered stream is stable.
   */
  static String calculate(List<CatalogIndexEntry> entries) {
    var out = new ByteArrayOutputStream();
    entries.stream()
        .sorted(Comparator.comparing(entry -> entry.resource().toString()))
        .forEach(
            entry -> {
              write(out, entry.type().name());
              write(out, entry.id().toString());
              write(out, entry.owner().id().toString());
              write(out, entry.resource().toString());
              write(out, entry.sha256());
              entry.references().stream()
                  .map(CatalogReference::id)
                  .map(Object::toString)
                  .sorted()
                  .forEach(reference -> write(out, reference));
              out.write('\n');
            });
    return sha256(out.toByteArray());
  }

  /**
   * Returns 64 lowercase hex digits, since HexFormat.of() formats in lowercase.
   */
  static String sha256(byte[] input) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(input));
    } catch (NoSuchAlgorithmException exception) {
      throw new AssertionError("Every Java runtime provides SHA-256", exception);
    }
  }

  private static void write(ByteArrayOutputStream out, String value) {
    out.writeBytes(value.getBytes(StandardCharsets.UTF_8));
    out.write(0);
  }
}
