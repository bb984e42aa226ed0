package de.calsator.gemeinschaft;

import de.ixvenia.dtccore.B7CoreRegeln;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;

/**
 * Die Mehrspieler-Regeln der Welt. Mit {@code b7_core} kommen die Werte aus
 * dessen Welteinstellungen, sonst gelten die Vorgaben.
 */
public final class Regeln {

    /**
     * Eine Regel; {@code art} bestimmt die Anzeige: 1 Tage, 2 Zahl, 3 Minuten,
     * 0 ein eigener Text je Wert.
     */
    public record Regel(String key, int art, int vorgabe) {}

    public static final List<Regel> ALLE = List.of(
            new Regel("landClaimSize", 2, 41),
            new Regel("landClaimDeadZone", 2, 30),
            new Regel("landClaimCount", 2, 3),
            new Regel("landClaimExpiryTime", 1, 7),
            new Regel("landClaimOfflineDelay", 3, 0),
            new Regel("landClaimOnlineDurabilityModifier", 2, 4),
            new Regel("landClaimOfflineDurabilityModifier", 2, 4),
            new Regel("landClaimDecayMode", 0, 0),
            new Regel("playerKillingMode", 0, 3),
            new Regel("playerSafeZoneLevel", 2, 5),
            new Regel("playerSafeZoneHours", 2, 5),
            new Regel("bedrollDeadZoneSize", 2, 15),
            new Regel("bedrollExpiryTime", 1, 45),
            new Regel("dayMinutes", 3, 60),
            new Regel("partySharedKillRange", 2, 100));

    private Regeln() {}

    /** Wert der Regel; unbekannte Schluessel geben 0. */
    public static int wert(MinecraftServer server, String key) {
        int vorgabe = 0;
        for (Regel regel : ALLE) {
            if (regel.key().equals(key)) {
                vorgabe = regel.vorgabe();
                break;
            }
        }
        if (server != null && ModList.get().isLoaded("b7_core")) {
            return B7CoreRegeln.wert(server, key, vorgabe);
        }
        return vorgabe;
    }
}
