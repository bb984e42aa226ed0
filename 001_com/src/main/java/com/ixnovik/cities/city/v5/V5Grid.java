package com.ixnovik.cities.city.v5;

import java.util.Arrays;

/**
 * Raster helpers for the town planners: masks are row-major {@code boolean[W * H]}
 * (index {@code x + z * W}); distances are Euclidean in cells.
 */
public final class V5Grid {

    private V5Grid() {
    }

    /** Cells within distance {@code r} of a set cell. */
    public static boolean[] dilate(boolean[] mask, int w, int h, int r) {
        double[] d = distanceTo(mask, w, h);
        boolean[] out = new boolean[mask.length];
        for (int i = 0; i < out.length; i++) out[i] = d[i] <= r;
        return out;
    }

    /** Set cells farther than {@code r} from every unset cell of the grid. */
    public static boolean[] erode(boolean[] mask, int w, int h, int r) {
        double[] d = distanceTo(invert(mask), w, h);
        boolean[] out = new boolean[mask.length];
        for (int i = 0; i < out.length; i++) out[i] = mask[i] && d[i] > r;
        return out;
    }

    /** Dilate then erode with the same radius: fills gaps narrower than {@code 2r}. */
    public static boolean[] close(boolean[] mask, int w, int h, int r) {
        return erode(dilate(mask, w, h, r), w, h, r);
    }

    public static boolean[] or(boolean[] a, boolean[] b) {
        boolean[] out = new boolean[a.length];
        for (int i = 0; i < out.length; i++) out[i] = a[i] || b[i];
        return out;
    }

    /**
     * Exact Euclidean distance from every cell to the nearest set cell (0 on set cells,
     * infinity when no cell is set), by two passes of the lower envelope of parabolas.
     */
    public static double[] distanceTo(boolean[] mask, int w, int h) {
        double inf = 1e20;
        double[] f = new double[mask.length];
        for (int i = 0; i < f.length; i++) f[i] = mask[i] ? 0 : inf;
        int n = Math.max(w, h);
        double[] line = new double[n], out = new double[n], zs = new double[n + 1];
        int[] v = new int[n];
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < h; z++) line[z] = f[x + z * w];
            envelope(line, h, out, v, zs);
            for (int z = 0; z < h; z++) f[x + z * w] = out[z];
        }
        for (int z = 0; z < h; z++) {
            System.arraycopy(f, z * w, line, 0, w);
            envelope(line, w, out, v, zs);
            System.arraycopy(out, 0, f, z * w, w);
        }
        for (int i = 0; i < f.length; i++) f[i] = f[i] >= inf / 2 ? Double.POSITIVE_INFINITY : Math.sqrt(f[i]);
        return f;
    }

    /** One-dimensional squared distance transform of {@code f[0..n)} into {@code d}. */
    private static void envelope(double[] f, int n, double[] d, int[] v, double[] zs) {
        int k = 0;
        v[0] = 0;
        zs[0] = Double.NEGATIVE_INFINITY;
        zs[1] = Double.POSITIVE_INFINITY;
        for (int q = 1; q < n; q++) {
            double s;
            while (true) {
                int p = v[k];
                s = ((f[q] + (double) q * q) - (f[p] + (double) p * p)) / (2.0 * q - 2.0 * p);
                if (s <= zs[k] && k > 0) k--;
                else break;
            }
            if (s <= zs[k]) { // k == 0 and the new parabola wins everywhere
                v[0] = q;
                zs[1] = Double.POSITIVE_INFINITY;
                continue;
            }
            k++;
            v[k] = q;
            zs[k] = s;
            zs[k + 1] = Double.POSITIVE_INFINITY;
        }
        k = 0;
        for (int q = 0; q < n; q++) {
            while (zs[k + 1] < q) k++;
            double dq = q - v[k];
            d[q] = dq * dq + f[v[k]];
        }
    }

    /**
     * Grows the labelled cells of {@code claim} (0 = free) into {@code growable} cells, one
     * 4-neighbour ring per step, for at most {@code steps} steps; the first label to reach a
     * cell keeps it. Returns the grown labels, the original claims included.
     */
    public static int[] grow(int[] claim, boolean[] growable, int w, int h, int steps) {
        int[] out = Arrays.copyOf(claim, claim.length);
        int[] front = new int[claim.length];
        int size = 0;
        for (int i = 0; i < claim.length; i++) if (claim[i] != 0) front[size++] = i;
        int[] next = new int[claim.length];
        for (int step = 0; step < steps && size > 0; step++) {
            int nextSize = 0;
            for (int k = 0; k < size; k++) {
                int i = front[k], x = i % w, z = i / w;
                for (int dir = 0; dir < 4; dir++) {
                    int nx = x + (dir == 0 ? 1 : dir == 1 ? -1 : 0);
                    int nz = z + (dir == 2 ? 1 : dir == 3 ? -1 : 0);
                    if (nx < 0 || nz < 0 || nx >= w || nz >= h) continue;
                    int j = nx + nz * w;
                    if (out[j] != 0 || !growable[j]) continue;
                    out[j] = out[i];
                    next[nextSize++] = j;
                }
            }
            int[] t = front; front = next; next = t;
            size = nextSize;
        }
        return out;
    }

    private static boolean[] invert(boolean[] mask) {
        boolean[] out = new boolean[mask.length];
        for (int i = 0; i < out.length; i++) out[i] = !mask[i];
        return out;
    }
}
