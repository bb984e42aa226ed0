// Stand-in for Minecraft 1.21.1 (net.minecraft.server.level.ClientInformation): a client's settings, of which the stand-in keeps only the language.
package net.minecraft.server.level;

public record ClientInformation(String language) {
    public static ClientInformation createDefault() {
        return new ClientInformation("en_us");
    }
}
