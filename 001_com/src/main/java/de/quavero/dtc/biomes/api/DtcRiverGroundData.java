/*
 * Records, for one 16x16 chunk, which natural ground family produced the block state at each
 * recorded position, with at most one entry per column, and lets callers look that family up again
 * by position and state. A Builder collects entries while checking chunk bounds and conflicts, and
 * freeze hands them to the private constructor, which repeats the column and position checks and
 * builds a long-keyed index. CODEC serializes the data as named fields and STREAM_CODEC as a
 * compact versioned byte layout; both decode paths rebuild through the Entry and data
 * constructors, so their validation applies to loaded and received data too.
 */
package de.quavero.dtc.biomes.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public final class DtcRiverGroundData {
    /**
     * One entry per column of a 16x16 chunk; the constructor's column check keeps the distinct
     * entries within this bound, and both codecs reject longer lists.
     */
    public static final int MAX_ENTRIES = 16 * 16;
    /**
     * Written as the first byte of every network payload; decode rejects any other value before
     * reading anything else.
     */
    private static final int NETWORK_VERSION = 1;

    private static final Codec<DtcNaturalGroundMaterials.Family> FAMILY_CODEC =
            Codec.STRING.comapFlatMap(name -> {
                for (DtcNaturalGroundMaterials.Family family : DtcNaturalGroundMaterials.Family.values()) {
                    if (family.biomeKey().location().toString().equals(name)) {
                        return DataResult.success(family);
                    }
                }
                return DataResult.error(() -> "Unknown DTC ground family: " + name);
            }, family -> family.biomeKey().location().toString());

    public record Entry(int localX, int y, int localZ, DtcNaturalGroundMaterials.Family family,
                        net.minecraft.world.level.block.state.BlockState state) {
        private static final Codec<Entry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.intRange(0, 15).fieldOf("x").forGetter(Entry::localX),
                Codec.INT.fieldOf("y").forGetter(Entry::y),
                Codec.intRange(0, 15).fieldOf("z").forGetter(Entry::localZ),
                FAMILY_CODEC.fieldOf("family").forGetter(Entry::family),
                BlockState.CODEC.fieldOf("state").forGetter(Entry::state)
        ).apply(instance, Entry::new));

        /**
         * Runs however an Entry is made, so builder writes, codec decoding and network decoding
         * all reject out-of-chunk coordinates, null fields and a state the family does not accept.
         */
        public Entry {
            if (localX < 0 || localX > 15 || localZ < 0 || localZ > 15) {
                throw new IllegalArgumentException("Ground entry is outside its chunk");
            }
            Objects.requireNonNull(family, "family");
            Objects.requireNonNull(state, "state");
            if (!family.accepts(state)) {
                throw new IllegalArgumentException("State is outside the ground family");
            }
        }

        private long key() {
            // Packs the position into one long: y from bit 8 up, local z in bits 4-7, local x in
            // bits 0-3; for y=64, z=3, x=5 that is 16384|48|5 = 16437. A negative y stays negative
            // but its low eight bits are zero, so keys stay distinct, and resolve rebuilds the
            // same layout from world coordinates.
            return (long)y << 8 | (localZ << 4) | localX;
        }
    }

    public static final MapCodec<DtcRiverGroundData> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.INT.fieldOf("chunk_x").forGetter(DtcRiverGroundData::chunkX),
            Codec.INT.fieldOf("chunk_z").forGetter(DtcRiverGroundData::chunkZ),
            Entry.CODEC.listOf(0, MAX_ENTRIES).fieldOf("entries").forGetter(DtcRiverGroundData::entries)
    ).apply(instance, DtcRiverGroundData::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, DtcRiverGroundData> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public DtcRiverGroundData decode(RegistryFriendlyByteBuf buf) {
                    int version = buf.readUnsignedByte();
                    if (version != NETWORK_VERSION) {
                        throw new DecoderException("Unknown river ground protocol");
                    }
                    int chunkX = buf.readVarInt();
                    int chunkZ = buf.readVarInt();
                    int count = buf.readVarInt();
                    // The count is checked before it sizes the ArrayList, so a bad length cannot
                    // request a huge allocation.
                    if (count < 0 || count > MAX_ENTRIES) {
                        throw new DecoderException("Invalid ground entry count: " + count);
                    }
                    List<Entry> entries = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        // One byte holds local z in the high nibble and local x in the low nibble,
                        // the inverse of encode's packing; for example 0x35 decodes to x=5, z=3.
                        int position = buf.readUnsignedByte();
                        int y = buf.readVarInt();
                        // These indices must stay in step with the switch in encode; an unknown
                        // index aborts decoding.
                        DtcNaturalGroundMaterials.Family family = switch (buf.readUnsignedByte()) {
                            case 0 -> DtcNaturalGroundMaterials.Family.PINE_FOREST;
                            case 1 -> DtcNaturalGroundMaterials.Family.BURNT_FOREST;
                            case 2 -> DtcNaturalGroundMaterials.Family.DESERT;
                            case 3 -> DtcNaturalGroundMaterials.Family.SNOW;
                            case 4 -> DtcNaturalGroundMaterials.Family.RADIOACTIVE_WASTELAND;
                            default -> throw new DecoderException("Unknown river ground family");
                        };
                        int stateId = buf.readVarInt();
                        var state = Block.BLOCK_STATE_REGISTRY.byId(stateId);
                        if (state == null) {
                            throw new DecoderException(
                                    "Unknown ground block-state ID: " + stateId);
                        }
                        // Entry and the data constructor can still throw IllegalArgumentException
                        // here, for a state outside its family or for conflicting entries, instead
                        // of DecoderException.
                        entries.add(new Entry(position & 0xf, y, position >> 4, family, state));
                    }
                    return new DtcRiverGroundData(chunkX, chunkZ, entries);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, DtcRiverGroundData data) {
                    buf.writeByte(NETWORK_VERSION);
                    buf.writeVarInt(data.chunkX());
                    buf.writeVarInt(data.chunkZ());
                    buf.writeVarInt(data.entries().size());
                    for (Entry entry : data.entries()) {
                        buf.writeByte((entry.localZ() << 4) | entry.localX());
                        buf.writeVarInt(entry.y());
                        // This switch expression covers every family without a default, so a new
                        // family will not compile until it gets an index here and in decode.
                        buf.writeByte(switch (entry.family()) {
                            case PINE_FOREST -> 0;
                            case BURNT_FOREST -> 1;
                            case DESERT -> 2;
                            case SNOW -> 3;
                            case RADIOACTIVE_WASTELAND -> 4;
                        });
                        // States travel as numeric registry IDs, so both sides must share the same
                        // block state registry; a negative ID means the state is not registered.
                        int stateId = Block.BLOCK_STATE_REGISTRY.getId(entry.state());
                        if (stateId < 0) {
                            throw new EncoderException("Unregistered ground block state");
                        }
                        buf.writeVarInt(stateId);
                    }
                }
            };

    private final int chunkX;
    private final int chunkZ;
    private final List<Entry> entries;
    private final Long2ObjectMap<Entry> byPosition;

    private DtcRiverGroundData(int chunkX, int chunkZ, List<Entry> entries) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        // The size check runs before duplicates are merged, so a list of more than 256 elements
        // fails even if it would collapse to fewer.
        if (entries.size() > MAX_ENTRIES) {
            throw new IllegalArgumentException("Too many ground entries");
        }
        // Insertion order is kept so entries() lists the first occurrence of each position in
        // input order.
        LinkedHashMap<Long, Entry> normalized = new LinkedHashMap<>();
        Entry[] topCells = new Entry[MAX_ENTRIES];
        for (Entry entry : entries) {
            int column = (entry.localZ() << 4) | entry.localX();
            // Each x,z column may hold only one distinct entry at any height; an equal repeat is
            // allowed and merged, a different one throws.
            if (topCells[column] != null && !topCells[column].equals(entry)) {
                throw new IllegalArgumentException("Conflicting top-cell provenance at " + entry);
            }
            topCells[column] = entry;
            // Equal duplicates at the same key collapse to the first copy; differing ones throw.
            Entry previous = normalized.putIfAbsent(entry.key(), entry);
            if (previous != null && !previous.equals(entry)) {
                throw new IllegalArgumentException("Conflicting ground provenance at " + entry);
            }
        }
        // Both the entry list and the position index are unmodifiable, so an instance does not
        // change after construction.
        this.entries = List.copyOf(normalized.values());
        Long2ObjectOpenHashMap<Entry> index = new Long2ObjectOpenHashMap<>(normalized.size());
        for (Entry entry : this.entries) {
            index.put(entry.key(), entry);
        }
        this.byPosition = Long2ObjectMaps.unmodifiable(index);
    }

    public static DtcRiverGroundData empty(int chunkX, int chunkZ) {
        return new DtcRiverGroundData(chunkX, chunkZ, List.of());
    }

    public int chunkX() {
        return chunkX;
    }

    public int chunkZ() {
        return chunkZ;
    }

    public List<Entry> entries() {
        return entries;
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public boolean matchesChunk(int chunkX, int chunkZ) {
        return this.chunkX == chunkX && this.chunkZ == chunkZ;
    }

    public DtcNaturalGroundMaterials.@Nullable Family resolve(BlockPos position,
                                                    net.minecraft.world.level.block.state.BlockState state) {
        // Null arguments and positions outside this chunk return null rather than throwing; the
        // shift by 4 floors negative coordinates, so x=-1 falls in chunk -1.
        if (position == null || state == null
                || !matchesChunk(position.getX() >> 4, position.getZ() >> 4)) {
            return null;
        }
        // Same layout as Entry.key; the & 0xf turns world x and z into 0-15, so x=-1 becomes local
        // x 15.
        long key = (long)position.getY() << 8
                | (position.getZ() & 0xf) << 4
                | (position.getX() & 0xf);
        Entry entry = byPosition.get(key);
        // A family is returned only if the stored state equals the queried one, so a position
        // whose block has since changed no longer resolves.
        return entry != null && entry.state().equals(state) ? entry.family() : null;
    }

    /**
     * Accumulates entries for one chunk and hands them to the data constructor once; a failed
     * write or a freeze closes it for good.
     */
    public static final class Builder {
        private final int chunkX;
        private final int chunkZ;
        private final Map<Long, Entry> entries = new LinkedHashMap<>();
        /**
         * Holds the entry recorded per column so a second, different top cell in the same column
         * is caught at write time.
         */
        private final Entry[] columns = new Entry[MAX_ENTRIES];
        /**
         * Set by freeze or by any rejected write; once set, every record and freeze call throws
         * IllegalStateException.
         */
        private boolean closed;

        public Builder(int chunkX, int chunkZ) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
        }

        public void record(BlockPos position,
                           net.minecraft.world.level.block.state.BlockState state,
                           DtcNaturalGroundMaterials.Family family) {
            if (position == null) {
                // A null position also closes the builder, matching the close-on-failure rule of
                // the coordinate overload.
                closed = true;
                throw new NullPointerException("position");
            }
            record(position.getX(), position.getY(), position.getZ(), state, family);
        }

        public void record(int worldX, int y, int worldZ,
                           net.minecraft.world.level.block.state.BlockState state,
                           DtcNaturalGroundMaterials.Family family) {
            if (closed) {
                throw new IllegalStateException("Ground provenance builder is closed");
            }
            try {
                // The shift floors world coordinates into chunk coordinates, so worldX=-1 belongs
                // to chunk -1 with local x 15.
                if ((worldX >> 4) != chunkX || (worldZ >> 4) != chunkZ) {
                    throw new IllegalArgumentException("Ground write belongs to another chunk");
                }
                Entry entry = new Entry(worldX & 0xf, y, worldZ & 0xf, family, state);
                int column = (entry.localZ() << 4) | entry.localX();
                if (columns[column] != null && !columns[column].equals(entry)) {
                    throw new IllegalStateException("Multiple ground top cells at " + worldX + "," + worldZ);
                }
                columns[column] = entry;
                Entry previous = entries.putIfAbsent(entry.key(), entry);
                if (previous != null && !previous.equals(entry)) {
                    throw new IllegalStateException("Conflicting ground write at "
                            + worldX + "," + y + "," + worldZ);
                }
            } catch (RuntimeException e) {
                // Closing on any runtime failure, including an Entry validation error or a null
                // family or state, keeps a chunk whose writes were only partly recorded from being
                // frozen.
                closed = true;
                throw e;
            }
        }

        public DtcRiverGroundData freeze() {
            if (closed) {
                throw new IllegalStateException("Ground provenance builder is closed");
            }
            closed = true;
            // The constructor repeats the column and position checks on this copy, so frozen data
            // obeys the same rules as decoded data.
            return new DtcRiverGroundData(chunkX, chunkZ, List.copyOf(entries.values()));
        }
    }
}
