/*
 * Robolectric tests that drive the MRGS billing singleton against TestStore, an in-memory Play
 * store, and BackendServer, a loopback HTTP server that checks receipts. A test loads products,
 * launches a purchase, ends the waiting flow itself with endFlow, and compares the delegate
 * callbacks that Events records as log lines. await idles the main looper so posted callbacks run,
 * and start resets TestStore's static state before each test.
 */
package games.my.mrgs.billing

import android.app.Activity
import backend.BackendServer
import com.android.billingclient.api.BillingClient.SkuType
import com.android.billingclient.api.TestStore
import com.android.billingclient.api.TestStore.Outcome
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.MRGServiceParams
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult
import games.my.mrgs.internal.MRGSTransferManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.await

@RunWith(RobolectricTestRunner::class)
class MRGSBillingTest {
    /**
     * Turns each delegate callback into one log line such as "success gems", keeping the last
     * products response and every purchase result, so tests can compare whole ordered sequences.
     */
    private class Events : MRGSBillingDelegate {
        val log = mutableListOf<String>()
        var products: MRGSBankProductsResponse? = null
        val results = mutableListOf<MRGSBankPurchaseResult>()

        override fun onReceiveProductsResponse(response: MRGSBankProductsResponse) {
            products = response
            log += "products"
        }

        override fun onReceiveProductsError(response: MRGSBankProductsResponse) {
            log += "products error ${response.error.errorCode}"
        }

        override fun onReceiveSuccessfulPurchase(result: MRGSBankPurchaseResult) = add("success", result)

        override fun onReceiveFailedPurchase(result: MRGSBankPurchaseResult) = add("failed", result)

        override fun onReceiveCancelledPurchase(result: MRGSBankPurchaseResult) = add("cancelled", result)

        override fun onReceivePendingPurchase(result: MRGSBankPurchaseResult) = add("pending", result)

        override fun onTransactionsRestoreCompleted() {
            log += "restored"
        }

        private fun add(event: String, result: MRGSBankPurchaseResult) {
            results += result
            // An empty productId leaves the line ending in a space, which changesOwnedSubscription
            // expects as "failed ".
            log += "$event ${result.productId}"
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val server = BackendServer(0, null)
    private val events = Events()
    private lateinit var billing: MRGSBilling

    @Before
    fun start() {
        // TestStore's state is static and outlives a test, so offers, owned purchases and any
        // waiting flow are cleared first. Prices are in micros: 990_000 shows as "$0.99".
        TestStore.reset()
        TestStore.offer("gems", SkuType.INAPP, "Gems", 990_000)
        TestStore.offer("noads", SkuType.INAPP, "No ads", 2_990_000)
        TestStore.offer("basic", SkuType.SUBS, "Basic", 1_990_000)
        TestStore.offer("pro", SkuType.SUBS, "Pro", 4_990_000)
        MRGSTransferManager.setServerUrl(server.url())
        MRGService.service(app, MRGServiceParams.init("id", "secret", MRGSPlatform.ANDROID))
        MRGSUsers.getInstance().setUserId("player-1")
        billing = MRGSBilling.getInstance()
        billing.setDelegate(events)
    }

    @After
    fun stop() = server.stop()

    /**
     * Requests the sku-to-type pairs, waits for the products callback, then clears the log so
     * later awaitEvents calls see only new lines; an error callback never ends the wait, so a
     * failed load times out.
     */
    private fun load(vararg items: Pair<String, String>) {
        billing.requestProductsInfo(MRGSBankProductsRequest().apply { items.forEach { addItem(it.first, it.second) } })
        await { "products" in events.log }
        events.log.clear()
    }

    private fun startActivity() = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Waits for the launched flow and ends it as the test says; the store itself pays nothing. */
    private fun endFlow(outcome: Outcome = Outcome.PAID) = await { runCatching { TestStore.endFlow(outcome) }.isSuccess }

    /**
     * Waits for at least as many lines, then requires exactly those in order, so an extra line
     * already logged fails the check.
     */
    private fun awaitEvents(vararg expected: String) {
        await { events.log.size >= expected.size }
        assertEquals(expected.toList(), events.log)
        events.log.clear()
    }

    @Test
    fun connectsAndAnswersAvailability() {
        (billing as BillingService).startConnection()
        await { billing.isBillingAvailable(app) }
        var available: Boolean? = null
        billing.isBillingAvailable(app) { available = it }
        await { available == true }
        assertEquals("google", (billing as BillingService).billingName)
    }

    @Test
    fun loadsOfferedProductsAndReportsUnknownSkus() {
        // "ghost" is not offered by TestStore, so it is expected in failedSkus, and "gems" asked
        // as "cons" keeps that type.
        load("gems" to "cons", "ghost" to SkuType.INAPP, "basic" to SkuType.SUBS)
        val response = events.products!!
        assertEquals(setOf("gems" to "cons", "basic" to "subs"), response.products.map { it.sku to it.type }.toSet())
        assertEquals(listOf("ghost"), response.failedSkus)
        assertEquals("$0.99", billing.getProductInfo("gems").price)
        assertTrue(billing.loadedProducts.any { it.sku == "basic" })

        // An empty request is expected to give the error callback with code 3.
        billing.requestProductsInfo(MRGSBankProductsRequest())
        awaitEvents("products error 3")
    }

    @Test
    fun opensStorePages() {
        val activity = startActivity()
        billing.openSubscriptionManager(activity)
        assertEquals("https://play.google.com/store/account/subscriptions?package=${activity.packageName}",
            shadowOf(activity).nextStartedActivity.dataString)
        // No activity is passed, yet the promo intent is expected on the activity started above.
        billing.redeemPromoCode("WELCOME")
        assertEquals("https://play.google.com/redeem?code=WELCOME", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun paidPurchaseIsCheckedThenConsumedOrAcknowledged() {
        load("gems" to "cons", "noads" to SkuType.INAPP)
        startActivity()
        // TestStore names orders "GPA." plus a counter, and BackendServer puts the receipt's
        // orderId into its answer as transaction_id, which the asserts below compare.
        billing.buyItem("gems", "level-5")
        endFlow()
        awaitEvents("success gems")
        val result = events.results.last()
        assertEquals("level-5", result.developerPayload)
        assertTrue(result.transaction.transactionId.startsWith("GPA."))
        assertEquals(result.transaction.transactionId, JSONObject(result.transaction.serverAnswer).getString("transaction_id"))
        // gems, loaded as "cons", is expected consumed after the check so nothing stays owned;
        // noads, as inapp, is acknowledged and kept.
        assertTrue(TestStore.owned().isEmpty())

        billing.buyItem("noads")
        endFlow()
        awaitEvents("success noads")
        assertTrue(TestStore.owned().single().isAcknowledged)
    }

    @Test
    fun refusesUnknownSkuMissingUserAndLongPayload() {
        load("gems" to "cons")
        startActivity()
        billing.buyItem("ghost")
        // 128 copies of "é" are 128 characters but 256 bytes in UTF-8.
        billing.buyItem("gems", "é".repeat(128))
        MRGSUsers.getInstance().setUserId(null)
        billing.buyItem("gems")
        awaitEvents("failed ghost", "failed gems", "failed gems")
        // Codes in call order: unknown sku 3, long payload 1, missing user 2.
        assertEquals(listOf(3, 1, 2), events.results.map { it.error.errorCode })
        // endFlow throws when no flow waits, so none of the three buys may have launched one.
        assertTrue(runCatching { TestStore.endFlow(Outcome.PAID) }.isFailure)
    }

    @Test
    fun reportsFailedReceiptCheckCancelAndPending() {
        load("gems" to "cons")
        startActivity()
        // Stopped at once, so its url names a closed loopback port and the receipt check reaches
        // no server.
        val down = BackendServer(0, null).apply { stop() }
        MRGSTransferManager.setServerUrl(down.url())
        billing.buyItem("gems")
        endFlow()
        awaitEvents("failed gems")

        // The server stays unreachable; cancelled and pending outcomes are still expected to reach
        // their callbacks.
        billing.buyItem("gems")
        endFlow(Outcome.CANCELLED)
        awaitEvents("cancelled gems")
        billing.buyItem("gems")
        endFlow(Outcome.PENDING)
        awaitEvents("pending gems")
    }

    @Test
    fun changesOwnedSubscription() {
        load("basic" to SkuType.SUBS, "pro" to SkuType.SUBS)
        startActivity()
        billing.buyItem("basic")
        endFlow()
        awaitEvents("success basic")

        // With oldSubscriptionId set, TestStore's buy drops the old purchase by its token, leaving
        // only pro owned.
        billing.buyItem(MRGSBankPurchaseRequest("pro", "upgrade").apply { oldSubscriptionId = "basic" })
        endFlow()
        awaitEvents("success pro")
        assertEquals(listOf("pro"), TestStore.owned().map { it.skus[0] })

        // "basic" is no longer owned, and "ghost" is no product.
        billing.buyItem(MRGSBankPurchaseRequest("pro", "").apply { oldSubscriptionId = "basic" })
        // No endFlow follows: a launched flow would wait with no event and time out, so these
        // refusals must come before any flow starts.
        awaitEvents("failed basic")
        billing.buyItem(MRGSBankPurchaseRequest("pro", "").apply { oldSubscriptionId = "ghost" })
        awaitEvents("failed ")
    }

    @Test
    fun restoresOwnedPurchasesWithoutSendingThemAgain() {
        // Requested directly, not through load, whose log clear could drop "restored"; with auto
        // restore on, the products line is expected before the restore line.
        billing.autoRestoreTransactions(true)
        billing.requestProductsInfo(MRGSBankProductsRequest().addItem("noads", SkuType.INAPP))
        awaitEvents("products", "restored")
        billing.autoRestoreTransactions(false)

        startActivity()
        billing.buyItem("noads")
        endFlow()
        awaitEvents("success noads")

        // The purchase is on record, so the server is not asked again.
        MRGSTransferManager.setServerUrl(BackendServer(0, null).apply { stop() }.url())
        // noads was acknowledged, not consumed, so TestStore still lists it when owned purchases
        // are queried.
        billing.restoreTransaction()
        awaitEvents("success noads", "restored")
    }
}
