/*
 * Reads a player's Fair Terms rank and equipment basis points on the server thread, then checks
 * that the progression reads and the player's session did not move while they were taken. observe
 * collects one consistent view, and a thread-local flag turns any nested read into a failure for
 * both calls. pricingRank and pricingQuote turn that view into a price input. admit keeps the view
 * inside an Admission, whose stillCurrent reads again and compares the two views just before an
 * exchange. unchangedInventory is a separate check that compares the player's inventory against a
 * currency snapshot.
 */
package de.quavero.settlements.runtime.economy;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.EquipmentTradeApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.Optional;

import net.minecraft.core.NonNullList;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/** Reads Fair Terms from the server-authoritative progression view and guards instant exchanges. */
public final class FairTermsAccess {
    /**
     * Holds an array only while observe is reading on this thread. A nested observe call sets its
     * single element to true, which makes the outer read return null as well as the nested one.
     */
    private static final ThreadLocal<boolean[]> READING = new ThreadLocal<>();

    private FairTermsAccess() {
    }

    /** Returns the server-verified rank for price formation, or -1 when it cannot be read. */
    public static int pricingRank(Player player) {
        // Failure gives -1. A readable player with no skill snapshot gives 0 through priceRank, so
        // the two cases stay apart.
        Observation before = observe(player);
        return before == null ? -1 : before.priceRank();
    }

    /**
     * Returns null on failure rather than -1. Rank and basis points come from the same
     * observation, so they can't mix two different reads.
     */
    public static PriceQuote pricingQuote(Player player) {
        Observation before = observe(player);
        return before == null ? null
                : new PriceQuote(before.priceRank(), before.equipment().basisPoints());
    }

    /** Opens an admission gate that requires the given rank and no equipment basis points. */
    public static Admission admit(Player player, int requiredRank) {
        // A required value of 0 means this overload admits only while the equipment quote reads
        // exactly 0 basis points.
        return admit(player, requiredRank, 0);
    }

    /** Opens an admission gate bound to both entitlement and equipment-resource views. */
    public static Admission admit(Player player, int requiredRank, int requiredEquipmentBasisPoints) {
        // Admission needs a successful observation and an exact match. Otherwise null is returned,
        // not a refused Admission.
        Observation before = observe(player);
        return before != null && admits(before.priceRank(), before.equipment().basisPoints(),
                requiredRank, requiredEquipmentBasisPoints) ? new Admission(before) : null;
    }

    static boolean admits(int rank, int equipmentBasisPoints, int requiredRank,
            int requiredEquipmentBasisPoints) {
        // Both values must match exactly, not merely reach the minimum: rank 3 against
        // requiredRank 2 is refused. A negative requirement always fails, so the -1 failure rank
        // can never be admitted. The required basis points must be 0 or 500, so 250 is refused
        // even when the equipment reads 250.
        return requiredRank >= 0 && rank == requiredRank && validEquipmentBasisPoints(requiredEquipmentBasisPoints)
                && equipmentBasisPoints == requiredEquipmentBasisPoints;
    }

    static boolean validEquipmentBasisPoints(int equipmentBasisPoints) {
        return equipmentBasisPoints == 0
                || equipmentBasisPoints == 500;
    }

    static boolean sameProjection(Optional<CharacterSkillRanks.Snapshot> before,
                                  Optional<CharacterSkillRanks.Snapshot> after) {
        // Optional.equals treats two empty optionals as equal; otherwise both must be present with
        // equal snapshots.
        return before.equals(after);
    }

    /** Verifies that the complete deterministic inventory image is unchanged. */
    public static boolean unchangedInventory(Player player,
                                             CurrencyAdapter.InventorySnapshot snapshot) {
        // Compares slot by slot with ItemStack.matches, so item, count and components must all
        // agree. A size mismatch fails before any slot is read.
        NonNullList<ItemStack> items = player.getInventory().items;
        if (items.size() != snapshot.items().size()) return false;
        for (int slot = 0; slot < items.size(); slot++) {
            if (!ItemStack.matches(items.get(slot), snapshot.items().get(slot))) return false;
        }
        // Index 40 is the offhand slot in the vanilla Inventory numbering, checked after the main
        // item list.
        return ItemStack.matches(player.getInventory().getItem(40), snapshot.offhand());
    }

    private static Observation observe(Player player) {
        boolean[] active = READING.get();
        // A nested call marks the outer read as spoiled and returns before its own try block, so
        // it never clears the outer flag.
        if (active != null) {
            active[0] = true;
            return null;
        }
        // Only a live, non-spectator ServerPlayer on the server thread is read, and only if the
        // player list holds this exact instance. An outdated player object is therefore refused.
        if (!(player instanceof ServerPlayer serverPlayer)) return null;
        ServerLevel level = serverPlayer.serverLevel();
        MinecraftServer server = level.getServer();
        if (!server.isSameThread() || serverPlayer.isRemoved() || !serverPlayer.isAlive() || serverPlayer.isSpectator()
                || server.getPlayerList().getPlayer(serverPlayer.getUUID()) != serverPlayer) return null;
        boolean[] reentry = new boolean[]{false};
        READING.set(reentry);
        try {
            // Records identities and hand-item copies before calling out. The copies catch
            // in-place changes to the same stack that the identity checks would miss.
            AbstractContainerMenu menu = serverPlayer.containerMenu;
            ServerGamePacketListenerImpl connection = serverPlayer.connection;
            boolean creative = serverPlayer.getAbilities().instabuild;
            Inventory inventory = serverPlayer.getInventory();
            int slot = inventory.selected;
            ItemStack main = serverPlayer.getMainHandItem();
            ItemStack off = serverPlayer.getOffhandItem();
            ItemStack mainCopy = main.copy();
            ItemStack offCopy = off.copy();
            long worldTime = level.getGameTime();
            // Skill and ledger snapshots are read before and after the equipment read. Any
            // difference between the two pairs means state changed during the reads, and the view
            // is dropped.
            Optional<CharacterSkillRanks.Snapshot> firstSkill = CharacterProgressionApi
                    .skillRanksSnapshot(server, serverPlayer.getUUID());
            Optional<CharacterProgressionApi.Snapshot> firstLedger =
                    CharacterProgressionApi.snapshot(serverPlayer.getUUID());
            EquipmentTradeApi.Quote equipment =
                    EquipmentTradeApi.read(serverPlayer);
            Optional<CharacterSkillRanks.Snapshot> secondSkill = CharacterProgressionApi
                    .skillRanksSnapshot(server, serverPlayer.getUUID());
            Optional<CharacterProgressionApi.Snapshot> secondLedger = CharacterProgressionApi
                    .snapshot(serverPlayer.getUUID());
            if (equipment == null
                    || !firstSkill.equals(secondSkill)
                            || !firstLedger.equals(secondLedger)) return null;
            // A skill snapshot needs a ledger whose revision equals the snapshot's ownerRevision.
            // A missing skill snapshot is allowed and yields rank 0.
            if (firstSkill.isPresent() && (firstLedger.isEmpty()
                    || firstSkill.orElseThrow().ownerRevision()
                            != firstLedger.orElseThrow().revision())) return null;
            // The flag is checked on both sides of current(), because that supplier can itself
            // reach observe.
            if (reentry[0]) return null;
            if (!equipment.current().getAsBoolean()) return null;
            if (reentry[0]) return null;
            // The player, hand items and session must be exactly what they were before the reads.
            if (serverPlayer.level() != level || level.getGameTime() != worldTime
                    || !server.isSameThread() || serverPlayer.containerMenu != menu
                    || serverPlayer.connection != connection
                    || serverPlayer.getAbilities().instabuild != creative
                    || serverPlayer.hasDisconnected()
                    || serverPlayer.getInventory() != inventory
                    || inventory.selected != slot
                    || serverPlayer.getMainHandItem() != main
                    || serverPlayer.getOffhandItem() != off
                    || !ItemStack.matches(main, mainCopy)
                    || !ItemStack.matches(off, offCopy)
                    || serverPlayer.isRemoved()
                    || !serverPlayer.isAlive() || serverPlayer.isSpectator()
                    || server.getPlayerList().getPlayer(serverPlayer.getUUID())
                            != serverPlayer) return null;
            // A last flag check covers calls made inside the session comparisons above.
            return reentry[0] ? null : new Observation(serverPlayer, level,
                    menu, inventory, slot, main, off, mainCopy, offCopy, firstSkill,
                    firstLedger,
                    equipment, connection, creative);
        } catch (LinkageError | RuntimeException optionalSurfaceFailure) {
            return null;
        } finally {
            // Clearing the flag here means the next top-level read on this thread starts fresh,
            // even after an exception.
            READING.remove();
        }
    }

    /**
     * Wraps the observation that passed admit. stillCurrent is meant for the moment the exchange
     * happens.
     */
    public static final class Admission {
        private final Observation before;
        private Admission(Observation before) { this.before = before; }
        /**
         * The quote is checked first, then a fresh observation must match the stored one in
         * identities, basis points, skill snapshot and ledger, and the quote must still be current
         * afterwards. An equal snapshot implies an unchanged rank, so the rank is not re-tested.
         */
        public boolean stillCurrent() {
            if (!before.equipment().current().getAsBoolean()) return false;
            Observation after = observe(before.player());
            return after != null && before.sameBasis(after)
                    && sameProjection(before.snapshot(), after.snapshot())
                    && before.ledger().equals(after.ledger())
                    && before.equipment().current().getAsBoolean();
        }
    }

    /** One server-authored Fair Terms input valid at the current exchange boundary. */
    public record PriceQuote(int rank, int equipmentBasisPoints) {
    }

    /**
     * sameBasis compares by identity and stack content; the record's generated equals is not used
     * for this.
     */
    private record Observation(
            ServerPlayer player, ServerLevel level, AbstractContainerMenu menu,
            Inventory inventory, int selectedSlot, ItemStack main, ItemStack offhand,
            ItemStack mainCopy, ItemStack offhandCopy,
            Optional<CharacterSkillRanks.Snapshot> snapshot,
            Optional<CharacterProgressionApi.Snapshot> ledger,
            EquipmentTradeApi.Quote equipment,
            ServerGamePacketListenerImpl connection, boolean creative) {
        int priceRank() {
            // No skill snapshot gives rank 0.
            return snapshot.map(value -> value.rank(de.ixvenia.dtccore.api.skill.CharacterSkillRanks.Role.FAIR_TERMS)).orElse(0);
        }

        boolean sameBasis(Observation after) {
            // Player, level, menu, inventory, connection and hand stacks must be the very same
            // objects. The hand copies are compared by content.
            return player == after.player && level == after.level
                    && menu == after.menu && inventory == after.inventory
                    && connection == after.connection && creative == after.creative
                    && equipment.basisPoints() == after.equipment.basisPoints()
                    && selectedSlot == after.selectedSlot && main == after.main
                    && offhand == after.offhand
                    && ItemStack.matches(mainCopy, after.mainCopy)
                    && ItemStack.matches(offhandCopy, after.offhandCopy);
        }
    }
}
