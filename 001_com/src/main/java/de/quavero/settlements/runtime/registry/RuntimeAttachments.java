/*
 * Registers two chunk data attachment types under the b7_settlements namespace through one
 * deferred register, which takes effect only after register hands it the mod event bus. Each type
 * starts from its data class's empty value and is saved with that class's codec. A predicate
 * decides whether to save it: only chunks whose markers or origins list is non-empty write
 * anything.
 */
package de.quavero.settlements.runtime.registry;

import de.quavero.settlements.runtime.loot.PhaseFiveLootChunkData;
import de.quavero.settlements.runtime.mission.BuriedSoilChunkData;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class RuntimeAttachments {
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
        DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "b7_settlements");

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<PhaseFiveLootChunkData>> PHASE_FIVE_LOOT =
        ATTACHMENTS.register("phase_five_loot", () -> AttachmentType.builder(PhaseFiveLootChunkData::empty)
            .serialize(PhaseFiveLootChunkData.CODEC.codec(), data -> !data.markers().isEmpty())
            .build());

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<BuriedSoilChunkData>> BURIED_SOIL =
        ATTACHMENTS.register("buried_soil", () -> AttachmentType.builder(BuriedSoilChunkData::empty)
            .serialize(BuriedSoilChunkData.CODEC.codec(), data -> !data.origins().isEmpty())
            .build());

    private RuntimeAttachments() {
    }

    public static void register(IEventBus bus) {
        ATTACHMENTS.register(bus);
    }
}
