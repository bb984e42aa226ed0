package de.quavero.settlements.runtime.client;

import de.quavero.settlements.runtime.network.RadarSnapshotPayload;

/**
 * The latest radar snapshot from the server and the target derived from it. Payloads arrive on
 * the network thread and are read on the render thread, so the pair is swapped as one value.
 */
final class RadarSnapshotStore {
    record View(RadarSnapshotPayload snapshot, RadarPresentationModel.Target target) {
    }

    private volatile View view;

    /** Keeps the payload unless a newer revision is already stored. */
    void accept(RadarSnapshotPayload payload) {
        if (payload == null) {
            return;
        }
        View current = view;
        if (current != null && current.snapshot().revision() > payload.revision()) {
            return;
        }
        view = new View(payload, RadarPresentationModel.target(payload));
    }

    void clear() {
        view = null;
    }

    RadarSnapshotPayload current() {
        View current = view;
        return current == null ? null : current.snapshot();
    }

    View currentView() {
        return view;
    }
}
