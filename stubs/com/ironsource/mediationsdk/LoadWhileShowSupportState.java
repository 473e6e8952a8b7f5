// Stand-in for the ad mediation host's adapter API (no host is rebuilt here); see README.
package com.ironsource.mediationsdk;

public enum LoadWhileShowSupportState {
    NONE,
    LOAD_WHILE_SHOW_BY_NETWORK
}
