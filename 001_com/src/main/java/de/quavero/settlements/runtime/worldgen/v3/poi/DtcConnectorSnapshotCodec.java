/*
 * Encodes a connector snapshot as an object with a registry_fingerprint string and a provider_ids
 * string list, and decodes those two fields back through the snapshot constructor in that order.
 */
package de.quavero.settlements.runtime.worldgen.v3.poi;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.ixvenia.dtccore.api.DtcStructureConnectorSnapshot;

/** How a plan persists the b7_core connector snapshot it was planned against. */
final class DtcConnectorSnapshotCodec {
    static final Codec<DtcStructureConnectorSnapshot> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("registry_fingerprint").forGetter(DtcStructureConnectorSnapshot::registryFingerprint),
            Codec.STRING.listOf().fieldOf("provider_ids").forGetter(DtcStructureConnectorSnapshot::providerIds)
    ).apply(instance, DtcStructureConnectorSnapshot::new));

    /**
     * The class only holds the static CODEC and is never instantiated.
     */
    private DtcConnectorSnapshotCodec() {
    }
}
