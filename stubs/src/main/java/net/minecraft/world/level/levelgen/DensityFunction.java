// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.DensityFunction): a function of block position giving terrain density.
package net.minecraft.world.level.levelgen;

public interface DensityFunction {
    double compute(FunctionContext context);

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
