/*
 * Turns trader category ids into Symbols and draws each Symbol as a real item icon. stack resolves
 * a symbol on first request by trying its item ids in order. It takes the first id found in the
 * item registry, special-cases the plain potion id as a water potion, and caches the result, empty
 * or not, in RESOLVED. draw scales the 16-pixel item to a square centred on a point and returns
 * false when no item was found. drawSmall then falls back to the symbol's DtcPixelIcons icon.
 */
package de.quavero.settlements.runtime.client;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;

/** Representative actual-item icons for the shared trader category render path. */
final class TraderItemSymbols {
    /**
     * resolve matches this id by string equality and builds a water potion stack instead of doing
     * a registry lookup.
     */
    static final String WATER_BOTTLE = "minecraft:potion";
    /**
     * Empty results are cached too, so a symbol that found no item keeps drawing its fallback icon
     * from then on.
     */
    private static final Map<Symbol, ItemStack> RESOLVED = new EnumMap<>(Symbol.class);

    /** Translucent veil colour for locked entries. */
    static final int LOCKED_VEIL = 0xB0181614;

    private TraderItemSymbols() {
    }

    /**
     * Any unrecognised id falls back to ALL; a null id throws, since switching on a null string
     * throws NullPointerException.
     */
    static Symbol category(String selected) {
        return switch (selected) {
            case "food" -> Symbol.FOOD;
            case "drink" -> Symbol.DRINK;
            case "medicine" -> Symbol.MEDICINE;
            case "tool" -> Symbol.TOOL;
            case "weapon" -> Symbol.WEAPON;
            case "armor" -> Symbol.ARMOR;
            case "furniture" -> Symbol.FURNITURE;
            default -> Symbol.ALL;
        };
    }

    static ItemStack stack(Symbol symbol) {
        return RESOLVED.computeIfAbsent(symbol, TraderItemSymbols::resolve);
    }

    /**
     * Ids are tried in declaration order, so MEDICINE uses the first-aid kit when that item is
     * registered and a golden apple otherwise.
     */
    private static ItemStack resolve(Symbol symbol) {
        for (var id : symbol.itemIds()) {
            if (id.equals(WATER_BOTTLE)) {
                return PotionContents.createItemStack(Items.POTION, Potions.WATER);
            }
            var stack = BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(id))
                    .map(ItemStack::new)
                    .filter(candidate -> !candidate.isEmpty());
            if (stack.isPresent()) {
                return stack.get();
            }
        }
        return ItemStack.EMPTY;
    }

    static boolean draw(GuiGraphics graphics, Symbol symbol, float centerX, float centerY, float size) {
        var stack = stack(symbol);
        if (stack.isEmpty()) {
            return false;
        }
        graphics.pose().pushPose();
        // The pose moves to the square's top-left corner and scales the 16-pixel item to size. For
        // example, size 10 centred at (x+4, y+4) starts at (x-1, y-1) with scale 0.625.
        graphics.pose().translate(centerX - size / 2.0F, centerY - size / 2.0F, 0.0F);
        graphics.pose().scale(size / 16.0F, size / 16.0F, 1.0F);
        graphics.renderFakeItem(stack, 0, 0);
        graphics.pose().popPose();
        return true;
    }

    /**
     * The item icon is 10 pixels centred 4 pixels in from the given corner; the colour is used
     * only by the pixel-icon fallback.
     */
    static void drawSmall(GuiGraphics graphics, Symbol symbol, int x, int y, int colour) {
        if (!draw(graphics, symbol, x + 4.0F, y + 4.0F, 10.0F)) {
            DtcPixelIcons.draw(graphics, symbol.fallback(), x, y, 1, colour);
        }
    }

    /**
     * Each symbol holds a pixel-icon fallback and an ordered list of candidate item ids, tried
     * first to last.
     */
    enum Symbol {
        ALL(DtcPixelIcons.Icon.ALL, "minecraft:chest"),
        FOOD(DtcPixelIcons.Icon.FOOD, "minecraft:bread"),
        DRINK(DtcPixelIcons.Icon.DRINK, "minecraft:potion"),
        MEDICINE(DtcPixelIcons.Icon.MEDICINE, "b7_gear:first_aid_kit", "minecraft:golden_apple"),
        TOOL(DtcPixelIcons.Icon.TOOL, "minecraft:iron_pickaxe"),
        WEAPON(DtcPixelIcons.Icon.WEAPON, "b7_gear:machete", "minecraft:iron_sword"),
        ARMOR(DtcPixelIcons.Icon.ARMOR, "minecraft:iron_chestplate"),
        FURNITURE(DtcPixelIcons.Icon.FURNITURE, "minecraft:red_bed"),
        MISSIONS(DtcPixelIcons.Icon.JOBS, "minecraft:writable_book"),
        ROUTE(DtcPixelIcons.Icon.ROUTE, "minecraft:compass"),
        MONEY(DtcPixelIcons.Icon.MONEY, "b7_core:dollars", "minecraft:gold_nugget"),
        RESTOCK(DtcPixelIcons.Icon.STOCK, "minecraft:clock"),
        BUY(DtcPixelIcons.Icon.BUY, "minecraft:bundle", "minecraft:bundle"),
        SELL(DtcPixelIcons.Icon.SELL, "b7_core:dollars", "minecraft:gold_nugget"),
        TIER(DtcPixelIcons.Icon.TIER, "minecraft:nether_star");

        private final DtcPixelIcons.Icon fallback;
        private final List<String> itemIds;

        Symbol(DtcPixelIcons.Icon fallback, String... itemIds) {
            this.fallback = fallback;
            // List.of makes an unmodifiable list and rejects null ids.
            this.itemIds = List.of(itemIds);
        }

        DtcPixelIcons.Icon fallback() {
            return fallback;
        }

        List<String> itemIds() {
            return itemIds;
        }
    }
}
