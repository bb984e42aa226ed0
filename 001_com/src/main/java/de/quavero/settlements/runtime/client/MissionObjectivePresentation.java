package de.quavero.settlements.runtime.client;

/** The radar icon of a mission objective target, by mission type (kind 2, a living target, shows the skull). */
final class MissionObjectivePresentation {
    private MissionObjectivePresentation() {
    }

    static DtcPixelIcons.Icon icon(String missionType, int objectiveTargetKind) {
        if (objectiveTargetKind == 2) {
            return DtcPixelIcons.Icon.SKULL;
        }
        return switch (missionType) {
            case "FETCH_MEDICAL" -> DtcPixelIcons.Icon.MEDICINE;
            case "FETCH_TOOLS" -> DtcPixelIcons.Icon.TOOL;
            case "FETCH_SUPPLIES", "CLEAR_AND_FETCH", "BURIED_SUPPLIES" -> DtcPixelIcons.Icon.STOCK;
            default -> DtcPixelIcons.Icon.OBJECTIVE;
        };
    }
}
