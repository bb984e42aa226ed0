/*
 * Handles client screen-opening events and changes the world type of a create-world screen the
 * first time that screen instance appears. The change is made only when the seed is empty and
 * vanilla Default is still selected; the 7DTC preset then replaces it. A weak identity set records
 * every instance already seen. A later Opening event for the same instance therefore leaves the
 * user's choice alone, and closed screens can still be garbage-collected.
 */
package de.quavero.dtc.biomes.client;

import de.quavero.dtc.biomes.worldgen.DtcV4WorldgenContract;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Switches the create-world dialog to the 7DTC worldgen preset the first time
 * a dialog instance opens.
 *
 * The switch targets exactly one dialog configuration: an empty seed and the
 * still selected vanilla Default preset. Anything else leaves the dialog
 * untouched.
 */
@EventBusSubscriber(modid = "b7_biomes", value = Dist.CLIENT)
public final class DtcWorldPresetSelection {
    private static final ResourceKey<WorldPreset> DTC_OVERWORLD = DtcV4WorldgenContract.WORLD_PRESET;
    /**
     * Dialog instances already handled, held weakly so closed screens can be
     * collected.
     */
    private static final WeakIdentitySet<CreateWorldScreen> OPENED_SCREENS = new WeakIdentitySet<>();

    private DtcWorldPresetSelection() {
    }

    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        // add returns false for an instance already recorded, so only the first Opening event per
        // screen instance gets past this check. The instance is recorded even if one of the checks
        // below then returns early.
        if (!(event.getNewScreen() instanceof CreateWorldScreen screen)
                || !OPENED_SCREENS.add(screen)) {
            return;
        }
        WorldCreationUiState state = screen.getUiState();
        // preset() may be null, and unwrapKey is empty for a holder without a key. Both give an
        // empty Optional, which isFreshVanillaDialog rejects.
        Optional<ResourceKey<WorldPreset>> selected = Optional.ofNullable(state.getWorldType().preset())
                .flatMap(Holder::unwrapKey);
        if (!isFreshVanillaDialog(state.getSeed(), selected)) {
            return;
        }
        // If the worldgen load context has no world-preset registry or no entry for the 7DTC key,
        // nothing changes and the dialog stays on Default.
        state.getSettings().worldgenLoadContext()
                .lookup(Registries.WORLD_PRESET)
                .flatMap(registry -> registry.get(DTC_OVERWORLD))
                .ifPresent(dtcOverworld -> state.setWorldType(new WorldCreationUiState.WorldTypeEntry(dtcOverworld)));
    }

    /**
     * Seed empty and vanilla Default selected.
     */
    static boolean isFreshVanillaDialog(String seed, Optional<ResourceKey<WorldPreset>> selectedPreset) {
        // Example: seed "" with WorldPresets.NORMAL gives true. Seed "123", any other preset, or
        // an empty Optional gives false.
        return seed.isEmpty() && selectedPreset.filter(WorldPresets.NORMAL::equals).isPresent();
    }

    /**
     * Compares entries with == rather than equals and holds them only through weak references. The
     * list therefore never keeps a screen alive.
     */
    static final class WeakIdentitySet<T> {
        private final List<WeakReference<T>> entries = new ArrayList<>();

        /**
         * Returns true only when value was absent and has just been added. The same pass drops
         * references whose screens were already collected.
         */
        synchronized boolean add(T value) {
            boolean present = false;
            // Scans from the end so that remove(i) never shifts an index that is still to be
            // visited.
            for (int i = entries.size() - 1; i >= 0; i--) {
                T entry = entries.get(i).get();
                if (entry == null) {
                    entries.remove(i);
                } else if (entry == value) {
                    present = true;
                }
            }
            if (!present) {
                entries.add(new WeakReference<>(value));
            }
            return !present;
        }
    }
}
