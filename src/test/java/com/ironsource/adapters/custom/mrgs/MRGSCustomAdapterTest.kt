/*
 * Tests how MRGSCustomAdapter's init answers its listener and starts the SDK, and how it keeps ad
 * objects. Each init uses a fresh Answer listener and returns whatever it holds when adapter.init
 * returns, so a later callback would read as null. Tests run in name order because the started SDK
 * stays started, and so the malformed-credential test can still check that the SDK is
 * uninitialised. The config test points MRGSTransferManager at a local BackendServer and waits for
 * the adapter's load-while-show state to follow the served config.
 */
package com.ironsource.adapters.custom.mrgs

import backend.BackendServer
import com.ironsource.mediationsdk.LoadWhileShowSupportState
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.model.NetworkSettings
import games.my.mrgs.MRGService
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.internal.config.MRGSRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testsupport.await
import java.io.File

// The SDK stays started for the rest of the JVM, so the failing starts run first.
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class MRGSCustomAdapterTest {
    private class Answer : NetworkInitializationListener {
        var answer: String? = null

        override fun onInitSuccess() {
            answer = "success"
        }

        override fun onInitFailed(errorCode: Int, errorMessage: String) {
            answer = "failed $errorCode"
        }
    }

    private fun init(settings: Map<String, Any>?, adapter: MRGSCustomAdapter = MRGSCustomAdapter()): String? {
        val answer = Answer()
        adapter.init(AdData(settings), RuntimeEnvironment.getApplication(), answer)
        return answer.answer
    }

    @Test
    fun initAnswers1002ForMalformedCredentials() {
        // An empty string, no colon, an empty id and an empty secret must each fail with 1002; the
        // credentials string serves as the assertion message.
        for (credentials in listOf("", "idsecret", ":secret", "id:")) {
            assertEquals(credentials, "failed 1002", init(mapOf("mrgs" to credentials)))
        }
        assertFalse(MRGService.getInstance().isInitialized)
    }

    @Test
    fun initAnswers1002WithoutSettings() {
        assertEquals("failed 1002", init(null))
        // Settings without an mrgs key fail the same way as no settings at all.
        assertEquals("failed 1002", init(mapOf("other" to "id:secret")))
    }

    @Test
    fun initStartsSdkOnceAndLoadsRemoteConfig() {
        val config = File.createTempFile("config", ".json").apply {
            writeText("""{"ironSourceAdapter": {"loadWhileShow": true}}""")
        }
        val server = BackendServer(0, config.path)
        MRGSTransferManager.setServerUrl(server.url())
        val adapter = MRGSCustomAdapter()
        adapter.setAdapterDebug(true)

        // Colons after the first one still lead to success.
        assertEquals("success", init(mapOf("mrgs" to "id:secret:with:colons"), adapter))
        assertTrue(MRGService.getInstance().isInitialized)
        // The config arrives asynchronously, so the test polls until the served loadWhileShow true
        // shows up as LOAD_WHILE_SHOW_BY_NETWORK.
        await { adapter.getLoadWhileShowSupportedState(NetworkSettings()) == LoadWhileShowSupportState.LOAD_WHILE_SHOW_BY_NETWORK }
        // Once the SDK is started, even empty credentials answer success.
        assertEquals("success", init(mapOf("mrgs" to "")))

        // A config without the adapter's section.
        val plainServer = BackendServer(0, null)
        MRGSTransferManager.setServerUrl(plainServer.url())
        // This second load replaces latestConfig, so the adapter's state must fall back to NONE.
        MRGSRemoteConfig.getInstance().load()
        await { adapter.getLoadWhileShowSupportedState(NetworkSettings()) == LoadWhileShowSupportState.NONE }
        server.stop()
        plainServer.stop()
    }

    @Test
    fun interstitialAdvertIsKeptPerInstanceId() {
        val adapter = MRGSCustomAdapter()
        assertSame(adapter.getInterstitialAdvert("a"), adapter.getInterstitialAdvert("a"))
        assertNotSame(adapter.getInterstitialAdvert("a"), adapter.getInterstitialAdvert("b"))
        // Interstitials are cached per instance id, while each rewarded video call returns a new
        // object.
        assertNotSame(adapter.getRewardedVideoAdvert(), adapter.getRewardedVideoAdvert())
    }
}
