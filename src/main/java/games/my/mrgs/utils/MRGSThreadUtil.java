/*
 * runOnUiThread always queues on the main looper, even from the main thread, while
 * invokeInBackground uses a shared cached pool that keeps no order between tasks.
 */
package games.my.mrgs.utils;

import android.os.Handler;
import android.os.Looper;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MRGSThreadUtil {
    private static final ExecutorService background = Executors.newCachedThreadPool();

    private MRGSThreadUtil() {
    }

    /** Runs the action on the main thread, later. */
    public static void runOnUiThread(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    public static void invokeInBackground(Runnable action) {
        background.execute(action);
    }
}
