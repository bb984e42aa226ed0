// Stand-in for Minecraft 1.21.1 (net.minecraft.util.FormattedCharSequence): text in display order; the stand-in keeps it as plain text.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    String text();
}
