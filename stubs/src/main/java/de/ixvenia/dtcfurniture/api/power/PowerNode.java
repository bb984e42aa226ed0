// Stand-in for the furniture mod (de.ixvenia.dtcfurniture.api.power.PowerNode): a power node (lamp, generator) in a level and its cable links. Nodes exist where power furniture stands; the pack ships none, so a level has none unless placed.
package de.ixvenia.dtcfurniture.api.power;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class PowerNode {
    private static final Map<Level, Map<BlockPos, PowerNode>> NODES = new WeakHashMap<>();

    private final Level level;
    private final BlockPos position;
    private final Set<PowerLink> links = ConcurrentHashMap.newKeySet();

    private PowerNode(Level level, BlockPos position) {
        this.level = level;
        this.position = position.immutable();
    }

    /** Places a node at the position (what power furniture does when it is put down). */
    public static synchronized PowerNode place(Level level, BlockPos position) {
        return NODES.computeIfAbsent(level, ignored -> new ConcurrentHashMap<>())
                .computeIfAbsent(position.immutable(), pos -> new PowerNode(level, pos));
    }

    /** The node at the position, or null. */
    public static synchronized PowerNode at(Level level, BlockPos position) {
        Map<BlockPos, PowerNode> nodes = NODES.get(level);
        return nodes == null ? null : nodes.get(position);
    }

    public BlockPos getNodePosition() {
        return position;
    }

    public boolean isConnectedToNode(PowerNode other) {
        return links.contains(PowerLink.of(position, other.position));
    }

    /** Links the two nodes when they are in one level within cable reach. */
    public boolean connectToNode(PowerNode other) {
        if (other == this || other.level != level
                || position.distSqr(other.position) > PowerConfig.maxLinkLength() * PowerConfig.maxLinkLength()) {
            return false;
        }
        PowerLink link = PowerLink.of(position, other.position);
        links.add(link);
        other.links.add(link);
        return true;
    }

    public void removeNodeConnection(PowerLink link) {
        if (links.remove(link)) {
            PowerNode other = at(level, link.first().equals(position) ? link.second() : link.first());
            if (other != null) other.links.remove(link);
        }
    }
}
