/*
 * Scales mission XP through a static scaleForWorld(MinecraftServer, long) method found by
 * reflection on an optional provider class. When the class or method is absent, the base amount
 * comes back unchanged. The lookup runs once, when the nested holder class is first initialized.
 */
package de.quavero.settlements.runtime.mission;

import com.mojang.logging.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/** Quotes mission XP through the optional world XP provider. */
final class MissionWorldXp {
  private static final Logger LOGGER = LogUtils.getLogger();
  private static final AtomicBoolean REPORTED_FAILURE = new AtomicBoolean();
  private static final String PROVIDER = "com.ixnovik.survival.xp.WorldXpAwards";

  private MissionWorldXp() {
  }

  /**
   * A negative quote fails, and larger quotes are capped at 1,000,000,000. Any failure is rethrown
   * as IllegalStateException, with the provider's own exception unwrapped from
   * InvocationTargetException. An incompatible provider makes the holder's initialization fail,
   * which arrives here as a LinkageError on every call.
   */
  static long quote(long base, ServerPlayer player) {
    try {
      Method scale = OptionalSurvival.SCALE;
      if (scale == null) {
        return base;
      }
      // invoke returns a boxed Long, which the cast unboxes.
      long quoted = (long) scale.invoke(null, player.serverLevel().getServer(), base);
      if (quoted < 0) {
        throw new IllegalStateException("The world XP provider returned a negative mission quote");
      }
      return Math.min(quoted, 1_000_000_000L);
    } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
      Throwable reported = e instanceof InvocationTargetException ite ? ite.getCause() : e;
      if (REPORTED_FAILURE.compareAndSet(false, true)) {
        // Only the first failure is logged.
        LOGGER.error("Unable to freeze a mission XP quote from the world XP provider", reported);
      }
      throw new IllegalStateException("World XP quote unavailable", reported);
    }
  }

  private static final class OptionalSurvival {
    private static final Method SCALE = resolve();

    private static Method resolve() {
      try {
        // Loads the class without initializing it; only the method's signature is resolved here.
        Method method = Class.forName(PROVIDER, false, MissionWorldXp.class.getClassLoader())
          .getMethod("scaleForWorld", MinecraftServer.class, long.class);
        if (!Modifier.isStatic(method.getModifiers())
          || method.getReturnType() != long.class) {
          throw new IllegalStateException("Incompatible world XP provider");
        }
        return method;
      } catch (ClassNotFoundException | NoSuchMethodException e) {
        // Without the optional provider, quotes stay unscaled.
        return null;
      }
    }
  }
}
