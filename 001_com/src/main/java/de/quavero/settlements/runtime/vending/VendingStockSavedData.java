/*
 * Keeps a count of units reserved per vending node, stock epoch and item, and saves the whole
 * ledger as one JSON string. `get` loads or creates the instance and then runs a one-time pass
 * that drops entries for items the registry no longer has. `reserveOne` adds a unit up to the
 * cycle quantity and prunes old epochs, `rollbackOne` takes one back, and `remaining` reports what
 * is left. If the saved data cannot be decoded or fails validation, the instance is marked
 * unhealthy. An unhealthy instance refuses every reservation, reports zero stock and saves a fixed
 * sentinel string instead of a ledger.
 */
package de.quavero.settlements.runtime.vending;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;
import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.runtime.DtcSettlements;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/** Persistent ledger of paid vending purchases. */
public final class VendingStockSavedData extends Port211.CodecSavedData {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Saved in place of the ledger while the persisted data is invalid. */
    private static final String INVALID_LEDGER_SENTINEL = "!DTC_VENDING_LEDGER_INVALID!";

    /**
     * Maps the whole ledger to and from a single string: `decode` runs on load and `encode` on
     * save.
     */
    private static final Codec<VendingStockSavedData> CODEC = Codec.STRING.xmap(
            VendingStockSavedData::decode, VendingStockSavedData::encode);

    /**
     * Pairs the saved-data id with the no-argument factory, used when nothing is stored yet, and
     * the codec; `get` uses both.
     */
    public static final Port211.SavedType<VendingStockSavedData> TYPE = new Port211.SavedType<>(
            DtcSettlements.id("vending_stock"),
            VendingStockSavedData::new,
            CODEC);

    /**
     * JSON shape of the ledger, a flat list of entries, because the map's keys are records rather
     * than strings.
     */
    private record Persistence(List<Purchase> purchases) {
    }

    private record Purchase(StockKey key, int quantity) {
    }

    /**
     * Identity of one counter; record equality makes equal fields hit the same map entry.
     */
    private record StockKey(String stableNodeKey, long epoch, String itemId) {
    }

    /**
     * Units consumed per key. Every stored value is at least 1, because `reserveOne` only stores
     * `used + 1` and `rollbackOne` removes the key instead of storing 0.
     */
    private final Map<StockKey, Integer> purchased = new HashMap<>();
    /**
     * Fixed at construction and never changed, so a bad load stays failed for the life of the
     * instance.
     */
    private final boolean healthy;
    /**
     * Not persisted, so reconciliation runs once per loaded instance.
     */
    private boolean registryReconciled;
    /**
     * Highest epoch already pruned for; starting at `Long.MIN_VALUE` makes the first reservation
     * prune.
     */
    private long lastMaintenanceEpoch = Long.MIN_VALUE;
    private int maintenanceRuns;

    public VendingStockSavedData() {
        this.healthy = true;
    }

    private VendingStockSavedData(boolean healthy) {
        this.healthy = healthy;
    }

    /**
     * The whole list is validated before anything is inserted, so a failed load leaves the map
     * empty.
     */
    private VendingStockSavedData(Persistence persisted) {
        String validationError = validatePersistence(persisted);
        this.healthy = validationError == null;
        if (!healthy) {
            LOGGER.error("DTC vending stock persistence is invalid ({}); all paid vending purchases fail closed until a valid backup is restored", validationError);
            return;
        }
        for (Purchase purchase : persisted.purchases()) {
            purchased.put(purchase.key(), purchase.quantity());
        }
    }

    /**
     * Reconciliation is called on every lookup, but the flag limits the real work to the first
     * call.
     */
    public static VendingStockSavedData get(MinecraftServer server) {
        VendingStockSavedData data = SrvPort.storage(server)
                .computeIfAbsent(TYPE.factory(), TYPE.name());
        data.reconcileRegistry();
        return data;
    }

    /**
     * Arguments are validated before the health check, so bad input throws even when unhealthy.
     * For example, a cycle quantity of 5 with 3 used gives 2; if more are used than the quantity
     * allows, the result is clamped to 0.
     */
    public synchronized int remaining(String stableNodeKey, long epoch, String itemId, int cycleQuantity) {
        validate(stableNodeKey, epoch, itemId, cycleQuantity);
        if (!healthy) {
            return 0;
        }
        int used = purchased.getOrDefault(new StockKey(stableNodeKey, epoch, itemId), 0);
        return Math.max(0, cycleQuantity - used);
    }

    synchronized boolean reserveOne(
            String stableNodeKey,
            long epoch,
            String itemId,
            int cycleQuantity
    ) {
        validate(stableNodeKey, epoch, itemId, cycleQuantity);
        if (!healthy) {
            return false;
        }
        // Pruning runs before the lookup and never removes keys of the current epoch, so this
        // reservation's counter survives it.
        maintainEpoch(epoch);
        StockKey key = new StockKey(stableNodeKey, epoch, itemId);
        int used = purchased.getOrDefault(key, 0);
        // With a cycle quantity of 3, reservations succeed at used 0, 1 and 2 and fail once used
        // reaches 3.
        if (used >= cycleQuantity) {
            return false;
        }
        purchased.put(key, used + 1);
        setDirty();
        return true;
    }

    /**
     * Takes no cycle quantity and does not prune, so it works on whatever counter is still stored.
     */
    synchronized void rollbackOne(String stableNodeKey, long epoch, String itemId) {
        validateIdentity(stableNodeKey, epoch, itemId);
        if (!healthy) {
            return;
        }
        StockKey key = new StockKey(stableNodeKey, epoch, itemId);
        int used = purchased.getOrDefault(key, 0);
        // A rollback with nothing to undo is logged and ignored, so a count never goes below zero.
        if (used <= 0) {
            LOGGER.error("DTC rejected an unmatched vending reservation rollback for {} / {} / {}",
                    stableNodeKey, epoch, itemId);
            return;
        }
        // Removing at 1 keeps every stored value positive, which `validatePersistence` requires on
        // the next load.
        if (used == 1) {
            purchased.remove(key);
        } else {
            purchased.put(key, used - 1);
        }
        setDirty();
    }

    private static void validate(String stableNodeKey, long epoch, String itemId, int cycleQuantity) {
        validateIdentity(stableNodeKey, epoch, itemId);
        // The upper bound is the service's per-offer limit of 8.
        if (cycleQuantity <= 0 || cycleQuantity > VendingStockService.MAXIMUM_CYCLE_QUANTITY) {
            throw new IllegalArgumentException("invalid vending cycle quantity");
        }
    }

    private static void validateIdentity(String stableNodeKey, long epoch, String itemId) {
        if (stableNodeKey == null || stableNodeKey.isBlank() || stableNodeKey.length() > 256) {
            throw new IllegalArgumentException("invalid stable vending node key");
        }
        // The item ID must be a lowercase namespace:path of at most 256 characters and must not be
        // the currency item.
        if (itemId == null || itemId.length() > 256 || !itemId.matches("[a-z0-9_.-]+:[a-z0-9/._-]+") ||
                "b7_core:dollars".equals(itemId)) {
            throw new IllegalArgumentException("invalid vending item ID");
        }
        if (epoch < 0) {
            throw new IllegalArgumentException("invalid vending epoch");
        }
    }

    /**
     * Prunes only when the epoch moves past the last one handled. Reaching epoch 10 removes keys
     * below epoch 8, so epochs 8, 9, 10 and any later ones stay. `maintenanceRuns` counts these
     * passes.
     */
    private void maintainEpoch(long epoch) {
        if (epoch <= lastMaintenanceEpoch) {
            return;
        }
        lastMaintenanceEpoch = epoch;
        maintenanceRuns++;
        if (purchased.keySet().removeIf(key -> key.epoch() < epoch - 2L)) {
            setDirty();
        }
    }

    /**
     * IDs that fail to parse count as missing, so their entries are removed like unregistered
     * items.
     */
    private synchronized void reconcileRegistry() {
        reconcileRegistry(itemId -> {
            try {
                return BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(itemId)).isPresent();
            } catch (RuntimeException exception) {
                return false;
            }
        });
    }

    /**
     * Removes persisted stock for items no longer registered.
     */
    synchronized int reconcileRegistry(java.util.function.Predicate<String> itemExists) {
        // Returns the number of entries removed, or 0 if already run or unhealthy. The flag is set
        // before scanning, so a predicate that throws does not cause a retry.
        if (registryReconciled || !healthy) return 0;
        registryReconciled = true;
        java.util.Set<String> removedItemIds = new java.util.HashSet<>();
        int before = purchased.size();
        purchased.keySet().removeIf(key -> {
            boolean missing = !itemExists.test(key.itemId());
            if (missing) {
                removedItemIds.add(key.itemId());
            }
            return missing;
        });
        int removed = before - purchased.size();
        if (removed > 0) {
            setDirty();
            // The log lists at most 20 IDs, sorted, however many were removed.
            List<String> examples = removedItemIds.stream().sorted().limit(20).toList();
            LOGGER.warn("DTC cleaned {} persisted vending stock entries for unavailable registry items ({} distinct; first IDs: {})",
                    removed, removedItemIds.size(), examples);
        }
        return removed;
    }

    synchronized String encode() {
        if (!healthy) {
            return INVALID_LEDGER_SENTINEL;
        }
        List<Purchase> entries = new ArrayList<>();
        purchased.forEach((key, quantity) -> entries.add(new Purchase(key, quantity)));
        // Sorting by node, epoch and item makes the saved text independent of `HashMap` iteration
        // order.
        entries.sort(Comparator.comparing((Purchase purchase) -> purchase.key().stableNodeKey())
                .thenComparingLong(purchase -> purchase.key().epoch())
                .thenComparing(purchase -> purchase.key().itemId()));
        return DtcJson.toJson(new Persistence(List.copyOf(entries)));
    }

    static VendingStockSavedData decode(String json) {
        try {
            Persistence persisted = DtcJson.fromJson(json, Persistence.class);
            // A null result, such as JSON null, is treated as invalid rather than as an empty
            // ledger.
            return persisted == null ? new VendingStockSavedData(false) : new VendingStockSavedData(persisted);
        } catch (RuntimeException exception) {
            LOGGER.error("DTC vending stock persistence could not be decoded; paid vending fails closed", exception);
            return new VendingStockSavedData(false);
        }
    }

    /**
     * Returns a description of the first problem found, or null when valid. Duplicate keys are
     * rejected because putting them into the map would silently drop one quantity.
     */
    private static String validatePersistence(Persistence persisted) {
        if (persisted == null || persisted.purchases() == null) {
            return "missing purchases list";
        }
        Set<StockKey> seenKeys = new HashSet<>();
        for (int index = 0; index < persisted.purchases().size(); index++) {
            Purchase purchase = persisted.purchases().get(index);
            if (purchase == null || purchase.key() == null) {
                return "null purchase at index " + index;
            }
            try {
                validateIdentity(
                        purchase.key().stableNodeKey(),
                        purchase.key().epoch(),
                        purchase.key().itemId()
                );
            } catch (IllegalArgumentException exception) {
                return "invalid purchase key at index " + index + ": " + exception.getMessage();
            }
            if (purchase.quantity() <= 0 ||
                    purchase.quantity() > VendingStockService.MAXIMUM_CYCLE_QUANTITY) {
                return "invalid consumed quantity at index " + index;
            }
            if (!seenKeys.add(purchase.key())) {
                return "duplicate purchase key at index " + index;
            }
        }
        return null;
    }

    /**
     * Package-level view of the load state and the prune count.
     */
    boolean healthy() {
        return healthy;
    }

    int maintenanceRuns() {
        return maintenanceRuns;
    }
}
