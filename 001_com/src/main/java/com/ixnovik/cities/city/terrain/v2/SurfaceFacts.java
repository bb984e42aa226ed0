/*
 * Holds five surface observations for one column (first free Y, ocean floor Y, biome id, hydrology
 * class, protection), each wrapped in a Fact that is either KNOWN with a non-null value or UNKNOWN
 * with none. The record's constructor checks that every fact is present, that each known value has
 * the type its field declares, and that a known biome id is a namespaced resource id. The known
 * and unknown factories build a fully known or fully unknown set; SurfaceMesh hashes facts through
 * rawValue and knowledge.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

/** Explicitly known or unknown surface facts. */
public record SurfaceFacts(
        Fact<Integer> firstFreeY,
        Fact<Integer> oceanFloorY,
        Fact<String> biomeId,
        Fact<Hydrology> hydrology,
        Fact<Protection> protection) {
    public enum Knowledge { UNKNOWN, KNOWN }
    public enum Hydrology { DRY, OCEAN, RIVER, BEACH, LAKE }
    public enum Protection { CLEAR, PROTECTED }

    /**
     * Namespace and path separated by one colon; only the path may contain slashes, and upper-case
     * letters are rejected.
     */
    private static final Pattern RESOURCE_ID =
            Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");

    public SurfaceFacts {
        Objects.requireNonNull(firstFreeY, "firstFreeY");
        Objects.requireNonNull(oceanFloorY, "oceanFloorY");
        Objects.requireNonNull(biomeId, "biomeId");
        Objects.requireNonNull(hydrology, "hydrology");
        Objects.requireNonNull(protection, "protection");
        // The type checks guard against Facts built through an unchecked cast of Fact.unknown or
        // raw types, where the generic parameter would not hold at runtime.
        validateType(firstFreeY, Integer.class, "firstFreeY");
        validateType(oceanFloorY, Integer.class, "oceanFloorY");
        validateType(biomeId, String.class, "biomeId");
        validateType(hydrology, Hydrology.class, "hydrology");
        validateType(protection, Protection.class, "protection");
        // Only a known biome id is checked; an unknown one passes.
        biomeId.optional().ifPresent(id -> {
            if (!RESOURCE_ID.matcher(id).matches()) {
                throw new IllegalArgumentException("Biome id is not canonical");
            }
        });
    }

    public static SurfaceFacts known(
            int firstFreeY,
            int oceanFloorY,
            String biomeId,
            Hydrology hydrology,
            Protection protection) {
        return new SurfaceFacts(
                Fact.known(firstFreeY),
                Fact.known(oceanFloorY),
                Fact.known(biomeId),
                Fact.known(hydrology),
                Fact.known(protection));
    }

    public static SurfaceFacts unknown() {
        return new SurfaceFacts(
                Fact.unknown(),
                Fact.unknown(),
                Fact.unknown(),
                Fact.unknown(),
                Fact.unknown());
    }

    public static final class Fact<T> {
        /**
         * One shared unknown instance serves every type parameter, since it carries no value.
         */
        private static final Fact<?> UNKNOWN =
                new Fact<>(Knowledge.UNKNOWN, null);
        private final Knowledge knowledge;
        private final T value;

        private Fact(Knowledge knowledge, T value) {
            this.knowledge = Objects.requireNonNull(knowledge, "knowledge");
            this.value = value;
            // Keeps KNOWN and a non-null value in step: KNOWN with null, or UNKNOWN with a value,
            // is rejected.
            if ((knowledge == Knowledge.KNOWN) != (value != null)) {
                throw new IllegalArgumentException("Known fact/value state differs");
            }
        }

        public static <T> Fact<T> known(T value) {
            return new Fact<>(Knowledge.KNOWN, Objects.requireNonNull(value, "value"));
        }

        @SuppressWarnings("unchecked")
        public static <T> Fact<T> unknown() {
            // The cast is sound because the shared instance holds null and so never yields a value
            // of the wrong type.
            return (Fact<T>) UNKNOWN;
        }

        public Knowledge knowledge() { return this.knowledge; }
        public boolean isKnown() { return this.knowledge == Knowledge.KNOWN; }
        public Optional<T> optional() { return Optional.ofNullable(this.value); }

        public T requireKnown() {
            if (!isKnown()) throw new NoSuchElementException("Fact is unknown");
            return this.value;
        }

        /**
         * Untyped access for validateType and the mesh digest, which must inspect the value
         * without knowing T.
         */
        Object rawValue() { return this.value; }

        /**
         * Equality covers both knowledge and value, so every unknown fact equals every other and
         * SurfaceFacts.unknown() compares equal to any fully unknown set.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other instanceof Fact<?> fact) {
                return this.knowledge == fact.knowledge
                        && Objects.equals(this.value, fact.value);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.knowledge, this.value);
        }

        @Override
        public String toString() {
            return isKnown() ? "KNOWN[" + this.value + "]" : "UNKNOWN";
        }
    }

    private static void validateType(
            Fact<?> fact,
            Class<?> expected,
            String field) {
        if (fact.isKnown() && !expected.isInstance(fact.rawValue())) {
            throw new IllegalArgumentException(field + " fact has the wrong value type");
        }
    }
}
