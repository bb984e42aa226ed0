/*
 * verify counts the required blocks per namespace and checks the ones that can be checked. It
 * walks the requirements once, checking that each id is well formed and belongs to a tracked
 * namespace or to minecraft. Requirements of unloaded mods are counted but never inspected. Each
 * failed requirement adds a message. It then builds one status per tracked namespace, in the order
 * given, and the verdict is compatible only when no message was collected.
 */
package de.quavero.settlements.common.compat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Checks required blocks of tracked mod namespaces against the installed registry: a loaded
 * namespace must register every required block with the expected block-entity semantics; an
 * unloaded namespace is reported, not failed.
 */
public final class RegistryCompatibilityContract {
    private RegistryCompatibilityContract() {
    }

    public enum BlockEntityExpectation {
        REQUIRE_ABSENT, REQUIRE_PRESENT_NATIVE
    }

    public record Requirement(String blockId, BlockEntityExpectation expectation) {
    }

    public record InstalledBlock(boolean present, boolean hasBlockEntity) {
        public static InstalledBlock missing() {
            return new InstalledBlock(false, false);
        }
    }

    public record NamespaceStatus(String namespace, boolean loaded, int requiredBlockCount) {
    }

    public record Verification(boolean compatible, String incompatibilityMessage,
                               Map<String, NamespaceStatus> namespaces) {
    }

    public static Verification verify(List<String> trackedNamespaces, List<Requirement> requirements,
                                      Predicate<String> loadedMod, Function<String, InstalledBlock> inspect) {
        // Every tracked namespace starts at 0, so one with no requirements still reports a count;
        // the LinkedHashMap keeps the tracked order.
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String namespace : trackedNamespaces) counts.put(namespace, 0);
        List<String> problems = new ArrayList<>();
        for (Requirement requirement : requirements) {
            String id = requirement.blockId();
            int colon = id == null ? -1 : id.indexOf(':');
            // This rejects a null id, an id without a colon, and ids such as ":stone" (colon at 0)
            // or "mymod:" (colon last).
            if (colon <= 0 || colon == id.length() - 1) throw new IllegalArgumentException("invalid block id " + id);
            String namespace = id.substring(0, colon);
            // The minecraft namespace is always accepted without being tracked.
            if (!counts.containsKey(namespace) && !"minecraft".equals(namespace))
                throw new IllegalArgumentException("block " + id + " is outside the tracked namespaces");
            // The count includes requirements of mods that are not loaded.
            counts.merge(namespace, 1, Integer::sum);
            // Blocks of unloaded mods are skipped, while minecraft blocks are always inspected.
            if (!"minecraft".equals(namespace) && !loadedMod.test(namespace)) continue;
            InstalledBlock block = inspect.apply(id);
            if (!block.present()) problems.add(id + " is not registered");
            else if (block.hasBlockEntity() != (requirement.expectation() == BlockEntityExpectation.REQUIRE_PRESENT_NATIVE))
                problems.add(id + " violates " + requirement.expectation());
        }
        Map<String, NamespaceStatus> namespaces = new LinkedHashMap<>();
        for (String namespace : trackedNamespaces)
            namespaces.put(namespace, new NamespaceStatus(namespace, loadedMod.test(namespace), counts.get(namespace)));
        // When nothing failed, the message is an empty string; otherwise the messages are joined
        // with "; ".
        return new Verification(problems.isEmpty(), String.join("; ", problems), namespaces);
    }
}
