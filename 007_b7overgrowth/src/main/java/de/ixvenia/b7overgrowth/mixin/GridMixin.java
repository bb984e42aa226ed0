/*
 * Adds three lookups over V6Bauten's shadowed outside lists. Each scans every row for entries at a
 * world position and judges them by block id substring: one ranks what is there, one returns the
 * first id that is neither wool nor sign, and one removes wool entries.
 */
package de.ixvenia.b7overgrowth.mixin;

import com.ixnovik.cities.city.v5.runtime.V6Bauten;

import de.ixvenia.b7overgrowth.gen.ShopKinds;

import java.util.Iterator;
import java.util.List;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Lets the grid report what its outside blocks hold at a position:
 * wool (1), sign (2) or anything else (3).
 */
@Pseudo
@Mixin(targets = "com.ixnovik.cities.city.v5.runtime.V6Bauten", remap = false)
abstract class GridMixin implements ShopKinds.Grid {
    @Shadow @Final private List<List<V6Bauten.Out>> outside;

    @Override
    public int b7$outside(final int wx, final int wy, final int wz) {
        // hit keeps the higher of wool (1) and sign (2) seen so far. Any other id returns 3 at
        // once, and 0 means nothing is at the position.
        int hit = 0;

        for (final List<V6Bauten.Out> row : outside) {
            for (final V6Bauten.Out o : row) {
                if (o.a() != wx || o.y() != wy || o.d() != wz) continue;

                final String id = V6Bauten.idOf(o.state());

                if (id.contains("wool")) { hit = Math.max(hit, 1); continue; }
                if (id.contains("sign")) { hit = Math.max(hit, 2); continue; }

                return 3;
            }
        }

        return hit;
    }

    @Override
    public String b7$outsideId(final int wx, final int wy, final int wz) {
        for (final List<V6Bauten.Out> row : outside) {
            for (final V6Bauten.Out o : row) {
                if (o.a() != wx || o.y() != wy || o.d() != wz) continue;

                final String id = V6Bauten.idOf(o.state());

                if (!id.contains("wool") && !id.contains("sign")) return id;
            }
        }

        // An empty string means no entry there other than wool or sign.
        return "";
    }

    @Override
    public void b7$dropAwning(final int wx, final int wy, final int wz) {
        for (final List<V6Bauten.Out> row : outside) {
            // Each row is tried on its own, so one row that rejects removal does not stop the
            // rest.
            try {
                final Iterator<V6Bauten.Out> it = row.iterator();

                while (it.hasNext()) {
                    final V6Bauten.Out o = it.next();

                    if (o.a() == wx && o.y() == wy && o.d() == wz && V6Bauten.idOf(o.state()).contains("wool")) it.remove();
                }
            } catch (final UnsupportedOperationException ignored) {
                // Unmodifiable rows are left as they are.
            }
        }
    }
}
