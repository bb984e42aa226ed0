/*
 * Hooks FeederPlanner.run and scanCell so that Lastregler sees each step of a planner run: its
 * start and end, the candidate cell list, each cellScanned answer, every cell scan and every timed
 * wait. The shadowed fields and methods give Lastregler access to the planner's stop flag, pause
 * lock, spawn position and scanCell. Only the candidate list and the waits are replaced outright;
 * the other hooks pass the original values along unchanged.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.Lastregler;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Lässt den {@link Lastregler} den Lauf des FeederPlanners steuern: Start und Ende,
 * Kandidatenzellen, bereits abgetastete Zellen, das Abtasten einzelner Zellen und
 * das Warten in Pausen.
 */
@Mixin(targets = "com.ixnovik.roadnetwork.corridor.FeederPlanner")
public abstract class LastFeederMixin {

	/**
	 * The lambda handed to vorZelle reads this volatile flag on every call, so Lastregler sees a
	 * stop that happens later.
	 */
	@Shadow private volatile boolean stopped;
	@Shadow @Final private Object pause;
	@Shadow private volatile double spawnX;
	@Shadow private volatile double spawnZ;
	@Shadow abstract void scanCell(ServerLevel level, long[] frontier);
	/**
	 * The body never runs; Mixin binds this declaration to the target's static candidateCells.
	 */
	@Shadow static java.util.List<long[]> candidateCells(com.ixnovik.roadnetwork.corridor.CorridorNetwork net, int maxCells, int maxRadius) {
		throw new AssertionError();
	}

	@Inject(method = "run", at = @At("HEAD"), require = 0)
	private void b7leistung$lastStart(org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
		Lastregler.feederStart();
	}

	/**
	 * Injects at each normal return; if run throws, feederEnde is not called.
	 */
	@Inject(method = "run", at = @At("RETURN"), require = 0)
	private void b7leistung$lastEnde(org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
		Lastregler.feederEnde();
	}

	@Redirect(method = "run", at = @At(value = "INVOKE",
			target = "Lcom/ixnovik/roadnetwork/corridor/FeederPlanner;candidateCells(Lcom/ixnovik/roadnetwork/corridor/CorridorNetwork;II)Ljava/util/List;"), require = 0)
	private java.util.List<long[]> b7leistung$lastKandidaten(com.ixnovik.roadnetwork.corridor.CorridorNetwork net, int maxCells, int maxRadius) {
		// The original list is computed first, and run then uses whatever list Lastregler returns.
		return Lastregler.feederKandidaten(candidateCells(net, maxCells, maxRadius));
	}

	@Redirect(method = "run", at = @At(value = "INVOKE",
			target = "Lcom/ixnovik/roadnetwork/corridor/CorridorNetwork;cellScanned(JJ)Z"), require = 0)
	private boolean b7leistung$lastBekannt(com.ixnovik.roadnetwork.corridor.CorridorNetwork net, long cx, long cz) {
		// The original answer is kept; Lastregler is only told about the cell and its result.
		boolean bekannt = net.cellScanned(cx, cz);
		Lastregler.feederBekannt(cx, cz, bekannt);
		return bekannt;
	}

	@Inject(method = "scanCell", at = @At("HEAD"), cancellable = true, require = 0)
	private void b7leistung$lastZelle(ServerLevel level, long[] frontier,
			org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
		// When ausserReihe is set, vorZelle is bypassed and scanCell runs unchanged. Otherwise the
		// original body is cancelled only when vorZelle returns true.
		if (!Lastregler.ausserReihe && Lastregler.vorZelle(level, frontier, spawnX, spawnZ,
				() -> stopped, pause, (l, z) -> scanCell(l, z))) {
			ci.cancel();
		}
	}

	@Redirect(method = "run", at = @At(value = "INVOKE", target = "Ljava/lang/Object;wait(J)V"), require = 0)
	private void b7leistung$lastPause(Object sperre, long millis) throws InterruptedException {
		// Replaces the timed wait on the planner's lock; InterruptedException propagates to run
		// just as it would from Object.wait.
		Lastregler.feederPause(sperre, millis);
	}
}
