/*
 * Carries the single updateAds call from the ad service back to the client over Binder. Proxy
 * writes the interface token, the placement string and the typed ad list into a parcel and
 * transacts. Stub.onTransact reads these values back in the same order and calls the client's
 * updateAds. The write order in Proxy and the read order in onTransact must match, or the list
 * would be read from the wrong position. asInterface picks the local object when the binder lives
 * in this process, and otherwise picks a Proxy.
 */
package com.amazon.kso.blackbird.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.amazon.kso.blackbird.service.ads.BlackbirdAd;

import java.util.List;

/**
 * Binder interface the client passes with getAd; the handlers answer through updateAds. Stub is
 * extended by the client, and Proxy forwards calls made through a remote IBinder.
 */
public interface IBlackbirdResponseHandler extends IInterface {
    public abstract void updateAds(String placement, List<BlackbirdAd> ads) throws RemoteException;

    public abstract static class Stub extends Binder implements IBlackbirdResponseHandler {
        /**
         * Both sides must use this exact string: Proxy writes it as the token, and
         * enforceInterface on the Stub side rejects a parcel whose token differs.
         */
        private static final String DESCRIPTOR = "com.amazon.kso.blackbird.service.IBlackbirdResponseHandler";
        /**
         * The transaction code is 1, which is the first user code Binder allows; Proxy and
         * onTransact must agree on it.
         */
        static final int TRANSACTION_updateAds = 1;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it, so
            // asInterface returns the object itself to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IBlackbirdResponseHandler asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin != null && iin instanceof IBlackbirdResponseHandler) ? (IBlackbirdResponseHandler) iin : new Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers Binder's built-in descriptor query without reading any arguments.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_updateAds:
                    // Throws SecurityException when the token is not DESCRIPTOR, before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    // A null list travels as null.
                    List<BlackbirdAd> _arg1 = data.createTypedArrayList(BlackbirdAd.CREATOR);
                    this.updateAds(_arg0, _arg1);
                    // Marks the reply as clean so that Proxy's readException returns normally.
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static class Proxy implements IBlackbirdResponseHandler {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void updateAds(String placement, List<BlackbirdAd> ads) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(placement);
                    _data.writeTypedList(ads);
                    // Returns only after the client's updateAds has run; readException then
                    // rethrows any exception the client wrote into the reply.
                    mRemote.transact(Stub.TRANSACTION_updateAds, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
