/*
 * Decides which anchor a registered trader uses: its canonical spot, or a bunker anchor built from
 * the safezone geometry when the safezone's trader is not released. destination checks that the
 * canonical area contains the anchor, that any saved safezone refers to the same dimension and
 * block, and that the expected runtime position agrees with the saved phase, throwing on any
 * mismatch. bunker builds the hidden anchor and area.
 */
package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.api.WorldTraderAnchor;
import de.quavero.settlements.runtime.api.WorldTraderArea;
import de.quavero.settlements.runtime.safezone.TraderSafezoneSavedData;

import java.util.Optional;

import net.minecraft.core.BlockPos;

/** Resolves where the trader is placed inside a registered safezone. */
final class TraderSafezonePlacement {
    private TraderSafezonePlacement() {}

    static WorldTraderAnchor destination(WorldTraderAnchor original, Optional<TraderSafezoneSavedData.View> view,
            Optional<BlockPos> expected) {
        // Precondition: the anchor must lie inside its own intended area.
        if (original.intendedArea() == null || !original.intendedArea().contains(original.position())) {
            throw new IllegalArgumentException("invalid canonical trader area");
        }
        // Without a saved safezone there must be no expected destination either; the original
        // anchor is then used unchanged.
        if (view.isEmpty()) {
            if (expected.isPresent()) {
                throw new IllegalStateException("unbound safezone destination");
            }
            return original;
        }
        var safezone = view.orElseThrow();
        if (!safezone.dimension().equals(original.position().dimension())
                || !safezone.canonicalTraderAnchor().equals(original.position().blockPos())) {
            throw new IllegalStateException("safezone canonical anchor differs from registered trader");
        }
        // The expected position must equal the canonical anchor when released, or the bunker hide
        // anchor otherwise; an empty expected also throws, because filter on an empty Optional
        // stays empty.
        if (expected.filter((safezone.releasedTrader() ? safezone.canonicalTraderAnchor()
                : safezone.geometry().bunkerHideAnchor())::equals).isEmpty()) {
            throw new IllegalStateException("runtime safezone destination differs from saved phase");
        }
        return safezone.releasedTrader() ? original : bunker(original, safezone);
    }

    static WorldTraderAnchor bunker(WorldTraderAnchor original, TraderSafezoneSavedData.View safezone) {
        // Repeats the check from destination, so direct callers of bunker get it too.
        if (!safezone.dimension().equals(original.position().dimension())
                || !safezone.canonicalTraderAnchor().equals(original.position().blockPos())) {
            throw new IllegalStateException("safezone canonical anchor differs from registered trader");
        }
        var anchor = safezone.geometry().bunkerHideAnchor();
        var bounds = safezone.geometry().bunkerInterior();
        // Interior bounds become an inclusive block box by casting to int and subtracting 1 from
        // each max; an interior from 10.0 to 15.0 gives blocks 10 through 14.
        var area = new WorldTraderArea("dtc_safezone_bunker", safezone.dimension(),
                new BlockBox((int) bounds.minX, (int) bounds.minY, (int) bounds.minZ,
                        (int) bounds.maxX - 1, (int) bounds.maxY - 1, (int) bounds.maxZ - 1),
                "dtc_safezone_bunker");
        // Only position and area change; id, facing, role, building and free-space requirements
        // carry over from the original.
        return new WorldTraderAnchor(original.anchorId(), new WorldPoint(safezone.dimension(),
                anchor.getX(), anchor.getY(), anchor.getZ()), original.bodyYaw(), original.headYaw(),
                original.traderRole(), original.buildingId(), original.requiredFreeWidth(),
                original.requiredFreeHeight(), original.requiredFreeDepth(), area);
    }
}
