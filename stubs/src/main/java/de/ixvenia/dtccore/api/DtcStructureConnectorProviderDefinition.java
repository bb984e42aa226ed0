// Stand-in for b7_core (de.ixvenia.dtccore.api.DtcStructureConnectorProviderDefinition): a provider and the connectors it declares.
package de.ixvenia.dtccore.api;

import java.util.List;

public record DtcStructureConnectorProviderDefinition(String providerId, List<DtcStructureConnectorDefinition> connectorDefinitions) {
    public DtcStructureConnectorProviderDefinition {
        connectorDefinitions = List.copyOf(connectorDefinitions);
    }
}
