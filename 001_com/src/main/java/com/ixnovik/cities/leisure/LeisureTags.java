/*
 * Defines a block tag key in the b7_cities namespace; which blocks belong to it is set by tag data
 * files, not by code.
 */
package com.ixnovik.cities.leisure;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class LeisureTags {
    /** Blocks that can be sat on. */
    public static final TagKey<Block> SITTABLE = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("b7_cities", "sittable"));

    /**
     * The private constructor stops instances, since the class only holds static constants.
     */
    private LeisureTags() {
    }
}
