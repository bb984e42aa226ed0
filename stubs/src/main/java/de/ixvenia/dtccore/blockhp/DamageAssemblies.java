// Stand-in for b7_core (de.ixvenia.dtccore.blockhp.DamageAssemblies): the block-group resolvers by id, named only as a mixin target.
package de.ixvenia.dtccore.blockhp;

import de.ixvenia.dtccore.api.DamageAssemblyResolver;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public final class DamageAssemblies {
    private static final Map<ResourceLocation, DamageAssemblyResolver> RESOLVERS = new LinkedHashMap<>();

    private DamageAssemblies() {
    }
}
