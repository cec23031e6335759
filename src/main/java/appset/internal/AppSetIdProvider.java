/*
 * Gets an app set ID from AppSetClient and retries some failures through a fallback provider made
 * by TelecomCompat. a() chains a continuation with g onto the client's result and reads the code
 * of an o2.b_2 failure. Depending on that code it calls the fallback, swaps in an exception with a
 * readable message, or passes the original result on.
 */
package appset.internal;

import android.content.Context;

import i3.h_2;

public final class AppSetIdProvider implements k2.b_2 {
    private final k2.b_2 appSetClient;
    private final k2.b_2 fallbackProvider;

    public AppSetIdProvider(Context context) {
        n2.f_2 availability = n2.f_2.f();
        appSetClient = new AppSetClient(context, availability);
        fallbackProvider = TelecomCompat.create(context);
    }

    @Override
    public final h_2 a() {
        return appSetClient.a().g(task -> {
            // When m() or k() is true the result goes on unchanged. So does any exception that is
            // not an o2.b_2, or that carries a code not listed below.
            if (task.m() || task.k()) {
                return task;
            }
            Exception e = task.i();
            if (e instanceof o2.b_2) {
                int errorCode = ((o2.b_2) e).b();
                switch (errorCode) {
                    // These failures are retried with the fallback provider.
                    case 43001:
                    case 43002:
                    case 43003:
                    case 17:
                        return fallbackProvider.a();
                    // Codes 43000 and 15 end the chain with a new Exception and drop the original
                    // one; for example, code 15 yields the timed-out message.
                    case 43000:
                        return i3.k_2.b(new Exception(
                                "Failed to get app set ID due to an internal error. Please try again later."));
                    case 15:
                        return i3.k_2.b(new Exception(
                                "The operation to get app set ID timed out. Please try again later."));
                }
            }
            return task;
        });
    }
}
