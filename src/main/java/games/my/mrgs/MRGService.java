/*
 * Starts the SDK and then follows the app's activities. service() stores the params, sets log
 * debugging, registers activity lifecycle callbacks once per Application, prepares the ad tracking
 * links, loads the remote config and marks the instance initialized. The callbacks keep a weak
 * reference to the newest created, started or resumed activity. They also count started
 * activities, telling AdTrackingLinkManager when the app comes to the foreground (0 to 1) and goes
 * to the background (1 to 0).
 */
package games.my.mrgs;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import games.my.mrgs.advertising.internal.AdTrackingLinkManager;
import games.my.mrgs.billing.BillingLifecycle;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import java.lang.ref.WeakReference;

/** The start of the SDK; it follows the app's activities once started. */
public final class MRGService {
    private static final MRGService instance = new MRGService();
    /**
     * Static and volatile so that getAppContext sees it from any thread; it also marks which
     * Application already has the callbacks registered.
     */
    private static volatile Context appContext;

    private volatile boolean initialized;
    private volatile MRGServiceParams params;
    /**
     * Weak so that holding the current activity does not keep it alive; it starts empty, so
     * getCurrentActivity returns null until a callback fires.
     */
    private volatile WeakReference<Activity> currentActivity = new WeakReference<>(null);
    /**
     * Not volatile; only the lifecycle callbacks touch it, and Android runs them on the main
     * thread.
     */
    private int startedActivities;

    private final Application.ActivityLifecycleCallbacks lifecycle = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // The billing's onStart after the foreground check runs on every activity start, not
            // just the first, through a cast of MRGSBilling's instance to BillingLifecycle.
            currentActivity = new WeakReference<>(activity);
            // The first started activity brings the app to the foreground.
            if (startedActivities++ == 0) {
                // For example, a count of 0 rising to 1 calls onStart; a second activity taking it
                // from 1 to 2 skips it.
                AdTrackingLinkManager.getInstance().onStart(activity);
            }
            ((BillingLifecycle) MRGSBilling.getInstance()).onStart();
        }

        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // The last stopped activity takes the app to the background.
            if (startedActivities > 0 && --startedActivities == 0) {
                // The count > 0 guard keeps the count from going negative when an activity that
                // started before registration stops; with a count of 0, that stop does nothing.
                AdTrackingLinkManager.getInstance().onStop(activity);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Clears only when the destroyed activity is the current one, so destroying an older
            // activity leaves a newer current one in place.
            if (currentActivity.get() == activity) {
                currentActivity = new WeakReference<>(null);
            }
        }
    };

    private MRGService() {
    }

    public static MRGService getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    /**
     * Starts the SDK: keeps the application context and params, follows the app's activities,
     * restores the ad tracking links and loads the remote config from the server.
     */
    public static synchronized void service(Context context, MRGServiceParams params) {
        // The cast needs getApplicationContext to return an Application; any other type throws
        // ClassCastException here.
        Application application = (Application) context.getApplicationContext();
        MRGSLog.setDebuggable(params.isDebuggable());
        instance.params = params;
        // Registers the callbacks only the first time a given Application is seen, so calling
        // service again does not count activity starts twice; the params and the debug flag are
        // still replaced on every call.
        if (appContext != application) {
            application.registerActivityLifecycleCallbacks(instance.lifecycle);
            appContext = application;
        }
        AdTrackingLinkManager.getInstance().prepare(application);
        MRGSRemoteConfig.getInstance().load();
        // Set last, after the config load has been started, so isInitialized turns true only once
        // the steps above have run.
        instance.initialized = true;
        MRGSLog.d("MRGService started");
    }
}
