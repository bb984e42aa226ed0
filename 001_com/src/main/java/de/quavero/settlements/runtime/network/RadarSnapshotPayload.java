/*
 * Carries the radar HUD state in one packet. It holds a revision number, the tracked trader's
 * identity and position, the current mission with its objective and area fields, a primary target
 * with its position, and up to 16 completed missions. The write and read methods must list every
 * field in the same order and with the same string limits. Otherwise the receiver misreads
 * everything after the first mismatch.
 */
package de.quavero.settlements.runtime.network;

import de.quavero.settlements.runtime.DtcSettlements;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * State required by the radar HUD, sent from server to client.
 */
public record RadarSnapshotPayload(
    long revision,
    String traderTargetKey,
    String traderName,
    String traderSymbol,
    int traderTier,
    String traderDimension,
    int traderX,
    int traderY,
    int traderZ,
    boolean missionPresent,
    String missionId,
    String missionType,
    int missionTier,
    String missionPhase,
    int objectiveMask,
    int areaState,
    int areaSeconds,
    int objectiveTargetKind,
    String primaryTargetKey,
    String primaryName,
    String primarySymbol,
    int primaryTier,
    String primaryDimension,
    int primaryX,
    int primaryY,
    int primaryZ,
    List<CompletedMissionView> completedMissions
) implements CustomPacketPayload {
    /**
     * The same cap applies when building a payload, where longer lists are cut, and when reading,
     * where larger counts are rejected.
     */
    public static final int MAX_COMPLETED_HISTORY = 16;
    public static final Type<RadarSnapshotPayload> TYPE =
        new Type<>(DtcSettlements.id("radar_snapshot"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RadarSnapshotPayload> STREAM_CODEC =
        StreamCodec.ofMember(RadarSnapshotPayload::write, RadarSnapshotPayload::read);

    /**
     * missionId is the only top-level string given a default. The history is cut to its first 16
     * entries and copied into an unmodifiable list, so a list of 20 keeps entries 0 to 15.
     */
    public RadarSnapshotPayload {
        missionId = missionId == null ? "" : missionId;
        completedMissions = completedMissions == null
            ? List.of()
            : List.copyOf(completedMissions.subList(0, Math.min(MAX_COMPLETED_HISTORY, completedMissions.size())));
    }

    /**
     * Arguments follow the record components in order, and each length limit matches the one
     * passed to writeUtf for the same field.
     */
    private static RadarSnapshotPayload read(RegistryFriendlyByteBuf buffer) {
        return new RadarSnapshotPayload(
            buffer.readVarLong(),
            buffer.readUtf(256),
            buffer.readUtf(256),
            buffer.readUtf(48),
            buffer.readVarInt(),
            buffer.readUtf(256),
            buffer.readInt(),
            buffer.readInt(),
            buffer.readInt(),
            buffer.readBoolean(),
            buffer.readUtf(256),
            buffer.readUtf(48),
            buffer.readVarInt(),
            buffer.readUtf(48),
            // Objective mask, area state, area seconds and objective kind.
            buffer.readVarInt(),
            buffer.readVarInt(),
            buffer.readVarInt(),
            buffer.readVarInt(),
            buffer.readUtf(256),
            buffer.readUtf(256),
            buffer.readUtf(48),
            buffer.readVarInt(),
            buffer.readUtf(256),
            buffer.readInt(),
            buffer.readInt(),
            buffer.readInt(),
            readCompletedMissions(buffer)
        );
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarLong(revision);
        buffer.writeUtf(traderTargetKey, 256);
        buffer.writeUtf(traderName, 256);
        buffer.writeUtf(traderSymbol, 48);
        buffer.writeVarInt(traderTier);
        buffer.writeUtf(traderDimension, 256);
        // Coordinates use fixed four-byte ints, while tiers, counts and states use VarInts.
        buffer.writeInt(traderX);
        buffer.writeInt(traderY);
        buffer.writeInt(traderZ);
        buffer.writeBoolean(missionPresent);
        buffer.writeUtf(missionId, 256);
        buffer.writeUtf(missionType, 48);
        buffer.writeVarInt(missionTier);
        buffer.writeUtf(missionPhase, 48);
        buffer.writeVarInt(objectiveMask);
        buffer.writeVarInt(areaState);
        buffer.writeVarInt(areaSeconds);
        buffer.writeVarInt(objectiveTargetKind);
        buffer.writeUtf(primaryTargetKey, 256);
        buffer.writeUtf(primaryName, 256);
        buffer.writeUtf(primarySymbol, 48);
        buffer.writeVarInt(primaryTier);
        buffer.writeUtf(primaryDimension, 256);
        buffer.writeInt(primaryX);
        buffer.writeInt(primaryY);
        buffer.writeInt(primaryZ);
        // The size goes first so readCompletedMissions knows how many entries follow.
        buffer.writeVarInt(completedMissions.size());
        completedMissions.forEach(completed -> completed.write(buffer));
    }

    private static List<CompletedMissionView> readCompletedMissions(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        // The constructor never keeps more than 16 entries, so a count above 16 or below zero can
        // only come from a malformed packet, and it aborts decoding.
        if (count < 0 || count > MAX_COMPLETED_HISTORY) {
            throw new IllegalArgumentException("invalid completed mission history size: " + count);
        }
        // Presizing with count is bounded because count was just checked.
        List<CompletedMissionView> missions = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            missions.add(CompletedMissionView.read(buffer));
        }
        return List.copyOf(missions);
    }

    @Override
    public Type<RadarSnapshotPayload> type() {
        return TYPE;
    }

    /** Entry of the completed mission history shown on the HUD. */
    public record CompletedMissionView(String id, String type, int tier, String poiName) {
        /**
         * Fills absent strings with defaults and clamps the tier to 0..6, so a tier of 9 becomes 6
         * and a tier of -2 becomes 0.
         */
        public CompletedMissionView {
            id = id == null ? "" : id;
            type = type == null ? "UNKNOWN" : type;
            tier = Math.max(0, Math.min(6, tier));
            poiName = poiName == null ? "" : poiName;
        }

        /**
         * These limits, 64 for the id, 48 for the type and 256 for the POI name, must match the
         * ones used in write.
         */
        private static CompletedMissionView read(RegistryFriendlyByteBuf buffer) {
            return new CompletedMissionView(
                buffer.readUtf(64),
                buffer.readUtf(48),
                buffer.readVarInt(),
                buffer.readUtf(256));
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeUtf(id, 64);
            buffer.writeUtf(type, 48);
            buffer.writeVarInt(tier);
            buffer.writeUtf(poiName, 256);
        }
    }
}
