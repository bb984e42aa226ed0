/*
 * Gives each of five construction roles, in each of four facings, one fixed block ID and
 * block-state property set. It then merges those 20 slots with a base road palette for resolution.
 * candidate builds the single material candidate for a slot, and matches checks a block against
 * that candidate. resolveWithConstructionEnds gives every base palette material a single
 * candidate, adds the construction slots and passes them all to MaterialPaletteResolver with
 * limits derived from the slot count.
 */
package com.ixnovik.roadnetwork.materialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/** Material candidates for construction-end assets. */
public final class ConstructionEndAssetPalette {
    public static final List<MaterialRole> ROLES = List.of(
            MaterialRole.CONSTRUCTION_BARRIER,
            MaterialRole.CONSTRUCTION_SIGN,
            MaterialRole.CONSTRUCTION_LIGHT,
            MaterialRole.CONSTRUCTION_PYLON,
            MaterialRole.CONSTRUCTION_CEMENT_BAGS);
    public static final List<MaterialVariant> FACINGS = List.of(
            MaterialVariant.FACING_NORTH,
            MaterialVariant.FACING_EAST,
            MaterialVariant.FACING_SOUTH,
            MaterialVariant.FACING_WEST);

    private ConstructionEndAssetPalette() {
    }

    public static boolean isConstructionRole(MaterialRole role) {
        return ROLES.contains(role);
    }

    public static Optional<MaterialCandidate> candidate(MaterialSlot slot) {
        // A null slot, or any variant other than the four facings, yields empty, even for a
        // construction role.
        if (slot == null || !FACINGS.contains(slot.variant())) {
            return Optional.empty();
        }
        String blockId = switch (slot.role()) {
            case CONSTRUCTION_BARRIER -> "doomsday_decoration:isolationbarrier_1";
            case CONSTRUCTION_SIGN -> "b7_roads:construction_warning_sign";
            case CONSTRUCTION_LIGHT -> "doomsday_decoration:floodlight";
            case CONSTRUCTION_PYLON -> "doomsday_decoration:trafficcone";
            case CONSTRUCTION_CEMENT_BAGS -> "b7_roads:construction_cement_bags";
            // Any role outside the construction set has no block and yields empty.
            default -> null;
        };
        if (blockId == null) {
            return Optional.empty();
        }
        // Strips the prefix and lowercases: FACING_NORTH becomes "north".
        String facing = slot.variant().name().substring("FACING_".length())
                .toLowerCase(Locale.ROOT);
        // Cement bags and signs carry only facing, pylons only waterlogged=false, and barriers and
        // lights carry both.
        Map<String, String> properties = switch (slot.role()) {
            case CONSTRUCTION_CEMENT_BAGS, CONSTRUCTION_SIGN -> Map.of(
                    "facing", facing);
            case CONSTRUCTION_PYLON -> Map.of(
                    "waterlogged", "false");
            default -> Map.of(
                    "facing", facing,
                    "waterlogged", "false");
        };
        return Optional.of(new MaterialCandidate(
                slot, 0, blockId, properties,
                "inert-construction-assets-v1"));
    }

    /**
     * True only when a candidate exists and both the block ID and the whole property map are
     * equal; one extra or missing property returns false.
     */
    public static boolean matches(MaterialSlot slot, String blockId,
            Map<String, String> properties) {
        return candidate(slot)
                .filter(candidate -> candidate.blockId().equals(blockId)
                        && candidate.properties().equals(properties))
                .isPresent();
    }

    public static MaterialResolutionResult resolveWithConstructionEnds(
            MaterialPaletteSnapshot basePalette, ExactBlockStateProbe probe) {
        Objects.requireNonNull(basePalette, "basePalette");
        Objects.requireNonNull(probe, "probe");
        TreeMap<MaterialSlot, List<MaterialCandidate>> byRequirement =
                new TreeMap<>();
        // Each bound base material becomes a one-element candidate list for its own slot.
        basePalette.materials().forEach((slot, material) -> byRequirement.put(
                slot, List.of(new MaterialCandidate(
                        slot, 0, material.blockId(), material.properties(),
                        "bound-road-base"))));
        // The construction slots are added after the base ones, so a base entry with the same slot
        // would be replaced by the construction candidate.
        for (MaterialRole role : ROLES) {
            for (MaterialVariant facing : FACINGS) {
                MaterialSlot slot = new MaterialSlot(role, facing);
                byRequirement.put(slot, candidate(slot)
                        .map(List::of).orElseGet(List::of));
            }
        }
        ArrayList<MaterialSlot> slots = new ArrayList<>(byRequirement.keySet());
        // The limits are computed from the merged slot count, so they grow with the size of the
        // base palette.
        MaterialPaletteResolver resolver = new MaterialPaletteResolver(
                new MaterialResolutionLimits(
                        slots.size(), 1, slots.size()));
        return resolver.resolveSlots(slots, byRequirement, probe);
    }
}
