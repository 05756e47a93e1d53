/*
 * Defines the Binder interface a device service uses to hand bytes back to its client, either as a
 * response or as an unsolicited notification. Stub decodes each incoming transaction by code,
 * checks the interface token, rebuilds the byte array and calls the matching abstract method.
 * Proxy does the reverse for the sending process and blocks until the reply arrives. An instance
 * of this interface is what IDevice.setCallback carries, so the Stub lives in the client and the
 * Proxy in the service.
 */
package com.syvivia.mobile.android.mtservice;

public interface IDeviceCallback extends android.os.IInterface
{
    abstract public static class Stub extends android.os.Binder implements com.syvivia.mobile.android.mtservice.IDeviceCallback
    {
        private static final java.lang.String DESCRIPTOR = "com.syvivia.mobile.android.mtservice.IDeviceCallback";

        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null stays null. An object in the same process that already implements this interface is
         * returned directly; any other binder gets a Proxy.
         */
        public static com.syvivia.mobile.android.mtservice.IDeviceCallback asInterface(android.os.IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof com.syvivia.mobile.android.mtservice.IDeviceCallback))) {
                return ((com.syvivia.mobile.android.mtservice.IDeviceCallback)iin);
            }
            return new com.syvivia.mobile.android.mtservice.IDeviceCallback.Stub.Proxy(obj);
        }

        public android.os.IBinder asBinder()
        {
            return this;
        }

        /**
         * The response code comes first and the notification code one above it; the Proxy and Stub
         * must agree on this order.
         */
        final static int TRANSACTION_onResponseReceived = android.os.IBinder.FIRST_CALL_TRANSACTION;
        final static int TRANSACTION_onNotificationReceived = android.os.IBinder.FIRST_CALL_TRANSACTION+1;

        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onResponseReceived:
                {
                    // Reading the token first means a Parcel built for another interface is
                    // refused before its bytes are read as an array.
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _arg0;
                    // createByteArray gives back null when the sender passed a null array, so
                    // handlers should expect null data.
                    _arg0 = data.createByteArray();
                    this.onResponseReceived(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onNotificationReceived:
                {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _arg0;
                    _arg0 = data.createByteArray();
                    // The handler runs on the Binder thread that received the transaction, and
                    // writeNoException is only reached if it returns normally.
                    this.onNotificationReceived(_arg0);
                    reply.writeNoException();
                    return true;
                }
                default:
                {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements com.syvivia.mobile.android.mtservice.IDeviceCallback
        {
            /**
             * The binder to the other process. asBinder returns it so the Proxy can be passed on
             * as a Binder object.
             */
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

            public void onResponseReceived(byte[] data) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(data);
                    // With flag 0 the caller waits for the reply. An exception thrown by the
                    // remote handler reaches the caller through readException.
                    mRemote.transact(Stub.TRANSACTION_onResponseReceived, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onNotificationReceived(byte[] data) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Notifications use the same layout as responses, the token then the array,
                    // and differ only in their transaction code.
                    _data.writeByteArray(data);
                    mRemote.transact(Stub.TRANSACTION_onNotificationReceived, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    // Recycling happens in finally whatever the outcome of transact.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    public void onResponseReceived(byte[] data) throws android.os.RemoteException;

    public void onNotificationReceived(byte[] data) throws android.os.RemoteException;
}
