/*
 * Carries callbacks from the player service to remote clients over Binder, announcing new metadata
 * for the current tune and changes in the playing state. A sender gets the interface through
 * Stub.asInterface. Inside the same process that returns the implementing object, called directly;
 * across processes it returns a Proxy that packs the arguments into a Parcel and transacts them to
 * the Binder. The receiver extends Stub, whose onTransact unpacks each call by its transaction
 * code and invokes the matching abstract method. Both sides must share the descriptor and the two
 * codes for a call to reach the right method.
 */
package com.valdara.android.wunderradio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * Interface for a remote callback
 * By this interface, a remote activities will get infos from the player service.
 */
public interface IRemoteCallback extends IInterface
{
/** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IRemoteCallback
    {
        /**
         * The Proxy writes this as the interface token, and enforceInterface in onTransact checks
         * it; a Parcel carrying another token is rejected with a SecurityException.
         */
        private static final String DESCRIPTOR = "com.valdara.android.wunderradio.IRemoteCallback";
        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            // Registering the descriptor lets queryLocalInterface in asInterface return this
            // object when the Binder lives in the caller's own process.
            this.attachInterface(this, DESCRIPTOR);
        }
        
        /**
         * Cast an IBinder object into an IRemoteCallback interface,
         * generating a proxy if needed.
         */
        public static IRemoteCallback asInterface(IBinder obj)
        {
            // A null binder yields null rather than a Proxy.
            if ((obj==null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null))&&(iin instanceof IRemoteCallback)) {
                return ((IRemoteCallback)iin);
            }
            return new IRemoteCallback.Stub.Proxy(obj);
        }
        public IBinder asBinder()
        {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            boolean result = true;
            
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    // Answers with the descriptor so a caller can check which interface this
                    // Binder implements.
                    reply.writeString(DESCRIPTOR);
                    result = true;
                    break;
                }

                case TRANSACTION_metaDataChanged:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The map is read with this class's class loader so that values of the app's
                    // own Parcelable types can be rebuilt.
                    Map map = data.readHashMap(getClass().getClassLoader());
                    this.metaDataChanged(map);
                    result = true;
                    break;
                }

                case TRANSACTION_stateChanged:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The Proxy encodes the flag as 1 or 0; any nonzero int is read as true.
                    this.stateChanged(0 != data.readInt());
                    result = true;
                    break;
                }

                default:
                    // Unknown codes go to Binder, which returns false for codes it does not
                    // handle.
                    result = super.onTransact(code, data, reply, flags);
            }

            return result;
        }

        /**
         * These codes pair each Proxy call with its case in onTransact: metaDataChanged takes the
         * first call code and stateChanged the next.
         */
        static final int TRANSACTION_stateChanged = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_metaDataChanged = IBinder.FIRST_CALL_TRANSACTION;

        private static class Proxy implements IRemoteCallback
        {
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            public void metaDataChanged(Map options) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeMap(options);
                    // FLAG_ONEWAY with a null reply makes transact return without waiting for the
                    // receiver, so an exception thrown in the client's metaDataChanged does not
                    // reach this caller.
                    mRemote.transact(Stub.TRANSACTION_metaDataChanged, _data, null, IBinder.FLAG_ONEWAY);
                }
                finally
                {
                    // The Parcel goes back to the pool even when transact throws.
                    _data.recycle();
                }
            }

            public void stateChanged(boolean playing) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(playing?1:0);
                    mRemote.transact(Stub.TRANSACTION_stateChanged, data, null, IBinder.FLAG_ONEWAY);
                }
                finally
                {
                    data.recycle();
                }
            }
        }
    }

    /**
     * Notify the client that the meta data of the current tune has been changed.
     */
    public void metaDataChanged(Map options) throws RemoteException;
    /**
     * Notify the client that the playing state has been changed.
     *
     * @param playing True if playing.
     */
    public void stateChanged(boolean playing) throws RemoteException;
}
