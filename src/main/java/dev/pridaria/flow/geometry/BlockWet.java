/*
 * Advances surface wetness each tick and maps it to darkening levels. It also offers checks for
 * whether rain reaches a surface: how far down open cells run and whether overhead shapes cover
 * enough of the block.
 */
package dev.pridaria.flow.geometry;

import java.util.List;
import java.util.function.IntPredicate;

/**
 * 方块表面的湿度: 雨中不低于降雨强度, 离雨后在 dryTicks 刻内线性变干;
 * 另含按湿度压暗、雨水可达高度与遮挡覆盖的判定。
 */
public final class BlockWet {

    private BlockWet() {
    }

    /** 湿度分级数。 */
    public static final int STEPS = 4;
    public static final int DRY_TICKS = 1200;
    /** 从全湿到全干的刻数 (可在运行时调整)。 */
    public static volatile int dryTicks = DRY_TICKS;

    /** 顶面 / 侧面在最高湿度级别时的压暗比例。 */
    public static final float TOP_DARK = 0.18f, SIDE_DARK = 0.1f;

    /** 向下最多检查的格数, 以及覆盖判定所用的采样网格边长。 */
    public static final int PAST = 6, GRID = 16;

    /** 雨中至少为降雨强度 (裁剪到 [0,1]), 否则每刻线性衰减, 不低于 0。 */
    public static float next(float wet, float rain) {
        float r = Math.max(0f, Math.min(1f, rain));
        // With dryTicks 1200, wet 0.5 and rain 0 gives 0.5 − 1/1200, while rain 0.7 lifts it to
        // 0.7. Math.max(1, …) keeps a zero or negative dryTicks from dividing by zero.
        return Math.max(r, Math.max(0f, wet - 1f / Math.max(1, dryTicks)));
    }

    /** 湿度量化为 0..STEPS 级。 */
    public static int step(float wet) {
        // For example, 0.3 gives round(1.2) = 1.
        return Math.max(0, Math.min(STEPS, Math.round(wet * STEPS)));
    }

    /** 按湿度级别的颜色系数: 顶面最多压暗 TOP_DARK, 侧面最多压暗 SIDE_DARK; 0 级恒为 1。 */
    public static float factor(int step, boolean horizontal) {
        // For example, step 4 on a top face gives 0.82, and step 2 on a side gives 0.95.
        return 1f - (horizontal ? TOP_DARK : SIDE_DARK) * Math.max(0, Math.min(STEPS, step)) / STEPS;
    }

    /** floorY 是否高于 solidTopY。 */
    public static boolean reaches(int floorY, int solidTopY) {
        return floorY > solidTopY;
    }

    /** 从 topY 向下找连续可通过的格子 (最多 PAST 格), 返回其中最低的一格。 */
    public static int lowestReached(int topY, IntPredicate passable) {
        int y = topY;
        while (y > topY - PAST && passable.test(y)) y--;
        return y + 1;
    }

    /** 覆盖不足九成时仍让雨通过。 */
    public static boolean letsBy(double coveredFraction) {
        return coveredFraction < 0.9;
    }

    /** 各轮廓 ({x0,z0,x1,z1}) 的并集在 16×16 采样网格上的覆盖比例。 */
    public static double covered(List<float[]> boxes) {
        boolean[] hit = new boolean[GRID * GRID];
        int n = 0;
        for (float[] b : boxes) {
            for (int i = 0; i < GRID; i++) {
                float x = (i + 0.5f) / GRID;
                // Bounds are inclusive and overlaps count once; a box spanning x 0..0.5 and z 0..1
                // hits 8×16 samples, giving 0.5.
                if (x < b[0] || x > b[2]) continue;
                for (int k = 0; k < GRID; k++) {
                    float z = (k + 0.5f) / GRID;
                    if (z < b[1] || z > b[3]) continue;
                    if (!hit[i * GRID + k]) { hit[i * GRID + k] = true; n++; }
                }
            }
        }
        return n / (double) (GRID * GRID);
    }
}
