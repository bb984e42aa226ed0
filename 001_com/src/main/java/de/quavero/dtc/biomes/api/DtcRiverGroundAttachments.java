/*
 * Registers a chunk attachment type that holds DtcRiverGroundData, with a default factory, an NBT
 * serializer and a network sync handler. Creating the default and both reads require the holder to
 * be a chunk. Both reads also check that the data's stored chunk coordinates match that chunk, and
 * throw IllegalArgumentException otherwise. Empty data is left out of saves, and on the client
 * each synced update is reported to DtcRiverGroundSync with the old and new data. GROUND resolves
 * only after register has attached REGISTRY to the mod event bus.
 */
package de.quavero.dtc.biomes.api;

import de.quavero.dtc.biomes.DtcBiomes;
import de.quavero.dtc.biomes.client.render.DtcRiverGroundSync;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentSyncHandler;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.attachment.IAttachmentSerializer;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jspecify.annotations.Nullable;

public final class DtcRiverGroundAttachments
{
    public static final DeferredRegister<AttachmentType<?>> REGISTRY = DeferredRegister.create(
            NeoForgeRegistries.Keys.ATTACHMENT_TYPES, DtcBiomes.MOD_ID);

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<DtcRiverGroundData>> GROUND =
            REGISTRY.register("river_ground", () -> AttachmentType.builder((IAttachmentHolder holder) ->
                    {
                        // The default is bound to this chunk's coordinates, so it passes the same
                        // binding check that loaded or synced data must pass.
                        final ChunkAccess chunk = requireChunk(holder);
                        return DtcRiverGroundData.empty(chunk.getPos().x, chunk.getPos().z);
                    }).serialize(new IAttachmentSerializer<Tag, DtcRiverGroundData>()
                    {
                        @Override
                        public DtcRiverGroundData read(
                                final IAttachmentHolder holder,
                                final Tag tag,
                                final HolderLookup.Provider provider)
                        {
                            // CODEC is turned into a full Codec and parsed with registry-aware NBT
                            // ops. result() discards the error message, so any parse failure
                            // surfaces only as this generic exception.
                            final DtcRiverGroundData data = DtcRiverGroundData.CODEC.codec()
                                    .parse(provider.createSerializationContext(NbtOps.INSTANCE), tag)
                                    .result()
                                    .orElseThrow(() -> new IllegalArgumentException("Invalid river ground data"));
                            // Rejects data saved for other chunk coordinates instead of attaching
                            // it here.
                            validateBinding(requireChunk(holder), data);
                            return data;
                        }

                        @Override
                        public @Nullable Tag write(
                                final DtcRiverGroundData attachment,
                                final HolderLookup.Provider provider)
                        {
                            if (attachment.isEmpty())
                            {
                                // Nothing is saved for chunks without river ground.
                                return null;
                            }
                            // An encoding failure throws from getOrThrow, so it is not skipped
                            // silently.
                            return DtcRiverGroundData.CODEC.codec()
                                    .encodeStart(provider.createSerializationContext(NbtOps.INSTANCE), attachment)
                                    .getOrThrow();
                        }
                    }).sync(new AttachmentSyncHandler<DtcRiverGroundData>()
                    {
                        @Override
                        public void write(
                                final RegistryFriendlyByteBuf output,
                                final DtcRiverGroundData attachment,
                                final boolean initial)
                        {
                            // The whole attachment is sent every time; the initial flag does not
                            // change the encoding.
                            DtcRiverGroundData.STREAM_CODEC.encode(output, attachment);
                        }

                        @Override
                        public DtcRiverGroundData read(
                                final IAttachmentHolder holder,
                                final RegistryFriendlyByteBuf input,
                                final @Nullable DtcRiverGroundData previous)
                        {
                            // The decoded data is validated before any client notice, so a packet
                            // for the wrong chunk throws and is never reported.
                            final DtcRiverGroundData next = DtcRiverGroundData.STREAM_CODEC.decode(input);
                            final ChunkAccess chunk = requireChunk(holder);
                            validateBinding(chunk, next);
                            // Only a client-side LevelChunk is reported; other chunk kinds and
                            // server-side reads just return the data.
                            if (chunk instanceof LevelChunk levelChunk && levelChunk.getLevel().isClientSide())
                            {
                                // On the client, report the change with both the old and the new data.
                                DtcRiverGroundSync.markChanged(levelChunk, previous, next);
                            }
                            return next;
                        }
                    }).build());

    private DtcRiverGroundAttachments()
    {
    }

    public static void register(final IEventBus bus)
    {
        REGISTRY.register(bus);
    }

    /**
     * Any holder that is not a ChunkAccess throws, so these paths never accept another kind of
     * holder.
     */
    private static ChunkAccess requireChunk(final IAttachmentHolder holder)
    {
        if (holder instanceof ChunkAccess chunk)
        {
            return chunk;
        }
        throw new IllegalArgumentException("River ground requires a chunk");
    }

    /**
     * Compares the chunk's x and z with the coordinates stored in the data through matchesChunk.
     * For example, data for chunk (3, -2) read into chunk (3, -1) throws.
     */
    private static void validateBinding(final ChunkAccess chunk, final DtcRiverGroundData data)
    {
        if (!data.matchesChunk(chunk.getPos().x, chunk.getPos().z))
        {
            throw new IllegalArgumentException("River ground belongs to a different chunk");
        }
    }
}
