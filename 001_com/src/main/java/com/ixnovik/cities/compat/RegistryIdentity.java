/*
 * Tests whether a block or block-entity type matches a registry ID string. It first compares the
 * type's registered key text, then parses the string and compares the registered object by
 * identity. A null argument gives false.
 */
package com.ixnovik.cities.compat;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class RegistryIdentity {
    private RegistryIdentity() {
    }

    public static boolean sameBlock(Block block, String id) {
        if (block == null || id == null) return false;
        if (BuiltInRegistries.BLOCK.getKey(block).toString().equals(id)) return true;
        ResourceLocation location = ResourceLocation.tryParse(id);
        // The second path accepts strings that parse to the same location without matching the
        // text, such as "stone" for minecraft:stone.
        return location != null && BuiltInRegistries.BLOCK.getOptional(location).orElse(null) == block;
    }

    public static boolean sameBlockEntityType(BlockEntityType<?> type, String id) {
        if (type == null || id == null) return false;
        ResourceLocation key = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type);
        // getKey can return null for an unregistered type, so the key is checked before its text
        // is compared.
        if (key != null && key.toString().equals(id)) return true;
        ResourceLocation location = ResourceLocation.tryParse(id);
        return location != null && BuiltInRegistries.BLOCK_ENTITY_TYPE.getOptional(location).orElse(null) == type;
    }
}
