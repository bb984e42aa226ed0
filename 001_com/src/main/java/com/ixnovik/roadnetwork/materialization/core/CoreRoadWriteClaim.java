/*
 * Represents one block write in the core road layer together with the provenance roots behind it,
 * and fixes a SHA-256 root for that write. Five package-private factories, one per
 * CoreRoadWriteSource, lead into a single private validating constructor. That constructor
 * normalizes routes and roots and checks that the source carries exactly the root combination it
 * admits. It then hashes coordinates, phase, material, source, sorted routes and the source's
 * roots under a domain string chosen by source. Instances are immutable: absent roots are held as
 * empty strings and exposed as empty Optionals. CANONICAL_ORDER and compareTo give a deterministic
 * order for sorting claims.
 */
package com.ixnovik.roadnetwork.materialization.core;

import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.signage.placement.PhysicalSignCellPlacement;
import com.ixnovik.roadnetwork.signage.placement.PhysicalSignPurpose;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class CoreRoadWriteClaim implements Comparable<CoreRoadWriteClaim> {
    /**
     * Sorts by block write first, then by every provenance value. Absent roots read as "", so a
     * claim without a root sorts before one with it. Route IDs are not compared.
     */
    public static final Comparator<CoreRoadWriteClaim> CANONICAL_ORDER =
            Comparator.comparing(CoreRoadWriteClaim::write)
                    .thenComparing(CoreRoadWriteClaim::vehicleCapable)
                    .thenComparing(CoreRoadWriteClaim::source)
                    .thenComparing(CoreRoadWriteClaim::sourceClaimRootSha256)
                    .thenComparing(CoreRoadWriteClaim::gatewayMutationRootValue)
                    .thenComparing(CoreRoadWriteClaim::surfaceClaimRootValue)
                    .thenComparing(CoreRoadWriteClaim::manifestRootValue)
                    .thenComparing(CoreRoadWriteClaim::bridgeSupportPlanRootValue)
                    .thenComparing(CoreRoadWriteClaim::bridgeSupportProfileRootValue)
                    .thenComparing(CoreRoadWriteClaim::bridgeSupportObservationRootValue)
                    .thenComparing(CoreRoadWriteClaim::bridgeSupportFoundationRootValue)
                    .thenComparing(CoreRoadWriteClaim::signIdValue)
                    .thenComparing(CoreRoadWriteClaim::signPurposeValue)
                    .thenComparing(CoreRoadWriteClaim::signAuthorizationRootValue)
                    .thenComparing(CoreRoadWriteClaim::signPlanRootValue);

    /**
     * The block position, phase and material this claim writes. It is the first key of
     * CANONICAL_ORDER and the first set of values hashed.
     */
    private final PreparedBlockWrite write;
    private final boolean vehicleCapable;
    private final CoreRoadWriteSource source;
    /**
     * Distinct, sorted, non-empty route IDs built by canonicalRoutes. Stream.toList returns an
     * unmodifiable list, so routeIds() hands it out directly.
     */
    private final List<String> routeIds;
    /**
     * Each root field below holds either an empty string, meaning absent, or a value accepted by
     * CanonicalSha256.isSha256; optionalRoot turns null inputs into empty strings.
     */
    private final String surfaceClaimRootSha256;
    private final String gatewayMutationRootSha256;
    /**
     * Shared by PHYSICAL_STRUCTURE and BRIDGE_SUPPORT_EXTENSION claims. The accessors
     * physicalClaimRootSha256 and bridgeSupportExtensionClaimRootSha256 expose it only for their
     * own source.
     */
    private final String physicalClaimRootSha256;
    private final String manifestRootSha256;
    private final String bridgeSupportExtensionPlanRootSha256;
    private final String bridgeSupportProfileRootSha256;
    private final String bridgeSupportObservationSetRootSha256;
    private final String bridgeSupportFoundationCoreClaimRootSha256;
    private final String physicalSignId;
    /**
     * Null when the claim has no sign. It is the only provenance field that uses null rather than
     * an empty string for absent.
     */
    private final PhysicalSignPurpose physicalSignPurpose;
    private final String physicalSignCellRootSha256;
    private final String physicalSignAuthorizationRootSha256;
    private final String physicalSignPlanRootSha256;
    /**
     * Computed once in the constructor. It covers route IDs, which CANONICAL_ORDER ignores, so two
     * claims that compare as 0 can still have different roots.
     */
    private final String rootSha256;

    /**
     * Builds route-surface, gateway and physical-structure claims, which carry no bridge-support
     * or sign provenance. Every bridge and sign slot gets an empty string, and the purpose gets
     * null.
     */
    CoreRoadWriteClaim(
            final PreparedBlockWrite write, final boolean vehicleCapable,
            final CoreRoadWriteSource source, final Collection<String> routes,
            final String surfaceClaimRoot, final String gatewayMutationRoot,
            final String physicalClaimRoot, final String manifestRoot) {
        this(
                write,
                vehicleCapable,
                source,
                routes,
                surfaceClaimRoot,
                gatewayMutationRoot,
                physicalClaimRoot,
                manifestRoot,
                "",
                "",
                "",
                "",
                "",
                null,
                "",
                "",
                "");
    }

    /**
     * Stores every field, checks the provenance combination, then derives rootSha256. All fields
     * are assigned before the check because the check and its helpers read the normalized fields,
     * not the raw arguments. A null write or source throws NullPointerException. Bad routes,
     * malformed roots or identifiers, or a disallowed combination throw IllegalArgumentException.
     */
    private CoreRoadWriteClaim(
            final PreparedBlockWrite write, final boolean vehicleCapable,
            final CoreRoadWriteSource source, final Collection<String> routes,
            final String surfaceClaimRoot, final String gatewayMutationRoot,
            final String physicalClaimRoot, final String manifestRoot,
            final String bridgeSupportExtensionPlanRoot,
            final String bridgeSupportProfileRoot,
            final String bridgeSupportObservationSetRoot,
            final String bridgeSupportFoundationCoreClaimRoot,
            final String physicalSignId,
            final PhysicalSignPurpose physicalSignPurpose,
            final String physicalSignCellRoot,
            final String physicalSignAuthorizationRoot,
            final String physicalSignPlanRoot) {
        this.write = Objects.requireNonNull(write, "write");
        this.vehicleCapable = vehicleCapable;
        this.source = Objects.requireNonNull(source, "source");
        routeIds = canonicalRoutes(routes);
        this.surfaceClaimRootSha256 =
                optionalRoot(surfaceClaimRoot, "surfaceClaimRootSha256");
        this.gatewayMutationRootSha256 =
                optionalRoot(gatewayMutationRoot, "gatewayMutationRootSha256");
        this.physicalClaimRootSha256 =
                optionalRoot(physicalClaimRoot, "physicalClaimRootSha256");
        this.manifestRootSha256 =
                optionalRoot(manifestRoot, "manifestRootSha256");
        this.bridgeSupportExtensionPlanRootSha256 = optionalRoot(
                bridgeSupportExtensionPlanRoot,
                "bridgeSupportExtensionPlanRootSha256");
        this.bridgeSupportProfileRootSha256 = optionalRoot(
                bridgeSupportProfileRoot,
                "bridgeSupportProfileRootSha256");
        this.bridgeSupportObservationSetRootSha256 = optionalRoot(
                bridgeSupportObservationSetRoot,
                "bridgeSupportObservationSetRootSha256");
        this.bridgeSupportFoundationCoreClaimRootSha256 = optionalRoot(
                bridgeSupportFoundationCoreClaimRoot,
                "bridgeSupportFoundationCoreClaimRootSha256");
        // The parameter of the same name shadows this field, so the check below reads
        // this.physicalSignId to get the normalized value instead of a possibly null argument.
        this.physicalSignId =
                optionalIdentifier(physicalSignId, "physicalSignId");
        // Stored as given; only PHYSICAL_SIGN requires it to be non-null, and every other source
        // requires it to be null.
        this.physicalSignPurpose = physicalSignPurpose;
        this.physicalSignCellRootSha256 = optionalRoot(
                physicalSignCellRoot, "physicalSignCellRootSha256");
        this.physicalSignAuthorizationRootSha256 = optionalRoot(
                physicalSignAuthorizationRoot,
                "physicalSignAuthorizationRootSha256");
        this.physicalSignPlanRootSha256 =
                optionalRoot(physicalSignPlanRoot, "physicalSignPlanRootSha256");
        // Each source admits exactly its own provenance roots and no others.
        final boolean valid = switch (source) {
            case ROUTE_SURFACE -> !surfaceClaimRootSha256.isEmpty()
                    && gatewayMutationRootSha256.isEmpty()
                    && physicalClaimRootSha256.isEmpty()
                    && manifestRootSha256.isEmpty()
                    && noBridgeSupportProvenance()
                    && noSignProvenance();
            // This case does not check the surface root, so a gateway claim may carry one. For
            // example, gateway(write, routes, true, surfaceRoot, gatewayRoot) passes with both
            // roots set.
            case GATEWAY_TRANSITION -> !gatewayMutationRootSha256.isEmpty()
                    && physicalClaimRootSha256.isEmpty()
                    && manifestRootSha256.isEmpty()
                    && noBridgeSupportProvenance()
                    && noSignProvenance();
            // Physical, bridge and sign claims name exactly one route. Their factories wrap
            // routeId in List.of, so this size check only fails through the package-private
            // constructor.
            case PHYSICAL_STRUCTURE -> surfaceClaimRootSha256.isEmpty()
                    && gatewayMutationRootSha256.isEmpty()
                    && !physicalClaimRootSha256.isEmpty()
                    && !manifestRootSha256.isEmpty()
                    && routeIds.size() == 1
                    && noBridgeSupportProvenance()
                    && noSignProvenance();
            // Requires the shared physical and manifest roots plus all four bridge-support roots,
            // and forbids surface, gateway and sign provenance.
            case BRIDGE_SUPPORT_EXTENSION -> surfaceClaimRootSha256.isEmpty()
                    && gatewayMutationRootSha256.isEmpty()
                    && !physicalClaimRootSha256.isEmpty()
                    && !manifestRootSha256.isEmpty()
                    && !bridgeSupportExtensionPlanRootSha256.isEmpty()
                    && !bridgeSupportProfileRootSha256.isEmpty()
                    && !bridgeSupportObservationSetRootSha256.isEmpty()
                    && !bridgeSupportFoundationCoreClaimRootSha256.isEmpty()
                    && routeIds.size() == 1
                    && noSignProvenance();
            // Sign claims must also be non-vehicle-capable: with vehicleCapable true this case
            // fails even when every sign root is present.
            case PHYSICAL_SIGN -> surfaceClaimRootSha256.isEmpty()
                    && gatewayMutationRootSha256.isEmpty()
                    && physicalClaimRootSha256.isEmpty()
                    && manifestRootSha256.isEmpty()
                    && noBridgeSupportProvenance()
                    && !this.physicalSignId.isEmpty()
                    && this.physicalSignPurpose != null
                    && !physicalSignCellRootSha256.isEmpty()
                    && !physicalSignAuthorizationRootSha256.isEmpty()
                    && !physicalSignPlanRootSha256.isEmpty()
                    && routeIds.size() == 1
                    && !vehicleCapable;
        };
        if (!valid) {
            throw new IllegalArgumentException(
                    "invalid core-road claim provenance");
        }
        // The three layouts use different domain strings, so sign, bridge-support and general
        // claims never share a hashing prefix. The order of puts inside each layout is part of the
        // root, so reordering them changes every root.
        if (source == CoreRoadWriteSource.PHYSICAL_SIGN) {
            // vehicleCapable is written as the constant false in this layout, which matches the
            // value the check above forces for sign claims.
            final var sha = new CanonicalSha256(
                            "dtc-road-network:core-road-write-claim:v2-physical-sign")
                    .put(write.x())
                    .put(write.y())
                    .put(write.z())
                    .put(write.phase().name())
                    .put(write.materialRole().name())
                    .put(write.materialVariant().name())
                    .put(false)
                    .put(source.name())
                    .put(routeIds.size());
            routeIds.forEach(sha::put);
            rootSha256 = sha.put(this.physicalSignId)
                    .put(this.physicalSignPurpose.name())
                    .put(physicalSignCellRootSha256)
                    .put(physicalSignAuthorizationRootSha256)
                    .put(physicalSignPlanRootSha256)
                    .finish();
        } else if (source
                == CoreRoadWriteSource.BRIDGE_SUPPORT_EXTENSION) {
            // Bridge-support claims hash their own vehicleCapable flag, then the physical and
            // manifest roots, then the four bridge-support roots. Surface and gateway roots are
            // left out because validation forces them empty.
            final var sha = new CanonicalSha256(
                            "dtc-road-network:core-road-write-claim:v3-bridge-support-extension")
                    .put(write.x())
                    .put(write.y())
                    .put(write.z())
                    .put(write.phase().name())
                    .put(write.materialRole().name())
                    .put(write.materialVariant().name())
                    .put(vehicleCapable)
                    .put(source.name())
                    .put(routeIds.size());
            routeIds.forEach(sha::put);
            rootSha256 = sha.put(physicalClaimRootSha256)
                    .put(manifestRootSha256)
                    .put(bridgeSupportExtensionPlanRootSha256)
                    .put(bridgeSupportProfileRootSha256)
                    .put(bridgeSupportObservationSetRootSha256)
                    .put(bridgeSupportFoundationCoreClaimRootSha256)
                    .finish();
        } else {
            // Covers ROUTE_SURFACE, GATEWAY_TRANSITION and PHYSICAL_STRUCTURE. All four general
            // roots are hashed, empty ones included, so an absent root still takes its position.
            final var sha = new CanonicalSha256(
                            "dtc-road-network:core-road-write-claim:v1")
                    .put(write.x())
                    .put(write.y())
                    .put(write.z())
                    .put(write.phase().name())
                    .put(write.materialRole().name())
                    .put(write.materialVariant().name())
                    .put(vehicleCapable)
                    .put(source.name())
                    .put(routeIds.size());
            // The count goes in before the sorted IDs, so input order does not matter. Routes
            // given as [b, a] or [a, b] both hash 2, then a, then b.
            routeIds.forEach(sha::put);
            rootSha256 = sha.put(surfaceClaimRootSha256)
                    .put(gatewayMutationRootSha256)
                    .put(physicalClaimRootSha256)
                    .put(manifestRootSha256)
                    .finish();
        }
    }

    /**
     * A null or empty surfaceClaimRoot normalizes to an empty string and fails validation, because
     * ROUTE_SURFACE requires that root.
     */
    static CoreRoadWriteClaim surface(
            final PreparedBlockWrite write,
            final Collection<String> routes,
            final boolean vehicleCapable,
            final String surfaceClaimRoot) {
        return new CoreRoadWriteClaim(
                write, vehicleCapable, CoreRoadWriteSource.ROUTE_SURFACE,
                routes, surfaceClaimRoot, "", "", "");
    }

    /**
     * The surface root may be empty here, while the gateway root is required.
     */
    static CoreRoadWriteClaim gateway(
            final PreparedBlockWrite write,
            final Collection<String> routes,
            final boolean vehicleCapable,
            final String surfaceClaimRoot,
            final String gatewayMutationRoot) {
        return new CoreRoadWriteClaim(
                write, vehicleCapable, CoreRoadWriteSource.GATEWAY_TRANSITION,
                routes, surfaceClaimRoot, gatewayMutationRoot, "", "");
    }

    /**
     * List.of rejects a null routeId with NullPointerException before the constructor runs.
     */
    static CoreRoadWriteClaim physical(
            final PreparedBlockWrite write,
            final String routeId,
            final boolean vehicleCapable,
            final String physicalClaimRoot,
            final String manifestRoot) {
        return new CoreRoadWriteClaim(
                write, vehicleCapable,
                CoreRoadWriteSource.PHYSICAL_STRUCTURE, List.of(routeId),
                "", "", physicalClaimRoot, manifestRoot);
    }

    /**
     * Stores the structure claim root in the shared physical-claim slot. It is read back through
     * bridgeSupportExtensionClaimRootSha256, not physicalClaimRootSha256.
     */
    static CoreRoadWriteClaim bridgeSupportExtension(
            final PreparedBlockWrite write,
            final String routeId,
            final boolean vehicleCapable,
            final String physicalClaimRoot,
            final String manifestRoot,
            final String planRoot,
            final String profileRoot,
            final String observationSetRoot,
            final String foundationCoreClaimRoot) {
        return new CoreRoadWriteClaim(
                write, vehicleCapable,
                CoreRoadWriteSource.BRIDGE_SUPPORT_EXTENSION,
                List.of(routeId), "", "", physicalClaimRoot,
                manifestRoot, planRoot, profileRoot, observationSetRoot,
                foundationCoreClaimRoot, "", null, "", "", "");
    }

    /**
     * vehicleCapable is fixed to false. Sign ID, purpose and cell root come from the placement,
     * and its null check runs first so a missing placement is reported by name.
     */
    static CoreRoadWriteClaim physicalSign(
            final PreparedBlockWrite write, final String routeId,
            final PhysicalSignCellPlacement placement,
            final String authorizationRoot, final String planRoot) {
        Objects.requireNonNull(placement, "placement");
        return new CoreRoadWriteClaim(
                write,
                false,
                CoreRoadWriteSource.PHYSICAL_SIGN,
                List.of(routeId),
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                placement.signId(),
                placement.purpose(),
                placement.rootSha256(),
                authorizationRoot,
                planRoot);
    }

    public PreparedBlockWrite write() {
        return write;
    }

    public boolean vehicleCapable() {
        return vehicleCapable;
    }

    public CoreRoadWriteSource source() {
        return source;
    }

    public List<String> routeIds() {
        return routeIds;
    }

    /**
     * Each root accessor maps the stored empty string to Optional.empty() through optional.
     */
    public Optional<String> surfaceClaimRootSha256() {
        return optional(surfaceClaimRootSha256);
    }

    public Optional<String> gatewayMutationRootSha256() {
        return optional(gatewayMutationRootSha256);
    }

    /**
     * Returns the shared slot only for PHYSICAL_STRUCTURE, so a bridge-support claim reports empty
     * here even though the slot is set.
     */
    public Optional<String> physicalClaimRootSha256() {
        return source == CoreRoadWriteSource.PHYSICAL_STRUCTURE
                ? optional(physicalClaimRootSha256)
                : Optional.empty();
    }

    public Optional<String> bridgeSupportExtensionClaimRootSha256() {
        return source == CoreRoadWriteSource.BRIDGE_SUPPORT_EXTENSION
                ? optional(physicalClaimRootSha256)
                : Optional.empty();
    }

    public Optional<String> manifestRootSha256() {
        return optional(manifestRootSha256);
    }

    public Optional<String> bridgeSupportExtensionPlanRootSha256() {
        return optional(bridgeSupportExtensionPlanRootSha256);
    }

    public Optional<String> bridgeSupportProfileRootSha256() {
        return optional(bridgeSupportProfileRootSha256);
    }

    public Optional<String> bridgeSupportObservationSetRootSha256() {
        return optional(bridgeSupportObservationSetRootSha256);
    }

    public Optional<String> bridgeSupportFoundationCoreClaimRootSha256() {
        return optional(bridgeSupportFoundationCoreClaimRootSha256);
    }

    public Optional<String> physicalSignId() {
        return optional(physicalSignId);
    }

    public Optional<PhysicalSignPurpose> physicalSignPurpose() {
        return Optional.ofNullable(physicalSignPurpose);
    }

    public Optional<String> physicalSignCellRootSha256() {
        return optional(physicalSignCellRootSha256);
    }

    public Optional<String> physicalSignAuthorizationRootSha256() {
        return optional(physicalSignAuthorizationRootSha256);
    }

    public Optional<String> physicalSignPlanRootSha256() {
        return optional(physicalSignPlanRootSha256);
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * Picks the root each source requires and serves as the first provenance key in
     * CANONICAL_ORDER. It is the only way the physical-claim and sign-cell roots enter the
     * ordering. A new source constant needs a case here and in the constructor's check.
     */
    private String sourceClaimRootSha256() {
        return switch (source) {
            case ROUTE_SURFACE -> surfaceClaimRootSha256;
            case GATEWAY_TRANSITION -> gatewayMutationRootSha256;
            case PHYSICAL_STRUCTURE -> physicalClaimRootSha256;
            case BRIDGE_SUPPORT_EXTENSION -> physicalClaimRootSha256;
            case PHYSICAL_SIGN -> physicalSignCellRootSha256;
        };
    }

    private String gatewayMutationRootValue() {
        return gatewayMutationRootSha256;
    }

    private String surfaceClaimRootValue() {
        return surfaceClaimRootSha256;
    }

    private String manifestRootValue() {
        return manifestRootSha256;
    }

    private String bridgeSupportPlanRootValue() {
        return bridgeSupportExtensionPlanRootSha256;
    }

    private String bridgeSupportProfileRootValue() {
        return bridgeSupportProfileRootSha256;
    }

    private String bridgeSupportObservationRootValue() {
        return bridgeSupportObservationSetRootSha256;
    }

    private String bridgeSupportFoundationRootValue() {
        return bridgeSupportFoundationCoreClaimRootSha256;
    }

    private String signIdValue() {
        return physicalSignId;
    }

    /**
     * Maps a missing purpose to an empty string so the comparator never sees null; sign-less
     * claims therefore sort before sign claims on this key.
     */
    private String signPurposeValue() {
        return physicalSignPurpose == null ? "" : physicalSignPurpose.name();
    }

    private String signAuthorizationRootValue() {
        return physicalSignAuthorizationRootSha256;
    }

    private String signPlanRootValue() {
        return physicalSignPlanRootSha256;
    }

    /**
     * True when no sign field is set. It is called from the constructor after normalization, so
     * none of the strings it reads is null.
     */
    private boolean noSignProvenance() {
        return physicalSignId.isEmpty()
                && physicalSignPurpose == null
                && physicalSignCellRootSha256.isEmpty()
                && physicalSignAuthorizationRootSha256.isEmpty()
                && physicalSignPlanRootSha256.isEmpty();
    }

    /**
     * True when none of the four bridge-support roots is set; all sources except
     * BRIDGE_SUPPORT_EXTENSION require this.
     */
    private boolean noBridgeSupportProvenance() {
        return bridgeSupportExtensionPlanRootSha256.isEmpty()
                && bridgeSupportProfileRootSha256.isEmpty()
                && bridgeSupportObservationSetRootSha256.isEmpty()
                && bridgeSupportFoundationCoreClaimRootSha256.isEmpty();
    }

    /**
     * Because routes are not compared, a result of 0 does not imply equal rootSha256 values.
     */
    @Override
    public int compareTo(final CoreRoadWriteClaim claim) {
        return CANONICAL_ORDER.compare(this, claim);
    }

    /**
     * Validates each route, removes duplicates and sorts. A duplicate is rejected, not dropped:
     * [b, a, a] gives [a, b], whose size 2 differs from 3, so it throws, while [b, a] becomes [a,
     * b]. An empty collection also throws.
     */
    private static List<String> canonicalRoutes(
            final Collection<String> routes) {
        Objects.requireNonNull(routes, "routes");
        final var canonical = routes.stream()
                .map(CoreRoadWriteClaim::requireRoute)
                .distinct()
                .sorted()
                .toList();
        if (canonical.isEmpty() || canonical.size() != routes.size()) {
            throw new IllegalArgumentException(
                    "invalid core-road claim routes");
        }
        return canonical;
    }

    /**
     * A route ID must be non-null, not blank, at most 512 UTF-16 units by String.length, and free
     * of ISO control code points such as tab or newline.
     */
    private static String requireRoute(final String route) {
        if (route == null || route.isBlank() || route.length() > 512
                || route.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("invalid core-road route ID");
        }
        return route;
    }

    /**
     * Treats null and empty as absent. Any other value must pass CanonicalSha256.isSha256, and the
     * error message names the field.
     */
    private static String optionalRoot(
            final String value, final String name) {
        final var normalized = value == null ? "" : value;
        if (!normalized.isEmpty() && !CanonicalSha256.isSha256(normalized)) {
            throw new IllegalArgumentException("invalid " + name);
        }
        return normalized;
    }

    /**
     * Like optionalRoot but for free-text IDs: a non-empty value must not be blank, must be at
     * most 256 chars and must contain no control code points.
     */
    private static String optionalIdentifier(
            final String value, final String name) {
        final var normalized = value == null ? "" : value;
        if (!normalized.isEmpty() && (normalized.isBlank()
                || normalized.length() > 256
                || normalized.codePoints().anyMatch(Character::isISOControl))) {
            throw new IllegalArgumentException("invalid " + name);
        }
        return normalized;
    }

    /**
     * Depends on the empty-string convention for absent values; the normalizing helpers make sure
     * no null reaches here.
     */
    private static Optional<String> optional(final String value) {
        return value.isEmpty() ? Optional.empty() : Optional.of(value);
    }
}
