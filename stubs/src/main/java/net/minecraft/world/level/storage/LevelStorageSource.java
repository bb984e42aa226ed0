// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.storage.LevelStorageSource): the saves folder and access to one world in it.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Dynamic;
import com.mojang.serialization.Lifecycle;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.level.DataPackConfig;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;

public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    /** The world list: a summary of every folder in the saves folder that holds a level.dat, by folder name. */
    public List<LevelSummary> loadLevelSummaries() throws IOException {
        // Reads the folders at once and marks no world locked; the game's version takes found
        // candidates, works asynchronously and checks each folder's session lock.
        List<LevelSummary> summaries = new ArrayList<>();
        try (Stream<Path> folders = Files.list(baseDir)) {
            for (Path folder : folders.filter(f -> Files.isRegularFile(f.resolve("level.dat"))).sorted().toList()) {
                CompoundTag data = NbtIo.readCompressed(folder.resolve("level.dat"), NbtAccounter.unlimitedHeap()).getCompound("Data");
                summaries.add(makeLevelSummary(new Dynamic<>(NbtOps.INSTANCE, data), new LevelDirectory(folder), false));
            }
        }
        return summaries;
    }

    /**
     * A summary of level.dat's Data: name, data packs and features. World-gen settings that name a generator, noise settings
     * or biome source of a data pack (outside minecraft) are experimental, as data-pack world generation is.
     */
    private LevelSummary makeLevelSummary(Dynamic<?> dynamic, LevelDirectory directory, boolean locked) {
        CompoundTag data = (CompoundTag) dynamic.convert(NbtOps.INSTANCE).getValue();
        CompoundTag packs = data.getCompound("DataPacks");
        List<String> enabled = packs.contains("Enabled") ? strings(packs.getList("Enabled", Tag.TAG_STRING)) : List.of("vanilla");
        FeatureFlagSet features = data.contains("enabled_features")
                ? new FeatureFlagSet(new HashSet<>(strings(data.getList("enabled_features", Tag.TAG_STRING)))) : FeatureFlags.DEFAULT_FLAGS;
        Lifecycle lifecycle = Lifecycle.stable();
        CompoundTag dimensions = data.getCompound("WorldGenSettings").getCompound("dimensions");
        for (String stem : dimensions.getAllKeys()) {
            CompoundTag generator = dimensions.getCompound(stem).getCompound("generator");
            for (String id : Set.of(generator.getString("type"), generator.getString("settings"), generator.getCompound("biome_source").getString("type"))) {
                if (id.contains(":") && !id.startsWith("minecraft:")) {
                    lifecycle = Lifecycle.experimental();
                }
            }
        }
        String name = data.contains("LevelName") ? data.getString("LevelName") : directory.directoryName();
        WorldDataConfiguration config = new WorldDataConfiguration(new DataPackConfig(enabled, strings(packs.getList("Disabled", Tag.TAG_STRING))), features);
        // Manual conversion is always false here; the game derives it from the storage version
        // saved in level.dat.
        return new LevelSummary(new LevelSettings(name, config, lifecycle), locked, false, FeatureFlags.isExperimental(features));
    }

    private static List<String> strings(ListTag list) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            values.add(list.getString(i));
        }
        return values;
    }

    /**
     * Takes no session lock and throws nothing, unlike the game's, which locks the world folder
     * and can throw IOException.
     */
    public LevelStorageAccess createAccess(String levelId) {
        return new LevelStorageAccess(new LevelDirectory(baseDir.resolve(levelId)));
    }

    /** One world's folder. */
    public record LevelDirectory(Path path) {
        public String directoryName() {
            return path.getFileName().toString();
        }
    }

    /** Open access to one world's folder. */
    public static class LevelStorageAccess {
        private final LevelDirectory levelDirectory;

        public LevelStorageAccess(LevelDirectory levelDirectory) {
            this.levelDirectory = levelDirectory;
        }

        public LevelDirectory getLevelDirectory() {
            return levelDirectory;
        }
    }
}
