// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.DensityFunctions): holder, marker, beardifier, blend and sum (add) functions, and the types data can define them by.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.util.KeyDispatchDataCodec;

public final class DensityFunctions {
    private DensityFunctions() {
    }

    /** Registers the types of the functions that data can define (the host's bootstrap calls this). */
    public static void bootstrap(Registry<MapCodec<? extends DensityFunction>> registry) {
        // Only these few types are registered, far fewer than the game registers, so data naming
        // any other density function type cannot decode here.
        Registry.register(registry, "blend_alpha", BlendAlpha.CODEC.codec());
        Registry.register(registry, "blend_offset", BlendOffset.CODEC.codec());
        Registry.register(registry, "beardifier", BeardifierOrMarker.CODEC.codec());
        Registry.register(registry, "constant", Constant.CODEC.codec());
        for (Marker.Type type : Marker.Type.values()) Registry.register(registry, type.getSerializedName(), type.codec.codec());
    }

    public static DensityFunction add(DensityFunction argument1, DensityFunction argument2) {
        // This always builds an Ap2 with summed bounds; the game's add turns a sum with a constant
        // argument into a simpler one-argument function instead.
        return new Ap2(TwoArgumentSimpleFunction.Type.ADD, argument1, argument2, argument1.minValue() + argument2.minValue(), argument1.maxValue() + argument2.maxValue());
    }

    public static DensityFunction blendAlpha() {
        return BlendAlpha.INSTANCE;
    }

    public static DensityFunction blendOffset() {
        return BlendOffset.INSTANCE;
    }

    /** Where a noise chunk puts its structure beard; the plain marker adds nothing. */
    public interface BeardifierOrMarker extends DensityFunction {
        KeyDispatchDataCodec<DensityFunction> CODEC = KeyDispatchDataCodec.of(MapCodec.unit(BeardifierMarker.INSTANCE));

        @Override
        default KeyDispatchDataCodec<? extends DensityFunction> codec() { return CODEC; }
    }

    public enum BeardifierMarker implements BeardifierOrMarker {
        INSTANCE;

        @Override public double compute(FunctionContext context) { return 0.0D; }
        @Override public double minValue() { return 0.0D; }
        @Override public double maxValue() { return 0.0D; }
    }

    public enum BlendAlpha implements DensityFunction {
        INSTANCE;

        static final KeyDispatchDataCodec<BlendAlpha> CODEC = KeyDispatchDataCodec.of(MapCodec.unit(INSTANCE));

        @Override public KeyDispatchDataCodec<? extends DensityFunction> codec() { return CODEC; }

        @Override public double compute(FunctionContext context) { return 1.0D; }
        @Override public double minValue() { return 1.0D; }
        @Override public double maxValue() { return 1.0D; }
    }

    public enum BlendOffset implements DensityFunction {
        INSTANCE;

        static final KeyDispatchDataCodec<BlendOffset> CODEC = KeyDispatchDataCodec.of(MapCodec.unit(INSTANCE));

        @Override public KeyDispatchDataCodec<? extends DensityFunction> codec() { return CODEC; }

        @Override public double compute(FunctionContext context) { return 0.0D; }
        @Override public double minValue() { return 0.0D; }
        @Override public double maxValue() { return 0.0D; }
    }

    /** The same value everywhere, written as {"argument": value}. */
    record Constant(double value) implements DensityFunction {
        static final KeyDispatchDataCodec<Constant> CODEC = KeyDispatchDataCodec.of(Codec.doubleRange(-1000000.0D, 1000000.0D)
                .fieldOf("argument").xmap(Constant::new, Constant::value));

        @Override public KeyDispatchDataCodec<? extends DensityFunction> codec() { return CODEC; }

        @Override public double compute(FunctionContext context) { return value; }
        @Override public double minValue() { return value; }
        @Override public double maxValue() { return value; }
    }

    /** A function of two arguments; of its types only the sum is reached here. */
    interface TwoArgumentSimpleFunction extends DensityFunction {
        enum Type {
            ADD
        }
    }

    /** Two functions added; a whole array fills argument1 first, then adds argument2 into it. */
    record Ap2(TwoArgumentSimpleFunction.Type type, DensityFunction argument1, DensityFunction argument2, double minValue, double maxValue)
            implements TwoArgumentSimpleFunction {
        /**
         * Ap2 overrides neither mapAll nor codec, so a visitor reaches only the sum and never its
         * arguments, and codec() throws; the game's Ap2 rebuilds itself from both mapped arguments
         * and encodes as its add type.
         */
        @Override
        public double compute(FunctionContext context) {
            return argument1.compute(context) + argument2.compute(context);
        }

        @Override
        public void fillArray(double[] values, ContextProvider provider) {
            argument1.fillArray(values, provider);
            double[] second = new double[values.length];
            argument2.fillArray(second, provider);
            for (int i = 0; i < values.length; i++) values[i] += second[i];
        }
    }

    /** A reference to a (registered) function. */
    public record HolderHolder(Holder<DensityFunction> function) implements DensityFunction {
        @Override public double compute(FunctionContext context) { return function.value().compute(context); }
        @Override public double minValue() { return function.value().minValue(); }
        @Override public double maxValue() { return function.value().maxValue(); }

        /** A reference has no type of its own: codecs write it as its holder. */
        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            throw new UnsupportedOperationException("Calling .codec() on HolderHolder");
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new HolderHolder(Holder.direct(function.value().mapAll(visitor))));
        }
    }

    /** A function marked for caching by the noise chunk, or the chunk's own caching wrapper. */
    public interface MarkerOrMarked extends DensityFunction {
        Marker.Type type();

        DensityFunction wrapped();

        @Override
        default double compute(FunctionContext context) { return wrapped().compute(context); }
        @Override
        default double minValue() { return wrapped().minValue(); }
        @Override
        default double maxValue() { return wrapped().maxValue(); }

        @Override
        default DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new Marker(type(), wrapped().mapAll(visitor)));
        }

        @Override
        default KeyDispatchDataCodec<? extends DensityFunction> codec() { return type().codec; }
    }

    public record Marker(Type type, DensityFunction wrapped) implements MarkerOrMarked {
        public enum Type {
            Interpolated("interpolated"), FlatCache("flat_cache"), Cache2D("cache_2d"), CacheOnce("cache_once"),
            CacheAllInCell("cache_all_in_cell");

            private final String name;
            /** The marker written as {"argument": the marked function}. */
            final KeyDispatchDataCodec<MarkerOrMarked> codec = KeyDispatchDataCodec.of(DensityFunction.HOLDER_HELPER_CODEC
                    .fieldOf("argument").xmap(function -> new Marker(this, function), MarkerOrMarked::wrapped));

            Type(String name) {
                this.name = name;
            }

            public String getSerializedName() {
                return name;
            }
        }
    }
}
