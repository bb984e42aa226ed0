package com.ixnovik.cities.city.v5.runtime;

import com.ixnovik.cities.city.v5.V5Geometry;
import com.ixnovik.cities.city.v5.V5Sewer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class V5SewerWriter {
    final int w;
    final int h;
    final Level lower;
    private final Map<Integer, String> streetShafts = new HashMap<>();
    private final Map<Integer, String> levelLinks = new HashMap<>();
    private final List<Chamber> upperChambers = new ArrayList<>();
    private final List<Chamber> lowerHalls = new ArrayList<>();
    private final List<Room> rooms = new ArrayList<>();

    /** Raumarten ohne Stromversorgung: keine Wandeinbauten, keine Handräder */
    private static final Set<String> UNPOWERED = Set.of(
        "gruft", "kapelle", "pilzkeller", "einsturzhalle");

    /** Raumarten, in denen ein Handrad auch fern vom Kanal sitzen darf */
    private static final Set<String> VALVE_ROOMS = Set.of(
        "pumpwerk", "maschinenhalle", "pumpenkammer", "wartungsraum", "halle_alt");

    record Chamber(String kind, int x0, int z0, int w, int d) {}

    public record Room(boolean lower, String kind, int x0, int z0, int w, int d) {}

    /** Die Fließrichtung (dx, dz) des nächstgelegenen Kanalabschnitts an
     *  dieser Zelle, oder null, wenn kein Kanal nahe genug liegt
     */
    public int[] flowAt(V5Sewer.Network n, int x, int z) {
        double bx = x + 0.5;
        double bz = z + 0.5;
        // The comparison is strict, so a segment exactly six blocks away does not count. A later
        // segment replaces an earlier one only if it is strictly closer, so ties go to the first
        // edge. The discharge line below wins only if it is strictly closer than every channel.
        double best = 6; // nur Kanäle näher als sechs Blöcke zählen
        V5Geometry.P fx = null, tx = null;
        for (var e : n.edges()) {
            var towardTo = drainsForward(n, e);
            var path = e.path();
            for (int i = 0; i + 1 < path.size(); i++) {
                var a = path.get(i);
                var b = path.get(i + 1);
                double d = segmentDistance(a, b, bx, bz);
                if (d < best) {
                    best = d;
                    fx = towardTo ? a : b;
                    tx = towardTo ? b : a;
                }
            }
        }
        // Druckleitung von der Wurzel durchs Pumpwerk zum Einlass der Anlage
        var plantR = n.rooms().stream().filter(r -> r.kind().equals("pumpwerk")).findFirst().orElse(null);
        if (n.root() >= 0 && plantR != null) {
            var plant = new V5Geometry.P(plantR.x(), plantR.z());
            // The discharge line always runs from the root to the pumpwerk and then to the inlet,
            // whatever flowTo says.
            var disch = new ArrayList<>(lPath(n.nodes().get(n.root()), plant));
            if (n.plantInlet() != null) disch.addAll(lPath(plant, n.plantInlet()));
            for (int i = 0; i + 1 < disch.size(); i++) {
                var a = disch.get(i);
                var b = disch.get(i + 1);
                double d = segmentDistance(a, b, bx, bz);
                if (d < best) {
                    best = d;
                    fx = a;
                    tx = b;
                }
            }
        }
        if (fx == null) return null;
        double ddx = tx.x() - fx.x();
        double ddz = tx.z() - fx.z();
        if (ddx == 0 && ddz == 0) return null;
        // The dominant axis wins, and a tie picks the x axis. For example, (3,-2) gives {1,0} and
        // (-2,2) gives {-1,0}.
        return Math.abs(ddx) >= Math.abs(ddz) ? new int[]{ddx > 0 ? 1 : -1, 0} : new int[]{0, ddz > 0 ? 1 : -1};
    }

    private static boolean drainsForward(V5Sewer.Network n, V5Sewer.Edge e) {
        var t = n.flowTo().get(e.from());
        if (t != null && t == e.to()) return true;
        var u = n.flowTo().get(e.to());
        if (u != null && u == e.from()) return false;
        // If neither end's flowTo points at the other, the edge drains toward the end with fewer
        // steps to the root. A tie counts as forward, from e.from() to e.to().
        return stepsToRoot(n, e.to()) <= stepsToRoot(n, e.from());
    }

    /** Schritte entlang flowTo bis zur Wurzel (Integer.MAX_VALUE, wenn die Kette abbricht) */
    private static int stepsToRoot(V5Sewer.Network n, int v) {
        Integer x = v;
        int s = 0;
        // A cycle in flowTo is cut off after nodes.size()+1 steps and returns that count, not
        // Integer.MAX_VALUE. Only a chain that reaches a missing entry counts as broken.
        while (x != null && x != n.root() && s <= n.nodes().size()) {
            x = n.flowTo().get(x);
            s++;
        }
        return x == null ? Integer.MAX_VALUE : s;
    }

    /** Abstand des Punkts (px, pz) von der Strecke a–b */
    private static double segmentDistance(V5Geometry.P a, V5Geometry.P b, double px, double pz) {
        double dx = b.x() - a.x();
        double dz = b.z() - a.z();
        double l2 = dx * dx + dz * dz;
        // t is clamped to [0,1], so points beyond an end measure to that end. With a=(0,0),
        // b=(4,0) and p=(6,1), t clamps to 1 and the distance is √5 ≈ 2.24. A zero-length segment
        // measures to a.
        double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((px - a.x()) * dx + (pz - a.z()) * dz) / l2));
        return Math.hypot(a.x() + t * dx - px, a.z() + t * dz - pz);
    }

    /** Handräder an einzelnen Wandzellen der Box, wo sie zu Kanal oder Ventilraum gehören */
    private void wheels(Level L, int x, int z, int w, int d, int every, long salt) {
        for (int idx : wallSide(L, x, z, w, d)) {
            int cx = idx % this.w, cz = idx / this.w;
            if (pick(hash(idx, salt, 61), every * 3) != 0) continue;
            if (!wheelBelongs(L, cx, cz)) continue;
            placeMachine(L, cx, cz, 1, "handwheel", L.awayFromWall(idx), false);
        }
    }

    /** Eine Arbeitsstation an der ersten Wandzelle, vor der alle ihre Zellen frei sind */
    private boolean station(Level L, List<Integer> walls, String archetype, long salt) {
        for (int n = 0; n < walls.size(); n++) {
            // The start offset depends only on salt, so the scan is a rotation of walls. With five
            // walls and offset 3 the order is 3, 4, 0, 1, 2. A different salt starts elsewhere.
            int idx = walls.get((n + pick(hash(salt, 7, 7), Math.max(1, walls.size()))) % walls.size());
            var dir = L.awayFromWall(idx);
            int[] u = facingOf(dir);
            // alle Zellen der Station, einen Schritt von der Wand weg, müssen frei sein
            int x = idx % w, z = idx / w; boolean ok = true;
            for (var c : V5Machines.cells(archetype, dir))
                ok &= freeFloor(L, x + c[0] + u[0], z + c[1] + u[1]);
            // If placeMachine still refuses, the next wall cell is tried.
            if (ok && placeMachine(L, x, z, 0, archetype, dir, false))
                return true;
        }
        return false;
    }

    /** Schaltschrank an einer Wandzelle mit freiem Boden davor */
    private boolean cabinet(Level L, List<Integer> walls, long salt) {
        for (int n = 0; n < walls.size(); n++) {
            int idx = walls.get((n + pick(hash(salt, 5, 5), Math.max(1, walls.size()))) % walls.size());
            var dir = L.awayFromWall(idx);
            int[] u = facingOf(dir);
            if (!freeFloor(L, idx % w + u[0], idx / w + u[1])) continue;
            if (placeMachine(L, idx % w, idx / w, 0, "control_cabinet", dir, false))
                return true;
        }
        // ohne Platz für einen Schrank wenigstens ein Sicherungskasten
        for (int idx : walls)
            if (placeMachine(L, idx % w, idx / w, 0, "fuse_box",
                    L.awayFromWall(idx), false))
                return true;
        return false;
    }

    /** Die Raumart der Zelle, null außerhalb aller Räume */
    private String kindAt(Level L, int x, int z) {
        // This is a reference comparison: only the exact lower Level counts as the lower floor.
        boolean lower = L == this.lower;
        // Rooms are checked before chambers and halls, and the first match wins.
        for (var r : rooms)
            if (r.lower() == lower && x >= r.x0() && z >= r.z0()
                    && x < r.x0() + r.w() && z < r.z0() + r.d()) return r.kind();
        for (var c : lower ? lowerHalls : upperChambers)
            if (x >= c.x0() && z >= c.z0() && x < c.x0() + c.w() && z < c.z0() + c.d())
                return c.kind();
        return null;
    }

    /** Ein Handrad gehört in stromversorgte Räume nahe einem Kanal oder in Ventilräume */
    private boolean wheelBelongs(Level L, int x, int z) {
        var kind = kindAt(L, x, z);
        // A cell outside every room (null kind) can still get a wheel near a channel, but never
        // through the valve-room rule.
        if (kind != null && UNPOWERED.contains(kind)) return false;
        // ein Kanal im Umkreis von vier Zellen …
        for (int dz = -4; dz <= 4; dz++)
            for (int dx = -4; dx <= 4; dx++)
                if (L.isChannel(x + dx, z + dz)) return true;
        // … sonst nur in einem Ventilraum
        return kind != null && VALVE_ROOMS.contains(kind);
    }

    /** Die Blickrichtung (eine von vier) von einem Richtungsvektor */
    private static String facingOf(int dx, int dz) {
        // dx takes precedence. A zero vector gives "north".
        return dx > 0 ? "east" : dx < 0 ? "west" : dz > 0 ? "south" : "north";
    }

    /** Ein MG-Posten an einem Durchgang der Box: drei Sandsäcke quer,
     *  dahinter MG und Munitionskiste
     */
    private boolean guardPost(Level L, int bx, int bz, int bw, int bd, long salt) {
        var spots = new ArrayList<int[]>();
        for (int z = bz; z < bz + bd; z++)
            for (int x = bx; x < bx + bw; x++) {
                if (!inside(x, z) || L.kind[x + z * this.w] != 1) continue;
                // An offset is non-zero only on the box edge facing that way, so a corner cell can
                // yield two spots. A spot is an edge floor cell whose outside neighbour is also
                // floor. (sx, sz) points outward.
                for (var s : new int[][]{{x == bx ? -1 : 0, 0}, {x == bx + bw - 1 ? 1 : 0, 0},
                                         {0, z == bz ? -1 : 0}, {0, z == bz + bd - 1 ? 1 : 0}}) {
                    if (s[0] != 0 || s[1] != 0) {
                        int ox = x + s[0], oz = z + s[1];
                        if (inside(ox, oz) && L.kind[ox + oz * this.w] == 1)
                            spots.add(new int[]{x, z, s[0], s[1]});
                    }
                }
            }
        if (spots.isEmpty()) return false;
        for (int n = 0; n < spots.size(); n++) {
            var sp = spots.get((n + pick(hash(salt, 3, 13), spots.size())) % spots.size());
            int sx = sp[2], sz = sp[3]; // Wandnormale
            int px = sz != 0 ? 1 : 0, pz = sx != 0 ? 1 : 0; // parallel zur Wand
            // For an opening at (10,5) on the east edge, s=(1,0). The sandbags go at (7,4), (7,5)
            // and (7,6), the MG at (5,5) and the ammo box at (5,6). The sandbags and ammo box face
            // outward and the MG faces the opposite way.
            int mx = sp[0] - 3 * sx, mz = sp[1] - 3 * sz;   // Sandsackreihe
            int bx2 = sp[0] - 5 * sx, bz2 = sp[1] - 5 * sz; // MG dahinter
            var d = facingOf(sx, sz);
            var opp = opposite(d);
            // Every part is checked before anything is placed, so a post is never left half built.
            boolean ok = canZc(L, bx2, bz2, "m_2hmg", opp)
                      && canZc(L, bx2 + px, bz2 + pz, "ammobox_1", d);
            for (int s = -1; s <= 1 && ok; s++)
                ok = canZc(L, mx + s * px, mz + s * pz, "sandbag_1", d);
            if (!ok) continue;
            for (int s = -1; s <= 1; s++) zc(L, mx + s * px, mz + s * pz, "sandbag_1", d, false);
            zc(L, bx2, bz2, "m_2hmg", opp, false);
            zc(L, bx2 + px, bz2 + pz, "ammobox_1", d, false);
            return true;
        }

        return false;
    }

    /** Freistehende Pumpe mit Rohr, Schieber und Bogen in Blickrichtung,
     *  nur wenn alle vier Teile passen
     */
    private boolean freePump(Level L, int px, int pz, String facing) {
        var d = facingOf(facing);
        var rear = opposite(facing);
        int p1x = px + 2 * d[0], p1z = pz + 2 * d[1];
        int p2x = px + 3 * d[0], p2z = pz + 3 * d[1];
        // The pump is at +0, the riser at +1, the pipe at +2, the valve at +3 and the elbow at +4.
        // For example, facing east from (10,4) the elbow lands at (14,4).
        int p3x = px + 4 * d[0], p3z = pz + 4 * d[1]; // der Bogen zeigt zurück
        if (!machineFits(L, px, pz, 0, "pump_unit", facing, false)
                || !machineFits(L, p1x, p1z, 0, "pipe", facing, false)
                || !machineFits(L, p2x, p2z, 0, "gate_valve", facing, false)
                || !machineFits(L, p3x, p3z, 0, "pipe_elbow", rear, false)) return false;
        placeMachine(L, px, pz, 0, "pump_unit", facing, false);
        placeMachine(L, p1x, p1z, 0, "pipe", facing, false);
        placeMachine(L, p2x, p2z, 0, "gate_valve", facing, false);
        placeMachine(L, p3x, p3z, 0, "pipe_elbow", rear, false);
        // Steigrohr neben der Pumpe bis unter die Decke
        int ex = px + d[0], ez = pz + d[1];
        // The riser is not part of the fit check above. It starts at y=2 and is skipped entirely
        // when the height is 2 or less.
        for (int y = 2; y < L.height[ex + ez * this.w]; y++)
            placeMachine(L, ex, ez, y, "pipe_riser", facing, false);
        return true;
    }

    /** Der Richtungsvektor (dx, dz) einer Blickrichtung; unbekannte zählen als West */
    private static int[] facingOf(String facing) {
        return switch (facing) {
            case "north" -> new int[]{0, -1};
            case "south" -> new int[]{0, 1};
            case "east" -> new int[]{1, 0};
            default -> new int[]{-1, 0};
        };
    }

    /** Maschinen in den Räumen der oberen Ebene, je nach Raumart */
    private void machinesUpper(Level L, V5Sewer.Network net) {
        int salt = 0;
        for (var rm : net.rooms()) {
            salt++;
            // Converts the room centre to its corner. For x=20 and w=7, 16.5 rounds to 17.
            int ix = (int) Math.round(rm.x() - rm.w() / 2.0);
            int iz = (int) Math.round(rm.z() - rm.d() / 2.0);
            var inner = wallSide(L, ix, iz, rm.w(), rm.d());
            switch (rm.kind()) {
                case "pumpwerk" -> {
                    screens(L, net, ix, iz, rm.w(), rm.d());
                    // Pumpensätze an beiden Längswänden, alle vier Zellen einer
                    var along = rm.w() >= rm.d();
                    int len = along ? rm.w() : rm.d();
                    var frontPipes = new ArrayList<int[]>();
                    var backPipes = new ArrayList<int[]>();
                    // Only full four-cell blocks are used. With len=12, c takes 0, 4 and 8, giving
                    // u = start+2, +6 and +10. The back wall is shifted two more cells so the sets
                    // stagger.
                    for (int c = 0; c + 3 < len; c += 4) {
                        int u = (along ? ix : iz) + 2 + c;
                        if (along) {
                            // Each header point lies three cells in from its wall.
                            if (pumpSet(L, u, iz, "north", true)) frontPipes.add(new int[]{u, iz + 3});
                            if (pumpSet(L, u + 2, iz + rm.d() - 1, "south", true)) backPipes.add(new int[]{u + 2, iz + rm.d() - 4});
                        } else {
                            if (pumpSet(L, ix, u, "west", true)) frontPipes.add(new int[]{ix + 3, u});
                            if (pumpSet(L, ix + rm.w() - 1, u + 2, "east", true)) backPipes.add(new int[]{ix + rm.w() - 4, u + 2});
                        }
                    }
                    header(L, frontPipes, along);
                    header(L, backPipes, along);
                    cabinet(L, inner, salt);
                    // A different salt starts the second cabinet's scan at another wall cell.
                    cabinet(L, inner, salt + 50);
                    wheels(L, ix, iz, rm.w(), rm.d(), 3, salt);
                }
                case "verteilerhalle", "rueckhaltebecken" -> {
                    screens(L, net, ix, iz, rm.w(), rm.d());
                    cabinet(L, inner, salt);
                    wheels(L, ix, iz, rm.w(), rm.d(), 4, salt);
                }
                case "ueberlaufkammer" -> {
                    cabinet(L, inner, salt);
                    screens(L, net, ix, iz, rm.w(), rm.d());
                    wheels(L, ix, iz, rm.w(), rm.d(), 3, salt);
                }
                case "wartungsraum" -> {
                    cabinet(L, inner, salt);
                    // The west set is tried only if the north set fails. Wheels are added only
                    // when one of them fit.
                    boolean fit = pumpSet(L, ix + 2, iz, "north", true)
                               || pumpSet(L, ix, iz + 2, "west", true);
                    if (fit) wheels(L, ix, iz, rm.w(), rm.d(), 3, salt);
                }
                case "werkstatt" -> {
                    int sx = ix + rm.w() / 2, sz = iz + rm.d() / 2;
                    placeMachine(L, sx, sz, 0, "pump_unit", "east", false);
                    placeMachine(L, sx - 3, sz + 2, 0, "gate_valve", "south", false);
                    for (int u = -2; u <= 2; u += 2)
                        placeMachine(L, sx + u, sz - 3, 0, "pipe", "north", false);
                    station(L, inner, "ruined_forge", 300 + salt);
                    cabinet(L, inner, salt);
                }
                case "lagerhalle" -> {
                    // Rohrreihen, manche doppelt gestapelt
                    for (int z = iz + 2; z < iz + rm.d() - 2; z += 4)
                        for (int x = ix + 3; x < ix + rm.w() - 3; x += 2) {
                            if (pick(hash(x, z, 62), 5) == 0) continue;
                            if (!placeMachine(L, x, z, 0, "pipe", "north", false)) continue;
                            if (pick(hash(x, z, 63), 2) == 0)
                                placeMachine(L, x, z, 1, "pipe", "north", false);
                        }
                    cabinet(L, inner, salt);
                }
                default -> {
                }
            }
        }
    }

    /** Maschinen in den Hallen der unteren Ebene, je nach Raumart */
    private void machinesLower(Level L, List<int[]> bx, String[] kinds) {
        int n = 0;
        for (var b : bx) {
            n++;
            // Indices 2 to 5 hold the box and index 6 indexes kinds. n starts at 1, so the salts
            // start at 501, 601 and so on.
            int x = b[2], z = b[3], w = b[4], d = b[5];
            var kind = kinds[b[6]];
            var walls = wallSide(L, x, z, w, d);
            switch (kind) {
                case "zisterne" -> {
                    // erste Stelle an der Nordseite, an der die freie Pumpe passt
                    for (int sx = x + 1; sx + 5 < x + w; sx++)
                        if (freePump(L, sx, z + 1, "east")) break;
                    wheels(L, x, z, w, d, 3, 500 + n);
                }
                case "funkraum" -> cabinet(L, walls, 600 + n);
                case "labor" -> {
                    station(L, walls, "ruined_chemistry_bench", 650 + n);
                    cabinet(L, walls, 600 + n);
                }
                case "lazarett", "ueberlebendenlager", "schmugglerlager" -> {
                    // nur ein Sicherungskasten an der ersten passenden Wandzelle
                    for (int idx : walls)
                        if (placeMachine(L, idx % this.w, idx / this.w, 0, "fuse_box",
                                L.awayFromWall(idx), false)) break;
                }
                default -> {
                    if (pick(hash(n, 9, 9), 3) == 0)
                        wheels(L, x, z, w, d, 5, 600 + n);
                }
            }
        }
    }

    /** Nur eine gerade Wand (beide Nachbarn entlang der Wand sind gleiche
     *  Wandzellen mit gleicher Blickrichtung) trägt Installationen
     */
    private boolean straightWall(Level L, int idx) {
        // idx-al and idx+al are not bounds-checked, so callers must keep idx at least one cell
        // inside the grid. A north/south facing means the wall runs along x, so the step is 1.
        // Otherwise the step is one row, w.
        if (L.kind[idx] != 1 || L.channel[idx] || !L.byWall(idx)) return false;
        var a = L.awayFromWall(idx);
        int al = a.equals("north") || a.equals("south") ? 1 : w;
        for (int s : new int[]{-al, al}) {
            int n = idx + s;
            if (L.kind[n] != 1 || L.channel[n] || !L.byWall(n)
                    || !L.awayFromWall(n).equals(a)) return false;
        }
        return true;
    }

    /** Wandeinbauten an geraden Wänden: Kabel, Verteilerkästen, Rohre,
     *  Lampen, Schalter, Sicherungen und Handräder
     */
    private void installations(Level L, boolean lowerFloor) {
        // The three-cell margin keeps the neighbour lookups in straightWall inside the arrays.
        for (int z = 3; z < h - 3; z++)
            for (int x = 3; x < w - 3; x++) {
                int idx = x + z * w;
                if (!straightWall(L, idx)) continue;
                if (L.hiddenDoors.contains(idx) || L.style[idx] == 3) continue;
                if (streetShafts.containsKey(idx) || levelLinks.containsKey(idx)) continue;
                String a = L.awayFromWall(idx);
                int al = a.equals("north") || a.equals("south") ? 1 : w;
                int along = al == 1 ? x : z;
                int st = L.style[idx];
                boolean exposed = st == 4 || st == 5;
                // Exposed styles go on only when pick yields 0.
                if (exposed && pick(hash(idx, 1, 91), 3) != 0) continue; // die meisten ohne Einbauten
                var kindAt = kindAt(L, x, z);
                if (kindAt != null && UNPOWERED.contains(kindAt)) continue;

                // Cables need top ≥ 2, clear of levels 0 and 1 used by other fixtures.
                int top = L.height[idx] - 1; // oberste Zelle unter der Decke
                if (top >= 2)
                    // Kabel, alle neun Zellen entlang der Wand ein Verteilerkasten
                    placeMachine(L, x, z, top, Math.floorMod(along, 9) == 4 ? "junction_box" : "cables",
                            a, false);
                if (st == 0 && top - 1 >= 2) // Rohre an der Wand, eine Stufe tiefer
                    placeMachine(L, x, z, top - 1, "wall_pipe", a, false);
                // The offset is constant within each 32×32 tile, so lamps sit every 20 cells along
                // a wall. With offset 3 they fall at along = 17, 37 and so on.
                if ((st == 0 || st == 2 || exposed)
                        && Math.floorMod(along + pick(hash(x / 32, z / 32, 92), 7), 20) == 0)
                    placeMachine(L, x, z, 2, "bulkhead_lamp", a, false);
                if (st == 1 || st == 5) {
                    // A single hash is tested against three moduli in order, so a switch takes
                    // precedence over a fuse box, and a fuse box over a handwheel.
                    long e = hash(idx, 2, 93);
                    if (pick(e, 23) == 0)
                        placeMachine(L, x, z, 1, "switch", a, false);
                    else if (pick(e, 31) == 1)
                        placeMachine(L, x, z, 0, "fuse_box", a, false);
                    else if (pick(e, 67) == 2 && wheelBelongs(L, x, z))
                        placeMachine(L, x, z, 1, "handwheel", a, false);
                }
            }
    }

}
