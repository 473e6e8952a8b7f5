// Stand-in for the ad mediation host's adapter API (no host is rebuilt here); see README.
package com.ironsource.mediationsdk.model;

/** The host's settings of one network; the adapter reads none of them. */
public class NetworkSettings {
}
