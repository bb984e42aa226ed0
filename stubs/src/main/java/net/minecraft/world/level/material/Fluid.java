// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.material.Fluid): a fluid type.
package net.minecraft.world.level.material;

public class Fluid {
    private final boolean source;
    private final FluidState defaultState;
    Fluid family = this;

    protected Fluid(boolean source) {
        this.source = source;
        this.defaultState = new FluidState(this);
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }

    public boolean isSource(FluidState state) {
        return source;
    }

    public boolean isSame(Fluid other) {
        return other != null && other.family == family;
    }

    public boolean isEmpty() {
        return this == Fluids.EMPTY;
    }
}
