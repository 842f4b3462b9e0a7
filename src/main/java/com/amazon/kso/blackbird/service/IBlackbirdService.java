/*
 * Carries five calls from client apps to the ad service over Binder. Each Proxy method obtains a
 * parcel from start, which writes the token and the request context. The method then appends its
 * own arguments, and call transacts synchronously and recycles both parcels. Stub.onTransact
 * checks the token and reads the context once for all five codes, then dispatches on the code and
 * reads the remaining arguments in the order Proxy wrote them. A change to the argument layout
 * must be made on both sides at once.
 */
package com.amazon.kso.blackbird.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.events.BaseEvent;

import java.util.List;

/**
 * Binder interface that client apps bind to. Stub is extended by BlackbirdServiceImpl, and Proxy
 * forwards calls made through a remote IBinder. A model object travels as a non-null marker int
 * followed by its BlackbirdCommonBase parcel, or as 0 for null.
 */
public interface IBlackbirdService extends IInterface {
    public abstract void getAd(AdRequestContext context, String placement, IBlackbirdResponseHandler handler) throws RemoteException;

    public abstract void reportImpression(AdRequestContext context, BlackbirdAd ad) throws RemoteException;

    public abstract void reportClick(AdRequestContext context, BlackbirdAd ad) throws RemoteException;

    public abstract void preloadAds(AdRequestContext context) throws RemoteException;

    public abstract void reportEvents(AdRequestContext context, List<BaseEvent> events) throws RemoteException;

    public abstract static class Stub extends Binder implements IBlackbirdService {
        private static final String DESCRIPTOR = "com.amazon.kso.blackbird.service.IBlackbirdService";
        /**
         * The codes run from 1 to 5 without gaps; the range check in onTransact depends on that,
         * so a new call needs the next number and a new upper bound.
         */
        static final int TRANSACTION_getAd = 1;
        static final int TRANSACTION_reportImpression = 2;
        static final int TRANSACTION_reportClick = 3;
        static final int TRANSACTION_preloadAds = 4;
        static final int TRANSACTION_reportEvents = 5;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IBlackbirdService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Within the same process the local object is returned directly and no parcel is used;
            // otherwise calls go through Proxy.
            return (iin != null && iin instanceof IBlackbirdService) ? (IBlackbirdService) iin : new Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION lies outside 1..5, so it is answered here, before the range
            // check would pass it on.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Unknown codes reach Binder's default handling before enforceInterface is called, so
            // the token is read only for the five calls defined here.
            if (code < TRANSACTION_getAd || code > TRANSACTION_reportEvents) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            // Every call starts with the request context.
            AdRequestContext _arg0 = (data.readInt() != 0) ? AdRequestContext.CREATOR.createFromParcel(data) : null;
            switch (code) {
                case TRANSACTION_getAd:
                    String _arg1 = data.readString();
                    // A null binder gives a null handler. A handler from another process is
                    // wrapped in a response Proxy, through which updateAds is later sent back to
                    // that process.
                    this.getAd(_arg0, _arg1, IBlackbirdResponseHandler.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_reportImpression:
                    // reportImpression and reportClick share one layout, a marker int and then the
                    // ad, and differ only in the method they call.
                    this.reportImpression(_arg0, (data.readInt() != 0) ? BlackbirdAd.CREATOR.createFromParcel(data) : null);
                    break;
                case TRANSACTION_reportClick:
                    this.reportClick(_arg0, (data.readInt() != 0) ? BlackbirdAd.CREATOR.createFromParcel(data) : null);
                    break;
                case TRANSACTION_preloadAds:
                    this.preloadAds(_arg0);
                    break;
                // Only code 5 gets here, because the range check already sent every other code
                // away.
                default:
                    this.reportEvents(_arg0, data.createTypedArrayList(BaseEvent.CREATOR));
                    break;
            }
            // All five methods are void, but each call still gets a reply, which Proxy's
            // readException checks.
            reply.writeNoException();
            return true;
        }

        static class Proxy implements IBlackbirdService {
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

            public void getAd(AdRequestContext context, String placement, IBlackbirdResponseHandler handler) throws RemoteException {
                Parcel _data = start(context);
                _data.writeString(placement);
                // A null handler is sent as a null binder, and onTransact turns it back into a
                // null handler.
                _data.writeStrongBinder(handler != null ? handler.asBinder() : null);
                call(TRANSACTION_getAd, _data);
            }

            public void reportImpression(AdRequestContext context, BlackbirdAd ad) throws RemoteException {
                Parcel _data = start(context);
                writeModel(_data, ad);
                call(TRANSACTION_reportImpression, _data);
            }

            public void reportClick(AdRequestContext context, BlackbirdAd ad) throws RemoteException {
                Parcel _data = start(context);
                writeModel(_data, ad);
                call(TRANSACTION_reportClick, _data);
            }

            public void preloadAds(AdRequestContext context) throws RemoteException {
                // The preload call carries nothing beyond the token and the context.
                call(TRANSACTION_preloadAds, start(context));
            }

            public void reportEvents(AdRequestContext context, List<BaseEvent> events) throws RemoteException {
                Parcel _data = start(context);
                // A null list is written with a count of -1 and read back by createTypedArrayList
                // as null, not as an empty list.
                _data.writeTypedList(events);
                call(TRANSACTION_reportEvents, _data);
            }

            /**
             * Each call begins with a fresh parcel holding the token and then the context, which
             * is the fixed prefix onTransact reads before it dispatches on the code.
             */
            private Parcel start(AdRequestContext context) {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                writeModel(_data, context);
                return _data;
            }

            /**
             * Takes BlackbirdCommonBase, so the same code writes contexts and ads; flags of 0 mean
             * a plain write, not a return value.
             */
            private static void writeModel(Parcel _data, BlackbirdCommonBase model) {
                if (model != null) {
                    _data.writeInt(1);
                    model.writeToParcel(_data, 0);
                } else {
                    _data.writeInt(0);
                }
            }

            /**
             * call takes ownership of _data and recycles it, so a caller must not touch that
             * parcel after passing it in.
             */
            private void call(int code, Parcel _data) throws RemoteException {
                Parcel _reply = Parcel.obtain();
                try {
                    // Flags 0 make the call synchronous: it blocks until the remote call returns.
                    mRemote.transact(code, _data, _reply, 0);
                    // Rethrows an exception the service wrote in place of writeNoException.
                    _reply.readException();
                } finally {
                    // Both parcels return to the pool even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
