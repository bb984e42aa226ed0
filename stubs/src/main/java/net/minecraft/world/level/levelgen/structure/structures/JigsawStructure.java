// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.structure.structures.JigsawStructure): a structure grown from a start pool.
package net.minecraft.world.level.levelgen.structure.structures;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.pools.alias.PoolAliasBinding;

public class JigsawStructure extends Structure {
    private final Holder<StructureTemplatePool> startPool;
    private final List<PoolAliasBinding> poolAliases;
    private final TerrainAdjustment terrainAdaptation;

    public JigsawStructure(Holder<StructureTemplatePool> startPool, List<PoolAliasBinding> poolAliases, TerrainAdjustment terrainAdaptation) {
        this.startPool = startPool;
        this.poolAliases = List.copyOf(poolAliases);
        this.terrainAdaptation = terrainAdaptation;
    }

    public TerrainAdjustment terrainAdaptation() {
        return terrainAdaptation;
    }

    /** The box the terrain is adapted in: twelve blocks wider on each side unless the structure leaves the terrain alone. */
    public BoundingBox adjustBoundingBox(BoundingBox box) {
        return terrainAdaptation == TerrainAdjustment.NONE ? box : box.inflatedBy(12);
    }

    @Override
    public StructureType<?> type() {
        return StructureType.JIGSAW;
    }
}
