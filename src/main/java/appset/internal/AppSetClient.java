/*
 * Requests an app set ID through the o2.d_2 base it extends, using the API object built from
 * ClientFactory and CLIENT_KEY. a() first asks n2.f_2 about the context. On 0 it submits a call
 * whose body is ServiceCall. On any other answer it returns i3.k_2.b wrapping an o2.b_2 with
 * Status(17), the code that AppSetIdProvider routes to its fallback.
 */
package appset.internal;

import android.content.Context;

import com.google.android.gms.common.api.Status;

import i3.h_2;

public final class AppSetClient extends o2.d_2 implements k2.b_2 {
    private static final o2.a_2.g_2 CLIENT_KEY = new o2.a_2.g_2();
    private static final o2.a_2.a_3 CLIENT_FACTORY = new ClientFactory();
    private static final o2.a_2 API = new o2.a_2("AppSet.API", CLIENT_FACTORY, CLIENT_KEY);
    private final Context context;
    private final n2.f_2 availability;

    AppSetClient(Context context, n2.f_2 availability) {
        super(context, API, o2.a_2.d_2.a, o2.d_2.a_2.c);
        this.context = context;
        this.availability = availability;
    }

    public final h_2 a() {
        if (availability.h(context, 212800000) == 0) {
            return e(com.google.android.gms.common.api.internal.c_2.a()
                    .d(k2.h_2.a)
                    .b(new ServiceCall(this))
                    .c(false)
                    .e(27601)
                    .a());
        }
        return i3.k_2.b(new o2.b_2(new Status(17)));
    }
}
