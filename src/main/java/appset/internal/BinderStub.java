/*
 * Base Binder for callback objects: it registers itself as the local interface under the callback
 * descriptor and screens incoming transactions before handing them to dispatchTransaction.
 */
package appset.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class BinderStub extends Binder implements IInterface {
   protected BinderStub(String descriptor) {
      attachInterface(this, "com.google.android.gms.appset.internal.IAppSetIdCallback");
   }

   protected abstract boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags);

   public final IBinder asBinder() {
      return this;
   }

   public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Codes above IBinder.LAST_CALL_TRANSACTION (16777215) are system transactions, such as
      // interface queries, which Binder handles first. App codes at or below it must carry the
      // matching interface token, or enforceInterface throws SecurityException.
      if (code > 16777215) {
         if (super.onTransact(code, data, reply, flags)) {
            return true;
         }
      } else {
         data.enforceInterface(getInterfaceDescriptor());
      }
      return dispatchTransaction(code, data, reply, flags);
   }
}
