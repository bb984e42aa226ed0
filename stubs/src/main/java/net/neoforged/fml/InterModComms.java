// Stand-in for NeoForge 21.1 (net.neoforged.fml.InterModComms): messages between mods, sent at enqueue and read at process.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

public final class InterModComms {
    private static final Map<String, List<IMCMessage>> QUEUES = new ConcurrentHashMap<>();

    private InterModComms() {
    }

    public static boolean sendTo(String modId, String method, Supplier<?> thing) {
        return sendTo(ModLoadingContext.activeNamespace(), modId, method, thing);
    }

    public static boolean sendTo(String senderModId, String modId, String method, Supplier<?> thing) {
        if (ModList.get() == null || !ModList.get().isLoaded(modId)) {
            return false;
        }
        QUEUES.computeIfAbsent(modId, k -> new ArrayList<>()).add(new IMCMessage(senderModId, modId, method, thing));
        return true;
    }

    public static Stream<IMCMessage> getMessages(String modId) {
        return getMessages(modId, method -> true);
    }

    public static Stream<IMCMessage> getMessages(String modId, Predicate<String> methodMatcher) {
        List<IMCMessage> queue = QUEUES.getOrDefault(modId, List.of());
        List<IMCMessage> taken = queue.stream().filter(m -> methodMatcher.test(m.method())).toList();
        // Matching messages are removed at once, even if the stream is never read; NeoForge
        // removes each one as the stream reaches it.
        queue.removeAll(taken);
        return taken.stream();
    }

    public record IMCMessage(String senderModId, String modId, String method, Supplier<?> messageSupplier) {
        @SuppressWarnings("unchecked")
        public <T> Supplier<T> getMessageSupplier() {
            return (Supplier<T>) messageSupplier;
        }
    }
}
