package com.ixnovik.roadnetwork.signage;

import com.ixnovik.roadnetwork.model.DeterministicDigest;
import com.ixnovik.roadnetwork.model.RoadClass;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public record PlannedSign(
    String id,
    String siteId,
    String dimension,
    String junctionNodeId,
    String approachEdgeId,
    RoadClass roadClass,
    SignMount mount,
    List<SignTarget> targets) {
  public static final Comparator<PlannedSign> CANONICAL_ORDER =
      Comparator.comparing(PlannedSign::dimension)
          .thenComparing(PlannedSign::siteId)
          .thenComparing(PlannedSign::id);

  public PlannedSign {
    id = SignText.requireIdentifier(id, "id");
    siteId = SignText.requireIdentifier(siteId, "siteId");
    dimension = SignText.requireIdentifier(dimension, "dimension");
    junctionNodeId = SignText.requireIdentifier(junctionNodeId, "junctionNodeId");
    approachEdgeId = SignText.requireIdentifier(approachEdgeId, "approachEdgeId");
    Objects.requireNonNull(roadClass, "roadClass");
    Objects.requireNonNull(mount, "mount");
    Objects.requireNonNull(targets, "targets");
    targets = targets.stream()
        .sorted(SignTarget.CANONICAL_ORDER)
        .toList();

    if (roadClass == RoadClass.NONE) {
      throw new IllegalArgumentException("NONE cannot carry a sign");
    }
    if (mount == SignMount.OVERHEAD_GANTRY && roadClass != RoadClass.MAIN) {
      throw new IllegalArgumentException("an overhead gantry requires a MAIN road");
    }
    if (targets.isEmpty()) {
      throw new IllegalArgumentException("a planned sign needs a reachable target");
    }
    Set<String> targetDestinations = new HashSet<>();
    for (SignTarget target : targets) {
      if (!targetDestinations.add(target.destinationNodeId())) {
        throw new IllegalArgumentException(
            "duplicate sign target: " + target.destinationNodeId());
      }
      if (mount != SignMount.BRIDGE_APPROACH && mount != SignMount.OVERHEAD_GANTRY
          && target.biomeDisplayName().isPresent()) {
        throw new IllegalArgumentException(
            "biome lines require a proved bridge approach or highway gantry");
      }
    }

    String expected = calculateId(
        siteId, dimension, junctionNodeId, approachEdgeId, roadClass, mount, targets);
    if (!id.equals(expected)) {
      throw new IllegalArgumentException(
          "planned sign id does not match its canonical content");
    }
  }

  public static PlannedSign create(
      String siteId,
      String dimension,
      String junctionNodeId,
      String approachEdgeId,
      RoadClass roadClass,
      SignMount mount,
      List<SignTarget> targets) {
    List<SignTarget> sortedTargets = targets.stream().sorted(SignTarget.CANONICAL_ORDER).toList();
    return new PlannedSign(
        calculateId(siteId, dimension, junctionNodeId, approachEdgeId, roadClass, mount,
            sortedTargets),
        siteId, dimension, junctionNodeId, approachEdgeId, roadClass, mount, sortedTargets);
  }

  public String canonicalToken() {
    List<String> tokens = canonicalIdentityTokens(
        siteId, dimension, junctionNodeId, approachEdgeId, roadClass, mount, targets);
    tokens.addFirst(id);
    return String.join("\u0000", tokens);
  }

  private static String calculateId(
      String siteId,
      String dimension,
      String junctionNodeId,
      String approachEdgeId,
      RoadClass roadClass,
      SignMount mount,
      List<SignTarget> targets) {
    List<String> tokens = canonicalIdentityTokens(
        siteId, dimension, junctionNodeId, approachEdgeId, roadClass, mount, targets);
    tokens.addFirst("planned-sign-v1");
    return DeterministicDigest.sha256Tokens(tokens);
  }

  private static List<String> canonicalIdentityTokens(
      String siteId,
      String dimension,
      String junctionNodeId,
      String approachEdgeId,
      RoadClass roadClass,
      SignMount mount,
      List<SignTarget> targets) {
    List<String> tokens = new ArrayList<>(7 + targets.size());
    tokens.add(siteId);
    tokens.add(dimension);
    tokens.add(junctionNodeId);
    tokens.add(approachEdgeId);
    tokens.add(roadClass.name());
    tokens.add(mount.name());
    tokens.add(Integer.toString(targets.size()));
    targets.forEach(target -> tokens.add(target.canonicalToken()));
    return tokens;
  }
}
