/*
 * Gathers planned signs for one graph digest into an immutable plan that is sorted into
 * PlannedSign canonical order, indexed by site, and sealed with a digest computed once at
 * construction. The same set of signs therefore yields the same list order and digest whatever
 * order they arrive in.
 */
package com.ixnovik.roadnetwork.signage;

import com.ixnovik.roadnetwork.model.DeterministicDigest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class SignPlan {
  public static final int FORMAT_VERSION = 1;

  private final String graphDigest;
  private final List<PlannedSign> signs;
  private final Map<String, PlannedSign> signsBySiteId;
  private final String deterministicDigest;

  private SignPlan(String graphDigest, Collection<PlannedSign> signs) {
    this.graphDigest = SignTarget.requireDigest(graphDigest, "graphDigest");
    Objects.requireNonNull(signs, "signs");
    this.signs = signs.stream().sorted(PlannedSign.CANONICAL_ORDER).toList();

    Map<String, PlannedSign> bySite = new HashMap<>();
    for (PlannedSign sign : this.signs) {
      // Each site may hold only one sign; a second sign with the same siteId aborts construction.
      if (bySite.put(sign.siteId(), sign) != null) {
        throw new IllegalArgumentException(
            "duplicate planned sign site: " + sign.siteId());
      }
    }
    this.signsBySiteId = Map.copyOf(bySite);
    // Must run last, after signs is sorted, because the digest folds in each sign's token in list
    // order.
    this.deterministicDigest = calculateDigest();
  }

  public static SignPlan create(String graphDigest, Collection<PlannedSign> signs) {
    return new SignPlan(graphDigest, signs);
  }

  public String graphDigest() {
    return graphDigest;
  }

  public List<PlannedSign> signs() {
    return signs;
  }

  public Optional<PlannedSign> signAtSite(String siteId) {
    return Optional.ofNullable(signsBySiteId.get(siteId));
  }

  public String deterministicDigest() {
    return deterministicDigest;
  }

  private String calculateDigest() {
    List<String> tokens = new ArrayList<>(3 + signs.size());
    // Label, graph digest and sign count precede the sign tokens, which follow in sorted order.
    tokens.add("dtc-road-network:sign-plan:v1");
    tokens.add(graphDigest);
    tokens.add(Integer.toString(signs.size()));
    signs.forEach(sign -> tokens.add(sign.canonicalToken()));
    return DeterministicDigest.sha256Tokens(tokens);
  }
}
