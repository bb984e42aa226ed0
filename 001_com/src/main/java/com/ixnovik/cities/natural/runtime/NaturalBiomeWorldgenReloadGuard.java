/*
 * Guards a datapack reload by hashing the staged biome/worldgen resources and comparing that
 * digest with the root stored in the world's natural-city planning result. A rejected reload
 * throws during the prepare phase, so it never reaches apply. prepare skips the check when no
 * server is active or planning is not READY. Otherwise it runs native-generation verification,
 * calls the legacy root-compatibility loader unless the overworld generator demands a city plan,
 * and hands off to verifyCandidate. verifyCandidate asks the CandidateRootFactory for the
 * candidate digest, and requireCompatibleRoot format-checks both digests before applying the
 * compatibility predicate.
 */
package com.ixnovik.cities.natural.runtime;

import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;

import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Verifies a candidate resource reload against the world's persisted generation
 * root. A rejected reload fails during preparation, before apply.
 */
public final class NaturalBiomeWorldgenReloadGuard
        extends SimplePreparableReloadListener<NaturalBiomeWorldgenReloadGuard.Verification> {
    /**
     * Accepts exactly 64 lowercase hex characters, so uppercase or prefixed digests fail
     * requireSha256.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    private final Supplier<MinecraftServer> activeServer;
    private final NaturalCityPlanningLifecycle lifecycle;
    private final CandidateRootFactory roots;

    public NaturalBiomeWorldgenReloadGuard(
            Supplier<MinecraftServer> activeServer, NaturalCityPlanningLifecycle lifecycle) {
        // The public constructor wires NaturalBiomeCandidateRoot::sha256 as the factory, while the
        // package-private one accepts any factory.
        this(activeServer, lifecycle, NaturalBiomeCandidateRoot::sha256);
    }

    NaturalBiomeWorldgenReloadGuard(
            Supplier<MinecraftServer> activeServer,
            NaturalCityPlanningLifecycle lifecycle,
            CandidateRootFactory roots) {
        this.activeServer = Objects.requireNonNull(activeServer, "active server supplier");
        this.lifecycle = Objects.requireNonNull(lifecycle, "natural-city lifecycle");
        this.roots = Objects.requireNonNull(roots, "candidate-root factory");
    }

    @Override
    protected Verification prepare(ResourceManager resources, ProfilerFiller profiler) {
        Objects.requireNonNull(resources, "resource manager");
        Objects.requireNonNull(profiler, "profiler");
        MinecraftServer server = activeServer.get();
        // Without an active server there is no persisted root to compare, so the reload passes
        // unchecked.
        if (server == null) return Verification.skipped();
        NaturalCityPlanningResult planning = lifecycle.requireBound(server);
        // Only a READY planning result is checked against its persisted root, and every other
        // status skips.
        if (planning.status() != NaturalCityPlanningStatus.READY) return Verification.skipped();
        String persisted = planning.requireField().biomeWorldgenRootSha256();
        lifecycle.verifyNativeGeneration(server, resources);
        // strict holds only when the overworld generator is a DtcV4ChunkGenerator that requires a
        // city plan. In every other case the legacy loader runs against the candidate resources
        // before hashing.
        boolean strict = server.overworld().getChunkSource().getGenerator() instanceof DtcV4ChunkGenerator generator
                && generator.requiresCityPlan();
        if (!strict) LegacyNaturalBiomeWorldgenRootCompatibility.load(resources);
        // The compatibility predicate is the one bound in the lifecycle for this server, not plain
        // equality as in the five-argument overload.
        return verifyCandidate(persisted, server, getRegistryLookup(), resources, roots,
                lifecycle.boundWorldgenRootCompatibility(server));
    }

    @Override
    protected void apply(Verification verification, ResourceManager resources, ProfilerFiller profiler) {
        // Nothing is committed here, because rejection happens only by throwing in prepare, so
        // apply merely checks that a record arrived.
        Objects.requireNonNull(verification, "verification");
    }

    static void requireExactRoot(String persisted, String candidate) {
        requireCompatibleRoot(persisted, candidate, String::equals);
    }

    static void requireCompatibleRoot(
            String persisted,
            String candidate,
            BiPredicate<String, String> compatibility) {
        // Persisted is validated first, so when both roots are malformed the error names the
        // persisted root. The predicate never receives null or malformed input.
        String expected = requireSha256(persisted, "persisted");
        String observed = requireSha256(candidate, "staged reload candidate");
        if (!Objects.requireNonNull(compatibility, "root compatibility").test(expected, observed)) {
            throw new IllegalStateException(
                    "Datapack reload rejected before apply: staged biome/worldgen SHA-256 root differs "
                    + "from the persisted natural-city root; expected=" + expected + ", candidate=" + observed);
        }
    }

    static Verification verifyCandidate(
            String persisted,
            MinecraftServer server,
            HolderLookup.Provider worldgenRegistries,
            ResourceManager resources,
            CandidateRootFactory roots) {
        // This overload defaults to exact string equality.
        return verifyCandidate(persisted, server, worldgenRegistries, resources, roots, String::equals);
    }

    static Verification verifyCandidate(
            String persisted,
            MinecraftServer server,
            HolderLookup.Provider worldgenRegistries,
            ResourceManager resources,
            CandidateRootFactory roots,
            BiPredicate<String, String> compatibility) {
        Objects.requireNonNull(resources, "candidate resource manager");
        Objects.requireNonNull(roots, "candidate-root factory");
        // The factory hashes the staged, not yet applied, resources, and its output is still
        // format-checked before use.
        String candidate = roots.sha256(server, worldgenRegistries, resources);
        requireCompatibleRoot(persisted, candidate, compatibility);
        return Verification.verified(candidate);
    }

    private static String requireSha256(String root, String label) {
        if (root == null || !SHA256.matcher(root).matches()) {
            throw new IllegalStateException(label + " biome/worldgen root is not a lowercase SHA-256 digest");
        }
        return root;
    }

    /** Computes a root from one uncommitted resource-pack set. */
    @FunctionalInterface
    interface CandidateRootFactory {
        String sha256(MinecraftServer server, HolderLookup.Provider worldgenRegistries, ResourceManager resources);
    }

    record Verification(boolean checked, String rootSha256) {
        Verification {
            // Exactly one of these shapes is allowed: skipped() gives (false, null) and
            // verified(root) gives (true, root). verified(null) throws IllegalArgumentException,
            // and verifyCandidate reaches verified only after both digests have passed
            // requireCompatibleRoot.
            if (checked != (rootSha256 != null)) {
                throw new IllegalArgumentException("Exactly checked reload verifications carry a root");
            }
        }

        static Verification skipped() {
            return new Verification(false, null);
        }

        static Verification verified(String root) {
            return new Verification(true, root);
        }
    }
}
