/*
 * Loads the one loot object profile JSON during a resource reload, checks it against the blocks
 * and mods actually installed, and only then swaps it into the shared LootObjectProfileCatalog.
 * prepare reads and parses the file, and apply runs the registry check and then the replacement. A
 * failure in either step surfaces as a JsonParseException before the catalog changes. The check
 * turns each object profile and each vehicle component into a requirement, hands them to
 * RegistryCompatibilityContract along with callbacks for loaded mods and block lookup, and logs
 * one line per tracked namespace.
 */
package de.quavero.settlements.runtime.loot;

import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.compat.RegistryCompatibilityContract;
import de.quavero.settlements.runtime.DtcSettlements;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.block.EntityBlock;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

public final class LootObjectProfileReloadListener
        extends SimplePreparableReloadListener<LootObjectProfileCatalog.Document> {

    /**
     * Identifier of this listener; RESOURCE is the only path requested from the resource manager,
     * so no other file is read.
     */
    public static final ResourceLocation LISTENER_ID = DtcSettlements.id("loot_object_profiles");
    public static final ResourceLocation RESOURCE = DtcSettlements.id("loot/object_profiles.json");

    private static final Logger LOGGER = LogUtils.getLogger();

    @Override
    protected LootObjectProfileCatalog.Document prepare(
            ResourceManager resourceManager,
            ProfilerFiller profiler
    ) {
        // A missing file is fatal; this exception is thrown before the try block, so the catch
        // below does not wrap it a second time.
        Resource resource = resourceManager.getResource(RESOURCE)
                .orElseThrow(() -> new JsonParseException(
                        "Missing required DTC loot object profiles " + RESOURCE));
        // Any IOException or runtime failure from reading or parsing is rethrown as a
        // JsonParseException that keeps the cause.
        try (Reader reader = resource.openAsReader()) {
            return DtcJson.fromJson(
                    readerToString(reader),
                    LootObjectProfileCatalog.Document.class
            );
        } catch (IOException | RuntimeException exception) {
            throw new JsonParseException("Cannot load DTC loot object profiles", exception);
        }
    }

    @Override
    protected void apply(
            LootObjectProfileCatalog.Document document,
            ResourceManager resourceManager,
            ProfilerFiller profiler
    ) {
        // Verification runs first: if it throws, replace is never reached and the snapshot
        // installed earlier stays in place.
        verifyLoadedRegistryContract(document);
        LootObjectProfileCatalog.Snapshot snapshot =
                LootObjectProfileCatalog.get().replace(document);
        // The counts come from the snapshot returned by replace, not from the raw document.
        LOGGER.info(
                "Loaded dynamically compatible DTC object profiles: {} exact objects, {} vehicle pairs, {} unclassified, {} excluded, generation={}",
                snapshot.objects().size(),
                snapshot.vehicleGroups().size(),
                snapshot.unclassifiedIds().size(),
                snapshot.excludedIds().size(),
                snapshot.generation()
        );
    }

    /**
     * Verifies every profiled block and vehicle component against the loaded
     * registry, including the expected BlockEntity semantics, and logs the
     * status of each tracked namespace.
     */
    private static void verifyLoadedRegistryContract(LootObjectProfileCatalog.Document document) {
        // Each object profile adds one requirement carrying its own block-entity rule, and each
        // vehicle group adds two, whose components must both lack a block entity. Null lists in
        // the document count as empty.
        List<RegistryCompatibilityContract.Requirement> requirements = new ArrayList<>();
        for (LootObjectProfileCatalog.ObjectProfile profile : safe(document.objects())) {
            requirements.add(new RegistryCompatibilityContract.Requirement(
                    profile.registryId(),
                    expectation(profile.blockEntityRule())
            ));
        }
        for (LootObjectProfileCatalog.VehicleGroup group : safe(document.vehicleGroups())) {
            requirements.add(new RegistryCompatibilityContract.Requirement(
                    group.primaryRegistryId(),
                    RegistryCompatibilityContract.BlockEntityExpectation.REQUIRE_ABSENT
            ));
            requirements.add(new RegistryCompatibilityContract.Requirement(
                    group.secondaryRegistryId(),
                    RegistryCompatibilityContract.BlockEntityExpectation.REQUIRE_ABSENT
            ));
        }
        RegistryCompatibilityContract.Verification verification;
        // Any runtime failure raised while verify runs is rewrapped, so it fails the reload the
        // same way a parse error does.
        try {
            verification = RegistryCompatibilityContract.verify(
                    safe(document.trackedNamespaces()),
                    requirements,
                    ModList.get()::isLoaded,
                    LootObjectProfileReloadListener::inspectBlock
            );
        } catch (RuntimeException exception) {
            throw new JsonParseException("Invalid DTC dynamic registry contract", exception);
        }
        // An incompatible result aborts the reload and passes on the contract's own message.
        if (!verification.compatible()) {
            throw new JsonParseException("Loaded mod registry is incompatible with the DTC object contract: "
                    + verification.incompatibilityMessage());
        }
        // A namespace that is not loaded only produces a warning. A loaded one is logged with its
        // mod version, or "unknown" when no mod container matches the namespace.
        verification.namespaces().values().forEach(status -> {
            if (!status.loaded()) {
                LOGGER.warn(
                        "Optional DTC object namespace is not loaded and will remain unusable: {}",
                        status.namespace()
                );
                return;
            }
            String version = ModList.get().getModContainerById(status.namespace())
                    .map(ModContainer::getModInfo)
                    .map(info -> info.getVersion().toString())
                    .orElse("unknown");
            LOGGER.info(
                    "Accepted dynamically compatible mod version: {} version={} requiredBlocks={}",
                    status.namespace(),
                    version,
                    status.requiredBlockCount()
            );
        });
    }

    /**
     * Answers the contract's block lookup. An id not in the block registry yields
     * InstalledBlock.missing(). A registered id is reported as present, with a block entity
     * exactly when the block implements EntityBlock. A malformed id makes ResourceLocation.parse
     * throw.
     */
    private static RegistryCompatibilityContract.InstalledBlock inspectBlock(String blockId) {
        return BuiltInRegistries.BLOCK.getOptional(ResourceLocation.parse(blockId))
                .map(block -> new RegistryCompatibilityContract.InstalledBlock(
                        true,
                        block instanceof EntityBlock
                ))
                .orElseGet(RegistryCompatibilityContract.InstalledBlock::missing);
    }

    /**
     * Maps the catalog rule onto the contract's enum one to one. The switch has no default, so a
     * new BlockEntityRule constant will not compile until it is mapped here, and a null rule
     * throws NullPointerException.
     */
    private static RegistryCompatibilityContract.BlockEntityExpectation expectation(
            LootObjectProfileCatalog.BlockEntityRule rule
    ) {
        return switch (rule) {
            case REQUIRE_ABSENT ->
                    RegistryCompatibilityContract.BlockEntityExpectation.REQUIRE_ABSENT;
            case REQUIRE_PRESENT_NATIVE ->
                    RegistryCompatibilityContract.BlockEntityExpectation.REQUIRE_PRESENT_NATIVE;
        };
    }

    /**
     * Treats a null list from the parsed document as an empty immutable list.
     */
    private static <T> List<T> safe(List<T> values) {
        return values == null ? List.of() : values;
    }

    /**
     * Reads to the end in chunks of 8192 characters. The loop stops only when read returns -1, and
     * each pass appends only the count actually read.
     */
    private static String readerToString(Reader reader) throws IOException {
        StringBuilder content = new StringBuilder();
        char[] buffer = new char[8192];
        int read;
        while ((read = reader.read(buffer)) >= 0) {
            content.append(buffer, 0, read);
        }
        return content.toString();
    }
}
