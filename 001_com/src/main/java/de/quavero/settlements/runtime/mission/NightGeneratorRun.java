package de.quavero.settlements.runtime.mission;

import java.util.Objects;
import java.util.UUID;

/**
 * Persisted state of one stationary-generator objective: the attempt in progress, how long it has
 * run, and the world tick by which the generator must have run through.
 */
public record NightGeneratorRun(
        UUID questUuid,
        Stage stage,
        int attemptNumber,
        int requiredAttempts,
        int activeAttemptTicks,
        long deadlineTick,
        EndReason endReason) {
    public NightGeneratorRun {
        Objects.requireNonNull(questUuid, "questUuid");
        Objects.requireNonNull(stage, "stage");
        if (attemptNumber < 1 || attemptNumber > requiredAttempts || activeAttemptTicks < 0
                || activeAttemptTicks > NightGeneratorPolicy.ATTEMPT_TICKS || deadlineTick < 0L) {
            throw new IllegalArgumentException("invalid night-generator run");
        }
        if ((endReason != null) != (stage == Stage.FAILED || stage == Stage.ABANDONED)) {
            throw new IllegalArgumentException("end reason does not match the run stage");
        }
    }

    public boolean terminal() {
        return stage == Stage.SUCCEEDED || stage == Stage.FAILED || stage == Stage.ABANDONED;
    }

    public int remainingAttemptTicks() {
        return NightGeneratorPolicy.ATTEMPT_TICKS - activeAttemptTicks;
    }

    NightGeneratorRun with(Stage nextStage, int attempt, int ticks, EndReason reason) {
        return new NightGeneratorRun(questUuid, nextStage, attempt, requiredAttempts, ticks, deadlineTick, reason);
    }

    public enum Stage {
        ATTEMPT_RUNNING,
        WAITING_FOR_RETRY,
        SUCCEEDED,
        FAILED,
        ABANDONED
    }

    public enum EndReason {
        DEADLINE,
        ATTEMPTS_EXHAUSTED,
        ABANDONED
    }
}
