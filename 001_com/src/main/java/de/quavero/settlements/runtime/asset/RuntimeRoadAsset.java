/*
 * Describes one road module the planner can place and normalizes it when it is built. The id, the
 * profile and a positive weight are required. Absent openings become empty, absent size bounds
 * widen to the full outpost-to-city range, and absent rotations allow only the unrotated
 * placement. allowedIn tests a settlement size against the inclusive range, and openingsAfter
 * gives the sides that are open after a rotation.
 */
package de.quavero.settlements.runtime.asset;

import de.quavero.settlements.common.model.Geometry.QuarterRotation;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.planner.CardinalDirection;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * A road module as the planner sees it: the sides it opens to when unrotated, its profile, the
 * settlement sizes it may be used in and the rotations it may be placed with.
 */
public record RuntimeRoadAsset(String id,
                               String roadProfile,
                               Set<CardinalDirection> openings,
                               String variantGroup,
                               int weight,
                               SettlementSize minimumSize,
                               SettlementSize maximumSize,
                               Set<QuarterRotation> allowedRotations,
                               List<TemplatePart> structureParts) {
    public RuntimeRoadAsset {
        if (id == null || id.isBlank() || roadProfile == null || roadProfile.isBlank()) {
            throw new IllegalArgumentException("road id and profile are required");
        }
        if (weight <= 0) {
            throw new IllegalArgumentException("road weight must be positive");
        }
        // The empty case is handled first because EnumSet.copyOf rejects an empty collection that
        // is not already an EnumSet.
        openings = openings == null || openings.isEmpty()
                ? Set.of() : Set.copyOf(EnumSet.copyOf(openings));
        variantGroup = variantGroup == null ? "" : variantGroup;
        minimumSize = Objects.requireNonNullElse(minimumSize, SettlementSize.OUTPOST);
        maximumSize = Objects.requireNonNullElse(maximumSize, SettlementSize.CITY);
        // Sizes compare by enum declaration order. Equal bounds are valid and allow exactly one
        // size.
        if (minimumSize.compareTo(maximumSize) > 0) {
            throw new IllegalArgumentException("road size range is inverted for " + id);
        }
        allowedRotations = allowedRotations == null || allowedRotations.isEmpty()
                ? Set.of(QuarterRotation.NORTH) : Set.copyOf(EnumSet.copyOf(allowedRotations));
        structureParts = structureParts == null ? List.of() : List.copyOf(structureParts);
    }

    public boolean allowedIn(SettlementSize size) {
        return size.compareTo(minimumSize) >= 0 && size.compareTo(maximumSize) <= 0;
    }

    /** The open sides after turning the module clockwise by the rotation. */
    public Set<CardinalDirection> openingsAfter(QuarterRotation rotation) {
        EnumSet<CardinalDirection> turned = EnumSet.noneOf(CardinalDirection.class);
        // Each side is turned on its own by the rotation's quarter turns. A fresh mutable EnumSet
        // is returned on every call, so callers may change it without touching the record.
        openings.forEach(side -> turned.add(side.rotateClockwise(rotation.quarterTurnsClockwise())));
        return turned;
    }
}
