// Stand-in for Minecraft 1.21.1 (net.minecraft.world.item.alchemy.Potion): a potion kind, named by its id (no effects in the stand-in).
package net.minecraft.world.item.alchemy;

public class Potion {
    private final String name;

    public Potion(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
