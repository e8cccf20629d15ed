/*
 * Tests and clips axis-aligned rectangles against one triangle given as three UV pairs, and
 * interpolates per-vertex data at points inside it. of rescales the triangle so its UV bounding
 * box becomes the unit square, and every query coordinate is in that normalized space. Rectangles,
 * such as grid cells in center, are clipped by three half-plane passes, yielding the clipped
 * polygon's centroid or five inset probe points. Barycentric weights from the normalized corners
 * then map such points to positions and normals.
 */
package dev.pridaria.flow.geometry;

import java.util.Arrays;

/** Conservative raster membership for one native-model triangle in UV. */
public final class ModelTriangleDomain {
    private static final double[] EMPTY = new double[0];
    /**
     * identity holds the exact bits of the six input UVs and alone decides equals and hashCode.
     */
    private final float u0, v0, u1, v1; private final int[] identity;
    /**
     * Corners a, b and c in normalized space, each coordinate within [0,1]; det is twice the
     * signed area and sign its direction.
     */
    private final double ax, ay, bx, by, cx, cy, det, sign;
    private final int hash;

    private ModelTriangleDomain(float[] uv, float u0, float v0, float u1, float v1) {
        this.u0=u0; this.v0=v0; this.u1=u1; this.v1=v1;
        identity=new int[6];
        for (int i=0;i<6;i++) identity[i]=Float.floatToIntBits(uv[i]);
        hash = Arrays.hashCode(identity);
        double width = (double) u1 - u0, height = (double) v1 - v0;
        ax=((double) uv[0] - u0) / width; ay=((double) uv[1] - v0) / height;
        bx=((double) uv[2] - u0) / width; by=((double) uv[3] - v0) / height;
        cx=((double) uv[4] - u0) / width; cy=((double) uv[5] - v0) / height;
        det = (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
        // sign flips edge values for clockwise triangles so that inside is always nonnegative.
        sign = Math.copySign(1, det);
    }

    /**
     * Returns null for fewer than six values, non-finite values, a zero-width or zero-height
     * bounding box, or collinear corners; only the first six values are read.
     */
    public static ModelTriangleDomain of(float[] uv) {
        if (uv == null || uv.length < 6) return null;
        for (int i = 0; i < 6; i++) if (!Float.isFinite(uv[i])) return null;
        float u0 = Math.min(uv[0], Math.min(uv[2], uv[4])), u1 = Math.max(uv[0], Math.max(uv[2], uv[4]));
        float v0 = Math.min(uv[1], Math.min(uv[3], uv[5])), v1 = Math.max(uv[1], Math.max(uv[3], uv[5]));
        if (u1 <= u0 || v1 <= v0) return null;
        ModelTriangleDomain domain = new ModelTriangleDomain(uv, u0, v0, u1, v1);
        // Collinear corners such as (0,0), (0.5,0.5), (1,1) pass the bounding-box check but give
        // det 0.
        return domain.det == 0 || !Double.isFinite(domain.det) ? null : domain;
    }

    public float u0() { return u0; } public float v0() { return v0; }
    public float u1() { return u1; } public float v1() { return v1; }
    /**
     * Matches only exact normalized coordinates, returning 0, 1 or 2 for the corner hit and -1
     * otherwise.
     */
    public int nativeCorner(double u, double v) {
        return u == ax && v == ay ? 0 : u == bx && v == by ? 1 : u == cx && v == cy ? 2 : -1;
    }

    /**
     * Writes XYZ for the unit-square corners (0,0), (1,0), (1,1), (0,1) in that order by extending
     * the triangle's affine map from UV to position; corners outside the triangle get negative
     * weights and are extrapolated.
     */
    public void writeBounds(float[] positions, float[] out) {
        if (positions == null || positions.length < 9 || out == null || out.length < 12) throw new IllegalArgumentException("Three XYZ vertices and four output corners required");
        for (int corner = 0; corner < 4; corner++) {
            double u = corner == 1 || corner == 2 ? 1 : 0, v = corner >= 2 ? 1 : 0;
            // beta weights vertex b and gamma vertex c, solved by Cramer's rule; at corner a both
            // are 0, so the output is the first position.
            double beta = ((u - ax) * (cy - ay) - (v - ay) * (cx - ax)) / det;
            double gamma = ((bx - ax) * (v - ay) - (by - ay) * (u - ax)) / det;
            for (int axis = 0; axis < 3; axis++)
                out[corner * 3 + axis] = (float) (positions[axis] + beta * ((double) positions[3 + axis] - positions[axis])
                        + gamma * ((double) positions[6 + axis] - positions[axis]));
        }
    }

    public boolean contains(double u, double v) {
        return Double.isFinite(u) && Double.isFinite(v) && edge(ax, ay, bx, by, u, v) >= 0 &&
                edge(bx, by, cx, cy, u, v) >= 0 && edge(cx, cy, ax, ay, u, v) >= 0;
    }

    /**
     * A triangle contains a rectangle exactly when it contains all four corners, since both are
     * convex.
     */
    public boolean containsRectangle(double x, double y, double width, double height) {
        return valid(x, y, width, height) && contains(x, y) &&
                contains(x + width, y) && contains(x + width, y + height) &&
                contains(x, y + height);
    }

    public boolean intersects(double x, double y, double width, double height) {
        // The triangle spans exactly [0,1] on both axes, so this bounds check covers the
        // rectangle's own separating axes and the three edge tests cover the rest; contact only
        // along a line or at a point returns false.
        if (!valid(x, y, width, height) || x + width <= 0 || y + height <= 0 || x >= 1 || y >= 1) return false;
        return maxEdge(ax, ay, bx, by, x, y, width, height) > 0
                && maxEdge(bx, by, cx, cy, x, y, width, height) > 0
                && maxEdge(cx, cy, ax, ay, x, y, width, height) > 0;
    }

    private static boolean valid(double x, double y, double width, double height) {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(width) && Double.isFinite(height) &&
                width > 0 && height > 0 && Double.isFinite(x + width) && Double.isFinite(y + height);
    }
    private double edge(double ex, double ey, double fx, double fy, double px, double py) {
        return sign * ((fx - ex) * (py - ey) - (fy - ey) * (px - ex));
    }
    /** Largest edge value over the four rectangle corners. */
    private double maxEdge(double ex, double ey, double fx, double fy, double x, double y, double width, double height) {
        return Math.max(Math.max(edge(ex, ey, fx, fy, x, y), edge(ex, ey, fx, fy, x + width, y)),
                Math.max(edge(ex, ey, fx, fy, x + width, y + height), edge(ex, ey, fx, fy, x, y + height)));
    }
    /**
     * Allocates fresh buffers and returns x,y pairs, or EMPTY when no overlap has positive area.
     */
    public double[] clip(double x, double y, double width, double height) {
        if (!intersects(x, y, width, height)) return EMPTY;
        double[] exchange = new double[16], polygon = new double[16];
        int size = clipIntersecting(x, y, width, height, exchange, polygon);
        // The buffers are passed swapped, so the result lands in exchange.
        return size == 0 ? EMPTY : Arrays.copyOf(exchange, size * 2);
    }

    /**
     * Writes the polygon into polygon and returns its vertex count, 0 when empty; each buffer
     * needs 16 doubles, room for eight vertices.
     */
    public int clip(double x, double y, double width, double height, double[] polygon, double[] exchange) {
        if (polygon == null || exchange == null || polygon == exchange || polygon.length < 16 || exchange.length < 16)
            throw new IllegalArgumentException("Distinct clipping buffers of at least 16 doubles required");
        if (!intersects(x, y, width, height)) return 0;
        return clipIntersecting(x, y, width, height, polygon, exchange);
    }

    private int clipIntersecting(double x, double y, double width, double height, double[] polygon, double[] exchange) {
        double[] current = polygon, next = exchange;
        current[0]=x; current[1]=y; current[2]=x + width; current[3]=y;
        current[4]=x + width; current[5]=y + height; current[6]=x; current[7]=y + height;
        int size = 4;
        // Each pass keeps the side of one triangle edge where edge() is nonnegative and adds at
        // most one vertex, so four corners grow to at most seven.
        for (int edge = 0; edge < 3; edge++) {
            double ex0 = edge == 0 ? ax : edge == 1 ? bx : cx, ey0 = edge == 0 ? ay : edge == 1 ? by : cy;
            double ex1 = edge == 0 ? bx : edge == 1 ? cx : ax, ey1 = edge == 0 ? by : edge == 1 ? cy : ay;
            int nextSize = 0; double px = current[(size-1)*2], py = current[(size-1)*2+1];
            double previous = edge(ex0, ey0, ex1, ey1, px, py);
            for (int i = 0; i < size; i++) {
                double cx = current[i*2], cy = current[i*2+1]; double d = edge(ex0, ey0, ex1, ey1, cx, cy);
                // A sign change between consecutive vertices means the edge line crosses the
                // segment between them.
                if ((d >= 0) != (previous >= 0)) {
                    // Fraction along the segment where the edge value reaches zero, e.g. previous
                    // 2 and d -1 give 2/3; clamping keeps rounding from leaving the segment.
                    double amount = Math.max(0, Math.min(1, previous / (previous - d)));
                    nextSize = append(next, nextSize, px + (cx - px) * amount, py + (cy - py) * amount);
                }
                if (d >= 0) nextSize = append(next, nextSize, cx, cy);
                px = cx; py = cy; previous = d;
            }
            // Drops a last vertex that repeats the first, since the polygon closes on itself.
            if (nextSize > 1 && next[0] == next[(nextSize-1)*2] && next[1] == next[(nextSize-1)*2+1]) nextSize--;
            if (nextSize < 3) return 0;
            double[] temporary = current; current = next; next = temporary; size = nextSize;
        }
        // Rejects zero area and NaN; the rectangle corners start counterclockwise, so a real
        // overlap has positive area.
        if (!(area2(current, size) > 0)) return 0;
        // After three swaps the result sits in the other buffer and is copied back.
        if (current != polygon) System.arraycopy(current, 0, polygon, 0, size * 2);
        return size;
    }
    private static int append(double[] polygon, int size, double x, double y) {
        if (size > 0 && polygon[(size-1)*2] == x && polygon[(size-1)*2+1] == y) return size;
        if (size >= 8) throw new IllegalStateException("Unexpected clipping polygon size");
        polygon[size*2]=x; polygon[size*2+1]=y; return size + 1;
    }
    private static double area2(double[] polygon, int size) {
        double x0 = polygon[0], y0 = polygon[1], result = 0;
        for (int vertex = 1; vertex < size - 1; vertex++) result += (polygon[vertex*2] - x0) *
                (polygon[(vertex+1)*2+1] - y0) - (polygon[vertex*2+1] - y0) * (polygon[(vertex+1)*2] - x0);
        return result;
    }
    /**
     * Area-weighted centroid of the fan triangles from vertex 0: each triangle's centroid is
     * (a+b)/3 relative to that vertex and its weight is the cross product. This overload reads the
     * whole array; the next reads only size vertices.
     */
    private static void centroid(double[] polygon, double[] out) {
        double x0=polygon[0], y0=polygon[1], area=0, cx=0, cy=0;
        for (int i=1;i<polygon.length/2-1;i++) {
            double ax=polygon[i*2]-x0, ay=polygon[i*2+1]-y0, bx=polygon[(i+1)*2]-x0, by=polygon[(i+1)*2+1]-y0;
            double cross=ax*by-ay*bx; area+=cross; cx+=(ax+bx)*cross; cy+=(ay+by)*cross;
        }
        out[0]=x0+cx/(3*area); out[1]=y0+cy/(3*area);
    }
    private static void centroid(double[] polygon, int size, double[] out) {
        double x0=polygon[0], y0=polygon[1], area=0, cx=0, cy=0;
        for (int i=1;i<size-1;i++) {
            double ax=polygon[i*2]-x0, ay=polygon[i*2+1]-y0, bx=polygon[(i+1)*2]-x0, by=polygon[(i+1)*2+1]-y0;
            double cross=ax*by-ay*bx; area+=cross; cx+=(ax+bx)*cross; cy+=(ay+by)*cross;
        }
        out[0]=x0+cx/(3*area); out[1]=y0+cy/(3*area);
    }
    /**
     * Treats (x,y) as a cell of a width by height grid over the unit square; a cell fully inside
     * yields its center (width 4 and x 1 give u 0.375), otherwise the centroid of its clipped
     * part, and false when nothing overlaps.
     */
    public boolean center(int x, int y, int width, int height, double[] out) {
        if (width <= 0 || height <= 0 || out == null || out.length < 2) return false;
        double u=(double) x/width, v=(double) y/height, du=1d/width, dv=1d/height;
        if (containsRectangle(u,v,du,dv)) { out[0]=u+du*.5; out[1]=v+dv*.5; return true; }
        double[] polygon=clip(u,v,du,dv); if (polygon.length==0) return false;
        centroid(polygon, out); return true;
    }
    public double[] center(int x, int y, int width, int height) {
        double[] out = new double[2]; return center(x,y,width,height,out) ? out : EMPTY;
    }
    public boolean center(int x, int y, int width, int height, double[] out,
                          double[] polygon, double[] exchange) {
        if (width <= 0 || height <= 0 || out == null || out.length < 2) return false;
        double u=(double) x/width, v=(double) y/height, du=1d/width, dv=1d/height;
        if (containsRectangle(u,v,du,dv)) { out[0]=u+du*.5; out[1]=v+dv*.5; return true; }
        int size=clip(u,v,du,dv,polygon,exchange); if (size==0) return false;
        centroid(polygon,size,out); return true;
    }
    /**
     * Returns ten values: four points moved 40% of the way from the polygon's first vertices
     * toward the centroid, then the centroid itself; a triangle reuses vertex 0 for the fourth
     * point.
     */
    public double[] samples(double x, double y, double width, double height) {
        double[] polygon=clip(x,y,width,height); if (polygon.length==0) return EMPTY;
        double[] c=new double[2];
        centroid(polygon, c); double[] samples=new double[10]; int count=polygon.length/2;
        for (int i=0;i<4;i++) { int vertex=i%count;
            samples[i*2]=polygon[vertex*2]+(c[0]-polygon[vertex*2])*.4;
            samples[i*2+1]=polygon[vertex*2+1]+(c[1]-polygon[vertex*2+1])*.4; }
        samples[8]=c[0]; samples[9]=c[1]; return samples;
    }
    public int samples(double x, double y, double width, double height, double[] samples,
                       double[] polygon, double[] exchange) {
        if (samples == null || samples.length < 10 || samples == polygon || samples == exchange)
            throw new IllegalArgumentException("Distinct ten-value probe output required");
        int count=clip(x,y,width,height,polygon,exchange); if (count==0) return 0;
        // The centroid is parked in samples[0..1] and saved before the loop overwrites it.
        centroid(polygon,count,samples); double c0=samples[0], c1=samples[1];
        for (int i=0;i<4;i++) { int vertex=i%count;
            samples[i*2]=polygon[vertex*2]+(c0-polygon[vertex*2])*.4;
            samples[i*2+1]=polygon[vertex*2+1]+(c1-polygon[vertex*2+1])*.4; }
        samples[8]=c0; samples[9]=c1; return 10;
    }
    /**
     * Interpolates one component of three per-vertex triples at normalized (u,v), reading indices
     * axis, 3+axis and 6+axis.
     */
    public double nativeSample(float[] values, int axis, double u, double v) {
        double beta = ((u - ax) * (cy - ay) - (v - ay) * (cx - ax)) / det;
        double gamma = ((bx - ax) * (v - ay) - (by - ay) * (u - ax)) / det;
        return values[axis] + beta * ((double) values[3 + axis] - values[axis])
                + gamma * ((double) values[6 + axis] - values[axis]);
    }
    /**
     * Writes the interpolated position to out[0..2] and normal to out[3..5]; the normal is not
     * rescaled to unit length.
     */
    public void nativeSamplePose(float[] positions, float[] normals, double u, double v, double[] out) {
        double beta = ((u - ax) * (cy - ay) - (v - ay) * (cx - ax)) / det;
        double gamma = ((bx - ax) * (v - ay) - (by - ay) * (u - ax)) / det;
        for (int i = 0; i < 6; i++) {
            float[] values=i < 3 ? positions : normals;
            int axis=i % 3;
            out[i]=values[axis] + beta * ((double) values[3 + axis] - values[axis])
                    + gamma * ((double) values[6 + axis] - values[axis]);
        }
    }
    /**
     * Inverse of the weights above, mapping beta and gamma back to normalized coordinates.
     */
    public double nativeU(double beta, double gamma) { return ax + beta * (bx - ax) + gamma * (cx - ax); }
    public double nativeV(double beta, double gamma) { return ay + beta * (by - ay) + gamma * (cy - ay); }
    @Override public int hashCode() { return hash; }
    @Override public boolean equals(Object other) {
        return other instanceof ModelTriangleDomain that && Arrays.equals(identity, that.identity);
    }
}
