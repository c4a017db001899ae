/*
 * Describes an image made of one, three or four planes, each given as a buffer, a buffer length
 * and a stride. The private constructors differ only in plane count. Each fills three parallel
 * arrays sized exactly to that count, so index i of planes, lengths and strides describes the same
 * plane. planes.length therefore tells a reader how many planes there are. All fields are public
 * and mutable after construction.
 */
package com.taltenex.xr.sdk.base;

import java.nio.ByteBuffer;

public class XRImage {
    public int width;
    public int height;
    public int[] strides;
    public ByteBuffer[] planes;
    public int[] lengths; // the length of the ByteBuffer

    /**
     * Single-plane form: each array has length one.
     */
    private XRImage(int width, int height, ByteBuffer plane1, int length1, int stride1){
        this.width = width;
        this.height = height;
        strides = new int[1];
        planes = new ByteBuffer[1];
        lengths = new int[1];
        planes[0] = plane1;
        lengths[0] = length1;
        strides[0] = stride1;
    }

    /**
     * Three-plane form: planes are stored in the order the arguments are passed.
     */
    private XRImage(int width, int height,
                   ByteBuffer plane1, int length1, int stride1,
                   ByteBuffer plane2, int length2, int stride2,
                   ByteBuffer plane3, int length3, int stride3) {
        this.width = width;
        this.height = height;
        strides = new int[3];
        planes = new ByteBuffer[3];
        lengths = new int[3];
        planes[0] = plane1;
        planes[1] = plane2;
        planes[2] = plane3;
        lengths[0] = length1;
        lengths[1] = length2;
        lengths[2] = length3;
        strides[0] = stride1;
        strides[1] = stride2;
        strides[2] = stride3;
    }

    /**
     * Four-plane form, using the same positional layout as the three-plane form plus a fourth
     * slot.
     */
    private XRImage(int width, int height,
                   ByteBuffer plane1, int length1, int stride1,
                   ByteBuffer plane2, int length2, int stride2,
                   ByteBuffer plane3, int length3, int stride3,
                   ByteBuffer plane4, int length4, int stride4) {
        this.width = width;
        this.height = height;
        strides = new int[4];
        planes = new ByteBuffer[4];
        lengths = new int[4];
        planes[0] = plane1;
        planes[1] = plane2;
        planes[2] = plane3;
        planes[3] = plane4;
        lengths[0] = length1;
        lengths[1] = length2;
        lengths[2] = length3;
        lengths[3] = length4;
        strides[0] = stride1;
        strides[1] = stride2;
        strides[2] = stride3;
        strides[3] = stride4;
    }
}
