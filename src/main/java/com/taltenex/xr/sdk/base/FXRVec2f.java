/*
 * A mutable pair of floats, set by the constructor and writable afterwards through the public
 * fields.
 */
package com.taltenex.xr.sdk.base;

public class FXRVec2f {
    public float x;
    public float y;

    public FXRVec2f(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
