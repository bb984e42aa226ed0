/*
 * Runs a single delete-if-exists on a staging path at most once per instance, with the delete
 * operation injectable and Files.deleteIfExists as the default. IO and security errors are
 * swallowed and recorded as not deleted.
 */
package com.ixnovik.roadnetwork.publication;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

/** Attempts exactly one best-effort deletion of a publication staging path. */
final class PublicationStagingCleanup {
    @FunctionalInterface
    interface DeleteOperation {
        boolean deleteIfExists(Path path) throws IOException;
    }

    private final DeleteOperation deleteOperation;
    private boolean attempted;
    private boolean deleted;

    PublicationStagingCleanup() {
        this(Files::deleteIfExists);
    }

    PublicationStagingCleanup(DeleteOperation deleteOperation) {
        this.deleteOperation = Objects.requireNonNull(deleteOperation, "deleteOperation");
    }

    void deleteOnce(Path scratchPlanDirectory) {
        // A null path returns without setting attempted, so a later call with a real path still
        // deletes it.
        if (scratchPlanDirectory == null || attempted) {
            return;
        }
        attempted = true;
        try {
            // With the default operation, deleted stays false if the path was already absent.
            deleted = deleteOperation.deleteIfExists(scratchPlanDirectory);
        } catch (IOException | SecurityException cleanupFailure) {
            // Best-effort: a failed deletion is only reported through deleted().
            deleted = false;
        }
    }

    boolean attempted() {
        return attempted;
    }

    boolean deleted() {
        return deleted;
    }
}
