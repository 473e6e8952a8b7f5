/*
 * Keeps the latest server config: load queues a remoteConfig request, and its answer replaces
 * latestConfig on the sender thread. latestConfig is volatile so that readers on other threads see
 * the replacement. A failed request only logs, leaving the earlier config, or null, in place.
 * Config reads only the ironSourceAdapter section and keeps null when that section is absent.
 */
package games.my.mrgs.internal.config;

import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import org.json.JSONObject;

/** The config the server gives at SDK start. */
public final class MRGSRemoteConfig {
    private static final MRGSRemoteConfig instance = new MRGSRemoteConfig();
    private volatile Config latestConfig;

    private MRGSRemoteConfig() {
    }

    public static MRGSRemoteConfig getInstance() {
        return instance;
    }

    /** Null until loaded. */
    public Config getLatestConfig() {
        return latestConfig;
    }

    public void load() {
        // Each call sends a new request, and the answer handled last replaces the config.
        MRGSTransferManager.addToSendingBuffer(new MRGSRequest("remoteConfig") {
            @Override
            protected void onAnswer(JSONObject answer) {
                latestConfig = new Config(answer);
            }
        });
    }

    public static final class Config {
        private final IronSourceAdapterConfig ironSourceAdapterConfig;

        Config(JSONObject json) {
            JSONObject adapter = json.optJSONObject("ironSourceAdapter");
            // A section present without loadWhileShow reads as false through optBoolean.
            ironSourceAdapterConfig = adapter == null ? null : new IronSourceAdapterConfig(adapter.optBoolean("loadWhileShow"));
        }

        /** Null when the config has no such section. */
        public IronSourceAdapterConfig getIronSourceAdapterConfig() {
            return ironSourceAdapterConfig;
        }
    }

    public static final class IronSourceAdapterConfig {
        private final boolean loadWhileShow;

        IronSourceAdapterConfig(boolean loadWhileShow) {
            this.loadWhileShow = loadWhileShow;
        }

        public boolean isLoadWhileShow() {
            return loadWhileShow;
        }
    }
}
