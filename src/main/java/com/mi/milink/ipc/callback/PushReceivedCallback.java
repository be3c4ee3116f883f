/*
 * Defines a Binder callback through which one process hands a PacketData push to another. A caller
 * gets an instance from Stub.asInterface. In the receiving process, a Stub subclass implements
 * onPushReceived, and Binder delivers incoming calls to its onTransact, which unpacks the argument
 * and invokes it. Across processes the caller holds a Proxy instead, which writes the argument
 * into a Parcel and transacts. If the remote side does not handle the call and a process-wide
 * default implementation was registered, the Proxy calls that default instead.
 */
package com.mi.milink.ipc.callback;

public interface PushReceivedCallback extends android.os.IInterface
{
  /** Default implementation for PushReceivedCallback. */
  public static class Default implements com.mi.milink.ipc.callback.PushReceivedCallback
  {
    /**
     * Ignores the push; asBinder below returns null, so this object cannot be passed over Binder.
     */
    @Override public void onPushReceived(com.mi.milink.sdk.aidl.PacketData data) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.mi.milink.ipc.callback.PushReceivedCallback
  {
    private static final java.lang.String DESCRIPTOR = "com.mi.milink.ipc.callback.PushReceivedCallback";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registering the descriptor lets queryLocalInterface on this Binder return the object
      // itself, which asInterface relies on to skip the proxy within one process.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.mi.milink.ipc.callback.PushReceivedCallback interface,
     * generating a proxy if needed.
     */
    public static com.mi.milink.ipc.callback.PushReceivedCallback asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      // A non-null result means the Binder lives in this process, so calls go straight to the
      // object without any marshalling.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.mi.milink.ipc.callback.PushReceivedCallback))) {
        return ((com.mi.milink.ipc.callback.PushReceivedCallback)iin);
      }
      return new com.mi.milink.ipc.callback.PushReceivedCallback.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    /**
     * The default can be set only once: any call after a successful one throws, even with null,
     * and a null first argument returns false and leaves it unset.
     */
    public static boolean setDefaultImpl(com.mi.milink.ipc.callback.PushReceivedCallback impl) {
      if (Stub.Proxy.sDefaultImpl != null) {
        throw new IllegalStateException("setDefaultImpl() called twice");
      }
      if (impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.mi.milink.ipc.callback.PushReceivedCallback getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_onPushReceived:
        {
          // Checks the token written by writeInterfaceToken in the Proxy, rejecting calls made for
          // another interface.
          data.enforceInterface(descriptor);
          com.mi.milink.sdk.aidl.PacketData _arg0;
          // Mirrors the Proxy's layout: a leading 0 means the argument was null, and any other
          // value means a PacketData follows.
          if ((0!=data.readInt())) {
            _arg0 = com.mi.milink.sdk.aidl.PacketData.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          this.onPushReceived(_arg0);
          reply.writeNoException();
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.mi.milink.ipc.callback.PushReceivedCallback
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public void onPushReceived(com.mi.milink.sdk.aidl.PacketData data) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((data!=null)) {
            _data.writeInt(1);
            data.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          // Flags 0 makes this a two-way call that waits for the reply; false means the remote did
          // not handle this transaction code.
          boolean _status = mRemote.transact(Stub.TRANSACTION_onPushReceived, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onPushReceived(data);
            return;
          }
          // Rethrows an exception the remote side reported, and returns normally after
          // writeNoException.
          _reply.readException();
        }
        finally {
          // Both parcels go back to the pool on every path, including a thrown exception.
          _reply.recycle();
          _data.recycle();
        }
      }
      public static com.mi.milink.ipc.callback.PushReceivedCallback sDefaultImpl;
    }
    static final int TRANSACTION_onPushReceived = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
  }
  public void onPushReceived(com.mi.milink.sdk.aidl.PacketData data) throws android.os.RemoteException;
}
