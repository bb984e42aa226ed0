package de.quavero.settlements.runtime.client;

import java.util.UUID;

/**
 * The confirmation dialog before a mission is abandoned. It opens for one mission, sends the
 * request once, and closes when the server's reply (a new reply revision with the abandoned or
 * unavailable status) arrives, or when the player keeps the mission.
 */
final class TraderAbandonConfirmation {
    private UUID missionUuid;
    private boolean pending;
    private int sentRevision;

    void open(UUID missionUuid) {
        this.missionUuid = missionUuid;
        this.pending = false;
    }

    boolean visible() {
        return missionUuid != null;
    }

    /** Whether the request was sent and no answer has come yet. */
    boolean pending() {
        return pending;
    }

    /** Closes the dialog without abandoning; a sent request cannot be taken back. */
    void keep() {
        if (!pending) {
            missionUuid = null;
        }
    }

    /** Marks the request as sent for this mission; false when the dialog is not open for it or already sent. */
    boolean send(UUID missionUuid, int replyRevision) {
        if (!visible() || pending || !this.missionUuid.equals(missionUuid)) {
            return false;
        }
        pending = true;
        sentRevision = replyRevision;
        return true;
    }

    /** True once when the server answered the sent request; the dialog then closes. */
    boolean answer(int replyRevision, boolean abandoned, boolean unavailable) {
        if (!pending || replyRevision == sentRevision || !(abandoned || unavailable)) {
            return false;
        }
        pending = false;
        missionUuid = null;
        return true;
    }
}
