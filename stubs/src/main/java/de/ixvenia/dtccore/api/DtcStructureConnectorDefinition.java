// Stand-in for b7_core (de.ixvenia.dtccore.api.DtcStructureConnectorDefinition): one connector a provider declares for a set of structures.
package de.ixvenia.dtccore.api;

import java.util.List;

public record DtcStructureConnectorDefinition(String definitionId, List<String> structureIds, PlacementPhase placementPhase,
                                              int minimumSeparationBlocks, DtcStructureConnectorEntranceSchema entranceSchema) {
    public enum PlacementPhase {
        PREPLAN, POST_GENERATION;

        public boolean preplanCapable() {
            return this == PREPLAN;
        }
    }

    public DtcStructureConnectorDefinition {
        structureIds = List.copyOf(structureIds);
    }

    public boolean matchesStructureId(String structureId) {
        return structureIds.contains(structureId);
    }
}
