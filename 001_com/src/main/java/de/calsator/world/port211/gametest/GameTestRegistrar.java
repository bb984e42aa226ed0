/*
 * Turns registered game tests into TestFunction entries that are grouped into batches by
 * environment. Environments are registered first, and each gets back a direct holder mapped to its
 * id. registerTest looks up the test's environment holder in that map to name the batch.
 * ensureEmptyTemplate adds a one-block air structure named minecraft:empty to the server when it
 * has none.
 */
package de.calsator.world.port211.gametest;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.SharedConstants;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class GameTestRegistrar {
    public static final ResourceLocation EMPTY_TEMPLATE = ResourceLocation.withDefaultNamespace("empty");
    private final List<TestFunction> functions = new ArrayList<>();
    /**
     * Keys are compared by reference, so a test must carry the exact holder returned by
     * registerEnvironment; an equal but distinct holder finds no id.
     */
    private final Map<Holder<TestEnvironmentDefinition<?>>, ResourceLocation> environments = new IdentityHashMap<>();

    public Holder<TestEnvironmentDefinition<?>> registerEnvironment(ResourceLocation id, TestEnvironmentDefinition<?> environment) {
        Holder<TestEnvironmentDefinition<?>> holder = Holder.direct(environment);
        environments.put(holder, id);
        return holder;
    }

    public void registerTest(ResourceLocation id, FunctionGameTestInstance test) {
        TestData data = test.info();
        ResourceLocation environmentId = environments.get(data.environment());
        // Tests whose environment was not registered here fall into the shared "defaultBatch".
        String batchName = environmentId == null ? "defaultBatch" : functionName(environmentId);
        // Each entry runs the test instance's own run method, bound at registration.
        functions.add(new TestFunction(
            batchName,
            functionName(id),
            data.structure().toString(),
            Rotation.NONE,
            data.maxTicks(),
            data.setupTicks(),
            data.required(),
            false,
            1,
            1,
            false,
            test::run
        ));
    }

    public List<TestFunction> functions() {
        // Returns a snapshot, so tests registered afterwards do not appear in an earlier result.
        return List.copyOf(functions);
    }

    private static String functionName(ResourceLocation location) {
        // Flattens a location into a dotted name; for example ex:a/b/c becomes "ex.a.b.c".
        return location.getNamespace() + "." + location.getPath().replace('/', '.');
    }

    public static void ensureEmptyTemplate(MinecraftServer server) {
        if (server == null) {
            return;
        }

        StructureTemplateManager manager = server.getStructureManager();
        // An existing template is left as it is, so repeated calls do not reload it.
        if (manager.get(EMPTY_TEMPLATE).isPresent()) {
            return;
        }

        // The structure tag is built by hand: size 1×1×1, no entities, and one block at 0,0,0
        // whose state index 0 points to the single palette entry, air.
        CompoundTag root = new CompoundTag();
        ListTag size = new ListTag();
        size.add(net.minecraft.nbt.IntTag.valueOf(1));
        size.add(net.minecraft.nbt.IntTag.valueOf(1));
        size.add(net.minecraft.nbt.IntTag.valueOf(1));
        root.put("size", size);
        root.put("entities", new ListTag());

        ListTag blocks = new ListTag();
        CompoundTag block = new CompoundTag();
        ListTag pos = new ListTag();
        pos.add(net.minecraft.nbt.IntTag.valueOf(0));
        pos.add(net.minecraft.nbt.IntTag.valueOf(0));
        pos.add(net.minecraft.nbt.IntTag.valueOf(0));
        block.put("pos", pos);
        block.putInt("state", 0);
        blocks.add(block);
        root.put("blocks", blocks);

        ListTag palette = new ListTag();
        CompoundTag air = new CompoundTag();
        air.putString("Name", "minecraft:air");
        palette.add(air);
        root.put("palette", palette);
        // The tag is stamped with the running game's data version so it matches the current
        // format.
        root.putInt("DataVersion", SharedConstants.getCurrentVersion().getDataVersion().getVersion());

        // getOrCreate yields a template that load then fills in from the tag, resolving block
        // names through the block registry.
        manager.getOrCreate(EMPTY_TEMPLATE).load(
            server.registryAccess().lookupOrThrow(Registries.BLOCK),
            root
        );
    }
}
