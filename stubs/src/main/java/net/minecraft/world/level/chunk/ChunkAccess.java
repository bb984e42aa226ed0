// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.chunk.ChunkAccess): a chunk as sections of block states plus its block entities.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class ChunkAccess extends net.neoforged.neoforge.attachment.AttachmentHolder implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected final Map<BlockPos, net.minecraft.nbt.CompoundTag> pendingBlockEntities = new HashMap<>();
    private final Map<net.minecraft.world.level.levelgen.structure.Structure, it.unimi.dsi.fastutil.longs.LongSet> structuresRefences = new HashMap<>();
    private volatile boolean unsaved;
    protected final Map<net.minecraft.world.level.levelgen.Heightmap.Types, net.minecraft.world.level.levelgen.Heightmap> heightmaps = new java.util.EnumMap<>(net.minecraft.world.level.levelgen.Heightmap.Types.class);
    private final Set<net.minecraft.world.level.levelgen.Heightmap.Types> primedHeightmaps = java.util.EnumSet.noneOf(net.minecraft.world.level.levelgen.Heightmap.Types.class);
    private final Map<net.minecraft.world.level.levelgen.structure.Structure, net.minecraft.world.level.levelgen.structure.StructureStart> structureStarts = new HashMap<>();

    protected ChunkAccess(ChunkPos chunkPos, LevelHeightAccessor levelHeightAccessor) {
        this.chunkPos = chunkPos;
        this.levelHeightAccessor = levelHeightAccessor;
        this.sections = new LevelChunkSection[levelHeightAccessor.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    /** The stand-in generates a chunk whole, so every chunk it holds is FULL. */
    public net.minecraft.world.level.chunk.status.ChunkStatus getPersistedStatus() {
        return net.minecraft.world.level.chunk.status.ChunkStatus.FULL;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    /** What an old chunk still needs fixed (nothing for the stand-in's own chunks). */
    protected UpgradeData upgradeData = UpgradeData.EMPTY;
    /** The old terrain this chunk blends into (none unless given). */
    protected net.minecraft.world.level.levelgen.blending.BlendingData blendingData;
    private net.minecraft.world.level.levelgen.NoiseChunk noiseChunk;

    public net.minecraft.world.level.levelgen.blending.BlendingData getBlendingData() {
        return blendingData;
    }

    public boolean isUpgrading() {
        return upgradeData != null && !upgradeData.isEmpty();
    }

    public boolean isOldNoiseGeneration() {
        return blendingData != null;
    }

    /** The noise this chunk's terrain was filled from, made once by the factory and kept for the later steps. */
    public net.minecraft.world.level.levelgen.NoiseChunk getOrCreateNoiseChunk(
            java.util.function.Function<ChunkAccess, net.minecraft.world.level.levelgen.NoiseChunk> factory) {
        if (noiseChunk == null) {
            noiseChunk = factory.apply(this);
        }
        return noiseChunk;
    }

    public net.minecraft.world.level.chunk.status.ChunkStatus getHighestGeneratedStatus() {
        return getPersistedStatus();
    }

    /** The level a loaded chunk belongs to; a chunk in generation has none. */
    public net.minecraft.world.level.Level getLevel() {
        return null;
    }

    public void setUnsaved(boolean unsaved) {
        this.unsaved = unsaved;
    }

    public boolean isUnsaved() {
        return unsaved;
    }

    public boolean hasAnyStructureReferences() {
        return !structuresRefences.isEmpty();
    }

    public Map<net.minecraft.world.level.levelgen.structure.Structure, it.unimi.dsi.fastutil.longs.LongSet> getAllReferences() {
        return java.util.Collections.unmodifiableMap(structuresRefences);
    }

    /** The saved data of the block entity here: the live one's, else one still waiting to be created. */
    public net.minecraft.nbt.CompoundTag getBlockEntityNbt(BlockPos pos) {
        BlockEntity be = getBlockEntity(pos);
        // Minecraft's getBlockEntityNbt returns only the pending tag; this stub returns the live
        // block entity's full save first, and passes null registries because getLevel() returns
        // null here.
        return be != null ? be.saveWithFullMetadata(getLevel() == null ? null : getLevel().registryAccess()) : pendingBlockEntities.get(pos);
    }

    public int getSectionIndexFromSectionY(int sectionY) {
        return sectionY - getMinSection();
    }

    /** Fills every section's biomes from the resolver (generation's biome step; the sections hold the biomes of either kind of chunk). */
    public void fillBiomesFromNoise(net.minecraft.world.level.biome.BiomeResolver resolver, net.minecraft.world.level.biome.Climate.Sampler sampler) {
        LevelChunkSection[] all = sections;
        for (int i = 0; i < all.length; i++) {
            all[i].fillBiomesFromNoise(resolver, sampler, net.minecraft.core.QuartPos.fromBlock(chunkPos.getMinBlockX()),
                    net.minecraft.core.QuartPos.fromSection(getMinSection() + i), net.minecraft.core.QuartPos.fromBlock(chunkPos.getMinBlockZ()));
        }
    }

    /** The biome at quart coordinates, clamped to the chunk's height. */
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        int minQuart = net.minecraft.core.QuartPos.fromSection(getMinSection());
        int maxQuart = minQuart + sections.length * 4 - 1;
        int clampedY = Math.max(minQuart, Math.min(maxQuart, quartY));
        int index = (clampedY - minQuart) >> 2;
        return sections[index].getBiomes().get(quartX & 3, clampedY & 3, quartZ & 3);
    }

    public LevelChunkSection getSection(int index) {
        return getSections()[index];
    }

    public LevelHeightAccessor getHeightAccessorForGeneration() {
        return this;
    }

    public net.minecraft.world.level.levelgen.Heightmap getOrCreateHeightmapUnprimed(net.minecraft.world.level.levelgen.Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, t -> new net.minecraft.world.level.levelgen.Heightmap(this, t));
    }

    public java.util.Collection<Map.Entry<net.minecraft.world.level.levelgen.Heightmap.Types, net.minecraft.world.level.levelgen.Heightmap>> getHeightmaps() {
        return java.util.Collections.unmodifiableMap(heightmaps).entrySet();
    }

    public boolean hasPrimedHeightmap(net.minecraft.world.level.levelgen.Heightmap.Types type) {
        return primedHeightmaps.contains(type);
    }

    /** Stand-in bookkeeping: Heightmap.primeHeightmaps filled this kind. */
    public void markHeightmapPrimed(net.minecraft.world.level.levelgen.Heightmap.Types type) {
        primedHeightmaps.add(type);
    }

    /** The top counted block's Y (first free Y - 1) of the heightmap at local x/z, primed from the blocks on first use. */
    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        if (!heightmaps.containsKey(type)) net.minecraft.world.level.levelgen.Heightmap.primeHeightmaps(this, java.util.EnumSet.of(type));
        return heightmaps.get(type).getFirstAvailable(x & 15, z & 15) - 1;
    }

    public Map<net.minecraft.world.level.levelgen.structure.Structure, net.minecraft.world.level.levelgen.structure.StructureStart> getAllStarts() {
        return java.util.Collections.unmodifiableMap(structureStarts);
    }

    public net.minecraft.world.level.levelgen.structure.StructureStart getStartForStructure(net.minecraft.world.level.levelgen.structure.Structure structure) {
        return structureStarts.get(structure);
    }

    public void setStartForStructure(net.minecraft.world.level.levelgen.structure.Structure structure, net.minecraft.world.level.levelgen.structure.StructureStart start) {
        // Minecraft also marks the chunk unsaved when a start is set; this stub leaves the unsaved
        // flag as it was.
        structureStarts.put(structure, start);
    }

    @Override
    public int getHeight() {
        return levelHeightAccessor.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return levelHeightAccessor.getMinBuildHeight();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos.getY())) return net.minecraft.world.level.block.Blocks.VOID_AIR.defaultBlockState();
        return sections[getSectionIndex(pos.getY())].getBlockState(pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * The moved argument is ignored and the unsaved flag is left alone here; Minecraft's
     * LevelChunk passes moved to the old and new states' removal and placement callbacks and marks
     * the chunk unsaved.
     */
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean moved) {
        if (isOutsideBuildHeight(pos.getY())) return null;
        BlockState old = sections[getSectionIndex(pos.getY())].setBlockState(pos.getX(), pos.getY(), pos.getZ(), state);
        for (net.minecraft.world.level.levelgen.Heightmap map : heightmaps.values()) map.update(pos.getX() & 15, pos.getY(), pos.getZ() & 15, state);
        return old;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        // Only the map is read here; Minecraft's LevelChunk also turns a pending tag at this
        // position into a live block entity on lookup, so a position with only pending data gives
        // null in this stub.
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos().immutable(), blockEntity);
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    public Set<BlockPos> getBlockEntitiesPos() {
        return blockEntities.keySet();
    }
}
