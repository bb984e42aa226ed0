/*
 * Connects item stacks to an optional external loot-quality API through reflection. The first
 * public call resolves the API class and its three static methods once, under a class lock. A
 * missing class leaves the bridge inactive without an error, while unexpected signatures or return
 * types disable it. Any later invocation that throws or returns an unexpected value disables the
 * bridge for the rest of the run. From then on, supports and apply return false and read returns
 * empty.
 */
package de.quavero.settlements.runtime.api;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.OptionalInt;

import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/** Reflection boundary for optional DTC Survival loot-equipment quality. */
public final class SurvivalLootQualityBridge {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String API =
            "com.ixnovik.survival.api.LootEquipmentQualityApi";
    /**
     * resolved and disabled only ever change from false to true; methods is set once in resolve
     * and cleared by disable.
     */
    private static volatile boolean resolved;
    private static volatile boolean disabled;
    private static volatile Methods methods;

    private SurvivalLootQualityBridge() {
    }

    public static boolean integrationReady() {
        // Returns true when the mod id b7_survival is not loaded, or when the methods resolved and
        // are not disabled; false means the mod is present but the bridge is unusable.
        return !ModList.get().isLoaded("b7_survival") || methods() != null;
    }

    public static boolean supports(ItemStack stack) {
        Methods current = methods();
        if (current == null) return false;
        try {
            // Boolean.TRUE.equals treats a null or non-Boolean result as false instead of
            // throwing.
            return Boolean.TRUE.equals(current.supports().invoke(null, stack));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            disable(error);
            return false;
        }
    }

    public static boolean apply(ItemStack stack, int quality) {
        // The range check runs before resolution, so a bad value throws even when the API is
        // absent; 0 is rejected here although read accepts it.
        if (quality < 1 || quality > 6) {
            throw new IllegalArgumentException("loot quality must be between 1 and 6");
        }
        Methods current = methods();
        if (current == null) return false;
        try {
            return Boolean.TRUE.equals(current.apply().invoke(null, stack, quality));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            disable(error);
            return false;
        }
    }

    public static OptionalInt read(ItemStack stack) {
        Methods current = methods();
        if (current == null) return OptionalInt.empty();
        try {
            // Method.invoke boxes the int return value, so a Number is expected; anything else
            // disables the whole bridge.
            if (!(current.read().invoke(null, stack) instanceof Number number)) {
                disable(new IllegalStateException("readLootQuality did not return a number"));
                return OptionalInt.empty();
            }
            int quality = number.intValue();
            // An out-of-range result such as 7 disables the bridge for all later calls, not only
            // this read.
            if (quality < 0 || quality > 6) {
                disable(new IllegalStateException(
                        "readLootQuality returned " + quality));
                return OptionalInt.empty();
            }
            return OptionalInt.of(quality);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            disable(error);
            return OptionalInt.empty();
        }
    }

    private static Methods methods() {
        // After resolve returns, resolved is true, so later calls only do volatile reads.
        if (!resolved) resolve();
        // Returning null covers both cases: the API is absent, or the bridge has been disabled.
        return disabled ? null : methods;
    }

    private static void resolve() {
        if (resolved) return;
        synchronized (SurvivalLootQualityBridge.class) {
            if (resolved) return;
            try {
                // Passing false loads the class without running its static initializer.
                Class<?> api = Class.forName(
                        API, false, SurvivalLootQualityBridge.class.getClassLoader());
                Method supports = api.getMethod(
                        "supportsLootQuality", ItemStack.class);
                Method apply = api.getMethod(
                        "applyLootQuality", ItemStack.class, int.class);
                Method read = api.getMethod(
                        "readLootQuality", ItemStack.class);
                // getMethod matches only the name and parameter types, so the return types are
                // checked separately.
                if (supports.getReturnType() != boolean.class
                        || apply.getReturnType() != boolean.class
                        || read.getReturnType() != int.class) {
                    throw new NoSuchMethodException(
                            "unexpected DTC Survival loot-quality return type");
                }
                methods = new Methods(supports, apply, read);
                LOGGER.info("Connected DTC Settlements to "
                        + "DTC Survival loot equipment quality");
            } catch (ClassNotFoundException missing) {
                LOGGER.info("DTC Survival loot-quality API is absent; "
                        + "Core equipment tiers remain active");
            } catch (ReflectiveOperationException | RuntimeException
                     | LinkageError error) {
                disabled = true;
                LOGGER.error("Incompatible DTC Survival loot-quality API; "
                        + "integration disabled", error);
            } finally {
                // Setting resolved in finally stops a failed resolution from being retried on
                // every call.
                resolved = true;
            }
        }
    }

    private static synchronized void disable(Throwable error) {
        // Because the method is synchronized and returns early here, concurrent failures log only
        // once.
        if (disabled) return;
        disabled = true;
        methods = null;
        LOGGER.error("DTC Survival loot-quality bridge failed and was disabled",
                error);
    }

    private record Methods(Method supports, Method apply, Method read) {
    }
}
