package de.calsator.stadtbild;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Bodenhoehen der eingeebneten Spalten eines Chunks ({@link Marke}): vorgemerkt,
 * wenn die Umgebung ihre Hoehe abfragt, nach dem Aufbau abgeschlossen (Luft bis
 * acht Bloecke unter der Oberflaeche wird mit dem Fuellblock geschlossen).
 * Abschaltbar mit {@code -Db7.boden=false}.
 */
public final class Boden {
    private Boden() {}

    private static final boolean AN = !"false".equals(System.getProperty("b7.boden"));

    /** Tiefe unter der Oberflaeche, die geschlossen und vor Hoehlen geschuetzt wird. */
    static final int TIEFE = 8;

    /** Abgeschlossene Spalten, gefuellte Bloecke, Spalten mit Luecken. */
    private static final AtomicLong SPALTEN = new AtomicLong(), GEFUELLT = new AtomicLong(), LUECKEN = new AtomicLong();

    public static boolean an() {
        return AN && Welt.AN;
    }

    /** Die Bodenhoehen des Chunks; mit {@code anlegen} wird ein leeres Feld angelegt, sonst null ohne. */
    public static int[] marke(ChunkAccess chunk, boolean anlegen) {
        if (!(chunk instanceof Marke m)) {
            return null;
        }
        int[] boden = m.b7stadtbild$boden();
        if (boden == null && anlegen) {
            boden = new int[256];
            Arrays.fill(boden, Integer.MIN_VALUE);
            m.b7stadtbild$setzeBoden(boden);
        }
        return boden;
    }

    /** Schliesst die Spalte x/z (chunklokal): merkt ihre Oberflaeche und fuellt Luft darunter. */
    public static void abschliessen(ChunkAccess chunk, int[] boden, int x, int z, BlockState fueller,
            BlockPos.MutableBlockPos cursor, int yBase, int[] stats) {
        int oben = chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
        if (oben < yBase) {
            return;
        }
        boden[(z << 4) | x] = oben;
        int wx = chunk.getPos().getMinBlockX() + x, wz = chunk.getPos().getMinBlockZ() + z;
        int gefuellt = 0;
        for (int y = oben - 1; y >= Math.max(yBase, oben - TIEFE); y--) {
            cursor.set(wx, y, wz);
            if (chunk.getBlockState(cursor).isAir()) {
                chunk.setBlockState(cursor, fueller, false);
                gefuellt++;
            }
        }
        stats[0]++;
        stats[1] += gefuellt;
        if (gefuellt > 0) {
            stats[2]++;
        }
    }

    /** Zaehlt die Werte eines Chunks zur Summe. */
    public static void zaehlen(int[] stats) {
        long spalten = SPALTEN.addAndGet(stats[0]);
        long gefuellt = GEFUELLT.addAndGet(stats[1]);
        long luecken = LUECKEN.addAndGet(stats[2]);
        if (stats[0] > 0) {
            B7Stadtbild.LOGGER.debug("B7STADTBILD Boden: {} Spalten abgeschlossen, {} mit Luecken, {} Bloecke gefuellt",
                    spalten, luecken, gefuellt);
        }
    }
}
