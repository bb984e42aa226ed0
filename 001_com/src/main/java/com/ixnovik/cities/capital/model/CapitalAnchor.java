/*
 * Holds the placement of one capital: a biome role, an ID derived from that role, the overworld
 * dimension key and a block position. The canonical constructor checks all of these. The ID must
 * equal idFor(role), the dimension must be OVERWORLD, X and Z must lie within ±29,999,984 and Y
 * within -64..319. The two-argument constructor fills in the ID and the dimension, so callers pass
 * only the role and the position. The position is copied on the way in and again on every read, so
 * the record never holds or hands out a caller's BlockPos instance.
 */
package com.ixnovik.cities.capital.model;

import com.ixnovik.cities.biome.DtcBiomeRole;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/** An immutable stable capital ID derived from a role and deterministic surface position. */
public record CapitalAnchor(ResourceLocation id, DtcBiomeRole role, ResourceKey<Level> dimension, BlockPos position) {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(
        Registries.DIMENSION,
        ResourceLocation.fromNamespaceAndPath("minecraft", "overworld")
    );

    private static final String NAMESPACE = "b7_cities";
    private static final String PATH_PREFIX = "capital/";
    private static final int MAX_HORIZONTAL_COORDINATE = 29_999_984;
    private static final int MIN_OVERWORLD_Y = -64;
    private static final int MAX_OVERWORLD_Y = 319;

    public CapitalAnchor {
        Objects.requireNonNull(role, "role");
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(dimension, "dimension");
        // The copy is made before the bounds checks, so the value that is checked is the value
        // that is stored.
        position = immutableCopy(Objects.requireNonNull(position, "position"));
        ResourceLocation expectedId = idFor(role);
        if (!expectedId.equals(id)) {
            throw new IllegalArgumentException(
                "Capital ID must be derived from its biome role; expected=" + expectedId + ", actual=" + id
            );
        }
        if (!OVERWORLD.equals(dimension)) {
            throw new IllegalArgumentException("Capitals may only be anchored in the overworld");
        }
        // Widening to long before Math.abs matters because Math.abs(Integer.MIN_VALUE) stays
        // negative as an int and would pass the bound check.
        if (Math.abs((long) position.getX()) > MAX_HORIZONTAL_COORDINATE
            || Math.abs((long) position.getZ()) > MAX_HORIZONTAL_COORDINATE) {
            throw new IllegalArgumentException("Capital position lies outside the supported horizontal world bounds");
        }
        if (position.getY() < MIN_OVERWORLD_Y || position.getY() > MAX_OVERWORLD_Y) {
            throw new IllegalArgumentException("Capital surface Y lies outside conservative overworld bounds");
        }
    }

    public CapitalAnchor(DtcBiomeRole role, BlockPos position) {
        this(idFor(role), role, OVERWORLD, position);
    }

    /**
     * Only the path of the role identifier is kept, under this class's namespace. A role
     * identifier x:foo gives b7_cities:capital/foo.
     */
    public static ResourceLocation idFor(DtcBiomeRole role) {
        Objects.requireNonNull(role, "role");
        return ResourceLocation.fromNamespaceAndPath(NAMESPACE, PATH_PREFIX + role.identifier().getPath());
    }

    @Override
    public BlockPos position() {
        // Every call returns a new BlockPos. The record's generated equals and hashCode read the
        // field directly, so they are unaffected by this copy.
        return immutableCopy(position);
    }

    private static BlockPos immutableCopy(BlockPos pos) {
        return new BlockPos(pos.getX(), pos.getY(), pos.getZ());
    }
}
