/*
 * Receiving side of AppSetIdCallback; incoming transactions reach dispatchTransaction only after
 * BinderStub has checked them.
 */
package appset.internal;

import android.os.Parcel;

import com.google.android.gms.common.api.Status;

public abstract class AppSetIdCallbackStub extends BinderStub implements AppSetIdCallback {
   public AppSetIdCallbackStub() {
      super("com.google.android.gms.appset.internal.IAppSetIdCallback");
   }

   @Override
   protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
      // Only transaction code 1 is handled: it unpacks a Status and then a k2.f_2, in that order.
      // Other codes return false, so Binder reports them as not handled.
      if (code != 1) {
         return false;
      }
      onAppSetIdResult((Status)ParcelHelper.readParcelable(data, Status.CREATOR), (k2.f_2)ParcelHelper.readParcelable(data, k2.f_2.CREATOR));
      return true;
   }
}
