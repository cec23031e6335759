/*
 * Binder callback through which the service hands back a Status and a k2.f_2 result.
 */
package appset.internal;

import android.os.IInterface;

import com.google.android.gms.common.api.Status;

public interface AppSetIdCallback extends IInterface {
   void onAppSetIdResult(Status status, k2.f_2 response);
}
