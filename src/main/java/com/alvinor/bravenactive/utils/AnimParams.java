/*
 * Plain holder of four public edge coordinates, which init sets together in left, top, right,
 * bottom order.
 */
package com.alvinor.bravenactive.utils;

/**
 * The bounds the side-menu slide lays the front layout out at when the animation ends.
 */
public class AnimParams {
    public int left, top, right, bottom;

    public void init(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
