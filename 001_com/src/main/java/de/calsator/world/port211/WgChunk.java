package de.calsator.world.port211;

import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.chunk.status.ChunkPyramid;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Bounds the chunk coordinate domain.
 */

public final class WgChunk
{
	/**
	 * smallestEncompassingPowerOfTwo(30000000) is 2^25, so the length is 25 + 1 = 26 bits.
	 */
	private static final int PACKED_HORIZONTAL_LENGTH = 1 + Mth.log2(Mth.smallestEncompassingPowerOfTwo(30000000));
	/**
	 * Half of 2^26, minus one, is 33554431, the largest positive value in 26 signed bits.
	 */
	private static final int MAX_HORIZONTAL_COORDINATE = (1 << PACKED_HORIZONTAL_LENGTH) / 2 - 1;
	private static final int SAFETY_MARGIN_CHUNKS = (ChunkPyramid.GENERATION_PYRAMID.getStepTo(ChunkStatus.FULL).accumulatedDependencies().size() + 1 + 32) * 2;
	
	/**
	 * Inclusive upper limit for chunk coordinates, kept SAFETY_MARGIN_CHUNKS inside the packable block range.
	 */
	public static final int MAX_CHUNK_COORDINATE_VALUE = SectionPos.blockToSectionCoord(MAX_HORIZONTAL_COORDINATE)
		- SAFETY_MARGIN_CHUNKS;

	/**
	 * Static helpers only.
	 */
	private WgChunk()
	{
	}
	
	/**
	 * Tests protected chunk coordinates.
	 * 
	 * @param x the chunk X coordinate
	 * @param z the chunk Z coordinate
	 * @return whether both coordinates are within the limit
	 */
	public static boolean isValid(int x, int z)
	{
		// The check uses the larger absolute coordinate, so the accepted area is a square; the
		// bound is inclusive.
		return Math.max(Math.abs(x), Math.abs(z)) <= MAX_CHUNK_COORDINATE_VALUE;
	}
}
