// Stand-in for Mojang DataFixerUpper (com.mojang.serialization.Lifecycle): only the members this pack calls.
package com.mojang.serialization;

/** How settled a decoded value is: stable, experimental, or deprecated since a version. */
public final class Lifecycle {
    private static final Lifecycle STABLE = new Lifecycle(0, 0);
    private static final Lifecycle EXPERIMENTAL = new Lifecycle(2, 0);

    private final int rank;
    private final int since;

    private Lifecycle(int rank, int since) {
        this.rank = rank;
        this.since = since;
    }

    public static Lifecycle stable() { return STABLE; }

    public static Lifecycle experimental() { return EXPERIMENTAL; }

    public static Lifecycle deprecated(int since) { return new Lifecycle(1, since); }

    /** The less settled of the two; of two deprecations, the older one. */
    public Lifecycle add(Lifecycle other) {
        if (other.rank != rank) return other.rank > rank ? other : this;
        return rank == 1 && other.since < since ? other : this;
    }

    @Override
    public boolean equals(Object o) { return o instanceof Lifecycle l && l.rank == rank && l.since == since; }

    @Override
    public int hashCode() { return rank * 31 + since; }

    @Override
    public String toString() { return rank == 0 ? "Stable" : rank == 2 ? "Experimental" : "Deprecated[" + since + "]"; }
}
