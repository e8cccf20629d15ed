// Stand-in: a plain replacement for the game's RandomSource: a seeded source of pseudo-random numbers.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() {
        return create(System.nanoTime() ^ Thread.currentThread().getId() * 0x9E3779B97F4A7C15L);
    }

    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            public void setSeed(long next) {
                random.setSeed(next);
            }

            public int nextInt(int bound) {
                return random.nextInt(bound);
            }

            public long nextLong() {
                return random.nextLong();
            }

            public float nextFloat() {
                return random.nextFloat();
            }

            public double nextDouble() {
                return random.nextDouble();
            }
        };
    }

    /**
     * The game's RandomSource also offers nextBoolean, nextGaussian, nextInt() and fork; this stub
     * lacks them.
     */
    void setSeed(long seed);

    int nextInt(int bound);

    long nextLong();

    float nextFloat();

    double nextDouble();
}
