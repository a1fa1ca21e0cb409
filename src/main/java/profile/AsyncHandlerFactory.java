package profile;

import android.os.Handler;
import android.os.Looper;

/** Handlers whose messages skip synchronization barriers (API 28 and later). */
public abstract class AsyncHandlerFactory {
    public static Handler create(Looper looper) {
        return Handler.createAsync(looper);
    }
}
