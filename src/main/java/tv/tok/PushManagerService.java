/*
 * Binder interface for delivering a push message across processes through the single deliverPush
 * call, which returns a boolean. PushManagerStub is the receiving side: it registers the
 * descriptor, unpacks transaction 1 into deliverPush and writes the result back. asInterface hands
 * callers either the local stub or a PushManagerProxy, which packs the same arguments into a
 * parcel and sends transaction 1. The proxy's write order and the stub's read order must match
 * exactly.
 */
package tv.tok;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PushManagerService extends IInterface {
    boolean deliverPush(String str, String str2, int i, String str3, String str4) throws RemoteException;

    public static abstract class PushManagerStub extends Binder implements PushManagerService {
        public PushManagerStub() {
            attachInterface(this, "tv.tok.TokTvPushManagerServiceBinder");
        }

        /**
         * Returns null for a null binder. It returns the object itself when queryLocalInterface
         * finds a PushManagerService for the descriptor, and a proxy otherwise.
         */
        public static PushManagerService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("tv.tok.TokTvPushManagerServiceBinder");
            if (iin == null || !(iin instanceof PushManagerService)) {
                return new PushManagerProxy(obj);
            }
            return (PushManagerService) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // z ends up equal to _result, so the reply holds 1 for true and 0 for false.
            boolean z = true;
            String descriptor = "tv.tok.TokTvPushManagerServiceBinder";
            switch (code) {
                case 1:
                    // Checks the interface token the proxy wrote before any argument is read.
                    data.enforceInterface(descriptor);
                    // Arguments are read in the proxy's write order: string, string, int, string,
                    // string.
                    boolean _result = deliverPush(data.readString(), data.readString(), data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    if (!_result) {
                        z = false;
                    }
                    reply.writeInt(z ? 1 : 0);
                    return true;
                // For this code the stub only writes its descriptor string as the reply.
                case 1598968902:
                    reply.writeString(descriptor);
                    return true;
                default:
                    // Any other code is left to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class PushManagerProxy implements PushManagerService {
            private IBinder remote;

            PushManagerProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public boolean deliverPush(String imageUrl, String senderId, int notificationId, String title, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("tv.tok.TokTvPushManagerServiceBinder");
                    data.writeString(imageUrl);
                    data.writeString(senderId);
                    data.writeInt(notificationId);
                    data.writeString(title);
                    data.writeString(message);
                    // Code 1 selects deliverPush on the stub, and flags 0 make the call wait for
                    // the reply.
                    this.remote.transact(1, data, reply, 0);
                    // Rethrows an exception reported by the remote side before the result int is
                    // read.
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    // Both parcels come from Parcel.obtain and are recycled whether the call
                    // succeeds or throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
