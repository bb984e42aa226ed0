// Stand-in for Minecraft 1.21.1 (net.minecraft.server.ReloadableServerRegistries): the registries a data-pack reload fills (loot tables).
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

public class ReloadableServerRegistries {
    public static class Holder {
        private final Map<ResourceKey<LootTable>, LootTable> lootTables = new HashMap<>();
        private final net.minecraft.core.RegistryAccess registries;

        public Holder() {
            this(null);
        }

        /** The holder of a data load made with these registries. */
        public Holder(net.minecraft.core.RegistryAccess registries) {
            this.registries = registries;
        }

        /** The registries the load was made with. */
        public net.minecraft.core.HolderLookup.Provider lookup() {
            return registries;
        }

        /**
         * Reads every loot_table/**.json of the data packs under its key; a table that does not parse is left out with an
         * error logged, as the host does.
         */
        public void loadLootTables(net.minecraft.server.packs.resources.ResourceManager resources) {
            lootTables.clear();
            resources.listResources("loot_table", id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
                String path = file.getPath().substring("loot_table/".length(), file.getPath().length() - ".json".length());
                ResourceKey<LootTable> key = ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE,
                        net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path));
                try (java.io.Reader reader = resource.openAsReader()) {
                    lootTables.put(key, LootTable.fromJson(com.google.gson.JsonParser.parseReader(reader).getAsJsonObject()));
                } catch (java.io.IOException | RuntimeException e) {
                    org.slf4j.LoggerFactory.getLogger(ReloadableServerRegistries.class).error("Couldn't parse loot table {}", key.location(), e);
                }
            });
        }

        /** The table under the key, or the empty table when no data pack defines it. */
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return lootTables.getOrDefault(key, LootTable.EMPTY);
        }
    }
}
