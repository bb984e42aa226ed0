package de.calsator.world.port211;

import com.google.gson.JsonElement;
import com.mojang.datafixers.util.Either;
import com.mojang.math.OctahedralGroup;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.SectionPos;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkPyramid;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.IOUtilities;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Compatibility layer over Minecraft/NeoForge APIs.
 */

public final class SrvPort
{
    /**
     * Block update flags used when replacing a block.
     */
    public static final int UPDATE_SKIP_ON_PLACE = 0;
    public static final int UPDATE_SKIP_ALL_SIDEEFFECTS = 48;

    /**
     * Static helpers only.
     */
    private SrvPort()
    {
    }

    /**
     * Sets one block and fully discards its old block entity.
     *
     * @param srvPort the chunk or chunk view
     * @param pos the target block position
     * @param state the replacement block state
     * @return the previous block state, or null when nothing changed
     */
    public static BlockState setBlockStateSkipAllSideEffects(ChunkAccess srvPort, BlockPos pos, BlockState state)
    {
        // Only a full level chunk gets block-entity cleanup and capture handling; any other chunk
        // view is written directly.
        if (srvPort instanceof LevelChunk levelChunk)
        {
            var previous = levelChunk.getBlockState(pos);
            // The old block entity is dropped only when the block type changes, so a state change
            // within the same block keeps its block entity.
            if (previous.hasBlockEntity() && !previous.is(state.getBlock()))
                levelChunk.removeBlockEntity(pos);
            var level = levelChunk.getLevel();
            // Snapshot capture keeps the chunk from running placement side effects; the old flag is restored afterwards.
            var previousCapture = level.captureBlockSnapshots;
            level.captureBlockSnapshots = true;
            try
            {
                return levelChunk.setBlockState(pos, state, false);
            }
            finally
            {
                level.captureBlockSnapshots = previousCapture;
            }
        }
        // This path removes no block entity and leaves snapshot capture untouched.
        return srvPort.setBlockState(pos, state, false);
    }

    /**
     * Registers a typed saved-data instance and marks it dirty.
     *
     * @param storage the dimension data storage
     * @param set the saved-data type
     * @param data the saved-data instance
     * @param <T> the saved-data type
     */
    public static <T extends SavedData> void set(DimensionDataStorage storage, Port211.SavedType<T> set, T data)
    {
        // The instance is marked dirty after registration, so the next save writes it even if none
        // of its fields changed.
        Port211.rememberCodec(set, data);
        storage.set(set.name(), data);
        data.setDirty();
    }

    /**
     * Weak keys let a stopped server be collected together with its early storage; the wrapper
     * synchronizes calls from different threads.
     */
    private static final Map<MinecraftServer, DimensionDataStorage> EARLY = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Returns the dimension data storage.
     *
     * @param server the Minecraft server
     * @return the dimension data storage
     */
    public static DimensionDataStorage storage(MinecraftServer server)
    {
        var overworld = server.overworld();
        if (overworld != null)
        {
            // Flush any storage created before the overworld existed, then hand over to the overworld's storage.
            var early = EARLY.remove(server);
            // The save blocks until the IO worker is done, so the early storage's files are on
            // disk before its entry is dropped.
            if (early != null) saveAndJoin(early);

            return overworld.getDataStorage();
        }

        // Before the overworld exists, keep one server-scoped storage over the world's data directory.
        return EARLY.computeIfAbsent(server, srv ->
        {
            // If directory creation fails, the exception leaves computeIfAbsent without storing an
            // entry, so the next call tries again.
            var directory = srv.getWorldPath(LevelResource.ROOT).resolve("data");
            try
            {
                Files.createDirectories(directory);
            }
            catch (IOException exception)
            {
                // The mapping function cannot throw checked exceptions, so the IO failure is
                // wrapped.
                throw new UncheckedIOException(exception);
            }
            return new DimensionDataStorage(directory.toFile(), srv.getFixerUpper(), srv.registryAccess());
        });
    }

    /**
     * Saves the storage and waits for the IO worker to finish.
     *
     * @param storage the dimension data storage
     */
    public static void saveAndJoin(DimensionDataStorage storage)
    {
        storage.save();
        // Returning only after the IO worker has finished lets callers rely on the files already
        // being written.
        IOUtilities.waitUntilIOWorkerComplete();
    }

    // Inclusive chunk limit: the largest packable block coordinate minus a generation safety margin.
    public static final int MAX_CHUNK_COORDINATE_VALUE = SectionPos.blockToSectionCoord(33554431)
            - (ChunkPyramid.GENERATION_PYRAMID.getStepTo(ChunkStatus.FULL).accumulatedDependencies().size() + 1 + 32) * 2;

    /**
     * Tests protected chunk coordinates.
     *
     * @param x the chunk X coordinate
     * @param z the chunk Z coordinate
     * @return whether both coordinates are within the limit
     */
    public static boolean isValidChunk(int x, int z)
    {
        // Accepts a square centered on the origin; both bounds are inclusive.
        return Math.max(Math.abs(x), Math.abs(z)) <= MAX_CHUNK_COORDINATE_VALUE;
    }

    /**
     * Tests horizontal block inclusion.
     *
     * @param srvPort the chunk
     * @param pos the block position
     * @return whether the position belongs to the chunk
     */
    public static boolean contains(ChunkPos srvPort, BlockPos pos)
    {
        // All four bounds are inclusive and Y is ignored; for chunk 1, block X 16 through 31
        // count.
        return pos.getX() >= srvPort.getMinBlockX() && pos.getZ() >= srvPort.getMinBlockZ()
                && pos.getX() <= srvPort.getMaxBlockX() && pos.getZ() <= srvPort.getMaxBlockZ();
    }

    /**
     * Packs a block position as a horizontal chunk.
     *
     * @param pos the block position
     * @return the packed chunk coordinate
     */
    public static long packChunk(BlockPos pos)
    {
        // Packs the chunk holding the block rather than the block's own coordinates; block X 17
        // maps to chunk X 1.
        return ChunkPos.asLong(pos);
    }

    /**
     * Registers a block built from supplied properties.
     *
     * @param blocks the Blocks register bearer
     * @param id the block identifier
     * @param factory the block constructor
     * @param properties the block properties
     * @param <B> the concrete block type
     * @return the deferred block
     */
    public static <B extends Block> DeferredBlock<B> registerBlock(DeferredRegister.Blocks blocks, String id, Function<BlockBehaviour.Properties, ? extends B> factory, Supplier<BlockBehaviour.Properties> properties)
    {
        // The properties supplier runs inside the registration supplier, so properties are built
        // when the register creates the block, not when this method is called.
        return blocks.register(id, () -> factory.apply(properties.get()));
    }

    /**
     * Rejects component-invalid and count-invalid stacks.
     *
     * @param stack the stack to validate
     * @return the stack or a validation error
     */
    public static DataResult<ItemStack> validateStrict(ItemStack stack)
    {
        var result = ItemStack.validateComponents(stack.getComponents());
        // Component errors are checked first; map keeps the error and only retypes the result to
        // the stack.
        if (result.isError()) return result.map(nothing -> stack);

        // Only the upper bound is checked here; a count equal to the maximum passes.
        return stack.getCount() > stack.getMaxStackSize()
                ? DataResult.error(() -> "Item stack with stack size of " + stack.getCount() + " was larger than maximum: " + stack.getMaxStackSize())
                : DataResult.success(stack);
    }

    /**
     * Snapshots one item's components immutably.
     *
     * @param stack the source stack
     * @return the copied component map
     */
    public static DataComponentMap immutableComponents(ItemStack stack)
    {
        // The builder produces a separate map, so later component changes on the stack do not show
        // through it.
        return DataComponentMap.builder().addAll(stack.getComponents()).build();
    }

    /**
     * Reads the template identifier of one single-template pool element.
     *
     * @param element the single-template element
     * @return the template identifier
     */
    public static ResourceLocation templateLocation(SinglePoolElement element)
    {
        try
        {
            // The field is looked up reflectively on every call.
            var field = SinglePoolElement.class.getDeclaredField("template");
            field.setAccessible(true);
            // The left side holds a template location; an element holding a direct template on the
            // right side is rejected.
            return ((Either<?, ?>)field.get(element)).left().map(value -> (ResourceLocation)value)
                    .orElseThrow(() -> new IllegalStateException("Pool element has a direct template"));
        }
        catch (ReflectiveOperationException exception)
        {
            throw new IllegalStateException("SinglePoolElement template is unavailable", exception);
        }
    }

    /**
     * Returns whether one holder set is currently safe to enumerate.
     *
     * @param set the registry holder set
     * @return whether enumeration will not throw
     */
    public static boolean isBound(HolderSet<?> set)
    {
        if (set instanceof HolderSet.Named<?> named)
		{
			try
			{
				// The size is only a probe: an unbound named set throws here, and that exception
				// is the signal.
				named.size();
				return true;
			}
			catch (IllegalStateException exception)
			{
				return false;
			}
		}

        // Any other kind of set is always reported as bound.
        return true;
    }

    /**
     * Reads one constant-range direct sound event.
     *
     * @param sound the sound event
     * @return the constant range
     */
    public static Optional<Float> fixedRange(SoundEvent sound)
    {
        // The sound is encoded with its direct codec and the range is read back from the JSON; an
        // encoding failure, a missing range or a non-primitive range all give an empty result.
        return SoundEvent.DIRECT_CODEC.encodeStart(JsonOps.INSTANCE, sound)
                .result()
                .filter(JsonElement::isJsonObject)
                .map(json -> json.getAsJsonObject().get("range"))
                .filter(range -> range != null && range.isJsonPrimitive())
                .map(JsonElement::getAsFloat);
    }

    /**
     * Flattens every carver registered for every generation step.
     *
     * @param settings the biome generation settings
     * @return all configured carvers
     */
    public static List<Holder<ConfiguredWorldCarver<?>>> allCarvers(BiomeGenerationSettings settings)
    {
        var result = new ArrayList<Holder<ConfiguredWorldCarver<?>>>();
        // Carvers are collected in carving-step enum order, and duplicates are kept.
        for (var step : GenerationStep.Carving.values())
            settings.getCarvers(step).forEach(result::add);
        return result;
    }

    /**
     * Resolves one registry object through the provider for its key registry.
     *
     * @param registries the registry provider
     * @param key the registry key
     * @param <T> the registry object type
     * @return the registry reference
     */
    public static <T> Optional<Holder.Reference<T>> get(HolderLookup.Provider registries, ResourceKey<T> key)
    {
        // The registry key is rebuilt from the key's registry location, so the lookup matches the
        // registry the key belongs to.
        return registries.<T>lookup(ResourceKey.createRegistryKey(key.registry()))
                .flatMap(registry -> registry.get(key));
    }

    /**
     * Resolves a float-provider codec by identifier.
     *
     * @param id the provider identifier
     * @return the codec, or null when unknown
     */
    public static MapCodec<?> floatProviderCodec(ResourceLocation id)
    {
        var type = BuiltInRegistries.FLOAT_PROVIDER_TYPE.get(id);
        // An unknown identifier gives null rather than an exception.
        return type == null ? null : type.codec();
    }

    /**
     * Builds one shape per index from zero to an inclusive maximum.
     *
     * @param inclusiveMax the highest index
     * @param mapper the per-index shape function
     * @return the shape array
     */
    public static VoxelShape[] boxes(int inclusiveMax, IntFunction<VoxelShape> mapper)
    {
        // Both ends are included: inclusiveMax 3 gives four shapes for indices 0 to 3, and a
        // negative maximum gives an empty array.
        return IntStream.rangeClosed(0, inclusiveMax).mapToObj(mapper).toArray(VoxelShape[]::new);
    }

    /**
     * Builds a centered vertical column from one width.
     *
     * @param width the square width
     * @param yMin the lower Y coordinate
     * @param yMax the upper Y coordinate
     * @return the column shape
     */
    public static VoxelShape column(double width, double yMin, double yMax)
    {
        return column(width, width, yMin, yMax);
    }

    /**
     * Builds a centered vertical rectangular column.
     *
     * @param width the X width
     * @param depth the Z depth
     * @param yMin the lower Y coordinate
     * @param yMax the upper Y coordinate
     * @return the column shape
     */
    public static VoxelShape column(double width, double depth, double yMin, double yMax)
    {
        // Units are sixteenths of a block centered on 8; width 4 spans 6 to 10.
        var xStart = 8 - width / 2;
        var xEnd = 8 + width / 2;
        var zStart = 8 - depth / 2;
        var zEnd = 8 + depth / 2;
        return Block.box(xStart, yMin, zStart, xEnd, yMax, zEnd);
    }

    /**
     * Tests whether the entity's swept box since its old position touches the shape.
     *
     * @param shape the block shape
     * @param blockPos the block position
     * @param entity the moving entity
     * @return whether the swept path enters the shape
     */
    public static boolean touchesInsideShape(VoxelShape shape, BlockPos blockPos, Entity entity)
    {
        if (shape.isEmpty()) return false;

        var start = entity.getBoundingBox();
        // The end box is the current box moved back to the entity's old position.
        var end = start.move(entity.xOld - entity.getX(), entity.yOld - entity.getY(), entity.zOld - entity.getZ());
        // The union of the two boxes covers the whole path, and for diagonal motion it covers more
        // than the path itself.
        var sweep = start.minmax(end);
        // The shape is moved into world coordinates before each of its boxes is tested.
        for (var part : shape.move(blockPos.getX(), blockPos.getY(), blockPos.getZ()).toAabbs())
            if (part.intersects(sweep)) return true;
        return false;
    }

    /**
     * Detects entities that are a player or are controlled, directly or through riders, by one.
     *
     * @param entity the top-level riding entity
     * @return whether its controller is client-side
     */
    public static boolean isClientAuthoritative(Entity entity)
    {
        if (entity instanceof Player) return true;
        var controlling = entity.getControllingPassenger();
        // The recursion follows the chain of controlling passengers and stops at the first entity
        // that has no controller.
        return controlling != null && isClientAuthoritative(controlling);
    }

    /**
     * Builds the previous-position vector.
     *
     * @param entity the entity
     * @return its previous exact position
     */
    public static Vec3 oldPosition(Entity entity)
    {
        return new Vec3(entity.xOld, entity.yOld, entity.zOld);
    }

    /**
     * Builds a beardifier without structure pieces or junctions.
     *
     * @return an empty beardifier
     */
    public static Beardifier emptyBeardifier()
    {
        // With both iterators empty, the beardifier has no structure pieces or junctions to adapt
        // terrain to.
        return new Beardifier(new ObjectArrayList<Beardifier.Rigid>().iterator(), new ObjectArrayList<JigsawJunction>().iterator());
    }

    /**
     * Resolves a saved-data file path.
     *
     * @param directory the parent directory
     * @param set the saved-data registration
     * @return the backing file path
     */
    public static Path savedDataFile(Path directory, Port211.SavedType<?> set)
    {
        // The file name is the registration name plus ".dat".
        return directory.resolve(set.name() + ".dat");
    }

    /**
     * Touches every octahedral group once so its rotation tables are loaded on the calling thread.
     */
    public static void prewarmOctahedralGroups()
    {
        // The rotation result is discarded; the call exists only to force loading.
        for (var group : OctahedralGroup.values()) group.rotate(Direction.NORTH);
    }
}
