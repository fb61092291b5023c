package com.melmetro.android.game.yopuzzle;

/**
 * Random values are drawn once per instance, in the range [0, 1).
 */
public class Jitter {

    public float randomX = (float) Math.random();
    public int stepX;
    public int countX = 0;

    public float randomY = (float) Math.random();
    public int stepY;
    public int countY = 0;

    Jitter() {
    }

}
