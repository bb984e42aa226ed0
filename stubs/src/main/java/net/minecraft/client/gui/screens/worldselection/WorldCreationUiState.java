// Stand-in for Minecraft 1.21.1 (net.minecraft.client.gui.screens.worldselection.WorldCreationUiState): the choices of the create-world screen.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

public class WorldCreationUiState {
    private final Context settings;
    private WorldTypeEntry worldType;
    private String seed = "";

    public WorldCreationUiState(HolderLookup.Provider worldgenLoadContext, WorldTypeEntry worldType) {
        this.settings = new Context(worldgenLoadContext);
        this.worldType = worldType;
    }

    public WorldTypeEntry getWorldType() {
        return worldType;
    }

    public void setWorldType(WorldTypeEntry worldType) {
        this.worldType = worldType;
    }

    public String getSeed() {
        return seed;
    }

    public void setSeed(String seed) {
        this.seed = seed;
    }

    public Context getSettings() {
        return settings;
    }

    /** The registries the new world's generation is read from. */
    public record Context(HolderLookup.Provider worldgenLoadContext, net.minecraft.world.level.levelgen.WorldOptions options) {
        public Context(HolderLookup.Provider worldgenLoadContext) {
            this(worldgenLoadContext, new net.minecraft.world.level.levelgen.WorldOptions(0L, true, false));
        }
    }

    public record WorldTypeEntry(Holder<WorldPreset> preset) {
    }
}
