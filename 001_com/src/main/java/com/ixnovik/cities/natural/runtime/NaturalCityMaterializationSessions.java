/*
 * Keeps at most one decision binding per server object and serves chunk decisions through it.
 * `bind` installs a `Binding`, or accepts an equal one, and rejects any different one until
 * `unbind` removes it. A `Binding` checks its structure-policy root and gets a clearance
 * certificate when it is built. It then answers `decisionFor` from an access-ordered cache capped
 * at 16,384 entries, and asks the wrapped source only on a miss. The registry and each binding
 * lock on themselves, so a binding's cache and counters are guarded separately from the server
 * map.
 */
package com.ixnovik.cities.natural.runtime;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import net.minecraft.server.MinecraftServer;

public final class NaturalCityMaterializationSessions {
    public static final NaturalCityMaterializationSessions INSTANCE =
            new NaturalCityMaterializationSessions();
    /**
     * Matches exactly 64 lowercase hex characters, so uppercase or shorter digests are rejected.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    /**
     * Keyed by reference identity, so two distinct server objects never share a binding even if
     * they compare equal.
     */
    private final Map<MinecraftServer, Binding> bindings = new IdentityHashMap<>();

    private NaturalCityMaterializationSessions() {
    }

    public synchronized void bind(
            MinecraftServer server,
            NaturalCityChunkDecisionSource decisions,
            String structurePolicyRootSha256,
            NativeStreetFoliageContract nativeStreetFoliageContract
    ) {
        Objects.requireNonNull(server, "server");
        Binding requested = new Binding(
                decisions,
                structurePolicyRootSha256,
                nativeStreetFoliageContract
        );
        // A repeated `bind` with an equal binding leaves the existing instance in place, so its
        // warmed cache and counters survive.
        Binding current = bindings.putIfAbsent(server, requested);
        // Equality covers the source, root and contract but not cache state, so an equal rebind
        // never fails because of earlier lookups.
        if (current != null && !current.equals(requested)) {
            throw new IllegalStateException(
                    "A different natural-city materializer is already bound to this server"
            );
        }
    }

    public synchronized Optional<Binding> binding(MinecraftServer server) {
        return Optional.ofNullable(
                bindings.get(Objects.requireNonNull(server, "server")));
    }

    public synchronized Optional<NaturalCityChunkDecisionSource> decisions(
            MinecraftServer server
    ) {
        return binding(server).map(Binding::decisions);
    }

    public synchronized void unbind(MinecraftServer server) {
        bindings.remove(Objects.requireNonNull(server, "server"));
    }

    public static final class Binding implements NaturalCityChunkDecisionSource {
        private static final int MAX_DECISION_CACHE_ENTRIES = 16_384;
        private final NaturalCityChunkDecisionSource decisionSource;
        private final String structurePolicyRootSha256;
        private final StructureClearanceCertificate structureClearanceCertificate;
        private final NativeStreetFoliageContract nativeStreetFoliageContract;
        /**
         * Access order (the `true` flag) moves each `get` hit to the tail, so the iterator's first
         * key is always the least recently used entry.
         */
        private final LinkedHashMap<Long, NaturalCityChunkDecision> decisionCache =
                new LinkedHashMap<>(256, 0.75F, true);
        private long decisionCacheHits;
        private long decisionCacheMisses;

        public Binding(
                NaturalCityChunkDecisionSource decisionSource,
                String structurePolicyRootSha256
        ) {
            this(
                    decisionSource,
                    structurePolicyRootSha256,
                    NativeStreetFoliageContract.LEGACY_NATIVE
            );
        }

        public Binding(
                NaturalCityChunkDecisionSource decisionSource,
                String structurePolicyRootSha256,
                NativeStreetFoliageContract nativeStreetFoliageContract
        ) {
            this.decisionSource = Objects.requireNonNull(decisionSource, "decisions");
            this.structurePolicyRootSha256 = Objects.requireNonNull(
                    structurePolicyRootSha256, "structure-policy root");
            this.nativeStreetFoliageContract = Objects.requireNonNull(
                    nativeStreetFoliageContract,
                    "world-pinned native street foliage contract"
            );
            // This runs after the null check, so a null root fails with the null message rather
            // than the format message.
            if (!SHA256.matcher(this.structurePolicyRootSha256).matches()) {
                throw new IllegalArgumentException(
                        "Structure-policy root is not a lowercase SHA-256 digest/root hash");
            }
            // Runs last, after the source, root and contract have all been validated, and pins the
            // certificate for the lifetime of this binding.
            this.structureClearanceCertificate = StructureClearanceCertifiedDecisionSource
                    .requireExactCertificate(
                            this.decisionSource,
                            this.structurePolicyRootSha256
                    );
        }

        public NaturalCityChunkDecisionSource decisions() {
            // Returns the binding itself rather than the wrapped source, so callers of
            // `decisions()` go through the cache.
            return this;
        }

        public String structurePolicyRootSha256() {
            return structurePolicyRootSha256;
        }

        public NativeStreetFoliageContract nativeStreetFoliageContract() {
            return nativeStreetFoliageContract;
        }

        public String structureClearanceValidationMode() {
            return structureClearanceCertificate.validationMode();
        }

        @Override
        public synchronized NaturalCityChunkDecision decisionFor(int chunkX, int chunkZ) {
            // Packs chunkX into the high 32 bits and chunkZ into the low 32. The mask keeps a
            // negative Z from sign-extending over X, so (1, -1) gives 0x00000001_FFFFFFFF.
            long key = ((long) chunkX << 32) ^ ((long) chunkZ & 0xFFFF_FFFFL);
            NaturalCityChunkDecision cached = decisionCache.get(key);
            if (cached != null) {
                decisionCacheHits++;
                return cached;
            }
            decisionCacheMisses++;
            // Null decisions are rejected, so the cache never holds null and a null `get` always
            // means a miss.
            NaturalCityChunkDecision decision = Objects.requireNonNull(
                    decisionSource.decisionFor(chunkX, chunkZ),
                    "natural-city chunk decision"
            );
            // Evicts before inserting, so the size never goes above 16,384. With access order, the
            // entry evicted is the one unused for longest.
            if (decisionCache.size() >= MAX_DECISION_CACHE_ENTRIES) {
                Long eldest = decisionCache.keySet().iterator().next();
                decisionCache.remove(eldest);
            }
            decisionCache.put(key, decision);
            return decision;
        }

        public NaturalCityChunkDecision.Action actionFor(int chunkX, int chunkZ) {
            // Not synchronized itself; the locking happens inside `decisionFor`.
            return decisionFor(chunkX, chunkZ).action();
        }

        public synchronized int cachedDecisionCount() {
            return decisionCache.size();
        }

        public int decisionCacheCapacity() {
            return MAX_DECISION_CACHE_ENTRIES;
        }

        public synchronized long decisionCacheHitCount() {
            return decisionCacheHits;
        }

        public synchronized long decisionCacheMissCount() {
            return decisionCacheMisses;
        }

        @Override
        public boolean equals(Object object) {
            return this == object || object instanceof Binding binding
                    && decisionSource.equals(binding.decisionSource)
                    && structurePolicyRootSha256.equals(binding.structurePolicyRootSha256)
                    && nativeStreetFoliageContract == binding.nativeStreetFoliageContract;
        }

        @Override
        public int hashCode() {
            return Objects.hash(
                    decisionSource,
                    structurePolicyRootSha256,
                    nativeStreetFoliageContract
            );
        }
    }
}
