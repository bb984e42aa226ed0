// Stand-in for Minecraft 1.21.1 (net.minecraft.world.food.FoodProperties): what eating an item restores.
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat, float eatSeconds) {
}
