// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.fluids.FluidStack): a fluid amount as an item-like stack; only the type the pack names.
package net.neoforged.neoforge.fluids;

public final class FluidStack {
}
