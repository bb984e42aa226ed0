// Stand-in for Minecraft 1.21.1 (net.minecraft.client.gui.screens.worldselection.WorldCreationUiState): the choices of the create-world screen.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

public class WorldCreationUiState {
    private Context settings;
    private WorldTypeEntry worldType;
    private String seed = "";

    public WorldCreationUiState(HolderLookup.Provider worldgenLoadContext, WorldTypeEntry worldType) {
        this.settings = new Context(worldgenLoadContext);
        setWorldType(worldType);
    }

    public WorldTypeEntry getWorldType() {
        return worldType;
    }

    public void setWorldType(WorldTypeEntry worldType) {
        this.worldType = worldType;
        // The chosen preset's dimensions become the new world's.
        if (worldType.preset() != null) {
            settings = new Context(settings.worldgenLoadContext(), settings.options(),
                    worldType.preset().value().createWorldDimensions(), settings.dataConfiguration());
        }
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

    /** The registries the new world's generation is read from, its chosen dimensions and its packs. */
    public record Context(HolderLookup.Provider worldgenLoadContext, net.minecraft.world.level.levelgen.WorldOptions options,
            net.minecraft.world.level.levelgen.WorldDimensions selectedDimensions, net.minecraft.world.level.WorldDataConfiguration dataConfiguration) {
        /** The stand-in's screen chooses no dimensions; its packs are vanilla's with the default features. */
        public Context(HolderLookup.Provider worldgenLoadContext) {
            this(worldgenLoadContext, new net.minecraft.world.level.levelgen.WorldOptions(0L, true, false),
                    new net.minecraft.world.level.levelgen.WorldDimensions(java.util.Map.of()),
                    net.minecraft.world.level.WorldDataConfiguration.DEFAULT);
        }
    }

    public record WorldTypeEntry(Holder<WorldPreset> preset) {
    }
}
