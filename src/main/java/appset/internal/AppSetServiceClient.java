/*
 * Sends getAppSetId requests to the app set service binder.
 */
package appset.internal;

import android.os.IBinder;
import android.os.Parcel;

public final class AppSetServiceClient extends AppSetServiceProxy {
   AppSetServiceClient(IBinder binder) {
      super(binder, "com.google.android.gms.appset.internal.IAppSetService");
   }

   public final void getAppSetId(k2.d_2 options, AppSetIdCallback callback) {
      // The parcel already holds the interface token; options and then the callback binder follow.
      // transact sends the parcel and recycles it, so it must not be reused afterwards.
      Parcel data = obtainRequestParcel();
      ParcelHelper.writeParcelable(data, options);
      ParcelHelper.writeInterface(data, callback);
      transact(1, data);
   }
}
