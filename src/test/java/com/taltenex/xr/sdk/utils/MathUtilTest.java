/*
 * Checks MathUtil's matrix conversions against hand-worked values. It tests a unit quaternion plus
 * a position turned into a 4x4 row-indexed rigid transform, and camera intrinsics K turned into a
 * projection matrix and then read back from that matrix's column-major form.
 */
package com.taltenex.xr.sdk.utils;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class MathUtilTest {
    @Test
    public void aQuaternionAndPositionMakeARigidTransform() {
        // h = sqrt(0.5) ≈ 0.7071 equals both cos 45° and sin 45°, so {h, 0, 0, h} is a unit
        // quaternion for half the rotation angle.
        float h = (float) Math.sqrt(0.5);
        // w, x, y, z: 90 degrees about z.
        float[][] m = MathUtil.toTransformMatrix(new float[] {h, 0, 0, h}, new float[] {1, 2, 3});
        // Rows hold rotation then translation: x maps to y, so row 0 is (0, -1, 0) with position x
        // = 1 in the last column.
        assertArrayEquals(new float[] {0, -1, 0, 1}, m[0], 1e-6f);
        assertArrayEquals(new float[] {1, 0, 0, 2}, m[1], 1e-6f);
        assertArrayEquals(new float[] {0, 0, 1, 3}, m[2], 1e-6f);
        assertArrayEquals(new float[] {0, 0, 0, 1}, m[3], 0);
    }

    @Test
    public void projectionAndIntrinsicsConvertBothWaysAt640x480() {
        float[][] k = {{320, -32, 240}, {0, 360, 180}, {0, 0, 1}};
        float[][] p = MathUtil.toProjectionMatrix(k, 640, 480, 0.1f, 100);
        // The expected entries fit 2*320/640 = 1, -2*(-32)/640 = 0.1 and 1 - 2*240/640 = 0.25.
        assertArrayEquals(new float[] {1, 0.1f, 0.25f, 0}, p[0], 1e-6f);
        // Again 2*360/480 = 1.5 and 2*180/480 - 1 = -0.25.
        assertArrayEquals(new float[] {0, 1.5f, -0.25f, 0}, p[1], 1e-6f);
        // The depth row uses near 0.1 and far 100: -(100 + 0.1)/(100 - 0.1) and -2*100*0.1/(100 -
        // 0.1).
        assertArrayEquals(new float[] {0, 0, -100.1f / 99.9f, -20 / 99.9f}, p[2], 1e-6f);
        assertArrayEquals(new float[] {0, 0, -1, 0}, p[3], 0);

        // The transpose into a flat column-major array is the layout that toKMatrix is fed.
        float[] columnMajor = new float[16];
        for (int row = 0; row < 4; row++)
            for (int column = 0; column < 4; column++)
                columnMajor[column * 4 + row] = p[row][column];
        float[][] back = MathUtil.toKMatrix(columnMajor);
        for (int row = 0; row < 3; row++)
            assertArrayEquals(k[row], back[row], 1e-3f);
    }
}
