/*
 * Stores a pose as a rotation quaternion [x, y, z, w] plus a position array. The getters turn the
 * stored rotation into right-handed or left-handed quaternions and 4x4 column-major matrices.
 * Every getter allocates a new array, so callers may modify results without touching the stored
 * rotation. rotation must hold at least four elements, or the getters throw
 * ArrayIndexOutOfBoundsException.
 */
package com.taltenex.xr.sdk.base;

public class FXRPoseInfo {
    private float[] rotation;
    private float[] position;

    private FXRPoseInfo(){
    }


    /**
     * get quaternion (rotation)
     * rightHand: right-hand(Y), three clockwise
     * @return  [x, y, z, w]
     */
    public float[] GetQuaternion(){
        // Copying element by element means later writes to the returned array cannot alter the
        // stored rotation.
        float[] quaternion = new float[4];
        quaternion[0] = rotation[0];
        quaternion[1] = rotation[1];
        quaternion[2] = rotation[2];
        quaternion[3] = rotation[3];
        return quaternion;
    }

    /**
     * rightHand: right-hand(Y), three clockwise
     * @return 4x4 rotation matrix, column-major
     */
    public float[] GetRotationMatrix(){
        // Entries are placed at index column*4+row, so R(0,1) lands in temp[4]. For example, the
        // identity quaternion (0,0,0,1) gives 1 at indices 0, 5, 10 and 15 and 0 everywhere else.
        // The formulas assume a unit quaternion; a non-unit one produces a scaled matrix.
        float[] temp = new float[16];
        float x = rotation[0];
        float y = rotation[1];
        float z = rotation[2];
        float w = rotation[3];
        /*
            Returns a rotation matrix from the quaternion.
            matrix   R(0,0)   R(0,1)   R(0,2)   R(0,3)
                     R(1,0)   R(1,1)   R(1,2)   R(1,3)
                     R(2,0)   R(2,1)   R(2,2)   R(2,3)
                     R(3,0)   R(3,1)   R(3,2)   R(3,3)
         */
        temp[0] = 1 - 2*y*y - 2*z*z;
        temp[4] = 2*x*y - 2*w*z;
        temp[8] = 2*x*z + 2*w*y;
        temp[3] = 0;

        temp[1] = 2*x*y + 2*w*z;
        temp[5] = 1 - 2*x*x - 2*z*z;
        temp[9] = 2*y*z - 2*w*x;
        temp[7] = 0;

        temp[2] = 2*x*z - 2*w*y;
        temp[6] = 2*y*z + 2*w*x;
        temp[10] = 1 - 2*x*x - 2*y*y;
        temp[11] = 0;

        // The translation column stays zero because position is never used here, so the result is
        // rotation only.
        temp[12] = 0;
        temp[13] = 0;
        temp[14] = 0;
        temp[15] = 1;
        return temp;
    }

    /**
     * leftHand: left-hand(Y), three anticlockwise
     * @return [x, y, z, w]
     */
    public float[] GetQuaternionLeftHand(){
        float[] quaternion = new float[4];
        // Flips the sign of x and y and keeps z and w. For example, (0.1, 0.2, 0.3, 0.9) becomes
        // (-0.1, -0.2, 0.3, 0.9).
        quaternion[0] = -rotation[0];
        quaternion[1] = -rotation[1];
        quaternion[2] = rotation[2];
        quaternion[3] = rotation[3];
        return quaternion;
    }

    /**
     * leftHand: left-hand(Y), three anticlockwise
     * @return 4x4 rotation matrix, column-major
     */
    public float[] GetRotationMatirxLeftHand(){
        float[] temp = new float[16];
        // Applies the same sign flip as GetQuaternionLeftHand and then the same column-major
        // formula. The result is therefore the matrix of that left-handed quaternion.
        float x = -rotation[0];
        float y = -rotation[1];
        float z = rotation[2];
        float w = rotation[3];
        /*
            Returns a rotation matrix from the quaternion.
            matrix   R(0,0)   R(0,1)   R(0,2)   R(0,3)
                     R(1,0)   R(1,1)   R(1,2)   R(1,3)
                     R(2,0)   R(2,1)   R(2,2)   R(2,3)
                     R(3,0)   R(3,1)   R(3,2)   R(3,3)
         */
        temp[0] = 1 - 2*y*y - 2*z*z;
        temp[4] = 2*x*y - 2*w*z;
        temp[8] = 2*x*z + 2*w*y;
        temp[3] = 0;

        temp[1] = 2*x*y + 2*w*z;
        temp[5] = 1 - 2*x*x - 2*z*z;
        temp[9] = 2*y*z - 2*w*x;
        temp[7] = 0;

        temp[2] = 2*x*z - 2*w*y;
        temp[6] = 2*y*z + 2*w*x;
        temp[10] = 1 - 2*x*x - 2*y*y;
        temp[11] = 0;

        temp[12] = 0;
        temp[13] = 0;
        temp[14] = 0;
        temp[15] = 1;
        return temp;
    }
}
