/*
 * Stores at most one zone layout snapshot and persists it through a codec whose snapshot field is
 * optional, so an instance that was never initialized saves and loads without one. initialize
 * fixes the snapshot once. Later calls return false if the selected snapshot is equal, and throw,
 * naming both canonical hashes, if it differs.
 */
package de.quavero.settlements.runtime.index;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutSnapshot;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;

public final class ZoneLayoutSavedData extends Port211.CodecSavedData {
    private static final Codec<ZoneLayoutSavedData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ZoneLayoutSnapshot.CODEC.optionalFieldOf("snapshot")
                    .forGetter((ZoneLayoutSavedData data) -> Optional.ofNullable(data.snapshot))
    ).apply(instance, ZoneLayoutSavedData::new));
    public static final Port211.SavedType<ZoneLayoutSavedData> TYPE = new Port211.SavedType<>(
            DtcSettlements.id("zone_layout"),
            ZoneLayoutSavedData::new,
            CODEC
    );
    private ZoneLayoutSnapshot snapshot;

    public ZoneLayoutSavedData() {}

    /**
     * Used only by the codec; an absent field becomes a null snapshot.
     */
    private ZoneLayoutSavedData(Optional<ZoneLayoutSnapshot> snapshot) {
        this.snapshot = snapshot.orElse(null);
    }

    public static ZoneLayoutSavedData get(MinecraftServer server) {
        return SrvPort.storage(server).computeIfAbsent(TYPE.factory(), TYPE.name());
    }

    public synchronized Optional<ZoneLayoutSnapshot> snapshot() {
        return Optional.ofNullable(snapshot);
    }

    /**
     * Returns true only on the first successful call, which is also the only call that marks the
     * data dirty.
     */
    public synchronized boolean initialize(ZoneLayoutSnapshot selected) {
        Objects.requireNonNull(selected, "selected snapshot");
        if (snapshot == null) {
            snapshot = selected;
            setDirty();
            return true;
        }
        if (!snapshot.equals(selected)) {
            throw new IllegalStateException("stored DTC zone layout " + snapshot.canonicalHash()
                    + " does not match selected preset layout " + selected.canonicalHash());
        }
        return false;
    }

    /**
     * Returns the same codec instance that TYPE uses.
     */
    static Codec<ZoneLayoutSavedData> codecForTests() {
        return CODEC;
    }
}
