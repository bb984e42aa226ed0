package de.quavero.settlements.runtime.mission;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Rules of the night-generator objective. The generator may only be started at night (on the
 * mission clock), must then run for {@link #ATTEMPT_TICKS} active ticks, and must be done before
 * the night ends. An attempt that loses its chunk must be restarted; after
 * {@link #REQUIRED_ATTEMPTS} attempts the objective fails.
 */
final class NightGeneratorPolicy {
    static final int ATTEMPT_TICKS = 1200;
    static final int REQUIRED_ATTEMPTS = 3;
    private static final long DAY_TICKS = 24000L;
    private static final long NIGHT_START = 13000L;
    private static final long NIGHT_END = 23000L;

    private NightGeneratorPolicy() {
    }

    /** The rally may be accepted while a full attempt still fits into the night. */
    static boolean rallyAcceptanceOpen(long clockTick) {
        if (clockTick < 0L) return false;
        long time = clockTick % DAY_TICKS;
        return time >= NIGHT_START - ATTEMPT_TICKS && time <= NIGHT_END - ATTEMPT_TICKS;
    }

    static Begin begin(UUID questUuid, long worldTime, long clockTick) {
        Objects.requireNonNull(questUuid, "questUuid");
        if (worldTime < 0L || clockTick < 0L) return new Begin(BeginStatus.INVALID_TIME, Optional.empty());
        long time = clockTick % DAY_TICKS;
        if (time < NIGHT_START || time >= NIGHT_END) {
            return new Begin(BeginStatus.OUTSIDE_NIGHT_WINDOW, Optional.empty());
        }
        long remaining = NIGHT_END - time;
        if (worldTime > Long.MAX_VALUE - remaining) {
            return new Begin(BeginStatus.UNREPRESENTABLE_DEADLINE, Optional.empty());
        }
        return new Begin(BeginStatus.STARTED, Optional.of(new NightGeneratorRun(questUuid,
                NightGeneratorRun.Stage.ATTEMPT_RUNNING, 1, REQUIRED_ATTEMPTS, 0, worldTime + remaining, null)));
    }

    static NightGeneratorRun startNextAttempt(NightGeneratorRun run, long worldTime, long clockTick) {
        if (run.stage() != NightGeneratorRun.Stage.WAITING_FOR_RETRY) return run;
        if (worldTime >= run.deadlineTick()) {
            return run.with(NightGeneratorRun.Stage.FAILED, run.attemptNumber(), 0, NightGeneratorRun.EndReason.DEADLINE);
        }
        if (run.attemptNumber() >= run.requiredAttempts()) {
            return run.with(NightGeneratorRun.Stage.FAILED, run.attemptNumber(), 0,
                    NightGeneratorRun.EndReason.ATTEMPTS_EXHAUSTED);
        }
        return run.with(NightGeneratorRun.Stage.ATTEMPT_RUNNING, run.attemptNumber() + 1, 0, null);
    }

    /** Returns the same instance when the tick changes nothing. */
    static NightGeneratorRun observe(NightGeneratorRun run, long worldTime, long clockTick, Activity activity) {
        if (run.terminal()) return run;
        if (activity == Activity.ABANDONED) {
            return run.with(NightGeneratorRun.Stage.ABANDONED, run.attemptNumber(), 0, NightGeneratorRun.EndReason.ABANDONED);
        }
        if (worldTime >= run.deadlineTick()) {
            return run.with(NightGeneratorRun.Stage.FAILED, run.attemptNumber(), 0, NightGeneratorRun.EndReason.DEADLINE);
        }
        if (run.stage() != NightGeneratorRun.Stage.ATTEMPT_RUNNING) return run;
        return switch (activity) {
            case PAUSED -> run;
            case UNLOADED -> run.with(NightGeneratorRun.Stage.WAITING_FOR_RETRY, run.attemptNumber(), 0, null);
            default -> run.activeAttemptTicks() + 1 >= ATTEMPT_TICKS
                    ? run.with(NightGeneratorRun.Stage.SUCCEEDED, run.attemptNumber(), ATTEMPT_TICKS, null)
                    : run.with(NightGeneratorRun.Stage.ATTEMPT_RUNNING, run.attemptNumber(), run.activeAttemptTicks() + 1, null);
        };
    }

    enum Activity {
        ACTIVE,
        PAUSED,
        UNLOADED,
        ABANDONED
    }

    enum BeginStatus {
        STARTED,
        OUTSIDE_NIGHT_WINDOW,
        INVALID_TIME,
        UNREPRESENTABLE_DEADLINE
    }

    record Begin(BeginStatus status, Optional<NightGeneratorRun> run) {
    }
}
