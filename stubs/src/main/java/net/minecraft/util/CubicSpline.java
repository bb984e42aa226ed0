// Stand-in for Minecraft 1.21.1 (net.minecraft.util.CubicSpline): the spline type, which the pack only tests values against; the stand-in's terrain builds no splines.
package net.minecraft.util;

public interface CubicSpline<C, I> {
}
