// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.storage.PrimaryLevelData): level.dat's data (seed, spawn, initialized), read and written as NBT by the host.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.levelgen.WorldOptions;

public class PrimaryLevelData implements ServerLevelData, WorldData {
    private final WorldOptions worldOptions;
    private boolean initialized;
    private BlockPos spawnPos = BlockPos.ZERO;
    private float spawnAngle;

    public PrimaryLevelData(WorldOptions worldOptions) {
        this.worldOptions = worldOptions;
    }

    /** Reads the "Data" compound of level.dat. */
    public static PrimaryLevelData parse(CompoundTag data) {
        // The game's parse takes a Dynamic and ready-made world options; this one builds the
        // options from WorldGenSettings itself and reads only initialized and spawn besides.
        CompoundTag gen = data.getCompound("WorldGenSettings");
        PrimaryLevelData level = new PrimaryLevelData(new WorldOptions(gen.getLong("seed"), gen.getBoolean("generate_features"), gen.getBoolean("bonus_chest")));
        level.initialized = data.getBoolean("initialized");
        level.spawnPos = new BlockPos(data.getInt("SpawnX"), data.getInt("SpawnY"), data.getInt("SpawnZ"));
        level.spawnAngle = data.getFloat("SpawnAngle");
        return level;
    }

    /** The "Data" compound of level.dat. */
    public CompoundTag createTag() {
        // Writes only these fields; the game's createTag takes registries and a player tag and
        // writes the full level data.
        CompoundTag gen = new CompoundTag();
        gen.putLong("seed", worldOptions.seed());
        gen.putBoolean("generate_features", worldOptions.generateStructures());
        gen.putBoolean("bonus_chest", worldOptions.generateBonusChest());
        CompoundTag data = new CompoundTag();
        data.put("WorldGenSettings", gen);
        data.putBoolean("initialized", initialized);
        data.putInt("SpawnX", spawnPos.getX());
        data.putInt("SpawnY", spawnPos.getY());
        data.putInt("SpawnZ", spawnPos.getZ());
        data.putFloat("SpawnAngle", spawnAngle);
        return data;
    }

    private boolean confirmedExperimentalWarning;

    public boolean hasConfirmedExperimentalWarning() { return confirmedExperimentalWarning; }
    public void withConfirmedWarning(boolean confirmed) { this.confirmedExperimentalWarning = confirmed; }
    /** The stand-in's world settings are the stable built-in ones. */
    public com.mojang.serialization.Lifecycle worldGenSettingsLifecycle() { return com.mojang.serialization.Lifecycle.stable(); }
    /** The stand-in's worlds use vanilla's pack with the default features. */
    public net.minecraft.world.level.WorldDataConfiguration getDataConfiguration() {
        return net.minecraft.world.level.WorldDataConfiguration.DEFAULT;
    }

    @Override public ServerLevelData overworldData() { return this; }
    @Override public WorldOptions worldGenOptions() { return worldOptions; }
    @Override public boolean isInitialized() { return initialized; }
    @Override public void setInitialized(boolean initialized) { this.initialized = initialized; }
    @Override public BlockPos getSpawnPos() { return spawnPos; }
    @Override public float getSpawnAngle() { return spawnAngle; }

    @Override
    public void setSpawn(BlockPos pos, float angle) {
        spawnPos = pos.immutable();
        spawnAngle = angle;
    }
}
