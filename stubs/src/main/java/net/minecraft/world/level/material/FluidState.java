// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.material.FluidState): the fluid in a block.
package net.minecraft.world.level.material;

/**
 * A property-less fluid state; any non-empty one has amount 8, though Minecraft's flowing fluids
 * report their level.
 */
public final class FluidState extends net.minecraft.world.level.block.state.StateHolder<Fluid, FluidState> {
    private final Fluid type;

    FluidState(Fluid type) {
        super(type, java.util.Map.of());
        this.type = type;
    }

    public Fluid getType() {
        return type;
    }

    public boolean isEmpty() {
        return type.isEmpty();
    }

    public boolean isSource() {
        return type.isSource(this);
    }

    public boolean is(Fluid fluid) {
        return type == fluid;
    }

    public boolean is(net.minecraft.tags.TagKey<Fluid> tag) {
        return net.minecraft.core.registries.BuiltInRegistries.FLUID.wrapAsHolder(type).is(tag);
    }

    public int getAmount() {
        return isEmpty() ? 0 : 8;
    }

    @Override
    public String toString() {
        return "FluidState{" + type + "}";
    }
}
