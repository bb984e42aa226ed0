// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.material.Fluid): a fluid type.
package net.minecraft.world.level.material;

/**
 * Gives each fluid one fixed state and a source flag; isSame pairs flowing and source fluids
 * through the family field Fluids sets.
 */
public class Fluid {
    private final boolean source;
    private final FluidState defaultState;
    private final net.minecraft.world.level.block.state.StateDefinition<Fluid, FluidState> stateDefinition;
    Fluid family = this;

    protected Fluid(boolean source) {
        this.source = source;
        FluidState state = new FluidState(this);
        this.defaultState = state;
        // The stand-in's fluids carry no level or falling property: one state each.
        this.stateDefinition = new net.minecraft.world.level.block.state.StateDefinition.Builder<Fluid, FluidState>(this)
                .create(fluid -> state, (owner, values) -> state);
    }

    public net.minecraft.world.level.block.state.StateDefinition<Fluid, FluidState> getStateDefinition() {
        return stateDefinition;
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
