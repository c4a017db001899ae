/*
 * Stand-in for the glasses runtime's MonitorService binder (the runtime is the device side and is
 * not rebuilt here). Connect keeps a copy of the socket end that the SDK hands over, and the send
 * methods write device events through it, one text line each, which the runtime's native side
 * reads: "state CODE", "imu ACC GYRO MAG TIME", "vsync", "frame WIDTH HEIGHT EXPOSURE" and
 * "pose QX QY QZ QW PX PY PZ".
 */
package com.taltenex.xr.server.service;

import android.os.ParcelFileDescriptor;

import com.taltenex.xr.sdk.IFFalconXrTube;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public class MonitorService extends IFFalconXrTube.Stub {
    private ParcelFileDescriptor mSocket;
    private OutputStream mOut;

    @Override
    public void Connect(ParcelFileDescriptor fd) {
        // A service in another process gets its own copy of the descriptor, which stays open when
        // the SDK closes the one it sent.
        try {
            mSocket = fd == null ? null : fd.dup();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        mOut = mSocket == null ? null : new FileOutputStream(mSocket.getFileDescriptor());
    }

    public void sendState(int code) {
        send("state " + code);
    }

    public void sendImu(float[] acc, float[] gyro, float[] mag, long timeNs) {
        send("imu " + join(acc) + " " + join(gyro) + " " + join(mag) + " " + timeNs);
    }

    public void sendVsync() {
        send("vsync");
    }

    public void sendFrame(int width, int height, long exposure) {
        send("frame " + width + " " + height + " " + exposure);
    }

    public void sendPose(float[] quaternion, float[] position) {
        send("pose " + join(quaternion) + " " + join(position));
    }

    private static String join(float[] values) {
        StringBuilder text = new StringBuilder();
        for (float value : values)
            text.append(text.length() == 0 ? "" : " ").append(value);
        return text.toString();
    }

    private synchronized void send(String line) {
        try {
            mOut.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
