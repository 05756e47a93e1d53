/*
 * Defines a two-method Binder interface for sending bytes to a device service and registering a
 * callback that receives its replies. Stub is the receiving side: onTransact matches each incoming
 * code, checks the interface token, unpacks the argument and calls the abstract method a subclass
 * supplies. Proxy is the calling side: it writes the token and argument into a Parcel, runs a
 * blocking transact and rethrows any exception the far side reported. asInterface chooses between
 * the two, so a caller in the same process talks to the Stub directly.
 */
package com.syvivia.mobile.android.mtservice;

public interface IDevice extends android.os.IInterface
{
    abstract public static class Stub extends android.os.Binder implements com.syvivia.mobile.android.mtservice.IDevice
    {
        private static final java.lang.String DESCRIPTOR = "com.syvivia.mobile.android.mtservice.IDevice";

        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. If the binder is a local Stub with this descriptor, it
         * is returned as is with no Parcel traffic. Otherwise the binder is wrapped in a Proxy for
         * cross-process calls.
         */
        public static com.syvivia.mobile.android.mtservice.IDevice asInterface(android.os.IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof com.syvivia.mobile.android.mtservice.IDevice))) {
                return ((com.syvivia.mobile.android.mtservice.IDevice)iin);
            }
            return new com.syvivia.mobile.android.mtservice.IDevice.Stub.Proxy(obj);
        }

        public android.os.IBinder asBinder()
        {
            return this;
        }

        /**
         * Both sides use these codes, so setCallback must stay at FIRST_CALL_TRANSACTION and send
         * one above it, or calls reach the wrong method.
         */
        final static int TRANSACTION_setCallback = android.os.IBinder.FIRST_CALL_TRANSACTION;
        final static int TRANSACTION_send = android.os.IBinder.FIRST_CALL_TRANSACTION+1;

        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_setCallback:
                {
                    // Rejects a Parcel whose leading token is not DESCRIPTOR, which is the token
                    // Proxy writes first.
                    data.enforceInterface(DESCRIPTOR);
                    com.syvivia.mobile.android.mtservice.IDeviceCallback _arg0;
                    // A null binder written by Proxy for a null callback comes back as null here,
                    // so setCallback can receive null.
                    _arg0 = com.syvivia.mobile.android.mtservice.IDeviceCallback.Stub.asInterface(data.readStrongBinder());
                    this.setCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_send:
                {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _arg0;
                    // A null array written by the caller is rebuilt as null, not as an empty
                    // array.
                    _arg0 = data.createByteArray();
                    this.send(_arg0);
                    reply.writeNoException();
                    return true;
                }
                default:
                {
                    // Unknown codes go to Binder's default handling, which returns false for them.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Holds only the remote binder. Each call gets two fresh Parcels and recycles them, so
         * calls do not share Parcel state.
         */
        private static class Proxy implements com.syvivia.mobile.android.mtservice.IDevice
        {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }

            public android.os.IBinder asBinder()
            {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            public void setCallback(com.syvivia.mobile.android.mtservice.IDeviceCallback callback) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder so the receiving side can tell it
                    // apart from a registration.
                    _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
                    // Flag 0 makes the call synchronous: the thread waits until the remote
                    // onTransact has written the reply.
                    mRemote.transact(Stub.TRANSACTION_setCallback, _data, _reply, 0);
                    // Rethrows here an exception that the remote side wrote into the reply in
                    // place of writeNoException.
                    _reply.readException();
                }
                finally {
                    // The Parcels are recycled in finally so they go back to the pool even when
                    // transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void send(byte[] data) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(data);
                    mRemote.transact(Stub.TRANSACTION_send, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    public void setCallback(com.syvivia.mobile.android.mtservice.IDeviceCallback callback) throws android.os.RemoteException;

    public void send(byte[] data) throws android.os.RemoteException;
}
