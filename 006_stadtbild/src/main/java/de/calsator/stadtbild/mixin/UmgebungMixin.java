/*
 * Reshapes the ground around city footprints in the generator it is mixed into. Inside the blend
 * ring beyond the relief buffer, both ground-height queries return Rand.hoehe, built from the seed
 * captured at bindSeed, a gentle exterior height and a target height. While environment and road
 * corridor chunks are built, each queried column is tagged in the chunk's Boden.marke array, and
 * on return every tagged column is handed to Boden.abschliessen. Around applyCarvers the chunk's
 * carving mask is extended so carvers stay out of the upper part of columns with a known surface,
 * and the earlier mask is put back afterwards.
 */
package de.calsator.stadtbild.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.calsator.stadtbild.Boden;
import de.calsator.stadtbild.Boeschung;
import de.calsator.stadtbild.Marke;
import de.calsator.stadtbild.Rand;
import de.quavero.dtc.biomes.worldgen.DtcV4CityTerrainPlan;
import de.quavero.dtc.biomes.worldgen.DtcV4GentleTerrain;
import de.quavero.dtc.biomes.worldgen.DtcV4RoadCorridorContract;

import java.util.List;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Die naturnahe Umgebung des Stadtbilds.
 *
 * Der Uebergangsring um die Grundflaechen bekommt seine Hoehe aus Rand.hoehe;
 * Umgebungs- und Korridorspalten werden in Boden.marke vorgemerkt, nach dem
 * Chunkaufbau abgeschlossen und spaeter vor dem Aushoehlen geschuetzt.
 */
@Mixin(targets = "de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator")
public abstract class UmgebungMixin {

	/**
	 * Marker written into a Boden.marke cell to flag a column for closing; it differs from
	 * Integer.MIN_VALUE, which the carving filter reads as a column without a known surface.
	 */
	@Unique private static final int b7stadtbild$MARKIERT = 0x80000001;

	/**
	 * Written at each bindSeed; hatSeed is set after seed, and both are volatile, so a thread that
	 * reads hatSeed as true also sees that seed. Until then the ring hooks leave the heights to
	 * the original code.
	 */
	@Unique private volatile long b7stadtbild$seed;
	@Unique private volatile boolean b7stadtbild$hatSeed;

	@Shadow
	private int naturalBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
		throw new AssertionError();
	}

	@Inject(method = "bindSeed", at = @At("RETURN"), require = 0)
	private void b7stadtbild$seed(long seed, CallbackInfo ci) {
		b7stadtbild$seed = seed;
		b7stadtbild$hatSeed = true;
	}

	/** Ringhoehe mit der natuerlichen Hoehe aus der Heightmap als Ziel. */
	@Inject(method = "environmentGroundY(Lde/quavero/dtc/biomes/worldgen/DtcV4CityTerrainPlan;IILnet/minecraft/world/level/LevelHeightAccessor;Lnet/minecraft/world/level/levelgen/RandomState;)I",
			at = @At("HEAD"), cancellable = true, require = 0)
	private void b7stadtbild$ringAbfrage(DtcV4CityTerrainPlan plan, int x, int z,
			LevelHeightAccessor level, RandomState random, CallbackInfoReturnable<Integer> cir) {
		if (!Rand.an() || !b7stadtbild$hatSeed) {
			return;
		}
		// Only points strictly beyond the relief buffer and short of core plus blend are reshaped;
		// a non-positive blend is skipped so the division below never runs with zero.
		double distance = plan.horizontalDistanceFromFootprints(x, z);
		int core = plan.reliefBufferBlocks();
		int blend = plan.environmentBlendBlocks();
		if (distance <= core || blend <= 0) {
			return;
		}
		// t is the position inside the ring, from just above 0 to below 1, e.g. core 4, blend 10,
		// distance 9 gives t = 0.5; from distance 14 on t reaches 1 and the original height
		// stands.
		double t = (distance - core) / blend;
		if (t >= 1.0) {
			return;
		}
		long seed = b7stadtbild$seed;
		int patch = DtcV4GentleTerrain.exteriorGroundY(seed, x, z, distance);
		// The target is one below what naturalBaseHeight returns for OCEAN_FLOOR_WG at this
		// column.
		int natural = naturalBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, random) - 1;
		cir.setReturnValue(Rand.hoehe(seed, x, z, patch, natural, t, blend));
	}

	/** Ringhoehe mit der uebergebenen Hoehe als Ziel. */
	@Inject(method = "environmentGroundY(Lde/quavero/dtc/biomes/worldgen/DtcV4CityTerrainPlan;III)I",
			at = @At("HEAD"), cancellable = true, require = 0)
	private void b7stadtbild$ring(DtcV4CityTerrainPlan plan, int x, int z, int localY,
			CallbackInfoReturnable<Integer> cir) {
		if (!Rand.an() || !b7stadtbild$hatSeed) {
			return;
		}
		double distance = plan.horizontalDistanceFromFootprints(x, z);
		int core = plan.reliefBufferBlocks();
		int blend = plan.environmentBlendBlocks();
		if (distance <= core || blend <= 0) {
			return;
		}
		double t = (distance - core) / blend;
		if (t >= 1.0) {
			return;
		}
		long seed = b7stadtbild$seed;
		int patch = DtcV4GentleTerrain.exteriorGroundY(seed, x, z, distance);
		// Same ring test and patch height as the overload above, but the caller's localY is the
		// target instead of a heightmap lookup.
		cir.setReturnValue(Rand.hoehe(seed, x, z, patch, localY, t, blend));
	}

	// Jede Spalte, deren Hoehe die Umgebung abfragt, wird zum Abschliessen vorgemerkt.

	@WrapOperation(method = "constructEnvironmentChunk",
			at = @At(value = "INVOKE",
					target = "Lnet/minecraft/world/level/chunk/ChunkAccess;getHeight(Lnet/minecraft/world/level/levelgen/Heightmap$Types;II)I"),
			require = 0)
	private int b7stadtbild$umgebungSpalte(ChunkAccess chunk, Heightmap.Types type, int xz, int zz,
			Operation<Integer> original) {
		// Cells are indexed z * 16 + x by chunk-local coordinates, e.g. block x 35, z -1 gives 15
		// * 16 + 3 = 243. The height call itself is passed through unchanged.
		if (Boden.an()) {
			int[] boden = Boden.marke(chunk, true);
			if (boden != null) {
				boden[((zz & 15) << 4) | (xz & 15)] = b7stadtbild$MARKIERT;
			}
		}
		return original.call(chunk, type, xz, zz);
	}

	@Inject(method = "constructEnvironmentChunk", at = @At("RETURN"), require = 0)
	private void b7stadtbild$umgebungFertig(DtcV4CityTerrainPlan plan, RandomState random, ChunkAccess chunk, CallbackInfo ci) {
		// Runs once the environment chunk is complete, so all columns tagged during construction
		// are closed in one pass.
		b7stadtbild$abschliessen(chunk);
	}

	// -------------------------------------------------------------- Korridor

	/** Der Chunk des laufenden Korridoraufbaus, da targetGroundY ihn nicht mitbekommt. */
	@Unique private static final ThreadLocal<ChunkAccess> b7stadtbild$korridorChunk = new ThreadLocal<>();

	@Inject(method = "constructRoadCorridorChunk", at = @At("HEAD"), require = 0)
	private void b7stadtbild$korridorStart(List<DtcV4RoadCorridorContract.Piece> pieces,
			List<DtcV4CityTerrainPlan> cities, ChunkAccess chunk, CallbackInfo ci) {
		// Chunks can be generated on several threads at once, so the chunk is kept per thread
		// rather than in a shared field; korridorFertig removes it on return.
		b7stadtbild$korridorChunk.set(chunk);
	}

	@WrapOperation(method = "constructRoadCorridorChunk",
			at = @At(value = "INVOKE",
					target = "Lde/quavero/dtc/biomes/worldgen/DtcV4RoadCorridorContract;targetGroundY(Ljava/util/List;III)Ljava/util/OptionalInt;"),
			require = 0)
	private OptionalInt b7stadtbild$korridorSpalte(List<DtcV4RoadCorridorContract.Piece> pieces,
			int x, int z, int localY, Operation<OptionalInt> original) {
		// The original result is returned as is; only columns for which targetGroundY yields a
		// value are tagged, and without a stored chunk nothing is tagged.
		OptionalInt ziel = original.call(pieces, x, z, localY);
		ChunkAccess chunk = b7stadtbild$korridorChunk.get();
		if (Boden.an() && ziel.isPresent() && chunk != null) {
			int[] boden = Boden.marke(chunk, true);
			if (boden != null) {
				boden[((z & 15) << 4) | (x & 15)] = b7stadtbild$MARKIERT;
			}
		}
		return ziel;
	}

	/** Hebt die natuerliche Hoehe im Korridor um einen Block an, solange die Boeschung aktiv ist. */
	@ModifyExpressionValue(method = "constructRoadCorridorChunk",
			at = @At(value = "INVOKE",
					target = "Lnet/minecraft/world/level/chunk/ChunkAccess;getHeight(Lnet/minecraft/world/level/levelgen/Heightmap$Types;II)I"),
			require = 0)
	private int b7stadtbild$korridorNatuerlich(int natuerlich) {
		// Applies only to getHeight calls inside constructRoadCorridorChunk; the getHeight in
		// constructEnvironmentChunk is wrapped separately and keeps its value.
		return Boeschung.an() ? natuerlich + 1 : natuerlich;
	}

	@Inject(method = "constructRoadCorridorChunk", at = @At("RETURN"), require = 0)
	private void b7stadtbild$korridorFertig(List<DtcV4RoadCorridorContract.Piece> pieces,
			List<DtcV4CityTerrainPlan> cities, ChunkAccess chunk, CallbackInfo ci) {
		// The thread-local is cleared before closing so a later corridor build on this thread
		// cannot see this chunk.
		b7stadtbild$korridorChunk.remove();
		b7stadtbild$abschliessen(chunk);
	}

	@Unique
	private void b7stadtbild$abschliessen(ChunkAccess chunk) {
		if (!Boden.an()) {
			return;
		}
		// Called with false here, unlike the tagging hooks; a null array means there is nothing to
		// close.
		int[] boden = Boden.marke(chunk, false);
		if (boden == null) {
			return;
		}
		// The generator's default block is passed to Boden.abschliessen as filler; the cast relies
		// on the mixin target being a NoiseBasedChunkGenerator.
		BlockState filler = ((NoiseBasedChunkGenerator) (Object) this).generatorSettings().value().defaultBlock();
		int yBase = chunk.getMinBuildHeight();
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		// One stats array is shared by all columns of this chunk and reported once through
		// Boden.zaehlen after the loop.
		int[] stats = new int[3];
		for (int i = 0; i < 256; i++) {
			if (boden[i] == b7stadtbild$MARKIERT) {
				// Resetting the mark first means each column is handled at most once per pass; the
				// cell then reads as no known surface unless Boden.abschliessen stores a value.
				// Index i maps back to local x = i & 15 and z = i >> 4.
				boden[i] = Integer.MIN_VALUE;
				Boden.abschliessen(chunk, boden, i & 15, i >> 4, filler, cursor, yBase, stats);
			}
		}
		Boden.zaehlen(stats);
	}

	// ------------------------------------------------------- Hoehlenfilter

	@Inject(method = "applyCarvers", at = @At("HEAD"), require = 0)
	private void b7stadtbild$hoehlenVor(WorldGenRegion region, long seed, RandomState random,
			BiomeManager biomeManager, StructureManager structureManager, ChunkAccess chunk,
			GenerationStep.Carving step, CallbackInfo ci) {
		// Only chunks that are both ProtoChunk and Marke carry the array and a carving mask to
		// change.
		if (Boden.an() && chunk instanceof ProtoChunk proto && chunk instanceof Marke marke) {
			int[] boden = marke.b7stadtbild$boden();
			if (boden == null) {
				return;
			}
			CarvingMask maske = proto.getOrCreateCarvingMask(step);
			// The mask already installed is saved on the chunk so hoehlenNach can restore it and
			// the new filter can defer to it.
			CarvingMask.Mask vorhanden = ((CarvingMaskZugriff) maske).b7stadtbild$zusatz();
			marke.b7stadtbild$setzeVorMaske(vorhanden);
			// Spalten mit bekannter Bodenhoehe gelten ab 8 Bloecke unter der Oberflaeche als gesperrt.
			maske.setAdditionalMask((lx, y, lz) -> {
				if (vorhanden.test(lx, y, lz)) {
					return true;
				}
				int oberflaeche = boden[((lz & 15) << 4) | (lx & 15)];
				// Example: a surface of 70 blocks y 62 and above while y 61 stays open for
				// carvers; a position the earlier mask already blocked stays blocked.
				return oberflaeche != Integer.MIN_VALUE && y >= oberflaeche - 8;
			});
		}
	}

	@Inject(method = "applyCarvers", at = @At("RETURN"), require = 0)
	private void b7stadtbild$hoehlenNach(WorldGenRegion region, long seed, RandomState random,
			BiomeManager biomeManager, StructureManager structureManager, ChunkAccess chunk,
			GenerationStep.Carving step, CallbackInfo ci) {
		// Restoring does not check Boden.an(), so a mask installed before the switch changed is
		// still put back; a null saved mask means hoehlenVor changed nothing.
		if (!(chunk instanceof ProtoChunk proto) || !(chunk instanceof Marke marke)) {
			return;
		}
		Object vorher = marke.b7stadtbild$vorMaske();
		if (vorher == null) {
			return;
		}
		// The saved mask is cleared before restoring so a later carving step cannot put back a
		// stale mask.
		marke.b7stadtbild$setzeVorMaske(null);
		proto.getOrCreateCarvingMask(step).setAdditionalMask((CarvingMask.Mask) vorher);
	}
}
