/*
 * Wraps android.util.Log under one tag. Errors always log, debug and verbose lines only after
 * setDebuggable(true), and the function overloads log the name of the method that called them,
 * found from the stack.
 */
package games.my.mrgs;

import android.util.Log;

/** The SDK's log; d and vp print only while the SDK runs debuggable. */
public final class MRGSLog {
    private static final String TAG = "MRGS";
    /**
     * Volatile so that a change made on one thread is seen by logging on others; false until
     * MRGService.service sets it from the params.
     */
    private static volatile boolean debuggable;

    private MRGSLog() {
    }

    public static void setDebuggable(boolean debuggable) {
        MRGSLog.debuggable = debuggable;
    }

    public static void d(String message) {
        if (debuggable) {
            Log.d(TAG, message);
        }
    }

    /** Verbose output, such as purchase data. */
    public static void vp(String message) {
        if (debuggable) {
            Log.v(TAG, message);
        }
    }

    public static void error(String message) {
        // No debuggable check here: errors are always written.
        Log.e(TAG, message);
    }

    /** Logs the name of the calling method. */
    public static void function() {
        d(callerName());
    }

    /** Logs the name of the calling method; always logs it when alwaysPrint is true. */
    public static void function(boolean alwaysPrint) {
        String name = callerName();
        if (alwaysPrint) {
            // Info level goes around the debuggable flag, so the name is printed even with
            // debugging off.
            Log.i(TAG, name);
        } else {
            d(name);
        }
    }

    private static String callerName() {
        // Index 3 holds only while callerName is called straight from a function overload; fewer
        // than four frames gives "unknown".
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // 0: getStackTrace, 1: callerName, 2: function, 3: the caller
        return stack.length > 3 ? stack[3].getClassName() + "#" + stack[3].getMethodName() : "unknown";
    }
}
