/*
 * Base for outgoing calls to the app set service binder. A subclass gets a parcel that already
 * carries the interface token, fills it, and hands it to transact, which performs the call and
 * frees both parcels.
 */
package appset.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public abstract class AppSetServiceProxy implements IInterface {
   private final IBinder binder;
   private final String descriptor;

   protected AppSetServiceProxy(IBinder binder, String descriptor) {
      this.binder = binder;
      this.descriptor = "com.google.android.gms.appset.internal.IAppSetService";
   }

   protected final Parcel obtainRequestParcel() {
      Parcel parcel = Parcel.obtain();
      parcel.writeInterfaceToken(descriptor);
      return parcel;
   }

   public final IBinder asBinder() {
      return binder;
   }

   /**
    * Makes a blocking call (flags 0) with transaction code 1. readException rethrows any exception
    * the remote side wrote into the reply. Both parcels are recycled in finally even on failure,
    * so the caller gives up the data parcel. Any throwable, RemoteException included, leaves
    * through sneakyThrow without being wrapped.
    */
   protected final void transact(int code, Parcel data) {
      try {
         Parcel reply = Parcel.obtain();
         try {
            binder.transact(1, data, reply, 0);
            reply.readException();
         } finally {
            data.recycle();
            reply.recycle();
         }
      } catch (Throwable th) {
         throw sneakyThrow(th);
      }
   }

   // Rethrows any throwable, checked ones such as RemoteException included, without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
