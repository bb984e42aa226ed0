/*
 * Holds an authorization for one gateway Road terminal whose bounds measure exactly 9 by 13 in
 * either orientation, together with a plan root of 64 lowercase hex digits and a guard callback.
 * One factory crops a gateway requirement to a strip 9 deep on the side given by its direction.
 * The other factory takes bounds that are already exact. Both factories pass through the
 * constructor's checks. Each public accessor runs the guard before it returns anything, so
 * whatever the guard throws reaches the caller in place of the value.
 */
package com.ixnovik.cities.city.terrain.v4;

import java.util.Objects;

/**
 * Authorization for writing the exact 13-by-9 gateway Road terminal, checked against a freshness guard on every use.
 */
public final class DtcV4GatewayRoadWriteCapability {
    private static final int TERMINAL_DEPTH_BLOCKS = 9;

    private final MandatoryCapitalRegionsV4.Bounds bounds;
    private final String planRootSha256;
    /**
     * Runs at the start of every public accessor, before any field is read.
     */
    private final Runnable freshnessGuard;

    private DtcV4GatewayRoadWriteCapability(
            MandatoryCapitalRegionsV4.Bounds bounds,
            String planRootSha256,
            Runnable freshnessGuard
    ) {
        // The order of checks is bounds, then root, then guard, so a null guard is reported only
        // after the bounds and the root have passed.
        this.bounds = requireExactTerminalBounds(Objects.requireNonNull(bounds, "exact gateway terminal bounds"));
        this.planRootSha256 = requireRoot(planRootSha256);
        this.freshnessGuard = Objects.requireNonNull(freshnessGuard, "freshness guard");
    }

    /**
     * A null gateway fails with its own message before any cropping is done.
     */
    static DtcV4GatewayRoadWriteCapability create(
            MandatoryCapitalRegionsV4.GatewayRequirement gateway,
            String planRootSha256,
            Runnable freshnessGuard
    ) {
        return new DtcV4GatewayRoadWriteCapability(
                terminalBounds(Objects.requireNonNull(gateway, "gateway")),
                planRootSha256,
                freshnessGuard
        );
    }

    /**
     * The bounds are not cropped here, so they must already measure 9 by 13 or the constructor
     * throws.
     */
    static DtcV4GatewayRoadWriteCapability createExactTerminal(
            MandatoryCapitalRegionsV4.Bounds exactBounds,
            String planRootSha256,
            Runnable freshnessGuard
    ) {
        return new DtcV4GatewayRoadWriteCapability(exactBounds, planRootSha256, freshnessGuard);
    }

    public MandatoryCapitalRegionsV4.Bounds bounds() {
        freshnessGuard.run();
        return bounds;
    }

    public String planRootSha256() {
        freshnessGuard.run();
        return planRootSha256;
    }

    public boolean authorizesColumn(int x, int z) {
        freshnessGuard.run();
        return bounds.contains(x, z);
    }

    private static MandatoryCapitalRegionsV4.Bounds terminalBounds(MandatoryCapitalRegionsV4.GatewayRequirement gateway) {
        MandatoryCapitalRegionsV4.Bounds requirement = gateway.bounds();
        MandatoryCapitalRegionsV4.Direction direction = gateway.direction();
        // North and south terminals put their 13-block length along X, so the requirement's width
        // is the length and its height is the depth; every other direction swaps the two.
        boolean terminalRunsEastWest =
                direction == MandatoryCapitalRegionsV4.Direction.NORTH
                        || direction == MandatoryCapitalRegionsV4.Direction.SOUTH;
        int terminalLength = terminalRunsEastWest
                ? requirement.width()
                : requirement.height();
        int terminalWidth = terminalRunsEastWest
                ? requirement.height()
                : requirement.width();
        // The length must be exactly 13, but the requirement may be deeper than 9; the extra depth
        // is cut away below.
        if (terminalLength != 13
                || terminalWidth < TERMINAL_DEPTH_BLOCKS) {
            throw new IllegalArgumentException("V4 gateway cannot provide an exact 13-by-9 Road terminal");
        }
        // The offset from the kept edge is 8. For NORTH with maxZ 115, the terminal spans z 107 to
        // 115. The Exact calls throw ArithmeticException instead of wrapping near the int limits.
        int terminalDepthExcess = TERMINAL_DEPTH_BLOCKS - 1;
        if (direction == MandatoryCapitalRegionsV4.Direction.NORTH) {
            return new MandatoryCapitalRegionsV4.Bounds(
                    requirement.minX(),
                    Math.subtractExact(requirement.maxZ(), terminalDepthExcess),
                    requirement.maxX(),
                    requirement.maxZ()
            );
        }
        if (direction == MandatoryCapitalRegionsV4.Direction.EAST) {
            return new MandatoryCapitalRegionsV4.Bounds(
                    requirement.minX(),
                    requirement.minZ(),
                    Math.addExact(requirement.minX(), terminalDepthExcess),
                    requirement.maxZ()
            );
        }
        if (direction == MandatoryCapitalRegionsV4.Direction.SOUTH) {
            return new MandatoryCapitalRegionsV4.Bounds(
                    requirement.minX(),
                    requirement.minZ(),
                    requirement.maxX(),
                    Math.addExact(requirement.minZ(), terminalDepthExcess)
            );
        }
        // Any direction not matched above keeps the max-X end of the requirement.
        return new MandatoryCapitalRegionsV4.Bounds(
                Math.subtractExact(requirement.maxX(), terminalDepthExcess),
                requirement.minZ(),
                requirement.maxX(),
                requirement.maxZ()
        );
    }

    private static MandatoryCapitalRegionsV4.Bounds requireExactTerminalBounds(
            MandatoryCapitalRegionsV4.Bounds exactBounds
    ) {
        // Accepts 9 wide by 13 high or 13 wide by 9 high; any other size throws.
        boolean terminalRunsEastWest = exactBounds.width() == TERMINAL_DEPTH_BLOCKS
                && exactBounds.height() == 13;
        boolean terminalRunsNorthSouth = exactBounds.height() == TERMINAL_DEPTH_BLOCKS
                && exactBounds.width() == 13;
        if (!terminalRunsEastWest && !terminalRunsNorthSouth) {
            throw new IllegalArgumentException("V4 Road terminal capability is not exact 9 by 13");
        }
        return exactBounds;
    }

    private static String requireRoot(String value) {
        // Requires exactly 64 lowercase hex digits, so uppercase or shorter values are rejected.
        if (value == null || !value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("V4 gateway plan root is not SHA-256");
        }
        return value;
    }
}
