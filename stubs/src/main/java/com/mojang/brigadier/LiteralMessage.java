// Stand-in for Brigadier (com.mojang.brigadier.LiteralMessage): a plain-text message.
package com.mojang.brigadier;

public record LiteralMessage(String getString) implements Message {
    @Override
    public String toString() {
        return getString;
    }
}
