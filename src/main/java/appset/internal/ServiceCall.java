/*
 * Body of the call that AppSetClient submits. Given the connected AppSetGmsClient and a completer,
 * it gets the service interface through D() and sends getAppSetId with a k2.d_2 built from two
 * nulls and a TaskIdCallback that wraps the completer.
 */
package appset.internal;

import p2.h_2;

public final class ServiceCall implements h_2 {
   public final AppSetClient client;

   public ServiceCall(AppSetClient client) {
      this.client = client;
   }

   public final void accept(Object service, Object completer) {
      AppSetClient client = this.client;
      ((AppSetServiceClient)((AppSetGmsClient)service).D()).getAppSetId(new k2.d_2(null, null), new TaskIdCallback(client, (i3.i_2)completer));
   }
}
