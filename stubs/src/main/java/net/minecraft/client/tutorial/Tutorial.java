// Stand-in for Minecraft 1.21.1 (net.minecraft.client.tutorial.Tutorial): the first-steps hints (none shown).
package net.minecraft.client.tutorial;

public class Tutorial {
    public void onOpenInventory() {
    }
}
