// Stand-in for Lost Cities (mcjty.lostcities.worldgen.LostTags): only the members this pack calls.
package mcjty.lostcities.worldgen;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class LostTags {
    public static final TagKey<Block> FOLIAGE_TAG = TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("lostcities", "foliage"));

    private LostTags() {
    }
}
