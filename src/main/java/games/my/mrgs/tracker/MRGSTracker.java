// Stand-in for the analytics service: events are only logged, nothing is sent; see README.
package games.my.mrgs.tracker;

import games.my.mrgs.MRGSLog;
import java.util.Map;

public final class MRGSTracker {
    private MRGSTracker() {
    }

    /**
     * Builds one debug line from the name and the map's own toString, so the order of parameters
     * follows the map that was passed.
     */
    public static void trackEvent(String name, Map<String, Object> params) {
        MRGSLog.d("MRGSTracker event " + name + ": " + params);
    }
}
