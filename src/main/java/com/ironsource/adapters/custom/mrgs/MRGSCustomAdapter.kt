/*
 * Adapts the MRGS SDK to ironSource's BaseAdapter. init reads "appId:appSecret" credentials from
 * the ad-unit configuration JSON, starts MRGService at most once under a lock, and reports the
 * outcome through the listener. The flag stored by setAdapterDebug is read only inside init, so it
 * takes effect only if set before the service starts. Rewarded adverts are created fresh on each
 * request, while interstitial adverts are cached per instance id. Load-while-show support comes
 * from the latest MRGS remote config.
 */
package com.ironsource.adapters.custom.mrgs

import android.content.Context
import com.ironsource.mediationsdk.LoadWhileShowSupportState
import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.logger.IronLog
import com.ironsource.mediationsdk.model.NetworkSettings
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.MRGService
import games.my.mrgs.MRGServiceParams
import games.my.mrgs.advertising.MRGSAdvert
import games.my.mrgs.advertising.MRGSAdvertisingFactory
import games.my.mrgs.internal.config.MRGSRemoteConfig
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

class MRGSCustomAdapter : BaseAdapter() {

    /**
     * Parsed ad-unit configuration, kept null when the configuration is absent or init found the
     * service already running; a string that is not valid JSON makes the JSONObject constructor
     * throw out of init.
     */
    internal var appSettings: JSONObject? = null

    private var isDebuggable: Boolean = false

    /**
     * Holds one advert per interstitial instance id, filled lazily by getInterstitialAdvert.
     */
    private val interstitialAdvert = ConcurrentHashMap<String, MRGSAdvert>()

    override fun init(
        adData: AdData,
        context: Context,
        initializationListener: NetworkInitializationListener?
    ) {
        // Unlocked fast path; the same check is repeated inside the lock so two concurrent callers
        // cannot both start the service.
        if (MRGService.getInstance().isInitialized) {
            initializationListener?.onInitSuccess()
            return
        }

        synchronized(this) {
            if (!MRGService.getInstance().isInitialized) {
                // A null configuration leaves appSettings null, so the elvis branch after let
                // reports "applicationSettings is null" with code 1002.
                appSettings = adData.configuration?.let { JSONObject(it) }
                appSettings?.let { settings ->
                    IronLog.INTERNAL.verbose("MRGSCustomAdapter#init with appSettings: $settings")
                    // credentials are expected as "appId:appSecret"
                    val credentials = settings.optString("mrgs")
                    if (credentials.isEmpty()) {
                        // The trailing ?: Unit gives the non-local return a Unit value when the
                        // listener is null.
                        return initializationListener?.onInitFailed(
                            1002,
                            "credentials is empty."
                        ) ?: Unit
                    }
                    // Example: "abc:xyz" gives separatorIndex 3, appId "abc" and appSecret "xyz";
                    // ":xyz" gives 0 and fails here, while "abc:" passes here but fails the empty
                    // check below.
                    val separatorIndex = credentials.indexOf(":")
                    if (separatorIndex <= 0) {
                        return initializationListener?.onInitFailed(
                            1002,
                            "credential doesn't have \":\""
                        ) ?: Unit
                    }
                    val appId = credentials.substring(0, separatorIndex)
                    // Everything after the first colon becomes the secret, so a secret may itself
                    // contain colons.
                    val appSecret = credentials.substring(separatorIndex + 1)
                    if (appId.isEmpty() || appSecret.isEmpty()) {
                        return initializationListener?.onInitFailed(
                            1002,
                            "credential doesn't have appId or appSecret."
                        ) ?: Unit
                    }

                    // Failures while building params or starting the service are reported as code
                    // 1000, distinct from the 1002 used for configuration problems above.
                    try {
                        val params = MRGServiceParams.init(appId, appSecret, tryGuessPlatform(context))
                        params.setDebuggable(isDebuggable)
                        MRGService.service(context, params)
                        initializationListener?.onInitSuccess()
                    } catch (e: Exception) {
                        initializationListener?.onInitFailed(
                            1000,
                            "Couldn't initialize MRGS SDK: $e"
                        )
                    }
                } ?: return initializationListener?.onInitFailed(
                    1002,
                    "applicationSettings is null."
                ) ?: Unit

                return
            }

            // Reached when another thread finished initialization while this one waited for the
            // lock.
            initializationListener?.onInitSuccess()
        }
    }

    /**
     * Picks the platform from the package that installed the app; an unknown or null installer
     * falls back to ANDROID.
     */
    private fun tryGuessPlatform(context: Context): MRGSPlatform {
        val packageName = context.packageName
        return when (context.packageManager.getInstallerPackageName(packageName)) {
            "com.sec.android.app.samsungapps" -> MRGSPlatform.SAMSUNG
            "com.huawei.appmarket" -> MRGSPlatform.HUAWEI
            "com.amazon.venezia" -> MRGSPlatform.AMAZON
            else -> MRGSPlatform.ANDROID
        }
    }

    /**
     * Creates a new advert on every call; a factory exception is logged and becomes null.
     */
    fun getRewardedVideoAdvert(): MRGSAdvert? {
        return try {
            MRGSAdvertisingFactory.createMRGSAdvertising(true)
        } catch (e: Exception) {
            MRGSLog.error("MRGSCustomAdapter#getRewardedVideoAdvert failed: $e")
            null
        }
    }

    fun getInterstitialAdvert(instanceId: String): MRGSAdvert? {
        return try {
            // Double-checked insert: the outer check skips locking once an entry exists, and the
            // inner one stops two threads creating adverts for the same id.
            if (!interstitialAdvert.containsKey(instanceId)) {
                synchronized(interstitialAdvert) {
                    if (!interstitialAdvert.containsKey(instanceId)) {
                        val advert = MRGSAdvertisingFactory.createMRGSAdvertising(true)
                        interstitialAdvert[instanceId] = advert
                    }
                }
            }
            // If the factory threw, nothing was stored, so the next call for that id tries again.
            interstitialAdvert[instanceId]
        } catch (e: Exception) {
            MRGSLog.error("MRGSCustomAdapter#getInterstitialAdvert failed: $e")
            null
        }
    }

    override fun setAdapterDebug(isDebuggable: Boolean) {
        this.isDebuggable = isDebuggable
    }

    /**
     * The ns argument is not consulted; NONE is returned when the remote config or its ironSource
     * section is missing.
     */
    override fun getLoadWhileShowSupportedState(ns: NetworkSettings): LoadWhileShowSupportState {
        return MRGSRemoteConfig.getInstance().latestConfig?.ironSourceAdapterConfig?.let {
            if (it.isLoadWhileShow) {
                LoadWhileShowSupportState.LOAD_WHILE_SHOW_BY_NETWORK
            } else LoadWhileShowSupportState.NONE
        } ?: LoadWhileShowSupportState.NONE
    }

    override fun getAdapterVersion(): String {
        return "6.16.1"
    }

    override fun getNetworkSDKVersion(): String {
        return "6.16.1"
    }
}
