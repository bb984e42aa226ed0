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

        /** The table under the key, or the empty table when no data pack defines it. */
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return lootTables.getOrDefault(key, LootTable.EMPTY);
        }
    }
}
