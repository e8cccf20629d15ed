/*
 * Generates a cloud of points from a seed. For any time it gives each point's position and
 * opacity: the cloud widens with √t, sinks, turns about the vertical axis, and each point fades
 * out before its own vanishing moment. at(t) caches the per-time values that at(i, out) reads, so
 * at(t) must run for a new time before points are read.
 */
package dev.pridaria.flow.geometry;

import java.util.SplittableRandom;

/**
 * 血雾云: 由种子确定的一组点, 随时间扩散、下沉、绕竖轴旋转并逐点淡出。
 *
 * <p>同一种子总是得到同一片云。
 */
public final class BloodCloud {

    /** 一像素 = 1/16 格。 */
    public static final double PIXEL = 1.0 / 16.0;
    /** 每片云的点数范围。 */
    public static final int FEWEST = 14, MOST = 22;

    /** 扩散幅度: 尺度 = 1 + SPREAD·√t */
    static final double SPREAD = 0.8;
    /** 每刻下沉量 (像素) */
    static final double SINK = 0.04;
    /** 旋转速度上限 (弧度/刻) */
    static final double CURL = 0.02;
    /** 单点淡出所用的刻数 */
    static final double FADE = 6.0;
    /** 单点消散时刻占寿命比例的下限 */
    static final double FIRST_GONE = 0.35;

    private final double[] dx, dy, dz;
    /** 单点消散时刻占寿命的比例: 逐点不同, 让云的边缘参差消失。 */
    private final double[] gone;
    private final double curl;
    private final int lifetime;

    public BloodCloud(long seed, int lifetime) {
        this.lifetime = Math.max(1, lifetime);
        SplittableRandom rng = new SplittableRandom(seed);
        // 14 to 22 points, inclusive.
        int n = FEWEST + rng.nextInt(MOST - FEWEST + 1);
        dx = new double[n]; dy = new double[n]; dz = new double[n]; gone = new double[n];
        for (int i = 0; i < n; i++) {
            dx[i] = gaussian(rng);
            dy[i] = gaussian(rng) * 0.6;
            dz[i] = gaussian(rng);
            // Each point vanishes between 35% and 100% of the lifetime.
            gone[i] = FIRST_GONE + 0.65 * rng.nextDouble();
        }
        // The rotation direction is random, and its speed lies between half of CURL and the full
        // CURL.
        curl = (rng.nextBoolean() ? 1 : -1) * CURL * (0.5 + 0.5 * rng.nextDouble());
    }

    /** 标准正态分布采样 (Box-Muller)。 */
    private static double gaussian(SplittableRandom rng) {
        // Keeping u above zero keeps the logarithm finite.
        double u = Math.max(1e-12, rng.nextDouble());
        double v = rng.nextDouble();
        return Math.sqrt(-2.0 * Math.log(u)) * Math.cos(2.0 * Math.PI * v);
    }

    public int motes() { return dx.length; }
    /** 云存在的总刻数。 */
    public int lifetime() { return lifetime; }

    /** t 刻时的扩散尺度。 */
    static double spread(double t) { return 1 + SPREAD * Math.sqrt(Math.max(0, t)); }

    /** 云的最大半径 (格)。 */
    public double reach() { return (spread(lifetime) * 4 + 1) * PIXEL; }

    /** out[0..2] ← 第 i 点在 t 刻相对中心的坐标 (格); 返回其不透明度 (0..1)。 */
    public float at(int i, double t, double[] out) { at(t); return at(i, out); }

    // 两段式: 先按刻算好共用量, 再逐点计算
    private double atT = Double.NaN, spreadAt, cosAt, sinAt, paleAt;

    public void at(double t) {
        // atT starts as NaN, which equals nothing, so the first call always computes.
        if (t == atT) return; atT = t;
        spreadAt = spread(t);
        double ang = curl * t; cosAt = Math.cos(ang); sinAt = Math.sin(ang);
        // Opacity stays full until the spread reaches 2, around t 1.56, and then falls as
        // 2/spread.
        paleAt = Math.min(1.0, 2.0 / spreadAt);
    }

    public float at(int i, double[] out) {
        double t = atT;
        double x = dx[i]*cosAt - dz[i]*sinAt, z = dx[i]*sinAt + dz[i]*cosAt;
        out[0] = x * spreadAt * PIXEL; out[1] = (dy[i]*spreadAt - SINK*t) * PIXEL; out[2] = z * spreadAt * PIXEL;
        // 到达该点的消散时刻前 FADE 刻内线性淡出
        double own = Math.max(0, Math.min(1, (gone[i]*lifetime - t) / FADE));
        return (float) (paleAt * own);
    }

}
