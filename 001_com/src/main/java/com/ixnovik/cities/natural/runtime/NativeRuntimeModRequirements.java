package com.ixnovik.cities.natural.runtime;

import com.ixnovik.cities.compat.ModSuccession;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import net.neoforged.fml.ModList;

/**
 * Runtime mods needed by the pinned native catalog generation.
 *
 * <p>Fails with an exception listing every required mod that is neither
 * loaded nor replaced by a loaded successor.</p>
 */
public final class NativeRuntimeModRequirements {
    private static final String MINECRAFT_PLATFORM_ID = "minecraft";
    /** Successor mods that satisfy a requirement on the mapped mod. */
    private static final Map<String, String> SUCCESSORS = Map.of(
            "zcraft_decorations", "b7_ruins",
            "doomsday_decoration", "b7_decor"
    );

    private NativeRuntimeModRequirements() {
    }

    public static void requireInstalled(NativeAssetCatalog catalog) {
        Objects.requireNonNull(catalog, "native asset catalog");
        // Each required mod is queried through the loader's live mod list.
        requireInstalled(catalog, ModList.get()::isLoaded);
    }

    static void requireInstalled(
            NativeAssetCatalog catalog,
            Set<String> installedModIds
    ) {
        Objects.requireNonNull(installedModIds, "installed mod IDs");
        // The copy fixes the set for this check; null elements fail here.
        requireInstalled(catalog, Set.copyOf(installedModIds)::contains);
    }

    private static void requireInstalled(
            NativeAssetCatalog catalog,
            InstalledModProbe installed
    ) {
        Objects.requireNonNull(catalog, "native asset catalog");
        Objects.requireNonNull(installed, "installed mod probe");
        // Sorted and deduplicated, so the error lists missing mods in a stable order.
        TreeSet<String> missing = new TreeSet<>();
        for (String modId : catalog.requiredRuntimeModIds()) {
            if (!satisfied(modId, installed)) {
                missing.add(modId);
            }
        }
        if (!missing.isEmpty()) {
            throw new IllegalStateException(
                    "Pinned catalog generation "
                            + catalog.boundCatalogRootSha256()
                            + " requires missing runtime mods "
                            + missing
            );
        }
    }

    private static boolean satisfied(
            String modId,
            InstalledModProbe installed
    ) {
        // The platform id always counts as present.
        if (MINECRAFT_PLATFORM_ID.equals(modId) || installed.isLoaded(modId)) {
            return true;
        }
        // A loaded owned successor satisfies the requirement.
        String owned = SUCCESSORS.get(modId);
        if (owned != null && installed.isLoaded(owned)) {
            return true;
        }
        // Any loaded successor known to ModSuccession also satisfies it.
        for (String successor : ModSuccession.successorsOf(modId)) {
            if (installed.isLoaded(successor)) {
                return true;
            }
        }
        return false;
    }

    @FunctionalInterface
    private interface InstalledModProbe {
        boolean isLoaded(String modId);
    }
}
