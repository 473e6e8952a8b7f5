// A game with the adapter and the billing, under Robolectric. It plays the ad mediation host's part
// too, as no host can be had here. Run it with the command in README.md.

import android.app.Activity
import backend.BackendServer
import com.android.billingclient.api.BillingClient.SkuType
import com.android.billingclient.api.TestStore
import com.ironsource.adapters.custom.mrgs.MRGSCustomAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.model.NetworkSettings
import games.my.mrgs.MRGSUsers
import games.my.mrgs.billing.MRGSBilling
import games.my.mrgs.billing.MRGSBillingDelegate
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.internal.config.MRGSRemoteConfig
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testsupport.await

@RunWith(RobolectricTestRunner::class)
class GameExample {
    /**
     * Set only by onReceiveSuccessfulPurchase; the last await in play() waits on it, so the test
     * ends only once a successful purchase reaches the delegate.
     */
    private var purchased = false

    /**
     * Prints every billing callback so the run shows the whole flow; only a successful purchase
     * changes any state.
     */
    private val delegate = object : MRGSBillingDelegate {
        override fun onReceiveProductsResponse(response: MRGSBankProductsResponse) =
            println("products: ${response.products.map { "${it.sku} ${it.price}" }}, failed: ${response.failedSkus}")

        override fun onReceiveProductsError(response: MRGSBankProductsResponse) = println("products error: ${response.error}")

        override fun onReceiveSuccessfulPurchase(result: MRGSBankPurchaseResult) {
            println("bought ${result.productId} (${result.transaction.transactionId}), payload ${result.developerPayload}")
            purchased = true
        }

        override fun onReceiveFailedPurchase(result: MRGSBankPurchaseResult) = println("failed ${result.productId}: ${result.error}")

        override fun onReceiveCancelledPurchase(result: MRGSBankPurchaseResult) = println("cancelled ${result.productId}")

        override fun onReceivePendingPurchase(result: MRGSBankPurchaseResult) = println("pending ${result.productId}")

        override fun onTransactionsRestoreCompleted() = println("restore completed")
    }

    @Test
    fun play() {
        val server = BackendServer(0, "example/config.json")
        // The server URL is set before anything else runs, so the SDK's transfers reach this
        // backend from their first request.
        MRGSTransferManager.setServerUrl(server.url())
        val app = RuntimeEnvironment.getApplication()

        // The host starts the network's adapter with the settings of its dashboard.
        val adapter = MRGSCustomAdapter()
        adapter.setAdapterDebug(false)
        // The AdData map holds the dashboard setting under the key "mrgs", an app id and a secret
        // joined by a colon.
        adapter.init(AdData(mapOf("mrgs" to "example-app:example-secret")), app, object : NetworkInitializationListener {
            override fun onInitSuccess() = println("adapter init: success")

            override fun onInitFailed(errorCode: Int, errorMessage: String) = println("adapter init: failed $errorCode $errorMessage")
        })
        // Init reports through the listener, so the test waits until the remote config has been
        // loaded before going on.
        await { MRGSRemoteConfig.getInstance().latestConfig != null }
        println("load while show: ${adapter.getLoadWhileShowSupportedState(NetworkSettings())}")

        // The game sells gems.
        TestStore.offer("gems_100", SkuType.INAPP, "100 gems", 990_000)
        // The activity is built and set up before buying, so that lifecycle callbacks have fired
        // and an activity is on screen for the purchase.
        Robolectric.buildActivity(Activity::class.java).setup()
        // Set before buying; MRGSBillingError.unknownUser is the error for a purchase made without
        // a current user.
        MRGSUsers.getInstance().setUserId("player-1")
        val billing = MRGSBilling.getInstance()
        billing.setDelegate(delegate)
        // gems_1000 is not offered to TestStore here, so it is expected among the failed skus that
        // the delegate prints.
        billing.requestProductsInfo(MRGSBankProductsRequest().addItem("gems_100", "cons").addItem("gems_1000", "cons"))
        // Products load asynchronously; the purchase starts only once gems_100 is known.
        await { billing.getProductInfo("gems_100") != null }
        // "level-5" is the developer payload, which the delegate prints back from the purchase
        // result.
        billing.buyItem("gems_100", "level-5")
        // The player pays in the store's dialog.
        await { runCatching { TestStore.endFlow(TestStore.Outcome.PAID) }.isSuccess }
        await { purchased }
        // Stopped only after the purchase succeeded, since the purchase flow may still talk to the
        // backend until then.
        server.stop()
    }
}
