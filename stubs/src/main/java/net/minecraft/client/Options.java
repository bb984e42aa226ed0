// Stand-in for Minecraft 1.21.1 (net.minecraft.client.Options): the client options this pack reads, at the game's defaults.
package net.minecraft.client;

public class Options {
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    /** Every key binding, the game's and the mods' (mods add theirs when key mappings are registered). */
    public KeyMapping[] keyMappings = new KeyMapping[0];
    /** The game language, e.g. en_us or de_de. */
    public String languageCode = "en_us";
    private final OptionInstance<Integer> guiScale = new OptionInstance<>(0);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", 340, "key.categories.movement");
    public final KeyMapping keySprint = new KeyMapping("key.sprint", 341, "key.categories.movement");
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", 69, "key.categories.inventory");
    public final KeyMapping keyPlayerList = new KeyMapping("key.playerlist", 258, "key.categories.multiplayer");
    /** F1: the HUD is hidden. */
    public boolean hideGui;

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    public OptionInstance<Integer> guiScale() {
        return guiScale;
    }
}
