// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.DensityFunctions): holder, marker, beardifier, blend and two-argument (add, mul, min, max) functions, and the types data can define them by.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.util.KeyDispatchDataCodec;

public final class DensityFunctions {
    private DensityFunctions() {
    }

    /** Registers the types of the functions that data can define (the host's bootstrap calls this). */
    public static void bootstrap(Registry<MapCodec<? extends DensityFunction>> registry) {
        Registry.register(registry, "blend_alpha", BlendAlpha.CODEC.codec());
        Registry.register(registry, "blend_offset", BlendOffset.CODEC.codec());
        Registry.register(registry, "beardifier", BeardifierOrMarker.CODEC.codec());
        Registry.register(registry, "constant", Constant.CODEC.codec());
        for (Marker.Type type : Marker.Type.values()) Registry.register(registry, type.getSerializedName(), type.codec.codec());
        for (TwoArgumentSimpleFunction.Type type : TwoArgumentSimpleFunction.Type.values()) Registry.register(registry, type.name, type.codec.codec());
    }

    public static DensityFunction add(DensityFunction argument1, DensityFunction argument2) {
        return TwoArgumentSimpleFunction.create(TwoArgumentSimpleFunction.Type.ADD, argument1, argument2);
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

    /** The sum, product, minimum or maximum of two functions, written as {"argument1": ..., "argument2": ...}. */
    interface TwoArgumentSimpleFunction extends DensityFunction {
        Type type();

        DensityFunction argument1();

        DensityFunction argument2();

        /** The result's bounds from the arguments'; an addition or product with a constant is a MulOrAdd of the other argument, any other pair an Ap2. */
        static TwoArgumentSimpleFunction create(Type type, DensityFunction argument1, DensityFunction argument2) {
            double min1 = argument1.minValue(), max1 = argument1.maxValue(), min2 = argument2.minValue(), max2 = argument2.maxValue();
            double min, max;
            switch (type) {
                case ADD -> { min = min1 + min2; max = max1 + max2; }
                case MUL -> {
                    double a = min1 * min2, b = min1 * max2, c = max1 * min2, d = max1 * max2;
                    min = Math.min(Math.min(a, b), Math.min(c, d));
                    max = Math.max(Math.max(a, b), Math.max(c, d));
                }
                case MIN -> { min = Math.min(min1, min2); max = Math.min(max1, max2); }
                default -> { min = Math.max(min1, min2); max = Math.max(max1, max2); }
            }
            if (type == Type.ADD || type == Type.MUL) {
                if (argument1 instanceof Constant constant) return new MulOrAdd(type, argument2, min, max, constant.value());
                if (argument2 instanceof Constant constant) return new MulOrAdd(type, argument1, min, max, constant.value());
            }
            return new Ap2(type, argument1, argument2, min, max);
        }

        @Override
        default KeyDispatchDataCodec<? extends DensityFunction> codec() { return type().codec; }

        @Override
        default DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(create(type(), argument1().mapAll(visitor), argument2().mapAll(visitor)));
        }

        enum Type {
            ADD("add"), MUL("mul"), MIN("min"), MAX("max");

            final String name;
            final KeyDispatchDataCodec<TwoArgumentSimpleFunction> codec = KeyDispatchDataCodec.of(RecordCodecBuilder.mapCodec(i -> i.group(
                    DensityFunction.HOLDER_HELPER_CODEC.fieldOf("argument1").forGetter(TwoArgumentSimpleFunction::argument1),
                    DensityFunction.HOLDER_HELPER_CODEC.fieldOf("argument2").forGetter(TwoArgumentSimpleFunction::argument2))
                    .apply(i, (a, b) -> create(this, a, b))));

            Type(String name) {
                this.name = name;
            }
        }
    }

    /** Two functions combined; a whole array fills argument1 first, then combines argument2 into it. */
    record Ap2(TwoArgumentSimpleFunction.Type type, DensityFunction argument1, DensityFunction argument2, double minValue, double maxValue)
            implements TwoArgumentSimpleFunction {
        @Override
        public double compute(FunctionContext context) {
            double first = argument1.compute(context);
            return switch (type) {
                case ADD -> first + argument2.compute(context);
                case MUL -> first == 0.0D ? 0.0D : first * argument2.compute(context);
                case MIN -> first < argument2.minValue() ? first : Math.min(first, argument2.compute(context));
                case MAX -> first > argument2.maxValue() ? first : Math.max(first, argument2.compute(context));
            };
        }

        @Override
        public void fillArray(double[] values, ContextProvider provider) {
            argument1.fillArray(values, provider);
            switch (type) {
                case ADD -> {
                    double[] second = new double[values.length];
                    argument2.fillArray(second, provider);
                    for (int i = 0; i < values.length; i++) values[i] += second[i];
                }
                case MUL -> {
                    for (int i = 0; i < values.length; i++) {
                        values[i] = values[i] == 0.0D ? 0.0D : values[i] * argument2.compute(provider.forIndex(i));
                    }
                }
                case MIN -> {
                    double lowest = argument2.minValue();
                    for (int i = 0; i < values.length; i++) {
                        values[i] = values[i] < lowest ? values[i] : Math.min(values[i], argument2.compute(provider.forIndex(i)));
                    }
                }
                case MAX -> {
                    double highest = argument2.maxValue();
                    for (int i = 0; i < values.length; i++) {
                        values[i] = values[i] > highest ? values[i] : Math.max(values[i], argument2.compute(provider.forIndex(i)));
                    }
                }
            }
        }
    }

    /** A function plus or times a constant (written as the two-argument function with the constant as argument2). */
    record MulOrAdd(TwoArgumentSimpleFunction.Type type, DensityFunction input, double minValue, double maxValue, double argument)
            implements TwoArgumentSimpleFunction {
        @Override public DensityFunction argument1() { return input; }
        @Override public DensityFunction argument2() { return new Constant(argument); }

        @Override
        public double compute(FunctionContext context) {
            double value = input.compute(context);
            return type == TwoArgumentSimpleFunction.Type.MUL ? value * argument : value + argument;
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
