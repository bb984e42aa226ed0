// Stand-in for Minecraft 1.21.1 (net.minecraft.util.StaticCache2D): a square of values around a centre, named only in a mixin signature.
package net.minecraft.util;

public final class StaticCache2D<T> {
}
