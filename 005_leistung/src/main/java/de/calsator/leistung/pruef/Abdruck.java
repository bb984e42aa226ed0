/*
 * Dumps the chunks in a square around the overworld spawn to a gzip binary file of block-state
 * ids. It then writes two text files: a palette mapping each id seen to its state text, and a
 * sorted list of block entities. The single method loads every chunk of the square and streams the
 * ids while collecting palette and entity lines in memory. Both text files are written only after
 * the binary stream has closed, and any failure is logged with its stack trace and ends the run.
 */
package de.calsator.leistung.pruef;

import de.calsator.leistung.B7Leistung;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Zustandsabdruck der Chunks um den Spawn: gespeichert wird jeder Block als
 * Zustands-Id, dazu je Chunk die Blockeinheiten an ihren Stellen mit ihrem
 * Register-Namen. Eine Palette übersetzt die Ids zurück.
 */
public final class Abdruck {
    private Abdruck() {
    }

    /**
     * The square has a side of 2·radius+1 chunks, so radius 2 covers 25 chunks; name is the base
     * of all three output file names.
     */
    public static void schreiben(MinecraftServer server, int radius, String name) {
        long beginn = System.nanoTime();
        var level = server.overworld();
        BlockPos spawn = level.getSharedSpawnPos();
        // The arithmetic shift floors toward negative infinity, so block x = -1 lies in chunk -1
        // and x = 31 in chunk 1.
        int spawnChunkX = spawn.getX() >> 4;
        int spawnChunkZ = spawn.getZ() >> 4;

        String ausgabeOrdner = System.getProperty("b7.shots.out");
        Path ordner = ausgabeOrdner != null ? Path.of(ausgabeOrdner) : server.getServerDirectory();
        // TreeMap keeps the palette sorted by id; the text kept for an id is that of the first
        // state met with it.
        Map<Integer, String> stateIds = new TreeMap<>();
        List<String> objekte = new ArrayList<>();
        int chunkAnzahl = 0;

        try {
            Files.createDirectories(ordner);
            Path datei = ordner.resolve(name + ".bin.gz");
            // The anonymous GZIPOutputStream subclass reaches the protected Deflater to set level
            // 1, the fastest compression, trading file size for speed.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    new GZIPOutputStream(Files.newOutputStream(datei), 65536) {
                        {
                            def.setLevel(1);
                        }
                    }, 65536))) {
                // Header of six ints: marker, radius, spawn chunk x and z, lowest build y and
                // world height.
                out.writeInt(0xB7AB0001); // Dateikennung
                out.writeInt(radius);
                out.writeInt(spawnChunkX);
                out.writeInt(spawnChunkZ);
                out.writeInt(level.getMinBuildHeight());
                out.writeInt(level.getHeight());

                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        int cx = spawnChunkX + dx;
                        int cz = spawnChunkZ + dz;
                        // Passing true loads or generates the chunk up to FULL status, so this
                        // call can take long for chunks not yet present.
                        ChunkAccess chunk = level.getChunk(cx, cz, ChunkStatus.FULL, true);
                        LevelChunkSection[] teilstuecke = chunk.getSections();
                        out.writeInt(cx);
                        out.writeInt(cz);
                        // Each chunk record is cx, cz, the section count, then 4096 ids per
                        // section in y, z, x order with x changing fastest, so a reader needs the
                        // count to find where the ids end.
                        out.writeInt(teilstuecke.length);
                        for (LevelChunkSection stueck : teilstuecke) {
                            for (int y = 0; y < 16; y++) {
                                for (int z = 0; z < 16; z++) {
                                    for (int x = 0; x < 16; x++) {
                                        BlockState zustand = stueck.getBlockState(x, y, z);
                                        int id = Block.getId(zustand);
                                        if (!stateIds.containsKey(id)) {
                                            stateIds.put(id, zustand.toString());
                                        }
                                        out.writeInt(id);
                                    }
                                }
                            }
                        }
                        for (BlockPos blockPos : chunk.getBlockEntitiesPos()) {
                            BlockEntity objekt = chunk.getBlockEntity(blockPos);
                            String typ = objekt == null ? "?" : String.valueOf(
                                    BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(objekt.getType()));
                            // Lines read x y z type; a null entity is written with type ?.
                            objekte.add(blockPos.getX() + " " + blockPos.getY() + " " + blockPos.getZ() + " " + typ);
                        }
                        chunkAnzahl++;
                    }
                }
            }

            List<String> paletteZeilen = new ArrayList<>(stateIds.size());
            stateIds.forEach((id, zustand) -> paletteZeilen.add(id + "\t" + zustand));
            Files.write(ordner.resolve(name + "_palette.txt"), paletteZeilen);
            // Natural string order, so a line starting with 10 sorts before one starting with 9.
            objekte.sort(null);
            Files.write(ordner.resolve(name + "_einheiten.txt"), objekte);

            B7Leistung.LOGGER.info("B7LEISTUNG ABDRUCK {}: {} Chunks (Radius {} um {} {}), {} Zustände, {} Blockeinheiten, {} s",
                    name, chunkAnzahl, radius, spawnChunkX, spawnChunkZ, stateIds.size(), objekte.size(),
                    String.format(Locale.ROOT, "%.1f", (System.nanoTime() - beginn) / 1_000_000_000.0));
        } catch (Exception ausnahme) {
            B7Leistung.LOGGER.warn("B7LEISTUNG ABDRUCK Fehler", ausnahme);
        }
    }
}
