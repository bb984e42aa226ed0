/*
 * Computes a hash for each already loaded overworld chunk in a square around spawn and folds these
 * into one total, logging the total and writing one line per chunk to fingerabdruck.txt. Chunks
 * are never loaded here; a missing one only gets a fehlt line and adds nothing to the total.
 */
package de.calsator.leistung.pruef;

import de.calsator.leistung.B7Leistung;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Fingerabdruck der geladenen Chunks um den Spawn: je Chunk ein Hashwert aus
 * Blockzuständen und Blockeinheiten, dazu ein Gesamtwert. Gelesen wird mit
 * getChunkNow(); nicht geladene Chunks werden nur als fehlend vermerkt.
 */
public final class Fingerabdruck {
    private Fingerabdruck() {
    }

    public static void start(MinecraftServer server, int radius) {
        var level = server.overworld();
        BlockPos spawn = level.getSharedSpawnPos();
        int spawnChunkX = spawn.getX() >> 4;
        int spawnChunkZ = spawn.getZ() >> 4;

        List<String> zeilen = new ArrayList<>();
        // The start values of the total and of each chunk hash are fixed constants, so identical
        // blocks give identical hex strings across runs.
        long gesamt = 0x9E3779B97F4A7C15L;
        int vorhanden = 0;
        int fehlend = 0;
        long beginn = System.nanoTime();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                var chunk = level.getChunkSource().getChunkNow(spawnChunkX + dx, spawnChunkZ + dz);
                if (chunk == null) {
                    fehlend++;
                    zeilen.add((spawnChunkX + dx) + " " + (spawnChunkZ + dz) + " fehlt");
                    continue;
                }
                vorhanden++;
                long folge = 1469598103934665603L;
                for (LevelChunkSection teilstuck : chunk.getSections()) {
                    for (int y = 0; y < 16; y++) {
                        for (int z = 0; z < 16; z++) {
                            for (int x = 0; x < 16; x++) {
                                // Each block id is mixed in by xor then multiply, in section, y,
                                // z, x order, so a changed id or two swapped ids change the chunk
                                // hash.
                                folge = (folge ^ Block.getId(teilstuck.getBlockState(x, y, z))) * 0x100000001B3L;
                            }
                        }
                    }
                }
                // Blockeinheiten: Lage und Typname gehen in den Hashwert ein
                long einheiten = 0;
                for (var eintrag : chunk.getBlockEntities().entrySet()) {
                    // Summing makes the block-entity part independent of map iteration order; each
                    // entry adds its packed position times 31 plus the hash of its type name.
                    einheiten += eintrag.getKey().asLong() * 31
                            + String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(eintrag.getValue().getType())).hashCode();
                }
                folge = (folge ^ einheiten) * 0x100000001B3L;
                zeilen.add((spawnChunkX + dx) + " " + (spawnChunkZ + dz) + " " + Long.toHexString(folge) + " be=" + chunk.getBlockEntities().size());
                // The total depends on chunk order, dx outer and dz inner, since each step
                // multiplies by 31 before adding.
                gesamt = gesamt * 31 + folge;
            }
        }
        String ergebnis = String.format(Locale.ROOT, "Chunks %d (fehlend %d), Gesamt %s, %.1f s",
                vorhanden, fehlend, Long.toHexString(gesamt),
                (System.nanoTime() - beginn) / 1_000_000_000.0);
        B7Leistung.LOGGER.info("B7LEISTUNG FINGERABDRUCK {}", ergebnis);

        // Die Liste dazu als Datei
        try {
            String ausgabeOrdner = System.getProperty("b7.shots.out");
            Path datei = ausgabeOrdner != null
                    ? Path.of(ausgabeOrdner).resolve("fingerabdruck.txt")
                    : server.getServerDirectory().resolve("fingerabdruck.txt");
            Files.createDirectories(datei.getParent());
            // The summary becomes the first line, as a # comment, above the per-chunk lines.
            zeilen.add(0, "# " + ergebnis);
            Files.write(datei, zeilen);
        } catch (Exception ausnahme) {
            // Only the exception text is logged; the hash result is already in the log from above.
            B7Leistung.LOGGER.warn("B7LEISTUNG FINGERABDRUCK Datei: {}", ausnahme.toString());
        }
    }
}
