// Stand-in for Brigadier (com.mojang.brigadier.Message): a text shown to the command user.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
