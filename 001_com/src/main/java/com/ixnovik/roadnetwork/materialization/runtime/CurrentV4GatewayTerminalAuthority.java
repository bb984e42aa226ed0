/*
 * Builds a read-only set of gateway terminals for the current city gateway set in the bound V4
 * terrain, and re-checks that set on demand. resolve cross-checks world seed, dimension and
 * SHA-256 roots across the level, the regional plan and the gateway index. It then binds one
 * Terminal per verified profile through bindTerminal, sorts the terminals and hashes them into an
 * authority root. The authorizes methods answer whether a block column lies in a terminal strip of
 * a given contract or publication. current re-runs the checks against the live plan and gateway
 * set, and every failure gives an empty result or false rather than an exception.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.DtcCities;
import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.capital.model.CapitalAnchor;
import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.cities.city.gateway.GatewayPublicationIndexV1;
import com.ixnovik.cities.city.terrain.v4.DtcV4GatewayRoadWriteCapability;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionsV4;
import com.ixnovik.roadnetwork.gateway.CityGatewayEndpoint;
import com.ixnovik.roadnetwork.gateway.VerifiedFlatGatewayProfile;
import com.ixnovik.roadnetwork.gateway.VerifiedGatewayPublication;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;

/**
 * Read-only authority over the gateway terminals of the current city gateway set inside a V4 terrain.
 *
 * <p>Each terminal covers only the final nine-block strip of a 13-wide gateway corridor and is
 * re-checked against the current regional plan, gateway set and write capability on every query.</p>
 */
final class CurrentV4GatewayTerminalAuthority {
    /**
     * Depth in blocks, along the corridor, of the terminal strip kept by terminalBounds; with
     * PROFILE_WIDTH it fixes the expected strip area at 13 * 9 = 117 columns.
     */
    private static final int TERMINAL_DEPTH = 9;
    /**
     * Required cross-corridor span of a gateway requirement; terminalBounds throws for any other
     * width.
     */
    private static final int PROFILE_WIDTH = 13;

    /**
     * level and gateways are the identities that issuedFor compares by reference, so an authority
     * answers only for the exact objects it was resolved from.
     */
    private final ServerLevel level;
    private final CurrentCityGatewaySet gateways;
    /**
     * Kept so that current() can re-read the regional plan from the terrain on each call.
     */
    private final DtcV4TerrainView terrain;
    /**
     * Plan instance seen at resolve time; current() also accepts a different instance whose
     * canonical root still matches regionalPlanRootSha256.
     */
    private final MandatoryCapitalRegionsV4 regionalPlan;
    private final String gatewayIndexRootSha256;
    private final String gatewayGenerationRootSha256;
    private final String regionalPlanRootSha256;
    /**
     * Sorted by city ID, direction name and gateway ID, and immutable after construction.
     */
    private final List<Terminal> terminals;
    /**
     * Digest from authorityRoot over the roots and every terminal, in sorted order.
     */
    private final String rootSha256;

    private CurrentV4GatewayTerminalAuthority(
            final ServerLevel level,
            final CurrentCityGatewaySet gateways,
            final DtcV4TerrainView terrain,
            final MandatoryCapitalRegionsV4 regionalPlan,
            final String gatewayIndexRootSha256,
            final String gatewayGenerationRootSha256,
            final String regionalPlanRootSha256,
            final List<Terminal> terminals,
            final String rootSha256) {
        this.level = Objects.requireNonNull(level, "level");
        this.gateways = Objects.requireNonNull(gateways, "gateways");
        this.terrain = Objects.requireNonNull(terrain, "terrain");
        this.regionalPlan = Objects.requireNonNull(regionalPlan, "regional plan");
        this.gatewayIndexRootSha256 = Objects.requireNonNull(gatewayIndexRootSha256, "gateway index root");
        this.gatewayGenerationRootSha256 = Objects.requireNonNull(gatewayGenerationRootSha256, "gateway generation root");
        this.regionalPlanRootSha256 = Objects.requireNonNull(regionalPlanRootSha256, "regional plan root");
        // List.copyOf gives an unmodifiable list, so later changes to the caller's list do not
        // reach the authority.
        this.terminals = List.copyOf(terminals);
        this.rootSha256 = Objects.requireNonNull(rootSha256, "root");
        // An empty terminal list is rejected here, so resolve cannot return an authority for a
        // gateway set with no profiles.
        if (!CanonicalSha256.isSha256(gatewayIndexRootSha256)
                || !CanonicalSha256.isSha256(gatewayGenerationRootSha256)
                || !CanonicalSha256.isSha256(regionalPlanRootSha256)
                || !CanonicalSha256.isSha256(rootSha256)
                || this.terminals.isEmpty()) {
            throw new IllegalArgumentException("INVALID_CURRENT_V4_TERMINAL_AUTHORITY");
        }
    }

    /**
     * Returns an authority only when every profile binds to a terminal and the result passes
     * current(); any RuntimeException on the way, including the construction checks, gives
     * Optional.empty().
     */
    static Optional<CurrentV4GatewayTerminalAuthority> resolve(
            final ServerLevel level,
            final CurrentCityGatewaySet gateways) {
        if (level == null || gateways == null || !gateways.requireCurrent(level)) {
            return Optional.empty();
        }
        try {
            final DtcV4TerrainView terrain = DtcCities.findBoundV4Terrain(level).orElse(null);
            if (terrain == null) {
                return Optional.empty();
            }
            final MandatoryCapitalRegionsV4 plan = terrain.regionalPlan();
            final GatewayPublicationIndexV1 index = gateways.index();
            final GatewayPublicationIndexV1.Generation generation = index.generation();
            final CityRoadGatewayContractV1.WorldIdentity world = generation.world();
            final String regionalPlanRoot = plan.canonicalRootSha256();
            final String indexRoot = index.canonicalRootSha256();
            final String generationRoot = generation.canonicalRootSha256();
            // Seed and dimension must agree three ways: plan, level and index world. The plan root
            // must equal the capital plan root recorded in the generation, and the ready
            // snapshot's roots must equal the index and generation roots.
            if (plan.worldSeed() != level.getSeed()
                    || plan.worldSeed() != world.worldSeed()
                    || !plan.dimensionId().equals(level.dimension().location().toString())
                    || !plan.dimensionId().equals(world.dimensionId())
                    || !regionalPlanRoot.equals(generation.capitalPlan().rootSha256())
                    || !gateways.ready().indexRootSha256().equals(indexRoot)
                    || !gateways.ready().generationRootSha256().equals(generationRoot)) {
                return Optional.empty();
            }

            final List<Terminal> terminals = new ArrayList<>(gateways.profiles().size());
            // The key is city ID, a NUL separator, then direction name. A second profile for the
            // same city and direction rejects the whole authority instead of choosing one; for
            // example, two NORTH profiles for one city give Optional.empty().
            final Set<String> terminalKeys = new HashSet<>();
            for (final VerifiedFlatGatewayProfile profile : gateways.profiles()) {
                final Terminal terminal = bindTerminal(
                        level,
                        gateways,
                        plan,
                        regionalPlanRoot,
                        profile).orElse(null);
                if (terminal == null
                        || !terminalKeys.add(terminal.cityId() + '\0' + terminal.direction().name())) {
                    return Optional.empty();
                }
                terminals.add(terminal);
            }
            if (terminals.size() != gateways.profiles().size()) {
                return Optional.empty();
            }
            // A fixed sort order makes authorityRoot independent of the order in which
            // gateways.profiles() yields profiles.
            terminals.sort(Comparator.comparing(Terminal::cityId)
                    .thenComparing(terminal -> terminal.direction().name())
                    .thenComparing(Terminal::gatewayId));
            final String authorityRoot =
                    authorityRoot(gateways, regionalPlanRoot, indexRoot, generationRoot, terminals);
            final CurrentV4GatewayTerminalAuthority authority =
                    new CurrentV4GatewayTerminalAuthority(
                            level, gateways, terrain, plan, indexRoot, generationRoot,
                            regionalPlanRoot, terminals, authorityRoot);
            // The new authority must also pass current(), which re-checks each terminal against
            // the plan as it stands now.
            return authority.current() ? Optional.of(authority) : Optional.empty();
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Matches terminals by reference identity of the contract, not equals, so only the exact
     * contract object bound at resolve time is recognised. The loop visits every terminal and
     * returns true if any one contains the column and its capability allows it.
     */
    boolean authorizes(final CityRoadGatewayContractV1 contract,
                       final int x,
                       final int z) {
        if (contract == null) {
            return false;
        }
        try {
            boolean authorized = false;
            for (final Terminal terminal : terminals) {
                if (terminal.contract() == contract && terminal.authorizes(x, z)) {
                    authorized = true;
                }
            }
            return authorized;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Same rule as the contract overload, keyed on the exact VerifiedGatewayPublication instance
     * bound to a terminal.
     */
    boolean authorizes(final VerifiedGatewayPublication publication,
                       final int x,
                       final int z) {
        if (publication == null) {
            return false;
        }
        try {
            boolean authorized = false;
            for (final Terminal terminal : terminals) {
                if (terminal.publication() == publication && terminal.authorizes(x, z)) {
                    authorized = true;
                }
            }
            return authorized;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    String rootSha256() {
        return rootSha256;
    }

    String regionalPlanRootSha256() {
        return regionalPlanRootSha256;
    }

    String gatewayIndexRootSha256() {
        return gatewayIndexRootSha256;
    }

    String gatewayGenerationRootSha256() {
        return gatewayGenerationRootSha256;
    }

    /**
     * Reference comparison only; an equal but distinct level or gateway set counts as not issued
     * for.
     */
    boolean issuedFor(final ServerLevel level, final CurrentCityGatewaySet gateways) {
        return level == this.level && gateways == this.gateways;
    }

    /**
     * Requires both the original level and gateway set objects and a passing current() check;
     * callers holding other instances get false.
     */
    boolean requireCurrent(final ServerLevel level,
                           final CurrentCityGatewaySet gateways) {
        return issuedFor(level, gateways) && current();
    }

    /**
     * Re-validates the gateway set, the plan identity, seed and dimension, then each terminal. Any
     * exception, such as a failing lookup, is reported as not current.
     */
    boolean current() {
        try {
            if (!gateways.requireCurrent(level)) {
                return false;
            }
            final MandatoryCapitalRegionsV4 currentPlan = terrain.regionalPlan();
            // A replaced plan object is tolerated only while its canonical root hash is unchanged.
            if (currentPlan != regionalPlan
                    && !regionalPlanRootSha256.equals(currentPlan.canonicalRootSha256())) {
                return false;
            }
            if (currentPlan.worldSeed() != level.getSeed()
                    || !currentPlan.dimensionId().equals(level.dimension().location().toString())) {
                return false;
            }
            for (final Terminal terminal : terminals) {
                if (!terminal.current(currentPlan)) {
                    return false;
                }
            }
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Turns one verified profile into a Terminal, or empty when any of the chained consistency
     * checks fails. Exceptions from valueOf or terminalBounds are not caught here; resolve's catch
     * turns them into an empty authority.
     */
    private static Optional<Terminal> bindTerminal(
            final ServerLevel level,
            final CurrentCityGatewaySet gateways,
            final MandatoryCapitalRegionsV4 plan,
            final String regionalPlanRootSha256,
            final VerifiedFlatGatewayProfile profile) {
        final VerifiedGatewayPublication publication = profile.publication();
        final CityGatewayEndpoint endpoint = profile.endpoint();
        final CityRoadGatewayContractV1 contract = gateways.exactContract(profile).orElse(null);
        // Publication, endpoint and the exact contract must name the same city and contract root,
        // and the contract's city plan must come from this regional plan root.
        if (contract == null
                || !publication.cityId().equals(endpoint.cityId())
                || !publication.contractRootSha256().equals(endpoint.contractRootSha256())
                || !publication.contractRootSha256().equals(contract.canonicalRootSha256())
                || !regionalPlanRootSha256.equals(contract.cityPlan().sourcePlanRootSha256())) {
            return Optional.empty();
        }
        final CityRoadGatewayContractV1.RoadGateway gateway =
                contract.gateway(endpoint.gatewayId()).orElse(null);
        // The endpoint's gateway must exist in the contract with the same canonical root and
        // outward direction. Directions are compared by enum name because the two enum types
        // differ.
        if (gateway == null
                || !endpoint.gatewayRootSha256().equals(gateway.canonicalRootSha256())
                || !endpoint.outwardDirection().name().equals(gateway.outwardDirection().name())) {
            return Optional.empty();
        }

        // Finds the capital region whose biome role maps to this publication's city ID; if several
        // match, the first in plan order is used.
        final MandatoryCapitalRegionsV4.CapitalRegion region = plan.anchors().stream()
                .filter(candidate -> capitalCityId(candidate).equals(publication.cityId()))
                .findFirst()
                .orElse(null);
        if (region == null) {
            return Optional.empty();
        }

        final MandatoryCapitalRegionsV4.Direction direction =
                MandatoryCapitalRegionsV4.Direction.valueOf(endpoint.outwardDirection().name());
        final List<MandatoryCapitalRegionsV4.GatewayRequirement> matchingRequirements =
                region.gateways().stream()
                        .filter(requirement -> requirement.direction() == direction)
                        .toList();
        // Exactly one requirement must exist for the outward direction; zero or several both
        // reject the profile.
        if (matchingRequirements.size() != 1) {
            return Optional.empty();
        }
        final MandatoryCapitalRegionsV4.Bounds bounds = terminalBounds(matchingRequirements.getFirst());
        final DtcV4GatewayRoadWriteCapability capability = DtcCities.findBoundV4GatewayRoadWriteCapability(
                level,
                region.stableId(),
                direction).orElse(null);
        // The write capability must belong to the same plan root and carry exactly the terminal
        // bounds. It must also allow every column of those bounds and every surface column of the
        // endpoint's first external plane.
        if (capability == null
                || !regionalPlanRootSha256.equals(capability.planRootSha256())
                || !bounds.equals(capability.bounds())
                || !capabilityCoversBounds(capability, bounds)
                || endpoint.firstExternalPlane().stream().anyMatch(
                        cell -> !capability.authorizesColumn(
                                cell.surfaceBlock().x(),
                                cell.surfaceBlock().z()))) {
            return Optional.empty();
        }

        return Optional.of(new Terminal(
                publication,
                profile,
                contract,
                capability,
                publication.cityId(),
                region.stableId(),
                publication.contractRootSha256(),
                endpoint.gatewayId(),
                endpoint.gatewayRootSha256(),
                direction,
                bounds,
                regionalPlanRootSha256));
    }

    /**
     * Cuts a 13-wide corridor requirement down to its 9-deep terminal strip, taking the maxZ end
     * for NORTH, minZ for SOUTH, maxX for WEST and minX for EAST. For example, NORTH bounds x
     * 100..112, z 40..70 give x 100..112, z 62..70.
     */
    static MandatoryCapitalRegionsV4.Bounds terminalBounds(
            final MandatoryCapitalRegionsV4.GatewayRequirement requirement) {
        final MandatoryCapitalRegionsV4.Bounds bounds = requirement.bounds();
        final MandatoryCapitalRegionsV4.Direction direction = requirement.direction();
        final boolean northSouth = direction == MandatoryCapitalRegionsV4.Direction.NORTH
                || direction == MandatoryCapitalRegionsV4.Direction.SOUTH;
        // For NORTH and SOUTH the corridor runs along z, so its 13-block span is the x width; for
        // WEST and EAST the axes swap.
        final int windwardSpan = northSouth ? bounds.width() : bounds.height();
        final int corridorDepth = northSouth ? bounds.height() : bounds.width();
        // Throws rather than returning empty, so a bad requirement fails resolve through its
        // RuntimeException catch.
        if (windwardSpan != PROFILE_WIDTH || corridorDepth < TERMINAL_DEPTH) {
            throw new IllegalArgumentException("INVALID_V4_GATEWAY_TERMINAL_GEOMETRY");
        }
        return switch (direction) {
            case NORTH -> new MandatoryCapitalRegionsV4.Bounds(
                    bounds.minX(),
                    Math.subtractExact(bounds.maxZ(), TERMINAL_DEPTH - 1),
                    bounds.maxX(),
                    bounds.maxZ());
            case SOUTH -> new MandatoryCapitalRegionsV4.Bounds(
                    bounds.minX(),
                    bounds.minZ(),
                    bounds.maxX(),
                    Math.addExact(bounds.minZ(), TERMINAL_DEPTH - 1));
            case WEST -> new MandatoryCapitalRegionsV4.Bounds(
                    Math.subtractExact(bounds.maxX(), TERMINAL_DEPTH - 1),
                    bounds.minZ(),
                    bounds.maxX(),
                    bounds.maxZ());
            case EAST -> new MandatoryCapitalRegionsV4.Bounds(
                    bounds.minX(),
                    bounds.minZ(),
                    Math.addExact(bounds.minX(), TERMINAL_DEPTH - 1),
                    bounds.maxZ());
        };
    }

    /**
     * Converts the region's biome role to DtcBiomeRole by enum name, which throws
     * IllegalArgumentException if no constant has that name, then returns the capital anchor ID as
     * a string.
     */
    private static String capitalCityId(final MandatoryCapitalRegionsV4.CapitalRegion region) {
        return CapitalAnchor.idFor(DtcBiomeRole.valueOf(region.biomeRole().name())).toString();
    }

    /**
     * Checks that the bounds have area exactly 117 columns and that the capability allows each of
     * them, both ends inclusive. For example, x 100..112 and z 62..70 give 13 * 9 = 117 and 117
     * column checks.
     */
    private static boolean capabilityCoversBounds(
            final DtcV4GatewayRoadWriteCapability capability,
            final MandatoryCapitalRegionsV4.Bounds bounds) {
        if (capability == null || bounds == null || bounds.width() <= 0 || bounds.height() <= 0) {
            return false;
        }
        final int expected = Math.multiplyExact(bounds.width(), bounds.height());
        if (expected != PROFILE_WIDTH * TERMINAL_DEPTH) {
            return false;
        }
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                if (!capability.authorizesColumn(x, z)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A cheaper re-check used by Terminal.current: it compares only the plan root and the bounds
     * and does not rescan columns. A null input or an exception gives false.
     */
    static boolean capabilityStillCurrent(
            final DtcV4GatewayRoadWriteCapability capability,
            final MandatoryCapitalRegionsV4.Bounds bounds,
            final String regionalPlanRootSha256) {
        if (capability == null || bounds == null || regionalPlanRootSha256 == null) {
            return false;
        }
        try {
            return regionalPlanRootSha256.equals(capability.planRootSha256())
                    && bounds.equals(capability.bounds());
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Domain-separated digest over the ready and resolved index and generation roots, the world
     * identity, seed and dimension, the plan root and the terminal count. Each terminal's identity
     * fields follow, so changing any of them or the terminal order changes the root.
     */
    private static String authorityRoot(
            final CurrentCityGatewaySet gateways,
            final String regionalPlanRootSha256,
            final String indexRootSha256,
            final String generationRootSha256,
            final List<Terminal> terminals) {
        final CityRoadGatewayContractV1.WorldIdentity world = gateways.index().generation().world();
        final CanonicalSha256 sha = new CanonicalSha256(
                "dtc-road-network:current-v4-gateway-terminal-authority:v1")
                .put(gateways.ready().indexRootSha256())
                .put(gateways.ready().generationRootSha256())
                .put(indexRootSha256)
                .put(generationRootSha256)
                .put(world.worldIdentityRootSha256())
                .put(world.worldSeed())
                .put(world.dimensionId())
                .put(regionalPlanRootSha256)
                .put(terminals.size());
        for (final Terminal terminal : terminals) {
            sha.put(terminal.cityId())
                    .put(terminal.stableCityId())
                    .put(terminal.contractRootSha256())
                    .put(terminal.gatewayId())
                    .put(terminal.gatewayRootSha256())
                    .put(terminal.direction().name())
                    .put(terminal.bounds().minX())
                    .put(terminal.bounds().minZ())
                    .put(terminal.bounds().maxX())
                    .put(terminal.bounds().maxZ())
                    .put(terminal.planRootSha256())
                    .put(terminal.profile().rootSha256());
        }
        return sha.finish();
    }

    /**
     * One bound terminal. It keeps the live objects for identity checks and string snapshots of
     * their roots, which current() compares against the live values.
     */
    private record Terminal(
            VerifiedGatewayPublication publication,
            VerifiedFlatGatewayProfile profile,
            CityRoadGatewayContractV1 contract,
            DtcV4GatewayRoadWriteCapability capability,
            String cityId,
            String stableCityId,
            String contractRootSha256,
            String gatewayId,
            String gatewayRootSha256,
            MandatoryCapitalRegionsV4.Direction direction,
            MandatoryCapitalRegionsV4.Bounds bounds,
            String planRootSha256) {
        private Terminal {
            Objects.requireNonNull(publication, "publication");
            Objects.requireNonNull(profile, "profile");
            Objects.requireNonNull(contract, "contract");
            Objects.requireNonNull(capability, "capability");
            Objects.requireNonNull(cityId, "city ID");
            Objects.requireNonNull(stableCityId, "stable city ID");
            Objects.requireNonNull(contractRootSha256, "contract root");
            Objects.requireNonNull(gatewayId, "gateway ID");
            Objects.requireNonNull(gatewayRootSha256, "gateway root");
            Objects.requireNonNull(direction, "direction");
            Objects.requireNonNull(bounds, "bounds");
            Objects.requireNonNull(planRootSha256, "plan root");
        }

        /**
         * A column must be inside the 13 by 9 strip and also allowed by the write capability;
         * either test alone is not enough.
         */
        boolean authorizes(final int x, final int z) {
            return bounds.contains(x, z)
                    && capability.authorizesColumn(x, z);
        }

        /**
         * Fails when the profile's publication object has been swapped, or when any snapshot city,
         * contract, gateway, direction or plan root no longer equals its live value. It also fails
         * when the plan maps this city to a different stable region ID, or when the contract no
         * longer has the gateway.
         */
        boolean current(final MandatoryCapitalRegionsV4 plan) {
            if (profile.publication() != publication
                    || !cityId.equals(publication.cityId())
                    || !stableCityId.equals(plan.anchors().stream()
                    .filter(region -> capitalCityId(region).equals(cityId))
                    .map(MandatoryCapitalRegionsV4.CapitalRegion::stableId)
                    .findFirst()
                    .orElse(""))
                    || !contractRootSha256.equals(publication.contractRootSha256())
                    || !contractRootSha256.equals(profile.endpoint().contractRootSha256())
                    || !gatewayId.equals(profile.endpoint().gatewayId())
                    || !gatewayRootSha256.equals(profile.endpoint().gatewayRootSha256())
                    || !direction.name().equals(profile.endpoint().outwardDirection().name())
                    || !planRootSha256.equals(contract.cityPlan().sourcePlanRootSha256())
                    || contract.gateway(gatewayId).isEmpty()) {
                return false;
            }
            // Besides the capability check, every first-external-plane cell must still lie inside
            // the terminal bounds. bindTerminal checked those cells against the capability, not
            // the bounds.
            return CurrentV4GatewayTerminalAuthority.capabilityStillCurrent(capability, bounds, planRootSha256)
                    && profile.endpoint().firstExternalPlane().stream().noneMatch(
                            cell -> !bounds.contains(
                                    cell.surfaceBlock().x(),
                                    cell.surfaceBlock().z()));
        }
    }
}
