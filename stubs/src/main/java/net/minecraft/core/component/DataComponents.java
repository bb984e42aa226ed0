// Stand-in for Minecraft 1.21.1 (net.minecraft.core.component.DataComponents): the data component kinds this pack reads.
package net.minecraft.core.component;

import net.minecraft.world.item.component.CustomData;

public final class DataComponents {
    /**
     * Each kind here keeps the interface's null codec, so DataComponentMap.CODEC cannot save or
     * load it, although the game gives all of these kinds codecs.
     */
    public static final DataComponentType<net.minecraft.world.item.component.ChargedProjectiles> CHARGED_PROJECTILES = new DataComponentType<>() {
        @Override
        public String toString() {
            return "minecraft:charged_projectiles";
        }
    };

    public static final DataComponentType<net.minecraft.world.item.alchemy.PotionContents> POTION_CONTENTS = new DataComponentType<>() {
        @Override
        public String toString() {
            return "minecraft:potion_contents";
        }
    };

    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>() {
        @Override
        public String toString() {
            return "minecraft:custom_data";
        }
    };

    public static final DataComponentType<net.minecraft.world.item.component.BlockItemStateProperties> BLOCK_STATE = new DataComponentType<>() {
        @Override
        public String toString() {
            return "minecraft:block_state";
        }
    };
    public static final DataComponentType<net.minecraft.network.chat.Component> ITEM_NAME = new DataComponentType<>() {
        @Override
        public String toString() {
            return "minecraft:item_name";
        }
    };

    public static final DataComponentType<net.minecraft.network.chat.Component> CUSTOM_NAME = new DataComponentType<>() {
        @Override
        public String toString() {
            return "minecraft:custom_name";
        }
    };
    public static final DataComponentType<Integer> DAMAGE = new DataComponentType<>() {
        @Override
        public String toString() {
            return "minecraft:damage";
        }
    };

    public static final DataComponentType<Integer> MAX_DAMAGE = new DataComponentType<>() {
        @Override
        public String toString() {
            return "minecraft:max_damage";
        }
    };
    public static final DataComponentType<net.minecraft.world.item.Rarity> RARITY = new DataComponentType<>() {
        @Override
        public String toString() {
            return "minecraft:rarity";
        }
    };
    public static final DataComponentType<net.minecraft.world.food.FoodProperties> FOOD = new DataComponentType<>() {
        @Override
        public String toString() {
            return "minecraft:food";
        }
    };

    private DataComponents() {
    }
}
