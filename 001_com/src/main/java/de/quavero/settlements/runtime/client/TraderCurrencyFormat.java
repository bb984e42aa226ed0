/*
 * Formats whole-dollar amounts through two translatable keys, one for amounts and one for values;
 * text resolves the amount form into a plain string in the current language.
 */
package de.quavero.settlements.runtime.client;

import net.minecraft.network.chat.Component;

/** Shared display for the one settlement/player currency shown to the player. */
final class TraderCurrencyFormat {
    private TraderCurrencyFormat() {
    }

    static Component amount(int dollars) {
        return Component.translatable("gui.b7_settlements.currency.amount", dollars);
    }

    static Component value(int dollars) {
        return Component.translatable("gui.b7_settlements.currency.value", dollars);
    }

    static String text(int dollars) {
        return amount(dollars).getString();
    }
}
