/*
 * Captures, for one render section, the biome containers of the 3x3x3 sections around it and the
 * river ground data of the 3x3 chunks around it, then answers per-block visual-biome and
 * availability queries from that capture. capture copies each mutable biome container and wraps
 * the copies in a noise source that a BiomeManager zooms over, so lookups keep the level's
 * sampling without reading live chunks. Results for blocks inside the center section are memoized
 * in a byte array that several threads may fill at once; blocks outside it are resolved on every
 * call. Ground queries add river ground resolution on top of the plain classification.
 */
package de.quavero.dtc.biomes.client.render;

import de.quavero.dtc.biomes.api.DtcRiverGroundAttachments;
import de.quavero.dtc.biomes.api.DtcRiverGroundData;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jspecify.annotations.Nullable;

/**
 * Client render view of a section and its 3x3x3 section neighborhood.
 *
 * The snapshot holds copied biome-palette containers and the river ground attachments of the
 * surrounding chunks, so biome lookups during meshing do not read the live level.
 */
public final class DtcBiomeRenderSnapshot {
	private static final int REGION_SIZE = 3;
	private static final int REGION_SECTION_COUNT = REGION_SIZE * REGION_SIZE * REGION_SIZE;
	private static final int CENTER_BLOCK_COUNT = SectionPos.SECTION_SIZE * SectionPos.SECTION_SIZE * SectionPos.SECTION_SIZE;
	/**
	 * Gives acquire reads and compare-and-exchange on single memo bytes, so threads racing on the
	 * same block agree on one published code.
	 */
	private static final VarHandle MEMO_ENTRY = MethodHandles.arrayElementVarHandle(byte[].class);
	/**
	 * Cached once because values() returns a fresh array; a memo code c maps to VISUAL_BIOMES[c -
	 * 1].
	 */
	private static final DtcVisualBiome[] VISUAL_BIOMES = DtcVisualBiome.values();
	/**
	 * Codes are ordinal + 1 in one unsigned byte, so the enum must keep fewer than 255 constants
	 * for its codes to stay distinct from this value and from 0.
	 */
	private static final int UNAVAILABLE_CODE = 255;

	private final SnapshotNoiseSource noiseSource;
	private final BiomeManager publicBiomeManager;
	private final int centerSectionX;
	private final int centerSectionY;
	private final int centerSectionZ;
	/**
	 * One entry per block of the center section, laid out as centerBlockIndex computes; every
	 * entry starts at 0, meaning unresolved.
	 */
	private final byte[] centerVisualBiomeMemo = new byte[CENTER_BLOCK_COUNT];
	private final DtcRiverGroundSnapshot riverGround;

	private DtcBiomeRenderSnapshot(
		final SnapshotNoiseSource noiseSource,
		final BiomeManager publicBiomeManager,
		final int centerSectionX,
		final int centerSectionY,
		final int centerSectionZ
	) {
		this(noiseSource, publicBiomeManager, centerSectionX, centerSectionY, centerSectionZ,
			DtcRiverGroundSnapshot.EMPTY);
	}

	private DtcBiomeRenderSnapshot(
		final SnapshotNoiseSource noiseSource,
		final BiomeManager publicBiomeManager,
		final int centerSectionX,
		final int centerSectionY,
		final int centerSectionZ,
		final DtcRiverGroundSnapshot riverGround
	) {
		this.noiseSource = noiseSource;
		this.publicBiomeManager = publicBiomeManager;
		this.centerSectionX = centerSectionX;
		this.centerSectionY = centerSectionY;
		this.centerSectionZ = centerSectionZ;
		this.riverGround = riverGround;
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public static DtcBiomeRenderSnapshot capture(final ClientLevel level, final long packedSection) {
		Objects.requireNonNull(level, "level");
		final int centerSectionX = SectionPos.x(packedSection);
		final int centerSectionY = SectionPos.y(packedSection);
		final int centerSectionZ = SectionPos.z(packedSection);
		final int minSectionX = centerSectionX - 1;
		final int minSectionY = centerSectionY - 1;
		final int minSectionZ = centerSectionZ - 1;
		final PalettedContainerRO<Holder<Biome>>[] sections = new PalettedContainerRO[REGION_SECTION_COUNT];
		final DtcRiverGroundData[] riverGroundTiles = new DtcRiverGroundData[REGION_SIZE * REGION_SIZE];

		// Chunk columns are walked relative to the min corner, and river tiles are stored at x + z
		// * 3 in that frame.
		for (int sectionZ = minSectionZ; sectionZ < minSectionZ + REGION_SIZE; sectionZ++) {
			for (int sectionX = minSectionX; sectionX < minSectionX + REGION_SIZE; sectionX++) {
				final ChunkAccess chunk = level.getChunk(sectionX, sectionZ, ChunkStatus.BIOMES, false);
				if (chunk == null) continue;
				riverGroundTiles[sectionX - minSectionX + (sectionZ - minSectionZ) * REGION_SIZE] =
					chunk.getExistingDataOrNull(DtcRiverGroundAttachments.GROUND);
				final LevelChunkSection[] chunkSections = chunk.getSections();
				for (int sectionY = minSectionY; sectionY < minSectionY + REGION_SIZE; sectionY++) {
					final int storageIndex = chunk.getSectionIndexFromSectionY(sectionY);
					// Sections below or above the world's storage range leave their slot null.
					if (storageIndex < 0 || storageIndex >= chunkSections.length) continue;
					// Mutable containers are copied so later chunk updates do not change what
					// meshing sees; other read-only containers are stored as they are.
					sections[index(minSectionX, minSectionY, minSectionZ, sectionX, sectionY, sectionZ)] =
						chunkSections[storageIndex].getBiomes() instanceof PalettedContainer container
							? container.copy()
							: chunkSections[storageIndex].getBiomes();
				}
			}
		}

		// Quart Y range of the whole world, used to clamp queries; for example min build height
		// -64 and height 384 give quarts -16 to 79.
		final SnapshotNoiseSource noiseSource = new SnapshotNoiseSource(minSectionX, minSectionY, minSectionZ,
			QuartPos.fromBlock(level.getMinBuildHeight()),
			QuartPos.fromBlock(level.getMinBuildHeight()) + QuartPos.fromBlock(level.getHeight()) - 1,
			(PalettedContainerRO<Holder<Biome>>[]) sections);
		// Reuses the level's manager with only the source swapped, so zoomed lookups keep the
		// level's seed and sampling while reading the captured containers.
		final BiomeManager publicBiomeManager = level.getBiomeManager().withDifferentSource(noiseSource);
		return new DtcBiomeRenderSnapshot(noiseSource, publicBiomeManager, centerSectionX, centerSectionY, centerSectionZ,
			new DtcRiverGroundSnapshot(minSectionX, minSectionZ, riverGroundTiles));
	}

	public boolean hasGroundDataAt(final BlockPos position) {
		return this.riverGround.hasDataAt(position);
	}

	/**
	 * Falls back to the plain classification when it already has custom textures, when no river
	 * ground data covers the position, or when its neighborhood is not fully captured; only the
	 * remaining positions go through riverGround.resolve, and a failure there also falls back.
	 */
	public DtcVisualBiome groundVisualBiomeAt(
		final BlockPos position,
		final BlockState ground
	) {
		final DtcVisualBiome classified = this.visualBiomeAt(position);
		if (classified.hasCustomTextures() || !this.riverGround.hasDataAt(position)
			|| this.availabilityAt(position) == DtcRenderBiomeView.Availability.UNAVAILABLE) {
			return classified;
		}
		try {
			return this.riverGround.resolve(this.publicBiomeManager.getBiome(position), position, ground);
		} catch (final RuntimeException exception) {
			return classified;
		}
	}

	/**
	 * Reports KNOWN_DTC whenever river resolution yields custom textures, even where the plain
	 * classification at the position is native.
	 */
	public DtcRenderBiomeView.Availability groundAvailabilityAt(
		final BlockPos position,
		final BlockState ground
	) {
		return this.groundVisualBiomeAt(position, ground).hasCustomTextures()
			? DtcRenderBiomeView.Availability.KNOWN_DTC
			: this.availabilityAt(position);
	}

	/**
	 * Unavailable positions render as BASE, so callers that must tell them apart use
	 * availabilityAt.
	 */
	public DtcVisualBiome visualBiomeAt(final BlockPos position) {
		final int code = this.visualBiomeCodeAt(position);
		return code == UNAVAILABLE_CODE
			? DtcVisualBiome.BASE
			: VISUAL_BIOMES[code - 1];
	}

	/**
	 * The code BASE.ordinal() + 1 means native; every other resolved code is a DTC biome.
	 */
	public DtcRenderBiomeView.Availability availabilityAt(final BlockPos position) {
		final int code = this.visualBiomeCodeAt(position);
		if (code == UNAVAILABLE_CODE) return DtcRenderBiomeView.Availability.UNAVAILABLE;
		return code == DtcVisualBiome.BASE.ordinal() + 1
			? DtcRenderBiomeView.Availability.KNOWN_NATIVE
			: DtcRenderBiomeView.Availability.KNOWN_DTC;
	}

	// Memo entries are 0 while unresolved; otherwise they hold ordinal + 1 or UNAVAILABLE_CODE.
	private int visualBiomeCodeAt(final BlockPos position) {
		final int centerIndex = centerBlockIndex(
			this.centerSectionX,
			this.centerSectionY,
			this.centerSectionZ,
			position);
		// Only center-section blocks are memoized; any other position is recomputed on each call.
		if (centerIndex >= 0) {
			final int memoized = Byte.toUnsignedInt((byte) MEMO_ENTRY.getAcquire(this.centerVisualBiomeMemo, centerIndex));
			if (memoized != 0) return memoized;
			// Under contention resolution may run more than once for one block; compareAndExchange
			// stores only the first result, and a losing thread returns the stored witness, so
			// every caller sees the same code.
			final int resolved = this.resolveVisualBiomeCode(position);
			final byte witness = (byte) MEMO_ENTRY.compareAndExchange(
				this.centerVisualBiomeMemo,
				centerIndex,
				(byte) 0,
				(byte) resolved);
			return witness == 0 ? resolved : Byte.toUnsignedInt(witness);
		}
		return this.resolveVisualBiomeCode(position);
	}

	private int resolveVisualBiomeCode(final BlockPos position) {
		// BiomeManager.getBiome samples the 2x2x2 quart corners around the block, so each corner
		// must lie in a captured section; otherwise the position is reported unavailable rather
		// than letting getNoiseBiome throw.
		if (!this.noiseSource.containsAllZoomCorners(position)) {
			return UNAVAILABLE_CODE;
		}
		try {
			// Any other failure during lookup or classification is also reported as unavailable.
			return DtcVisualBiome.fromPublicHolder(this.publicBiomeManager.getBiome(position)).ordinal() + 1;
		} catch (final RuntimeException exception) {
			return UNAVAILABLE_CODE;
		}
	}

	static int centerBlockIndex(
		final int sectionX,
		final int sectionY,
		final int sectionZ,
		final BlockPos position
	) {
		// For section X 1 the base is block 16, so block X 17 gives localX 1.
		final int localX = position.getX() - SectionPos.sectionToBlockCoord(sectionX);
		final int localY = position.getY() - SectionPos.sectionToBlockCoord(sectionY);
		final int localZ = position.getZ() - SectionPos.sectionToBlockCoord(sectionZ);
		// OR-ing the three values is negative exactly when any of them is negative, covering all
		// lower bounds in one test.
		if ((localX | localY | localZ) < 0
			|| localX >= SectionPos.SECTION_SIZE
			|| localY >= SectionPos.SECTION_SIZE
			|| localZ >= SectionPos.SECTION_SIZE) {
			return -1;
		}
		// X varies fastest, then Y, then Z: local (1, 2, 3) gives 1 + 32 + 768 = 801.
		return localX + localY * SectionPos.SECTION_SIZE + localZ * SectionPos.SECTION_SIZE * SectionPos.SECTION_SIZE;
	}

	/**
	 * Mirrors the corner selection of BiomeManager.getBiome: subtract 2, then floor-divide by 4.
	 * Block X 0 gives (0 - 2) >> 2 = -1, so its corners are quarts -1 and 0, which straddle
	 * sections -1 and 0.
	 */
	static ZoomQuartBounds requiredZoomQuarts(final BlockPos position) {
		final int minX = (position.getX() - 2) >> 2;
		final int minY = (position.getY() - 2) >> 2;
		final int minZ = (position.getZ() - 2) >> 2;
		return new ZoomQuartBounds(minX, minY, minZ, minX + 1, minY + 1, minZ + 1);
	}

	private static int index(
		final int minSectionX,
		final int minSectionY,
		final int minSectionZ,
		final int sectionX,
		final int sectionY,
		final int sectionZ
	) {
		// Same x + y * 3 + z * 9 layout that sectionForQuart reads; the center section is index
		// 13.
		return sectionX - minSectionX
			+ (sectionY - minSectionY) * REGION_SIZE
			+ (sectionZ - minSectionZ) * REGION_SIZE * REGION_SIZE;
	}

	/**
	 * Serves noise-biome quarts from the captured containers, keyed by each section's offset from
	 * the region's min corner.
	 */
	private static final class SnapshotNoiseSource implements BiomeManager.NoiseBiomeSource {
		private final int minSectionX;
		private final int minSectionY;
		private final int minSectionZ;
		private final int minQuartY;
		private final int maxQuartY;
		private final PalettedContainerRO<Holder<Biome>>[] sections;

		private SnapshotNoiseSource(
			final int minSectionX,
			final int minSectionY,
			final int minSectionZ,
			final int minQuartY,
			final int maxQuartY,
			final PalettedContainerRO<Holder<Biome>>[] sections
		) {
			this.minSectionX = minSectionX;
			this.minSectionY = minSectionY;
			this.minSectionZ = minSectionZ;
			this.minQuartY = minQuartY;
			this.maxQuartY = maxQuartY;
			// The array is cloned so later writes to capture's array do not reach this source; the
			// containers themselves are shared.
			this.sections = sections.clone();
		}

		private boolean containsAllZoomCorners(final BlockPos position) {
			final ZoomQuartBounds bounds = requiredZoomQuarts(position);
			for (int offsetX = 0; offsetX <= 1; offsetX++) {
				for (int offsetY = 0; offsetY <= 1; offsetY++) {
					for (int offsetZ = 0; offsetZ <= 1; offsetZ++) {
						if (this.sectionForQuart(bounds.minX() + offsetX,
							bounds.minY() + offsetY,
							bounds.minZ() + offsetZ) == null) {
							return false;
						}
					}
				}
			}
			return true;
		}

		@Override
		public Holder<Biome> getNoiseBiome(final int quartX, final int quartY, final int quartZ) {
			// Clamping means a query above or below the world reads the top or bottom world quart,
			// provided that section lies within the captured three.
			final int clampedY = Mth.clamp(quartY, this.minQuartY, this.maxQuartY);
			final PalettedContainerRO<Holder<Biome>> section = this.sectionForQuart(quartX, clampedY, quartZ);
			if (section == null) {
				throw new IllegalStateException("Biome quart is outside the render snapshot");
			}
			// quartLocal keeps the quart's position inside its section's 4x4x4 biome grid.
			return section.get(
				QuartPos.quartLocal(quartX),
				QuartPos.quartLocal(clampedY),
				QuartPos.quartLocal(quartZ));
		}

		@Nullable
		private PalettedContainerRO<Holder<Biome>> sectionForQuart(final int quartX, final int quartY, final int quartZ) {
			// Clamps again because containsAllZoomCorners calls this method directly.
			final int clampedY = Mth.clamp(quartY, this.minQuartY, this.maxQuartY);
			final int sectionX = QuartPos.toSection(quartX);
			final int sectionY = QuartPos.toSection(clampedY);
			final int sectionZ = QuartPos.toSection(quartZ);
			final int indexX = sectionX - this.minSectionX;
			final int indexY = sectionY - this.minSectionY;
			final int indexZ = sectionZ - this.minSectionZ;
			// Null here means outside the 3x3x3 region; a slot inside it may still be null when
			// its chunk or storage index was missing.
			if (indexX < 0 || indexX >= REGION_SIZE
				|| indexY < 0 || indexY >= REGION_SIZE
				|| indexZ < 0 || indexZ >= REGION_SIZE) {
				return null;
			}
			return this.sections[indexX + indexY * REGION_SIZE + indexZ * REGION_SIZE * REGION_SIZE];
		}
	}

	/**
	 * Quart corners that one zoomed lookup touches; min and max differ by exactly one on each
	 * axis.
	 */
	record ZoomQuartBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
	}
}
