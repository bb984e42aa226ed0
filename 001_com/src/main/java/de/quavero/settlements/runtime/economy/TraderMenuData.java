/*
 * Holds one snapshot of a trader menu and moves it over a RegistryFriendlyByteBuf: write emits a
 * version number and then every field in a fixed order, and read takes them back in that same
 * order. Each nested view record has a private read/write pair that only its parent calls, so one
 * buffer carries the whole tree. Optional views go on the wire as a boolean presence flag,
 * followed by the body only when the flag is true. Every decoded value passes back through the
 * canonical constructors, so data read from the buffer faces the same tier, size and uniqueness
 * checks as data built on the server.
 */
package de.quavero.settlements.runtime.economy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;

public record TraderMenuData(
    UUID traderUuid,
    UUID settlementUuid,
    String traderName,
    String specialization,
    long worldDay,
    long stockEpoch,
    int highestUnlockedTier,
    List<TierOfferView> tierOffers,
    Map<String, SellQuoteView> sellQuotes,
    ActiveMissionView activeMission,
    boolean progressionActive,
    int progressionValue,
    int progressionThreshold,
    RouteOfferView routeOffer,
    ActiveRouteView activeRoute,
    boolean finalTierUnlocked
) {
    /**
     * First varint on the wire; read rejects any other value, so both sides must run the same
     * layout.
     */
    public static final int WIRE_VERSION = 2;
    /**
     * Upper bound on sell quote entries, checked in the constructor and again in read before the
     * map is allocated.
     */
    private static final int MAXIMUM_SELL_QUOTE_PAYLOAD = 4_096;

    /**
     * Rules kept here: highest tier in 1..6, exactly one TierOfferView per unlocked tier in the
     * order T1..highest, and quotes keyed by their own item ID. For example, highest 3 needs
     * offers for tiers 1, 2 and 3 at indices 0, 1 and 2.
     */
    public TraderMenuData {
        if (highestUnlockedTier < 1 || highestUnlockedTier > 6) {
            throw new IllegalArgumentException("highest unlocked tier must be 1..6");
        }
        // The list is copied before the checks, so the checks see the same list the record keeps.
        tierOffers = List.copyOf(tierOffers);
        if (tierOffers.size() != highestUnlockedTier) {
            throw new IllegalArgumentException("one offer set is required for every unlocked tier");
        }
        for (int index = 0; index < tierOffers.size(); index++) {
            if (tierOffers.get(index).tier() != index + 1) {
                throw new IllegalArgumentException("tier offer sets must be ordered T1..highest");
            }
        }
        // A null map is rejected with an IllegalArgumentException here, before the loop below
        // would dereference it.
        if (sellQuotes == null || sellQuotes.size() > MAXIMUM_SELL_QUOTE_PAYLOAD) {
            throw new IllegalArgumentException("sell quote payload exceeds bounded menu size");
        }
        // Sorting by item ID makes write emit quotes in one fixed order whatever the caller's map
        // order was; keys "b" and "a" end up stored as a, b.
        final var ordered = new TreeMap<String, SellQuoteView>();
        for (final var entry : sellQuotes.entrySet()) {
            final var quote = entry.getValue();
            // The null key is tested before TreeMap.put, which does not accept null keys under
            // natural ordering.
            if (entry.getKey() == null || quote == null || !entry.getKey().equals(quote.itemId())) {
                throw new IllegalArgumentException("sell quote map key must match its item ID");
            }
            ordered.put(entry.getKey(), quote);
        }
        sellQuotes = Collections.unmodifiableMap(new LinkedHashMap<>(ordered));
        // The value is not checked against the threshold, so a value above the threshold is
        // accepted.
        if (progressionValue < 0 || progressionThreshold < 1) {
            throw new IllegalArgumentException("invalid progression display values");
        }
    }

    /**
     * Tiers are 1-based while the list is 0-based: tier(2) returns tierOffers.get(1). The list
     * size equals highestUnlockedTier, so this bound is also the unlocked range.
     */
    public TierOfferView tier(int tier) {
        if (tier < 1 || tier > tierOffers.size()) {
            throw new IllegalArgumentException("tier is not unlocked: " + tier);
        }
        return tierOffers.get(tier - 1);
    }

    /**
     * Reads fields in exactly the order write emits them. Counts are range-checked before any list
     * or map is allocated, and the checks that tie fields together (count against highest tier,
     * tier order, key matching) come from the constructor at the end.
     */
    public static TraderMenuData read(RegistryFriendlyByteBuf buffer) {
        final var version = buffer.readVarInt();
        if (version != WIRE_VERSION) {
            throw new IllegalArgumentException("unsupported trader menu quote version");
        }
        final var trader = buffer.readUUID();
        final var settlement = buffer.readUUID();
        // These length limits match the ones write uses for the same fields.
        final var name = buffer.readUtf(128);
        final var specialization = buffer.readUtf(32);
        final var day = buffer.readVarLong();
        final var epoch = buffer.readVarLong();
        final var highest = buffer.readVarInt();
        // The tier count is sent apart from the highest tier; the constructor rejects any decode
        // where the two differ.
        final var tierCount = buffer.readVarInt();
        if (tierCount < 1 || tierCount > 6) {
            throw new IllegalArgumentException("invalid trader tier set count " + tierCount);
        }
        final var offers = new ArrayList<TierOfferView>(tierCount);
        for (int index = 0; index < tierCount; index++) {
            offers.add(TierOfferView.read(buffer));
        }
        final var quoteCount = buffer.readVarInt();
        if (quoteCount < 0 || quoteCount > MAXIMUM_SELL_QUOTE_PAYLOAD) {
            throw new IllegalArgumentException("invalid trader sell quote count " + quoteCount);
        }
        final var quotes = new LinkedHashMap<String, SellQuoteView>(quoteCount);
        for (int index = 0; index < quoteCount; index++) {
            final var quote = SellQuoteView.read(buffer);
            // put returns the earlier quote when an item ID repeats, which is how duplicates are
            // detected; the constructor then sorts the map by key.
            if (quotes.put(quote.itemId(), quote) != null) {
                throw new IllegalArgumentException("duplicate trader sell quote " + quote.itemId());
            }
        }
        // Each optional view is preceded by its presence flag, so the flags and bodies must be
        // read in this order.
        final var mission = buffer.readBoolean() ? ActiveMissionView.read(buffer) : null;
        final var progress = buffer.readBoolean();
        final var value = buffer.readVarInt();
        final var threshold = buffer.readVarInt();
        final var route = buffer.readBoolean() ? RouteOfferView.read(buffer) : null;
        final var activeRoute = buffer.readBoolean() ? ActiveRouteView.read(buffer) : null;
        final var finalTier = buffer.readBoolean();
        return new TraderMenuData(
            trader,
            settlement,
            name,
            specialization,
            day,
            epoch,
            highest,
            offers,
            quotes,
            mission,
            progress,
            value,
            threshold,
            route,
            activeRoute,
            finalTier
        );
    }

    /**
     * The exact inverse of read; any change in field order or string limit here must be made in
     * read too, and in the nested pairs.
     */
    public void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(WIRE_VERSION);
        buffer.writeUUID(traderUuid);
        buffer.writeUUID(settlementUuid);
        buffer.writeUtf(traderName, 128);
        buffer.writeUtf(specialization, 32);
        buffer.writeVarLong(worldDay);
        buffer.writeVarLong(stockEpoch);
        buffer.writeVarInt(highestUnlockedTier);
        // Always equals highestUnlockedTier; it is written so read can bound its loop before it
        // builds the record.
        buffer.writeVarInt(tierOffers.size());
        tierOffers.forEach(offers -> offers.write(buffer));
        buffer.writeVarInt(sellQuotes.size());
        // Values come out sorted by item ID because the constructor stored them in a LinkedHashMap
        // built from a TreeMap.
        sellQuotes.values().forEach(quote -> quote.write(buffer));
        buffer.writeBoolean(activeMission != null);
        if (activeMission != null) {
            activeMission.write(buffer);
        }
        buffer.writeBoolean(progressionActive);
        buffer.writeVarInt(progressionValue);
        buffer.writeVarInt(progressionThreshold);
        buffer.writeBoolean(routeOffer != null);
        if (routeOffer != null) {
            routeOffer.write(buffer);
        }
        buffer.writeBoolean(activeRoute != null);
        if (activeRoute != null) {
            activeRoute.write(buffer);
        }
        buffer.writeBoolean(finalTierUnlocked);
    }


    /** Commerce offers and mission choices for one unlocked progression tier. */
    public record TierOfferView(int tier, List<OfferView> offers, List<MissionOfferView> missions) {

        /**
         * Allows tier 1..6 with at most 45 offers and 5 missions. Each offer must already be
         * unlocked at this tier (minimumTier ≤ tier), for example a minimumTier 3 offer inside
         * tier 2 is rejected, and item IDs must be unique. Each mission must belong to exactly
         * this tier and have a unique UUID.
         */
        public TierOfferView {
            if (tier < 1 || tier > 6) {
                throw new IllegalArgumentException("tier must be 1..6");
            }
            offers = List.copyOf(offers);
            missions = List.copyOf(missions);
            if (offers.size() > 45 || missions.size() > 5) {
                throw new IllegalArgumentException("tier offer payload exceeds bounded menu size");
            }
            final var itemIds = new HashSet<String>();
            for (final var offer : offers) {
                // HashSet.add returns false for an item ID already seen, so one test catches both
                // a locked and a repeated offer.
                if (offer.minimumTier() > tier || !itemIds.add(offer.itemId())) {
                    throw new IllegalArgumentException("tier offers contain a locked or duplicate item");
                }
            }
            final var missionIds = new HashSet<UUID>();
            for (final var mission : missions) {
                if (mission.tier() != tier || !missionIds.add(mission.missionUuid())) {
                    throw new IllegalArgumentException("mission offers contain a mixed or duplicate tier");
                }
            }
        }

        /**
         * Applies the same 45 and 5 bounds as the constructor before allocating, then lets the
         * constructor run the tier and uniqueness checks.
         */
        private static TierOfferView read(RegistryFriendlyByteBuf buffer) {
            final var tier = buffer.readVarInt();
            final var offerCount = buffer.readVarInt();
            if (offerCount < 0 || offerCount > 45) {
                throw new IllegalArgumentException("invalid trader offer count " + offerCount);
            }
            final var offers = new ArrayList<OfferView>(offerCount);
            for (int index = 0; index < offerCount; index++) {
                offers.add(OfferView.read(buffer));
            }
            final var missionCount = buffer.readVarInt();
            if (missionCount < 0 || missionCount > 5) {
                throw new IllegalArgumentException("invalid mission count " + missionCount);
            }
            final var missions = new ArrayList<MissionOfferView>(missionCount);
            for (int index = 0; index < missionCount; index++) {
                missions.add(MissionOfferView.read(buffer));
            }
            return new TierOfferView(tier, offers, missions);
        }

        /**
         * Writes the tier, then each count before its elements, matching read.
         */
        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeVarInt(tier);
            buffer.writeVarInt(offers.size());
            offers.forEach(offer -> offer.write(buffer));
            buffer.writeVarInt(missions.size());
            missions.forEach(mission -> mission.write(buffer));
        }
    }

    /**
     * One buyable item entry within a tier; remaining is the stock left of cycleQuantity.
     */
    public record OfferView(
        String itemId,
        String category,
        int minimumTier,
        int cycleQuantity,
        int remaining,
        int unitBuyPrice,
        boolean guaranteed,
        String rarity,
        String stats
    ) {
        public OfferView {
            // Validates the buy price through the shared quote rules.
            TraderQuoteRules.buy(unitBuyPrice, 1, 0);
            // Stock must fit the cycle: with cycleQuantity 8, remaining may be 0..8, and 9 is
            // rejected.
            if (cycleQuantity < 1 || remaining < 0 || remaining > cycleQuantity) {
                throw new IllegalArgumentException("invalid offer quantity");
            }
        }

        /**
         * Java evaluates arguments left to right, so the reads run in field declaration order and
         * match write.
         */
        private static OfferView read(RegistryFriendlyByteBuf buffer) {
            return new OfferView(
                buffer.readUtf(256),
                buffer.readUtf(32),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readBoolean(),
                buffer.readUtf(32),
                buffer.readUtf(256)
            );
        }

        /**
         * Writes fields in declaration order with the same string limits read uses.
         */
        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeUtf(itemId, 256);
            buffer.writeUtf(category, 32);
            buffer.writeVarInt(minimumTier);
            buffer.writeVarInt(cycleQuantity);
            buffer.writeVarInt(remaining);
            buffer.writeVarInt(unitBuyPrice);
            buffer.writeBoolean(guaranteed);
            buffer.writeUtf(rarity, 32);
            buffer.writeUtf(stats, 256);
        }
    }

    /**
     * Immutable sale quotation for one item in the catalogue.
     *
     * <p>The buy base price is kept separately from the sale package terms.</p>
     */
    public record SellQuoteView(
        String itemId,
        int buyBasePrice,
        int sellBasisPoints,
        int packageSize,
        int packagePrice
    ) {
        /**
         * Creating Terms only runs its validation; the instance is thrown away and the four ints
         * are stored as given.
         */
        public SellQuoteView {
            if (itemId == null || itemId.isBlank()) {
                throw new IllegalArgumentException("invalid item ID");
            }
            new TraderQuoteRules.Terms(buyBasePrice, sellBasisPoints, packageSize, packagePrice);
        }

        /**
         * Builds the wire view from a catalogue entry; the basis points field takes its value from
         * legacySellBasisPoints.
         */
        public static SellQuoteView from(TraderCatalogEntry entry) {
            final var terms = entry.quoteTerms();
            return new SellQuoteView(
                entry.item(),
                terms.buyUnitPrice(),
                terms.legacySellBasisPoints(),
                terms.salePackageSize(),
                terms.salePackagePrice()
            );
        }

        /**
         * Builds a new Terms from the stored fields on each call, which runs the same validation
         * as the constructor.
         */
        public TraderQuoteRules.Terms terms() {
            return new TraderQuoteRules.Terms(
                buyBasePrice,
                sellBasisPoints,
                packageSize,
                packagePrice
            );
        }

        /**
         * Arguments are evaluated left to right, giving the same field order as write.
         */
        private static SellQuoteView read(RegistryFriendlyByteBuf buffer) {
            return new SellQuoteView(
                buffer.readUtf(256),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt()
            );
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeUtf(itemId, 256);
            buffer.writeVarInt(buyBasePrice);
            buffer.writeVarInt(sellBasisPoints);
            buffer.writeVarInt(packageSize);
            buffer.writeVarInt(packagePrice);
        }
    }

    /** Client-visible trader-mission offer with its target position. */
    public record MissionOfferView(
        UUID missionUuid,
        UUID poiUuid,
        String type,
        int tier,
        int distance,
        String poiName,
        int moneyReward,
        String targetDimension,
        int targetX,
        int targetY,
        int targetZ,
        double activationRadius
    ) {
        /**
         * This record has no validation of its own; the tier and UUID uniqueness rules come from
         * the enclosing TierOfferView constructor. Coordinates are fixed-width ints and the radius
         * is a double, not varints.
         */
        private static MissionOfferView read(RegistryFriendlyByteBuf buffer) {
            return new MissionOfferView(
                buffer.readUUID(),
                buffer.readUUID(),
                buffer.readUtf(48),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readUtf(256),
                buffer.readVarInt(),
                buffer.readUtf(256),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readDouble()
            );
        }

        /**
         * Field order and string limits here must stay in step with read.
         */
        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeUUID(missionUuid);
            buffer.writeUUID(poiUuid);
            buffer.writeUtf(type, 48);
            buffer.writeVarInt(tier);
            buffer.writeVarInt(distance);
            buffer.writeUtf(poiName, 256);
            buffer.writeVarInt(moneyReward);
            buffer.writeUtf(targetDimension, 256);
            buffer.writeInt(targetX);
            buffer.writeInt(targetY);
            buffer.writeInt(targetZ);
            buffer.writeDouble(activationRadius);
        }
    }

    /**
     * Mission status without coordinates.
     *
     * <p>The short constructor uses the money reward as base reward and a single reward choice.
     * The full constructor requires a base reward of at least 1, a money reward of at most 125% of
     * it, and one or two reward choices.</p>
     */
    public record ActiveMissionView(
        UUID missionUuid,
        String type,
        int tier,
        String phase,
        String poiName,
        int moneyReward,
        List<String> itemChoices,
        int baseMoneyReward,
        int rewardChoiceCount
    ) {
        /**
         * Sets the base reward to moneyReward and one reward choice, so any moneyReward of at
         * least 1 passes the canonical checks.
         */
        public ActiveMissionView(
            UUID missionUuid,
            String type,
            int tier,
            String phase,
            String poiName,
            int moneyReward,
            List<String> itemChoices
        ) {
            this(
                missionUuid,
                type,
                tier,
                phase,
                poiName,
                moneyReward,
                itemChoices,
                moneyReward,
                1
            );
        }

        /**
         * moneyReward must lie in base..125% of base: with base 100, 100..125 passes and 126 fails
         * since 12600 > 12500. The products are computed in long so large rewards cannot overflow
         * int. rewardChoiceCount is 1 or 2.
         */
        public ActiveMissionView {
            itemChoices = List.copyOf(itemChoices);
            if (
                baseMoneyReward < 1
                    || moneyReward < baseMoneyReward
                    || moneyReward * 100L > baseMoneyReward * 125L
                    || rewardChoiceCount < 1
                    || rewardChoiceCount > 2
            ) {
                throw new IllegalArgumentException("Invalid frozen reward view");
            }
        }

        /**
         * The item choice list may hold 0..5 strings, apart from rewardChoiceCount. The base
         * reward and choice count are read last, after the list, matching write.
         */
        private static ActiveMissionView read(RegistryFriendlyByteBuf buffer) {
            final var mission = buffer.readUUID();
            final var type = buffer.readUtf(48);
            final var tier = buffer.readVarInt();
            final var phase = buffer.readUtf(48);
            final var name = buffer.readUtf(256);
            final var money = buffer.readVarInt();
            final var choiceCount = buffer.readVarInt();
            if (choiceCount < 0 || choiceCount > 5) {
                throw new IllegalArgumentException("invalid reward choice count");
            }
            final var choices = new ArrayList<String>(choiceCount);
            for (var index = 0; index < choiceCount; ++index) {
                choices.add(buffer.readUtf(256));
            }
            return new ActiveMissionView(
                mission,
                type,
                tier,
                phase,
                name,
                money,
                choices,
                buffer.readVarInt(),
                buffer.readVarInt()
            );
        }

        /**
         * itemChoices are written as a count followed by each string, then the two frozen reward
         * fields.
         */
        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeUUID(missionUuid);
            buffer.writeUtf(type, 48);
            buffer.writeVarInt(tier);
            buffer.writeUtf(phase, 48);
            buffer.writeUtf(poiName, 256);
            buffer.writeVarInt(moneyReward);
            buffer.writeVarInt(itemChoices.size());
            itemChoices.forEach(choice -> buffer.writeUtf(choice, 256));
            buffer.writeVarInt(baseMoneyReward);
            buffer.writeVarInt(rewardChoiceCount);
        }
    }

    /** World-locatable trader destination. */
    public record TraderMarkerView(
        String targetKey,
        String name,
        String symbol,
        int tier,
        String dimension,
        int x,
        int y,
        int z
    ) {
        /**
         * Arguments are evaluated left to right, in declaration order; coordinates are fixed-width
         * ints.
         */
        private static TraderMarkerView read(RegistryFriendlyByteBuf buffer) {
            return new TraderMarkerView(
                buffer.readUtf(128),
                buffer.readUtf(256),
                buffer.readUtf(48),
                buffer.readVarInt(),
                buffer.readUtf(256),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt()
            );
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeUtf(targetKey, 128);
            buffer.writeUtf(name, 256);
            buffer.writeUtf(symbol, 48);
            buffer.writeVarInt(tier);
            buffer.writeUtf(dimension, 256);
            buffer.writeInt(x);
            buffer.writeInt(y);
            buffer.writeInt(z);
        }
    }

    /** Route claim identity plus an optional destination. */
    public record RouteOfferView(
        String claimId,
        int sourceTier,
        int unlockedTier,
        int threshold,
        TraderMarkerView target
    ) {
        /**
         * The fixed fields are read into locals first, and then the target's presence flag and
         * optional body.
         */
        private static RouteOfferView read(RegistryFriendlyByteBuf buffer) {
            final var claim = buffer.readUtf(256);
            final var source = buffer.readVarInt();
            final var unlocked = buffer.readVarInt();
            final var threshold = buffer.readVarInt();
            return new RouteOfferView(
                claim,
                source,
                unlocked,
                threshold,
                buffer.readBoolean() ? TraderMarkerView.read(buffer) : null
            );
        }

        /**
         * A null target is encoded as a false flag with no body.
         */
        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeUtf(claimId, 256);
            buffer.writeVarInt(sourceTier);
            buffer.writeVarInt(unlockedTier);
            buffer.writeVarInt(threshold);
            buffer.writeBoolean(target != null);
            if (target != null) {
                target.write(buffer);
            }
        }
    }

    /** The route currently in progress and its destination. */
    public record ActiveRouteView(int sourceTier, int targetTier, TraderMarkerView target) {
        /**
         * The target has no presence flag here, unlike RouteOfferView, so an active route must
         * always carry one.
         */
        private static ActiveRouteView read(RegistryFriendlyByteBuf buffer) {
            return new ActiveRouteView(
                buffer.readVarInt(),
                buffer.readVarInt(),
                TraderMarkerView.read(buffer)
            );
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeVarInt(sourceTier);
            buffer.writeVarInt(targetTier);
            target.write(buffer);
        }
    }
}
