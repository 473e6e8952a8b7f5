/*
 * Holds the Region enum naming where the SDK was started, nested in SDKInitResponse; neither class
 * can be instantiated.
 */
package com.moloco.sdk;

public final class Init {
    private Init() {
    }

    public static final class SDKInitResponse {
        private SDKInitResponse() {
        }

        /** The region the SDK was started in; UNRECOGNIZED has no region code. */
        public enum Region {
            US,
            EU,
            ASIA,
            INDIA,
            UNRECOGNIZED
        }
    }
}
