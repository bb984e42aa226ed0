package com.ixnovik.cities.city.v5.runtime;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.level.block.state.BlockState;

final class V6Plaetze {

	/** Plaza-Typ mit Mindestzahl an Zellen. */
	enum Theme {
		MARKT(256), DENKMAL(200), CAFE(160), BUS(160), SPIEL(200),
		FEST(480), KIRCHE(200), PARK(256), WENDE(300), NOTLAGER(400);

		final int minCells;

		Theme(int minCells) {
			this.minCells = minCells;
		}
	}

	private static final String[] F = { "north", "east", "south", "west" };

	/** Vorwaerts-Richtungen, passend zu {@link #F} (N=-z, E=+x). */
	private static final int[] DX = { 0, 1, 0, -1 };
	private static final int[] DZ = { -1, 0, 1, 0 };

	/** Blutlachen */
	private static final String[] BLOOD = {
			"blood", "blood_4", "blood_5", "blood_6",
			"zcraft_decorations:sfz_dishangxueye",
			"zcraft_decorations:sfz_dishangxueye_2" };

	private static final String[] LUGGAGE = {
			"luggage", "redluggage", "blueluggage", "greenluggage",
			"greyluggage", "khakiluggage", "blackluggage" };

	private final V5Decor d;
	private int kiosks;

	private static final String[] CAR_COLOURS = { "blue", "green", "grey", "red", "white", "black", "khaki" };

	// ================= Lager =================

	/**
	 * Notlager: zwei bis vier Zelte, Feuerstelle mit Sitzen, Sandsaecke,
	 * Vorraete, Aggregat und Aushangtafel.
	 */
	private void camp(Sq sq) {
		String[] tents = { "zcraft_decorations:zheng_peng_1", "zcraft_decorations:zheng_peng_2",
				"zcraft_decorations:zheng_peng_3", "zcraft_decorations:zheng_peng_4",
				"zcraft_decorations:sfz_militarytent" };
		// A plaza under 700 cells gets 2 tents, and one of 1400 cells or more gets 4.
		int n = 2 + Math.min(2, sq.cells / 700);
		int tr = pick(sq, 1100, tents.length);
		for (int t = 0; t < n; t++) {
			final int tent = t;
			// Five models and at most four tents, so all the tents in a camp are different models.
			final String m = tents[(tr + tent) % tents.length];
			place(sq, 1, 1101 + tent, 200,
					p -> p.model(0, 0, m, F[pick(sq, 1110 + p.ax, 4)]) && p.clear(0, 2).ok);
		}

		// Feuer + Sitze drumherum
		place(sq, 1, 1120, 120, p -> {
			if (!p.model(0, 0, "zcraft_decorations:firebarrol_2", "south"))
				return false;
			String[] seats = { "b7_cities:log_seat", "b7_cities:camping_chair", "zcraft_decorations:sfz_dengzi" };
			int sr = pick(sq, 1121, 3), made = 0;
			for (int i = 0; i < 4 && made < 3; i++) {
				int x = 2 * DX[i], z = 2 * DZ[i];
				// The seats stand two blocks from the fire in each direction, facing back towards
				// it. At least two of them must stand.
				if (p.fits(x, z) && p.model(x, z, seats[(i + sr) % seats.length], F[(i + 2) % 4]))
					made++;
			}
			return made >= 2 && p.ok;
		});

		// Sandsackwall
		place(sq, 2, 1130, 80, p -> {
			for (int x = 0; x < 4; x++)
				p.model(x, 0, x == 3 ? "sandbag_4" : "sandbag_2", "south");
			return p.ok;
		});

		// Vorraete
		place(sq, 0, 1140, 80, p -> {
			String[] supply = { "zcraft_decorations:sfz_zhuangmanshuilanzi",
					"zcraft_decorations:sfz_youtong", "woodencrate",
					"zcraft_decorations:sfz_mutouxiangzi", "oildrum" };
			int sr = pick(sq, 1141, supply.length), made = 0;
			for (int x = 0; x < 5; x++)
				if (p.fits(x, 0) && p.model(x, 0, supply[(sr + x) % supply.length], "south"))
					made++;
			return made >= 3 && p.ok;
		});

		// Notstromaggregat mit Suchlicht
		place(sq, 0, 1150, 60, p -> {
			if (!p.model(0, 0, "generator", "south"))
				return false;
			p.model(1, 0, "floodlight", "south");
			return p.ok;
		});

		// Aushangtafel
		place(sq, 2, 1160, 60, p -> noticeBoard(p, 0, 0));
	}

	// ================= Barrikaden =================

	/**
	 * Barrikaden-Linien an Plaetzen mit Strassenanschluss. Grosse Notlager
	 * bekommen zwei Linien, sonst eine.
	 */
	private void barricades(Sq sq) {
		if (sq.theme == Theme.SPIEL || sq.theme == Theme.CAFE || sq.theme == Theme.PARK)
			return;
		if (sq.cells < 200 || sq.streetCells == 0)
			return;
		boolean pol = sq.theme == Theme.NOTLAGER || sq.theme == Theme.WENDE;
		// Plazas that are not police-type skip barricades one time in three.
		if (!pol && pick(sq, 1800, 3) == 0)
			return;

		int n = sq.theme == Theme.NOTLAGER && sq.cells >= 700 ? 2 : 1;
		int line = pick(sq, 1801, 4);
		for (int i = 0; i < n; i++) {
			final int idx = i;
			int ln = (line + i) % 4;
			place(sq, 4, 1810 + i, 200, p -> barricade(p, ln, idx));
		}
	}

	/**
	 * Barrikade aus der Modell-Liste {@code dir}; {@code slot} geht nur in den
	 * Hash ein.
	 */
	private boolean barricade(Put p, int dir, int slot) {
		Sq sq = p.s;
		long h = d.hash(sq.h, 31L * p.ax + p.az, 9950 + slot);

		// Wie breit kann sie? Mindestens 3, ab 6 passt das Polizeiauto.
		int len = 0;
		// The width stops at 7, and rows 0 and 1 must both be free for every counted column.
		while (len < 7 && p.fits(len, 0) && p.fits(len, 1))
			len++;
		if (len < 3)
			return false;

		String[] line = LINES[dir];
		int start = d.pick(h, line.length), placed = 0, x = 0;
		Set<String> used = new HashSet<>();

		// Each model in LINES[dir] is tried at most once per barricade, and the loop stops after
		// two passes over the list. In the first pass a model that does not fit is skipped but the
		// cell is kept. In the second pass the cell is skipped as well, so the line cannot get
		// stuck on a single blocked cell.
		for (int tries = 0; x < len && tries < line.length * 2; tries++) {
			String m = line[(start + tries) % line.length];

			if (used.contains(m)) {
				if (tries >= line.length)
					x++; // zweite Runde: Zelle ueberspringen
				continue;
			}

			// Sofa aus unterer und oberer Haelfte in zufaelliger Farbe
			if (m.equals("b7_cities:barricade_sofa")) {
				String[] col = { "brown", "green", "red", "grey" };
				String c = col[d.pick(h >>> 4, col.length)];
				BlockState lo = V5Decor.b(m, "color", c, "facing", p.face("north"), "half",
						"lower");
				BlockState hi = V5Decor.b(m, "color", c, "facing", p.face("north"), "half",
						"upper");
				if (lo == null || hi == null || !p.fits(x, 0) || !p.note(m, x, 0)) {
					continue;
				}
				p.col(x, 0, lo, hi);
				used.add(m);
				placed++;
				x++;
				continue;
			}

			boolean hedge = m.equals("b7_cities:czech_hedgehog");
			if (hedge && x > 0 && p.mask.containsKey(p.key(p.x(x - 1, 0), p.z(x - 1, 0))))
				continue; // Nachbarzelle schon belegt

			// Modell passt nicht: in der zweiten Runde Zelle ueberspringen
			if (!p.model(x, 0, m, "north")) {
				if (tries >= line.length)
					x++;
				continue;
			}
			used.add(m);
			placed++;
			// Ueber die vom Modell belegten Zellen weiterlaufen
			while (x < len && p.mask.containsKey(p.key(p.x(x, 0), p.z(x, 0))))
				x++;
			if (hedge && x < len) {
				p.fill0(p.x(x, 0), p.z(x, 0)); // Abstand nach jedem Igel
				x++;
			}
		}
		if (placed < 3 || !p.ok)
			return false;

		// Polizeiauto nur auf Linie 1 mit genug Breite
		if (dir == 1 && len >= 6 && d.pick(h >>> 8, 2) == 0)
			policeCar(p, 1, 3, d.pick(h >>> 9, 2) == 0);
		defender(p, dir, len, h);
		return p.ok;
	}

	/**
	 * Polizeiauto aus zwei Modellhaelften. {@code x,z} ist die Position der
	 * ersten Haelfte, die zweite steht drei Bloecke weiter.
	 */
	private void policeCar(Put p, int x, int z, boolean altColour) {
		String a = altColour ? "discardpolicecar_3" : "discardpolicecar_1";
		String b = altColour ? "discardpolicecar_4" : "discardpolicecar_2";

		// Die ganze Flaeche um das Auto muss frei sein
		for (int dx = -1; dx <= 4; dx++)
			for (int dz = -1; dz <= 1; dz++)
				if (!p.fits(x + dx, z + dz))
					return;

		// The set value is switched to 50 for the car and restored afterwards, so later placements
		// on this Put keep the caller's value.
		int saved = p.set;
		p.set = 50;
		// If the first half stands but the second does not, the whole placement is failed rather
		// than leaving half a car.
		if (p.model(x, z, a, "west"))
			if (!p.model(x + 3, z, b, "east"))
				p.fail();
		p.set = saved;
	}

	/**
	 * Hinter der Wand: Ausruestung, auf manchen Linien Patronenhuelsen und
	 * eventuell ein Toter.
	 */
	private void defender(Put p, int dir, int len, long h) {
		int saved = p.set;
		p.set = 60;
		// The kit column lies in 1..len-2. len is at least 3 here, and the max keeps the pick
		// range from reaching 0. For example, len 7 gives a column of 1 to 5.
		int tx = 1 + d.pick(h >>> 12, Math.max(1, len - 2));

		String[] kit = { "ammunitionbox", "knapsack", "weaponbox", "firstaidkit" };
		if (p.fits(tx, 2))
			p.firstFit(tx, 2, F[d.pick(h >>> 14, 4)], d.pick(h >>> 16, kit.length), kit);

		// Patronenhuelsen nur auf den Linien 0 und 2
		boolean shot = dir == 0 || dir == 2;
		if (shot)
			for (int i = 0; i < 2; i++) {
				int sx = tx - 1 + i * 2;
				BlockState sh = V5Decor.b("b7_cities:shell_casings", "variant",
						String.valueOf(d.pick(h >>> (22 + i * 2), 4)));
				if (sh != null && p.fits(sx, 1) && p.note("b7_cities:shell_casings", sx, 1))
					p.set(sx, 1, 0, sh);
			}

		if (d.pick(h >>> 18, 2) == 0 && farFromPlay(p.s, p.x(tx, 3), p.z(tx, 3))
				&& !(shot && d.pick(h >>> 30, 2) == 0 && soldier(p, tx + 2, 3, h >>> 32)))
			body(p, tx + 2, 3, h >>> 20);
		p.set = saved;
	}

	/**
	 * Toter Soldat in zufaelliger Richtung. Die Zelle vor ihm wird freigehalten.
	 */
	private boolean soldier(Put p, int x, int z, long h) {
		int dir = d.pick(h, 4);
		String uni = dry() ? "desert" : ruined() ? "dark" : "woodland";
		BlockState s = V5Decor.b("b7_cities:dead_soldier",
				"facing", p.face(F[dir]), "pose", "lying", "uniform", uni);
		int hx = x + DX[dir], hz = z + DZ[dir];
		if (s == null || !p.fits(x, z) || !p.fits(hx, hz) || !p.note("b7_cities:dead_soldier", x, z))
			return false;
		p.set(x, z, 0, s);
		// The cell in front of the soldier's facing is kept free.
		p.fill0(p.x(hx, hz), p.z(hx, hz));
		if (!p.ok)
			return false;
		p.s.dead = true;

		// Blut neben dem Soldaten
		int b = d.pick(h >>> 4, BLOOD.length);
		for (int i = 0; i < 4; i++)
			if (p.fits(x + DX[(dir + 1 + i) % 4], z + DZ[(dir + 1 + i) % 4])
					&& p.firstFit(x + DX[(dir + 1 + i) % 4], z + DZ[(dir + 1 + i) % 4], "north",
							b, BLOOD))
				break;
		return true;
	}

	/** Mindestens 14 Bloecke Abstand zu allen Spielpunkten. */
	private boolean farFromPlay(Sq sq, int x, int z) {
		for (int[] p : sq.play)
			if (Math.hypot(p[0] - x, p[1] - z) < 14)
				return false;
		return true;
	}

	/**
	 * Ein liegender Toter mit Blut daneben.
	 */
	private boolean body(Put p, int x, int z, long h) {
		int start = d.pick(h, LYING.length);

		boolean ok = false;
		for (int i = 0; i < LYING.length && !ok; i++)
			ok = p.model(x, z, LYING[(start + i) % LYING.length], F[d.pick(h >>> 6, 4)]);
		if (!ok)
			return false;
		p.s.dead = true;

		// Blut zwei Bloecke neben dem Toten
		int b = d.pick(h >>> 8, BLOOD.length);
		for (int i = 0; i < 8; i++) {
			// The blood spot is tried in this order: (2,0), (-2,0), (2,1), (-2,1), (2,-1),
			// (-2,-1), (2,2), (-2,2). The first spot that fits wins.
			int bx = ((i & 1) == 0) ? 2 : -2;
			int bz = i < 2 ? 0 : i < 4 ? 1 : i < 6 ? -1 : 2;
			if (p.fits(x + bx, z + bz)
					&& p.firstFit(x + bx, z + bz, "north", b, BLOOD))
				break;
		}
		return true;
	}

	// ================= Geschichten =================

	/**
	 * Welche Geschichten zu welchem Plaza-Typ passen, in fester Reihenfolge.
	 */
	private static int[] storiesOf(Theme t) {
		return switch (t) {
			case NOTLAGER -> new int[] { 1, 2, 0 }; // body bag, bio hazard
			case MARKT -> new int[] { 3, 0 };
			case CAFE -> new int[] { 4, 0 };
			case KIRCHE, DENKMAL -> new int[] { 1, 0 };
			case WENDE -> new int[] { 0, 2 };
			case BUS -> new int[] { 0, 2 };
			case PARK -> new int[] { 0 };
			case FEST -> new int[] { 0, 3 };
			case SPIEL -> new int[] {};
			};
	}

	/**
	 * Geschichten pro Plaza.
	 */
	private void stories(Sq sq) {
		if (sq.theme == Theme.SPIEL || sq.cells < 160)
			return;
		// A Notlager always gets 2 stories. Plazas of 600 cells or more get 1 or 2, and smaller
		// ones get 0 or 1.
		int cap = sq.theme == Theme.NOTLAGER ? 2 : (sq.cells >= 600 ? 1 + pick(sq, 1900, 2) : pick(sq, 1900, 2));
		int[] want = storiesOf(sq.theme);
		int done = 0;
		// Each try uses its own id (1910 + i), so a retry of the same story kind in the second
		// pass gets a different hash. An empty list, as for SPIEL, never enters the loop.
		for (int i = 0; i < want.length * 2 && done < cap; i++) {
			int t = want[i % want.length], id = 1910 + i;
			int min = t == 1 ? 0 : 3;
			if (place(sq, min, id, 120, p -> farFromPlay(sq, p.ax, p.az) && story(p, t, id)))
				done++;
		}
	}

	/**
	 * Eine Geschichte der Art {@code theme}.
	 */
	private boolean story(Put p, int theme, int id) {
		Sq sq = p.s;
		long h = d.hash(sq.h, id, 9960);
		switch (theme) {
			case 1 -> { // body bag-Triage
				int n = 2 + d.pick(h, 2);
				for (int i = 0; i < n; i++)
					if (!p.model(i, 0, "bodybag", "south"))
						return false;
				// Bahre am Ende, Kasten dahinter
				if (p.fits(n + 1, 0))
					p.model(n + 1, 0, "stretcher", "south");
				if (p.fits(-1, 1))
					p.model(-1, 1, "medicalbox", F[d.pick(h >>> 3, 4)]);
				sq.dead = true;
				return p.ok;
			}
			case 2 -> { // bio hazard
				if (!p.model(0, 0, "horror_element_mod:hazzmat_body", F[d.pick(h, 4)]))
					return false;
				if (p.fits(2, 0))
					p.model(2, 0, "drug", F[d.pick(h >>> 2, 4)]);
				if (p.fits(-1, 1))
					p.model(-1, 1, "medicalbox", F[d.pick(h >>> 4, 4)]);
				sq.dead = true;
				return p.ok;
			}
			case 3 -> { // Toter beim Einkaufswagen
				if (!body(p, 0, 0, h))
					return false;
				if (p.fits(2, -2))
					p.model(2, -2, "shopping_cart", F[d.pick(h >>> 10, 4)]);
				if (p.fits(-2, 1))
					p.model(-2, 1, "zcraft_decorations:sfz_sanluodeshiwu", F[d.pick(h >>> 12, 4)]);
				if (p.fits(-2, -1))
					p.model(-2, -1, d.pick(h >>> 13, 2) == 0 ? "jar" : "drug",
							F[d.pick(h >>> 14, 4)]);
				return p.ok;
			}
			case 4 -> { // Tisch, umgeworfener Hocker, Toter
				if (!p.model(0, 0, "zcraft_decorations:zhuo_zi_1", F[d.pick(h, 4)]))
					return false;
				if (p.fits(2, 2))
					p.model(2, 2, "zcraft_decorations:sfz_daoxiadehongdengzi",
							F[d.pick(h >>> 2, 4)]);
				if (!body(p, 0, 3, h >>> 4))
					return false;
				return p.ok;
			}
			default -> { // Toter mit Gepaeck
				if (!body(p, 0, 0, h))
					return false;
				int c = d.pick(h >>> 16, LUGGAGE.length);
				if (p.fits(2, 1))
					p.firstFit(2, 1, F[d.pick(h >>> 20, 4)], c, LUGGAGE);
				if (d.pick(h >>> 22, 2) == 0 && p.fits(-2, -1))
					p.firstFit(-2, -1, F[d.pick(h >>> 24, 4)], c + 3, LUGGAGE);
				if (p.fits(1, -2))
					p.model(1, -2, "knapsack", F[d.pick(h >>> 26, 4)]);
				if (p.fits(-1, 2))
					p.model(-1, 2, "wastepaper_1", F[d.pick(h >>> 28, 4)]);
				return p.ok;
			}
		}
	}

	// ================= Programmpunkte =================

	/** Welche Programmpunkte zu welchem Plaza-Typ passen. */
	private static int[] programsOf(Theme t) {
		return switch (t) {
			case MARKT -> new int[] { 4, 12, 0, 2, 6, 1, 3, 5, 11 };
			case CAFE -> new int[] { 0, 3, 12, 2, 1, 5, 7, 11 };
			case NOTLAGER -> new int[] { 8, 10, 6, 2, 8, 4, 9 };
			case WENDE -> new int[] { 6, 6, 2, 5, 3, 4, 12 };
			case PARK -> new int[] { 1, 3, 2, 12, 7, 0, 11 };
			case DENKMAL -> new int[] { 12, 1, 2, 3, 0, 6, 5, 4, 7 };
			case BUS -> new int[] { 5, 2, 6, 3, 12, 1, 0, 4 };
			case SPIEL -> new int[] { 2, 1, 7, 3, 12, 0, 5 };
			case KIRCHE -> new int[] { 12, 1, 2, 3, 11, 0, 4, 5 };
			case FEST -> new int[] { 9, 4, 9, 2, 8, 10, 6, 12 };
			};
	}

	/** Programmpunkte: je 240 Zellen einer, abzueglich eines, hoechstens zehn. */
	private void programs(Sq sq) {
		// One program per 240 cells, minus one, capped at ten. For example, 700 cells gives
		// 700/240 - 1 = 1, anything under 480 cells gives 0 (no programs), and 2880 cells or more
		// gives the cap of 10.
		int cap = Math.max(0, Math.min(10, sq.cells / 240 - 1));
		int[] KINDS = programsOf(sq.theme);
		int done = 0;
		int r = pick(sq, 1700, 2);
		// r (0 or 1) shifts the start of the list. Kinds listed twice, such as 8 for NOTLAGER, 6
		// for WENDE and 9 for FEST, get two chances per pass.
		for (int i = 0; i < KINDS.length * 2 && done < cap; i++) {
			int t = KINDS[(i + r) % KINDS.length];
			// The ids go up in steps of 10 so that t2 gives distinct values. For example, 1710
			// gives 171 and 1720 gives 172.
			int id = 1710 + i * 10;
			boolean ok = switch (t) {
				case 0 -> place(sq, 0, id, 120, p -> cafeCorner(p, t2(id)));
				case 1 -> place(sq, 1, id, 120, p -> grove(p));
				case 2 -> place(sq, 2, id, 120, p -> seating(p));
				case 3 -> place(sq, 3, id, 120, p -> raisedBed(p));
				case 4 -> place(sq, 0, id, 120, p -> {
					// Mindestens zwei Staende in der Reihe
					int n = stallRow(p, 2 + d.pick(d.hash(sq.h, id, 3), 2), id);
					return n >= 2 && p.ok;
				});
				// Skipped once kiosks has reached 3.
				case 5 -> kiosks < 3 && place(sq, 0, id, 120, p -> kioskCorner(p));
				case 6 -> place(sq, 3, id, 160, p -> car(p, CAR_COLOURS[pick(sq, id, CAR_COLOURS.length)]));
				case 7 -> place(sq, 1, id, 120, p -> playSmall(p));
				case 8 -> place(sq, 1, id, 120, p -> tentSmall(p));
				case 9 -> place(sq, 1, id, 120, p -> beerTables(p));
				case 10 -> place(sq, 0, id, 120, p -> supplies(p, id));
				case 12 -> place(sq, 0, id, 160, p -> avenue(p));
				// This covers kind 11 and any unlisted kind. DENKMAL plazas never get an extra
				// monument, and size 4 is only possible when sq.fx is NaN.
				default -> sq.theme != Theme.DENKMAL && place(sq, 1, id, 120,
						p -> monument(p, Double.isNaN(sq.fx) && pick(sq, id, 2) == 0 ? 4 : 2));
			};
			if (ok)
				done++;
		}
	}

	private int t2(int id) {
		return id / 10;
	}

	private boolean cafeCorner(Put p, int id) {
		Sq sq = p.s;
		// Zwei bis drei Tischgruppen nebeneinander
		int sets = 2 + d.pick(d.hash(sq.h, id, 1), 2);
		int made = 0;
		// The loop stops at the first table group that fails, so made counts the groups in a row
		// at x = 0, 4 and 8.
		for (int i = 0; i < sets && cafeSet(p, i * 4, 2, id * 3 + i, d.pick(d.hash(sq.h, id, i), 3) != 0); i++)
			made++;
		if (made < 2)
			return false;
		// Manchmal ein eigener Boden unter den Tischen
		String[] floor = { sq.pal.wood() + "_planks", "smooth_stone", "polished_andesite", "bricks" };
		if (d.pick(d.hash(sq.h, id, 5), 2) == 0) {
			net.minecraft.world.level.block.state.BlockState ps = V5Decor
					.mc(floor[d.pick(d.hash(sq.h, id, 6), floor.length)]);
			for (int x = -1; x <= made * 4 - 3; x++)
				for (int z = 1; z <= 3; z++)
					p.ground(x, z, ps);
		}
		// Pflanzkuebel am Ende
		if (p.fits(4 * made - 1, 2))
			planter(p, 4 * made - 1, 2, id);
		return p.ok;
	}

	/**
	 * Baumgruppe: zwei bis drei Baeume, eine Bank.
	 */
	private boolean grove(Put p) {
		Sq sq = p.s;
		long h = d.hash(sq.h, p.ax, p.az);
		int n = 2 + d.pick(h, 2);
		int[][] at = { { 0, 0 }, { 4, 1 }, { 1, 4 } };
		for (int i = 0; i < n; i++) {
			// Only the third tree takes its kind from treeKind; the others use the palette tree.
			int kind = i == 2 ? treeKind(d.pick(h >>> 3, 3)) : sq.pal.tree();
			if (!tree(p, at[i][0], at[i][1], kind))
				return false;
		}
		// Bank zwischen den Baeumen
		if (bench(p, 2, 2, d.pick(h >>> 5, 2) == 0 ? "south" : "east", d.pick(h >>> 6, 2) == 0))
			seatFront(p, 2, 2, "south", 3);
		return p.ok;
	}

	/**
	 * Allee: drei bis fuenf Baeume in einer Reihe, Baenke dazwischen.
	 */
	private boolean avenue(Put p) {
		Sq sq = p.s;
		long h = d.hash(sq.h, p.ax, 41);
		int n = 3 + d.pick(h, 3);
		int done = 0;
		for (int i = 0; i < n; i++) {
			// Trees stand 5 apart (x = 0, 5, 10, ...), and each needs its 3 by 3 square free. The
			// row ends at the first square that does not fit, and fewer than three trees fails the
			// avenue.
			if (!p.fitsRect(5 * i - 1, 0, 5 * i + 1, 2))
				break;
			if (!tree(p, 5 * i, 1, sq.pal.tree()))
				return false;
			done++;
		}
		if (done < 3)
			return false;
		// Bank nur zwischen zwei Staemmen
		for (int i = 0; i + 1 < done; i++) {
			// About one gap in three gets no bench.
			if (d.pick(h >>> (4 + i), 3) == 0)
				continue;
			p.set = 1 + i;
			if (bench(p, 5 * i + 2, 2, "south", (i & 1) == 1))
				seatFront(p, 5 * i + 2, 2, "south", 3);
		}
		// set is reset to 0 here, not to the value it had before.
		p.set = 0;
		return p.ok;
	}
}
