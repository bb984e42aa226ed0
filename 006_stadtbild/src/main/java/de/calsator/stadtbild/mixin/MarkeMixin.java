/*
 * Gives every ChunkAccess the Marke fields through a mixin: a per-column ground height array and a
 * stored carver mask, each read and replaced by plain accessors.
 */
package de.calsator.stadtbild.mixin;

import de.calsator.stadtbild.Marke;

import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Gibt jedem Chunk die Felder von {@link Marke}. */
@Mixin(ChunkAccess.class)
public abstract class MarkeMixin implements Marke {
    /**
     * Volatile, so an array that Boden.marke installs on one thread is seen by readers on other
     * threads; it stays null until first created.
     */
    @Unique private volatile int[] b7stadtbild$boden;
    @Unique private Object b7stadtbild$vorMaske;

    @Override
    public int[] b7stadtbild$boden() {
        return b7stadtbild$boden;
    }

    @Override
    public void b7stadtbild$setzeBoden(int[] boden) {
        b7stadtbild$boden = boden;
    }

    @Override
    public Object b7stadtbild$vorMaske() {
        return b7stadtbild$vorMaske;
    }

    @Override
    public void b7stadtbild$setzeVorMaske(Object maske) {
        b7stadtbild$vorMaske = maske;
    }
}
