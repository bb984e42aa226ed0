// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.DensityFunctions): holder, marker, beardifier and blend functions.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.Holder;
import net.minecraft.util.KeyDispatchDataCodec;

public final class DensityFunctions {
    private DensityFunctions() {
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
    }

    public enum BeardifierMarker implements BeardifierOrMarker {
        INSTANCE;

        @Override public double compute(FunctionContext context) { return 0.0D; }
        @Override public double minValue() { return 0.0D; }
        @Override public double maxValue() { return 0.0D; }
    }

    public enum BlendAlpha implements DensityFunction {
        INSTANCE;

        @Override public double compute(FunctionContext context) { return 1.0D; }
        @Override public double minValue() { return 1.0D; }
        @Override public double maxValue() { return 1.0D; }
    }

    public enum BlendOffset implements DensityFunction {
        INSTANCE;

        @Override public double compute(FunctionContext context) { return 0.0D; }
        @Override public double minValue() { return 0.0D; }
        @Override public double maxValue() { return 0.0D; }
    }

    /** A reference to a (registered) function. */
    public record HolderHolder(Holder<DensityFunction> function) implements DensityFunction {
        @Override public double compute(FunctionContext context) { return function.value().compute(context); }
        @Override public double minValue() { return function.value().minValue(); }
        @Override public double maxValue() { return function.value().maxValue(); }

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
    }

    public record Marker(Type type, DensityFunction wrapped) implements MarkerOrMarked {
        public enum Type {
            Interpolated, FlatCache, Cache2D, CacheOnce, CacheAllInCell
        }
    }
}
