/*
 * Immutable opening payload for a vending menu: the node key, dimension and interaction position,
 * stock epoch, tier, up to 12 buy offers and per-item sell quotes. The canonical constructor
 * validates and normalizes every field. read and write use the same field order, and read bounds
 * counts before building, so a decoded payload passes the same checks as one built on the server.
 */
package de.quavero.settlements.runtime.vending;

import de.quavero.settlements.runtime.economy.TraderMenuData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.network.RegistryFriendlyByteBuf;

public record VendingMenuData(
        String stableNodeKey,
        String dimension,
        int interactionX,
        int interactionY,
        int interactionZ,
        long stockEpoch,
        int effectiveTier,
        List<OfferView> offers,
        Map<String, TraderMenuData.SellQuoteView> sellQuotes
) {
    /**
     * Caps the sell quotes both when constructing and when decoding, which bounds the loop in
     * read.
     */
    public static final int MAXIMUM_SELL_QUOTES = 4096;

    /**
     * Builds a payload that has offers only and no sell quotes.
     */
    public VendingMenuData(
            String stableNodeKey, String dimension,
            int interactionX, int interactionY, int interactionZ,
            long stockEpoch, int effectiveTier, List<OfferView> offers) {
        this(stableNodeKey, dimension, interactionX, interactionY,
                interactionZ, stockEpoch, effectiveTier, offers, Map.of());
    }

    /**
     * Parameters reassigned here become the stored fields, so the stored maps and lists are the
     * normalized copies.
     */
    public VendingMenuData {
        if (sellQuotes == null || sellQuotes.size() > MAXIMUM_SELL_QUOTES) {
            throw new IllegalArgumentException("invalid vending sell quote count");
        }
        // Sorting by key makes the stored map, and the order write emits, independent of the input
        // map's order; the LinkedHashMap copy keeps that sorted order.
        TreeMap<String, TraderMenuData.SellQuoteView> validatedQuotes =
                new TreeMap<>();
        for (Map.Entry<String, TraderMenuData.SellQuoteView> entry
                : sellQuotes.entrySet()) {
            TraderMenuData.SellQuoteView quote = entry.getValue();
            // Each key must equal its quote's item id in namespace:path form, must not be the
            // currency item, and its terms must allow sale; the null key check comes before the
            // TreeMap put.
            if (quote == null || entry.getKey() == null
                    || !entry.getKey().equals(quote.itemId())
                    || !quote.itemId().matches(
                    "[a-z0-9_.-]+:[a-z0-9/._-]+")
                    || "b7_core:dollars"
                    .equals(quote.itemId()) || !quote.terms().saleEnabled()) {
                throw new IllegalArgumentException("invalid vending sell quote");
            }
            validatedQuotes.put(entry.getKey(), quote);
        }
        sellQuotes = Collections.unmodifiableMap(
                new LinkedHashMap<>(validatedQuotes));
        // These checks run after the sell quotes, so a payload with several faults reports the
        // sell-quote problem first.
        if (stableNodeKey == null || stableNodeKey.isBlank()
                || stableNodeKey.length() > 256) {
            throw new IllegalArgumentException("invalid stable vending node key");
        }
        if (dimension == null || dimension.isBlank()
                || dimension.length() > 256) {
            throw new IllegalArgumentException("invalid vending dimension");
        }
        // The epoch must not be negative and the tier must lie between 1 and 6.
        if (stockEpoch < 0L || effectiveTier < 1 || effectiveTier > 6) {
            throw new IllegalArgumentException("invalid vending epoch or tier");
        }
        // List.copyOf gives an unmodifiable copy and throws on a null list or null element.
        offers = List.copyOf(offers);
        if (offers.size() > 12) {
            throw new IllegalArgumentException("vending offer count must be 0..12");
        }
        Set<String> itemIds = new HashSet<>();
        int featuredOffers = 0;
        for (OfferView offer : offers) {
            if (!itemIds.add(offer.itemId())) {
                throw new IllegalArgumentException(
                        "duplicate vending offer " + offer.itemId());
            }
            if (offer.basicWater()) featuredOffers++;
        }
        // A non-empty offer list needs exactly one basicWater offer and an empty one needs none;
        // three offers with two flagged fail.
        if (featuredOffers != (offers.isEmpty() ? 0 : 1)) {
            throw new IllegalArgumentException(
                    "vending menu requires " + (offers.isEmpty() ? 0 : 1)
                            + " featured offer(s)");
        }
    }

    public static VendingMenuData read(RegistryFriendlyByteBuf buffer) {
        String stableNodeKey = buffer.readUtf(256);
        String dimension = buffer.readUtf(256);
        int interactionX = buffer.readInt();
        int interactionY = buffer.readInt();
        int interactionZ = buffer.readInt();
        long epoch = buffer.readVarLong();
        int tier = buffer.readVarInt();
        int offerCount = buffer.readVarInt();
        // The count is checked before the list is allocated, so a large value cannot size the
        // allocation.
        if (offerCount < 0 || offerCount > 12) {
            throw new IllegalArgumentException("invalid vending offer count " + offerCount);
        }
        List<OfferView> offers = new ArrayList<>(offerCount);
        for (int index = 0; index < offerCount; index++) {
            // Offer fields are read in the order write emits them: item id, cycle quantity,
            // remaining, unit price, basicWater flag.
            offers.add(new OfferView(
                    buffer.readUtf(256), buffer.readVarInt(), buffer.readVarInt(),
                    buffer.readVarInt(), buffer.readBoolean()));
        }
        int sellQuoteCount = buffer.readVarInt();
        if (sellQuoteCount < 0 || sellQuoteCount > MAXIMUM_SELL_QUOTES) {
            throw new IllegalArgumentException("invalid vending sell quote count");
        }
        Map<String, TraderMenuData.SellQuoteView> sellQuotes = new LinkedHashMap<>();
        for (int index = 0; index < sellQuoteCount; index++) {
            TraderMenuData.SellQuoteView quote = new TraderMenuData.SellQuoteView(
                    buffer.readUtf(256),
                    buffer.readVarInt(), buffer.readVarInt(),
                    buffer.readVarInt(), buffer.readVarInt());
            // A repeated item id in the stream is rejected rather than overwriting the earlier
            // quote.
            if (sellQuotes.put(quote.itemId(), quote) != null) {
                throw new IllegalArgumentException("duplicate vending sell quote");
            }
        }
        return new VendingMenuData(stableNodeKey, dimension, interactionX,
                interactionY, interactionZ, epoch, tier, offers, sellQuotes);
    }

    /**
     * Field order here must stay in step with read, or decoding would shift every following value.
     */
    public void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUtf(stableNodeKey, 256);
        buffer.writeUtf(dimension, 256);
        buffer.writeInt(interactionX);
        buffer.writeInt(interactionY);
        buffer.writeInt(interactionZ);
        buffer.writeVarLong(stockEpoch);
        buffer.writeVarInt(effectiveTier);
        buffer.writeVarInt(offers.size());
        for (OfferView offer : offers) {
            buffer.writeUtf(offer.itemId(), 256);
            buffer.writeVarInt(offer.cycleQuantity());
            buffer.writeVarInt(offer.remaining());
            buffer.writeVarInt(offer.unitPrice());
            buffer.writeBoolean(offer.basicWater());
        }
        buffer.writeVarInt(sellQuotes.size());
        // Quotes are emitted in the sorted key order set up by the constructor.
        for (TraderMenuData.SellQuoteView quote : sellQuotes.values()) {
            buffer.writeUtf(quote.itemId(), 256);
            buffer.writeVarInt(quote.buyBasePrice());
            buffer.writeVarInt(quote.sellBasisPoints());
            buffer.writeVarInt(quote.packageSize());
            buffer.writeVarInt(quote.packagePrice());
        }
    }

    public record OfferView(
            String itemId, int cycleQuantity, int remaining, int unitPrice,
            boolean basicWater) {
        /**
         * An offer needs a namespaced item id of at most 256 characters that is not the currency,
         * a cycle quantity of 1 to 8, remaining between 0 and that quantity, and a positive price;
         * cycle 8 with remaining 9 is rejected.
         */
        public OfferView {
            if (itemId == null || itemId.length() > 256
                    || !itemId.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")) {
                throw new IllegalArgumentException("invalid vending item ID");
            }
            if ("b7_core:dollars".equals(itemId)) {
                throw new IllegalArgumentException(
                        "currency cannot be vending merchandise");
            }
            if (cycleQuantity <= 0 || cycleQuantity > 8
                    || remaining < 0 || remaining > cycleQuantity || unitPrice <= 0) {
                throw new IllegalArgumentException(
                        "invalid vending offer values for " + itemId);
            }
        }
    }
}
