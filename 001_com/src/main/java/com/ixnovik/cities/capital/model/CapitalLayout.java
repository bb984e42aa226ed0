/*
 * Holds the complete capital layout for one world: a planner revision, the world seed, a lowercase
 * SHA-256 catalog root, and one CapitalAnchor for every DtcBiomeRole. The compact constructor
 * rejects the layout unless the anchors follow DtcBiomeRole.ordered() exactly, one per role in the
 * same order. Anchors, IDs and X/Z positions must also be unique, and every pair of anchors must
 * be at least 1536 blocks apart horizontally. The three-argument constructor stamps the current
 * revision. Loaded layouts may carry any revision from 1 to 8.
 */
package com.ixnovik.cities.capital.model;

import com.ixnovik.cities.biome.DtcBiomeRole;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;

/** Immutable, stable-role-ordered world layout for every DTC capital anchor. */
public record CapitalLayout(
    int plannerRevision,
    long worldSeed,
    String catalogRootSha256,
    List<CapitalAnchor> anchors
) {
    public static final int MINIMUM_SUPPORTED_PLANNER_REVISION = 1;
    public static final int CURRENT_PLANNER_REVISION = 8;
    public static final int PLANNER_REVISION = CURRENT_PLANNER_REVISION;
    public static final int MINIMUM_HORIZONTAL_SEPARATION = 1536;
    public static final int LEGACY_PLANNER_MINIMUM_HORIZONTAL_SEPARATION = 4096;

    /**
     * Accepts exactly 64 lowercase hex characters. Uppercase digits or surrounding whitespace
     * fail.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    public CapitalLayout {
        if (plannerRevision < MINIMUM_SUPPORTED_PLANNER_REVISION
            || plannerRevision > CURRENT_PLANNER_REVISION) {
            throw new IllegalArgumentException("Unsupported capital planner revision: " + plannerRevision);
        }
        // The result is reassigned, which leaves a validated non-null string in the record
        // component.
        catalogRootSha256 = requireCatalogRootSha256(catalogRootSha256);
        // The list is copied before the checks, so later changes to the caller's list cannot
        // bypass validation.
        anchors = List.copyOf(Objects.requireNonNull(anchors, "anchors"));

        List<DtcBiomeRole> roles = DtcBiomeRole.ordered();
        // Comparing sizes first lets the indexed loop below pair anchor i with role i without any
        // bounds checks.
        if (anchors.size() != roles.size()) {
            throw new IllegalArgumentException("Capital layout must contain exactly one anchor for every biome role");
        }
        Set<CapitalAnchor> seenAnchors = new HashSet<>();
        Set<ResourceLocation> seenIds = new HashSet<>();
        // Only X and Z are keyed here. Two anchors in the same column at different heights
        // therefore count as duplicates.
        Set<HorizontalPosition> seenPositions = new HashSet<>();
        for (int i = 0; i < roles.size(); i++) {
            CapitalAnchor anchor = Objects.requireNonNull(anchors.get(i), "anchor[" + i + "]");
            DtcBiomeRole expectedRole = roles.get(i);
            if (anchor.role() != expectedRole) {
                throw new IllegalArgumentException(
                    "Capital anchors must use canonical biome-role order; expected="
                        + expectedRole + ", actual=" + anchor.role() + ", index=" + i
                );
            }
            HorizontalPosition horizontalPosition = new HorizontalPosition(
                anchor.position().getX(),
                anchor.position().getZ()
            );
            if (!seenAnchors.add(anchor)
                || !seenIds.add(anchor.id())
                || !seenPositions.add(horizontalPosition)) {
                throw new IllegalArgumentException("Capital anchors, IDs and horizontal positions must be unique");
            }
            // Each anchor is compared with every earlier anchor, so all pairs are checked once.
            for (int earlier = 0; earlier < i; earlier++) {
                long dx = (long) anchor.position().getX() - anchors.get(earlier).position().getX();
                long dz = (long) anchor.position().getZ() - anchors.get(earlier).position().getZ();
                // Squared distances avoid a square root. For dx=1000 and dz=1000 the value is
                // 2,000,000, which is below 1536²=2,359,296, so the layout is rejected. The exact
                // arithmetic throws ArithmeticException rather than wrapping on overflow.
                long distanceSquared = Math.addExact(Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz));
                // The same minimum applies at every supported planner revision.
                long minimumSeparation = MINIMUM_HORIZONTAL_SEPARATION;
                long minimumSquared = Math.multiplyExact(minimumSeparation, minimumSeparation);
                if (distanceSquared < minimumSquared) {
                    throw new IllegalArgumentException(
                        "Capital anchors must be at least " + MINIMUM_HORIZONTAL_SEPARATION
                            + " horizontal blocks apart"
                    );
                }
            }
        }
    }

    /** Binds the layout to the current planner revision. */
    public CapitalLayout(long worldSeed, String catalogRootSha256, List<CapitalAnchor> anchors) {
        this(CURRENT_PLANNER_REVISION, worldSeed, catalogRootSha256, anchors);
    }

    /**
     * Returns its argument unchanged so callers can validate and assign in one expression.
     */
    public static String requireCatalogRootSha256(String catalogRootSha256) {
        Objects.requireNonNull(catalogRootSha256, "catalogRootSha256");
        if (!SHA256.matcher(catalogRootSha256).matches()) {
            throw new IllegalArgumentException("Catalog root must be a lowercase SHA-256 digest");
        }
        return catalogRootSha256;
    }

    /**
     * Equality over X and Z only, used as a set key for the uniqueness check.
     */
    private record HorizontalPosition(int x, int z) {
    }
}
