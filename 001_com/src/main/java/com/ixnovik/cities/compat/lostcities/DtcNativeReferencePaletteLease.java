/*
 * Keeps Lost Cities building and part palette lookups on one thread and inside a private, sealed
 * context. The constructor builds fresh palettes from the palette definitions and records which
 * palette id each building or part must reach. It then binds itself onto those assets and creates
 * a proxy level that refuses every world call. resolveAll publishes the lease in a thread-local
 * and asks each asset for its local palette through that proxy. getter and lookup wrap the native
 * getter and registry lookup as Operations, admit only the expected receiver and palette id, and
 * return the owned palette. Any breach records one sticky failure, and later calls rethrow it.
 */
package com.ixnovik.cities.compat.lostcities;

import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import mcjty.lostcities.api.ILostCityAsset;
import mcjty.lostcities.worldgen.lost.cityassets.AssetRegistries;
import mcjty.lostcities.worldgen.lost.cityassets.Building;
import mcjty.lostcities.worldgen.lost.cityassets.BuildingPart;
import mcjty.lostcities.worldgen.lost.cityassets.Palette;
import mcjty.lostcities.worldgen.lost.cityassets.RegistryAssetRegistry;
import mcjty.lostcities.worldgen.lost.regassets.data.DataTools;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.CommonLevelAccessor;

/** Thread-bound proof for the native call that resolves an explicit private palette dependency. */
public final class DtcNativeReferencePaletteLease implements AutoCloseable {

    /**
     * Set only during resolveAll. Its presence marks the current thread as inside private
     * resolution, which is what getter, lookup and the global-operation guards test.
     */
    private static final ThreadLocal<DtcNativeReferencePaletteLease> ACTIVE = new ThreadLocal<>();
    /**
     * Separate caps for getter calls and for lookup calls; for example, the 131,073rd getter call
     * throws.
     */
    private static final int MAX_GETTERS = 131_072;
    private final Thread owner = Thread.currentThread();
    /**
     * Holds the first failure only. poison never overwrites it, so every later requireOpen
     * rethrows that same exception.
     */
    private final AtomicReference<IllegalStateException> failure = new AtomicReference<>();
    private DtcNativeVariantGeometry geometry;
    private Map<ResourceLocation, DtcNativeOwnedPalette.Prepared> prepared;
    private Map<ResourceLocation, Palette> palettes;
    /**
     * Keyed by the identity of the geometry's building or part object, mapping to the palette id
     * read from its refpalette field. Identity matters because getter looks up the exact asset
     * instance.
     */
    private final IdentityHashMap<Object, ResourceLocation> expected = new IdentityHashMap<>();
    private final RegistryAssetRegistry<?, ?> nativePaletteRegistry;
    private final CommonLevelAccessor facade;
    /**
     * True only while the constructor attaches the lease to assets. validateAttachment requires it
     * to be true, and getter requires it to be false.
     */
    private boolean binding = true;
    private volatile boolean closed;
    /**
     * Non-null only while an owned getter runs its original call. lookup uses it to know which
     * palette id is allowed, and getter requires it to be null to reject re-entry.
     */
    private Object getterReceiver;
    private int getterCount;
    private int lookupCount;
    private boolean resolved;

    private DtcNativeReferencePaletteLease(DtcNativeVariantDefinitionSet definitions) {
        geometry = DtcNativeVariantGeometry.create(definitions);
        Map<ResourceLocation, DtcNativeOwnedPalette.Prepared> prepared = new LinkedHashMap<>();
        Map<ResourceLocation, Palette> palettes = new LinkedHashMap<>();
        for (DtcNativeDefinitionSnapshot definition : definitions.definitions().values()) {
            if (definition.kind() == DtcNativeDefinitionSnapshot.Kind.PALETTE) {
                // Each palette definition gets its own fresh palette, verified against its
                // prepared form before it is stored, so later verifyPalette calls can detect
                // changes.
                DtcNativeOwnedPalette.Prepared owned = DtcNativeOwnedPalette.prepare(definition, Map.of());
                Palette palette = owned.freshPalette();
                owned.verifyPalette(palette);
                prepared.put(definition.id(), owned);
                palettes.put(definition.id(), palette);
            } else if (definition.kind() == DtcNativeDefinitionSnapshot.Kind.BUILDING
                    || definition.kind() == DtcNativeDefinitionSnapshot.Kind.PART) {
                Object owner = definition.kind() == DtcNativeDefinitionSnapshot.Kind.BUILDING
                        ? geometry.buildings().get(definition.id())
                        : geometry.parts().get(definition.id());
                // Reads refpalette as a string; a definition without it, or with a non-string
                // value, throws here before any binding happens.
                String palette = JsonParser.parseString(definition.canonicalSourceJson())
                        .getAsJsonObject().get("refpalette").getAsString();
                // requireNonNull fails if the geometry has no object for this id.
                expected.put(Objects.requireNonNull(owner), DataTools.fromName(palette));
            }
        }
        this.prepared = Map.copyOf(prepared);
        this.palettes = Map.copyOf(palettes);
        this.nativePaletteRegistry = AssetRegistries.PALETTES;
        this.facade = (CommonLevelAccessor) Proxy.newProxyInstance(
                CommonLevelAccessor.class.getClassLoader(), new Class<?>[] {CommonLevelAccessor.class}, new Facade(this));
        try {
            // Binding must finish before binding is cleared, because validateAttachment accepts
            // attachments only while it is true.
            for (Object value : expected.keySet()) {
                check(value instanceof DtcNativePaletteLeaseAccess, "Native palette getter ownership mixin is absent");
                ((DtcNativePaletteLeaseAccess) value).dtcCities$bindPaletteLease(this);
            }
            binding = false;
            checkAllPalettes();
        } catch (RuntimeException | Error exception) {
            // The lease has not been handed out yet. Fail closed and make every stored lease inert.
            poison("Native palette ownership preparation failed", exception);
            binding = false;
            // revoke closes the lease and empties its maps, so assets that were already bound see
            // a closed lease on their next getter call.
            revoke();
            throw exception;
        }
    }

    public static DtcNativeReferencePaletteLease open(DtcNativeVariantDefinitionSet definitions) {
        Objects.requireNonNull(definitions, "genuine selected native source set");
        // A lease already active on this thread means nested preparation; it is poisoned so the
        // outer resolution fails too.
        DtcNativeReferencePaletteLease active = ACTIVE.get();
        if (active != null)
            throw active.poison("Nested native palette preparation", null);
        DtcCitiesMixinPlugin.requireReferencePaletteLeaseApplied();
        return new DtcNativeReferencePaletteLease(definitions);
    }

    /**
     * Resolves the local palette of every owned building and part through the private facade,
     * verifying all owned palettes before and after.
     */
    public void resolveAll() {
        requireOpen();
        // ACTIVE must be empty so one thread never runs two resolutions at once.
        check(ACTIVE.get() == null, "Nested native reference-palette resolution");
        DtcCitiesMixinPlugin.requireReferencePaletteLeaseApplied();
        ACTIVE.set(this);
        try {
            checkAllPalettes();
            for (Building building : geometry.buildings().values())
                building.getLocalPalette(facade);
            for (BuildingPart part : geometry.parts().values())
                part.getLocalPalette(facade);
            // Verifying again after resolution catches any palette content changed while assets
            // initialized them.
            checkAllPalettes();
            requireOpen();
            resolved = true;
        } catch (RuntimeException | Error exception) {
            poison("Native reference-palette resolution failed", exception);
            revoke();
            throw exception;
        } finally {
            // Cleared in finally so both failed and successful runs leave no receiver and no
            // thread-local behind.
            getterReceiver = null;
            if (ACTIVE.get() == this)
                ACTIVE.remove();
        }
    }

    public static void validateAttachment(Object value, DtcNativeReferencePaletteLease current,
            DtcNativeReferencePaletteLease requested) {
        Objects.requireNonNull(requested, "native palette lease");
        requested.requireOpen();
        // Accepts one attachment per asset: the lease must still be binding, the asset must have
        // no lease yet, and it must be one of the recorded owners.
        requested.check(requested.binding && current == null && requested.expected.containsKey(value),
                "Foreign, repeated or late native palette ownership attachment");
    }

    public static Palette getter(Object value, CommonLevelAccessor level,
            Operation<Palette> original) {
        Objects.requireNonNull(original, "original native palette getter");
        DtcNativeReferencePaletteLease lease = value instanceof DtcNativePaletteLeaseAccess access
                ? access.dtcCities$paletteLease() : null;
        // Unbound assets keep native behavior, but only when no private resolution is active on
        // this thread and the level is not a lease proxy.
        if (lease == null) {
            DtcNativeReferencePaletteLease active = ACTIVE.get();
            if (active != null)
                throw active.poison("Unowned native palette getter entered private resolution", null);
            DtcNativeReferencePaletteLease facade = facadeLease(level);
            if (facade != null)
                throw facade.poison("Owned facade used by an unowned native asset", null);
            // Unowned assets keep the original native behavior.
            return original.call(level);
        }
        Palette result;
        try {
            lease.requireOpen();
            // The call must come on the active lease's thread, with its proxy, for a recorded
            // asset, and not while another owned getter is already running.
            lease.check(!lease.binding && ACTIVE.get() == lease && level == lease.facade
                    && lease.expected.containsKey(value) && lease.getterReceiver == null,
                    "Native palette getter owner/thread/context differs");
            lease.check(++lease.getterCount <= MAX_GETTERS, "Native palette getter work budget exceeded");
            ResourceLocation expected = lease.expected.get(value);
            // sentinel is the owned palette for the asset's refpalette id, and the original getter
            // must return this exact instance.
            Palette sentinel = lease.palettes.get(expected);
            lease.prepared.get(expected).verifyPalette(sentinel);
            lease.getterReceiver = value;
            try {
                result = original.call(level);
            } finally {
                lease.getterReceiver = null;
            }
            lease.requireOpen();
            // result == sentinel rejects any palette other than the owned instance, such as one
            // from the global registry.
            lease.check(ACTIVE.get() == lease && level == lease.facade && result == sentinel,
                    "Native getter returned a foreign/shared palette");
            lease.prepared.get(expected).verifyPalette(result);
        } catch (RuntimeException | Error exception) {
            lease.poison("Owned native palette getter failed", exception);
            throw exception;
        }
        return result;
    }

    public static ILostCityAsset lookup(RegistryAssetRegistry<?, ?> registry, CommonLevelAccessor facade,
            ResourceLocation id, Operation<ILostCityAsset> original) {
        Objects.requireNonNull(original, "original native registry lookup");
        DtcNativeReferencePaletteLease lease = ACTIVE.get();
        // owner tells whether the supplied level is a lease proxy, so proxies cannot reach the
        // real registry outside resolution.
        DtcNativeReferencePaletteLease owner = facadeLease(facade);
        if (lease == null) {
            if (owner != null)
                throw owner.poison("Native facade lookup outside its owned resolution", null);
            return original.call(facade, id);
        }
        try {
            lease.requireOpen();
            // The lookup must target the native palette registry, through the active proxy, from
            // inside an owned getter, and for exactly the id recorded for that getter's receiver.
            lease.check(facade == lease.facade && owner == lease && registry == lease.nativePaletteRegistry
                    && lease.getterReceiver != null
                    && Objects.equals(id, lease.expected.get(lease.getterReceiver)),
                    "Native registry lookup escaped its exact private palette dependency");
            Palette owned = lease.palettes.get(id);
            lease.check(owned != null, "Missing private native palette; global fallback is forbidden");
            lease.check(++lease.lookupCount <= MAX_GETTERS,
                    "Native palette lookup work budget exceeded");
            lease.prepared.get(id).verifyPalette(owned);
            // init receives the proxy, so any world access it attempts poisons the lease through
            // Facade.
            owned.init(facade);
            lease.requireOpen();
            lease.prepared.get(id).verifyPalette(owned);
            return owned;
        } catch (RuntimeException | Error exception) {
            lease.poison("Private native registry lookup failed", exception);
            throw exception;
        }
    }

    /**
     * Guard for registry operations that must not run during private resolution; while ACTIVE is
     * set it throws the lease's failure.
     */
    public static void requireNoGlobalRegistryOperation() {
        DtcNativeReferencePaletteLease lease = ACTIVE.get();
        if (lease != null)
            throw lease.poison("Global native registry operation during private resolution", null);
    }

    public static void requireNoGlobalRegistryOperation(CommonLevelAccessor level) {
        requireNoGlobalRegistryOperation();
        // Also rejects a lease proxy passed as the level, even when no resolution is active.
        DtcNativeReferencePaletteLease lease = facadeLease(level);
        if (lease != null)
            throw lease.poison("Global native registry operation with an owned palette facade", null);
    }

    public DtcNativeVariantGeometry geometry() {
        requireOpen();
        return geometry;
    }

    public int getterCount() {
        requireOpen();
        return getterCount;
    }

    public int lookupCount() {
        requireOpen();
        return lookupCount;
    }

    public boolean resolved() {
        // Throws instead of answering if the lease is closed or failed, or if its palettes
        // changed.
        checkAllPalettes();
        return resolved;
    }

    /** Palette and part-getter ownership is useful attribution, but never materialization authority. */
    public boolean authorizesMaterialization() {
        return false;
    }

    /**
     * Any verification error, including one caused by a closed or failed lease, is recorded as the
     * lease failure.
     */
    private void checkAllPalettes() {
        try {
            requireOpen();
            for (Map.Entry<ResourceLocation, Palette> entry : palettes.entrySet()) {
                prepared.get(entry.getKey()).verifyPalette(entry.getValue());
            }
            requireOpen();
        } catch (RuntimeException | Error exception) {
            poison("Owned native palette content/default binding changed", exception);
            throw exception;
        }
    }

    private void requireOpen() {
        // The thread check runs first so a foreign thread learns nothing more; then the closed
        // flag is checked, then the sticky failure.
        check(Thread.currentThread() == owner, "Foreign thread accessed native palette lease");
        check(!closed, "Closed native palette lease");
        IllegalStateException terminal = failure.get();
        if (terminal != null)
            throw terminal;
    }

    private void check(boolean valid, String reason) {
        if (!valid)
            throw poison(reason, null);
    }

    private IllegalStateException poison(String reason, Throwable cause) {
        // compareAndSet keeps the first reason, so the returned exception may carry an earlier
        // reason than this one.
        failure.compareAndSet(null, new IllegalStateException(reason, cause));
        return failure.get();
    }

    @Override
    public void close() {
        check(Thread.currentThread() == owner, "Foreign thread closed native palette lease");
        // Idempotent after the first close. A failed lease closes without re-verifying, so close
        // does not rethrow the stored failure.
        if (closed)
            return;
        try {
            if (failure.get() == null)
                checkAllPalettes();
        } finally {
            // revoke runs even when the final check throws, so the lease never stays open.
            revoke();
        }
    }

    private void revoke() {
        closed = true;
        if (ACTIVE.get() == this)
            ACTIVE.remove();
        getterReceiver = null;
        expected.clear();
        prepared = Map.of();
        palettes = Map.of();
        geometry = null;
    }

    private static DtcNativeReferencePaletteLease facadeLease(CommonLevelAccessor facade) {
        // Only a proxy whose handler is this Facade counts; any other level, including null,
        // yields null.
        return facade != null && Proxy.isProxyClass(facade.getClass())
                && Proxy.getInvocationHandler(facade) instanceof Facade handler ? handler.lease : null;
    }

    private static final class Facade implements InvocationHandler {
        private final DtcNativeReferencePaletteLease lease;

        private Facade(DtcNativeReferencePaletteLease lease) {
            this.lease = lease;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // Object methods keep identity semantics so the proxy can be compared and hashed;
            // every other method is treated as world access.
            if (method.getDeclaringClass() == Object.class)
                return switch (method.getName()) {
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "toString" -> "DTC private native palette lookup identity (no world access)";
                    default -> throw lease.poison("Unsupported palette facade Object method", null);
                };
            throw lease.poison("Native palette facade attempted world operation " + method.getName(), null);
        }
    }
}
