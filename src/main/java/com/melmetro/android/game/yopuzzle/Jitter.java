/*
 * Keeps two curvature values drawn from Math.random() at construction, plus x, y and tab fields
 * starting at zero.
 */
package com.melmetro.android.game.yopuzzle;

public class Jitter {

    public float horizontalCurvature = (float) Math.random();
    public float x;
    public int horizontalTab = 0;

    public float verticalCurvature = (float) Math.random();
    public float y;
    public int verticalTab = 0;

    Jitter() {
    }

}
