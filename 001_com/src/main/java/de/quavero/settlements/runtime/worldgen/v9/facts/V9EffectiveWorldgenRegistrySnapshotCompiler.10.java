package de.quavero.settlements.runtime.worldgen.v9.facts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

final class V9EffectiveWorldgenRegistrySnapshotCompiler {

    enum StaticEncoderKind {
        BLOCK_STATES("DTC-V9-STATIC-BLOCK-STATE-SCHEMA-ENCODER-V1"),
        FLUID_STATES("DTC-V9-STATIC-FLUID-STATE-SCHEMA-ENCODER-V1"),
        SOUND_EVENT_DIRECT("DTC-V9-STATIC-SOUND-EVENT-DIRECT-CODEC-V1"),
        IMPLEMENTATION_DISPATCH("DTC-V9-STATIC-IMPLEMENTATION-DISPATCH-ENCODER-V1");

        private final String revisionHash;

        /**
         * The hash is fixed per designator; renaming a designator changes every manifest root
         * built from it.
         */
        StaticEncoderKind(String designator) {
            this.revisionHash = sha256Text(designator);
        }

        String revisionHash() {
            return revisionHash;
        }
    }

    /**
     * Empty for registries without a default, or when the defaulted registry reports no default
     * key.
     */
    private static Optional<String> currentDefaultKey(Registry<?> runtimeRegistry) {
        if (runtimeRegistry instanceof DefaultedRegistry<?> defaulted) {
            ResourceLocation defaultKey = defaulted.getDefaultKey();
            return defaultKey == null
                ? Optional.empty()
                : Optional.of(defaultKey.toString());
        }
        return Optional.empty();
    }

    private static Map<String, String> resolveAliasGraph(
        Map<String, String> aliases,
        Set<String> values
    ) throws AliasGraphFailure {
        Map<String, String> raw = Objects.requireNonNull(aliases, "raw aliases");
        Set<String> canonicalValues = Objects.requireNonNull(values, "registry value IDs");
        Map<String, String> resolved = new HashMap<>();
        for (String alias : raw.keySet()) {
            // An alias that is also a canonical key is rejected up front; otherwise the loop below
            // would stop at it as its own target and silently map nothing.
            if (canonicalValues.contains(alias)) {
                throw new AliasGraphFailure(
                    Reason.ALIAS_SHADOW,
                    "registry alias shadows a canonical value key"
                );
            }
        }
        for (String alias : raw.keySet()) {
            if (resolved.containsKey(alias)) {
                continue;
            }
            ArrayList<String> path = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            String current = alias;
            // Follow the chain until a canonical value or an already resolved alias is reached,
            // then map every alias visited on the way to that target.
            while (true) {
                if (canonicalValues.contains(current)) {
                    String target = current;
                    for (String pathAlias : path) {
                        resolved.put(pathAlias, target);
                    }
                    break;
                }
                // Joining a chain resolved earlier reuses its target, so each alias is walked at
                // most once across the whole map.
                String alreadyResolved = resolved.get(current);
                if (alreadyResolved != null) {
                    for (String pathAlias : path) {
                        resolved.put(pathAlias, alreadyResolved);
                    }
                    break;
                }
                // The seen set is per starting alias, so a repeat means the chain loops back on
                // itself (a -> b -> a) rather than merely joining an earlier chain.
                if (!seen.add(current)) {
                    throw new AliasGraphFailure(
                        Reason.ALIAS_CYCLE,
                        "registry alias graph contains a cycle"
                    );
                }
                String target = raw.get(current);
                // Reaching here means current is neither canonical, resolved, nor an alias key, so
                // the chain ends nowhere.
                if (target == null) {
                    throw new AliasGraphFailure(
                        Reason.DANGLING_ALIAS,
                        "registry alias does not resolve to a canonical value"
                    );
                }
                path.add(current);
                current = target;
            }
        }
        // Every alias maps directly to its final canonical value; an empty alias map yields an
        // empty result.
        return Map.copyOf(resolved);
    }

    private static String computeStaticEncoderManifestRoot() {
        // Sorting makes the manifest hash independent of the iteration order of the required ID
        // collection.
        ArrayList<String> normalizedOrder = new ArrayList<>(REQUIRED_WORLDGEN_STATIC_REGISTRY_IDS);
        normalizedOrder.sort(Comparator.naturalOrder());
        StringBuilder canonical = new StringBuilder("DTC-V9-STATIC-WORLDGEN-ENCODER-MANIFEST-V2");
        for (String contractId : normalizedOrder) {
            // Throws if a required registry ID has no encoder kind, so every required ID must be
            // covered.
            StaticEncoderKind kind = staticEncoderKindForContract(contractId)
                .orElseThrow();
            // NUL separators keep field boundaries unambiguous, so "ab"+"c" and "a"+"bc" hash
            // differently.
            canonical.append('\0')
                .append(contractId)
                .append('\0')
                .append(kind.name())
                .append('\0')
                .append(kind.revisionHash());
        }
        return sha256Text(canonical.toString());
    }

    private static final class AliasGraphFailure extends Exception {
        private final Reason reason;

        private AliasGraphFailure(Reason reason, String message) {
            super(message);
            this.reason = Objects.requireNonNull(reason, "alias failure reason");
        }
    }

    private static final class StructuralFailure extends Exception {
        private final Reason reason;

        private StructuralFailure(Reason reason, String message) {
            super(message);
            this.reason = requireFailureReason(reason);
        }

        private Reason reason() {
            return reason;
        }
    }

    private static final class UnknownFailure extends Exception {
        private final Reason reason;

        private UnknownFailure(Reason reason, String message) {
            super(message);
            this.reason = requireFailureReason(reason);
        }

        private static UnknownFailure source(Reason reason, String message) {
            return new UnknownFailure(reason, message);
        }

        private Reason reason() {
            return reason;
        }
    }

    private static final class CanonicalProblem extends Exception {
        private final Reason reason;
        /**
         * True marks a problem that could not be decided, false one that is definitely invalid.
         */
        private final boolean unknown;

        private CanonicalProblem(Reason reason, boolean unknown, String message) {
            super(message);
            this.reason = requireFailureReason(reason);
            this.unknown = unknown;
        }

        private static CanonicalProblem invalid(Reason reason, String message) {
            return new CanonicalProblem(reason, false, message);
        }

        private static CanonicalProblem unknown(Reason reason, String message) {
            return new CanonicalProblem(reason, true, message);
        }
    }

    private static final class CodecFailure extends RuntimeException {
        private CodecFailure(String message) {
            super(message);
        }
    }

    /**
     * Lets a checked UnknownFailure pass through code that can only throw unchecked exceptions and
     * be unwrapped afterwards.
     */
    private static final class RegistryLookupRuntimeFailure extends RuntimeException {
        private final UnknownFailure failure;

        private RegistryLookupRuntimeFailure(UnknownFailure failure) {
            super(failure);
            this.failure = failure;
        }

        private UnknownFailure failure() {
            return failure;
        }
    }

}
