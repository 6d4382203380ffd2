// Stand-in for Minecraft's RandomSource: a source of random numbers.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    double m_188500_();

    float m_188501_();

    int m_188503_(int bound);

    long nextLong();

    boolean nextBoolean();

    /** A number from min to max, both included. */
    default int m_216332_(int min, int max) {
        return min + m_188503_(max - min + 1);
    }

    /** A java.util.Random with that seed, so runs repeat. */
    static RandomSource m_216335_(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            public double m_188500_() { return random.nextDouble(); }

            public float m_188501_() { return random.nextFloat(); }

            public int m_188503_(int bound) { return random.nextInt(bound); }

            public long nextLong() { return random.nextLong(); }

            public boolean nextBoolean() { return random.nextBoolean(); }
        };
    }
}
