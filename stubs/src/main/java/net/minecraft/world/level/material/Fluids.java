// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.material.Fluids): the vanilla fluids.
package net.minecraft.world.level.material;

/**
 * Registers the fluids and ties each flowing one to its source for isSame.
 */
public final class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid(false));
    public static final Fluid WATER = register("water", new Fluid(true));
    public static final Fluid FLOWING_WATER = register("flowing_water", family(new Fluid(false), WATER));
    public static final Fluid LAVA = register("lava", new Fluid(true));
    public static final Fluid FLOWING_LAVA = register("flowing_lava", family(new Fluid(false), LAVA));

    private Fluids() {
    }

    private static Fluid register(String id, Fluid fluid) {
        return net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.FLUID,
                net.minecraft.resources.ResourceLocation.withDefaultNamespace(id), fluid);
    }

    private static Fluid family(Fluid flowing, Fluid source) {
        flowing.family = source;
        return flowing;
    }
}
