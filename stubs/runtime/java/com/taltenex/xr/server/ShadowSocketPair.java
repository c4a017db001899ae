/*
 * Robolectric shadow of ParcelFileDescriptor for the glasses runtime stand-in: createSocketPair
 * gives two real connected sockets (socketpair(2), in the runtime stand-in's native library), whose
 * descriptors getFd, getFileDescriptor, dup, detachFd and close handle. Descriptors of files keep
 * Robolectric's own behaviour.
 */
package com.taltenex.xr.server;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;

@Implements(ParcelFileDescriptor.class)
public class ShadowSocketPair extends ShadowParcelFileDescriptor {
    private FileDescriptor mSocket;
    private boolean mOwned;

    @Implementation
    protected static ParcelFileDescriptor[] createSocketPair() throws IOException {
        System.loadLibrary("TalteNexXRRuntime");
        int[] fds = socketPair();
        return new ParcelFileDescriptor[] {wrap(fds[0]), wrap(fds[1])};
    }

    private static ParcelFileDescriptor wrap(int fd) {
        FileDescriptor socket = new FileDescriptor();
        ReflectionHelpers.setField(socket, "fd", fd);
        ParcelFileDescriptor descriptor = new ParcelFileDescriptor(socket);
        ShadowSocketPair shadow = Shadow.extract(descriptor);
        shadow.mSocket = socket;
        shadow.mOwned = true;
        return descriptor;
    }

    @Implementation
    @Override
    protected int getFd() {
        return mSocket != null ? (int) ReflectionHelpers.getField(mSocket, "fd") : super.getFd();
    }

    @Implementation
    @Override
    protected FileDescriptor getFileDescriptor() {
        return mSocket != null ? mSocket : super.getFileDescriptor();
    }

    /** A descriptor of its own for the same socket, as binder gives a service in another process. */
    @Implementation
    @Override
    protected ParcelFileDescriptor dup() throws IOException {
        return mSocket != null ? wrap(dupSocket(getFd())) : super.dup();
    }

    /** The socket now belongs to the caller: the descriptor is closed without closing it. */
    @Implementation
    protected int detachFd() throws IOException {
        int fd = getFd();
        ReflectionHelpers.setField(mSocket, "fd", -1);
        mOwned = false;
        super.close();
        return fd;
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        if (mSocket == null) {
            super.close();
        } else if (mOwned) {
            mOwned = false;
            new FileOutputStream(mSocket).close();
        }
    }

    private static native int[] socketPair();
    private static native int dupSocket(int fd) throws IOException;
}
