/*
 * Turns the generator policy's state changes into decisions for the caller, with no world access
 * and no stored state. interact handles a player using the generator. With no run it asks
 * NightGeneratorPolicy.begin for one; otherwise it answers from the run's stage, and only a
 * waiting run is advanced, through startNextAttempt. observe passes each tick to
 * NightGeneratorPolicy.observe, classifies what changed, and sets the smoke and motor flags from
 * the running attempt's tick count. Callers keep the returned run and pass it back on the next
 * call.
 */
package de.quavero.settlements.runtime.mission;

import java.util.Objects;
import java.util.UUID;

/** Side-effect-free rules for the stationary-generator mission. */
final class NightGeneratorMissionRuntime {
    /**
     * With these intervals an attempt at tick 20 emits smoke only, and at tick 40 it emits both
     * smoke and motor.
     */
    private static final int SMOKE_INTERVAL_TICKS = 10;
    private static final int MOTOR_INTERVAL_TICKS = 40;

    private NightGeneratorMissionRuntime() {}

    static InteractionDecision interact(
            UUID questUuid,
            NightGeneratorRun existing,
            long worldTime,
            long lootSealTick) {
        Objects.requireNonNull(questUuid, "missionUuid");
        if (existing == null) {
            final var begin = NightGeneratorPolicy.begin(questUuid, worldTime, lootSealTick);
            return switch (begin.status()) {
                case STARTED -> new InteractionDecision(
                        InteractionStatus.ATTEMPT_STARTED, begin.run().orElseThrow());
                case OUTSIDE_NIGHT_WINDOW ->
                        new InteractionDecision(InteractionStatus.OUTSIDE_NIGHT_WINDOW, null);
                // Both begin failures become INVALID_TIME, so callers cannot tell a bad time from
                // an unrepresentable deadline.
                case INVALID_TIME, UNREPRESENTABLE_DEADLINE ->
                        new InteractionDecision(InteractionStatus.INVALID_TIME, null);
            };
        }
        // A run that belongs to another quest is reported as INVALID_TIME and returned untouched.
        if (!existing.questUuid().equals(questUuid)) {
            return new InteractionDecision(InteractionStatus.INVALID_TIME, existing);
        }
        return switch (existing.stage()) {
            case ATTEMPT_RUNNING ->
                    new InteractionDecision(InteractionStatus.ALREADY_RUNNING, existing);
            case WAITING_FOR_RETRY -> {
                final var updated = NightGeneratorPolicy.startNextAttempt(existing, worldTime, lootSealTick);
                // If the policy did not move the run back to running, the retry is reported as
                // FAILED, and the returned run keeps whatever stage the policy chose.
                yield updated.stage() == NightGeneratorRun.Stage.ATTEMPT_RUNNING
                        ? new InteractionDecision(InteractionStatus.ATTEMPT_STARTED, updated)
                        : new InteractionDecision(InteractionStatus.FAILED, updated);
            }
            case SUCCEEDED -> new InteractionDecision(InteractionStatus.ALREADY_SUCCEEDED, existing);
            case FAILED, ABANDONED -> new InteractionDecision(InteractionStatus.FAILED, existing);
        };
    }

    static TickDecision observe(
            NightGeneratorRun current,
            long worldTime,
            long lootSealTick,
            NightGeneratorPolicy.Activity activity) {
        final var previous = Objects.requireNonNull(current, "current");
        final var updated = NightGeneratorPolicy.observe(current, worldTime, lootSealTick, activity);
        final TickStatus status;
        // This is a reference comparison: the tick is UNCHANGED only when the policy returns the
        // very same instance.
        if (updated == previous) {
            status = TickStatus.UNCHANGED;
        } else if (updated.stage() == NightGeneratorRun.Stage.SUCCEEDED) {
            status = TickStatus.SUCCEEDED;
        } else if (updated.stage() == NightGeneratorRun.Stage.FAILED
                || updated.stage() == NightGeneratorRun.Stage.ABANDONED) {
            status = TickStatus.FAILED;
        } else if (previous.stage() != NightGeneratorRun.Stage.WAITING_FOR_RETRY
                && updated.stage() == NightGeneratorRun.Stage.WAITING_FOR_RETRY) {
            status = TickStatus.RETRY_REQUIRED;
        } else {
            status = TickStatus.UPDATED;
        }
        return new TickDecision(
                status,
                updated,
                shouldEmitSmoke(updated),
                shouldEmitMotor(updated));
    }

    static boolean shouldEmitSmoke(NightGeneratorRun run) {
        return run.stage() == NightGeneratorRun.Stage.ATTEMPT_RUNNING
                && run.activeAttemptTicks() > 0
                && run.activeAttemptTicks() % SMOKE_INTERVAL_TICKS == 0;
    }

    static boolean shouldEmitMotor(NightGeneratorRun run) {
        return run.stage() == NightGeneratorRun.Stage.ATTEMPT_RUNNING
                && run.activeAttemptTicks() > 0
                && run.activeAttemptTicks() % MOTOR_INTERVAL_TICKS == 0;
    }

    enum InteractionStatus {
        ATTEMPT_STARTED,
        ALREADY_RUNNING,
        ALREADY_SUCCEEDED,
        OUTSIDE_NIGHT_WINDOW,
        INVALID_TIME,
        FAILED
    }

    enum TickStatus {
        UNCHANGED,
        UPDATED,
        RETRY_REQUIRED,
        SUCCEEDED,
        FAILED
    }

    record InteractionDecision(
            InteractionStatus status, NightGeneratorRun run) {
        InteractionDecision {
            Objects.requireNonNull(status, "status");
            // The run may be null for every status except ATTEMPT_STARTED.
            if (status == InteractionStatus.ATTEMPT_STARTED && run == null) {
                throw new IllegalArgumentException(
                        "a started attempt requires persisted run state");
            }
        }
    }

    record TickDecision(
            TickStatus status,
            NightGeneratorRun run,
            boolean emitSmoke,
            boolean emitMotor) {
        TickDecision {
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(run, "run");
            // observe always meets this rule, because shouldEmitSmoke and shouldEmitMotor are
            // false for any stage other than ATTEMPT_RUNNING.
            if ((emitSmoke || emitMotor)
                    && run.stage() != NightGeneratorRun.Stage.ATTEMPT_RUNNING) {
                throw new IllegalArgumentException(
                        "terminal or waiting runs cannot emit active effects");
            }
        }
    }
}
