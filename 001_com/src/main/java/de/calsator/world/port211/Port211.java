/*
 * Static adapters that let the ported code run against this game API: typed NBT reads with
 * defaults, listing block-state properties, a block-removal hook with a per-thread switch to
 * suppress it, payload-handler dispatch by type, and codec-backed saved data. The saved-data parts
 * share two maps: building a SavedType records its codec in FACTORY_CODECS and, through a fresh
 * instance, in SAVED_CODECS. CodecSavedData.save reads SAVED_CODECS, so a type's SavedType should
 * exist before its data is saved, unless the class overrides codec(). Likewise, handleClient can
 * only dispatch a type after registerClient has stored its handler.
 */
package de.calsator.world.port211;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import org.slf4j.LoggerFactory;

/** Small helpers bridging API differences for the ported code. */
public final class Port211 {

    /**
     * Only static members, so no instances are made.
     */
    private Port211() {}

    /** The world's data directory; a trailing "." in the world root is dropped first. */
    public static Path dataPath(MinecraftServer server) {
        Path root = server.getWorldPath(LevelResource.ROOT);
        // getFileName is null for a bare root such as "/", so it is checked before toString;
        // "/srv/world/." becomes "/srv/world", then "/srv/world/data".
        if (root.getFileName() != null && ".".equals(root.getFileName().toString())) {
            root = root.getParent();
        }
        return root.resolve("data");
    }

    /**
     * Builds a new list with one entry per property of the state, in the map's iteration order; a
     * state with no properties gives an empty list.
     */
    public static List<Property.Value<?>> values(StateHolder<?, ?> holder) {
        List<Property.Value<?>> values = new ArrayList<>();
        /* Raw map bridge: the property type is the entry key and its value comes from the same state map. */
        for (Map.Entry<? extends Property<?>, ?> entry : holder.getValues().entrySet()) {
            values.add(raw(entry.getKey(), entry.getValue()));
        }
        return values;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T extends Comparable<T>> Property.Value<?> raw(Property<?> property, Object value) {
        return ((Property<T>) property).value((T) value);
    }

    /** Serialized name of a property value. */
    public static String valueName(Property.Value<?> value) {
        return name(value);
    }

    /**
     * Binding the wildcard to T lets getName take the value as the property's own type.
     */
    private static <T extends Comparable<T>> String name(Property.Value<T> value) {
        return value.property().getName(value.value());
    }

    /** Flag 64 (moved by a piston) becomes the isMoving argument. */
    public static BlockState setBlockState(ChunkAccess chunk, BlockPos pos, BlockState state, int flags) {
        // Only bit 64 is read and all other bits are dropped: flags 3 gives 3 & 64 = 0, so false;
        // flags 67 gives 64, so true.
        return chunk.setBlockState(pos, state, (flags & 64) != 0);
    }

    /** The chunk as a LevelChunk, or null when it is not one. */
    public static LevelChunk levelChunk(ChunkAccess chunk) {
        return chunk instanceof LevelChunk levelChunk ? levelChunk : null;
    }

    /** Shows the message above the hotbar. */
    public static void overlay(Player player, Component message) {
        // Passing true sends the message to the action bar; false would put it in the chat log.
        player.displayClientMessage(message, true);
    }

    /** Maps an InteractionResult to the matching ItemInteractionResult. */
    public static ItemInteractionResult item(InteractionResult result) {
        // SUCCESS_NO_ITEM_USED folds into SUCCESS, because the item result has no separate variant
        // for it.
        if (result == InteractionResult.SUCCESS || result == InteractionResult.SUCCESS_NO_ITEM_USED) return ItemInteractionResult.SUCCESS;
        if (result == InteractionResult.CONSUME) return ItemInteractionResult.CONSUME;
        if (result == InteractionResult.CONSUME_PARTIAL) return ItemInteractionResult.CONSUME_PARTIAL;
        if (result == InteractionResult.FAIL) return ItemInteractionResult.FAIL;
        // PASS and any other result not matched above end up here.
        return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
    }

    /** Typed reads that fall back to a default when the key is missing or holds another type. */
    public static boolean getBooleanOr(CompoundTag tag, String key, boolean fallback) {
        // Any numeric tag counts and is read as a byte, so an IntTag holding 256 gives 256 & 255 =
        // 0, which is false.
        return tag.get(key) instanceof NumericTag value ? value.getAsByte() != 0 : fallback;
    }

    public static byte getByteOr(CompoundTag tag, String key, byte fallback) {
        // Wider numbers narrow to a byte: an IntTag of 300 reads as 44.
        return tag.get(key) instanceof NumericTag value ? value.getAsByte() : fallback;
    }

    public static short getShortOr(CompoundTag tag, String key, short fallback) {
        return tag.get(key) instanceof NumericTag value ? value.getAsShort() : fallback;
    }

    public static int getIntOr(CompoundTag tag, String key, int fallback) {
        // Floating tags convert down: a DoubleTag of 2.9 read here gives 2.
        return tag.get(key) instanceof NumericTag value ? value.getAsInt() : fallback;
    }

    public static long getLongOr(CompoundTag tag, String key, long fallback) {
        return tag.get(key) instanceof NumericTag value ? value.getAsLong() : fallback;
    }

    public static float getFloatOr(CompoundTag tag, String key, float fallback) {
        return tag.get(key) instanceof NumericTag value ? value.getAsFloat() : fallback;
    }

    public static double getDoubleOr(CompoundTag tag, String key, double fallback) {
        return tag.get(key) instanceof NumericTag value ? value.getAsDouble() : fallback;
    }

    public static String getStringOr(CompoundTag tag, String key, String fallback) {
        // Only a StringTag matches; a number stored under the key returns the fallback and is not
        // converted to text.
        return tag.get(key) instanceof StringTag value ? value.getAsString() : fallback;
    }

    public static CompoundTag getCompoundOrEmpty(CompoundTag tag, String key) {
        // The empty compound returned for a missing key is not added to tag, so anything written
        // into it is lost unless the caller puts it back.
        return tag.get(key) instanceof CompoundTag value ? value : new CompoundTag();
    }

    public static ListTag getListOrEmpty(CompoundTag tag, String key) {
        // Same as above: a fresh empty list that is not attached to the parent.
        return tag.get(key) instanceof ListTag value ? value : new ListTag();
    }

    public static Optional<String> getString(CompoundTag tag, String key) {
        // Unlike the Or variants, an empty Optional lets the caller tell a missing or mistyped
        // entry apart from one that holds a default value.
        return tag.get(key) instanceof StringTag value ? Optional.of(value.getAsString()) : Optional.empty();
    }

    public static Optional<Integer> getInt(CompoundTag tag, String key) {
        return tag.get(key) instanceof NumericTag value ? Optional.of(value.getAsInt()) : Optional.empty();
    }

    public static Optional<Long> getLong(CompoundTag tag, String key) {
        return tag.get(key) instanceof NumericTag value ? Optional.of(value.getAsLong()) : Optional.empty();
    }

    public static Optional<Boolean> getBoolean(CompoundTag tag, String key) {
        return tag.get(key) instanceof NumericTag value ? Optional.of(value.getAsByte() != 0) : Optional.empty();
    }

    public static Optional<CompoundTag> getCompound(CompoundTag tag, String key) {
        return tag.get(key) instanceof CompoundTag value ? Optional.of(value) : Optional.empty();
    }

    public static Optional<ListTag> getList(CompoundTag tag, String key) {
        return tag.get(key) instanceof ListTag value ? Optional.of(value) : Optional.empty();
    }

    public static Optional<int[]> getIntArray(CompoundTag tag, String key) {
        // contains with an explicit type id matches only a real int array; a ListTag of ints under
        // the key gives empty.
        return tag.contains(key, Tag.TAG_INT_ARRAY) ? Optional.of(tag.getIntArray(key)) : Optional.empty();
    }

    public static CompoundTag getCompoundOrEmpty(ListTag tags, int index) {
        // The bounds are checked first, so a negative index, or index 3 on a list of size 3,
        // returns the default instead of throwing.
        return index >= 0 && index < tags.size() && tags.get(index) instanceof CompoundTag value ? value : new CompoundTag();
    }

    public static String getStringOr(ListTag tags, int index, String fallback) {
        return index >= 0 && index < tags.size() && tags.get(index) instanceof StringTag value ? value.getAsString() : fallback;
    }
    public static int getIntOr(ListTag tags, int index, int fallback) {
        return index >= 0 && index < tags.size() && tags.get(index) instanceof NumericTag value ? value.getAsInt() : fallback;
    }

    public static Optional<Integer> getInt(ListTag tags, int index) {
        return index >= 0 && index < tags.size() && tags.get(index) instanceof NumericTag value ? Optional.of(value.getAsInt()) : Optional.empty();
    }

    public static Optional<CompoundTag> getCompound(ListTag tags, int index) {
        return index >= 0 && index < tags.size() && tags.get(index) instanceof CompoundTag value ? Optional.of(value) : Optional.empty();
    }

    public static Optional<String> getString(ListTag tags, int index) {
        return index >= 0 && index < tags.size() && tags.get(index) instanceof StringTag value ? Optional.of(value.getAsString()) : Optional.empty();
    }

    public static Optional<long[]> getLongArray(CompoundTag tag, String key) {
        // The type id must match exactly, as in getIntArray.
        return tag.contains(key, Tag.TAG_LONG_ARRAY) ? Optional.of(tag.getLongArray(key)) : Optional.empty();
    }

    /** Set while setBlockSkipSideEffects runs, so preRemove skips drops and teardown. */
    private static final ThreadLocal<Boolean> SKIP_SIDE_EFFECTS = ThreadLocal.withInitial(() -> false);

    public static boolean setBlockSkipSideEffects(Level level, BlockPos pos, BlockState state, int flags) {
        // The flag is per thread, so only preRemove calls made on this thread while setBlock runs
        // see it.
        SKIP_SIDE_EFFECTS.set(true);
        try {
            return level.setBlock(pos, state, flags);
        } finally {
            // The finally block clears the flag even when setBlock throws, so later removals on
            // this thread are not silently skipped.
            SKIP_SIDE_EFFECTS.set(false);
        }
    }

    /** Block entities that run their own teardown when their block is removed. */
    public interface PreRemove {
        /**
         * Receives the position and the state being replaced, and carries out the removal work in
         * place of the container drop.
         */
        void preRemoveSideEffects(BlockPos pos, BlockState oldState);
    }

    public static void preRemove(BlockState oldState, Level level, BlockPos pos, BlockState newState) {
        // Returns early on the client, when the block type stays the same (only its properties
        // change), or during setBlockSkipSideEffects; in each case nothing drops.
        if (level.isClientSide() || oldState.is(newState.getBlock()) || SKIP_SIDE_EFFECTS.get()) return;
        // The block entity is looked up at pos; when there is none, neither branch runs and
        // nothing happens.
        BlockEntity entity = level.getBlockEntity(pos);
        if (entity instanceof PreRemove p) p.preRemoveSideEffects(pos, oldState);
        else if (entity != null) vanillaPreRemove(entity, pos); /* other block entities get the container drop */
    }

    /** Drops a container's contents at the position, as on vanilla block removal. */
    public static void vanillaPreRemove(BlockEntity entity, BlockPos pos) {
        // Only container block entities that still have a level drop their items; other block
        // entities are left alone.
        if (entity instanceof BaseContainerBlockEntity container && entity.getLevel() != null) {
            Containers.dropContents(entity.getLevel(), pos, container);
        }
    }

    /** Handlers for client-bound payloads, looked up by payload type. */
    private static final Map<CustomPacketPayload.Type<?>, IPayloadHandler<?>> CLIENT_HANDLERS = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void registerClient(CustomPacketPayload.Type<T> type, IPayloadHandler<T> handler) {
        // A second registration for the same type replaces the first one.
        CLIENT_HANDLERS.put(type, handler);
    }

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void handleClient(T payload, IPayloadContext context) {
        // The unchecked cast relies on registerClient having stored a handler for the same payload
        // type T under this key.
        IPayloadHandler<T> handler = (IPayloadHandler<T>) CLIENT_HANDLERS.get(payload.type());
        // Payloads with no registered handler are ignored without an error.
        if (handler != null) handler.handle(payload, context);
    }

    /** Codecs of saved data classes, keyed by runtime class, used by CodecSavedData when writing. */
    private static final Map<Class<?>, Codec<?>> SAVED_CODECS = new ConcurrentHashMap<>();

    /** Saved data id and the codec-backed factory that loads it. */
    public record SavedType<T extends SavedData>(String name, SavedData.Factory<T> factory) {
        public SavedType(ResourceLocation id, Supplier<T> constructor, Codec<T> codec) {
            // The id becomes a slash-separated storage name: "mod:roads" becomes "mod/roads".
            this(id.getNamespace() + "/" + id.getPath(), Port211.factory(constructor, codec));
        }

        public SavedType(ResourceLocation id, Supplier<T> constructor, Codec<T> codec, Object retiredFixType) {
            this(id, constructor, codec);
        }

        public T get(DimensionDataStorage storage) {
            // Storage returns its cached instance for name, loads it through the factory's reader,
            // or creates one with the constructor.
            return storage.computeIfAbsent(factory, name);
        }
    }

    private static <T extends SavedData> SavedData.Factory<T> factory(Supplier<T> constructor, Codec<T> codec) {
        try {
            // The constructor runs once here only to learn the runtime class; if it throws,
            // remember adds the mapping on the first load instead.
            SAVED_CODECS.put(constructor.get().getClass(), codec); /* empty fresh instances are sufficient */
        } catch (RuntimeException ignored) { }
        SavedData.Factory<T> factory = new SavedData.Factory<>(constructor, (tag, provider) -> {
            // Registry-aware ops let codecs that refer to registry entries, such as items, resolve
            // them while decoding.
            RegistryOps<Tag> ops = provider.createSerializationContext(NbtOps.INSTANCE);
            Tag value = tag.get("value");
            /* A tag holding only "value" is a wrapped non-compound encoding; try that first,
             * otherwise decode the whole tag. */
            if (value != null && tag.size() == 1) {
                // For {value: 5} with an int codec this yields 5; a compound codec whose only
                // field is "value" fails here and is then decoded from the whole tag below.
                Optional<T> unwrapped = codec.parse(ops, value).result();
                if (unwrapped.isPresent()) return remember(unwrapped.get(), codec);
            }
            // An undecodable tag is logged and yields a fresh constructor instance, not an error.
            return remember(codec.parse(ops, tag).ifError(error -> LoggerFactory.getLogger("b7_world/port211").error("Failed to decode saved data: {}", error.message())).result().orElseGet(constructor), codec);
        });
        // The factory is stored under its identity, so rememberCodec must pass the same factory
        // object that the SavedType holds.
        FACTORY_CODECS.put(factory, codec);
        return factory;
    }

    /**
     * Keyed by object identity and synchronized, because factories are recorded from whichever
     * thread builds a SavedType.
     */
    private static final Map<Object, Codec<?>> FACTORY_CODECS = Collections.synchronizedMap(new IdentityHashMap<>());

    private static <T> T remember(T data, Codec<?> codec) {
        // putIfAbsent keeps the first codec recorded for a class; null data is skipped.
        if (data != null) SAVED_CODECS.putIfAbsent(data.getClass(), codec);
        return data;
    }

    /* Registers the type's codec for the class of data created outside its factory. */
    public static void rememberCodec(SavedType<?> type, SavedData data) {
        // Data built directly instead of through the factory may be a class the factory never saw;
        // this maps it to the type's codec so that save can find one.
        Codec<?> codec = FACTORY_CODECS.get(type.factory());
        if (codec != null && data != null) SAVED_CODECS.putIfAbsent(data.getClass(), codec);
    }

    /** Writes itself through codec() or the codec remembered for its class; compound results go to the root, others under "value". */
    public abstract static class CodecSavedData extends SavedData {
        /**
         * Subclasses return their codec here; null falls back to the codec remembered for the
         * runtime class.
         */
        protected Codec<?> codec() { return null; }

        @Override
        @SuppressWarnings("unchecked")
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
            Codec<?> own = codec();
            // The codec from codec() wins over the remembered one.
            Codec<?> codec = own != null ? own : SAVED_CODECS.get(getClass());
            if (codec == null) {
                LoggerFactory.getLogger("b7_world/port211").error("No codec for saved data {} - written empty", getClass().getName());
            }
            if (codec != null) {
                ((Codec<Object>) codec).encodeStart(provider.createSerializationContext(NbtOps.INSTANCE), this).ifSuccess(encoded -> {
                    if (encoded instanceof CompoundTag compound) {
                        // Keys are merged into the passed tag: encoding {a:1, b:2} puts a and b at
                        // its root.
                        for (String key : compound.getAllKeys()) tag.put(key, compound.get(key));
                    } else {
                        // A list or number goes under "value", which is exactly the single-key
                        // shape the loader unwraps first.
                        tag.put("value", encoded);
                    }
                }).ifError(error -> LoggerFactory.getLogger("b7_world/port211").error("Failed to encode saved data {}: {}", getClass().getName(), error.message()));
            }
            return tag;
        }

        @Override
        public void save(File file, HolderLookup.Provider provider) {
            /* Create the parent directory before a dirty file is written. */
            if (isDirty() && file.getParentFile() != null) file.getParentFile().mkdirs();
            super.save(file, provider);
        }
    }

    /** Item stack with its container slot, stored as an unsigned byte. */
    public record ItemStackWithSlot(int slot, ItemStack stack) {
        /**
         * The slot is stored as a signed byte and defaults to 0 when absent; decoding reads it as
         * unsigned, so 200 is written as -56 and read back as 200. Only 0 to 255 round-trip.
         */
        public static final Codec<ItemStackWithSlot> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.BYTE.fieldOf("Slot").orElse((byte) 0).forGetter(value -> (byte) value.slot()),
                ItemStack.CODEC.fieldOf("item").forGetter(ItemStackWithSlot::stack)
        ).apply(instance, (slot, stack) -> new ItemStackWithSlot(Byte.toUnsignedInt(slot), stack)));

        public boolean isValidInContainer(int containerSize) {
            // For a 27-slot container, slots 0 to 26 pass; a decoded slot of 255 fails.
            return slot >= 0 && slot < containerSize;
        }
    }
}
