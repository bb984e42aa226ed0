/*
 * Connects worldgen to the Dynamic Trees library and holds no state. grow resolves a species id,
 * checks the soil, picks one registered JoCode by seed and generates it at the soil position. It
 * then reports whether a branch appeared. saplingState picks a sapling block state for a species,
 * falling back to its common species' sapling. It refuses when the soil is unacceptable or any of
 * four neighbours is a branch or dynamic sapling. Each method returns false or empty at the first
 * failed check.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.dtteam.dynamictrees.api.worldgen.LevelContext;
import com.dtteam.dynamictrees.block.sapling.DynamicSaplingBlock;
import com.dtteam.dynamictrees.tree.TreeHelper;
import com.dtteam.dynamictrees.tree.species.Species;
import com.dtteam.dynamictrees.worldgen.DynamicTreeGenerationContext;
import com.dtteam.dynamictrees.worldgen.JoCode;
import com.dtteam.dynamictrees.worldgen.JoCodeRegistry;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;

final class DtcV4DynamicTreesImpl {
    private DtcV4DynamicTreesImpl() {}

    static boolean grow(
            WorldGenLevel level,
            DtcV4DynamicTrees.Site site) {
        Identifier speciesId = Identifier.tryParse(site.species());
        if (speciesId == null) return false;
        Species species = Species.REGISTRY.get(speciesId);
        if (species == null || !species.isValid()) return false;
        var soilState = level.getBlockState(site.soil());
        if (!species.isAcceptableSoilForWorldgen(level, site.soil(), soilState)) return false;
        List<JoCode> codes = JoCodeRegistry.getCodes(speciesId, site.radius());
        if (codes == null || codes.isEmpty()) return false;
        // floorMod keeps the index non-negative for negative seeds, e.g. seed -1 with 3 codes
        // picks index 2.
        JoCode shared = codes.get(Math.floorMod(site.codeSeed(), codes.size()));
        // Encoding the instructions into a new JoCode means setCareful applies to this copy, not
        // the registry's shared instance.
        JoCode code = new JoCode(JoCode.encode(shared.instructions)).setCareful(true);
        DynamicTreeGenerationContext context = new DynamicTreeGenerationContext(
                LevelContext.create(level), species, site.soil(), site.soil().mutable(),
                level.getBiome(site.soil()), site.facing(), site.radius(), true);
        code.generate(context);
        // Report success only if a real branch now stands directly above the soil.
        return TreeHelper.getBranch(level.getBlockState(site.soil().above())) != null;
    }

    static Optional<BlockState> saplingState(
            String speciesIdText, BlockState soil, List<BlockState> neighbors) {
        Identifier speciesId = Identifier.tryParse(speciesIdText);
        // Exactly four neighbour states are required; any other count yields empty.
        if (speciesId == null || neighbors.size() != 4) return Optional.empty();
        Species species = Species.REGISTRY.get(speciesId);
        if (species == null || !species.isValid()) return Optional.empty();
        // Only exact Species instances are accepted; subclasses are rejected.
        if (species.getClass() != Species.class) return Optional.empty();
        Species common = species.getCommonSpecies();
        if (common == null || !common.isValid()) return Optional.empty();
        var fallback = common.getSapling().orElse(null);
        // The species' own sapling wins, and the common species' sapling is used only when it has
        // none.
        var sapling = species.getSapling().orElse(fallback);
        if (sapling == null) return Optional.empty();
        // The bound species is checked on its own because a fallback sapling belongs to the common
        // species.
        Species boundSpecies = sapling.getSpecies();
        if (boundSpecies == null || !boundSpecies.isValid()
                || boundSpecies.getClass() != Species.class) {
            return Optional.empty();
        }
        if (!species.isAcceptableSoil(soil) || !species.isAcceptableSoilForWorldgen(soil)
                || !boundSpecies.isAcceptableSoil(soil)) return Optional.empty();
        // A single branch or dynamic sapling among the neighbours blocks placement.
        for (BlockState neighbor : neighbors) {
            if (TreeHelper.isBranch(neighbor.getBlock()) || neighbor.getBlock() instanceof DynamicSaplingBlock) {
                return Optional.empty();
            }
        }
        return Optional.of(sapling.defaultBlockState());
    }
}
