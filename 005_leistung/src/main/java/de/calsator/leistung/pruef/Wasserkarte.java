/*
 * Writes a gzip binary map of a square of overworld chunks around a given block position. For
 * every column it records the top solid terrain block, its block name and biome, and every fluid
 * block from eight below sea level up. Chunks are loaded or generated as needed and columns are
 * streamed one after another. Block names and biome ids share one string catalog whose indices the
 * records use and which is appended at the end; failures log only the exception text.
 */
package de.calsator.leistung.pruef;

import de.calsator.leistung.B7Leistung;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.material.Fluids;

/**
 * Wasserkarte: je Säule die Höhe des obersten festen Blocks ohne Flüssigkeit,
 * Laub und Stämme, sein Name und das Biom, dazu jeder Flüssigkeitsblock ab acht
 * Blöcken unter dem Meeresspiegel samt Art, Quelle, Menge und ob der Block
 * selbst eine Flüssigkeit ist. Namen stehen als Nummern in einem Katalog am
 * Dateiende.
 */
public final class Wasserkarte {
    private Wasserkarte() {
    }

    /**
     * radiusChunks 2 around block x 100 gives chunk 6, so chunkX0 is 4, the map origin block 64
     * and the side 5 chunks or 80 blocks, covering x 64 to 143.
     */
    public static void schreiben(MinecraftServer server, int mittlereBlockX, int mittlereBlockZ, int radiusChunks, String name) {
        long beginn = System.nanoTime();
        var level = server.overworld();
        int chunkX0 = (mittlereBlockX >> 4) - radiusChunks;
        int chunkZ0 = (mittlereBlockZ >> 4) - radiusChunks;
        int zweiseitenx = 2 * radiusChunks + 1;
        int meeresspiegel = level.getSeaLevel();
        int weltunten = level.getMinBuildHeight();
        // getMaxBuildHeight is exclusive: the highest buildable y is one below it.
        int weltoben = level.getMaxBuildHeight();

        String ausgabeOrdner = System.getProperty("b7.shots.out");
        Path ordner = ausgabeOrdner != null ? Path.of(ausgabeOrdner) : server.getServerDirectory();
        Map<String, Integer> blockIds = new HashMap<>();
        List<String> blockKatalog = new ArrayList<>();
        long flüssigeBlockeGesamt = 0;

        try {
            Files.createDirectories(ordner);
            Path datei = ordner.resolve(name + ".wasser.gz");
            try (DataOutputStream ausgang = new DataOutputStream(new BufferedOutputStream(
                    new GZIPOutputStream(Files.newOutputStream(datei), 65536), 65536))) {
                // Header: marker, origin block x and z, side length in blocks, sea level.
                ausgang.writeInt(0xB7AC0001); // Dateikennung
                ausgang.writeInt(chunkX0 << 4);
                ausgang.writeInt(chunkZ0 << 4);
                ausgang.writeInt(zweiseitenx * 16);
                ausgang.writeInt(meeresspiegel);

                var bloecke = new BlockPos.MutableBlockPos();
                // Chunks go cx outer and cz inner, then x and z inside each chunk, so records are
                // not in row order of the whole map; a reader has to use the x and z written with
                // each record.
                for (int cx = 0; cx < zweiseitenx; cx++) {
                    for (int cz = 0; cz < zweiseitenx; cz++) {
                        var chunk = level.getChunk(chunkX0 + cx, chunkZ0 + cz, ChunkStatus.FULL, true);
                        for (int x = 0; x < 16; x++) {
                            for (int z = 0; z < 16; z++) {
                                int weltx = ((chunkX0 + cx) << 4) + x;
                                int weltz = ((chunkZ0 + cz) << 4) + z;

                                // Der erste feste Block von oben ohne Flüssigkeit,
                                // Laub und Stämme: das Gelände
                                int geland = weltunten - 1;
                                BlockState geländebst = null;
                                for (int welt = weltoben - 1; welt >= weltunten; welt--) {
                                    var zustand = chunk.getBlockState(bloecke.set(weltx, welt, weltz));
                                    // Air, anything holding a fluid, blocks without collision,
                                    // leaves and logs are skipped, so waterlogged blocks and tree
                                    // crowns do not count as ground.
                                    if (!zustand.isAir() && zustand.getFluidState().isEmpty()
                                            && zustand.blocksMotion()
                                            && !zustand.is(BlockTags.LEAVES)
                                            && !zustand.is(BlockTags.LOGS)) {
                                        geländebst = zustand;
                                        geland = welt;
                                        break;
                                    }
                                }
                                ausgang.writeInt(weltx);
                                ausgang.writeInt(weltz);
                                // Per column: int x, int z, short terrain y, short catalog index
                                // of the block name, short catalog index of the biome, then a
                                // short fluid count followed by that many entries.
                                ausgang.writeShort(geland);
                                ausgang.writeShort(katalognummer(blockIds, blockKatalog,
                                        geländebst == null ? "-" : BuiltInRegistries.BLOCK
                                                .getKey(geländebst.getBlock()).toString()));
                                ausgang.writeShort(katalognummer(blockIds, blockKatalog,
                                        level.getBiome(bloecke.set(weltx, Math.max(geland, meeresspiegel), weltz))
                                                .unwrapKey().map(schluessel -> schluessel.location().toString()).orElse("?")));

                                // Alle Flüssigkeitsblöcke ab acht Blöcken unter dem Meeresspiegel
                                List<int[]> flüsse = new ArrayList<>();
                                // This scan ignores the terrain height, so fluids under the ground
                                // are listed as well as those above it, in rising y.
                                for (int welt = meeresspiegel - 8; welt < weltoben; welt++) {
                                    var zustand = chunk.getBlockState(bloecke.set(weltx, welt, weltz));
                                    var flüssigkeit = zustand.getFluidState();
                                    if (flüssigkeit.isEmpty()) {
                                        continue;
                                    }
                                    // Fluid kind 1 is water, 2 lava, 3 any other; each entry is a
                                    // short y and bytes for kind, source flag, amount, and 0 for a
                                    // liquid block itself or 1 when the fluid sits in another
                                    // block.
                                    int art = flüssigkeit.getType().isSame(Fluids.WATER) ? 1
                                            : flüssigkeit.getType().isSame(Fluids.LAVA) ? 2 : 3;
                                    flüsse.add(new int[]{welt, art, flüssigkeit.isSource() ? 1 : 0,
                                            flüssigkeit.getAmount(), zustand.getBlock() instanceof LiquidBlock ? 0 : 1});
                                }
                                ausgang.writeShort(flüsse.size());
                                for (int[] fluss : flüsse) {
                                    ausgang.writeShort(fluss[0]);
                                    ausgang.writeByte(fluss[1]);
                                    ausgang.writeByte(fluss[2]);
                                    ausgang.writeByte(fluss[3]);
                                    ausgang.writeByte(fluss[4]);
                                }
                                flüssigeBlockeGesamt += flüsse.size();
                            }
                        }
                    }
                }
                // The catalog follows the last column, its count first, each name in modified
                // UTF-8 as writeUTF writes it.
                ausgang.writeInt(blockKatalog.size());
                for (String blockName : blockKatalog) {
                    ausgang.writeUTF(blockName);
                }
            }
            B7Leistung.LOGGER.info("B7LEISTUNG WASSERKARTE {}: {}×{} Chunks um {} {}, {} Flüssigkeitsblöcke ab y={}, {} s",
                    name, zweiseitenx, zweiseitenx, mittlereBlockX, mittlereBlockZ,
                    flüssigeBlockeGesamt, meeresspiegel - 8,
                    String.format(Locale.ROOT, "%.1f", (System.nanoTime() - beginn) / 1_000_000_000.0));
        } catch (Exception ausnahme) {
            B7Leistung.LOGGER.warn("B7LEISTUNG WASSERKARTE {} fehlgeschlagen: {}", name, ausnahme.toString());
        }
    }

    /**
     * Returns the index of a known name or appends the name: the first three distinct names get 0,
     * 1 and 2, and a repeated name gets its earlier index.
     */
    private static int katalognummer(Map<String, Integer> blockIds, List<String> blockKatalog, String name) {
        Integer nummer = blockIds.get(name);
        if (nummer != null) {
            return nummer;
        }
        blockIds.put(name, blockKatalog.size());
        blockKatalog.add(name);
        return blockKatalog.size() - 1;
    }

    static int id(BlockState state) {
        return Block.getId(state);
    }
}
