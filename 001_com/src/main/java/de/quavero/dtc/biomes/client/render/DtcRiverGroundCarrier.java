package de.quavero.dtc.biomes.client.render;

import de.quavero.dtc.biomes.api.DtcRiverGroundData;

import org.jspecify.annotations.Nullable;

/** A cloned render section that carries its chunk's river-ground attachment. */
public interface DtcRiverGroundCarrier {
    @Nullable DtcRiverGroundData dtc$riverGroundData();
}
