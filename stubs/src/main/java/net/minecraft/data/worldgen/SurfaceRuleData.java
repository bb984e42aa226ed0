// Stand-in for Minecraft 1.21.1 (net.minecraft.data.worldgen.SurfaceRuleData): a plain overworld surface (grass over dirt, dirt under water), not vanilla's full rule.
package net.minecraft.data.worldgen;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.SurfaceRules;

public final class SurfaceRuleData {
    private SurfaceRuleData() {
    }

    public static SurfaceRules.RuleSource overworld() {
        SurfaceRules.RuleSource dirt = SurfaceRules.state(Blocks.DIRT.defaultBlockState());
        return SurfaceRules.sequence(
                SurfaceRules.ifTrue(SurfaceRules.ON_FLOOR, SurfaceRules.sequence(
                        SurfaceRules.ifTrue(SurfaceRules.waterBlockCheck(-1, 0), SurfaceRules.state(Blocks.GRASS_BLOCK.defaultBlockState())),
                        dirt)),
                SurfaceRules.ifTrue(SurfaceRules.UNDER_FLOOR, dirt));
    }
}
