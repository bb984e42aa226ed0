/*
 * In V5Capitals.build, each CompletableFuture.supplyAsync(Supplier) call goes to
 * Lastregler.hauptstadt instead. It receives the work supplier and returns the future that the
 * build code goes on to use.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.Lastregler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Überlässt die asynchronen Aufgaben beim Bau der Hauptstädte dem {@link Lastregler}.
 */
@Mixin(targets = "com.ixnovik.cities.city.v5.runtime.V5Capitals")
public abstract class LastHauptstadtMixin {

	/**
	 * The full descriptor picks one build overload. The target covers only the one-argument
	 * supplyAsync, not the variant that takes an executor. The handler uses Object as the type
	 * argument because generics are erased in bytecode.
	 */
	@Redirect(method = "build(Lcom/ixnovik/cities/city/planning/PineCapitalLayoutV4;Lcom/ixnovik/cities/catalog/CatalogSnapshot;"
			+ "Lcom/ixnovik/cities/natural/runtime/NativeAssetCatalog;Lcom/ixnovik/cities/city/materialization/v4/DtcV4CapitalCatalogPlanIndex;"
			+ "Ljava/util/function/Supplier;Lcom/ixnovik/cities/city/terrain/v4/MandatoryCapitalRegionsV4;)"
			+ "Lcom/ixnovik/cities/city/v5/runtime/V5Capitals$Result;",
			at = @At(value = "INVOKE", target = "Ljava/util/concurrent/CompletableFuture;supplyAsync(Ljava/util/function/Supplier;)Ljava/util/concurrent/CompletableFuture;"), require = 0)
	private static java.util.concurrent.CompletableFuture<Object> b7leistung$lastHauptstadt(java.util.function.Supplier<Object> arbeit) {
		return Lastregler.hauptstadt(arbeit);
	}
}
