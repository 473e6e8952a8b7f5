/*
 * Holds the app id, secret, install platform and debug flag passed to MRGService.service.
 */
package games.my.mrgs;

/** What the SDK is started with. */
public final class MRGServiceParams {
    private final String appId;
    private final String appSecret;
    private final MRGSPlatform platform;
    /**
     * The only mutable field; it stays false unless setDebuggable is called before service reads
     * it.
     */
    private boolean debuggable;

    private MRGServiceParams(String appId, String appSecret, MRGSPlatform platform) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.platform = platform;
    }

    /**
     * A static factory that checks no argument, so null values pass through.
     */
    public static MRGServiceParams init(String appId, String appSecret, MRGSPlatform platform) {
        return new MRGServiceParams(appId, appSecret, platform);
    }

    public void setDebuggable(boolean debuggable) {
        this.debuggable = debuggable;
    }

    public boolean isDebuggable() {
        return debuggable;
    }
}
