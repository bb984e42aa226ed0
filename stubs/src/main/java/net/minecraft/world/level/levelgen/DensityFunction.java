// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.DensityFunction): a function of block position giving terrain density.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import java.util.function.Function;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.util.KeyDispatchDataCodec;

public interface DensityFunction {
    /** A function written inline as {"type": its registered type, fields of that type}. */
    Codec<DensityFunction> DIRECT_CODEC = BuiltInRegistries.DENSITY_FUNCTION_TYPE.byNameCodec()
            .dispatch(function -> function.codec().codec(), Function.identity());
    /** A registered function written as its id, any other inline. */
    Codec<Holder<DensityFunction>> CODEC = RegistryFileCodec.create(Registries.DENSITY_FUNCTION, DIRECT_CODEC);
    /** As {@link #CODEC}, with a holder read and written as the function that refers to it. */
    Codec<DensityFunction> HOLDER_HELPER_CODEC = CODEC.xmap(DensityFunctions.HolderHolder::new,
            function -> function instanceof DensityFunctions.HolderHolder holder ? holder.function() : Holder.direct(function));

    double compute(FunctionContext context);

    /** The codec of this function's type; a function computed from runtime state has none. */
    default KeyDispatchDataCodec<? extends DensityFunction> codec() {
        throw new UnsupportedOperationException(getClass().getName() + " is not a data-defined density function");
    }

    default void fillArray(double[] values, ContextProvider provider) {
        provider.fillAllDirectly(values, this);
    }

    /** This function rebuilt with the visitor applied to it and everything below it. */
    default DensityFunction mapAll(Visitor visitor) {
        return visitor.apply(this);
    }

    double minValue();

    double maxValue();

    interface FunctionContext {
        int blockX();

        int blockY();

        int blockZ();
    }

    record SinglePointContext(int blockX, int blockY, int blockZ) implements FunctionContext {
    }

    interface ContextProvider {
        FunctionContext forIndex(int index);

        void fillAllDirectly(double[] values, DensityFunction function);
    }

    interface Visitor {
        DensityFunction apply(DensityFunction function);
    }
}
