// Stand-in for Lost Cities (mcjty.lostcities.worldgen.LostCityTerrainFeature): only the members this pack calls.
package mcjty.lostcities.worldgen;

import mcjty.lostcities.config.LostCityProfile;
import mcjty.lostcities.worldgen.lost.BuildingInfo;
import mcjty.lostcities.worldgen.lost.cityassets.CompiledPalette;
import mcjty.lostcities.worldgen.lost.cityassets.IBuildingPart;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Writes the city parts of a chunk through its driver. */
public class LostCityTerrainFeature {
    /** What a part's hard-air cells become. */
    public enum HardAirSetting {
        AIR,
        VOID
    }

    public final IDimensionInfo provider;
    public final LostCityProfile profile;
    public final BlockState air = Blocks.AIR.defaultBlockState();
    public final BlockState liquid = Blocks.WATER.defaultBlockState();
    private final RandomSource random;
    private final ChunkDriver driver = new ChunkDriver();

    public LostCityTerrainFeature(IDimensionInfo provider, LostCityProfile profile, RandomSource random) {
        this.provider = provider;
        this.profile = profile;
        this.random = random;
    }

    public ChunkDriver getDriver() {
        return driver;
    }

    /** The palette a part is written with: the building's palette with the part's own on top. */
    public CompiledPalette computePalette(BuildingInfo info, IBuildingPart part) {
        java.util.List<mcjty.lostcities.worldgen.lost.cityassets.Palette> palettes = new java.util.ArrayList<>();
        if (info.buildingType != null && info.buildingType.getLocalPalette(provider.getWorld()) != null) {
            palettes.add(info.buildingType.getLocalPalette(provider.getWorld()));
        }
        if (part instanceof mcjty.lostcities.worldgen.lost.cityassets.BuildingPart buildingPart
                && buildingPart.getLocalPalette(provider.getWorld()) != null) {
            palettes.add(buildingPart.getLocalPalette(provider.getWorld()));
        }
        return new CompiledPalette(palettes.toArray(mcjty.lostcities.worldgen.lost.cityassets.Palette[]::new));
    }

    /**
     * Writes a part with its lower corner at (ox, oy, oz) of the current chunk, rotated by the transform;
     * returns the exclusive top of the part. Hard-air cells ('-' in a slice) become air or stay untouched (VOID).
     */
    public int generatePart(BuildingInfo info, IBuildingPart part, mcjty.lostcities.worldgen.lost.Transform transform,
            int ox, int oy, int oz, HardAirSetting hardAir) {
        CompiledPalette palette = computePalette(info, part);
        for (int x = 0; x < part.getXSize(); x++) {
            for (int z = 0; z < part.getZSize(); z++) {
                char[] column = part.getVSlice(x, z);
                int rx = switch (transform) {
                    case ROTATE_NONE -> x;
                    case ROTATE_90 -> part.getZSize() - 1 - z;
                    case ROTATE_180 -> part.getXSize() - 1 - x;
                    case ROTATE_270 -> z;
                };
                int rz = switch (transform) {
                    case ROTATE_NONE -> z;
                    case ROTATE_90 -> x;
                    case ROTATE_180 -> part.getZSize() - 1 - z;
                    case ROTATE_270 -> part.getXSize() - 1 - x;
                };
                for (int y = 0; y < column.length; y++) {
                    char c = column[y];
                    BlockState state = c == '-' ? (hardAir == HardAirSetting.AIR ? air : null) : palette.get(c, null);
                    if (state != null) {
                        driver.current(ox + rx, oy + y, oz + rz).block(state.rotate(transform.getMcRotation()));
                    }
                }
            }
        }
        return oy + part.getSliceCount();
    }

    /** The natural ground height of a chunk: the world's surface at its centre. */
    public ChunkHeightmap getHeightmap(mcjty.lostcities.varia.ChunkCoord coord, net.minecraft.world.level.WorldGenLevel level) {
        return new ChunkHeightmap(level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE_WG,
                (coord.chunkX() << 4) + 8, (coord.chunkZ() << 4) + 8));
    }

    /** Street foliage (leaves and saplings) on the chunk's street level; the stand-in's palettes have none to place. */
    public void generateRandomVegetation(BuildingInfo info, int height) {
    }
}
