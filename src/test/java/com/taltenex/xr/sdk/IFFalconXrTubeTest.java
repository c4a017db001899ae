/*
 * Checks the binder marshalling of IFFalconXrTube.Connect. A Stub subclass records each
 * ParcelFileDescriptor it receives. A plain Binder that forwards transactions to it makes
 * asInterface build a proxy instead of returning the stub. A file sent through that proxy arrives
 * readable, and null arrives as null.
 */
package com.taltenex.xr.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IFFalconXrTubeTest {
    /**
     * The stub records descriptors in call order, so the test can check what each Connect
     * delivered.
     */
    private static class Tube extends IFFalconXrTube.Stub {
        final List<ParcelFileDescriptor> received = new ArrayList<>();

        @Override
        public void Connect(ParcelFileDescriptor fd) {
            received.add(fd);
        }
    }

    /** The stub as another process sees it: a binder that only passes transactions on. */
    private static IBinder remote(IBinder stub) {
        // This Binder has no local interface, so asInterface treats it as remote and wraps it in a
        // proxy that marshals every call into a Parcel.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void connectCarriesTheDescriptorFromProxyToStub() throws Exception {
        Tube tube = new Tube();
        // Given the stub itself, asInterface finds the local interface and returns the same
        // object.
        assertSame(tube, IFFalconXrTube.Stub.asInterface(tube));
        IFFalconXrTube proxy = IFFalconXrTube.Stub.asInterface(remote(tube));
        assertNotSame(tube, proxy);

        File file = File.createTempFile("tube", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "socket end".getBytes(StandardCharsets.UTF_8));
        ParcelFileDescriptor sent = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        proxy.Connect(sent);
        // The sender's descriptor is closed before the stub's copy is read, so the read below goes
        // through the descriptor that crossed the Parcel.
        sent.close();
        // Null is also marshalled and reaches the stub as null.
        proxy.Connect(null);

        assertEquals(2, tube.received.size());
        // Reading the received descriptor gives back the file's contents, showing it refers to the
        // same file.
        try (FileInputStream in = new FileInputStream(tube.received.get(0).getFileDescriptor())) {
            assertEquals("socket end", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertNull(tube.received.get(1));
    }
}
