/*
 * Removes wall decals and blood blocks from a V6Bauten region when nothing solid stands behind
 * them. parts() resolves the three block ids through the registry once and caches the result.
 * wallPartsWithoutWall scans a clipped box for those blocks and reads each one's facing property.
 * It maps the facing to one of four direction indices via bauten.dir, then clears the block and
 * counts it in FAILS if the cell opposite its facing is neither solidFull nor solid-rendering.
 */
package com.ixnovik.cities.city.v5.runtime;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Entfernt Wanddekore und Blutspuren, hinter denen keine Wand mehr steht. */
final class V6Wandteile {

    private V6Wandteile() {}

    /**
     * Order is positional: parts()[0], [1] and [2] become wallDecal, bloodFloor and bloodWall, so
     * reordering here swaps their roles.
     */
    private static final String[] IDS = {
            "b7_cities:wall_decal", "doomsday_decoration:blood_2", "doomsday_decoration:blood_3"};
    /**
     * Null until the first parts() call; concurrent first calls may each build an identical array,
     * and the last write wins.
     */
    private static volatile Block[] PARTS;

    private static Block[] parts() {
        Block[] cached = PARTS;
        if (cached != null) return cached;
        Block[] parts = new Block[IDS.length];
        for (int i = 0; i < IDS.length; i++) {
            Block block = BuiltInRegistries.BLOCK.getOptional(ResourceLocation.parse(IDS[i])).orElse(null);
            // Unregistered ids and AIR both become null, and a null entry can never equal a real
            // block during the scan.
            parts[i] = (block == null || block == Blocks.AIR) ? null : block;
        }
        PARTS = parts;
        return parts;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static String facing(BlockState state) {
        // Looks the property up by name so any facing type works; getName yields the serialized
        // value that is compared against bauten.dir strings.
        Property property = state.getBlock().getStateDefinition().getProperty("facing");
        return property == null ? null : property.getName(state.getValue(property));
    }

    /** Entfernt Wandteile, hinter denen (entgegen ihrer Blickrichtung) kein fester Block steht. */
    static void wallPartsWithoutWall(V6Bauten bauten, int minX, int maxX, int minZ, int maxZ) {
        Block[] parts = parts();
        Block wallDecal = parts[0];
        Block bloodFloor = parts[1];
        Block bloodWall = parts[2];
        if (wallDecal == null && bloodFloor == null && bloodWall == null) return;
        // Clamps the requested columns to 0..A-1 and 0..D-1 so every x and z lies inside bauten.
        int x0 = Math.max(0, minX);
        int x1 = Math.min(bauten.A - 1, maxX);
        int z0 = Math.max(0, minZ);
        int z1 = Math.min(bauten.D - 1, maxZ);
        // Fixed vertical range: y from -6 inclusive to 30 exclusive.
        int y0 = -6;
        int y1 = 30;
        for (int y = y0; y < y1; y++) {
            for (int z = z0; z <= z1; z++) {
                for (int x = x0; x <= x1; x++) {
                    BlockState state = bauten.get(x, y, z);
                    if (state == null) continue;
                    Block block = state.getBlock();
                    if (block != wallDecal && block != bloodFloor && block != bloodWall) continue;
                    String facing = facing(state);
                    if (facing == null) continue;
                    int dir = -1;
                    // Only the first four direction names are tried; a facing such as up or down
                    // leaves dir at -1 and the block is kept.
                    for (int i = 0; i < 4; i++) if (bauten.dir(i).equals(facing)) dir = i;
                    if (dir < 0) continue;
                    BlockState behind = bauten.get(x - V6Bauten.DA[dir], y, z - V6Bauten.DD[dir]);
                    if (V6Bauten.solidFull(behind)) continue;
                    // Also keeps blocks that solidFull rejects but that render as solid; an empty
                    // getter at the origin ignores position-dependent shapes.
                    if (behind != null && behind != V6Bauten.AIR
                            && behind.isSolidRender(EmptyBlockGetter.INSTANCE,
                            BlockPos.ZERO)) continue;
                    bauten.clear(x, y, z);
                    V6Bauten.FAILS.merge("fallen:wandteil_ohne_wand", 1, Integer::sum);
                }
            }
        }
    }
}
