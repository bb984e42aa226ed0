// Stand-in for b7_core (de.ixvenia.dtccore.api.ConfirmedItemReceipt): reports items a player was confirmed to receive; b7_core's listeners (quests, statistics) read them. Kept per player here.
package de.ixvenia.dtccore.api;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class ConfirmedItemReceipt {
    public enum Kind { INVENTORY_INSERT, PLAYER_ACQUISITION }

    public record Receipt(Kind kind, ItemStack prototype, int count) {}

    private static final Map<UUID, List<Receipt>> RECEIPTS = new ConcurrentHashMap<>();

    private ConfirmedItemReceipt() {}

    public static void confirmedInventoryInsert(ServerPlayer player, ItemStack prototype, int count) {
        record(player, Kind.INVENTORY_INSERT, prototype, count);
    }

    public static void confirmedPlayerAcquisition(ServerPlayer player, ItemStack prototype, int count) {
        record(player, Kind.PLAYER_ACQUISITION, prototype, count);
    }

    public static List<Receipt> receipts(UUID player) {
        return List.copyOf(RECEIPTS.getOrDefault(player, List.of()));
    }

    private static void record(ServerPlayer player, Kind kind, ItemStack prototype, int count) {
        if (count <= 0 || prototype.isEmpty()) throw new IllegalArgumentException("confirmed receipt needs a positive count");
        RECEIPTS.computeIfAbsent(player.getUUID(), ignored -> new CopyOnWriteArrayList<>()).add(new Receipt(kind, prototype.copyWithCount(1), count));
    }
}
