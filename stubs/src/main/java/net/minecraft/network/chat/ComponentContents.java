// Stand-in for Minecraft 1.21.1 (net.minecraft.network.chat.ComponentContents): what a chat component holds (literal text or a translation key).
package net.minecraft.network.chat;

public interface ComponentContents {
}
