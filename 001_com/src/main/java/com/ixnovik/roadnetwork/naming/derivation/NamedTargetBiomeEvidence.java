/*
 * Records the biome found at one named target, together with the target's role. A target with a
 * declared city kind is a city, and one with a city reference is a city-bound road. A target with
 * neither is a plain road. The constructor validates the identifiers, the biome and the role
 * combination, and the three factories build each role. rootSha256() encodes presence flags
 * alongside the optional values, and compareTo sorts evidence by target id.
 */
package com.ixnovik.roadnetwork.naming.derivation;

import com.ixnovik.roadnetwork.naming.LocalizedNamePlanner;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;
import java.util.Optional;

public record NamedTargetBiomeEvidence(
    String targetId,
    String biomeId,
    Optional<LocalizedNamePlanner.Kind> declaredCityKind,
    Optional<String> cityReference)
    implements Comparable<NamedTargetBiomeEvidence> {

  public NamedTargetBiomeEvidence {
    // The target id is validated first, so the self-reference check below compares against a
    // checked value.
    String resolvedTargetId = requireResourceId(targetId, "targetId");
    Objects.requireNonNull(biomeId, "biomeId");
    // The biome must be a key of the planner's display-name table.
    if (!LocalizedNamePlanner.BIOME_DISPLAY_NAMES.containsKey(biomeId)) {
      throw new IllegalArgumentException("UNKNOWN_DTC_BIOME");
    }
    Optional<LocalizedNamePlanner.Kind> city =
        Objects.requireNonNull(declaredCityKind, "declaredCityKind");
    Optional<String> gateway =
        Objects.requireNonNull(cityReference, "cityReference");
    // Only kinds that report isCity() may be declared.
    city.ifPresent(kind -> {
      if (!kind.isCity()) {
        throw new IllegalArgumentException("INVALID_DECLARED_CITY_NAME_KIND");
      }
    });
    Optional<String> normalizedGateway =
        gateway.map(value -> requireResourceId(value, "cityReference"));
    // Roles are exclusive: a declared city cannot also reference a city, and a road cannot name
    // itself as its city. For example, cityBoundRoad("a:x", biome, "a:x") throws.
    if ((city.isPresent() && normalizedGateway.isPresent())
        || normalizedGateway.filter(resolvedTargetId::equals).isPresent()) {
      throw new IllegalArgumentException("INVALID_NAMED_TARGET_BIOME_EVIDENCE_ROLE");
    }
    // The record stores the checked Optionals rather than the raw arguments.
    declaredCityKind = city;
    cityReference = normalizedGateway;
  }

  public static NamedTargetBiomeEvidence city(
      String targetId, String biomeId, LocalizedNamePlanner.Kind kind) {
    return new NamedTargetBiomeEvidence(targetId, biomeId, Optional.of(kind), Optional.empty());
  }

  public static NamedTargetBiomeEvidence road(String targetId, String biomeId) {
    return new NamedTargetBiomeEvidence(targetId, biomeId, Optional.empty(), Optional.empty());
  }

  public static NamedTargetBiomeEvidence cityBoundRoad(
      String targetId,
      String biomeId,
      String cityReference) {
    return new NamedTargetBiomeEvidence(
        targetId, biomeId, Optional.empty(), Optional.of(cityReference));
  }

  /**
   * A presence boolean precedes each optional value, so absence is encoded explicitly rather than
   * only as an empty string. The last three literals match descriptiveOnly, sourceAuthenticated
   * and citiesAuthenticationRequired, in that order.
   */
  public String rootSha256() {
    return new CanonicalSha256("dtc-road-network:named-target-biome-evidence:v1")
        .put(targetId)
        .put(biomeId)
        .put(declaredCityKind.isPresent())
        .put(declaredCityKind.map(Enum::name).orElse(""))
        .put(cityReference.isPresent())
        .put(cityReference.orElse(""))
        .put(true)
        .put(false)
        .put(true)
        .finish();
  }

  public boolean descriptiveOnly() {
    return true;
  }

  public boolean sourceAuthenticated() {
    return false;
  }

  public boolean citiesAuthenticationRequired() {
    return true;
  }

  public boolean persistenceAuthorized() {
    return false;
  }

  public boolean publicationAuthorized() {
    return false;
  }

  public boolean materializationAuthorized() {
    return false;
  }

  public boolean worldAccessAuthorized() {
    return false;
  }

  public boolean chunkLoadingAuthorized() {
    return false;
  }

  /**
   * Compares targetId alone, so two entries for the same target with different biomes compare as
   * 0, and a sorted set keeps only one of them.
   */
  @Override
  public int compareTo(NamedTargetBiomeEvidence evidence) {
    return targetId.compareTo(evidence.targetId);
  }

  /**
   * Accepts a non-null namespace:path id of at most 256 characters, in lowercase letters, digits
   * and _ . -, with / also allowed in the path. "ns:road/a_1" passes, while "Road" fails. It is
   * package-visible, so other classes in this package can reuse it.
   */
  static String requireResourceId(String value, String name) {
    if (value == null
        || value.length() > 256
        || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
      throw new IllegalArgumentException("invalid " + name);
    }
    return value;
  }
}
