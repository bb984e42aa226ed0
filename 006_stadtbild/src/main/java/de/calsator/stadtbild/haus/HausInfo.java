package de.calsator.stadtbild.haus;

import java.util.List;

/**
 * Ein Haus eines Grundstuecks, wie V6Haus es gebaut hat: Ecken a0/d0 bis a1/d1,
 * Stockwerke, Dachart, Laden/Buero, Zustand (2 vernagelt, 3 beschaedigt),
 * Keller, Versteckart, Barrikade, Hinterhaus, Tuerspalte, Geschichte sowie die
 * Raeume {a0, d0, a1, d1, y, etage} mit ihrer Nutzung und die Verstecke.
 */
public record HausInfo(int a0, int a1, int d0, int d1, int stockwerke, int dach,
        boolean laden, boolean buero, int zustand, boolean keller, int versteck,
        boolean barrikade, boolean hinterhaus, int tuer, String geschichte,
        List<int[]> raeume, List<String> nutzung, List<int[]> geheim) {}
