/*
 * Turns the service's reply into a completion. A non-null k2.f_2 is copied into a k2.c_2 from its
 * l() and k() values. The status, that object or null, and the stored i3.i_2 are then passed to
 * p2.j_2.a.
 */
package appset.internal;

import com.google.android.gms.common.api.Status;

final class TaskIdCallback extends AppSetIdCallbackStub {
   final i3.i_2 callback;

   TaskIdCallback(AppSetClient client, i3.i_2 callback) {
      this.callback = callback;
   }

   @Override
   public final void onAppSetIdResult(Status status, k2.f_2 result) {
      k2.c_2 info = null;
      if (result != null) {
         info = new k2.c_2(result.l(), result.k());
      }
      p2.j_2.a(status, info, callback);
   }
}
