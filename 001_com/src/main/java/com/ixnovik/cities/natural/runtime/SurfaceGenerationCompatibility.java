/*
 * Decides whether a world whose stored worldgen root differs from the running build may still
 * load, and which surface generation it gets. capture reads reviewed predecessor builds from a
 * bundled manifest, turns each predecessor class-digest map into the world root it would have
 * produced, and collects those roots in RuntimeRoots next to the performance and legacy checks.
 * RuntimeRoots then accepts or rejects a world root, picks its class projection and chooses the
 * surface mode. bindSurfacePolicy writes the policy root into canonical JSON unless a retained
 * projection is in force.
 */
package com.ixnovik.cities.natural.runtime;

import com.ixnovik.cities.city.surface.CitySurfaceDecorationPolicy;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;

import net.minecraft.server.MinecraftServer;

/**
 * Keeps historical native-surface output reachable for worlds proven by exact
 * predecessor class bytes, without treating an unknown build as a predecessor.
 */
public final class SurfaceGenerationCompatibility {
  /**
   * Classpath manifest resource; when it is absent load returns no projections instead of failing.
   */
  static final String RESOURCE = "/b7_cities.surface_generation_compat.json";
  static final String SCHEMA = "dtc-cities-reviewed-surface-generations-v1";
  static final String POLICY_FIELD = "surface_generation_policy_root_sha256";
  static final String RETAINED_CONTRACT = "retained_native_surface_v1";
  /**
   * 512 * 1024 = 524288 bytes; load reads one byte more so decode can tell an oversized manifest
   * from one that fits exactly.
   */
  static final int MAX_BYTES = 512 * 1024;
  /**
   * Allow-list of predecessor JAR digests; its size of four also caps how many predecessors one
   * manifest may list.
   */
  static final Set<String> RETAINED_JARS = Set.of(
      "0768b8c676e28b18eb1474128374338247a4c4777af9f60abaeed0af194e57f8",
      "9c6259518c58a3bb69b65e7489939ec424b04e7145ca78eb256a113274de41c4",
      "d0c18112d268f20bf8de72013cce4ebf16a329bb21ed63d32175fa7419699505",
      "6c63332550cc156d76467868efae0477c26cb8c14cd4b1e651d7648ab82bcd02");

  private SurfaceGenerationCompatibility() {
  }

  public enum SurfaceMode {
    POSTAPOCALYPTIC_SURFACE_V1,
    RETAINED_NATIVE_SURFACE
  }

  /**
   * Maps the running class-digest map to the map a world was generated with; the defaults describe
   * a non-retained projection whose policy check only validates the digest format.
   */
  interface ClassProjection {
    Map<String, String> apply(Map<String, String> runtime);
    default boolean retainedNativeSurface() { return false; }
    default void requireSurfacePolicy(String requested) {
      digest(requested);
    }
  }

  static RuntimeRoots capture(MinecraftServer server, String actualCurrent,
      LegacyNaturalBiomeWorldgenRootCompatibility legacy) {
    String currentRoot = CitySurfaceDecorationPolicy.load(server.getResourceManager()).rootSha256();
    Map<String, Projection> byRoot = new LinkedHashMap<>();
    // Memoizes the computed root per predecessor class map, so projections sharing one map are
    // hashed once.
    Map<Map<String, String>, String> rootByPredecessor = new LinkedHashMap<>();
    for (Projection projection : load(currentRoot)) {
      String expectedRoot = rootByPredecessor.computeIfAbsent(projection.predecessor(),
          ignored -> NaturalBiomeWorldgenRoot.sha256(server, server.registryAccess(),
              server.getResourceManager(), projection));
      // The first projection per root is kept; a second is tolerated only with an identical
      // predecessor map, because two different class sets yielding one root would make the choice
      // ambiguous.
      Projection previous = byRoot.putIfAbsent(expectedRoot, projection);
      if (previous != null && !previous.predecessor().equals(projection.predecessor())) {
        throw new IllegalStateException("Ambiguous retained surface generation root");
      }
    }
    return new RuntimeRoots(actualCurrent, byRoot,
        PerformanceWorldgenCompatibility.capture(server, actualCurrent, legacy), legacy);
  }

  /**
   * Accepts only the given root: nothing retained, no performance predecessors, and plain equality
   * as the legacy check.
   */
  static RuntimeRoots exactCurrent(String root) {
    PerformanceWorldgenCompatibility.RuntimeRoots performance =
        new PerformanceWorldgenCompatibility.RuntimeRoots(root, Map.of(),
            String::equals);
    return new RuntimeRoots(root, Map.of(), performance, String::equals);
  }

  record RuntimeRoots(String active, Map<String, Projection> retained,
      PerformanceWorldgenCompatibility.RuntimeRoots performance,
      BiPredicate<String, String> legacy) implements BiPredicate<String, String> {
    /**
     * Both checks must gate on the same running build, so the performance roots are required to
     * share this active root.
     */
    RuntimeRoots {
      active = digest(active);
      retained = Map.copyOf(retained);
      Objects.requireNonNull(performance);
      Objects.requireNonNull(legacy);
      if (!active.equals(performance.active())) {
        throw new IllegalArgumentException("Surface and performance candidate roots differ");
      }
    }

    @Override
    public boolean test(String worldRoot, String actualRoot) {
      // A world is never accepted unless the running root is the active one; then it passes on an
      // exact active match, a retained root, the performance check, or a legacy mapping onto any
      // retained root.
      if (!active.equals(actualRoot)) return false;
      return active.equals(worldRoot) || retained.containsKey(worldRoot)
          || performance.test(worldRoot, actualRoot)
          || retained.keySet().stream()
              .anyMatch(root -> legacy.test(worldRoot, root));
    }

    boolean physicalPredecessor(String worldRoot, String actualRoot) {
      return active.equals(actualRoot) && retained.containsKey(worldRoot);
    }

    ClassProjection classProjection(String worldRoot) {
      ClassProjection projection = retained.get(worldRoot);
      // Retained projections win over performance predecessors for the same root; if neither knows
      // the root the result is null.
      return projection != null ? projection : performance.predecessors().get(worldRoot);
    }

    SurfaceMode surfaceMode(String worldRoot, String actualRoot) {
      if (!test(worldRoot, actualRoot)) {
        throw new IllegalStateException("Unreviewed world cannot select a surface generation");
      }
      // Worlds accepted only through a legacy mapping, or through performance without being its
      // physical predecessor, fall through to the retained native surface.
      if (active.equals(worldRoot) || performance.physicalPredecessor(worldRoot, actualRoot)) {
        return SurfaceMode.POSTAPOCALYPTIC_SURFACE_V1;
      }
      return SurfaceMode.RETAINED_NATIVE_SURFACE;
    }
  }

  static List<Projection> load(String actualCurrent) {
    try (InputStream stream = SurfaceGenerationCompatibility.class.getResourceAsStream(RESOURCE)) {
      if (stream == null) return List.of();
      return decode(stream.readNBytes(MAX_BYTES + 1),
          NaturalCityMaterializationContract.classByteDigests(), actualCurrent);
    } catch (IOException e) {
      throw new IllegalStateException("Cannot read built-in surface generation review", e);
    }
  }

  static List<Projection> decode(byte[] bytes, Map<String, String> current, String actualCurrent) {
    if (bytes.length == 0 || bytes.length > MAX_BYTES) {
      throw new IllegalArgumentException("Surface generation manifest byte budget exceeded");
    }
    JsonObject root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
    if (!root.keySet().equals(Set.of("schema", "current_classes",
        "surface_policy_root_sha256", "predecessors")) || !SCHEMA.equals(root.get("schema").getAsString())) {
      throw new IllegalArgumentException("Invalid surface generation manifest schema/fields");
    }
    Map<String, String> declaredCurrent = classMap(root.getAsJsonObject("current_classes"));
    String manifestSurfaceRoot = digest(root.get("surface_policy_root_sha256").getAsString());
    JsonArray predecessors = root.getAsJsonArray("predecessors");
    // Allows one to RETAINED_JARS.size() entries; an empty array is an error, not "no
    // predecessors".
    if (predecessors.isEmpty() || predecessors.size() > RETAINED_JARS.size()) {
      throw new IllegalArgumentException("Invalid retained generation count");
    }
    List<Projection> projections = new ArrayList<>();
    Set<String> jars = new HashSet<>();
    for (JsonElement element : predecessors) {
      JsonObject object = element.getAsJsonObject();
      if (!object.keySet().equals(Set.of("jar_sha256", "contract", "classes"))
          || !RETAINED_CONTRACT.equals(object.get("contract").getAsString())) {
        throw new IllegalArgumentException("Invalid retained surface-generation entry");
      }
      String jar = digest(object.get("jar_sha256").getAsString());
      // Set.add returns false on a repeat, so each allow-listed JAR appears at most once.
      if (!RETAINED_JARS.contains(jar) || !jars.add(jar)) {
        throw new IllegalArgumentException("Unknown or duplicate retained predecessor JAR");
      }
      projections.add(new Projection(jar, declaredCurrent,
          classMap(object.getAsJsonObject("classes")), manifestSurfaceRoot));
    }
    // Structural errors throw, but a well-formed manifest reviewed for other current classes or
    // another surface policy root yields an empty list, so no retained roots get registered.
    return declaredCurrent.equals(current)
        && manifestSurfaceRoot.equals(digest(actualCurrent))
        ? List.copyOf(projections) : List.of();
  }

  /**
   * One reviewed predecessor: the class digests it was reviewed against, its own class digests,
   * and the policy root it requires, each map held as an immutable copy.
   */
  record Projection(String jarSha256, Map<String, String> current,
      Map<String, String> predecessor,
      String surfacePolicyRoot) implements ClassProjection {
    Projection {
      jarSha256 = digest(jarSha256);
      if (!RETAINED_JARS.contains(jarSha256)) throw new IllegalArgumentException("Unknown retained JAR");
      current = Map.copyOf(current);
      predecessor = Map.copyOf(predecessor);
      surfacePolicyRoot = digest(surfacePolicyRoot);
    }

    @Override
    public Map<String, String> apply(Map<String, String> runtime) {
      // Projects only when the running class digests equal the reviewed ones; a null map throws
      // NullPointerException.
      if (!current.equals(Objects.requireNonNull(runtime))) {
        throw new IllegalStateException("Unreviewed runtime cannot dispatch a retained surface generation");
      }
      return predecessor;
    }

    @Override public boolean retainedNativeSurface() { return true; }

    @Override
    public void requireSurfacePolicy(String actualCurrentPolicyRoot) {
      if (!surfacePolicyRoot.equals(digest(actualCurrentPolicyRoot))) {
        throw new IllegalStateException(
            "Unreviewed surface policy cannot project a historical root");
      }
    }
  }

  static void bindSurfacePolicy(JsonObject canonical, String surfacePolicyRoot,
      ClassProjection projection) {
    // Validated first, so a malformed root throws even when the field would stay unbound.
    String root = digest(surfacePolicyRoot);
    if (canonical.has(POLICY_FIELD)) {
      throw new IllegalStateException("Surface policy root already bound");
    }
    // A retained projection throws here when the current policy root differs from the reviewed
    // one.
    if (projection != null) projection.requireSurfacePolicy(root);
    // Retained native-surface projections leave the policy root unbound.
    if (projection == null || !projection.retainedNativeSurface()) {
      canonical.addProperty(POLICY_FIELD, root);
    }
  }

  /**
   * Values go through digest and the result is an immutable copy, so later equality checks against
   * the runtime map depend on entries, not order.
   */
  private static Map<String, String> classMap(JsonObject object) {
    // A class map holds 1 to 512 entries. Keys must be class paths under /com/ixnovik/cities/ and
    // values must be digests.
    if (object == null || object.isEmpty() || object.size() > 512) {
      throw new IllegalArgumentException("Invalid retained-generation class map");
    }
    LinkedHashMap<String, String> result = new LinkedHashMap<>();
    object.entrySet().forEach(entry -> {
      if (!entry.getKey().matches("/com/ixnovik/cities/[A-Za-z0-9_/$]+\\.class")) {
        throw new IllegalArgumentException("Invalid retained-generation class path");
      }
      result.put(entry.getKey(), digest(entry.getValue().getAsString()));
    });
    return Map.copyOf(result);
  }

  /**
   * Accepts exactly 64 lowercase hexadecimal characters; null, uppercase or shorter input throws,
   * otherwise the argument is returned unchanged.
   */
  private static String digest(String value) {
    if (value == null || !value.matches("[0-9a-f]{64}")) {
      throw new IllegalArgumentException("Invalid SHA-256 digest/root hash");
    }
    return value;
  }
}
