/*
 * Stand-in for the chart library (com.github.mikephil.charting), which no package registry here
 * serves: only the members SchemeView calls. It keeps what it is given and draws nothing.
 */
package com.github.mikephil.charting.data;

public class Entry {
    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
