// Stand-in for the binder interface of the on-device PMET metrics service
// (com.amazon.client.metrics.IMetricsService). In-process only: asInterface gives the local
// object; the host driver binds com.amazon.kso.blackbird.stub.StubMetricsService for the intent
// com.amazon.client.metrics.bind.
package com.amazon.client.metrics;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface IMetricsService extends IInterface {
    void record(int priority, String programName, String sourceName, long timestamp, List<DataPointEnvelope> envelopes)
            throws RemoteException;

    abstract class Stub extends Binder implements IMetricsService {
        private static final String DESCRIPTOR = "com.amazon.client.metrics.IMetricsService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMetricsService asInterface(IBinder binder) {
            return binder == null ? null : (IMetricsService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
