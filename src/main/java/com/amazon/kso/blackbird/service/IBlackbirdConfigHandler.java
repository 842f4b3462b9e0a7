/*
 * A binder interface with one one-way call, updateConfig, taking a string. Stub is the receiving
 * side: asInterface hands back the local object when the binder lives in this process and a Proxy
 * otherwise, and onTransact unpacks transaction 1 into updateConfig. Proxy is the calling side: it
 * writes the interface token and the string, transacts, and rethrows any exception reported in the
 * reply.
 */
package com.amazon.kso.blackbird.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBlackbirdConfigHandler extends IInterface {
    public abstract void updateConfig(String arg0) throws RemoteException;

    public abstract static class Stub extends Binder implements IBlackbirdConfigHandler {
        private static final String DESCRIPTOR = "com.amazon.kso.blackbird.service.IBlackbirdConfigHandler";
        /**
         * Must match the code that Proxy sends and that onTransact dispatches to updateConfig.
         */
        static final int TRANSACTION_updateConfig = 1;

        public Stub() {
            this.attachInterface(this, "com.amazon.kso.blackbird.service.IBlackbirdConfigHandler");
        }

        public static IBlackbirdConfigHandler asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface("com.amazon.kso.blackbird.service.IBlackbirdConfigHandler");
            // A binder in the same process yields its local object and calls are direct; any other
            // binder is wrapped in a Proxy, so calls go through transact.
            return (iin != null && iin instanceof IBlackbirdConfigHandler) ? (IBlackbirdConfigHandler) iin : new Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = "com.amazon.kso.blackbird.service.IBlackbirdConfigHandler";
            switch (code) {
                // Answers the binder's interface query by writing the descriptor.
                case 1598968902:
                    reply.writeString(descriptor);
                    return true;
                case 1:
                    // Rejects a parcel whose interface token differs from the descriptor, before
                    // the argument is read.
                    data.enforceInterface(descriptor);
                    String _arg0 = data.readString();
                    this.updateConfig(_arg0);
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static class Proxy implements IBlackbirdConfigHandler {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.amazon.kso.blackbird.service.IBlackbirdConfigHandler";
            }

            public void updateConfig(String config) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.amazon.kso.blackbird.service.IBlackbirdConfigHandler");
                    _data.writeString(config);
                    // Flags of 0 make the call wait for the reply, so readException can rethrow an
                    // exception reported by the remote side.
                    mRemote.transact(IBlackbirdConfigHandler.Stub.TRANSACTION_updateConfig, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Both parcels are recycled in finally, even when transact or readException
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
