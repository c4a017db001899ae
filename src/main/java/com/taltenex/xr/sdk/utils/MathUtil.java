/*
 * Converts between pose and camera representations using plain float arrays. A quaternion plus a
 * position becomes a 4x4 rigid transform, and a projection matrix and a 3x3 intrinsic matrix K
 * convert into each other. toKMatrix reads a flat 16-element array at column-major indices, and
 * toProjectionMatrix writes a row-major float[4][4] with the same layout. At 640x480 the two
 * reverse each other for the focal, center and skew terms.
 */
package com.taltenex.xr.sdk.utils;

/**
 * 相机相关的矩阵计算工具
 */
public class MathUtil {
    /**
     * The quaternion is read in w,x,y,z order. For example, (1,0,0,0) with position (1,2,3) gives
     * an identity rotation with last column (1,2,3,1). Arrays shorter than 4 and 3 throw
     * ArrayIndexOutOfBoundsException.
     */
    public static float[][] toTransformMatrix(float[] VInsTquatWc, float[] VInsTposeWc) {
        // 解析四元数
        float qw = VInsTquatWc[0];
        float qx = VInsTquatWc[1];
        float qy = VInsTquatWc[2];
        float qz = VInsTquatWc[3];

        // 计算旋转矩阵
        float[][] rotationMatrix = new float[3][3];
        // This is the unit-quaternion rotation formula with no normalization, so a non-unit
        // quaternion yields a scaled, non-orthogonal matrix.
        rotationMatrix[0][0] = 1 - 2 * (qy * qy + qz * qz);
        rotationMatrix[0][1] = 2 * (qx * qy - qz * qw);
        rotationMatrix[0][2] = 2 * (qx * qz + qy * qw);
        rotationMatrix[1][0] = 2 * (qx * qy + qz * qw);
        rotationMatrix[1][1] = 1 - 2 * (qx * qx + qz * qz);
        rotationMatrix[1][2] = 2 * (qy * qz - qx * qw);
        rotationMatrix[2][0] = 2 * (qx * qz - qy * qw);
        rotationMatrix[2][1] = 2 * (qy * qz + qx * qw);
        rotationMatrix[2][2] = 1 - 2 * (qx * qx + qy * qy);

        // 将旋转矩阵与平移向量相结合
        float[][] transformMatrix = new float[4][4];
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 3; ++j) {
                transformMatrix[i][j] = rotationMatrix[i][j];
            }
        }
        transformMatrix[0][3] = VInsTposeWc[0];
        transformMatrix[1][3] = VInsTposeWc[1];
        transformMatrix[2][3] = VInsTposeWc[2];
        // These entries are already 0 by Java default; assigning them spells out the homogeneous
        // row 0,0,0,1.
        transformMatrix[3][0] = 0;
        transformMatrix[3][1] = 0;
        transformMatrix[3][2] = 0;
        transformMatrix[3][3] = 1;

        return transformMatrix;
    }

    // 由投影矩阵还原640x480分辨率下的相机内参矩阵
    public static float[][] toKMatrix(float[] matrix) {
        // The size is fixed at 640x480 whatever the projection came from, so the resulting K is in
        // pixels of that size only.
        float width = 640;
        float height = 480;
        // Indices 0, 5, 8, 9 and 4 are the column-major positions of (0,0), (1,1), (0,2), (1,2)
        // and (0,1). With matrix[0]=1.0, matrix[5]=1.5 and matrix[8]=matrix[9]=0, the result is
        // f_x=320, f_y=360, c_x=320 and c_y=240.
        float f_x = matrix[0] * width * 0.5f;
        float f_y = matrix[5] * height * 0.5f;
        float c_x = (1.0f - matrix[8]) * width * 0.5f;
        float c_y = (1.0f + matrix[9]) * height * 0.5f;
        float s = -matrix[4] * width * 0.5f;
        float[][] kMatrix = new float[3][3];
        kMatrix[0][0] = f_x;
        kMatrix[0][1] = s;
        kMatrix[0][2] = c_x;
        kMatrix[1][0] = 0.0f;
        kMatrix[1][1] = f_y;
        kMatrix[1][2] = c_y;
        kMatrix[2][0] = 0.0f;
        kMatrix[2][1] = 0.0f;
        kMatrix[2][2] = 1.0f;
        return kMatrix;
    }

    /**
     * This is the inverse of toKMatrix for a given image size. Entries left unassigned stay 0,
     * including [3][3], as a perspective matrix needs.
     */
    public static float[][] toProjectionMatrix(float[][] KMatrix, float width, float height, float near, float far) {
        float[][] projectionMatrix = new float[4][4];

        // 相机内参
        float f_x = KMatrix[0][0]; // 焦距（水平方向）
        float s = KMatrix[0][1];   // 剪切
        float c_x = KMatrix[0][2]; // 图像中心（水平方向）
        float f_y = KMatrix[1][1]; // 焦距（垂直方向）
        float c_y = KMatrix[1][2]; // 图像中心（垂直方向）

        // 计算投影矩阵的元素
        float nx = 2 * f_x / width;
        float ny = 2 * f_y / height;
        float ox = (-2 * c_x + width) / width;
        float oy = (2 * c_y - height) / height;
        // far must differ from near, otherwise the float division yields infinity or NaN. With
        // near 0.1 and far 100, p7 is about -1.002 and p15 about -0.2002.
        float p7 = -(far + near) / (far - near);
        float p15 = -2 * (far * near) / (far - near);
        float p11 = -1;

        // 将计算的元素放入投影矩阵
        projectionMatrix[0][0] = nx;
        projectionMatrix[0][1] = -2 * s / width;
        projectionMatrix[0][2] = ox;
        projectionMatrix[1][1] = ny;
        projectionMatrix[1][2] = oy;
        projectionMatrix[2][2] = p7;
        projectionMatrix[2][3] = p15;
        // The -1 in row 3 copies -z into w for the perspective divide.
        projectionMatrix[3][2] = p11;

        return projectionMatrix;
    }
}
