/*
 * Builds the AppSetGmsClient that the API object in AppSetClient connects with. The options
 * argument is cast to o2.a_2.d_2.a_3, so any other type throws ClassCastException; otherwise it is
 * not used.
 */
package appset.internal;

import android.content.Context;
import android.os.Looper;

final class ClientFactory extends o2.a_2.a_3 {
   public final o2.a_2.f_2 b(Context context, Looper looper, q2.d_2 settings, Object options, p2.c_2 connectionCallbacks, p2.g_2 connectionFailedListener) {
      o2.a_2.d_2.a_3 noOptions = (o2.a_2.d_2.a_3)options;
      return new AppSetGmsClient(context, looper, settings, connectionCallbacks, connectionFailedListener);
   }
}
