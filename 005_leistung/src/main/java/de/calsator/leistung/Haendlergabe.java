package de.calsator.leistung;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.item.ItemStack;

/**
 * Gegenstände, die der Spieler nur zurückbekommt (etwa die abgenommene Lampe): sie gelten nicht
 * als Gabe, über die eine Meldung erscheint.
 */
public final class Haendlergabe {
    private static final Set<ItemStack> STILL = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<>()));

    private Haendlergabe() {
    }

    public static void still(ItemStack stapel) {
        STILL.add(stapel);
    }
}
