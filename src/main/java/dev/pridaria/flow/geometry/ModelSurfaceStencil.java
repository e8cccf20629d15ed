/*
 * Turns a pigment-tile snapshot into per-tile vertex lists in model/texture UV space. compile
 * rejects snapshots with a whole fallback or rejected primitives. For each remaining tile it asks
 * the Geometry for the face's mode and triangle domain, converts the tile's grid origin and size
 * into fractions, and lets ModelSurfacePatch emit vertices through a sink into a growing list.
 * Each list becomes a Tile, which also records the face-local corner each vertex sits on, and the
 * stencil keeps an unmodifiable copy of the tiles plus an estimated retained-byte total.
 */
package dev.pridaria.flow.geometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class ModelSurfaceStencil {
    /** Source geometry needed to compile the surfaces. */
    public interface Geometry {
        int mode(int face);
        ModelTriangleDomain domain(int face);
    }

    /** Model-UV vertices for one primitive. */
    public static final class Tile {
        private final int mode;
        private final ModelTriangleDomain domain;
        private final double[] uv; // x,y,x,y,... in model/texture UV space.
        // Face-local source corner of every vertex: the domain's native corner in mode 1,
        // otherwise the unit-square corner 0..3, or -1 when the vertex is on no corner.
        private final byte[] corners;

        Tile(int mode, ModelTriangleDomain domain, double[] uv) {
            this.mode = mode; this.domain = domain; this.uv = uv;
            // One corner entry per UV pair; an odd-length uv array leaves its trailing value
            // without a corner.
            this.corners = new byte[uv.length / 2];
            for (int v = 0; v < corners.length; v++) {
                double x = uv[v * 2], y = uv[v * 2 + 1];
                // Outside mode 1 only exact unit-square coordinates match, so (1,0) gives 1, (1,1)
                // gives 2 and (0.5,0) gives -1; the int result is narrowed to a byte.
                corners[v] = (byte)(mode == 1
                    ? domain.nativeCorner(x, y)
                    : x == 0 && y == 0 ? 0 : x == 1 && y == 0 ? 1
                        : x == 1 && y == 1 ? 2 : x == 0 && y == 1 ? 3 : -1);
            }
        }

        public boolean matches(int mode, ModelTriangleDomain domain) {
            return this.mode == mode && Objects.equals(this.domain, domain);
        }
        public int vertices() { return uv.length / 2; }
        public double u(int vertex) { return uv[vertex * 2]; }
        public double v(int vertex) { return uv[vertex * 2 + 1]; }
        public int corner(int vertex) { return corners[vertex]; }
    }

    private final List<Tile> tiles;
    private final long bytes;

    private ModelSurfaceStencil(List<Tile> tiles, long bytes) {
        this.tiles = List.copyOf(tiles); this.bytes = bytes;
    }

    public Tile tile(int index) { return tiles.get(index); }
    public int size() { return tiles.size(); }
    public long retainedBytes() { return bytes; }

    /** Compile the snapshot's tiles, or {@code null} when the snapshot has fallbacks or rejections. */
    public static ModelSurfaceStencil compile(ModelPigmentTiles.Snapshot snapshot,
            Geometry geometry) {
        if (snapshot.wholeFallback() || snapshot.rejectedPrimitiveCount() != 0) return null;
        ArrayList<Tile> result = new ArrayList<>(snapshot.tiles().size());
        // 64 bytes is the stencil's own charge; each tile then adds 96, plus 8 per UV double, plus
        // 1 per vertex for its corner byte.
        long bytes = 64;
        // Scratch arrays reused by every write call across all tiles.
        double[] cornerU = new double[16], cornerV = new double[16];
        for (ModelPigmentTiles.Tile source : snapshot.tiles()) {
            int mode = geometry.mode(source.face());
            ModelTriangleDomain domain = geometry.domain(source.face());
            ArrayList<Double> values = new ArrayList<>(24);
            double originU = (double) source.originU() / source.gridWidth();
            double originV = (double) source.originV() / source.gridHeight();
            // u1 and v1 are spans rather than end coordinates: origin 4, width 4 on a grid of 16
            // give originU 0.25 and u1 0.25.
            double u1 = (double) source.width() / source.gridWidth();
            double v1 = (double) source.height() / source.gridHeight();
            ModelSurfacePatch.Vertex sink = (u, v) -> { values.add(u); values.add(v); };
            // Modes above 1 write triangles 0 and 1 into the same vertex list; other modes write
            // only triangle 0.
            if (mode > 1) {
                for (int triangle = 0; triangle < 2; triangle++) {
                    ModelSurfacePatch.write(mode, domain, triangle, originU, originV, u1, v1,
                        cornerU, cornerV, sink);
                }
            } else {
                ModelSurfacePatch.write(mode, domain, 0, originU, originV, u1, v1,
                    cornerU, cornerV, sink);
            }
            double[] uv = new double[values.size()];
            for (int i = 0; i < uv.length; i++) uv[i] = values.get(i);
            result.add(new Tile(mode, domain, uv));
            // Six vertices give uv.length 12, so 96 + 96 + 6 = 198 bytes.
            bytes += 96L + 8L * uv.length + uv.length / 2;
        }
        return new ModelSurfaceStencil(result, bytes);
    }
}
