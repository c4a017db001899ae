/*
 * Binder interface with a single call, Connect, that passes a ParcelFileDescriptor across
 * processes. Stub is the receiving side. asInterface returns the local object when it is in the
 * same process and a Proxy otherwise. Proxy writes the arguments and sends TRANSACTION_Connect,
 * which onTransact reads back in the same order, so the two must change together.
 */
package com.taltenex.xr.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public interface IFFalconXrTube extends IInterface {
    void Connect(ParcelFileDescriptor fd) throws RemoteException;

    public abstract static class Stub extends Binder implements IFFalconXrTube {
        private static final String DESCRIPTOR = "com.taltenex.xr.sdk.IFFalconXrTube";
        static final int TRANSACTION_Connect = 1;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface finds it in-process
            // and asInterface skips the Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IFFalconXrTube asInterface(IBinder binder) {
            // A null binder gives null; a same-process binder is returned directly, with no
            // parceling.
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface != null && (localInterface instanceof IFFalconXrTube)) {
                return (IFFalconXrTube) localInterface;
            }
            return new Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            if (code == TRANSACTION_Connect) {
                data.enforceInterface(descriptor);
                ParcelFileDescriptor fd = null;
                // The leading int is the presence flag written by Proxy.Connect; 0 means null was
                // sent, and fd stays null.
                if (0 != data.readInt()) {
                    fd = ParcelFileDescriptor.CREATOR.createFromParcel(data);
                }

                Connect(fd);
                reply.writeNoException();
                return true;
            } else if (code == INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            } else {
                return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IFFalconXrTube {
            public static IFFalconXrTube sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public void Connect(ParcelFileDescriptor fd) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (fd != null) {
                        data.writeInt(1);
                        fd.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Falls back to the default implementation only when transact returns false
                    // and one is set. Otherwise readException rethrows any exception the remote
                    // side wrote.
                    if (!this.mRemote.transact(Stub.TRANSACTION_Connect, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().Connect(fd);
                    } else {
                        reply.readException();
                    }
                } finally {
                    // Recycled in finally, so both Parcels are released even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public static boolean setDefaultImpl(IFFalconXrTube impl) {
            // A second call throws even when impl is null. A first call with null returns false
            // and sets nothing.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        }

        public static IFFalconXrTube getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    public static class Default implements IFFalconXrTube {
        /**
         * Does nothing, and asBinder returns null.
         */
        public void Connect(ParcelFileDescriptor fd) throws RemoteException {
        }

        public IBinder asBinder() {
            return null;
        }
    }
}
