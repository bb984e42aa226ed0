// Stand-in for Minecraft 1.21.1 (net.minecraft.client.renderer.item.ItemProperties): item model properties, by item and name.
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemProperties {
    private static final Map<Item, Map<ResourceLocation, ItemPropertyFunction>> PROPERTIES = new ConcurrentHashMap<>();

    public static void register(Item item, ResourceLocation name, ClampedItemPropertyFunction property) {
        // The property is only stored, because this stub lacks Minecraft's getProperty lookup.
        PROPERTIES.computeIfAbsent(item, k -> new HashMap<>()).put(name, property);
    }
}
