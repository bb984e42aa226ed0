/*
 * Builds textured quads for ride models on a 256x256 atlas, keeping its own 3x4 affine matrix so
 * callers can nest transforms before emitting geometry. The push, translate and rotate calls
 * change that matrix. box splits long boxes and emits six faces, and each face or flatUv corner
 * goes through vert, which applies the matrix and writes one vertex with the shared pose and
 * light. Every push needs a matching pop, since pop on an empty ArrayDeque throws.
 */
package com.ixnovik.cities.leisure.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * Textured box geometry for the rides on a 256x256 atlas (32px cell per
 * {@link Mat} by default), with its own 3x4 affine transform stack.
 */
public final class Geo {
    /**
     * px and py are the cell's top-left corner in atlas texels and size is its side length; the
     * two-argument form gives a 32-texel cell.
     */
    public record Mat(int px, int py, int size) { public Mat(int px, int py) { this(px, py, 32); } }

    public static final float TEX = 256f; // atlas size
    public static final Mat WOOD = new Mat(0, 0), WOOD_DARK = new Mat(32, 0), RED = new Mat(64, 0),
            YELLOW = new Mat(96, 0), BLUE = new Mat(128, 0), GREEN = new Mat(160, 0),
            METAL = new Mat(192, 0), RUST = new Mat(224, 0);
    public static final Mat CHAIN = new Mat(0, 32), RUBBER = new Mat(32, 32), WHITE = new Mat(64, 32),
            BLACK = new Mat(96, 32), ORANGE = new Mat(128, 32), HORSE = new Mat(160, 32),
            DUCK = new Mat(192, 32), SPRING = new Mat(224, 32);
    /**
     * This row starts at u 64 because the DISC swatch covers u 0 to 63 across rows 64 to 127.
     */
    public static final Mat CUSHION = new Mat(64, 64), MANE = new Mat(96, 64), EYE = new Mat(128, 64),
            TIRE = new Mat(160, 64), CHROME = new Mat(192, 64), GRIP = new Mat(224, 64);
    // 64px swatch for the carousel disc.
    public static final Mat DISC = new Mat(0, 64, 64);

    private final PoseStack.Pose pose; private final VertexConsumer b; private final int light;
    /**
     * M is row-major: each group of four holds a rotation row followed by that row's translation,
     * so M[3], M[7] and M[11] are the local origin.
     */
    private final Deque<double[]> stack = new ArrayDeque<>(); private double[] M = IDENTITY();
    private static double[] IDENTITY() { return new double[]{1,0,0,0, 0,1,0,0, 0,0,1,0}; }

    public Geo(PoseStack.Pose pose, VertexConsumer b, int light){ this.pose = pose; this.b = b; this.light = light; }
    /**
     * A copy is pushed because translate edits M in place and would otherwise change the saved
     * entry.
     */
    public Geo push(){ stack.push(M.clone()); return this; }
    public Geo pop(){ M = stack.pop(); return this; }
    public Geo translate(double x, double y, double z){
        // Adds the rotated offset to the translation column, so the move happens in the current
        // local frame, after any earlier rotations.
        M[3]+=M[0]*x+M[1]*y+M[2]*z; M[7]+=M[4]*x+M[5]*y+M[6]*z; M[11]+=M[8]*x+M[9]*y+M[10]*z; return this; }
    public Geo rotX(double r){ double c=Math.cos(r), s=Math.sin(r); return mul(1,0,0, 0,c,-s, 0,s,c); }
    public Geo rotY(double r){ double c=Math.cos(r), s=Math.sin(r); return mul(c,0,s, 0,1,0, -s,0,c); }
    public Geo rotZ(double r){ double c=Math.cos(r), s=Math.sin(r); return mul(c,-s,0, s,c,0, 0,0,1); }
    /**
     * Post-multiplies the 3x3 part and leaves translation alone, so a rotation turns later
     * geometry about the current local origin.
     */
    private Geo mul(double a,double bxx,double c, double d,double e,double f, double g,double h,double i){
        double[] o=new double[12];
        for(int r=0;r<3;r++){ double m0=M[r*4],m1=M[r*4+1],m2=M[r*4+2];
            o[r*4]=m0*a+m1*d+m2*g; o[r*4+1]=m0*bxx+m1*e+m2*h; o[r*4+2]=m0*c+m1*f+m2*i; o[r*4+3]=M[r*4+3]; }
        M=o; return this;
    }

    /** Box spanning two corners, textured at material {@code m}, emitted as six faces. */
    public void box(double x0,double y0,double z0,double x1,double y1,double z1, Mat m){
        double a=Math.min(x0,x1), c=Math.min(y0,y1), e=Math.min(z0,z1);
        double o=Math.max(x0,x1), p=Math.max(y0,y1), q=Math.max(z0,z1);
        double sx=o-a, sy=p-c, sz=q-e;
        double longest=Math.max(sx, Math.max(sy, sz));
        // Boxes longer than 2 blocks are split along their longest axis so the
        // capped UVs don't stretch across the whole length.
        if (longest > 2.0) {
            // Example: a 4.9-long plank gives n = ceil(2.45) = 3 slices of about 1.63, each at
            // most 2, so the recursion stops after one level; on ties x wins, then y.
            int n = (int) Math.ceil(longest / 2.0);
            for (int i = 0; i < n; i++) {
                double t0 = (double) i / n, t1 = (double) (i + 1) / n;
                if (longest == sx)      box(a + sx * t0, c, e, a + sx * t1, p, q, m);
                else if (longest == sy) box(a, c + sy * t0, e, o, c + sy * t1, q, m);
                else                    box(a, c, e + sz * t0, o, p, e + sz * t1, m);
            }
            return;
        }
        // Each face gets its two in-plane extents as w and h, which set how many texels its UVs
        // span.
        face(a,p,e, a,p,q, o,p,q, o,p,e, 0,1,0, sx,sz, m);      // top
        face(a,c,q, a,c,e, o,c,e, o,c,q, 0,-1,0, sx,sz, m);     // bottom
        face(o,p,e, o,c,e, a,c,e, a,p,e, 0,0,-1, sx,sy, m);     // -z
        face(a,p,q, a,c,q, o,c,q, o,p,q, 0,0,1, sx,sy, m);      // +z
        face(a,p,e, a,c,e, a,c,q, a,p,q, -1,0,0, sz,sy, m);     // -x
        face(o,p,q, o,c,q, o,c,e, o,p,e, 1,0,0, sz,sy, m);      // +x
    }

    /** Quad with corners in local space; UVs span the quad's w x h size at
     *  16 texels per block, at least one texel and capped at the material's size. */
    public void face(double ax,double ay,double az, double bx,double by,double bz, double cx,double cy,double cz,
                     double dx,double dy,double dz, double nx,double ny,double nz, double w, double hh, Mat m){
        float u0=m.px()/TEX, v0=m.py()/TEX;
        // Example: w = 0.88 gives 14.08 texels, w = 0.03 gives 0.48 raised to 1, and w = 3 gives
        // 48 capped at 32 for a default cell.
        float u1=(float)(m.px()+Math.max(1, Math.min(w*16, m.size())))/TEX, v1=(float)(m.py()+Math.max(1, Math.min(hh*16, m.size())))/TEX;
        double[] n=nrm(nx,ny,nz);
        vert(ax,ay,az, u0,v0, n); vert(bx,by,bz, u0,v1, n);
        vert(cx,cy,cz, u1,v1, n); vert(dx,dy,dz, u1,v0, n);
    }

    /** Top/bottom cap quad with explicit per-corner UVs (local-space corners). */
    public void flatUv(double ax,double az, double bx,double bz, double cx,double cz, double dx,double dz,
                       double y, float[] uv, boolean up){
        // uv holds texel coordinates for corners a to d in order, divided by TEX when emitted.
        double[] n=nrm(0,up?1:-1,0);
        // A downward cap emits the corners in reverse so the winding flips along with the normal.
        if(up){ vert(ax,y,az,uv[0]/TEX,uv[1]/TEX,n); vert(bx,y,bz,uv[2]/TEX,uv[3]/TEX,n);
                vert(cx,y,cz,uv[4]/TEX,uv[5]/TEX,n); vert(dx,y,dz,uv[6]/TEX,uv[7]/TEX,n); }
        else  { vert(dx,y,dz,uv[6]/TEX,uv[7]/TEX,n); vert(cx,y,cz,uv[4]/TEX,uv[5]/TEX,n);
                vert(bx,y,bz,uv[2]/TEX,uv[3]/TEX,n); vert(ax,y,az,uv[0]/TEX,uv[1]/TEX,n); }
    }

    private double[] nrm(double x,double y,double z){
        double rx=M[0]*x+M[1]*y+M[2]*z, ry=M[4]*x+M[5]*y+M[6]*z, rz=M[8]*x+M[9]*y+M[10]*z;
        // Only the rotation part is used because a direction ignores translation; a near-zero
        // result falls back to straight up.
        double l=Math.sqrt(rx*rx+ry*ry+rz*rz); return l<1e-6?new double[]{0,1,0}:new double[]{rx/l,ry/l,rz/l};}
    private void vert(double lx,double ly,double lz, float u,float v, double[] n){
        float x=(float)(M[0]*lx+M[1]*ly+M[2]*lz+M[3]), y=(float)(M[4]*lx+M[5]*ly+M[6]*lz+M[7]), z=(float)(M[8]*lx+M[9]*ly+M[10]*lz+M[11]);
        // Color -1 sets every channel to full, leaving the texture untinted; addVertex then
        // applies the pose on top of M.
        b.addVertex(pose, x, y, z).setColor(-1).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(pose,(float)n[0],(float)n[1],(float)n[2]);
    }
}
