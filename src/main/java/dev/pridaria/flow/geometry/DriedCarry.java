package dev.pridaria.flow.geometry;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Where a dried stain goes when its block moves.
 */
public final class DriedCarry {
    private DriedCarry() {
    }

    /**
     * A movement: block {@code from} → block {@code to}, and how each source
     * world axis lands in the destination (target axis and sign).
     */
    public record Move(double fromX, double fromY, double fromZ,
                       double toX, double toY, double toZ,
                       int[] axis, int[] sign) {
        /**
         * @param alongX the world point a {@code +1} step along x from {@code from} lands on
         * @param alongY the world point a {@code +1} step along y from {@code from} lands on
         * @param alongZ the world point a {@code +1} step along z from {@code from} lands on
         * @return the move, or {@code null} when the steps do not form an axis map
         */
        public static Move of(double[] from, double[] to,
                              double[] alongX, double[] alongY, double[] alongZ) {
            // For each source axis, pick the destination axis its unit step moved farthest along,
            // and the sign of that move. Example: alongX = to + (0, 0, -1) gives axis[0] = 2,
            // sign[0] = -1.
            int[] axis = new int[3];
            int[] sign = new int[3];
            double[][] steps = {alongX, alongY, alongZ};
            boolean[] taken = new boolean[3];
            for (int i = 0; i < 3; i++) {
                int best = 0;
                // Starting below zero means the first k is always taken, even when every distance
                // is zero.
                double most = -1;
                for (int k = 0; k < 3; k++) {
                    double d = Math.abs(steps[i][k] - to[k]);
                    if (d > most) {
                        most = d;
                        best = k;
                    }
                }
                // A step under half a block, or two source axes claiming the same target axis,
                // cannot be an axis permutation with signs.
                if (most < 0.5 || taken[best]) return null; // not a rigid axis map
                taken[best] = true;
                axis[i] = best;
                sign[i] = steps[i][best] - to[best] > 0 ? 1 : -1;
            }
            return new Move(from[0], from[1], from[2], to[0], to[1], to[2], axis, sign);
        }

        /** Where a source world point lands, written into {@code out}. */
        public void point(double x, double y, double z, double[] out) {
            // Start at the destination origin, then add each source offset onto its mapped axis
            // with its sign. Example: axis {2,1,0} and sign {-1,1,1} carry from + (0.25, 0, 0.5)
            // to to + (0.5, 0, -0.25).
            out[0] = toX;
            out[1] = toY;
            out[2] = toZ;
            double[] delta = {x - fromX, y - fromY, z - fromZ};
            for (int i = 0; i < 3; i++) {
                out[axis[i]] += sign[i] * delta[i];
            }
        }

        /** The destination frame a source frame's normal maps into. */
        public SurfaceFrame frame(SurfaceFrame frame) {
            // The normal follows its axis to the mapped axis, and its sign flips when that axis is
            // mirrored.
            int movedAxis = axis[frame.normalAxis];
            int movedSign = sign[frame.normalAxis] * frame.normalSign;
            for (SurfaceFrame candidate : SurfaceFrame.values()) {
                if (candidate.normalAxis == movedAxis && candidate.normalSign == movedSign) return candidate;
            }
            // Reached only when no SurfaceFrame has the mapped normal axis and sign.
            throw new IllegalStateException();
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Move that
                    && Double.doubleToLongBits(fromX) == Double.doubleToLongBits(that.fromX)
                    && Double.doubleToLongBits(fromY) == Double.doubleToLongBits(that.fromY)
                    && Double.doubleToLongBits(fromZ) == Double.doubleToLongBits(that.fromZ)
                    && Double.doubleToLongBits(toX) == Double.doubleToLongBits(that.toX)
                    && Double.doubleToLongBits(toY) == Double.doubleToLongBits(that.toY)
                    && Double.doubleToLongBits(toZ) == Double.doubleToLongBits(that.toZ)
                    && Objects.equals(axis, that.axis)
                    && Objects.equals(sign, that.sign);
        }

        @Override
        public int hashCode() {
            int h = Double.hashCode(fromX);
            h = h * 31 + Double.hashCode(fromY);
            h = h * 31 + Double.hashCode(fromZ);
            h = h * 31 + Double.hashCode(toX);
            h = h * 31 + Double.hashCode(toY);
            h = h * 31 + Double.hashCode(toZ);
            h = h * 31 + Objects.hashCode(axis);
            h = h * 31 + Objects.hashCode(sign);
            return h;
        }
    }

    /**
     * Re-rasterise a source block's {@code tiles} under {@code move}.
     *
     * <p>Each texel centre is carried and splatted onto the destination grid,
     * coverage adding (capped at 255) and colours mixing where texels land
     * together.
     */
    public static Map<DriedBlood.Tile, byte[]> carry(
            Map<DriedBlood.Tile, byte[]> tiles, Move move) {
        // Per destination tile, a 16×16 texel accumulator of coverage and colour.
        record Pixels(int[] amount, int[] color) {
            @Override
            public boolean equals(Object other) {
                return other instanceof Pixels that
                        && Objects.equals(amount, that.amount)
                        && Objects.equals(color, that.color);
            }

            @Override
            public int hashCode() {
                return Objects.hashCode(amount) * 31 + Objects.hashCode(color);
            }
        }
        HashMap<DriedBlood.Tile, Pixels> into = new HashMap<>();
        double[] point = new double[3];
        for (var entry : tiles.entrySet()) {
            DriedBlood.Tile tile = entry.getKey();
            byte[] bytes = entry.getValue();
            SurfaceFrame srcFrame = tile.frame();
            SurfaceFrame dstFrame = move.frame(srcFrame);
            // Coordinates are stored in millionths of a block, so 1500000 becomes 1.5.
            double height = tile.coordinate() / 1E06;
            int n = DriedBlood.count(bytes);
            for (int i = 0; i < n; i++) {
                int texel = DriedBlood.texel(bytes, i);
                // Texels are 16 per row, with column texel % 16 and row texel / 16. The +0.5 takes
                // the texel centre. Example: a = 2 and texel 17 give u = (32 + 1 + 0.5) / 16 =
                // 2.09375.
                double u = (tile.a() * 16 + texel % 16 + 0.5) / 16.0;
                double v = (tile.b() * 16 + texel / 16 + 0.5) / 16.0;
                move.point(
                        SurfaceRaster.componentFromAxes(srcFrame, height, u, v, 0),
                        SurfaceRaster.componentFromAxes(srcFrame, height, u, v, 1),
                        SurfaceRaster.componentFromAxes(srcFrame, height, u, v, 2),
                        point);
                // Rounded back to millionths, so the coordinate matches the tile key scale used by
                // the source.
                long coordinate = Math.round(point[dstFrame.normalAxis] * 1E06);
                // This inverts the centre mapping: u = 2.09375 gives 33.5 - 0.5 = 33, which is
                // tile 2, column 1. floorDiv keeps negatives in the right tile, so x = -1 falls in
                // tile -1.
                int x = (int) Math.round(point[dstFrame.uAxis] * 16.0 - 0.5);
                int z = (int) Math.round(point[dstFrame.vAxis] * 16.0 - 0.5);
                DriedBlood.Tile to = new DriedBlood.Tile(
                        dstFrame, coordinate, Math.floorDiv(x, 16), Math.floorDiv(z, 16));
                Pixels pixels = into.computeIfAbsent(to, ignored -> new Pixels(new int[256], new int[256]));
                int texelIndex = DriedBlood.texel(x, z);
                int add = DriedBlood.coverage(bytes, i);
                int rgb = DriedBlood.rgb(bytes, i);
                int was = pixels.amount()[texelIndex];
                // An empty slot takes the incoming colour unchanged. Otherwise mix receives the
                // current amount and the added coverage. Coverage is capped at 255 to fit a byte.
                pixels.color()[texelIndex] = was == 0 ? rgb
                        : DriedBlood.mix(pixels.color()[texelIndex], was, rgb, add);
                pixels.amount()[texelIndex] = Math.min(255, was + add);
            }
        }
        HashMap<DriedBlood.Tile, byte[]> out = new HashMap<>();
        into.forEach((outTile, outPixels) -> {
            byte[] encoded = DriedBlood.encode(outPixels.amount(), outPixels.color());
            // Tiles that encode returns as null are left out of the result.
            if (encoded != null) out.put(outTile, encoded);
        });
        return out;
    }
}
