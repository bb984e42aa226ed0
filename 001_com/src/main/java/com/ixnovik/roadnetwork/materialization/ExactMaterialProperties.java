package com.ixnovik.roadnetwork.materialization;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Canonical exact block-state property validation.
 *
 * <p>Keys and values are deliberately restricted to lowercase registry-path syntax.</p>
 */
final class ExactMaterialProperties {
  static final int MAX_PROPERTIES = 32;
  static final int MAX_KEY_LENGTH = 64;
  static final int MAX_VALUE_LENGTH = 128;

  private ExactMaterialProperties() {}

  static Map<String, String> canonicalize(Map<String, String> input) {
    Objects.requireNonNull(input, "properties");
    int size = input.size();
    // A negative size can only come from a faulty custom map. The cap keeps later work bounded.
    if (size < 0 || size > MAX_PROPERTIES) {
      throw new IllegalArgumentException("MATERIAL_PROPERTY_LIMIT");
    }

    // Custom maps could return a null entry set or iterator.
    var entries = input.entrySet();
    if (entries == null) {
      throw new IllegalArgumentException("UNSTABLE_MATERIAL_PROPERTY_INPUT");
    }
    var iterator = entries.iterator();
    if (iterator == null) {
      throw new IllegalArgumentException("UNSTABLE_MATERIAL_PROPERTY_INPUT");
    }

    var sorted = new TreeMap<String, String>();
    int observed = 0;
    while (iterator.hasNext()) {
      // Stops at the reported size, so an iterator yielding more entries than size claims fails
      // instead of running unbounded.
      if (observed >= size || observed >= MAX_PROPERTIES) {
        throw new IllegalArgumentException("UNSTABLE_MATERIAL_PROPERTY_INPUT");
      }
      // A custom map could expose a null entry; report it as an invalid property.
      var entry = iterator.next();
      if (entry == null) {
        throw new IllegalArgumentException("INVALID_MATERIAL_PROPERTY");
      }
      String key = entry.getKey();
      String value = entry.getValue();
      if (key == null || value == null) {
        throw new IllegalArgumentException("INVALID_MATERIAL_PROPERTY");
      }
      // Lengths are checked before the regex, so matching only runs on bounded strings.
      if (key.length() > MAX_KEY_LENGTH) {
        throw new IllegalArgumentException("MATERIAL_PROPERTY_KEY_LIMIT");
      }
      if (value.length() > MAX_VALUE_LENGTH) {
        throw new IllegalArgumentException("MATERIAL_PROPERTY_VALUE_LIMIT");
      }
      if (!key.matches("[a-z0-9_]+") || !value.matches("[a-z0-9_.-]+")) {
        throw new IllegalArgumentException("INVALID_MATERIAL_PROPERTY");
      }
      // A custom map can yield the same key twice.
      if (sorted.put(key, value) != null) {
        throw new IllegalArgumentException("DUPLICATE_MATERIAL_PROPERTY");
      }
      ++observed;
    }
    // A size that differs from the iterated count or changes during iteration marks the input
    // as unstable.
    if (observed != size || input.size() != size) {
      throw new IllegalArgumentException("UNSTABLE_MATERIAL_PROPERTY_INPUT");
    }
    // An empty input gives an empty map. Keys come back in sorted order.
    return Collections.unmodifiableMap(sorted);
  }
}
