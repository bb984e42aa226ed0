package de.quavero.settlements.runtime.safezone;

import java.lang.reflect.Method;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports a secured starter-trader contact to b7_survival's challenge service when that mod is
 * loaded. The service is reached by reflection, because b7_settlements does not depend on it;
 * without it, or when its shape does not fit, the bridge switches itself off once.
 */
final class StarterTraderChallengeBridge {
    private static final Logger LOGGER = LoggerFactory.getLogger(StarterTraderChallengeBridge.class);
    private static final String SERVICE = "com.ixnovik.survival.challenge.ChallengeService";
    private static final String TRIGGER = "SECURED_TRADER_CONTACT";
    private static final String SIGNAL = "b7_settlements:starter_trader";

    private static Method record;
    private static Object trigger;
    private static boolean unavailable;

    private StarterTraderChallengeBridge() {
    }

    static synchronized void onSecuredContact(ServerPlayer player) {
        if (unavailable) {
            return;
        }
        try {
            if (record == null) {
                // record(player, trigger, signal, count), the four-parameter form.
                for (Method method : Class.forName(SERVICE).getMethods()) {
                    if (method.getName().equals("record") && method.getParameterCount() == 4) {
                        record = method;
                    }
                }
                if (record == null) {
                    throw new NoSuchMethodException(SERVICE + ".record(4)");
                }
                @SuppressWarnings({"unchecked", "rawtypes"})
                Object constant = Enum.valueOf((Class<Enum>) record.getParameterTypes()[1], TRIGGER);
                trigger = constant;
            }
            record.invoke(null, player, trigger, SIGNAL, 1);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            unavailable = true;
            record = null;
            LOGGER.info("DTC starter trader challenge bridge disabled ({})", exception.toString());
        }
    }
}
