/*
 * Stores one house's blocks in flat arrays and gives coordinate access to them through the default
 * methods. Level 0 sits in the floor array at index z * A + x, and every other level from YLO to H
 * - 1 sits in the cell array. The marks array and the reserved bit set use the same index as the
 * cell array.
 */
package de.calsator.stadtbild.haus;

import java.util.BitSet;
import java.util.List;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Block-Puffer eines Hauses. Ebene 0 liegt in {@code b7$boden()}, die Ebenen
 * {@code YLO} bis {@code H - 1} liegen in {@code b7$zellen()}.
 */
public interface Puffer {

    BlockState[] b7$zellen();

    BlockState[] b7$boden();

    /** Marken je Zelle: TUER, LEITER, STUFE, FENSTER oder 0. */
    byte[] b7$marken();

    BitSet b7$reserviert();

    int b7$A();

    int b7$D();

    String b7$art();

    int b7$x0();

    int b7$z0();

    int b7$w();

    int b7$h();

    char b7$seite();

    long b7$saat();

    String b7$biom();

    BlockState b7$block(String rn, String... eigen);

    String b7$id(BlockState bs);

    boolean b7$voll(BlockState zustand);

    BlockState b7$schutt(int ex);

    boolean b7$frei(int x, int y, int z);

    String b7$richtung(int k);

    long b7$bauNanos();

    boolean b7$benutzt(int x, int z);

    void b7$aussen(int x, int y, int z, BlockState b);

    List<Object[]> b7$aussenListe();

    boolean b7$aussenBelegt(int x, int y, int z);

    default int b7idx(int x, int y, int z) {
        // Layers are ordered by y, then rows by z, then by x. For example, with A = 10 and D = 8,
        // (0, -6, 0) maps to 0 and (0, -5, 0) maps to 80.
        return ((y - YLO) * b7$D() + z) * b7$A() + x;
    }

    default boolean b7drin(int x, int y, int z) {
        return x >= 0 && z >= 0 && x < b7$A() && z < b7$D() && y >= YLO && y < H;
    }

    default BlockState holen(int x, int y, int z) {
        // Coordinates outside A or D, or outside the height band, return null.
        if (x < 0 || z < 0 || x >= b7$A() || z >= b7$D()) return null;
        if (y == 0) return b7$boden()[z * b7$A() + x];
        return y >= YLO && y < H ? b7$zellen()[b7idx(x, y, z)] : null;
    }

    // auf Ebene 0 wird null nicht geschrieben
    default void setzen(int x, int y, int z, BlockState b) {
        if (x < 0 || z < 0 || x >= b7$A() || z >= b7$D()) return;
        if (y == 0) { if (b != null) b7$boden()[z * b7$A() + x] = b; }
        else if (y >= YLO && y < H) b7$zellen()[b7idx(x, y, z)] = b;
    }

    default byte b7marke(int x, int y, int z) {
        // Level 0 and cells outside the buffer always report mark 0.
        return !b7drin(x, y, z) || y == 0 ? 0 : b7$marken()[b7idx(x, y, z)];
    }

    // Höhenband der Zellen: YLO bis H - 1
    int H = 30, YLO = -6;

    // Zellenmarken
    byte TUER = 1, LEITER = 2, STUFE = 3, FENSTER = 4;
}
