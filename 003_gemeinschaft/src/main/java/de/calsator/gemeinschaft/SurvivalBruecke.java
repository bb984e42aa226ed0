package de.calsator.gemeinschaft;

import com.ixnovik.survival.xp.B7Regeln;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;

/**
 * Anbindung an {@code b7_survival}: die Regeln der Gemeinschaft bekommen eine
 * eigene Seite in dessen Welteinstellungen, und die Kill-XP eines Getoeteten
 * wird mit der Gruppe des Toeters geteilt ({@link GruppenXp}).
 */
final class SurvivalBruecke {

    private static boolean an;

    private SurvivalBruecke() {}

    static void an() {
        if (an) {
            return;
        }
        an = true;
        List<String> seite = new ArrayList<>();
        for (Regeln.Regel regel : Regeln.ALLE) {
            seite.add(regel.key());
        }
        B7Regeln.SEITEN.add(List.copyOf(seite));
        NeoForge.EVENT_BUS.addListener(SurvivalBruecke::kill);
    }

    private static void kill(LivingExperienceDropEvent event) {
        GruppenXp.teilen(event.getEntity(), event.getDroppedExperience());
    }
}
