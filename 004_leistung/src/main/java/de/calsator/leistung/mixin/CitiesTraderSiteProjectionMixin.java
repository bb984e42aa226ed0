package de.calsator.leistung.mixin;

import de.calsator.leistung.Merker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Leitet die Regex-Suche in {@code immutableCells} über den {@link Merker}, solange
 * dieser eingeschaltet ist; sonst bleibt es beim ursprünglichen {@code Pattern.matcher}.
 */
@Mixin(targets = "com.ixnovik.cities.compat.settlements.CitiesTraderSiteProjection")
public abstract class CitiesTraderSiteProjectionMixin {

	/**
	 * With require = 0, no error occurs if the target call is not found, and the original stays.
	 * Merker.an() is checked on every call, so switching it takes effect immediately.
	 */
	@Redirect(method = "immutableCells(Lcom/ixnovik/cities/catalog/BuildingDefinition;Lcom/google/gson/JsonObject;Lcom/ixnovik/cities/catalog/CatalogSnapshot;"
			+ "Lcom/ixnovik/cities/compat/settlements/CitiesTraderSiteProjection$PointTransform;I)Ljava/util/List;",
			at = @At(value = "INVOKE", target = "Ljava/util/regex/Pattern;matcher(Ljava/lang/CharSequence;)Ljava/util/regex/Matcher;"), require = 0)
	private static java.util.regex.Matcher b7leistung$mauerwerk(java.util.regex.Pattern muster, CharSequence text) {
		return Merker.an() ? Merker.mauerwerk(muster, text) : muster.matcher(text);
	}
}
