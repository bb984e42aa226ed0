/*
 * Builds the land/water layout for a seeded city world around the zone topology's origin. It can
 * return a native-delegated placeholder that carries only provisional zone anchors, or a synthetic
 * layout. The synthetic path runs up to MAXIMUM_ATTEMPTS reproducible attempts. Each attempt
 * derives an ocean field, searches for a chain of square land certificates with one site per
 * MacroZone value, places a river and up to two lakes clear of those squares, and audits the
 * result on a sampled grid. The first attempt that passes every audit threshold is returned;
 * otherwise the closest attempt may still be accepted, else construction fails with diagnostic
 * counts.
 */
package de.quavero.settlements.runtime.worldgen.v3.land;

import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import de.quavero.settlements.runtime.worldgen.v3.zone.ZoneTopologyV4;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public final class LandWaterTopologyFactory {
  /**
   * Spacing in blocks of the audit grid and of the steps along each passage ray; an audit radius
   * of 4096 gives 8192 / 64 + 1 = 129 samples per grid axis.
   */
  public static final int AUDIT_GRID_STEP_BLOCKS = 64;
  /**
   * Number of equally spaced rays on each core band's sampling circle; with 256 rays only a ring
   * that is ocean on every ray reaches the 0.999 share that sets the winding flag, since 255 / 256
   * is about 0.996.
   */
  public static final int ANGULAR_SAMPLES = 256;
  /**
   * Upper bound on synthetic ocean fields tried; the attempt index also feeds the ocean, river and
   * lake hashes, so each attempt is a distinct but reproducible layout.
   */
  public static final int MAXIMUM_ATTEMPTS = 32;

  /**
   * Half the side of each certificate square, so a certificate covers 1280 by 1280 blocks, and
   * that whole square must lie inside its zone.
   */
  private static final int CERTIFICATE_HALF_EXTENT = 640;
  /**
   * Radius of the circle around a site that the ocean field must guarantee to be land before the
   * site can be certified.
   */
  private static final int LAND_PROOF_RADIUS = 1024;
  /**
   * XORed into the seed so that ocean, river and lake draws for the same seed and attempt come
   * from separate hash streams.
   */
  private static final long OCEAN_SALT = 0x4f4345414e5f5633L;
  private static final long RIVER_SALT = 0x52495645525f5633L;
  private static final long LAKE_SALT = 0x4c414b455f5f5633L;

  private LandWaterTopologyFactory() {}

  /**
   * Default entry point; the delegated path builds no ocean, rivers or lakes and only fixes the
   * provisional zone anchors.
   */
  public static LandWaterTopology create(long seed, ZoneTopologyV4 topology) {
    return createDelegatedNative(seed, topology);
  }

  /**
   * Runs the synthetic attempt loop with schema version 1 and the given identifier.
   */
  public static LandWaterTopology createLegacy(long seed, ZoneTopologyV4 topology) {
    return createSynthetic(
        seed, topology, 1, "b7_settlements:city_world/land_water_v1");
  }

  /**
   * Rejects a zone topology built for another seed, then requires a full anchor chain.
   * provisionalAnchors returns either an empty list or one anchor per MacroZone value, so the size
   * check catches every failed plan. The ocean field and audit are filled with zeros, and the
   * river and lake lists are empty.
   */
  private static LandWaterTopology createDelegatedNative(long seed, ZoneTopologyV4 topology) {
    if (topology.worldSeed() != seed) {
      throw new IllegalArgumentException("land/water and zone seeds differ");
    }
    final var anchors = provisionalAnchors(topology);
    if (anchors.size() != MacroZone.values().length) {
      throw new IllegalStateException(
          "CITY-WORLD-V3 found no five-zone provisional native-planning anchors for seed "
              + seed
              + "; anchors="
              + anchors.size());
    }
    final var delegated =
        new LandWaterTopology.OceanField(
            LandWaterTopology.OceanMode.DELEGATED_NATIVE, 0L, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            false, false);
    final var audit =
        new LandWaterTopology.TopologyAudit(0, 0, 0, 0, 0, 0, 0.0d, 0, 0, 0, 0.0d, 0, 0);
    return new LandWaterTopology(
        1,
        2,
        "b7_settlements:city_world/land_water_v2",
        LandWaterTopology.NatureAuthority.DELEGATED_NATIVE,
        seed,
        0,
        delegated,
        List.of(),
        List.of(),
        anchors,
        audit);
  }

  /**
   * An attempt whose certificate chain is incomplete is counted by how many certificates it
   * reached, then skipped. Complete attempts get rivers, lakes and an audit. The one with the
   * smallest distanceFromTarget is kept as closest, and the earlier attempt wins ties because the
   * comparison is strict.
   */
  private static LandWaterTopology createSynthetic(
      long seed, ZoneTopologyV4 topology, int schemaVersion, String id) {
    if (topology.worldSeed() != seed) {
      throw new IllegalArgumentException("land/water and zone seeds differ");
    }

    Candidate closest = null;
    int certificateFailures = 0;
    // Histogram of failed attempts by certificate count; its length leaves room for every count
    // from zero up to the number of zones.
    final int[] certificateDepths = new int[MacroZone.values().length + 1];
    for (int attempt = 0; attempt < MAXIMUM_ATTEMPTS; attempt++) {
      final var ocean = oceanField(seed, attempt);
      final var certificates = certificates(topology, ocean);
      if (certificates.size() != MacroZone.values().length) {
        certificateFailures++;
        certificateDepths[certificates.size()]++;
        continue;
      }
      final var rivers = rivers(seed, attempt, topology, certificates);
      final var lakes = lakes(seed, attempt, topology, certificates);
      final var audit = audit(topology, ocean, rivers, lakes, certificates.size());
      final var candidate = new Candidate(attempt, ocean, rivers, lakes, certificates, audit);
      if (closest == null
          || distanceFromTarget(candidate.audit()) < distanceFromTarget(closest.audit())) {
        closest = candidate;
      }
      // Strict acceptance needs ocean on 8 to 12 percent of the disc, no enclosed ocean component,
      // no fully ocean ring, no band more than 37.5 percent ocean, and at least four dry radial
      // passages. The first attempt that passes is returned at once, so later attempts are never
      // evaluated.
      if (audit.oceanFraction() >= 0.08d
          && audit.oceanFraction() <= 0.12d
          && audit.closedOceanPaths() == 0
          && audit.nonZeroWindingComponents() == 0
          && audit.maximumOceanAngularShare() <= 0.375d
          && audit.dryPassageCount() >= 4) {
        return candidate.toTopology(seed, schemaVersion, id);
      }
    }

    // Fall back to the closest candidate under a looser ocean-fraction bound if every other
    // check still holds.
    if (closest != null
        && closest.audit().oceanFraction() <= 0.15d
        && closest.audit().closedOceanPaths() == 0
        && closest.audit().nonZeroWindingComponents() == 0
        && closest.audit().maximumOceanAngularShare() <= 0.375d
        && closest.audit().dryPassageCount() >= 4) {
      return closest.toTopology(seed, schemaVersion, id);
    }

    // Reached when no attempt completed its chain, or when the closest attempt failed the fallback
    // bounds.
    throw new IllegalStateException(
        "CITY-WORLD-V3 found no valid finite land/water topology for seed "
            + seed
            + "; certificate_failures="
            + certificateFailures
            + "; certificate_depths="
            + Arrays.toString(certificateDepths)
            + "; closest="
            + (closest == null ? "none" : closest.audit()));
  }

  /**
   * Plans the chain without any ocean field, so sites are checked only for zone containment and
   * spacing. The start site is the origin, and its certificate square must lie inside
   * START_FOREST; every later zone needs at least one ring site. Any failure yields an empty list
   * rather than a partial one. The certificates are built with their three flags false, unlike
   * those from certificatesFromSites.
   */
  private static List<LandWaterTopology.LandComponentCertificate> provisionalAnchors(
      ZoneTopologyV4 topology) {
    final int originX = topology.origin().x();
    final int originZ = topology.origin().z();
    if (!topology.conservativelyContains(
        MacroZone.START_FOREST,
        originX - CERTIFICATE_HALF_EXTENT,
        originZ - CERTIFICATE_HALF_EXTENT,
        originX + CERTIFICATE_HALF_EXTENT,
        originZ + CERTIFICATE_HALF_EXTENT)) {
      return List.of();
    }
    // One candidate list per zone in MacroZone order; index 0 holds only the origin site, with
    // sector 0 and score 0.
    final var orderedCandidates = new ArrayList<List<Site>>(MacroZone.values().length);
    orderedCandidates.add(List.of(new Site(originX, originZ, 0, 0L)));
    for (int progressionIndex = 1; progressionIndex < MacroZone.values().length; progressionIndex++) {
      final var sites =
          provisionalCandidateSites(topology, MacroZone.values()[progressionIndex]);
      if (sites.isEmpty()) {
        return List.of();
      }
      orderedCandidates.add(sites);
    }
    final var selected = new ArrayList<Site>(MacroZone.values().length);
    selected.add(orderedCandidates.getFirst().getFirst());
    // Budget of 250,000 candidate visits, shared by the whole recursive search.
    if (!searchCertificateChain(
        1, orderedCandidates, selected, new SearchBudget(250_000))) {
      return List.of();
    }
    final var result = new ArrayList<LandWaterTopology.LandComponentCertificate>(selected.size());
    for (int index = 0; index < selected.size(); index++) {
      final var site = selected.get(index);
      result.add(
          new LandWaterTopology.LandComponentCertificate(
              MacroZone.values()[index],
              site.x(),
              site.z(),
              CERTIFICATE_HALF_EXTENT,
              112,
              false,
              false,
              false,
              site.sector()));
    }
    return List.copyOf(result);
  }

  /**
   * Samples five rings at 128 angles each, between the zone's nominal radii pulled inward by the
   * half extent plus 448 blocks on both sides, and keeps positions whose certificate square the
   * zone conservatively contains. Example: inner 2000 and outer 6000 give minimum 3088 and maximum
   * 4912, so the rings sit at 3088, 3544, 4000, 4456 and 4912.
   */
  private static List<Site> provisionalCandidateSites(ZoneTopologyV4 topology, MacroZone zone) {
    final int inner = topology.nominalInnerRadius(zone);
    final int outer = topology.nominalOuterRadius(zone);
    final int minimum = inner + CERTIFICATE_HALF_EXTENT + 448;
    final int maximum = outer - CERTIFICATE_HALF_EXTENT - 448;
    final var result = new ArrayList<Site>(5 * 128);
    for (int ring = 0; ring < 5; ring++) {
      final int radius = minimum + (maximum - minimum) * ring / 4;
      for (int sample = 0; sample < 128; sample++) {
        final double angle = sample * (Math.PI * 2.0d / 128.0d);
        final int x = topology.origin().x() + (int) Math.round(Math.cos(angle) * radius);
        final int z = topology.origin().z() + (int) Math.round(Math.sin(angle) * radius);
        if (topology.conservativelyContains(
            zone,
            x - CERTIFICATE_HALF_EXTENT,
            z - CERTIFICATE_HALF_EXTENT,
            x + CERTIFICATE_HALF_EXTENT,
            z + CERTIFICATE_HALF_EXTENT)) {
          // Hashing seed, zone and position gives a reproducible pseudo-random order once the list
          // is sorted ascending by this score.
          final long score =
              CityWorldV3Math.mix64(topology.worldSeed() ^ ((long) zone.progressionIndex() << 48) ^ ((long) x << 24) ^ z);
          // Sector is the angle sample divided by 16, giving eight 45-degree sectors numbered 0 to
          // 7.
          result.add(new Site(x, z, sample / 16, score));
        }
      }
    }
    result.sort(Comparator.comparingLong(Site::score));
    return List.copyOf(result);
  }

  /**
   * Different bit ranges of one hash drive each parameter, and floorMod keeps each one in range
   * after the int truncation: archetype 0 to 15, control offsets -256 to 256 in steps of 16, and
   * radius 58,000 to 72,999. The coast level cycles with the attempt instead: attempt 0 gives
   * -4350 - 4 * 96 = -4734, attempt 7 gives -4350 + 3 * 96 = -4062, and the pattern repeats every
   * eight attempts.
   */
  private static LandWaterTopology.OceanField oceanField(long seed, int attempt) {
    final long mix = CityWorldV3Math.mix64(seed ^ OCEAN_SALT ^ ((long) attempt * 0x9e3779b97f4a7c15L));
    final int archetype = Math.floorMod((int) mix, 16);
    final int variedCtrlX =
        (Math.floorMod((int) (mix >>> 8), 33) - 16) * 16;
    final int variedCtrlZ =
        (Math.floorMod((int) (mix >>> 24), 33) - 16) * 16;
    final int variedCoastLevelY = -4350 + ((attempt % 8) - 4) * 96;
    final int variedRadius = 58_000 + Math.floorMod((int) (mix >>> 40), 15_000);
    return new LandWaterTopology.OceanField(
        LandWaterTopology.OceanMode.NOISY_OPEN_COAST,
        nonZero(CityWorldV3Math.mix64(mix ^ OCEAN_SALT)),
        2_048,
        1_024,
        512,
        archetype,
        variedCtrlX,
        variedCtrlZ,
        variedCoastLevelY,
        variedRadius,
        288,
        192,
        false,
        false);
  }

  /**
   * Same chain construction as provisionalAnchors, but each site also needs LAND_PROOF_RADIUS of
   * guaranteed land under this ocean. The list size reports how far the chain got. It is empty
   * when the origin fails, and holds the first site of each zone reached so far when a zone has no
   * candidates. It holds only the origin certificate when the search fails, because each search
   * level removes what it added, and one certificate per zone on success.
   */
  private static List<LandWaterTopology.LandComponentCertificate> certificates(
      ZoneTopologyV4 topology, LandWaterTopology.OceanField ocean) {
    final int originX = topology.origin().x();
    final int originZ = topology.origin().z();
    if (!topology.conservativelyContains(
            MacroZone.START_FOREST,
            originX - CERTIFICATE_HALF_EXTENT,
            originZ - CERTIFICATE_HALF_EXTENT,
            originX + CERTIFICATE_HALF_EXTENT,
            originZ + CERTIFICATE_HALF_EXTENT)
        || !ocean.guaranteesLandCircle(originX, originZ, LAND_PROOF_RADIUS)) {
      return List.of();
    }
    final var orderedCandidates = new ArrayList<List<Site>>(MacroZone.values().length);
    orderedCandidates.add(List.of(new Site(originX, originZ, 0, 0L)));
    for (int progressionIndex = 1; progressionIndex < MacroZone.values().length; progressionIndex++) {
      final var candidates = candidateSites(topology, ocean, MacroZone.values()[progressionIndex]);
      if (candidates.isEmpty()) {
        return List.copyOf(certificatesFromSites(
            orderedCandidates.stream().map(List::getFirst).toList()));
      }
      orderedCandidates.add(candidates);
    }
    final var selected = new ArrayList<Site>(MacroZone.values().length);
    selected.add(orderedCandidates.getFirst().getFirst());
    if (!searchCertificateChain(1, orderedCandidates, selected, new SearchBudget(250_000))) {
      return List.copyOf(certificatesFromSites(selected));
    }
    return certificatesFromSites(selected);
  }

  /**
   * Uses the same ring sampling as provisionalCandidateSites, plus the land guarantee from the
   * ocean field.
   */
  private static List<Site> candidateSites(
      ZoneTopologyV4 topology, LandWaterTopology.OceanField ocean, MacroZone zone) {
    final int inner = topology.nominalInnerRadius(zone);
    final int outer = topology.nominalOuterRadius(zone);
    final int minimum = inner + CERTIFICATE_HALF_EXTENT + 448;
    final int maximum = outer - CERTIFICATE_HALF_EXTENT - 448;
    final var result = new ArrayList<Site>(5 * 128);
    for (int ring = 0; ring < 5; ring++) {
      final int radius = minimum + (maximum - minimum) * ring / 4;
      for (int sample = 0; sample < 128; sample++) {
        final double angle = sample * (Math.PI * 2.0d / 128.0d);
        final int x = topology.origin().x() + (int) Math.round(Math.cos(angle) * radius);
        final int z = topology.origin().z() + (int) Math.round(Math.sin(angle) * radius);
        if (!topology.conservativelyContains(
                zone,
                x - CERTIFICATE_HALF_EXTENT,
                z - CERTIFICATE_HALF_EXTENT,
                x + CERTIFICATE_HALF_EXTENT,
                z + CERTIFICATE_HALF_EXTENT)
            || !ocean.guaranteesLandCircle(x, z, LAND_PROOF_RADIUS)) {
          continue;
        }
        final long score =
            CityWorldV3Math.mix64(topology.worldSeed() ^ ((long) zone.progressionIndex() << 48) ^ ((long) x << 24) ^ z);
        result.add(new Site(x, z, sample / 16, score));
      }
    }
    result.sort(Comparator.comparingLong(Site::score));
    return List.copyOf(result);
  }

  /**
   * Depth-first backtracking that picks one site per zone from nextZone onward. It tries the
   * candidates nearest 2750 blocks from the previous site first, then sorts them by score. A site
   * must lie 1000 to 5000 blocks from the previous site and at least 1000 from every site already
   * chosen. Each visited candidate consumes one unit of the shared budget, and once the budget is
   * spent every level returns false. On failure selected is left as it was on entry.
   */
  private static boolean searchCertificateChain(
      int nextZone,
      List<List<Site>> orderedCandidates,
      ArrayList<Site> selected,
      SearchBudget budget) {
    // All zones are placed, so selected holds one site per candidate list.
    if (nextZone == orderedCandidates.size()) {
      return true;
    }
    final var previous = selected.getLast();
    // Copied because the per-zone lists are immutable and are re-sorted against each different
    // previous site.
    final var candidates = new ArrayList<>(orderedCandidates.get(nextZone));
    candidates.sort(Comparator.comparingLong((Site candidate) -> distancePenalty(previous, candidate))
        .thenComparingLong(Site::score));
    for (final var candidate : candidates) {
      // Out-of-range candidates sort last but still cost budget if the loop reaches them.
      if (!budget.take()) {
        return false;
      }
      final double centerDistance = Math.hypot(candidate.x() - previous.x(), candidate.z() - previous.z());
      if (centerDistance < 1_000.0d
          || centerDistance > 5_000.0d) {
        continue;
      }
      boolean separated = true;
      // Also covers the previous site, which already passed the range check; the loop matters for
      // sites of earlier zones.
      for (final var existing : selected) {
        if (Math.hypot(candidate.x() - existing.x(), candidate.z() - existing.z())
            < 1_000.0d) {
          separated = false;
          break;
        }
      }
      if (!separated) {
        continue;
      }
      selected.add(candidate);
      if (searchCertificateChain(nextZone + 1, orderedCandidates, selected, budget)) {
        return true;
      }
      selected.removeLast();
    }
    return false;
  }

  /**
   * Sort key for the search: zero at exactly 2750 blocks from the previous site, growing by 1000
   * per block of deviation, and Long.MAX_VALUE outside 1000 to 5000. Example: a distance of 3000
   * gives 250 * 1000 = 250,000.
   */
  private static long distancePenalty(Site previous, Site candidate) {
    final double centerDistance = Math.hypot(candidate.x() - previous.x(), candidate.z() - previous.z());
    if (centerDistance < 1_000.0d
        || centerDistance > 5_000.0d) {
      return Long.MAX_VALUE;
    }
    final double coastDistance = 2_750.0d;
    return Math.round(Math.abs(centerDistance - coastDistance) * 1_000.0d);
  }

  /**
   * Pairs sites with zones by position, so sites.get(i) becomes the certificate for
   * MacroZone.values()[i]; all three flags are set true.
   */
  private static List<LandWaterTopology.LandComponentCertificate> certificatesFromSites(List<Site> sites) {
    final var result = new ArrayList<LandWaterTopology.LandComponentCertificate>(sites.size());
    for (int index = 0; index < sites.size(); index++) {
      final var site = sites.get(index);
      result.add(
          new LandWaterTopology.LandComponentCertificate(
              MacroZone.values()[index],
              site.x(),
              site.z(),
              CERTIFICATE_HALF_EXTENT,
              112,
              true,
              true,
              true,
              site.sector()));
    }
    return List.copyOf(result);
  }

  private static Site bestSite(
      ZoneTopologyV4 topology,
      LandWaterTopology.OceanField ocean,
      MacroZone zone,
      int preferredX,
      int preferredZ) {
    if (zone == MacroZone.START_FOREST) {
      final int x = topology.origin().x();
      final int z = topology.origin().z();
      return topology.conservativelyContains(
                  zone,
                  x - CERTIFICATE_HALF_EXTENT,
                  z - CERTIFICATE_HALF_EXTENT,
                  x + CERTIFICATE_HALF_EXTENT,
                  z + CERTIFICATE_HALF_EXTENT)
              && ocean.guaranteesLandCircle(x, z, LAND_PROOF_RADIUS)
          ? new Site(x, z, 0, 0L)
          : null;
    }
    final int inner = topology.nominalInnerRadius(zone);
    final int outer = topology.nominalOuterRadius(zone);
    final int minimum = inner + CERTIFICATE_HALF_EXTENT + 448;
    final int maximum = outer - CERTIFICATE_HALF_EXTENT - 448;
    Site selected = null;
    for (int ring = 0; ring < 5; ring++) {
      final int radius = minimum + (maximum - minimum) * ring / 4;
      for (int sample = 0; sample < 128; sample++) {
        final double angle = sample * (Math.PI * 2.0d / 128.0d);
        final int x = topology.origin().x() + (int) Math.round(Math.cos(angle) * radius);
        final int z = topology.origin().z() + (int) Math.round(Math.sin(angle) * radius);
        if (!topology.conservativelyContains(
                zone,
                x - CERTIFICATE_HALF_EXTENT,
                z - CERTIFICATE_HALF_EXTENT,
                x + CERTIFICATE_HALF_EXTENT,
                z + CERTIFICATE_HALF_EXTENT)
            || !ocean.guaranteesLandCircle(x, z, LAND_PROOF_RADIUS)) {
          continue;
        }
        final double distance = Math.hypot(x - preferredX, z - preferredZ);
        if (distance < 1_000.0d
            || distance > 5_000.0d) {
          continue;
        }
        final double coastDistance = 2_750.0d;
        final long alignment = Math.round(Math.abs(distance - coastDistance) * 1_000.0d);
        final long score =
            alignment * 1_048_576L
                + (CityWorldV3Math.mix64(
                        topology.worldSeed()
                            ^ ((long) zone.progressionIndex() << 48)
                            ^ ((long) x << 24)
                            ^ z)
                    & 0xfffffL);
        final var candidate = new Site(x, z, sample / 16, score);
        if (selected == null || candidate.score() < selected.score()) {
          selected = candidate;
        }
      }
    }
    return selected;
  }

  /**
   * Tries up to 16 hashed placements and returns the first river that intersects no certificate
   * square, or an empty list if all of them collide. The centre lies 2100 to 6899 blocks from the
   * origin, at an angle quantised into 65,536 steps. The two small integer parameters range over 7
   * to 13 and 4 to 8.
   */
  private static List<LandWaterTopology.RiverField> rivers(
      long seed,
      int attempt,
      ZoneTopologyV4 topology,
      List<LandWaterTopology.LandComponentCertificate> certificates) {
    for (int probe = 0; probe < 16; probe++) {
      final long mix = CityWorldV3Math.mix64(seed ^ RIVER_SALT ^ ((long) attempt << 32) ^ probe);
      final int lobe = Math.floorMod((int) mix, 16);
      final int radius = 2_100 + Math.floorMod((int) (mix >>> 16), 4_800);
      final double angle =
          (Math.PI * 2.0d) * Math.floorMod((int) (mix >>> 32), 65_536) / 65_536.0d;
      final int x = topology.origin().x() + (int) Math.round(Math.cos(angle) * radius);
      final int z = topology.origin().z() + (int) Math.round(Math.sin(angle) * radius);
      final var candidate =
          new LandWaterTopology.RiverField(
              nonZero(CityWorldV3Math.mix64(mix ^ RIVER_SALT)),
              lobe,
              x,
              z,
              1_600,
              7 + Math.floorMod((int) mix, 7),
              4 + Math.floorMod((int) (mix >>> 8), 5),
              512,
              96);
      if (!intersectsCertificates(candidate, certificates)) {
        return List.of(candidate);
      }
    }
    return List.of();
  }

  /**
   * Tries up to 24 hashed placements and stops once two lakes clear every certificate square, so
   * the result holds zero, one or two lakes. Centres lie 2400 to 7799 blocks from the origin. The
   * first two size parameters range over 24 to 58 and the third over 3 to 7.
   */
  private static List<LandWaterTopology.LakeField> lakes(
      long seed,
      int attempt,
      ZoneTopologyV4 topology,
      List<LandWaterTopology.LandComponentCertificate> certificates) {
    final var result = new ArrayList<LandWaterTopology.LakeField>(2);
    for (int probe = 0; probe < 24 && result.size() < 2; probe++) {
      final long mix = CityWorldV3Math.mix64(seed ^ LAKE_SALT ^ ((long) attempt << 32) ^ probe);
      final int radius = 2_400 + Math.floorMod((int) (mix >>> 12), 5_400);
      final double angle =
          (Math.PI * 2.0d) * Math.floorMod((int) (mix >>> 32), 65_536) / 65_536.0d;
      final int x = topology.origin().x() + (int) Math.round(Math.cos(angle) * radius);
      final int z = topology.origin().z() + (int) Math.round(Math.sin(angle) * radius);
      final var candidate =
          new LandWaterTopology.LakeField(
              nonZero(CityWorldV3Math.mix64(mix ^ LAKE_SALT)),
              x,
              z,
              24 + Math.floorMod((int) mix, 35),
              24 + Math.floorMod((int) (mix >>> 8), 35),
              3 + Math.floorMod((int) (mix >>> 16), 5),
              8);
      if (!intersectsCertificates(candidate, certificates)) {
        result.add(candidate);
      }
    }
    return List.copyOf(result);
  }

  /**
   * True when the river meets the axis-aligned square of any certificate, its centre plus or minus
   * its half extent; an empty certificate list never intersects.
   */
  private static boolean intersectsCertificates(
      LandWaterTopology.RiverField river,
      List<LandWaterTopology.LandComponentCertificate> certificates) {
    for (final var certificate : certificates) {
      final int half = certificate.halfExtentBlocks();
      if (river.intersects(
          certificate.centerX() - half,
          certificate.centerZ() - half,
          certificate.centerX() + half,
          certificate.centerZ() + half)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Lake counterpart of the river check, using the same square test.
   */
  private static boolean intersectsCertificates(
      LandWaterTopology.LakeField lake,
      List<LandWaterTopology.LandComponentCertificate> certificates) {
    for (final var certificate : certificates) {
      final int half = certificate.halfExtentBlocks();
      if (lake.intersects(
          certificate.centerX() - half,
          certificate.centerZ() - half,
          certificate.centerX() + half,
          certificate.centerZ() + half)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Samples the ocean over the audit disc and derives the cell counts, the ocean fraction,
   * enclosed ocean components, the largest per-band ocean share and the dry passages. A point is
   * ocean when its signed distance is below minus the coast width, so the coastal band counts as
   * land throughout.
   */
  private static LandWaterTopology.TopologyAudit audit(
      ZoneTopologyV4 topology,
      LandWaterTopology.OceanField ocean,
      List<LandWaterTopology.RiverField> rivers,
      List<LandWaterTopology.LakeField> lakes,
      int certificateCount) {
    final int radius = topology.auditOuterRadiusBlocks();
    final int axis = radius * 2 / AUDIT_GRID_STEP_BLOCKS + 1;
    final int total = axis * axis;
    // Cell codes: 0 outside the disc, 1 land, 2 ocean not yet visited, 3 ocean already reached by
    // the flood fill.
    final byte[] grid = new byte[total];
    int disc = 0;
    int ocean3d = 0;
    int river = 0;
    int lake = 0;
    final long radiusSquared = (long) radius * radius;
    for (int row = 0; row < axis; row++) {
      final int z = topology.origin().z() - radius + row * AUDIT_GRID_STEP_BLOCKS;
      final long dz = (long) z - topology.origin().z();
      for (int column = 0; column < axis; column++) {
        final int x = topology.origin().x() - radius + column * AUDIT_GRID_STEP_BLOCKS;
        final long dx = (long) x - topology.origin().x();
        final int index = column + row * axis;
        // Grid corners outside the disc stay 0, and the flood fill treats them as the open edge.
        if (dx * dx + dz * dz > radiusSquared) {
          continue;
        }
        disc++;
        if (ocean.signedDistance(x, z) < -ocean.coastWidthBlocks()) {
          grid[index] = 2;
          ocean3d++;
        } else {
          grid[index] = 1;
          // Rivers and lakes are only counted on land cells.
          for (final var field : rivers) {
            if (field.contains(x, z)) {
              river++;
              break;
            }
          }
          for (final var field : lakes) {
            if (field.contains(x, z)) {
              lake++;
              break;
            }
          }
        }
      }
    }

    int closedPaths = 0;
    int components = 0;
    // Each ocean cell is pushed at most once, because it is marked 3 when pushed, so total entries
    // always suffice.
    final var stack = new int[total];
    for (int index = 0; index < total; index++) {
      if (grid[index] != 2) {
        continue;
      }
      // Each still-unvisited ocean cell starts a new 8-connected component.
      components++;
      int count = 0;
      stack[count++] = index;
      grid[index] = 3;
      boolean reachesMacroEdge = false;
      while (count > 0) {
        final int current = stack[--count];
        // Recovers column and row from the flat index column + row * axis.
        final int px = current % axis;
        final int pz = current / axis;
        for (int nz = -1; nz <= 1; nz++) {
          for (int nx = -1; nx <= 1; nx++) {
            if (nx == 0 && nz == 0) {
              continue;
            }
            final int tx = px + nx;
            final int tz = pz + nz;
            if (tx < 0 || tz < 0 || tx >= axis || tz >= axis) {
              // Touching the grid border or a cell outside the disc counts as reaching the open
              // edge; a component that never does is enclosed by land and counted as a closed
              // path.
              reachesMacroEdge = true;
              continue;
            }
            final int neighbour = tx + tz * axis;
            if (grid[neighbour] == 0) {
              reachesMacroEdge = true;
            } else if (grid[neighbour] == 2) {
              grid[neighbour] = 3;
              stack[count++] = neighbour;
            }
          }
        }
      }
      if (!reachesMacroEdge) {
        closedPaths++;
      }
    }

    // Each core band is sampled on the circle halfway through its annulus, and the first band
    // starts at radius 0. Example: outer radii 1000 and 3000 give sample radii 500 and 2000.
    double maximumAngularShare = 0.0d;
    int innerRadius = 0;
    for (final var band : topology.coreBands()) {
      final int sampleRadius = innerRadius + (band.outerRadiusBlocks() - innerRadius) / 2;
      innerRadius = band.outerRadiusBlocks();
      int oceanRays = 0;
      for (int sample = 0; sample < ANGULAR_SAMPLES; sample++) {
        final double angle = sample * (Math.PI * 2.0d / ANGULAR_SAMPLES);
        final int x = topology.origin().x() + (int) Math.round(Math.cos(angle) * sampleRadius);
        final int z = topology.origin().z() + (int) Math.round(Math.sin(angle) * sampleRadius);
        if (ocean.signedDistance(x, z) < -ocean.coastWidthBlocks()) {
          oceanRays++;
        }
      }
      maximumAngularShare = Math.max(maximumAngularShare, oceanRays / (double) ANGULAR_SAMPLES);
    }

    // Casts 16 rays from the origin out to the audit radius in 64-block steps; a ray with no ocean
    // sample counts as a dry passage.
    int passages = 0;
    for (int lobe = 0; lobe < 16; lobe++) {
      final double angle = lobe * (Math.PI * 2.0d / 16.0d);
      boolean dry = true;
      for (int sampleRadius = 0; sampleRadius <= radius; sampleRadius += AUDIT_GRID_STEP_BLOCKS) {
        final int x = topology.origin().x() + (int) Math.round(Math.cos(angle) * sampleRadius);
        final int z = topology.origin().z() + (int) Math.round(Math.sin(angle) * sampleRadius);
        if (ocean.signedDistance(x, z) < -ocean.coastWidthBlocks()) {
          dry = false;
          break;
        }
      }
      if (dry) {
        passages++;
      }
    }

    final int nonZeroWinding = maximumAngularShare >= 0.999d ? 1 : 0;
    return new LandWaterTopology.TopologyAudit(
        AUDIT_GRID_STEP_BLOCKS,
        ANGULAR_SAMPLES,
        disc,
        ocean3d,
        river,
        lake,
        ocean3d / (double) disc,
        components,
        closedPaths,
        nonZeroWinding,
        maximumAngularShare,
        passages,
        certificateCount);
  }

  /**
   * Ranking score where lower is better: the ocean fraction's deviation from 0.10, plus weighted
   * penalties for enclosed oceans, full ocean rings, share above 0.375, and each missing passage
   * below four. Example: fraction 0.13, share 0.40 and three passages give 0.03 + 0.25 + 1 = 1.28.
   */
  private static double distanceFromTarget(LandWaterTopology.TopologyAudit audit) {
    return Math.abs(audit.oceanFraction() - 0.10d)
        + audit.closedOceanPaths() * 10.0d
        + audit.nonZeroWindingComponents() * 10.0d
        + Math.max(0.0d, audit.maximumOceanAngularShare() - 0.375d) * 10.0d
        + Math.max(0, 4 - audit.dryPassageCount());
  }

  /**
   * Swaps a zero hash for a fixed non-zero constant, so stored noise seeds are never zero.
   */
  private static long nonZero(long value) {
    return value == 0L ? 0x6a09e667f3bcc909L : value;
  }

  /**
   * Everything one complete attempt produced, kept so the closest attempt can still be returned
   * after the loop.
   */
  private record Candidate(
      int attempt,
      LandWaterTopology.OceanField ocean,
      List<LandWaterTopology.RiverField> rivers,
      List<LandWaterTopology.LakeField> lakes,
      List<LandWaterTopology.LandComponentCertificate> certificates,
      LandWaterTopology.TopologyAudit audit) {
    /**
     * Stores the attempt index alongside the fields, so the chosen attempt can be identified.
     */
    private LandWaterTopology toTopology(long seed, int schemaVersion, String id) {
      return new LandWaterTopology(
          1,
          schemaVersion,
          id,
          seed,
          attempt,
          ocean,
          rivers,
          lakes,
          certificates,
          audit);
    }
  }

  /**
   * Mutable counter shared across the recursive search. take returns true for the first remaining
   * calls and false after that; for example, a budget of 2 gives true, true, false.
   */
  private static final class SearchBudget {
    private int remaining;

    private SearchBudget(int remaining) {
      this.remaining = remaining;
    }

    private boolean take() {
      return remaining-- > 0;
    }
  }

  /**
   * A sampled position with its angular sector and its hash sort key.
   */
  private record Site(int x, int z, int sector, long score) {}
}
