package dev.pridaria.flow.geometry;

/** Runs the body preparation path on synthetic input, so its first real use finds it compiled. */
public final class KernelWarmup {
    private KernelWarmup() {}

    public static int run(int rounds) {
        ModelPreparationKernel kernel = new ModelPreparationKernel();
        for (int i = 0; i < rounds; i++) kernel.warmup();
        return Math.max(0, rounds);
    }
}
