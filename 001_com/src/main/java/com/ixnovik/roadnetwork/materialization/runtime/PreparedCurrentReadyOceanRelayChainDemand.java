/*
 * Builds an immutable demand record, fingerprinted by SHA-256 hashes, that ties a ServerLevel and
 * its current city gateway set to three things: a sorted city roster, a flattened gateway roster
 * with one attachment obligation and one span-probe demand per gateway, and a single whole-chain
 * obligation. Instances come only through issue, whose proof parameter can only be a
 * compiler-issued CompilerIssue. The constructor first checks that the source carries the very
 * capability and index passed in and that the index root still matches. It then hashes the city
 * and gateway rosters and cross-checks every obligation, span demand and receipt count against
 * them before hashing everything into rootSha256. Later, requireCurrent re-checks those identities
 * against a live level.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.GatewayPublicationRuntimeReady;
import com.ixnovik.cities.city.gateway.GatewayPublicationIndexV1;
import com.ixnovik.roadnetwork.gateway.GatewayDirection;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.server.level.ServerLevel;

/**
 * Evidence-free whole-chain demand bound to the current
 * publication-ready city gateway census.  Every obligation remains
 * unresolved.
 */
public final class PreparedCurrentReadyOceanRelayChainDemand {
  /**
   * Hashed first after the domain tag in rootSha256, so changing it changes every prepared root.
   */
  public static final int FORMAT_VERSION = 1;

  private final ServerLevel level;
  private final CurrentCityGatewaySet source;
  private final GatewayPublicationRuntimeReady.Capability ready;
  private final GatewayPublicationIndexV1 index;
  private final long worldSeed;
  private final String dimension;
  private final int minimumY;
  private final int maximumYExclusive;
  private final String worldIdentityRootSha256;
  private final String readyIndexRootSha256;
  private final CurrentReadyOceanRelayChainDemandLimits limits;
  private final List<String> plannedCityIds;
  private final List<CityRosterEntry> cities;
  private final List<GatewayRosterEntry> gateways;
  private final List<GatewayAttachmentObligation> gatewayAttachments;
  private final WholeChainObligation wholeChain;
  private final List<CandidateSpanProbeDemand> spanProbeDemands;
  private final CurrentReadyOceanRelayChainDemandReceipt receipt;
  private final String cityRosterRootSha256;
  private final String gatewayRosterRootSha256;
  private final String rootSha256;

  /**
   * Sealed to the compiler's CompilerIssue, so only that type can supply the proof the constructor
   * demands; a null proof is rejected before any field is set.
   */
  sealed interface IssueProof
      permits CurrentReadyOceanRelayChainDemandCompiler.CompilerIssue {}

  private PreparedCurrentReadyOceanRelayChainDemand(
      IssueProof issueProof,
      ServerLevel level,
      CurrentCityGatewaySet source,
      GatewayPublicationRuntimeReady.Capability ready,
      GatewayPublicationIndexV1 index,
      long worldSeed,
      String dimension,
      int minimumY,
      int maximumYExclusive,
      String worldIdentityRootSha256,
      String readyIndexRootSha256,
      CurrentReadyOceanRelayChainDemandLimits limits,
      List<String> plannedCityIds,
      List<CityRosterEntry> cities,
      List<GatewayAttachmentObligation> gatewayAttachments,
      WholeChainObligation wholeChain,
      List<CandidateSpanProbeDemand> spanProbeDemands,
      CurrentReadyOceanRelayChainDemandReceipt receipt) {
    Objects.requireNonNull(issueProof, "issueProof");
    this.level = Objects.requireNonNull(level, "level");
    this.source = Objects.requireNonNull(source, "source");
    this.ready = Objects.requireNonNull(ready, "ready");
    this.index = Objects.requireNonNull(index, "index");
    this.worldSeed = worldSeed;
    this.dimension = requireText(dimension, "dimension");
    this.minimumY = minimumY;
    this.maximumYExclusive = maximumYExclusive;
    this.worldIdentityRootSha256 = requireRoot(worldIdentityRootSha256);
    this.readyIndexRootSha256 = requireRoot(readyIndexRootSha256);
    this.limits = Objects.requireNonNull(limits, "limits");
    // List.copyOf throws NullPointerException for a null list or a null element and yields
    // unmodifiable lists, which lets the getters return these fields directly.
    this.plannedCityIds = List.copyOf(plannedCityIds);
    this.cities = List.copyOf(cities);
    this.gatewayAttachments = List.copyOf(gatewayAttachments);
    this.wholeChain = Objects.requireNonNull(wholeChain, "wholeChain");
    this.spanProbeDemands = List.copyOf(spanProbeDemands);
    this.receipt = Objects.requireNonNull(receipt, "receipt");

    // The source, capability and index are compared by identity, not equals, so an equal but
    // distinct capability or index fails. City ids must match plannedCityIds in the same order:
    // planned [a, b] against cities [b, a] is rejected. The Y range must be non-empty, so minimumY
    // 64 with maximumYExclusive 64 fails.
    if (source.ready() != ready
        || source.index() != index
        || !index
            .canonicalRootSha256()
            .equals(readyIndexRootSha256)
        || minimumY >= maximumYExclusive
        || cities.isEmpty()
        || !plannedCityIds.equals(
            cities.stream().map(CityRosterEntry::cityId).toList())) {
      throw new IllegalArgumentException(
          "INCOMPLETE_CURRENT_READY_OCEAN_RELAY_CHAIN_DEMAND");
    }

    // Gateways are flattened in city order, and each city's gateways are already in ascending root
    // order, so gateway position i is fixed by both orderings.
    var flattened = new ArrayList<GatewayRosterEntry>();
    // The count is hashed before the entry roots, so a roster and a longer roster sharing its
    // prefix never produce the same input.
    var cityRoster = new CanonicalSha256(
        "dtc-road-network:current-ready-ocean-city-roster:v1")
        .put(cities.size());
    // Requires strictly ascending city ids; compareTo of zero also fails, so a duplicate such as
    // "a", "a" is rejected, not just a descending pair.
    for (int i = 0; i < cities.size(); i++) {
      var city = cities.get(i);
      if (i > 0
          && cities.get(i - 1).cityId().compareTo(city.cityId()) >= 0) {
        throw new IllegalArgumentException(
            "NONCANONICAL_CURRENT_READY_CITY_ROSTER");
      }
      cityRoster.put(city.rootSha256());
      flattened.addAll(city.gateways());
    }
    gateways = List.copyOf(flattened);
    this.cityRosterRootSha256 = cityRoster.finish();
    // Uses the same count-then-roots layout as the city roster, over the flattened list, so both
    // roster roots are recomputed here rather than taken from the caller.
    var gatewayRoster = new CanonicalSha256(
        "dtc-road-network:current-ready-ocean-gateway-roster:v1")
        .put(gateways.size());
    for (var gateway : gateways) gatewayRoster.put(gateway.rootSha256());
    this.gatewayRosterRootSha256 = gatewayRoster.finish();

    // The whole-chain obligation must have been built for exactly these freshly computed roster
    // roots and counts, and there must be one attachment and one span demand per flattened
    // gateway.
    if (gatewayAttachments.size() != gateways.size()
        || spanProbeDemands.size() != gateways.size()
        || !wholeChain.cityRosterRootSha256().equals(
            cityRosterRootSha256)
        || !wholeChain.gatewayRosterRootSha256().equals(
            gatewayRosterRootSha256)
        || wholeChain.cityCount() != cities.size()
        || wholeChain.gatewayCount() != gateways.size()) {
      throw new IllegalArgumentException(
          "INCOMPLETE_CURRENT_READY_CONNECTION_OBLIGATIONS");
    }
    // Pairs attachment i, span demand i and gateway i by position. The ordinal must equal i, the
    // gateway must be the same object as the flattened entry, and the span must have been
    // constructed from this very obligation instance.
    for (int i = 0; i < gateways.size(); i++) {
      var obligation = gatewayAttachments.get(i);
      var span = spanProbeDemands.get(i);
      if (obligation.ordinal() != i
          || obligation.gateway() != gateways.get(i)
          || !span.issuedFor(obligation)) {
        throw new IllegalArgumentException(
            "NONCANONICAL_CURRENT_READY_CONNECTION_OBLIGATIONS");
      }
    }
    // The receipt has to report exactly the counts held here, with exactly one whole-chain
    // obligation; any other figure fails construction.
    if (receipt.citiesPublished() != cities.size()
        || receipt.gatewaysPublished() != gateways.size()
        || (receipt.gatewayAttachmentObligationsPublished()
            != gatewayAttachments.size())
        || receipt.wholeChainObligationsPublished() != 1
        || (receipt.unresolvedSpanProbeDemandsPublished()
            != spanProbeDemands.size())) {
      throw new IllegalArgumentException(
          "CURRENT_READY_OCEAN_RELAY_CHAIN_RECEIPT_MISMATCH");
    }

    // The field order is fixed and each list is preceded by its size, so reordering these puts, or
    // moving one item between lists, yields a different root.
    var digest = new CanonicalSha256(
        "dtc-road-network:prepared-current-ready-ocean-relay-chain-demand:v1")
        .put((long) FORMAT_VERSION)
        .put(worldSeed)
        .put(dimension)
        .put(minimumY)
        .put(maximumYExclusive)
        .put(worldIdentityRootSha256)
        .put(readyIndexRootSha256)
        .put(limits.rootSha256())
        .put(cityRosterRootSha256)
        .put(gatewayRosterRootSha256)
        .put(gatewayAttachments.size());
    for (var obligation : gatewayAttachments) {
      digest.put(obligation.rootSha256());
    }
    digest.put(wholeChain.rootSha256())
        .put(spanProbeDemands.size());
    for (var span : spanProbeDemands) digest.put(span.rootSha256());
    // The receipt root goes in last, so a different receipt with the same counts still changes
    // rootSha256.
    this.rootSha256 = digest.put(receipt.rootSha256()).finish();
  }

  /**
   * Unpacks the compiler's snapshot and draft into the constructor's arguments; it is
   * package-private and still needs the proof, so construction stays with the compiler.
   */
  static PreparedCurrentReadyOceanRelayChainDemand issue(
      IssueProof proof,
      ServerLevel level,
      CurrentCityGatewaySet source,
      GatewayPublicationRuntimeReady.Capability ready,
      GatewayPublicationIndexV1 index,
      CurrentReadyOceanRelayChainDemandCompiler.Snapshot snapshot,
      CurrentReadyOceanRelayChainDemandCompiler.Draft draft,
      CurrentReadyOceanRelayChainDemandLimits limits,
      CurrentReadyOceanRelayChainDemandReceipt receipt) {
    return new PreparedCurrentReadyOceanRelayChainDemand(
        proof,
        level,
        source,
        ready,
        index,
        snapshot.worldSeed(),
        snapshot.dimension(),
        snapshot.minimumY(),
        snapshot.maximumYExclusive(),
        snapshot.worldIdentityRootSha256(),
        snapshot.readyIndexRootSha256(),
        limits,
        draft.plannedCityIds(),
        draft.cities(),
        draft.gatewayAttachments(),
        draft.wholeChain(),
        draft.spanProbeDemands(),
        receipt);
  }

  /**
   * Because && short-circuits, source.requireCurrent runs only when candidate is the bound level.
   * The final step compares the stored index root with what the index reports now, not what it
   * reported at issue time.
   */
  public boolean requireCurrent(ServerLevel candidate) {
    return candidate == level
        && source.requireCurrent(candidate)
        && source.ready() == ready
        && source.index() == index
        && readyIndexRootSha256.equals(index.canonicalRootSha256());
  }

  /**
   * Identity check: an equal but distinct gateway set returns false.
   */
  public boolean issuedFor(CurrentCityGatewaySet candidate) {
    return source == candidate;
  }

  public long worldSeed() {
    return worldSeed;
  }

  public String dimension() {
    return dimension;
  }

  public int minimumY() {
    return minimumY;
  }

  public int maximumYExclusive() {
    return maximumYExclusive;
  }

  public String worldIdentityRootSha256() {
    return worldIdentityRootSha256;
  }

  public String readyIndexRootSha256() {
    return readyIndexRootSha256;
  }

  public CurrentReadyOceanRelayChainDemandLimits limits() {
    return limits;
  }

  public List<String> plannedCityIds() {
    return plannedCityIds;
  }

  public List<CityRosterEntry> cities() {
    return cities;
  }

  public List<GatewayRosterEntry> gateways() {
    return gateways;
  }

  public List<GatewayAttachmentObligation> gatewayAttachments() {
    return gatewayAttachments;
  }

  public WholeChainObligation wholeChain() {
    return wholeChain;
  }

  public List<CandidateSpanProbeDemand> spanProbeDemands() {
    return spanProbeDemands;
  }

  public CurrentReadyOceanRelayChainDemandReceipt receipt() {
    return receipt;
  }

  public String cityRosterRootSha256() {
    return cityRosterRootSha256;
  }

  public String gatewayRosterRootSha256() {
    return gatewayRosterRootSha256;
  }

  public String rootSha256() {
    return rootSha256;
  }

  /**
   * Fixed answers that do not depend on the contents: the census binding, the every-gateway
   * requirement and the all-or-nothing requirement always report true.
   */
  public boolean currentReadyCensusBound() {
    return true;
  }

  public boolean requiresEveryPublishedGatewayAttachment() {
    return true;
  }

  public boolean atomicCompleteOrNothingRequired() {
    return true;
  }

  /**
   * These always report false, whatever the rosters or obligations hold.
   */
  public boolean allCandidateAlignmentsResolved() {
    return false;
  }

  public boolean coastlineEvidenceVerified() {
    return false;
  }

  public boolean relayFoundationEvidenceVerified() {
    return false;
  }

  public boolean engineeringAuthorized() {
    return false;
  }

  public boolean worldAccessAuthorized() {
    return false;
  }

  public boolean chunkLoadingAuthorized() {
    return false;
  }

  public boolean persistenceAuthorized() {
    return false;
  }

  public boolean materializationAuthorized() {
    return false;
  }

  /**
   * Validation is left to CanonicalSha256.isSha256, and every field shares one error code, so the
   * message does not say which root failed.
   */
  private static String requireRoot(String root) {
    if (!CanonicalSha256.isSha256(root)) {
      throw new IllegalArgumentException(
          "INVALID_CURRENT_READY_DEMAND_ROOT");
    }
    return root;
  }

  /**
   * Null gives NullPointerException named after the field. A blank value, more than 512
   * characters, or any ISO control code point gives IllegalArgumentException with the field
   * appended, e.g. INVALID_CURRENT_READY_DEMAND_nodeId.
   */
  private static String requireText(
      String value,
      String field) {
    Objects.requireNonNull(value, field);
    if (value.isBlank()
        || value.length() > 512
        || value.codePoints().anyMatch(Character::isISOControl)) {
      throw new IllegalArgumentException(
          "INVALID_CURRENT_READY_DEMAND_" + field);
    }
    return value;
  }

  /**
   * One city with a non-empty gateway list, where every gateway carries this city's id and
   * contract root and gateways are in strictly ascending root order.
   */
  public static final class CityRosterEntry {
    private final String cityId;
    private final String contractRootSha256;
    private final List<GatewayRosterEntry> gateways;
    private final String gatewayRosterRootSha256;
    private final String rootSha256;

    CityRosterEntry(
        String cityId,
        String contractRootSha256,
        List<GatewayRosterEntry> gateways) {
      this.cityId = requireText(cityId, "cityId");
      this.contractRootSha256 = requireRoot(contractRootSha256);
      this.gateways = List.copyOf(Objects.requireNonNull(
          gateways, "gateways"));
      if (this.gateways.isEmpty()) {
        throw new IllegalArgumentException(
            "EMPTY_CURRENT_READY_CITY_GATEWAY_ROSTER");
      }
      // A null previous skips the order check for the first gateway; after that, compareTo of zero
      // or more rejects both duplicate and descending roots.
      String previous = null;
      var roster = new CanonicalSha256(
          "dtc-road-network:current-ready-ocean-city-gateway-roster:v1")
          .put(this.gateways.size());
      for (var gateway : this.gateways) {
        String root = gateway.rootSha256();
        if (!cityId.equals(gateway.cityId())
            || !contractRootSha256.equals(gateway.contractRootSha256())
            || previous != null && previous.compareTo(root) >= 0) {
          throw new IllegalArgumentException(
              "NONCANONICAL_CURRENT_READY_CITY_GATEWAY_ROSTER");
        }
        previous = root;
        roster.put(root);
      }
      this.gatewayRosterRootSha256 = roster.finish();
      // The entry root folds in the gateway roster root, so changing any gateway changes this root
      // and, through it, the outer city roster root.
      this.rootSha256 = new CanonicalSha256(
          "dtc-road-network:current-ready-ocean-city-roster-entry:v1")
          .put(cityId)
          .put(contractRootSha256)
          .put(gatewayRosterRootSha256)
          .finish();
    }

    public String cityId() { return cityId; }
    public String contractRootSha256() { return contractRootSha256; }
    public List<GatewayRosterEntry> gateways() { return gateways; }
    public String gatewayRosterRootSha256() {
      return gatewayRosterRootSha256;
    }
    public String rootSha256() { return rootSha256; }
  }

  /**
   * One published gateway; every text field is bounded and control-free and every root must be a
   * SHA-256 string.
   */
  public static final class GatewayRosterEntry {
    private final String cityId;
    private final String contractRootSha256;
    private final String gatewayId;
    private final String gatewayRootSha256;
    private final String profileRootSha256;
    private final String nodeId;
    private final RoadPosition publishedPosition;
    private final GatewayDirection outwardDirection;
    private final String rootSha256;

    GatewayRosterEntry(
        String cityId,
        String contractRootSha256,
        String gatewayId,
        String gatewayRootSha256,
        String profileRootSha256,
        String nodeId,
        RoadPosition publishedPosition,
        GatewayDirection outwardDirection) {
      this.cityId = requireText(cityId, "cityId");
      this.contractRootSha256 = requireRoot(contractRootSha256);
      this.gatewayId = requireText(gatewayId, "gatewayId");
      this.gatewayRootSha256 = requireRoot(gatewayRootSha256);
      this.profileRootSha256 = requireRoot(profileRootSha256);
      this.nodeId = requireText(nodeId, "nodeId");
      this.publishedPosition = Objects.requireNonNull(
          publishedPosition, "publishedPosition");
      this.outwardDirection = Objects.requireNonNull(
          outwardDirection, "outwardDirection");
      // The position is hashed through canonicalToken and the direction through its enum constant
      // name, so renaming a GatewayDirection constant changes this root.
      this.rootSha256 = new CanonicalSha256(
          "dtc-road-network:current-ready-ocean-gateway-roster-entry:v1")
          .put(cityId)
          .put(contractRootSha256)
          .put(gatewayId)
          .put(gatewayRootSha256)
          .put(profileRootSha256)
          .put(nodeId)
          .put(publishedPosition.canonicalToken())
          .put(outwardDirection.name())
          .finish();
    }

    public String cityId() { return cityId; }
    public String contractRootSha256() { return contractRootSha256; }
    public String gatewayId() { return gatewayId; }
    public String gatewayRootSha256() { return gatewayRootSha256; }
    public String profileRootSha256() { return profileRootSha256; }
    public String nodeId() { return nodeId; }
    public RoadPosition publishedPosition() { return publishedPosition; }
    public GatewayDirection outwardDirection() { return outwardDirection; }
    public String rootSha256() { return rootSha256; }
    /**
     * Fixed false flags, the same for every entry.
     */
    public boolean physicalCellsObserved() { return false; }
    public boolean coastlineVerified() { return false; }
    public boolean worldAccessAuthorized() { return false; }
  }

  /**
   * One obligation per gateway. The ordinal must not be negative here, and the outer constructor
   * also requires it to equal the gateway's position in the flattened roster.
   */
  public static final class GatewayAttachmentObligation {
    private final int ordinal;
    private final GatewayRosterEntry gateway;
    private final String rootSha256;

    GatewayAttachmentObligation(
        int ordinal,
        GatewayRosterEntry gateway) {
      if (ordinal < 0) {
        throw new IllegalArgumentException(
            "INVALID_ATTACHMENT_ORDINAL");
      }
      this.ordinal = ordinal;
      this.gateway = Objects.requireNonNull(gateway, "gateway");
      // The ordinal is hashed along with the gateway root, so the same gateway at a different
      // position gives a different obligation root.
      this.rootSha256 = new CanonicalSha256(
          "dtc-road-network:current-ready-gateway-attachment-obligation:v1")
          .put(ordinal)
          .put(gateway.rootSha256())
          .finish();
    }

    public int ordinal() { return ordinal; }
    public GatewayRosterEntry gateway() { return gateway; }
    public String rootSha256() { return rootSha256; }
    public boolean attachmentResolved() { return false; }
    public boolean engineeringAuthorized() { return false; }
  }

  /**
   * A single summary obligation over both rosters, binding them through their roots and counts.
   */
  public static final class WholeChainObligation {
    private final String cityRosterRootSha256;
    private final String gatewayRosterRootSha256;
    private final int cityCount;
    private final int gatewayCount;
    private final String rootSha256;

    WholeChainObligation(
        String cityRosterRootSha256,
        String gatewayRosterRootSha256,
        int cityCount,
        int gatewayCount) {
      this.cityRosterRootSha256 =
          requireRoot(cityRosterRootSha256);
      this.gatewayRosterRootSha256 =
          requireRoot(gatewayRosterRootSha256);
      this.cityCount = cityCount;
      this.gatewayCount = gatewayCount;
      // At least one city is required, with no fewer gateways than cities, matching the rule that
      // each city has at least one gateway: cityCount 2 with gatewayCount 1 fails. The fields are
      // assigned before the check, but the throw discards the object.
      if (cityCount < 1 || gatewayCount < cityCount) {
        throw new IllegalArgumentException(
            "INVALID_WHOLE_CHAIN_OBLIGATION");
      }
      this.rootSha256 = new CanonicalSha256(
          "dtc-road-network:current-ready-whole-chain-obligation:v1")
          .put(cityRosterRootSha256)
          .put(gatewayRosterRootSha256)
          .put(cityCount)
          .put(gatewayCount)
          .finish();
    }

    public String cityRosterRootSha256() {
      return cityRosterRootSha256;
    }

    public String gatewayRosterRootSha256() {
      return gatewayRosterRootSha256;
    }

    public int cityCount() { return cityCount; }
    public int gatewayCount() { return gatewayCount; }
    public String rootSha256() { return rootSha256; }
    /**
     * Fixed answers: the three requirement flags are always true, and the verification and
     * authorization flags below are always false.
     */
    public boolean atomicCompleteOrNothingRequired() {
      return true;
    }
    public boolean requiresAtomicWholeSetPublication() {
      return true;
    }
    public boolean requiresEveryPublishedGateway() {
      return true;
    }
    public boolean oneConnectedComponentVerified() {
      return false;
    }
    public boolean engineeringAuthorized() {
      return false;
    }
  }

  /**
   * Wraps one attachment obligation with the limits root. Its disposition and counts are fixed, so
   * it records only that a probe is owed for that gateway.
   */
  public static final class CandidateSpanProbeDemand {
    public enum Disposition {
      ALIGNMENT_UNRESOLVED
    }

    private final GatewayAttachmentObligation attachment;
    private final String limitsRootSha256;
    private final String rootSha256;

    CandidateSpanProbeDemand(
        GatewayAttachmentObligation attachment,
        String limitsRootSha256) {
      this.attachment = Objects.requireNonNull(
          attachment, "attachment");
      this.limitsRootSha256 = requireRoot(limitsRootSha256);
      // The disposition name is part of the hash, so renaming the enum constant changes every
      // span-demand root.
      this.rootSha256 = new CanonicalSha256(
          "dtc-road-network:current-ready-unresolved-span-probe-demand:v1")
          .put(attachment.rootSha256())
          .put(limitsRootSha256)
          .put(Disposition.ALIGNMENT_UNRESOLVED.name())
          .finish();
    }

    /**
     * Delegates to the wrapped attachment, so the ordinal always matches the obligation the demand
     * was built from.
     */
    public int ordinal() { return attachment.ordinal(); }

    /**
     * Identity comparison; the outer constructor uses it to require that span i was built from
     * attachment i itself.
     */
    public boolean issuedFor(
        GatewayAttachmentObligation candidate) {
      return attachment == candidate;
    }

    public String gatewayRosterEntryRootSha256() {
      return attachment.gateway().rootSha256();
    }

    public String limitsRootSha256() { return limitsRootSha256; }
    public Disposition disposition() {
      return Disposition.ALIGNMENT_UNRESOLVED;
    }
    /**
     * Both counts are always zero, whatever the attachment or limits.
     */
    public int candidateSpanCount() { return 0; }
    public int candidateRelayJointCount() { return 0; }
    public String rootSha256() { return rootSha256; }
    public boolean terrainObserved() { return false; }
    public boolean coastlineVerified() { return false; }
    public boolean relayFoundationVerified() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }
    public boolean worldAccessAuthorized() { return false; }
  }
}
