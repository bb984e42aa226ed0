// Stand-in for the furniture mod (de.ixvenia.dtcfurniture.api.power.PowerNode): a power node (lamp, generator) in a level and its cable links. Nodes exist where power furniture stands (placed with its block entity, removed with its block).
package de.ixvenia.dtcfurniture.api.power;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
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

    /** Takes the node at the position away with its links (what power furniture does when it is broken). */
    public static synchronized void remove(Level level, BlockPos position) {
        Map<BlockPos, PowerNode> nodes = NODES.get(level);
        PowerNode node = nodes == null ? null : nodes.remove(position);
        if (node != null) node.links.forEach(node::removeNodeConnection);
    }

    /** The nearest other node of the level within cable reach, or null. */
    public PowerNode nearestInReach() {
        PowerNode nearest = null;
        for (PowerNode other : NODES.get(level).values()) {
            if (other != this && position.distSqr(other.position) <= PowerConfig.maxLinkLength() * PowerConfig.maxLinkLength()
                    && (nearest == null || position.distSqr(other.position) < position.distSqr(nearest.position))) {
                nearest = other;
            }
        }
        return nearest;
    }

    /** Whether a node whose position passes the test is reachable from this one over links (this one included). */
    public boolean reaches(Predicate<BlockPos> test) {
        Set<BlockPos> seen = new HashSet<>();
        Deque<PowerNode> open = new ArrayDeque<>(Set.of(this));
        while (!open.isEmpty()) {
            PowerNode node = open.poll();
            if (!seen.add(node.position)) continue;
            if (test.test(node.position)) return true;
            for (PowerLink link : node.links) {
                PowerNode next = at(level, link.first().equals(node.position) ? link.second() : link.first());
                if (next != null) open.add(next);
            }
        }
        return false;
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
