/*
 * Ties a prepared supplemental plan to one open V7 runtime binding, either a plain opened binding
 * or a reviewed palette-migration binding, and rejects the pairing unless both agree on every
 * root, the world key, the catalog, the native assets and the registry. Each constructor checks
 * that the live context is still live for the world, server and reload epoch both before and after
 * the plan's environment check. Later callers invoke requireLive with the same identities and a
 * chunk session; it repeats these checks against the stored references. close only sets a flag
 * here and leaves the underlying opened binding untouched.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlanV5;
import com.ixnovik.cities.city.terrace.execution.persistence.AtomicTerracedCityExecutionPlanV5Storage;
import com.ixnovik.cities.city.terrace.execution.persistence.AtomicTerracedRuntimeBindingV7Store;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DtcTerracedSupplementalRuntimeBinding implements AutoCloseable {

    private final DtcTerracedPreparedSupplementalPlan plan;
    /**
     * Exactly one of opened and reviewedOpened is non-null, set by whichever constructor ran;
     * durableOwnerLive picks its branch from this.
     */
    private final AtomicTerracedRuntimeBindingV7Store.OpenedBinding opened;
    private final AtomicTerracedRuntimeBindingV7Store.ReviewedPaletteOpenedBinding reviewedOpened;
    private final AtomicTerracedRuntimeBindingV7Store.Binding binding;
    private final AtomicTerracedRuntimeBindingV7Store.LiveContext context;
    private final Object serverIdentity;
    private final Object reloadEpoch;
    private final AtomicTerracedCityExecutionPlanV5Storage.WorldKey worldKey;
    private final String bindingRoot;
    private final String preparedPlanRoot;
    private final String agreementRoot;
    /**
     * Set once by close and never cleared, so a closed owner fails every later requireLive call.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    private DtcTerracedSupplementalRuntimeBinding(
            DtcTerracedPreparedSupplementalPlan plan,
            AtomicTerracedRuntimeBindingV7Store.OpenedBinding opened,
            AtomicTerracedRuntimeBindingV7Store.LiveContext context,
            Object serverIdentity,
            Object reloadEpoch) {
        this.plan = Objects.requireNonNull(plan, "exact prepared supplemental plan");
        this.opened = Objects.requireNonNull(opened, "exact open V7 binding");
        this.reviewedOpened = null;
        this.context = Objects.requireNonNull(context, "exact V7 live context");
        this.serverIdentity = Objects.requireNonNull(serverIdentity, "exact server identity");
        this.reloadEpoch = Objects.requireNonNull(reloadEpoch, "exact reload epoch identity");
        // The binding is read once here, and durableOwnerLive later requires opened.binding() to
        // return this same instance.
        this.binding = opened.binding();
        // On the plain path the world key comes straight from the persisted binding, unlike the
        // reviewed path, which takes it from the certification.
        this.worldKey = binding.worldKey();
        require(context.isLiveFor(worldKey, serverIdentity, reloadEpoch),
                "Supplemental owner belongs to another or closed world/server/reload context");
        final TerracedCityExecutionPlanV5.ExecutionIdentity identity = plan.compilation().plan().identity();
        require(binding.v5ExecutionPlanRootSha256().equals(plan.v5PlanRootSha256())
                && binding.nativePayloadPlanRootSha256().equals(plan.nativePayloadPlanRootSha256()),
                "Supplemental owner V5 or native payload root differs");
        // Rebuilds the key from the compiled plan identity, so the binding and the plan must name
        // the same world, dimension and city.
        require(worldKey.equals(AtomicTerracedCityExecutionPlanV5Storage.WorldKey.from(identity)),
                "Supplemental owner world/dimension/city binding differs");
        require(binding.catalogId().equals(identity.catalog().catalogId())
                && binding.catalogGeneration() == identity.catalog().generation()
                && binding.catalogRootSha256().equals(identity.catalog().rootSha256())
                && binding.nativeAssetContractId().equals(identity.nativeAssets().contractId())
                && binding.nativeAssetRootSha256().equals(identity.nativeAssets().rootSha256())
                && plan.activeRegistryRootSha256().equals(identity.supplementalRegistryRootSha256()),
                "Supplemental owner catalog/native/registry roots differ");
        // Roots are captured only after every match check above passes, so the getters report
        // values from an accepted pairing.
        this.bindingRoot = binding.canonicalRootSha256();
        this.preparedPlanRoot = plan.rootSha256();
        this.agreementRoot = plan.agreementRootSha256();
        // This step may run for a while, so liveness is checked again afterwards; a binding closed
        // or a context ended during it makes construction fail instead of producing a stale owner.
        plan.requirePreparedEnvironment();
        require(!opened.isClosed() && context.isLiveFor(worldKey, serverIdentity, reloadEpoch),
                "Supplemental lifetime was revoked during binding");
    }

    private DtcTerracedSupplementalRuntimeBinding(
            DtcTerracedPreparedSupplementalPlan plan,
            AtomicTerracedRuntimeBindingV7Store.ReviewedPaletteOpenedBinding opened,
            AtomicTerracedRuntimeBindingV7Store.LiveContext context,
            Object serverIdentity,
            Object reloadEpoch) {
        this.plan = Objects.requireNonNull(plan, "exact prepared supplemental plan");
        this.opened = null;
        this.reviewedOpened = Objects.requireNonNull(opened, "reviewed open V7 binding");
        this.context = Objects.requireNonNull(context, "exact V7 live context");
        this.serverIdentity = Objects.requireNonNull(serverIdentity, "exact server identity");
        this.reloadEpoch = Objects.requireNonNull(reloadEpoch, "exact reload epoch identity");
        this.binding = opened.binding();
        // The reviewed path uses the certification's current world key, since the persisted
        // binding may still carry the persisted key; the binding's own key is instead matched
        // against the certification's persisted key below.
        this.worldKey = opened.certification().currentWorldKey();
        require(context.isLiveFor(worldKey, serverIdentity, reloadEpoch),
                "Reviewed supplemental owner belongs to another live context");
        final TerracedCityExecutionPlanV5.ExecutionIdentity identity = plan.compilation().plan().identity();
        // The V5 root is taken from the certification, not from the binding, while the native
        // payload root is still taken from the binding itself.
        require(opened.certification().currentV5PlanRootSha256().equals(plan.v5PlanRootSha256())
                && binding.nativePayloadPlanRootSha256().equals(plan.nativePayloadPlanRootSha256())
                && worldKey.equals(AtomicTerracedCityExecutionPlanV5Storage.WorldKey.from(identity))
                && binding.worldKey().equals(opened.certification().persistedWorldKey()),
                "Reviewed supplemental owner differs from its current/legacy projection");
        require(binding.catalogId().equals(identity.catalog().catalogId())
                && binding.catalogGeneration() == identity.catalog().generation()
                && binding.catalogRootSha256().equals(identity.catalog().rootSha256())
                && binding.nativeAssetContractId().equals(identity.nativeAssets().contractId())
                && binding.nativeAssetRootSha256().equals(identity.nativeAssets().rootSha256())
                && plan.activeRegistryRootSha256().equals(identity.supplementalRegistryRootSha256()),
                "Reviewed supplemental catalog/native/registry roots differ");
        this.bindingRoot = binding.canonicalRootSha256();
        this.preparedPlanRoot = plan.rootSha256();
        this.agreementRoot = plan.agreementRootSha256();
        plan.requirePreparedEnvironment();
        require(!opened.isClosed() && context.isLiveFor(worldKey, serverIdentity, reloadEpoch),
                "Reviewed supplemental lifetime was revoked during binding");
    }

    /**
     * Public entry for a plain open binding; all validation happens in the constructor, which
     * throws IllegalStateException on the first mismatch.
     */
    public static DtcTerracedSupplementalRuntimeBinding bind(
            DtcTerracedPreparedSupplementalPlan plan,
            AtomicTerracedRuntimeBindingV7Store.OpenedBinding opened,
            AtomicTerracedRuntimeBindingV7Store.LiveContext context,
            Object serverIdentity,
            Object reloadEpoch) {
        return new DtcTerracedSupplementalRuntimeBinding(plan, opened, context, serverIdentity, reloadEpoch);
    }

    /**
     * Package-private path that binds a supplemental plan to a reviewed semantic palette
     * migration binding instead of a plain open V7 binding.
     */
    static DtcTerracedSupplementalRuntimeBinding bindReviewedSemanticPaletteMigration(
            DtcTerracedPreparedSupplementalPlan plan,
            AtomicTerracedRuntimeBindingV7Store.ReviewedPaletteOpenedBinding opened,
            AtomicTerracedRuntimeBindingV7Store.LiveContext context,
            Object serverIdentity,
            Object reloadEpoch) {
        return new DtcTerracedSupplementalRuntimeBinding(plan, opened, context, serverIdentity, reloadEpoch);
    }

    /**
     * All identity arguments are compared by reference, so callers must pass the exact plan,
     * context, server and epoch objects used at bind time; an equal but distinct object fails.
     */
    public void requireLive(
            DtcTerracedPreparedSupplementalPlan expectedPlan,
            AtomicTerracedRuntimeBindingV7Store.RuntimeSession session,
            AtomicTerracedRuntimeBindingV7Store.LiveContext expectedContext,
            Object expectedServerIdentity,
            Object expectedReloadEpoch) {
        require(!closed.get(), "Supplemental runtime owner was revoked");
        require(expectedPlan == plan && expectedContext == context
                && expectedServerIdentity == serverIdentity && expectedReloadEpoch == reloadEpoch,
                "Supplemental runtime owner reached another plan/context/server/reload identity");
        // Checks that the owning V7 binding is still open and still returns the same binding
        // instance, and that the context is live for the stored world, server and epoch.
        require(durableOwnerLive() && context.isLiveFor(worldKey, serverIdentity, reloadEpoch),
                "Supplemental V7 or world/server/reload lifetime was revoked");
        plan.requirePreparedEnvironment();
        // The session must resolve, through this context, to the very binding instance captured at
        // construction; a null session throws NullPointerException rather than
        // IllegalStateException.
        require(Objects.requireNonNull(session, "exact V7 chunk session").binding(context) == binding,
                "Supplemental session belongs to another open V7 binding");
        // The repeat check catches a close or revocation that happened while the environment and
        // session were being validated.
        require(!closed.get() && durableOwnerLive()
                && context.isLiveFor(worldKey, serverIdentity, reloadEpoch),
                "Supplemental lifetime was revoked during validation");
    }

    public String v7BindingRootSha256() { return bindingRoot; }
    public String preparedPlanRootSha256() { return preparedPlanRoot; }
    public String agreementRootSha256() { return agreementRoot; }
    /**
     * Both return a constant false regardless of state, so no caller can obtain eligibility or
     * materialization authority from this object.
     */
    public boolean runtimeEligible() { return false; }
    public boolean authorizesMaterialization() { return false; }

    /**
     * Flags only this owner; the opened binding and the context keep their own lifetimes, and
     * repeated calls have no further effect.
     */
    @Override public void close() { closed.set(true); }
    /**
     * For a reviewed owner it tests reviewedOpened; otherwise it tests opened, and either branch
     * also demands that the owner still yields the captured binding instance.
     */
    private boolean durableOwnerLive() {
        return reviewedOpened == null
                ? opened != null && !opened.isClosed() && opened.binding() == binding
                : !reviewedOpened.isClosed() && reviewedOpened.binding() == binding;
    }
    /**
     * Every validation failure in this class surfaces as IllegalStateException carrying the given
     * message.
     */
    private static void require(boolean condition, String message) { if (!condition) throw new IllegalStateException(message); }
}
