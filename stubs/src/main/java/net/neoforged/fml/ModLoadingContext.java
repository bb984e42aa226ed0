// Stand-in for NeoForge 21.1 (net.neoforged.fml.ModLoadingContext): the mod whose code the launcher is running.
package net.neoforged.fml;

public final class ModLoadingContext {
    private static final ThreadLocal<ModContainer> ACTIVE = new ThreadLocal<>();

    private ModLoadingContext() {
    }

    public static void setActiveContainer(ModContainer container) {
        ACTIVE.set(container);
    }

    public static ModContainer getActiveContainer() {
        return ACTIVE.get();
    }

    static String activeNamespace() {
        ModContainer c = ACTIVE.get();
        return c == null ? "minecraft" : c.getNamespace();
    }
}
