/*
 * Replaces the variant filter that runs while block-state definitions load with a lookup in a
 * ModellIndex kept per state definition, so the block states that match a model name come from
 * that index instead of a filtered stream. When ModellIndex.AKTIV is off, or the index yields
 * null, the original filter runs. When PRUEFEN is on, both run and are compared, and the original
 * result is returned.
 */
package de.calsator.leistung.mixin.start;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import de.calsator.leistung.ModellIndex;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.client.resources.model.BlockStateModelLoader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(BlockStateModelLoader.class)
public abstract class ModellZuordnungMixin {
    /**
     * Keyed by definition identity, not equality; IdentityHashMap is not synchronized, so every
     * access holds this map's lock.
     */
    @Unique
    private final Map<StateDefinition<Block, BlockState>, ModellIndex> b7leistung$modellIndex = new IdentityHashMap<>();

    @WrapOperation(method = "lambda$loadBlockStateDefinitions$8", at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;filter(Ljava/util/function/Predicate;)Ljava/util/stream/Stream;", ordinal = 0))
    private Stream<BlockState> b7leistung$varianteZuordnen(Stream<BlockState> variants, Predicate<? super BlockState> ignored,
            Operation<Stream<BlockState>> incumbent, @Local(argsOnly = true) StateDefinition<Block, BlockState> definition, @Local(argsOnly = true) String modelName) {
        if (!ModellIndex.AKTIV) return incumbent.call(variants, ignored);
        List<BlockState> treffer;
        synchronized (b7leistung$modellIndex) { treffer = ModellIndex.fuer(b7leistung$modellIndex, definition).treffer(definition, modelName); }
        // AKTIV is read again after the lookup, so if it was switched off meanwhile the original
        // filter is still used.
        if (treffer == null || !ModellIndex.AKTIV) return incumbent.call(variants, ignored);
        if (ModellIndex.PRUEFEN) {
            List<BlockState> altbestand = incumbent.call(variants, ignored).toList();
            ModellIndex.pruefe(altbestand, treffer, modelName);
            return altbestand.stream();
        }
        // The source stream is not used, so it is closed before the indexed list replaces it.
        variants.close();
        return treffer.stream();
    }
}
