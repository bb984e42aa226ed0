// Stand-in for b7_core (de.ixvenia.dtccore.api.DtcStructureConnectorEntranceSchema): how a connector's entrance is resolved.
package de.ixvenia.dtccore.api;

public record DtcStructureConnectorEntranceSchema(Resolution resolution) {
    public enum Resolution { NONE, FIXED, DYNAMIC }
}
