/*
 * Checked I/O exception that carries a single decode failure reason, readable through failure().
 */
package com.ixnovik.roadnetwork.materialization;

import java.io.IOException;
import java.util.Objects;

public final class PreparedChunkWorkDecodeException extends IOException {
    private final PreparedChunkWorkDecodeFailure failure;

    PreparedChunkWorkDecodeException(PreparedChunkWorkDecodeFailure failure) {
        // A null failure throws before the message is built from its enum name.
        super(Objects.requireNonNull(failure, "failure").name());
        this.failure = failure;
    }

    public PreparedChunkWorkDecodeFailure failure() {
        return failure;
    }
}
