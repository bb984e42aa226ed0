/*
 * Declares bridge crossings as immutable records and the Mojang codecs that save and load them. A
 * Bridge carries its materials as five flat components but serializes them as one nested
 * "materials" object: encoding builds a private Materials record from the flat fields, and
 * decoding unpacks it back into the Bridge constructor. Rectangles share one four-int codec, and
 * piers nest their support columns as a list. Validation lives in the compact constructors, so
 * decoded data meets the same checks as data built in code.
 */
package de.quavero.settlements.runtime.worldgen.terrain;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.runtime.planner.CardinalDirection;

import java.util.List;
import java.util.Objects;

/** The water crossings of a city or road: bridge decks over a channel, with piers and materials. */
public final class CityHydrologyPlan {
    /**
     * Field order in group must match the Rect constructor's parameter order (minX, minZ, maxX,
     * maxZ), because apply passes the decoded values positionally.
     */
    private static final Codec<TerrainRegion.Rect> RECT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("min_x").forGetter(TerrainRegion.Rect::minX),
            Codec.INT.fieldOf("min_z").forGetter(TerrainRegion.Rect::minZ),
            Codec.INT.fieldOf("max_x").forGetter(TerrainRegion.Rect::maxX),
            Codec.INT.fieldOf("max_z").forGetter(TerrainRegion.Rect::maxZ)
    ).apply(instance, TerrainRegion.Rect::new));

    private CityHydrologyPlan() {
    }

    /**
     * Stored in JSON by constant name through valueOf and name, so renaming a constant makes saved
     * bridges with the old name fail to decode.
     */
    public enum BridgeStyle { BEAM, ARCH, TRUSS }

    /** One support column standing from bottomY to topY. */
    public record SupportColumn(int x, int z, int bottomY, int topY) {
        public static final Codec<SupportColumn> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("x").forGetter(SupportColumn::x),
                Codec.INT.fieldOf("z").forGetter(SupportColumn::z),
                Codec.INT.fieldOf("bottom_y").forGetter(SupportColumn::bottomY),
                Codec.INT.fieldOf("top_y").forGetter(SupportColumn::topY)
        ).apply(instance, SupportColumn::new));

        /**
         * Rejects only a bottom above the top; equal bottomY and topY pass.
         */
        public SupportColumn {
            if (bottomY > topY) {
                throw new IllegalArgumentException("bridge support column is inverted");
            }
        }
    }

    /** The support columns across the deck at one position along the span. */
    public record Pier(int along, List<SupportColumn> columns) {
        /**
         * Columns are stored in list order, and the decoded list goes through the compact
         * constructor below.
         */
        public static final Codec<Pier> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("along").forGetter(Pier::along),
                SupportColumn.CODEC.listOf().fieldOf("columns").forGetter(Pier::columns)
        ).apply(instance, Pier::new));

        public Pier {
            // List.copyOf makes the list immutable and throws on a null list or a null element.
            columns = List.copyOf(columns);
        }
    }

    /**
     * Groups the five material components so the Bridge codec lists 15 fields instead of 19; it
     * has no use outside serialization.
     */
    private record Materials(String asphaltBlockId, String sidewalkBlockId, String railingBlockId,
                             List<String> structuralBlockIds, String visualReference) {
        private static final Codec<Materials> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("asphalt_block_id").forGetter(Materials::asphaltBlockId),
                Codec.STRING.fieldOf("sidewalk_block_id").forGetter(Materials::sidewalkBlockId),
                Codec.STRING.fieldOf("railing_block_id").forGetter(Materials::railingBlockId),
                Codec.STRING.listOf().fieldOf("structural_block_ids").forGetter(Materials::structuralBlockIds),
                Codec.STRING.fieldOf("visual_reference").forGetter(Materials::visualReference)
        ).apply(instance, Materials::new));
    }

    /**
     * A bridge: its deck and footprint, the channel it spans, the vehicle collision lane or
     * approach, the deck height, the water span, the rise between banks, the road width and rail
     * margin, the piers and the blocks it is built from. The entry direction points from the
     * first bank to the second.
     */
    public record Bridge(String id, String roadId, BridgeStyle style, CardinalDirection entry,
                         TerrainRegion.Rect deckBounds, TerrainRegion.Rect footprint, TerrainRegion.Rect channelBounds,
                         TerrainRegion.Rect vehicleBounds, int deckY, int waterSpanBlocks, int slopeRise,
                         int roadWidthBlocks, int railMarginBlocks, List<Pier> piers, String asphaltBlockId,
                         String sidewalkBlockId, String railingBlockId, List<String> structuralBlockIds,
                         String visualReference) {
        /**
         * Encoding reads the nested object through materials(), and the decode lambda spreads it
         * back into the last five Bridge parameters in declaration order. Adding a Bridge
         * component means updating both the group and this lambda.
         */
        public static final Codec<Bridge> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("id").forGetter(Bridge::id),
                Codec.STRING.fieldOf("road_id").forGetter(Bridge::roadId),
                Codec.STRING.xmap(BridgeStyle::valueOf, BridgeStyle::name).fieldOf("style").forGetter(Bridge::style),
                Codec.STRING.xmap(CardinalDirection::valueOf, CardinalDirection::name).fieldOf("entry")
                        .forGetter(Bridge::entry),
                RECT_CODEC.fieldOf("deck_bounds").forGetter(Bridge::deckBounds),
                RECT_CODEC.fieldOf("footprint").forGetter(Bridge::footprint),
                RECT_CODEC.fieldOf("channel_bounds").forGetter(Bridge::channelBounds),
                RECT_CODEC.fieldOf("vehicle_bounds").forGetter(Bridge::vehicleBounds),
                Codec.INT.fieldOf("deck_y").forGetter(Bridge::deckY),
                Codec.INT.fieldOf("water_span_blocks").forGetter(Bridge::waterSpanBlocks),
                Codec.INT.fieldOf("slope_rise").forGetter(Bridge::slopeRise),
                Codec.INT.fieldOf("road_width_blocks").forGetter(Bridge::roadWidthBlocks),
                Codec.INT.fieldOf("rail_margin_blocks").forGetter(Bridge::railMarginBlocks),
                Pier.CODEC.listOf().fieldOf("piers").forGetter(Bridge::piers),
                Materials.CODEC.fieldOf("materials").forGetter(Bridge::materials)
        ).apply(instance, (id, roadId, style, entry, deck, footprint, channel, vehicle, deckY, span, rise, width,
                margin, piers, materials) -> new Bridge(id, roadId, style, entry, deck, footprint, channel, vehicle,
                deckY, span, rise, width, margin, piers, materials.asphaltBlockId(), materials.sidewalkBlockId(),
                materials.railingBlockId(), materials.structuralBlockIds(), materials.visualReference())));

        /**
         * Only id, style and entry are null-checked; the two List.copyOf calls also reject null
         * lists or elements. Example: a decoded bridge whose structural_block_ids holds a null
         * entry fails here.
         */
        public Bridge {
            Objects.requireNonNull(id, "bridge id");
            Objects.requireNonNull(style, "bridge style");
            Objects.requireNonNull(entry, "bridge entry");
            piers = List.copyOf(piers);
            structuralBlockIds = List.copyOf(structuralBlockIds);
        }

        /**
         * Rebuilds a fresh Materials on each call; it serves only as the getter for the
         * "materials" codec field.
         */
        private Materials materials() {
            return new Materials(asphaltBlockId, sidewalkBlockId, railingBlockId, structuralBlockIds, visualReference);
        }

        /**
         * Since entry points from one bank to the other, an EAST or WEST entry means the deck runs
         * along X. NORTH and SOUTH return false, so the span runs along Z.
         */
        public boolean runsAlongX() {
            return entry == CardinalDirection.EAST || entry == CardinalDirection.WEST;
        }
    }
}
