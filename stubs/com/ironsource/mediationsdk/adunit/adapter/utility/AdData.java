// Stand-in for the ad mediation host's adapter API (no host is rebuilt here); see README.
package com.ironsource.mediationsdk.adunit.adapter.utility;

import java.util.Map;

/** The network's settings, as the host hands them to the adapter. */
public class AdData {
    private final Map<String, Object> configuration;

    public AdData(Map<String, Object> configuration) {
        this.configuration = configuration;
    }

    public Map<String, Object> getConfiguration() {
        return configuration;
    }
}
