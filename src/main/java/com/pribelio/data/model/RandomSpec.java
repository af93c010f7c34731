/*
 * Stores a seed, label, index and value array; random is made with the no-argument constructor,
 * not from seed.
 */
package com.pribelio.data.model;

import java.util.Random;

public final class RandomSpec {
    public Random random;
    public long seed;
    public String label;
    public int index;
    public int[] values;
    public RandomSpec(long seed, String label, int[] values) {
        this.seed = seed;
        this.label = label;
        this.values = values;
        this.random = new Random();
    }
}
