package com.ixnovik.cities.city.v5.runtime;
import com.ixnovik.cities.city.v5.V5Geometry;
import com.ixnovik.cities.city.v5.V5Sewer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import net.minecraft.world.level.block.state.BlockState;

public final class V5SewerWriter {

    final int w;
    final int h;
    private final long seed;
    final Level upper;
    /**
     * Each stair is an int array: start x and z, step x and z, and run length at indices 0 to 4.
     * Only stairs with index 6 set to 1 go through the rock check in planUpper.
     */
    private final List<int[]> stairs = new ArrayList<>();
    private List<int[]> entrances = List.of();
    /**
     * Cell indices x + z * w held back for stairs. Rooms and passages must not touch them.
     */
    private final Set<Integer> stairRock = new HashSet<>();
    private final List<Chamber> upperChambers = new ArrayList<>();
    private final List<Room> rooms = new ArrayList<>();

    /** Größen (Breite, Tiefe) und Arten der Seitenkammern auf dem oberen Niveau. */
    private static final int[][] SIDE_ROOM_SIZES = {{9, 9}, {11, 9}, {13, 11}, {15, 11}, {17, 13}, {11, 11}, {19, 13},
            {21, 15}};
    private static final String[] SIDE_ROOM_KINDS = {"wohnraum", "lager", "schlafplatz", "werkzeug", "schaltraum",
            "pumpenkammer", "kueche", "bunker", "krankenstation", "wohnraum"};

    record Chamber(String kind, int x0, int z0, int w, int d) {}

    public record Room(boolean lower, String kind, int x0, int z0, int w, int d) {}

    void walls(Level g) {
        // New walls are gathered in nh first, so a wall made in this pass never counts as floor
        // for the cells around it. The outer ring is skipped so every neighbour index stays inside
        // the grid.
        byte[] nh = new byte[w * h];
        for (int z = 1; z < h - 1; z++) {
            for (int x = 1; x < w - 1; x++) {
                int idx = x + z * w;
                if (g.kind[idx] != 0) continue;
                int hh = 0;
                byte st = 0;
                for (int dz = -1; dz <= 1; dz++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int nb = idx + dx + dz * w;
                        // The wall takes the height and style of the tallest adjacent floor cell.
                        // On ties the first one found wins.
                        if (g.kind[nb] == 1 && g.height[nb] > hh) {
                            hh = g.height[nb];
                            st = g.style[nb];
                        }
                    }
                }
                if (hh > 0) {
                    nh[idx] = (byte) hh;
                    g.style[idx] = st;
                }
            }
        }
        for (int i = 0; i < nh.length; i++) {
            if (nh[i] > 0) {
                g.kind[i] = 2;
                g.height[i] = nh[i];
            }
        }
    }

    /** Hält an den Rändern des Rechtecks Durchgänge zu angrenzendem Boden frei. */
    private void markDoors(Level g, int x0, int z0, int w, int d) {
        for (int z = z0; z < z0 + d; z++) {
            for (int x = x0; x < x0 + w; x++) {
                if (!inside(x, z) || g.kind[x + z * this.w] != 1) continue;
                // Only edge cells get a non-zero outward offset. A corner cell can open in two
                // directions, and interior cells are skipped below.
                int[][] out = {{x == x0 ? -1 : 0, 0}, {x == x0 + w - 1 ? 1 : 0, 0},
                        {0, z == z0 ? -1 : 0}, {0, z == z0 + d - 1 ? 1 : 0}};
                for (int[] o : out) {
                    if (o[0] == 0 && o[1] == 0) continue;
                    int nx = x + o[0], nz = z + o[1];
                    if (!inside(nx, nz) || g.kind[nx + nz * this.w] != 1) continue;
                    if (g.channel[x + z * this.w] || g.channel[nx + nz * this.w]) continue;
                    g.keep.add(x + z * this.w);
                    g.keep.add(nx + nz * this.w);
                    /* Tor plus eine Schwelle innen. */
                    int ix = x - o[0], iz = z - o[1];
                    if (inside(ix, iz) && !g.channel[ix + iz * this.w]) {
                        g.keep.add(ix + iz * this.w);
                    }
                }
            }
        }
    }

    /** Freie Bodenzellen an einer Wand im Rechteck, die weder Kanal, Requisit, Geheimtür noch
     *  freizuhaltende Zelle sind. */
    private List<Integer> wallSide(Level g, int x0, int z0, int w, int d) {
        List<Integer> out = new ArrayList<>();
        for (int z = z0; z < z0 + d; z++) for (int x = x0; x < x0 + w; x++) {
            if (!inside(x, z)) continue;
            int idx = x + z * this.w;
            if (g.kind[idx] != 1 || g.channel[idx] || g.props.containsKey(idx) || g.hiddenDoors.contains(idx)
                    || g.keep.contains(idx)) continue;
            if (g.byWall(idx)) out.add(idx);
        }
        return out;
    }

    /**
     * Block state with hanging set to true.
     */
    private static BlockState hanging(String block) { return V5Decor.mc(block, "hanging", "true"); }

    /** Plant das obere Niveau: Kanäle, Räume, Gänge, Kammern, Türen und Ausstattung. */
    private void planUpper(V5Sewer.Network v5) {
        Level g = upper;
        for (V5Sewer.Edge e : v5.edges()) {
            boolean tr = e.size() == V5Sewer.Size.TRUNK;
            line(g, e.path(), tr ? 3.5 : 2.5, tr ? 1.5 : 0.75, tr ? 5 : 4, (byte) 0);
        }
        V5Sewer.Room pumwerk = v5.rooms().stream()
                .filter(r -> r.kind().equals("pumpwerk")).findFirst().orElse(null);
        if (v5.root() >= 0 && pumwerk != null) {
            V5Geometry.P rp = v5.nodes().get(v5.root());
            V5Geometry.P pp = new V5Geometry.P(pumwerk.x(), pumwerk.z());
            line(g, lPath(rp, pp), 3.5, 1.5, 5, (byte) 0);
            if (v5.plantInlet() != null) {
                line(g, lPath(pp, v5.plantInlet()), 3.5, 1.5, 5, (byte) 0);
            }
        }
        for (V5Sewer.Room r : v5.rooms()) {
            int x0 = (int) Math.round(r.x() - r.w() / 2.0), z0 = (int) Math.round(r.z() - r.d() / 2.0);
            rect(g, x0, z0, r.w(), r.d(), 7, (byte) 1);
            rooms.add(new Room(false, r.kind(), x0, z0, r.w(), r.d()));
        }
        List<V5Geometry.P> sample = new ArrayList<>();
        for (V5Sewer.Edge e : v5.edges()) {
            // Every third path point is kept. The list supplies branch starts and nearest network
            // points.
            for (int i = 0; i < e.path().size(); i += 3) {
                sample.add(e.path().get(i));
            }
        }
        for (V5Sewer.Room r : v5.rooms()) {
            if (!r.kind().equals("wartungsraum") && !r.kind().equals("werkstatt") && !r.kind().equals("lagerhalle")) {
                continue;
            }
            // Rooms of kind wartungsraum, werkstatt and lagerhalle get a passage to the nearest
            // sampled point. Nothing is dug when sample is empty.
            V5Geometry.P rp = new V5Geometry.P(r.x(), r.z());
            V5Geometry.P to = nearest(sample, rp, null);
            if (to != null) {
                line(g, lPath(rp, to), 1.5, -1.0, 4, (byte) 2);
            }
        }
        /* Korridore mit höchstens 110 Blöcken Länge werden ausgehoben. */
        for (V5Geometry.P[] c : v5.corridors()) {
            double len = 0;
            for (int i = 0; i + 1 < c.length; i++) {
                len += Math.abs(c[i + 1].x() - c[i].x()) + Math.abs(c[i + 1].z() - c[i].z());
            }
            if (len > 110) {
                continue;
            }
            for (int i = 0; i + 1 < c.length; i++) {
                line(g, lPath(c[i], c[i + 1]), 1.5, -1.0, 4, (byte) 2);
            }
        }
        List<V5Geometry.P> driven = new ArrayList<>(sample);
        V5Sewer.Room pw = v5.rooms().stream().filter(r -> r.kind().equals("pumpwerk")).findFirst().orElse(null);
        if (v5.root() >= 0 && pw != null) {
            V5Geometry.P pwp = new V5Geometry.P(pw.x(), pw.z());
            List<V5Geometry.P> main = new ArrayList<>(lPath(v5.nodes().get(v5.root()), pwp));
            if (v5.plantInlet() != null) {
                main.addAll(lPath(pwp, v5.plantInlet()));
            }
            // Points along the main line are added at most three blocks apart, because sample
            // holds only edge points. For example, a 10-block segment gives seg 4 and five points
            // 2.5 apart.
            for (int i = 0; i + 1 < main.size(); i++) {
                V5Geometry.P a = main.get(i), b = main.get(i + 1);
                int seg = Math.max(1, (int) Math.ceil(a.dist(b) / 3.0));
                for (int k = 0; k <= seg; k++) {
                    driven.add(a.plus(b.minus(a).times((double) k / seg)));
                }
            }
        }
        for (int[] e : entrances) {
            streetStair(g, e, driven);
        }
        serviceGaenge(g, sample);
        sideRooms(g, v5);
        halls(g, sample);
        connectRooms(g);
        for (V5Sewer.Secret s : v5.secrets()) {
            secret(g, s);
        }
        /* Abstiege, deren Schacht nicht ganz im Fels liegt, werden gestrichen. */
        stairs.removeIf(s -> s[6] == 1 && !runInRock(g, s));
        /* Erst jetzt entstehen die Wände um alles, was zuvor ausgehoben wurde. */
        walls(g);
        basins(g, v5);
        /* Türzellen an den Rändern aller Räume, Kammern und Geheimräume freihalten. */
        for (V5Sewer.Room r : v5.rooms()) {
            markDoors(g, (int) Math.round(r.x() - r.w() / 2.0), (int) Math.round(r.z() - r.d() / 2.0), r.w(), r.d());
        }
        for (Chamber ch : upperChambers) {
            markDoors(g, ch.x0, ch.z0, ch.w, ch.d);
        }
        for (V5Sewer.Secret s : v5.secrets()) {
            markDoors(g, (int) Math.round(s.x() - s.w() / 2.0), (int) Math.round(s.z() - s.d() / 2.0), s.w(), s.d());
        }
        machinesUpper(g, v5);
        // Each chamber gets its own value, counting up from 3000.
        int ci = 3000;
        for (Chamber ch : upperChambers) {
            furnishChamber(g, ch, ci++);
        }
        furnishUpper(g, v5);
        tunnelLife(g, v5);
        for (V5Geometry.P hall : v5.collapses()) collapse(g, hall);
        manholes(g, v5);
        installations(g, true);
        litter(g, true);
        settle(g);
        overgrowth(g, true);
        unblock(g, ladderCells());
        pockets(g, ladderCells());
    }

    /** Der nächste Punkt der Liste — mindestens 40 Blöcke von {@code nicht} entfernt. */
    private static V5Geometry.P nearest(List<V5Geometry.P> pts, V5Geometry.P from, V5Geometry.P nicht) {
        V5Geometry.P best = null;
        for (V5Geometry.P q : pts) {
            // Points closer than 40 to nicht are skipped, so a branch cannot return next to its
            // own start. Returns null if no point remains.
            if (nicht != null && q.dist(nicht) < 40) {
                continue;
            }
            if (best == null || q.dist(from) < best.dist(from)) {
                best = q;
            }
        }
        return best;
    }

    /** Bis zu zwei kurze Versorgungsgänge, die von einem Kanalpunkt abzweigen und zum Netz zurückführen. */
    private void serviceGaenge(Level g, List<V5Geometry.P> sample) {
        if (sample.size() < 8) {
            return;
        }
        // Seeded from the network seed, so the same seed gives the same passages.
        Random r = new Random(seed ^ 0x6a6e6765L);
        int made = 0;
        for (int tries = 0; tries < 80 && made < 2; tries++) {
            V5Geometry.P from = sample.get(r.nextInt(sample.size()));
            // The branch leaves along one of the four axis directions and is 24 to 44 blocks long.
            double ang = r.nextInt(4) * Math.PI / 2.0;
            V5Geometry.P toPt = from.plus(new V5Geometry.P(Math.cos(ang), Math.sin(ang)).times(24 + r.nextInt(21)));
            if (!inside((int) toPt.x(), (int) toPt.z())) {
                continue;
            }
            V5Geometry.P on = nearest(sample, toPt, from);
            // The return point must lie at least 40 from the start and at most 70 from the branch
            // end.
            if (on == null || on.dist(toPt) > 70) {
                continue;
            }
            /* Endpunkte auf Zellmitten gerundet. */
            List<V5Geometry.P> half = List.of(
                    new V5Geometry.P(Math.floor(from.x()) + 0.5, Math.floor(from.z()) + 0.5),
                    new V5Geometry.P(Math.floor(toPt.x()) + 0.5, Math.floor(toPt.z()) + 0.5));
            // Both legs are checked before either is dug, so a rejected try leaves the grid
            // unchanged.
            if (!clearOfStairs(half, 1.5) || !clearOfStairs(lPath(toPt, on), 1.5)) {
                continue;
            }
            line(g, half, 1.5, -1.0, 4, (byte) 2);
            line(g, lPath(toPt, on), 1.5, -1.0, 4, (byte) 2);
            made++;
        }
    }

    /** Passt ein Raum mit Mindestabstand in unberührten Fels — und berührt er keine Stiege? */
    private boolean roomFits(Level upper, int x0, int z0, int w, int d, int gap) {
        // The rectangle grown by gap on every side must lie inside the grid, be all rock and hold
        // no stair cell. For example, a 9x9 room with gap 2 tests 13x13 cells.
        for (int qz = z0 - gap; qz < z0 + d + gap; qz++) {
            for (int qx = x0 - gap; qx < x0 + w + gap; qx++) {
                if (!inside(qx, qz) || upper.kind[qx + qz * this.w] != 0 || stairRock.contains(qx + qz * this.w)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Berührt die Linie keine für Treppen reservierte Felszelle? */
    private boolean clearOfStairs(List<V5Geometry.P> line, double r) {
        if (stairRock.isEmpty()) {
            return true;
        }
        for (int idx : lineCells(line, r)) {
            // Negative indices from lineCells are ignored here.
            if (idx >= 0 && stairRock.contains(idx)) {
                return false;
            }
        }
        return true;
    }

    /** Ein Abstieg taugt nur, wenn sein Schacht samt seitlichem Puffer keine Bodenzelle trifft. */
    private boolean runInRock(Level g, int[] s) {
        int pxl = Math.abs(s[3]), pzl = Math.abs(s[2]);
        for (int k = 1; k <= s[4]; k++) {
            for (int p = -2; p <= 2; p++) {
                // The shaft starts at (s[0], s[1]) and steps by (s[2], s[3]) for s[4] cells. p
                // shifts the test across the run, so a run along x (s[2] = ±1, s[3] = 0) checks a
                // five-cell band in z at each step.
                int idx = s[0] + s[2] * k + pxl * p + ((s[1] + s[3] * k + pzl * p) * w);
                if (g.kind[idx] == 1) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Seitenkammern neben den Kanälen, abwechselnd links und rechts in unregelmäßigen Abständen. */
    private void sideRooms(Level g, V5Sewer.Network v5) {
        int hauptgang = 0;
        for (V5Sewer.Edge e : v5.edges()) {
            hauptgang++;
            boolean tr = e.size() == V5Sewer.Size.TRUNK;
            double wh = tr ? 3.5 : 2.5;
            List<V5Geometry.P> seg = e.path();
            double carried = 0;
            // Spacing, side, size and kind come from hashes of the edge number and path index, so
            // the same network always gives the same chambers.
            double nxt = 14 + pick(hash(hauptgang, 1, 31), 20);
            int flip = pick(hash(hauptgang, 2, 31), 2) == 0 ? 1 : -1;
            // Starting at 2 and stopping two short of the end lets the tangent use the points two
            // back and two ahead.
            for (int i = 2; i + 2 < seg.size(); i++) {
                carried += seg.get(i).dist(seg.get(i - 1));
                if (carried < nxt) {
                    continue;
                }
                nxt += 30 + pick(hash(hauptgang, i, 32), 21);
                // The side alternates on every attempt, including attempts that are then rejected.
                flip = -flip;
                V5Geometry.P pp = seg.get(i);
                V5Geometry.P tg = seg.get(i + 2).minus(seg.get(i - 2)).unit();
                V5Geometry.P per = new V5Geometry.P(-tg.z() * flip, tg.x() * flip);
                int[] dim = SIDE_ROOM_SIZES[pick(hash(hauptgang, i, 33), SIDE_ROOM_SIZES.length)];
                boolean ax = Math.abs(per.x()) > Math.abs(per.z());
                // The first size runs along the channel, the second away from it.
                int rw = ax ? dim[1] : dim[0], rd = ax ? dim[0] : dim[1];
                // Distance from the channel point to the chamber centre is half the channel width,
                // plus three blocks of rock, plus half the chamber depth. For example, a trunk
                // with a 9-deep chamber gives 3.5 + 3 + 4.5 = 11.
                double off = wh + 3.0 + (ax ? rw : rd) / 2.0;
                double cx = pp.x() + (ax ? Math.signum(per.x()) * off : 0);
                double cz = pp.z() + (ax ? 0 : Math.signum(per.z()) * off);
                int x0 = (int) Math.round(cx - rw / 2.0);
                int z0 = (int) Math.round(cz - rd / 2.0);
                if (!roomFits(g, x0, z0, rw, rd, 2) || !clearOfStairs(lPath(pp,
                        new V5Geometry.P(x0 + rw / 2.0, z0 + rd / 2.0)), 1.0)) {
                    continue;
                }
                String rk = SIDE_ROOM_KINDS[pick(hash(hauptgang, i, 34), SIDE_ROOM_KINDS.length)];
                int height = rk.equals("wohnraum") || rk.equals("lager") || rk.equals("pumpenkammer")
                        ? 6 : 5;
                rect(g, x0, z0, rw, rd, height, (byte) 1);
                line(g, lPath(pp, new V5Geometry.P(x0 + rw / 2.0, z0 + rd / 2.0)), 1.0, -1.0, 3, (byte) 2);
                /* Schmaler Nebenzugang von der Kammer zurück zum Kanal, nur durch Fels. */
                int span = ax ? rd : rw;
                // The side access needs a span of at least 10. Span 11 gives inset 3; span 9 gives
                // 2 and no access.
                int inset = span / 2 - 2;
                if (inset >= 3 && i + 2 < seg.size()) {
                    V5Geometry.P nx = seg.get(Math.min(seg.size() - 1, i + 2));
                    // The target lies inside the chamber, inset cells from its centre toward the
                    // next path points of the channel.
                    V5Geometry.P at = new V5Geometry.P(x0 + rw / 2.0 + (ax ? 0 : Math.signum(nx.x() - pp.x()) * inset),
                            z0 + rd / 2.0 + (ax ? Math.signum(nx.z() - pp.z()) * inset : 0));
                    V5Geometry.P beadle = pp;
                    // The access leaves from the channel point nearest the target among the 40
                    // path points starting at the chamber's own point.
                    for (int k = i; k < Math.min(seg.size(), i + 40); k++) {
                        if (seg.get(k).dist(at) < beadle.dist(at)) {
                            beadle = seg.get(k);
                        }
                    }
                    List<V5Geometry.P> stub = lPath(beadle, at);
                    if (clearOfStairs(stub, 1.0) && passageOnlyThroughRock(g, stub, x0, z0, rw, rd)) {
                        line(g, stub, 1.0, -1.0, 3, (byte) 2);
                    }
                }
                // The chamber is recorded even when no side access is dug.
                upperChambers.add(new Chamber(rk, x0, z0, rw, rd));
            }
        }
    }

    /** Der Zugang darf außerhalb der Kammer keinen gestalteten Boden (Stil ungleich 0) queren und
     *  muss mindestens eine Felszelle durchstoßen. */
    private boolean passageOnlyThroughRock(Level g, List<V5Geometry.P> poly, int x0, int z0, int cw, int cd) {
        boolean free = false;
        for (int idx : lineCells(poly, 1.0)) {
            // Cells off the grid reject the passage. This includes indices at or past w * h, whose
            // row falls outside.
            if (idx < 0 || !inside(idx % w, idx / w)) {
                return false;
            }
            int px = idx % w, pz = idx / w;
            boolean inside = px >= x0 && pz >= z0 && px < x0 + cw && pz < z0 + cd;
            if (!inside) {
                if (g.kind[idx] == 1 && g.style[idx] != 0) {
                    return false;
                }
                if (g.kind[idx] == 0) {
                    free = true;
                }
            }
        }
        return free;
    }

    /** Verbindet nahe Seitenkammern paarweise durch kurze Gänge, höchstens zwei je Kammer. */
    private void connectRooms(Level g) {
        // Chamber is a record, so chambers with equal fields share one count.
        Map<Chamber, Integer> chamberJoins = new HashMap<>();
        for (int i = 0; i < upperChambers.size(); i++) {
            for (int j = i + 1; j < upperChambers.size(); j++) {
                Chamber a = upperChambers.get(i), b = upperChambers.get(j);
                if (chamberJoins.getOrDefault(a, 0) >= 2 || chamberJoins.getOrDefault(b, 0) >= 2) {
                    continue;
                }
                List<V5Geometry.P> path = null;
                int overlapZ0 = Math.max(a.z0, b.z0), overlapZ1 = Math.min(a.z0 + a.d, b.z0 + b.d);
                int overlapX0 = Math.max(a.x0, b.x0), overlapX1 = Math.min(a.x0 + a.w, b.x0 + b.w);
                // Chambers that overlap by at least 5 in z are joined along x; otherwise an
                // overlap of at least 5 in x joins them along z. The gap between the facing edges
                // must be 1 to 12 cells.
                if (overlapZ1 - overlapZ0 >= 5) {
                    int gap0 = Math.min(a.x0 + a.w, b.x0 + b.w);
                    int gap1 = Math.max(a.x0, b.x0);
                    if (gap1 - gap0 >= 1 && gap1 - gap0 <= 12) {
                        double zm = (overlapZ0 + overlapZ1) / 2.0;
                        // The path runs from the last column of the left chamber to the first
                        // column of the right one, at the middle of the overlap. For example,
                        // edges at 9 and 14 give x from 8.5 to 14.5.
                        path = List.of(new V5Geometry.P(gap0 - 1 + 0.5, Math.floor(zm) + 0.5),
                                new V5Geometry.P(gap1 + 0.5, Math.floor(zm) + 0.5));
                    }
                } else if (overlapX1 - overlapX0 >= 5) {
                    int gap0 = Math.min(a.z0 + a.d, b.z0 + b.d);
                    int gap1 = Math.max(a.z0, b.z0);
                    if (gap1 - gap0 >= 1 && gap1 - gap0 <= 12) {
                        double xm = (overlapX0 + overlapX1) / 2.0;
                        path = List.of(new V5Geometry.P(Math.floor(xm) + 0.5, gap0 - 1 + 0.5),
                                new V5Geometry.P(Math.floor(xm) + 0.5, gap1 + 0.5));
                    }
                }
                if (path == null || !clearOfStairs(path, 1.5)) {
                    continue;
                }
                boolean ok = true;
                for (int k : lineCells(path, 1.5)) {
                    if (k < 0 || !inside(k % w, k / w)) {
                        ok = false;
                        break;
                    }
                    int qx = k % w, qz = k / w;
                    boolean overIn = qx >= a.x0 && qz >= a.z0 && qx < a.x0 + a.w && qz < a.z0 + a.d;
                    boolean overOut = qx >= b.x0 && qz >= b.z0 && qx < b.x0 + b.w && qz < b.z0 + b.d;
                    // Every cell outside both chambers must still be rock; otherwise the pair is
                    // not joined.
                    if (!overIn && !overOut && g.kind[k] != 0) {
                        ok = false;
                    }
                }
                if (ok) {
                    line(g, path, 1.5, -1.0, 4, (byte) 2);
                    chamberJoins.merge(a, 1, Integer::sum);
                    chamberJoins.merge(b, 1, Integer::sum);
                }
            }
        }
    }

}
