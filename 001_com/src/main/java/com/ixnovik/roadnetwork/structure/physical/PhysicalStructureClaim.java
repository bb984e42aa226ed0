/*
 * Validates and fingerprints a single claim that a prepared block write belongs to a route's
 * bridge, tunnel or construction structure. The compact constructor checks the identifiers,
 * manifest root and station. It then looks up in ExpectedWrite the phase and material roles
 * allowed for the claim's role, and checks the write's variant. Construction roles get stricter
 * kind, vehicle and variant rules. Claims sort by CANONICAL_ORDER, and rootSha256 hashes every
 * field in a fixed order.
 */
package com.ixnovik.roadnetwork.structure.physical;

import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.materialization.MaterialVariant;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.structure.StructureKind;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

/** One physical-structure obligation tied to a single prepared block write. */
public record PhysicalStructureClaim(
        PreparedBlockWrite write,
        String routeId,
        String manifestRootSha256,
        StructureKind structureKind,
        int structureStation,
        PhysicalStructureRole role,
        String sourceGroupId,
        boolean vehicleCapable)
        implements Comparable<PhysicalStructureClaim> {
    /**
     * Sorts by the write first, then route, manifest root, station, the role's constant name and
     * source group. Because the role is compared by name, its order is alphabetical and does not
     * move if enum constants are reordered. structureKind and vehicleCapable take no part, so two
     * claims differing only in those compare as 0.
     */
    public static final Comparator<PhysicalStructureClaim> CANONICAL_ORDER = Comparator
            .comparing(PhysicalStructureClaim::write)
            .thenComparing(PhysicalStructureClaim::routeId)
            .thenComparing(PhysicalStructureClaim::manifestRootSha256)
            .thenComparingInt(PhysicalStructureClaim::structureStation)
            .thenComparing(claim -> claim.role().name())
            .thenComparing(PhysicalStructureClaim::sourceGroupId);

    /**
     * Every check throws before the record is built, so any instance that exists has passed all of
     * them. routeId and sourceGroupId are reassigned to the values returned by requireIdentifier.
     */
    public PhysicalStructureClaim {
        Objects.requireNonNull(write, "write");
        routeId = requireIdentifier(routeId, "routeId");
        if (!CanonicalSha256.isSha256(manifestRootSha256)) throw new IllegalArgumentException("invalid manifest root");
        Objects.requireNonNull(structureKind, "structureKind");
        // Station 0 is accepted; only negatives are refused.
        if (structureStation < 0) throw new IllegalArgumentException("negative structure station");
        Objects.requireNonNull(role, "role");
        sourceGroupId = requireIdentifier(sourceGroupId, "sourceGroupId");
        ExpectedWrite expected = ExpectedWrite.forRole(role);
        // Three conditions must all hold: the write's phase equals the expected phase, and its
        // material role is in the expected set. Its variant must also be a facing variant accepted
        // by constructionVariant, or FULL_BLOCK, or BOTTOM_SLAB for the deck, walkway and rail
        // base roles only, since && binds tighter than ||. For example, a BRIDGE_RAIL claim on a
        // SAFETY write with material role BRIDGE_RAIL but variant BOTTOM_SLAB is rejected.
        if (write.phase() != expected.phase
                || !expected.materialRoles.contains(write.materialRole())
                || !(constructionVariant(role, write.materialVariant())
                || write.materialVariant() == MaterialVariant.FULL_BLOCK
                || write.materialVariant() == MaterialVariant.BOTTOM_SLAB
                        && (role == PhysicalStructureRole.BRIDGE_DECK
                        || role == PhysicalStructureRole.BRIDGE_WALKWAY
                        || role == PhysicalStructureRole.BRIDGE_RAIL_BASE))) {
            throw new IllegalArgumentException("physical structure role/write mismatch: " + role);
        }
        // Construction roles are picked out by name prefix, so a new constant named
        // CONSTRUCTION_... is covered here without other changes. They must sit at a
        // CONSTRUCTION_SECTION_END structure and must not be vehicle capable. Every one but
        // CONSTRUCTION_FOUNDATION must also use a facing variant, which rules out FULL_BLOCK even
        // though the check above let it through.
        if (role.name().startsWith("CONSTRUCTION_")) {
            boolean allowedKind = structureKind == StructureKind.CONSTRUCTION_SECTION_END;
            boolean allowedVariant = role == PhysicalStructureRole.CONSTRUCTION_FOUNDATION
                    || constructionVariant(role, write.materialVariant());
            if (!allowedKind || vehicleCapable || !allowedVariant) {
                throw new IllegalArgumentException("invalid construction claim kind/vehicle/variant");
            }
        }
    }

    /** Facing variants are only valid for roles from CONSTRUCTION_BARRIER onwards. */
    private static boolean constructionVariant(PhysicalStructureRole role, MaterialVariant variant) {
        // Relies on enum declaration order, so moving a constant before or after
        // CONSTRUCTION_BARRIER changes which roles may use facing variants.
        if (role.ordinal() < PhysicalStructureRole.CONSTRUCTION_BARRIER.ordinal()) return false;
        return switch (variant) {
            case FACING_NORTH, FACING_EAST, FACING_SOUTH, FACING_WEST -> true;
            default -> false;
        };
    }

    /** Canonical hash over every field of the claim, including the write's position and material. */
    public String rootSha256() {
        // Fields go in a fixed order under a fixed domain tag; reordering the puts or changing the
        // tag changes every claim root this produces.
        return new CanonicalSha256("dtc-road-network:physical-structure-claim:v2")
                .put(write.x()).put(write.y()).put(write.z())
                .put(write.phase().name()).put(write.materialRole().name())
                .put(write.materialVariant().name()).put(routeId).put(manifestRootSha256)
                .put(structureKind.name()).put(structureStation).put(role.name()).put(sourceGroupId)
                .put(vehicleCapable).finish();
    }

    @Override
    public int compareTo(PhysicalStructureClaim other) {
        return CANONICAL_ORDER.compare(this, other);
    }

    private static String requireIdentifier(String value, String name) {
        // Whole-string match of 1 to 160 characters drawn from lowercase letters, digits and _ . :
        // / -. For example "route/a-1" passes, while "Route" or an empty string fails; null is
        // refused before matching.
        if (value == null || !value.matches("[a-z0-9_.:/-]{1,160}")) throw new IllegalArgumentException("invalid " + name);
        return value;
    }

    /**
     * Pairs the one write phase a role may use with the set of material roles it accepts.
     */
    private record ExpectedWrite(WritePhase phase, Set<MaterialRole> materialRoles) {
        private static ExpectedWrite one(WritePhase phase, MaterialRole role) {
            return new ExpectedWrite(phase, EnumSet.of(role));
        }

        private static ExpectedWrite surface(MaterialRole... roles) {
            // Surface roles share the SURFACE phase but may accept several material roles,
            // collected into an EnumSet.
            EnumSet<MaterialRole> allowed = EnumSet.noneOf(MaterialRole.class);
            Collections.addAll(allowed, roles);
            return new ExpectedWrite(WritePhase.SURFACE, allowed);
        }

        private static ExpectedWrite forRole(PhysicalStructureRole role) {
            // The switch expression has no default, so the compiler requires a case for every
            // PhysicalStructureRole constant; adding a role without a row here will not compile.
            return switch (role) {
                case BRIDGE_DECK -> surface(MaterialRole.BRIDGE_DECK, MaterialRole.ROAD_SURFACE, MaterialRole.ROAD_MARKING);
                case BRIDGE_WALKWAY -> surface(MaterialRole.BRIDGE_DECK, MaterialRole.ROAD_FOOTPATH,
                        MaterialRole.ROAD_FOOTPATH_CRACKED, MaterialRole.ROAD_FOOTPATH_PATCHED);
                case BRIDGE_RAIL_BASE -> one(WritePhase.SURFACE, MaterialRole.BRIDGE_DECK);
                case BRIDGE_SLAB_SUPPORT -> one(WritePhase.SUPPORT, MaterialRole.BRIDGE_DECK);
                case BRIDGE_RAIL -> one(WritePhase.SAFETY, MaterialRole.BRIDGE_RAIL);
                case BRIDGE_ABUTMENT -> one(WritePhase.SUPPORT, MaterialRole.BRIDGE_ABUTMENT);
                case BRIDGE_BANK_FOUNDATION -> one(WritePhase.SUPPORT, MaterialRole.BRIDGE_ABUTMENT);
                case BRIDGE_BANK_CUT -> one(WritePhase.EXCAVATE, MaterialRole.EXCAVATED_AIR);
                case TUNNEL_BOX_FOUNDATION, TUNNEL_FORE_FIELD_FOUNDATION -> one(WritePhase.SUPPORT, MaterialRole.TUNNEL_PORTAL);
                case TUNNEL_BOX_PORTAL_RING, TUNNEL_FORE_FIELD_SHELL -> one(WritePhase.SUPPORT, MaterialRole.TUNNEL_PORTAL);
                case BRIDGE_PIER_FOUNDATION, BRIDGE_PIER_SHAFT, BRIDGE_PIER_CAP -> one(WritePhase.SUPPORT, MaterialRole.BRIDGE_PIER);
                case TUNNEL_FLOOR -> surface(MaterialRole.TUNNEL_FLOOR, MaterialRole.ROAD_SURFACE,
                        MaterialRole.ROAD_MARKING, MaterialRole.ROAD_FOOTPATH, MaterialRole.ROAD_FOOTPATH_CRACKED,
                        MaterialRole.ROAD_FOOTPATH_PATCHED);
                case TUNNEL_INTERIOR -> one(WritePhase.EXCAVATE, MaterialRole.EXCAVATED_AIR);
                case TUNNEL_SIDE_LINING, TUNNEL_ROOF_LINING -> one(WritePhase.SUPPORT, MaterialRole.TUNNEL_LINING);
                case TUNNEL_PORTAL_RING -> one(WritePhase.SUPPORT, MaterialRole.TUNNEL_PORTAL);
                case TUNNEL_LIGHT -> one(WritePhase.LIGHT, MaterialRole.TUNNEL_LIGHT);
                case CONSTRUCTION_FOUNDATION -> one(WritePhase.SUPPORT, MaterialRole.BRIDGE_ABUTMENT);
                case CONSTRUCTION_BARRIER -> one(WritePhase.SAFETY, MaterialRole.CONSTRUCTION_BARRIER);
                case CONSTRUCTION_SIGN -> one(WritePhase.SAFETY, MaterialRole.CONSTRUCTION_SIGN);
                case CONSTRUCTION_LIGHT -> one(WritePhase.LIGHT, MaterialRole.CONSTRUCTION_LIGHT);
                case CONSTRUCTION_PYLON -> one(WritePhase.SAFETY, MaterialRole.CONSTRUCTION_PYLON);
                case CONSTRUCTION_CEMENT_BAGS -> one(WritePhase.SAFETY, MaterialRole.CONSTRUCTION_CEMENT_BAGS);
            };
        }
    }
}
