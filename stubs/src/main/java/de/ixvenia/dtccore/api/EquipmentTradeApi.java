// Stand-in for b7_core (de.ixvenia.dtccore.api.EquipmentTradeApi): the trade bonus (basis points) a player's worn equipment gives. No trade equipment exists without b7_gear, so the bonus is 0.
package de.ixvenia.dtccore.api;

import java.util.function.BooleanSupplier;
import net.minecraft.server.level.ServerPlayer;

public final class EquipmentTradeApi {
    /** The bonus, and a check that the equipment it was read from is unchanged. */
    public record Quote(int basisPoints, BooleanSupplier current) {}

    private EquipmentTradeApi() {}

    public static Quote read(ServerPlayer player) {
        int changes = player.getInventory().getTimesChanged();
        return new Quote(0, () -> player.getInventory().getTimesChanged() == changes);
    }
}
