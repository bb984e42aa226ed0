// Stand-in for Minecraft 1.21.1 (net.minecraft.server.level.TicketType): a named kind of chunk ticket.
package net.minecraft.server.level;

import java.util.Comparator;

public class TicketType<T> {
    private final String name;
    private final Comparator<T> comparator;

    private TicketType(String name, Comparator<T> comparator) {
        this.name = name;
        this.comparator = comparator;
    }

    private long timeout;

    /** The tickets a player holds on the chunks within the view distance around it. */
    public static final TicketType<net.minecraft.world.level.ChunkPos> PLAYER = create("player", Comparator.comparingLong(net.minecraft.world.level.ChunkPos::toLong));

    public static <T> TicketType<T> create(String name, Comparator<T> comparator) {
        return new TicketType<>(name, comparator);
    }

    /** A ticket kind whose tickets expire after {@code lifespan} ticks. */
    public static <T> TicketType<T> create(String name, Comparator<T> comparator, int lifespan) {
        TicketType<T> type = new TicketType<>(name, comparator);
        type.timeout = lifespan;
        return type;
    }

    public long timeout() {
        return timeout;
    }

    public Comparator<T> getComparator() {
        return comparator;
    }

    @Override
    public String toString() {
        return name;
    }
}