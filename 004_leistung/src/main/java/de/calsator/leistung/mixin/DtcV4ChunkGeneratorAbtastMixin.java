/*
 * Skips repeated updateForY and updateForX calls on a noise chunk inside scanSurfaceBatch when the
 * state object from Abtast.STAND shows that the same chunk and the same coordinates were already
 * applied. The y and x redirects read and update that state, while the cell, column, slice and
 * interpolation-end redirects mark it stale before forwarding their call. Order matters here: a
 * remembered x is reused only while the y state is also valid, and every new y clears the x state,
 * so the first x update after a y change always runs.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.Abtast;
import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Spart in {@code scanSurfaceBatch} wiederholte {@code updateForY}/{@code updateForX}-Aufrufe,
 * wenn Noise-Chunk und Koordinate dieselben sind wie beim letzten Aufruf im selben Thread.
 * Jeder Zell-, Spalten- oder Scheibenwechsel sowie das Ende der Interpolation machen den
 * gemerkten Stand ungültig.
 */
@Mixin(targets = "de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator")
public abstract class DtcV4ChunkGeneratorAbtastMixin {
	/**
	 * Owner descriptor prefix shared by every redirect target below, so each target string only
	 * appends the method name and signature.
	 */
	private static final String NC = "Lde/quavero/dtc/biomes/worldgen/DtcV4ChunkGenerator$NaturalColumnNoiseChunk;";

	@Redirect(method = "scanSurfaceBatch",
			at = @At(value = "INVOKE", target = NC + "updateForY(ID)V"), require = 0)
	private void b7leistung$y(DtcV4ChunkGenerator.NaturalColumnNoiseChunk noise, int blockY, double yInCell) {
		var stand = Abtast.STAND.get();
		// Skips only when Abtast.AN is set, the chunk is the same instance by identity, and both
		// blockY and yInCell match exactly; yInCell uses double ==, so 0.25 against 0.25 skips,
		// but any tiny difference, or NaN, calls through.
		if (Abtast.AN && stand.noise == noise && stand.yGueltig
				&& stand.y == blockY && stand.yt == yInCell) {
			return;
		}
		// The real update always runs before the state is overwritten, so the state never
		// describes an update that was skipped.
		noise.updateForY(blockY, yInCell);
		stand.noise = noise;
		stand.y = blockY;
		stand.yt = yInCell;
		stand.yGueltig = true;
		stand.xGueltig = false;   // neues y: der gemerkte x-Stand gilt nicht mehr
	}

	@Redirect(method = "scanSurfaceBatch",
			at = @At(value = "INVOKE", target = NC + "updateForX(ID)V"), require = 0)
	private void b7leistung$x(DtcV4ChunkGenerator.NaturalColumnNoiseChunk noise, int blockX, double xInCell) {
		var stand = Abtast.STAND.get();
		// Needs yGueltig as well as xGueltig, because an x update only counts as current on top of
		// the y state it followed.
		if (Abtast.AN && stand.noise == noise && stand.xGueltig && stand.yGueltig
				&& stand.x == blockX && stand.xt == xInCell) {
			return;
		}
		noise.updateForX(blockX, xInCell);
		stand.noise = noise;
		stand.x = blockX;
		stand.xt = xInCell;
		stand.xGueltig = true;
	}

	@Redirect(method = "scanSurfaceBatch",
			at = @At(value = "INVOKE", target = NC + "selectCellYZ(II)V"), require = 0)
	private void b7leistung$zelle(DtcV4ChunkGenerator.NaturalColumnNoiseChunk chunk, int zelleY, int zelleZ) {
		// Marks the state stale before the chunk switches cells, so a following update with the
		// same block coordinates is not skipped against the previous cell's values.
		Abtast.STAND.get().ungueltig(chunk);
		chunk.selectCellYZ(zelleY, zelleZ);
	}

	@Redirect(method = "scanSurfaceBatch",
			at = @At(value = "INVOKE", target = NC + "advanceCellX(I)V"), require = 0)
	private void b7leistung$spalte(DtcV4ChunkGenerator.NaturalColumnNoiseChunk chunk, int zelleX) {
		Abtast.STAND.get().ungueltig(chunk);
		chunk.advanceCellX(zelleX);
	}

	@Redirect(method = "scanSurfaceBatch",
			at = @At(value = "INVOKE", target = NC + "swapSlices()V"), require = 0)
	private void b7leistung$tausch(DtcV4ChunkGenerator.NaturalColumnNoiseChunk chunk) {
		Abtast.STAND.get().ungueltig(chunk);
		chunk.swapSlices();
	}

	@Redirect(method = "scanSurfaceBatch",
			at = @At(value = "INVOKE", target = NC + "stopInterpolation()V"), require = 0)
	private void b7leistung$ende(DtcV4ChunkGenerator.NaturalColumnNoiseChunk chunk) {
		// Passes null instead of the chunk when interpolation ends, and the real stopInterpolation
		// runs afterwards.
		Abtast.STAND.get().ungueltig(null);
		chunk.stopInterpolation();
	}
}
