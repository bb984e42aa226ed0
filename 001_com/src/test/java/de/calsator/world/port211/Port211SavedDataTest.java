/*
 * Starts a server, stores a Counter through Port211.SavedType and SrvPort, and forces a save. It
 * then reads the written file twice: once as raw NBT, and once through a second
 * DimensionDataStorage opened over the same data folder.
 */
package de.calsator.world.port211;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.serialization.Codec;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** BI14: saved data through Port211.SavedType lands under the world's data folder and loads back. */
class Port211SavedDataTest {
    /** Saved data whose codec writes a bare int, which CodecSavedData stores under "value". */
    static final class Counter extends Port211.CodecSavedData {
        /**
         * Maps a bare int to a Counter and back through count.
         */
        static final Codec<Counter> CODEC = Codec.INT.xmap(Counter::new, counter -> counter.count);
        final int count;

        /**
         * The factory that SavedType receives. It gives count 0 when nothing is stored yet.
         */
        Counter() {
            this(0);
        }

        Counter(int count) {
            this.count = count;
        }
    }

    @Test
    void savedTypeWritesAndReadsItsFileUnderTheWorldDataFolder(@TempDir Path gameDir) throws Exception {
        StandInLauncher launcher = StandInLauncher.start(gameDir, false);
        try {
            MinecraftServer server = launcher.server();
            Port211.SavedType<Counter> type = new Port211.SavedType<>(ResourceLocation.fromNamespaceAndPath("b7_cities", "probe"),
                    Counter::new, Counter.CODEC);
            DimensionDataStorage storage = SrvPort.storage(server);
            // Nothing is stored yet, so get yields a fresh Counter with count 0.
            assertEquals(0, type.get(storage).count);
            SrvPort.set(storage, type, new Counter(42));
            // Saves and waits, so the file exists before it is read below.
            SrvPort.saveAndJoin(storage);

            Path file = SrvPort.savedDataFile(server.getWorldPath(LevelResource.ROOT).resolve("data"), type);
            // The id b7_cities:probe becomes data/b7_cities/probe.dat, with the namespace as a
            // folder.
            assertTrue(file.endsWith(Path.of("data", "b7_cities", "probe.dat")), file.toString());
            CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            // The raw file holds 42 under data, then value, which confirms the on-disk layout
            // independently of the codec's read path.
            assertEquals(42, root.getCompound("data").getInt("value"));
            // Rooted two levels above the file, at the data folder. It is a separate storage from
            // the first, so the 42 read from it has to come from the file.
            DimensionDataStorage reopened = new DimensionDataStorage(file.getParent().getParent().toFile(), server.getFixerUpper(),
                    server.registryAccess());
            assertEquals(42, type.get(reopened).count);
        } finally {
            launcher.stop();
        }
    }
}
