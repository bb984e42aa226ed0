/*
 * Connects claims to the core mod: levels for Schutz come from character progression snapshots,
 * and a protection provider denies actions inside foreign claims. The level lookup is replaced on
 * each call to an, while the provider is registered only once.
 */
package de.calsator.gemeinschaft;

import de.ixvenia.dtccore.api.AreaProtectionApi;
import de.ixvenia.dtccore.api.CharacterProgressionApi;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Anbindung an den Kern: Stufen kommen aus {@link CharacterProgressionApi},
 * fremde Ansprueche werden ueber {@link AreaProtectionApi} geschuetzt.
 */
final class KernBruecke {

    private static final String SCHLUESSEL = "land_claim";

    /**
     * Keeps the provider from being registered a second time when an runs again.
     */
    private static boolean registriert;

    private KernBruecke() {}

    static void an() {
        // Stufe aus dem Kern, -1 ohne Eintrag
        Schutz.stufe = uuid ->
                CharacterProgressionApi.snapshot(uuid)
                        .map(CharacterProgressionApi.Snapshot::level)
                        .orElse(-1);
        if (registriert) {
            return;
        }
        registriert = true;
        AreaProtectionApi.registerProvider(
                ResourceLocation.fromNamespaceAndPath(Gemeinschaft.ID, SCHLUESSEL),
                (welt, pos, aktion, entity) -> {
                    // Non-players, creative and spectator players, and positions outside any
                    // foreign claim all pass.
                    if (!(entity instanceof ServerPlayer spieler)) {
                        return AreaProtectionApi.Decision.PASS;
                    }
                    if (spieler.isCreative() || spieler.isSpectator()) {
                        return AreaProtectionApi.Decision.PASS;
                    }
                    Daten.Anspruch von = Schutz.fremderAnspruch(welt.getServer(),
                            Mc.dim(welt), pos.getX(), pos.getZ(), spieler.getStringUUID());
                    if (von == null) {
                        return AreaProtectionApi.Decision.PASS;
                    }
                    // Placing inside a foreign claim is always denied and the player is told.
                    // Other operations are denied only when Schutz.haerte is infinite, which
                    // leaves slower breaking to the break-speed handler in Ereignisse.
                    if (aktion == AreaProtectionApi.Operation.PLACE) {
                        Anzeige.verweigert(spieler, von);
                        return AreaProtectionApi.Decision.DENY;
                    }
                    // sonstige Aktionen nur bei unbegrenzter Haerte verweigern
                    return Schutz.haerte(welt.getServer(), von) == Double.POSITIVE_INFINITY
                            ? AreaProtectionApi.Decision.DENY
                            : AreaProtectionApi.Decision.PASS;
                });
    }
}
