// Stand-in for Minecraft 1.21.1 (net.minecraft.util.StringUtil): text helpers this pack calls.
package net.minecraft.util;

public final class StringUtil {
    private StringUtil() {}

    /** Keeps only the characters chat allows: no section sign, no control characters, no DEL. */
    public static String filterText(String text) {
        StringBuilder kept = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c != '\u00a7' && c >= ' ' && c != 127) kept.append(c);
        }
        return kept.toString();
    }
}
