package de.calsator.stadtbild;

/**
 * Was ein Chunk fuer das Stadtbild mitfuehrt (per Mixin an jedem Chunk): die
 * Bodenhoehe je Spalte (Index z * 16 + x, MIN_VALUE = unbekannt) und die
 * Zusatzmaske des Aushoehlens, die waehrend applyCarvers ersetzt ist.
 */
public interface Marke {
    int[] b7stadtbild$boden();

    void b7stadtbild$setzeBoden(int[] boden);

    Object b7stadtbild$vorMaske();

    void b7stadtbild$setzeVorMaske(Object maske);
}
