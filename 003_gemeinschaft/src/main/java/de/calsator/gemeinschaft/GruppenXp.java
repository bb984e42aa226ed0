/*
 * Shares kill experience within the killer's group. For a kill credited to a server player, each
 * other online, living group member gets 80 percent of the awarded amount through
 * CharacterProgressionApi, provided they are in the same level and within the configured range of
 * the victim. Each award carries a key derived from victim and member.
 */
package de.calsator.gemeinschaft;

import de.ixvenia.dtccore.api.CharacterProgressionApi;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Geteilte Kill-XP: Gruppenmitglieder in Reichweite des Getoeteten bekommen
 * 80% der XP ueber die Kern-API gutgeschrieben.
 */
public final class GruppenXp {

    private GruppenXp() {}

    public static void teilen(LivingEntity ausgewiesen, int gewaehrt) {
        // A null victim or a non-positive amount is ignored.
        if (ausgewiesen == null || gewaehrt <= 0) {
            return;
        }
        if (!(ausgewiesen.getKillCredit() instanceof ServerPlayer quelle)) {
            return;
        }
        MinecraftServer server = Mc.server(quelle);
        int reichweite = Regeln.wert(server, "partySharedKillRange");
        // A range of zero or less disables sharing.
        if (reichweite <= 0) {
            return;
        }
        Daten.Gruppe gruppe = Daten.gruppeVon(quelle.getStringUUID());
        if (gruppe == null) {
            return;
        }
        // The share is 80 percent rounded, with a minimum of 1: 7 gives 5.6, rounded to 6, and 1
        // gives 0.8, rounded to 1.
        long teil = Math.max(1L, Math.round(gewaehrt * 0.8));
        for (String mitglied : gruppe.mitglieder) {
            if (mitglied.equals(quelle.getStringUUID())) {
                continue;
            }
            ServerPlayer andere = server.getPlayerList().getPlayer(UUID.fromString(mitglied));
            if (andere == null || andere.isDeadOrDying()) {
                continue;
            }
            if (Mc.level(andere) != Mc.level(quelle)) {
                continue;
            }
            // Compares squared distance with the squared range as a double, so large ranges cannot
            // overflow int; range 32 allows a squared distance of at most 1024.
            if (andere.distanceToSqr(ausgewiesen) > (double) reichweite * reichweite) {
                continue;
            }
            try {
                Optional<CharacterProgressionApi.Snapshot> andereSnap =
                        CharacterProgressionApi.snapshot(andere.getUUID());
                // Members without a snapshot are skipped, because the snapshot's revision goes
                // into the request.
                if (andereSnap.isEmpty()) {
                    continue;
                }
                // fester Schluessel je Opfer und Mitglied, damit nichts doppelt vergeben wird
                UUID key = UUID.nameUUIDFromBytes(
                        ("b7g-gruppe:" + ausgewiesen.getUUID() + ":" + mitglied)
                                .getBytes(StandardCharsets.UTF_8));
                CharacterProgressionApi.award(andere.getUUID(),
                        new CharacterProgressionApi.AwardRequest(
                                CharacterProgressionApi.AwardSource.KILL_CONFIRMED,
                                key, teil, andereSnap.get().revision()));
            } catch (RuntimeException unwichtig) {
                // A runtime failure for one member is logged at debug level and the loop goes on
                // with the next member.
                Daten.LOG.debug("Gruppen-XP fuer {} nicht vergeben", mitglied, unwichtig);
            }
        }
    }
}
