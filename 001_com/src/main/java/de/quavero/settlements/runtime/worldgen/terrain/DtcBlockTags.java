/*
 * Declares block tag keys in this mod's namespace for clearing vegetation, natural support and
 * road palettes. Each key is created once against the block registry with a DtcSettlements.id
 * path, so callers test blocks against shared constants. Which blocks belong to each tag is
 * decided by data loaded by the game, not here.
 */
package de.quavero.settlements.runtime.worldgen.terrain;

import de.quavero.settlements.runtime.DtcSettlements;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class DtcBlockTags {
    public static final TagKey<Block> NATURAL_VEGETATION_CLEARABLE = TagKey.create(
            Registries.BLOCK, DtcSettlements.id("natural_vegetation_clearable"));
    public static final TagKey<Block> FLOATING_GROUND_VEGETATION_REPAIRABLE =
            TagKey.create(Registries.BLOCK,
                    DtcSettlements.id("floating_ground_vegetation_repairable"));
    public static final TagKey<Block> PHASE_FOUR_NATURAL_SUPPORT =
            TagKey.create(Registries.BLOCK,
                    DtcSettlements.id("phase_four_natural_support"));
    public static final TagKey<Block> CITY_ROAD_PALETTE_V2 =
            TagKey.create(Registries.BLOCK, DtcSettlements.id("city_road_palette_v2"));
    public static final TagKey<Block> CITY_CARRIAGEWAY_V2 =
            TagKey.create(Registries.BLOCK, DtcSettlements.id("city_carriageway_v2"));
    public static final TagKey<Block> CITY_ROADSIDE_SUPPORT_V2 =
            TagKey.create(Registries.BLOCK, DtcSettlements.id("city_roadside_support_v2"));

    /**
     * The private constructor keeps the class a holder of constants only.
     */
    private DtcBlockTags() {
    }
}
