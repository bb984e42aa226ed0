/*
 * Decides whether one client mixin is applied by checking the target class's bytecode for a single
 * method of a fixed shape. Mixin calls onLoad and acceptTargets to confirm the package and the
 * target set. It then calls shouldApplyMixin, which reads the target ClassNode through the
 * injected reader and accepts it only when supportsRenderer finds the expected method. preApply
 * runs the same check on the node Mixin is about to transform. Every per-mixin hook first calls
 * requireExpectedPair, so any other target or mixin name throws instead of being applied.
 */
package com.ixnovik.cities.compat.settlements;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.MixinService;

/** Loads the client-only compatibility adapter only for validated overlay ABI. */
public final class DtcSettlementsClientMixinPlugin implements IMixinConfigPlugin {
    /**
     * Must equal the package string Mixin passes to onLoad, and the mixin class name is built from
     * it.
     */
    static final String MIXIN_PACKAGE = "com.ixnovik.cities.compat.settlements.mixin";
    static final String TARGET =
            "de.quavero.settlements.runtime.client.RuntimeClientRegistration";
    static final String MIXIN = MIXIN_PACKAGE + ".DtcSettlementsProgressOverlayMixin";
    static final String METHOD = "renderNewWorldProgress";
    /**
     * JVM descriptor: one NeoForge ScreenEvent.Render.Post parameter and a void return.
     */
    static final String DESCRIPTOR = "(Lnet/neoforged/neoforge/client/event/ScreenEvent$Render$Post;)V";

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Supplies target bytes only to shouldApplyMixin, because preApply checks the ClassNode that
     * Mixin hands it.
     */
    private final TargetBytecode bytecode;

    public DtcSettlementsClientMixinPlugin() {
        // The lambda looks up the Mixin service on each read, not when the plugin is constructed.
        this(className -> readTarget(MixinService.getService().getBytecodeProvider(), className));
    }

    /**
     * Package-private, so code in this package can supply its own reader and run the check without
     * a live Mixin service.
     */
    DtcSettlementsClientMixinPlugin(TargetBytecode bytecode) { this.bytecode = bytecode; }

    @Override public void onLoad(String mixinPackage) {
        if (!MIXIN_PACKAGE.equals(mixinPackage)) {
            throw new IllegalStateException("Unexpected DTC client compatibility package: " + mixinPackage);
        }
    }
    /**
     * Returning null adds no refmap of the plugin's own.
     */
    @Override public String getRefMapperConfig() { return null; }

    @Override public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        requireExpectedPair(targetClassName, mixinClassName);
        // Any read failure, including runtime and linkage errors, skips the adapter instead of
        // crashing, and only the exception's simple class name is logged.
        try {
            ClassNode target = bytecode.read(targetClassName);
            if (supportsRenderer(target)) return true;
            LOGGER.warn("DTC client overlay adapter skipped: unsupported Settlements progress renderer ABI");
        } catch (ClassNotFoundException | IOException | RuntimeException | LinkageError exception) {
            LOGGER.warn("DTC client overlay adapter skipped: Settlements renderer bytes unavailable ({})",
                    exception.getClass().getSimpleName());
        }
        // Reached both for a readable class of the wrong shape and for bytes that could not be
        // read.
        return false;
    }

    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
        // Passes only when the offered targets are empty or exactly TARGET, and any other class
        // name throws.
        if (!Set.of(TARGET).containsAll(myTargets)) {
            throw new IllegalStateException("Unexpected DTC client compatibility targets: " + myTargets);
        }
    }

    /**
     * Null adds no mixins beyond those listed in the config.
     */
    @Override public List<String> getMixins() { return null; }

    @Override public void preApply(
            String targetClassName,
            ClassNode targetClass,
            String mixinClassName,
            IMixinInfo mixinInfo) {
        requireExpectedPair(targetClassName, mixinClassName);
        // Checks the node actually being transformed rather than the bytes read earlier, and
        // throwing aborts application instead of injecting into a method of another shape.
        if (!supportsRenderer(targetClass)) {
            throw new IllegalStateException("Settlements progress renderer ABI changed before application");
        }
    }

    @Override public void postApply(
            String targetClassName,
            ClassNode targetClass,
            String mixinClassName,
            IMixinInfo mixinInfo) {
        requireExpectedPair(targetClassName, mixinClassName);
        LOGGER.info("DTC client compatibility: legacy Settlements new-world progress overlay disabled; "
                + "vanilla loading screen and other HUD renderers unchanged");
    }

    static ClassNode readTarget(IClassBytecodeProvider provider, String className)
            throws ClassNotFoundException, IOException {
        // getClassNode's checked exceptions propagate and are caught in shouldApplyMixin.
        return provider.getClassNode(className);
    }

    static boolean supportsRenderer(ClassNode target) {
        // ClassNode.name is in internal form, so the dotted constant is compared as
        // de/quavero/.../RuntimeClientRegistration.
        if (target == null || !TARGET.replace('.', '/').equals(target.name)) return false;
        // Needs exactly one method with this name and descriptor that has both ACC_PUBLIC and
        // ACC_STATIC and neither ACC_ABSTRACT nor ACC_NATIVE. An instance method with the same
        // signature gives a count of 0 and so false.
        return target.methods.stream().filter(method -> METHOD.equals(method.name)
                && DESCRIPTOR.equals(method.desc)
                && (method.access & (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC))
                        == (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC)
                && (method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) == 0).count() == 1L;
    }

    /**
     * Both names are compared in dotted form against the constants and must match exactly.
     */
    private static void requireExpectedPair(String targetClassName, String mixinClassName) {
        if (!TARGET.equals(targetClassName) || !MIXIN.equals(mixinClassName)) {
            throw new IllegalStateException("Unexpected DTC client compatibility mapping: "
                    + targetClassName + " / " + mixinClassName);
        }
    }

    @FunctionalInterface
    interface TargetBytecode { ClassNode read(String className) throws ClassNotFoundException, IOException; }
}
