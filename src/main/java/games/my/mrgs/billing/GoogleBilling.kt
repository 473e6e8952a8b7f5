/*
 * Wraps the Google Play BillingClient to load product details, launch purchases and subscription
 * changes, have receipts checked by the MRGS server, then acknowledge or consume the purchases and
 * report each outcome to a delegate on the UI thread. Any call that needs the service goes through
 * runWhenConnected, which holds it in pendingActions until onBillingSetupFinished posts it. A
 * finished purchase goes from onPurchasesUpdated to processPurchase, which queues a receipt
 * request with MRGSTransferManager. The server reply comes back through requestSuccess or
 * requestFail, which query purchases again and end in acknowledge, consume or a failure. Purchases
 * and restores only work after requestProductsInfo has filled productCache. Restore reuses the
 * same purchase path, with purchaseQueue counting down to the completion callback.
 */
package games.my.mrgs.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import games.my.mrgs.MRGS
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.billing.MRGSBilling.MRGSBillingAvailableCallback
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult
import games.my.mrgs.billing.internal.BillingDiagnostic
import games.my.mrgs.billing.internal.MRGSPayLog
import games.my.mrgs.billing.internal.PayloadStorageV2
import games.my.mrgs.billing.internal.PurchaseHistoryLoader
import games.my.mrgs.billing.internal.PurchaseRecord
import games.my.mrgs.billing.internal.PurchaseRecordStorage
import games.my.mrgs.billing.internal.ServerAnswer
import games.my.mrgs.billing.internal.BillingRequestListener
import games.my.mrgs.billing.internal.utils.BillingUtils
import games.my.mrgs.internal.MRGSMobTrackingDispatcher
import games.my.mrgs.internal.MRGSRequest
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.internal.integration.MRGSIntegrationCheck
import games.my.mrgs.utils.MRGSCollections
import games.my.mrgs.utils.MRGSJson
import games.my.mrgs.utils.MRGSPair
import games.my.mrgs.utils.MRGSStringUtils
import games.my.mrgs.utils.MRGSThreadUtil
import games.my.mrgs.utils.optional.Optional
import org.json.JSONObject
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.HashSet
import java.util.LinkedList
import java.util.Queue
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Implements the BillingClient listener interfaces and BillingRequestListener, so Play callbacks
 * and server replies about receipts all arrive on this object. It registers itself as the
 * PurchasesUpdatedListener when it builds billingClient in init.
 */
internal class GoogleBilling
internal constructor() : MRGSBilling(), BillingService, PurchasesUpdatedListener, BillingClientStateListener, BillingLifecycle, BillingRequestListener {

    // Splits one products request into at most two SkuDetails queries, INAPP first and then SUBS,
    // and runs them one at a time. Each OK response adds its products and starts the next query.
    // When the queue is empty, onProductsLoaded gets everything collected. The first non-OK
    // response calls onProductsError and stops the chain. If the request has no items, the first
    // getNext reports an empty list at once.
    private class SkuDetailsLoader(request: MRGSBankProductsRequest,
                                   private val billingClient: BillingClient,
                                   private val callback: ProductsCallback) : SkuDetailsResponseListener {
        /**
         * Gets at most one call per loader run: onProductsLoaded after all queries succeed, or
         * onProductsError at the first failed query, with products loaded so far discarded.
         */
        interface ProductsCallback {
            fun onProductsLoaded(products: List<GoogleSkuProduct>)

            fun onProductsError(error: MRGSError?)
        }

        /**
         * Keeps the type string the caller gave for each sku, so each loaded product gets that
         * type back. For example, ("coins","cons") and ("vip","subs") give an INAPP query for
         * [coins] and a SUBS query for [vip], and the coins product ends up with type "cons". If a
         * sku is repeated, the last type given wins.
         */
        private val skuTypes: MutableMap<String, String?> = TreeMap()
        /**
         * FIFO of (skuType, skus) pairs built in init; getNext drains it one query per response.
         */
        private val queries = LinkedList<MRGSPair<String, List<String>>>()
        private val loadedProducts: MutableList<GoogleSkuProduct> = ArrayList<GoogleSkuProduct>(request.items.size)

        /**
         * Must be called once by the owner to start loading. After that, onSkuDetailsResponse
         * calls it again, so the queries never overlap.
         */
        fun getNext() {
            val nextQuery = queries.poll()
            if (nextQuery != null) {
                val params = SkuDetailsParams.newBuilder()
                params.setSkusList(nextQuery.second).setType(nextQuery.first)
                billingClient.querySkuDetailsAsync(params.build(), this)
            } else {
                callback.onProductsLoaded(loadedProducts)
            }
        }

        /**
         * Called by BillingClient when a query ends. On OK it converts the details, tags them with
         * the requested type and continues. Any other code ends the whole load with an error.
         */
        override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?) {
            val rc = billingResult.responseCode

            if (rc == BillingClient.BillingResponseCode.OK) {
                for (skuDetails in skuDetailsList!!) {
                    val item = GoogleSkuProduct.fromSkuDetails(skuDetails)
                    // The type comes from the request map, not from SkuDetails, so a caller type
                    // such as "cons" survives into product.type.
                    item.type = skuTypes[skuDetails.sku]
                    loadedProducts.add(item)
                }
                // Only a successful response moves the chain forward; after an error no later
                // query is sent.
                getNext()
            } else {
                val message = "Error loading skuDetails. Response code: $rc"
                MRGSLog.error(message)
                // The error is built with a fixed code, and the Play response code appears only in
                // the message text.
                val error: MRGSError = MRGSBillingError.GoogleBillingError(1, message)
                callback.onProductsError(error)
            }
        }

        /**
         * Sorts the requested items into two lists by type and queues one query per non-empty
         * list.
         */
        init {
            val inappList: MutableList<String> = ArrayList<String>()
            val subsList: MutableList<String> = ArrayList<String>()

            for (item in request.items) {
                skuTypes[item.first] = item.second
                // Any type other than SUBS, including null or a custom value such as "cons", is
                // queried as INAPP.
                if (BillingClient.SkuType.SUBS == item.second) {
                    subsList.add(item.first)
                } else {
                    inappList.add(item.first)
                }
            }

            // Empty lists are skipped, so a subs-only request sends one query, not an empty INAPP
            // query first.
            if (inappList.isNotEmpty()) {
                queries.add(MRGSPair(BillingClient.SkuType.INAPP, inappList))
            }
            if (subsList.isNotEmpty()) {
                queries.add(MRGSPair(BillingClient.SkuType.SUBS, subsList))
            }
        }
    }

    // Built once in init, with this object as the purchases listener; every Play call in the class
    // goes through it.
    private val billingClient: BillingClient
    // True only after a setup result of OK, and reset on disconnect. It is volatile because
    // BillingClient callbacks write it while UI and background code read it.
    @Volatile
    private var connected: Boolean = false
    // Set by connectToService before the connection is dispatched, and cleared by both
    // setup-finished and disconnect. It keeps repeated calls from starting a second connection.
    @Volatile
    private var connecting: Boolean = false
    // When true, each successful products response starts restoreTransaction after the delegate is
    // told, which is after the cache has been filled.
    private var autoRestoreEnabled: Boolean = false
    // True from restoreTransaction until the history comes back empty or purchaseQueue drains.
    // While it is set, every success, failure or pending notification removes one queue entry.
    @Volatile
    private var restoring: Boolean = false
    // Empty until setDelegate is called; with no delegate, notifications are dropped, but restore
    // bookkeeping still runs.
    private var delegate: Optional<MRGSBillingDelegate> = Optional.empty()
    // Holds server answers keyed by transaction id and user id. processPurchase can then finish an
    // already verified purchase without sending the receipt again.
    private val recordStorage = PurchaseRecordStorage()
    // Filled only by loadProductDetails. Purchases, restores and server replies look products up
    // here, so an sku that was never loaded cannot be bought or finished.
    private val productCache: MutableMap<String, GoogleSkuProduct> = ConcurrentHashMap()
    // Runnables waiting for the billing connection. They are posted to the UI thread when setup
    // finishes, whatever its result.
    private val pendingActions: Queue<Runnable> = ConcurrentLinkedQueue()
    // Used during restore as a countdown: filled with the restored purchases and polled once per
    // result notification.
    private val purchaseQueue: Queue<Purchase> = ConcurrentLinkedQueue()
    // The latest request from startPurchase or changeSubscription. Later requests overwrite it. It
    // names the product when Play reports a cancel or error without any purchases.
    private var pendingPurchaseRequest: Optional<MRGSBankPurchaseRequest> = Optional.empty()
    // The last PURCHASED result that had no stored server record. buildPurchaseResult reuses its
    // transaction and payload when the order id matches.
    private var pendingPurchaseResult: Optional<MRGSBankPurchaseResult> = Optional.empty()
    // Single thread that runs billingClient.startConnection off the caller's thread.
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    // Skus whose receipts are queued for the server, so the same sku is not sent twice at once.
    // Entries are removed on a server reply, and the whole list is cleared when the reply names an
    // unknown sku.
    private val sendingSkus: MutableList<String?> = Collections.synchronizedList(ArrayList())
    // Per-sku developer payload, user id and promo code, saved when a purchase flow launches and
    // removed after success or cancel.
    private val payloadStorage = PayloadStorageV2()

    // enablePendingPurchases is required by this Play Billing API before build, and it lets
    // PENDING purchases reach processPurchase.
    init {
        MRGSLog.d("MRGSGoogleBilling init")
        billingClient = BillingClient.newBuilder(MRGService.getAppContext())
                .enablePendingPurchases()
                .setListener(this).build()
    }

    // Returns empty for a null sku or one not in productCache, so callers can fall back to a bare
    // BillingProduct.
    private fun getProductInfoInternal(sku: String?): Optional<GoogleSkuProduct> {
        MRGSLog.function()

        val item: GoogleSkuProduct? = if ((sku != null) && productCache.containsKey(sku)) {
            productCache[sku]
        } else {
            null
        }

        MRGSLog.d("getProductInfoInternal item is: $item")
        return Optional.ofNullable(item)
    }

    // Tells the delegate before auto-restore starts. The cache was filled before this was posted,
    // so restoreTransaction will not stop on an empty cache.
    private fun notifyProductsResponse(response: MRGSBankProductsResponse?) {
        if (delegate.isPresent) {
            delegate.get().onReceiveProductsResponse(response)
        }
        if (autoRestoreEnabled) {
            restoreTransaction()
        }
    }

    private fun postRestoreCompleted() {
        runOnUiThread(object: Runnable {
            override fun run() {
                notifyRestoreCompleted()
            }
        })
    }

    // Runs on the UI thread through postRestoreCompleted.
    private fun notifyRestoreCompleted() {
        if (delegate.isPresent) {
            delegate.get().onTransactionsRestoreCompleted()
        }
    }

    // Runs on the executor thread. If startConnection throws, an ERROR result is passed to
    // onBillingSetupFinished. That clears connecting and posts the queued actions instead of
    // leaving them waiting.
    private fun startBillingConnection() {
        try {
            billingClient.startConnection(this)
        } catch (ex: Exception) {
            Log.e("MRGSGoogleBilling", "connection failed: $ex")
            var errorMessage: String? = "Couldn't make the billing connection"
            // Uses the exception text when there is any; otherwise it keeps the generic message.
            if (!MRGSStringUtils.isEmpty(ex.message)) {
                errorMessage = ex.message
            }
            onBillingSetupFinished(BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                    .setDebugMessage(errorMessage!!)
                    .build())
        }
    }

    // Empties the restore queue before loading history for both INAPP and SUBS. Only the success
    // outcome is handled here.
    private fun loadPurchaseHistory() {
        purchaseQueue.clear()

        PurchaseHistoryLoader.load(billingClient, Arrays.asList(BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS))
                .onSuccess({ restored: List<Purchase> ->
                    handleRestoredPurchases(restored)
                })
    }

    // connecting is set on the calling thread before the task is queued. A second call made before
    // the executor runs therefore sees it and does nothing.
    private fun connectToService() {
        MRGSLog.d("MRGSGoogleBilling connectToService: connected=$connected connecting=$connecting")
        if (!connected && !connecting) {
            connecting = true
            Log.d("MRGSGoogleBilling", "startConnection")
            executor.execute(object: Runnable {
                override fun run() {
                    startBillingConnection()
                }
            })
        }
    }

    // Tells the delegate and, during a restore, counts this purchase as done. For example,
    // restoring three purchases gives three notifications, and the third empties the queue and
    // posts restore-completed.
    private fun notifyFailedPurchase(result: MRGSBankPurchaseResult) {
        if (delegate.isPresent) {
            delegate.get().onReceiveFailedPurchase(result)
        }

        if (restoring) {
            purchaseQueue.poll()
            if (purchaseQueue.isEmpty()) {
                restoring = false
                postRestoreCompleted()
            }
        }
    }

    // A cancel is not counted against purchaseQueue, unlike the success, failure and pending
    // notifications.
    private fun notifyCancelledPurchase(result: MRGSBankPurchaseResult) {
        if (delegate.isPresent) {
            delegate.get().onReceiveCancelledPurchase(result)
        }
    }

    // Same restore countdown as notifyFailedPurchase, run after a successful purchase is reported.
    private fun notifyPurchaseSuccess(result: MRGSBankPurchaseResult) {
        if (delegate.isPresent) {
            delegate.get().onReceiveSuccessfulPurchase(result)
        }

        if (restoring) {
            purchaseQueue.poll()
            if (purchaseQueue.isEmpty()) {
                restoring = false
                postRestoreCompleted()
            }
        }
    }

    // A pending purchase also counts as finished for the restore countdown.
    private fun notifyPendingPurchase(result: MRGSBankPurchaseResult) {
        if (delegate.isPresent) {
            delegate.get().onReceivePendingPurchase(result)
        }

        if (restoring) {
            purchaseQueue.poll()
            if (purchaseQueue.isEmpty()) {
                restoring = false
                postRestoreCompleted()
            }
        }
    }

    private fun postFailedPurchase(result: MRGSBankPurchaseResult) {
        runOnUiThread(object: Runnable {
            override fun run() {
                notifyFailedPurchase(result)
            }
        })
    }

    // Drops the stored payload first, so a later purchase of the same sku does not pick up this
    // one's payload.
    private fun postCancelledPurchase(result: MRGSBankPurchaseResult) {
        payloadStorage.removePayload(result.productId)
        runOnUiThread(object: Runnable {
            override fun run() {
                notifyCancelledPurchase(result)
            }
        })
    }

    private fun postPendingPurchase(result: MRGSBankPurchaseResult) {
        runOnUiThread(object: Runnable {
            override fun run() {
                notifyPendingPurchase(result)
            }
        })
    }

    // Read only in notifyProductsResponse, so enabling it acts on the next products response.
    override fun autoRestoreTransactions(enabled: Boolean) {
        MRGSLog.d("autoRestoreTransactions is " + if (enabled) "enabled" else "disabled")
        autoRestoreEnabled = enabled
    }

    // Same as buyItem(sku, ""), which wraps both values into a purchase request.
    override fun buyItem(sku: String?) {
        MRGSLog.function()
        buyItem(sku, "")
    }

    // Returns a new list of the cached values, so changes to the returned list do not touch the
    // cache.
    public override fun getLoadedProducts(): List<MRGSBillingProduct?>? {
        MRGSLog.function()
        return ArrayList<MRGSBillingProduct?>(productCache.values)
    }

    public override fun getProductInfo(sku: String?): MRGSBillingProduct? {
        return getProductInfoInternal(sku).orElse(null)
    }

    // The context is not used; the answer comes only from the connection state.
    override fun isBillingAvailable(context: Context): Boolean {
        MRGSLog.function()
        return isBillingAvailable()
    }

    // Needs both the flag set by onBillingSetupFinished and the client's own ready state.
    private fun isBillingAvailable(): Boolean {
        val res: Boolean = connected && billingClient.isReady
        MRGSLog.d("isBillingAvailable: " + res)
        return res
    }

    // No reconnect starts here; the next runWhenConnected call finds the service unavailable and
    // connects again.
    override fun onBillingServiceDisconnected() {
        MRGSLog.d("MRGSGoogleBilling onBillingServiceDisconnected")
        connecting = false
        connected = false
    }

    // Posts every queued action whether setup succeeded or not. A caller waiting in
    // isBillingAvailable with a callback, for example, is answered false after a failed setup.
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        connecting = false
        connected = billingResult.responseCode == BillingClient.BillingResponseCode.OK
        if (!connected) {
            MRGSLog.d("MRGSGoogleBilling can not connect to billing service " + billingResult.debugMessage)
        } else MRGSLog.d("MRGSGoogleBilling onBillingSetupFinished")

        // Copies the queue and then clears it, so the actions run from the copy.
        val tmpList = LinkedList(pendingActions)
        pendingActions.clear()
        while (!tmpList.isEmpty()) {
            val action = tmpList.poll()
            runOnUiThread(action)
        }
    }

    // Receives every purchase flow outcome from Play. OK with purchases goes to background
    // processing. USER_CANCELED gives cancel results. Every other code gives failure results.
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        MRGSLog.function()

        val rc = billingResult.responseCode
        if (rc == BillingClient.BillingResponseCode.OK && purchases != null) {
            BillingMetrics.logPurchasedEvent()
            processPurchasesInBackground(purchases)
        } else if (rc == BillingClient.BillingResponseCode.USER_CANCELED) {
            BillingMetrics.logCanceledEvent()
            MRGSLog.function()
            var product: MRGSBillingProduct? = null
            var sku: String? = ""
            if (purchases != null) {
                for (purchase in purchases) {
                    // Only the first sku of each purchase is used for lookup and payload.
                    sku = purchase.skus[0]
                    val bankPurchase: BankTransaction = BankTransaction.fromPurchase(purchase)
                    val productInfo = getProductInfoInternal(sku)
                    // Falls back to a bare BillingProduct when the sku was never loaded, so the
                    // delegate still gets a product.
                    product = if (productInfo.isPresent) productInfo.get() else BillingProduct(sku)
                    val payload = payloadStorage.getPayload(sku)
                    val cancelledPurchaseResult: MRGSBankPurchaseResult = BankPurchaseResult(product.sku, product, bankPurchase, payload)
                    postCancelledPurchase(cancelledPurchaseResult)
                }
            } else {
                // With no pending request, product stays null and sku stays "", so the cancel
                // result carries neither.
                if (pendingPurchaseRequest.isPresent) {
                    product = BillingProduct(pendingPurchaseRequest.get().productId)
                }
                if (product != null) {
                    sku = product.sku
                }
                val error: MRGSError = MRGSBillingError.MRGSBillingError(0, "User canceled purchase")
                // Takes the payload from the pending request, using "" when there is no request or
                // its payload is null or absent.
                var devPayload: Optional<String>? = if (pendingPurchaseRequest.isPresent) {
                    pendingPurchaseRequest.get().developerPayload
                } else {
                    Optional.of("")
                }
                if (devPayload == null || !devPayload.isPresent) {
                    devPayload = Optional.of("")
                }
                val cancelledPurchasePayload = devPayload.get()
                val cancelledPurchaseResult: MRGSBankPurchaseResult = BankPurchaseResult(sku, product, error, cancelledPurchasePayload)
                postCancelledPurchase(cancelledPurchaseResult)
            }
        } else {
            // Any other response code, or OK with null purchases, ends here.
            BillingMetrics.logFailedEvent()
            val error: String

            val debug = billingResult.debugMessage
            // Uses the debug message when Play gives one; otherwise only the numeric code goes
            // into the text.
            error = if (MRGSStringUtils.isNotEmpty(debug)) {
                "onPurchasesUpdated with debugMessage: $debug"
            } else {
                "onPurchasesUpdated with responseCode: " + rc
            }

            proceedPurchasesError(Optional.ofNullable(purchases), rc, error)
        }
    }

    // Reports one failed purchase per returned purchase, or a single failure for the pending
    // request when Play returned none.
    private fun proceedPurchasesError(purchases: Optional<List<Purchase>>, rc: Int, errorText: String) {
        MRGSLog.function()
        MRGSLog.error("proceedPurchasesError: " + errorText)
        var product: MRGSBillingProduct?
        if (purchases.isPresent) {
            for (purchase in purchases.get()) {
                val error: MRGSError = MRGSBillingError.GoogleBillingError(rc, errorText)
                val productInfo = getProductInfoInternal(purchase.skus[0])
                product = if (productInfo.isPresent) productInfo.get() else BillingProduct(purchase.skus[0])
                handleBillingError(error, product)
            }
        } else {
            // With no pending request the sku is "", which is not in the cache, so the failure
            // carries a null product.
            val sku = if (pendingPurchaseRequest.isPresent) pendingPurchaseRequest.get().productId else ""
            product = getProductInfoInternal(sku).orElse(null)
            handleBillingError(MRGSBillingError.GoogleBillingError(rc, errorText), product)
        }
    }

    // Lifecycle start only triggers a connection; it does not wait for it.
    override fun onStart() {
        connectToService()
    }

    // Opens the Play subscriptions page filtered to this app's package name, using the activity
    // that is passed in.
    public override fun openSubscriptionManager(activity: Activity) {
        val url = String.format("https://play.google.com/store/account/subscriptions?package=%s", activity.packageName)
        val openIntent = Intent(Intent.ACTION_VIEW)
        openIntent.data = Uri.parse(url)
        activity.startActivity(openIntent)
    }

    // Does nothing when there is no current activity.
    override fun redeemPromoCode(code: String) {
        val activity: Activity? = MRGService.getInstance().currentActivity
        val intent: Intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/redeem?code=$code"))
        activity?.startActivity(intent)
    }

    // Handles a server failure for a receipt. The sku comes from the reply or, failing that, from
    // the pending request. A cached product frees just its sku for resending, and errorCode 5 also
    // drops its payload. An unknown product clears all sending skus. Either way, a failed purchase
    // is reported.
    public override fun requestFail(errorCode: Int, errorText: String?, skuDetails: String?, sendingParams: MRGSMap?) {
        var sku: String? = skuDetails
        if (sku == null) {
            sku = if (pendingPurchaseRequest.isPresent) pendingPurchaseRequest.get().productId else null
        }
        val product = getProductInfo(sku)
        if (product != null) {
            sendingSkus.remove(sku)
            if (errorCode == 5) {
                payloadStorage.removePayload(product.sku)
            }
        } else {
            sendingSkus.clear()
        }

        val error: MRGSError = MRGSBillingError.MRGSBillingError(errorCode, errorText)
        handleBillingError(error, product)
    }

    // An empty request fails at once without connecting. Otherwise the load waits for the
    // connection and runs on the UI thread.
    public override fun requestProductsInfo(request: MRGSBankProductsRequest?) {
        MRGSLog.function()

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).loadProducts()

        if (request!!.isEmpty()) {
            postProductsError(BankProductsResponse.newInstance(MRGSBillingError.
            MRGSBillingError(3,
                    "productsRequest with empty products")))
            return
        }

        runWhenConnected(object: Runnable {
            override fun run() {
                loadProductDetails(request)
            }
        })
    }

    // Handles the server accepting a receipt. The sku is taken from the answer, or from the
    // GOOGLE_ITEM purchase info in SENDING_PARAMS when the answer has none. Products typed "cons"
    // are consumed. All other types are looked up among current purchases and acknowledged if
    // needed.
    public override fun requestSuccess(answer: ServerAnswer, sendingParams: MRGSMap?) {
        MRGSLog.d("MRGSGoogleBilling requestSuccess answer: " + answer.getRawAnswer())
        val sendingParamsData = sendingParams!!.get("SENDING_PARAMS") as MRGSMap?
        var sku = answer.getSku()
        if (MRGSStringUtils.isEmpty(sku)) {
            sendingParamsData?.let { params ->
                val purchaseInfo = params.get("GOOGLE_ITEM") as String?
                if (!MRGSStringUtils.isEmpty(purchaseInfo)) {
                    sku = BillingProduct.createWithPurchaseInfo(purchaseInfo).sku
                }
            }
        }

        val product = getProductInfoInternal(sku).orElse(null)
        if (product != null) {
            sendingSkus.remove(sku)
            MRGSLog.function()
            // "cons" is the caller-supplied type kept by SkuDetailsLoader, so the caller's request
            // decides whether a purchase is consumed.
            if (product.type == "cons") {
                queryInappInBackground(product, answer)
            } else {
                queryPurchasesInBackground(product, answer)
            }
        } else {
            // An unknown sku clears every in-flight sku, not just one, and reports a failure.
            sendingSkus.clear()
            handleBillingError(MRGSBillingError.MRGSBillingError(3, "Unknown sku: " + sku), BillingProduct(sku))
            return
        }
    }

    // Replays owned purchases through processPurchase, which needs products in the cache. With an
    // empty cache it returns and never posts restore-completed.
    override fun restoreTransaction() {
        MRGSLog.function()

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).restoreTransactions()

        if (productCache.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty")
            return
        }

        // restoring is set before waiting for the connection, so a second call while the first is
        // still queued also returns here.
        if (restoring) {
            MRGSLog.d("restoreTransaction is already running")
            return
        }

        restoring = true

        runWhenConnected(object: Runnable {
            override fun run() {
                restoreInBackground()
            }
        })
    }

    // Passing null removes the delegate.
    override fun setDelegate(delegate: MRGSBillingDelegate?) {
        MRGSLog.function()
        this.delegate = Optional.ofNullable(delegate)
    }

    override fun startConnection() {
        connectToService()
    }

    // A null sku fails at once with a null product; otherwise the request goes through
    // startPurchase.
    override fun buyItem(sku: String?, developerPayload: String?) {
        MRGSLog.function()

        if (sku == null) {
            handleBillingError(MRGSBillingError.MRGSBillingError(3,
                    "Sku can not be null"), null)
            return
        } else {
            startPurchase(MRGSBankPurchaseRequest(sku, developerPayload))
            return
        }
    }

    // When the service is already available the callback runs at once on the caller's thread.
    // Otherwise it waits for a setup attempt and reports the availability then, on the UI thread,
    // which may be false.
    override fun isBillingAvailable(context: Context?, callback: MRGSBillingAvailableCallback?) {
        if (isBillingAvailable()) {
            if (callback != null) {
                callback.onAvailable(isBillingAvailable())
            }
        } else {
            runWhenConnected(object: Runnable {
                override fun run() {
                    postAvailability(callback)
                }
            })
        }
    }

    // Posts the success response to the UI thread, where notifyProductsResponse may also start
    // auto-restore.
    private fun postProductsResponse(response: BankProductsResponse) {
        runOnUiThread(object: Runnable {
            override fun run() {
                notifyProductsResponse(response)
            }
        })
    }

    private fun notifyProductsError(response: BankProductsResponse) {
        if (delegate.isPresent) {
            delegate.get().onReceiveProductsError(response)
        }
    }

    private fun postProductsError(response: BankProductsResponse) {
        runOnUiThread(object: Runnable {
            override fun run() {
                notifyProductsError(response)
            }
        })
    }

    // A request with a non-empty oldSubscriptionId becomes a subscription change, and both the old
    // and new skus must be cached. Any other request goes to startPurchase.
    override fun buyItem(purchaseRequest: MRGSBankPurchaseRequest?) {
        if (purchaseRequest == null) {
            handleBillingError(MRGSBillingError.MRGSBillingError(3,
                    "MRGSBankPurchaseRequest can not be null"), null)
            return
        }

        val oldSubscriptionId = purchaseRequest.oldSubscriptionId
        if (MRGSStringUtils.isNotEmpty(oldSubscriptionId)) {
            val newSubscriptionId = purchaseRequest.productId
            val developerPayload = purchaseRequest.developerPayload.orElse("")
            val promoCode = purchaseRequest.promoCode
            MRGSLog.function()

            val newItemInfo = getProductInfoInternal(newSubscriptionId)
            val oldItemInfo = getProductInfoInternal(oldSubscriptionId)

            if (newItemInfo.isPresent && oldItemInfo.isPresent) {
                val newSubs = newItemInfo.get()
                val oldSubs = oldItemInfo.get()
                // Stores the payload on the cached product object, where changeSubscription reads
                // it back.
                newSubs.developerPayload = developerPayload
                changeSubscription(newSubs, oldSubs, promoCode)
            } else {
                // If either sku is missing from the cache, the failure carries a null product.
                handleBillingError(MRGSBillingError.MRGSBillingError(3, "Sku can not be null"), null)
            }
        } else startPurchase(purchaseRequest)
    }

    private fun runOnUiThread(action: Runnable) {
        MRGSThreadUtil.runOnUiThread(action)
    }

    // Copies the list into a LinkedList that the background task keeps for its own use.
    private fun processPurchasesInBackground(purchases: List<Purchase>) {
        MRGSLog.function()
        val queue = LinkedList(purchases)
        MRGSThreadUtil.invokeInBackground(object: Runnable {
            override fun run() {
                processPurchaseList(queue)
            }
        })
    }

    private fun queryPurchasesInBackground(product: GoogleSkuProduct, answer: ServerAnswer) {
        MRGSLog.function()
        MRGSThreadUtil.invokeInBackground(Runnable { queryPurchasesForProduct(product, answer) })
    }

    private fun queryInappInBackground(product: GoogleSkuProduct, answer: ServerAnswer) {
        MRGSLog.function()
        MRGSThreadUtil.invokeInBackground(Runnable { queryInappPurchases(product, answer) })
     }

    // Moves the query for the old subscription off the UI thread, where runWhenConnected had
    // posted it.
    private fun changeSubscriptionInBackground(subsToCancel: GoogleSkuProduct, subsToBuy: GoogleSkuProduct,
                                               activity: Activity, obfuscatedAccountId: Optional<String>, developerPayload: String?, promoCode: String?) {
        MRGSThreadUtil.invokeInBackground(Runnable {
            queryOldSubscription(subsToCancel, subsToBuy, activity, obfuscatedAccountId, developerPayload, promoCode)
        })
    }

    /**
     * Loads the purchase history in the background
     */
    private fun restoreInBackground() {
        // runWhenConnected posted this to the UI thread, so the history load is moved to a
        // background thread here.
        MRGSThreadUtil.invokeInBackground(Runnable { loadPurchaseHistory() })
    }

    // Even when connected, the action is posted to the UI thread rather than run inline. When not
    // connected, it is queued and a connection is started.
    private fun runWhenConnected(runnable: Runnable) {
        if (isBillingAvailable()) runOnUiThread(runnable) else {
            pendingActions.add(runnable)
            connectToService()
        }
    }

    // An empty history finishes the restore at once. Otherwise every purchase is queued and then
    // processed. Each later result notification removes one entry until the last one posts
    // completion.
    private fun handleRestoredPurchases(restored: List<Purchase>) {
        if (restored.isEmpty()) {
            MRGSLog.d("restoreTransaction list is empty")
            restoring = false
            postRestoreCompleted()
            return
        }

        purchaseQueue.addAll(restored)

        // PURCHASED entries that send a receipt are only counted when the server reply arrives, so
        // the countdown can finish well after this loop.
        for (purchase in purchaseQueue) {
            processPurchase(purchase)
        }
    }

    // Keyed by sku, so loading a product again replaces the earlier object.
    private fun cacheProduct(product: GoogleSkuProduct) {
        MRGSLog.function()
        MRGSLog.d("add item sku: " + product.sku + "; item: " + product)
        productCache[product.sku] = product
        MRGSLog.d("size: " + productCache.size)
    }

    // Records the request before any checks, then rejects it, in order, for an uncached sku, no
    // current activity, no logged-in user or an oversized payload. Each rejection reports a failed
    // purchase and returns without connecting.
    private fun startPurchase(purchaseRequest: MRGSBankPurchaseRequest) {
        MRGSLog.function()

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).buyProduct()

        pendingPurchaseRequest = Optional.of(purchaseRequest)

        val sku = purchaseRequest.productId
        val productInfo = getProductInfoInternal(sku)
        if (!productInfo.isPresent) {
            handleBillingError(MRGSBillingError.MRGSBillingError(3, "Invalid SKU: " + sku), BillingProduct(sku))
            return
        }
        val item = productInfo.get()
        val activity = MRGService.getInstance().currentActivity
        if (activity == null) {
            handleBillingError(MRGSBillingError.MRGSBillingError(1,
                    "[MRGS] BuyItem: activity is null"), item)
            return
        }

        // A purchase needs a current MRGS user id; its hash is later sent as the account id.
        val obfuscatedAccountId = MRGSUsers.getInstance().currentUserIdOptional
        if (!obfuscatedAccountId.isPresent) {
            handleBillingError(MRGSBillingError.unknownUser(), item)
            return
        }

        // developer payload is limited to 255 bytes
        val developerPayload = purchaseRequest.developerPayload.orElse(null)
        // toByteArray uses UTF-8, so the limit counts bytes, not characters. For example, 200
        // Cyrillic letters take 400 bytes and are rejected.
        if (developerPayload != null && developerPayload.toByteArray().size > 255) {
            handleBillingError(MRGSBillingError.MRGSBillingError(1,
                    "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"), item)
            return
        }

        // The activity is captured now and used when the queued action runs.
        runWhenConnected(object: Runnable {
            override fun run() {
                launchPurchaseFlow(
                    item,
                    purchaseRequest,
                    obfuscatedAccountId,
                    activity,
                    sku,
                    developerPayload
                )
            }
        })
    }

    /**
     * Launch google billing flow dialog
     * @param product Purchased product
     * @param purchaseRequest parameters for purchase
     * @param obfuscatedAccountId ID associated with user
     * @param activity Application activity
     * @param sku Subscription or product SKU
     * @param developerPayload Developer payload of the purchase
     */
    private fun launchPurchaseFlow(
        product: GoogleSkuProduct,
        purchaseRequest: MRGSBankPurchaseRequest,
        obfuscatedAccountId: Optional<String>,
        activity: Activity,
        sku: String,
        developerPayload: String?
    ) {
        // Counts the launch attempt; the purchase result arrives later in onPurchasesUpdated.
        BillingMetrics.logPurchasingEvent()

        val builder: BillingFlowParams.Builder = BillingFlowParams.newBuilder()
            .setSkuDetails(product.skuDetails)

        // if accountId wasn't set then we will set our accountId
        var accountId = purchaseRequest.obfuscatedAccountId
        if (MRGSStringUtils.isEmpty(accountId)) {
            // Sends the MD5 of the MRGS user id, not the raw id. An empty user id leaves the
            // account id unset.
            accountId = if (MRGSStringUtils.isNotEmpty(obfuscatedAccountId.get())) MRGS.md5(obfuscatedAccountId.get()) else null
        }

        if (MRGSStringUtils.isNotEmpty(accountId)) {
            MRGSLog.vp("setObfuscatedAccountId: $accountId")
            builder.setObfuscatedAccountId(accountId!!)
        }

        // The profile id is only set together with an account id.
        if (MRGSStringUtils.isNotEmpty(accountId) && MRGSStringUtils.isNotEmpty(purchaseRequest.obfuscatedProfileId)) {
            MRGSLog.vp("setObfuscatedProfileId: " + purchaseRequest.obfuscatedProfileId)
            builder.setObfuscatedProfileId(purchaseRequest.obfuscatedProfileId!!)
        }

        // This result only says whether the Play dialog opened; the purchase itself is reported to
        // onPurchasesUpdated.
        val startResult = billingClient.launchBillingFlow(activity, builder.build())
        if (startResult.responseCode != BillingClient.BillingResponseCode.OK) {
            val error: String
            val rc = startResult.responseCode
            val debug = startResult.debugMessage
            error = if (MRGSStringUtils.isNotEmpty(debug)) {
                "launchBillingFlow with debugMessage: $debug"
            } else {
                "launchBillingFlow with responseCode: $rc"
            }
            handleBillingError(MRGSBillingError.GoogleBillingError(rc, error), product)
            return
        }

        val promoCode = purchaseRequest.promoCode
        // The payload is saved only after the dialog opened, and it is keyed by sku, so a newer
        // launch for the same sku replaces it.
        payloadStorage.savePayload(sku, obfuscatedAccountId.get(), developerPayload, promoCode)
    }

    /**
     * Query product and prepare for subscription change.
     *
     * @param productToBuy New product
     * @param productToCancel Old product
     */
    private fun changeSubscription(productToBuy: GoogleSkuProduct, productToCancel: GoogleSkuProduct, promoCode: String?) {
        // Same checks as startPurchase, but the pending request is recorded only after the
        // activity check.
        val activity = MRGService.getInstance().currentActivity
        if (activity == null) {
            handleBillingError(MRGSBillingError.MRGSBillingError(1,
                    "[MRGS] BuyItem: activity is null"), productToBuy)
            return
        }

        // Builds a new request from the new sku and its stored payload, so cancel and error paths
        // can name it.
        pendingPurchaseRequest = Optional.of(MRGSBankPurchaseRequest(productToBuy.sku, productToBuy.developerPayload))

        val obfuscatedAccountId = MRGSUsers.getInstance().currentUserIdOptional
        if (!obfuscatedAccountId.isPresent) {
            handleBillingError(MRGSBillingError.unknownUser(), productToBuy)
            return
        }

        // developer payload is limited to 255 bytes
        val developerPayload = productToBuy.developerPayload
        // Same UTF-8 byte limit as startPurchase.
        if (developerPayload != null && developerPayload.toByteArray().size > 255) {
            handleBillingError(MRGSBillingError.MRGSBillingError(1,
                    "[MRGS] ChangeItem: developerPayload length exceeded (MAX 255)"), productToBuy)
            return
        }

        // Once connected, finding the old subscription's token runs in the background before the
        // flow can start.
        runWhenConnected(object: Runnable {
            override fun run() {
                changeSubscriptionInBackground(productToCancel, productToBuy, activity, obfuscatedAccountId, developerPayload, promoCode)
            }
        })
    }

    /**
     * Launch the flow replacing the old subscription with the new one
     * @param oldPurchase Purchase of the old subscription
     * @param productToBuy New product
     * @param activity Application activity
     * @param obfuscatedAccountId ID associated with user
     * @param developerPayload Payload
     */
    private fun launchSubscriptionUpdate(
        oldPurchase: Purchase,
        productToBuy: GoogleSkuProduct,
        activity: Activity,
        queryResult: BillingResult,
        obfuscatedAccountId: Optional<String>,
        developerPayload: String?,
        promoCode: String?
    ) {
        // IMMEDIATE_WITH_TIME_PRORATION switches to the new subscription at once and credits the
        // unused time of the old one.
        val params: BillingFlowParams.SubscriptionUpdateParams.Builder = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
            .setOldSkuPurchaseToken(oldPurchase.purchaseToken)
            .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION)
        val flowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(productToBuy.skuDetails)
            .setSubscriptionUpdateParams(params.build()).build()
        // The outcome of the change, like any purchase, arrives in onPurchasesUpdated.
        val resp: BillingResult = billingClient.launchBillingFlow(activity, flowParams)
        if (BillingClient.BillingResponseCode.OK != resp.responseCode) {
            handleBillingError(MRGSBillingError.GoogleBillingError(resp.responseCode,
                    "launchBillingFlow with error: $queryResult"), productToBuy)
        }

        payloadStorage.savePayload(productToBuy.sku, obfuscatedAccountId.get(), developerPayload, promoCode)
    }

    /**
     * Query old subscription asynchronously
     */
    private fun queryOldSubscription(productToCancel: GoogleSkuProduct, productToBuy: GoogleSkuProduct, activity: Activity,
                                     obfuscatedAccountId: Optional<String>, developerPayload: String?, promoCode: String?) {
        // The old subscription's purchase token is needed for the replacement, so active
        // subscriptions are fetched first.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, PurchasesResponseListener { queryResult, purchases ->
            if (queryResult.responseCode != BillingClient.BillingResponseCode.OK) {
                val errorText = "queryPurchases with error: $queryResult"
                handleBillingError(MRGSBillingError.GoogleBillingError(queryResult.responseCode, errorText), productToCancel)
                return@PurchasesResponseListener
            }

            // Matches when any sku in the purchase equals the old sku, not only the first.
            val oldSubscription = MRGSCollections.find(purchases, productToCancel.sku) { purchase: Purchase, value: String ->
                purchase.skus.contains(value)
            }

            if (!oldSubscription.isPresent) {
                val errorText = "queryPurchases cannot return purchase token for old subscription"
                handleBillingError(MRGSBillingError.MRGSBillingError(3, errorText), productToCancel)
                return@PurchasesResponseListener
            }

            val cancelling = oldSubscription.get()

            // runWhenConnected posts the launch back to the UI thread.
            runWhenConnected(object: Runnable {
                override fun run() {
                    launchSubscriptionUpdate(cancelling, productToBuy, activity, queryResult, obfuscatedAccountId, developerPayload, promoCode)
                }
            })
        })
    }

    // An empty result is ignored. Otherwise the sku's stored payload is removed before the
    // delegate is told of success.
    private fun handlePurchaseResult(pendingPurchase: Optional<MRGSBankPurchaseResult>) {
        if (!pendingPurchase.isPresent) return

        val result = pendingPurchase.get()
        payloadStorage.removePayload(result.productId)

        runOnUiThread(object: Runnable {
            override fun run() {
                notifyPurchaseSuccess(result)
            }
        })
    }

    // Logs the error, sends its text to the server and reports a failed purchase. With a null
    // product the sku is "" and the payload lookup is skipped.
    private fun handleBillingError(error: MRGSError?, product: MRGSBillingProduct?) {
        MRGSLog.function(true)

        MRGSPayLog.log("requestFail", "Answer from server " + error!!.getErrorText(), product)
        MRGSPayLog.instance().sendToServer(error.getErrorText())

        // product.sku is read once here for the result and once for the payload lookup.
        val pendingProductSku = if (product != null) product.sku else ""
        val pendingBankTransaction: BankTransaction? = TransactionFactory.fromProduct(product)
        val pendingPayload = if (product != null) payloadStorage.getPayload(product.sku) else ""

        val failedPurchaseResult: MRGSBankPurchaseResult = BankPurchaseResult(pendingProductSku, product, pendingBankTransaction,
                error, pendingPayload)
        postFailedPurchase(failedPurchaseResult)
    }

    // Checks availability again when the callback runs rather than using an earlier result.
    private fun notifyAvailability(callback: MRGSBillingAvailableCallback?) {
        callback?.onAvailable(isBillingAvailable())
    }

    // Success is reported only when consumption returns OK; any other code reports a failure for
    // the product.
    private fun onConsumeResponse(product: GoogleSkuProduct, answer: ServerAnswer,
                                  purchase: Purchase, response: BillingResult, purchaseToken: String) {
        if (response.responseCode == BillingClient.BillingResponseCode.OK) {
            val result = buildPurchaseResult(product, answer, purchase, pendingPurchaseResult)
            handlePurchaseResult(Optional.ofNullable(result))
        } else {
            handleBillingError(MRGSBillingError.GoogleBillingError(response.responseCode,
                    "consumeAsync with error: $response"), product)
        }
    }

    // Finishes a verified non-consumable by finding its current purchase by first sku. An already
    // acknowledged purchase has its server record saved and success reported. Otherwise it is
    // acknowledged first, and the record is saved only if that succeeds.
    private fun handleQueriedPurchase(
        product: GoogleSkuProduct,
        answer: ServerAnswer,
        response: BillingResult,
        purchases: List<Purchase>
    ) {
        if (response.responseCode != BillingClient.BillingResponseCode.OK) {
            handleBillingError(MRGSBillingError.GoogleBillingError(response.responseCode,
                    "queryPurchases with error: $response"), product)
            return
        }

        val purchase = MRGSCollections.find(purchases, product.sku) { candidate: Purchase, value: String ->
            candidate.skus[0] == value
        }

        if (!purchase.isPresent) {
            handleBillingError(MRGSBillingError.MRGSBillingError(1,
                "Couldn't find purchase."), product)
            return
        }

        val queriedPurchase: Purchase = purchase.get()
        val hasOrderId: Boolean = MRGSStringUtils.isNotEmpty(queriedPurchase.orderId)
        // A purchase without an order id is stored under an empty transaction id.
        val transactionId = if (hasOrderId) queriedPurchase.orderId else ""
        val userId = MRGSUsers.getInstance().currentUserIdOptional.orElse("")
        val answerJson: JSONObject = answer.getJson()
        // The record ties the server answer to the transaction and user, so processPurchase can
        // find it on a later pass.
        val record = PurchaseRecord(transactionId, userId, answerJson)

        // Play rejects no action here; the acknowledge step is skipped because it already
        // happened.
        if (queriedPurchase.isAcknowledged) {
            recordStorage.save(record)
            val result = buildPurchaseResult(product, answer, queriedPurchase, pendingPurchaseResult)
            handlePurchaseResult(Optional.ofNullable(result))
            return
        }

        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(queriedPurchase.purchaseToken)
            .build()
        billingClient.acknowledgePurchase(params, AcknowledgePurchaseResponseListener { ackResponse ->
            onAcknowledgeResponse(record, product, answer, queriedPurchase, ackResponse)
        })
    }

    // A failed acknowledge reports an error and saves no record. The next processPurchase for that
    // transaction will send the receipt again.
    private fun onAcknowledgeResponse(
        record: PurchaseRecord,
        product: GoogleSkuProduct,
        answer: ServerAnswer,
        purchase: Purchase,
        response: BillingResult
    ) {
        if (response.responseCode != BillingClient.BillingResponseCode.OK) {
            handleBillingError(MRGSBillingError.GoogleBillingError(response.responseCode,
                    "onAcknowledgePurchaseResponse with error: $response"), product)
            return
        }

        recordStorage.save(record)

        val result = buildPurchaseResult(product, answer, purchase, pendingPurchaseResult)
        handlePurchaseResult(Optional.ofNullable(result))
    }

    // When the pending result has the same order id as this purchase, its transaction and payload
    // are reused. Otherwise a new transaction is built and the payload is read from storage by
    // first sku. The server answer is merged into whichever transaction is used.
    private fun buildPurchaseResult(
            product: MRGSBillingProduct,
            answer: ServerAnswer,
            purchase: Purchase,
            pendingPurchaseResult: Optional<MRGSBankPurchaseResult>): BankPurchaseResult
    {

        val productSku = product.sku

        val pendingPurchase = if (pendingPurchaseResult.isPresent) pendingPurchaseResult.get().transaction else null
        val developerPayload: String?
        val purchaseResult: BankTransaction?
        if (pendingPurchase is BankTransaction && pendingPurchase.transactionId == purchase.orderId) {
            developerPayload = pendingPurchaseResult.get().developerPayload
            purchaseResult = pendingPurchase
        } else {
            developerPayload = payloadStorage.getPayload(purchase.skus[0]!!)
            purchaseResult = BankTransaction.fromPurchase(purchase)
        }

        BillingUtils.mergeTransactionData(purchaseResult!!, answer)

        return BankPurchaseResult(productSku, product, purchaseResult, developerPayload)
    }

    private fun queryPurchasesForProduct(product: GoogleSkuProduct, answer: ServerAnswer) {
        // Any type other than "subs", including "cons" or null, is queried as INAPP.
        val productType: String = if (product.type != BillingClient.SkuType.SUBS) BillingClient.SkuType.INAPP else BillingClient.SkuType.SUBS
        billingClient.queryPurchasesAsync(productType, PurchasesResponseListener { response, purchases ->
            handleQueriedPurchase(product, answer, response, purchases)
        })
    }

    private fun queryInappPurchases(product: GoogleSkuProduct, answer: ServerAnswer) {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, PurchasesResponseListener { response, purchases ->
            consumeMatchingPurchase(product, answer, response, purchases)
        })
    }

    // Finds the purchase for a verified consumable by first sku and consumes it, which lets the
    // item be bought again. Success is reported only after the consume call returns OK.
    private fun consumeMatchingPurchase(
        product: GoogleSkuProduct,
        answer: ServerAnswer,
        response: BillingResult,
        purchases: List<Purchase>
    ) {
        if (response.responseCode != BillingClient.BillingResponseCode.OK) {
            handleBillingError(MRGSBillingError.GoogleBillingError(response.responseCode,
                    "queryPurchases with debugMessage: $response"), product)
            return
        }

        val purchase = MRGSCollections.find(purchases, product.sku) { candidate: Purchase, value: String ->
            candidate.skus[0] == value
        }

        if (!purchase.isPresent) {
            handleBillingError(MRGSBillingError.MRGSBillingError(1,
                "Couldn't find purchase."), product)
            return
        }

        val toBeConsumed: Purchase = purchase.get()

        val params = ConsumeParams.newBuilder().setPurchaseToken(toBeConsumed.purchaseToken).build()
        billingClient.consumeAsync(params, ConsumeResponseListener { consumeResult, purchaseToken ->
            onConsumeResponse(product, answer, toBeConsumed, consumeResult, purchaseToken)
        })
    }

    // Caches every loaded product, then lists as failed each requested sku that Play did not
    // return. For example, a request for a, b and c with a and c returned gives failedSkus [b]. A
    // sku requested twice and missing is listed twice.
    private fun loadProductDetails(request: MRGSBankProductsRequest?) {
        SkuDetailsLoader(request!!, billingClient, object: SkuDetailsLoader.ProductsCallback {
            override fun onProductsLoaded(products: List<GoogleSkuProduct>) {
                for (item in products) { cacheProduct(item) }
                val loadedSku = HashSet<String?>()
                for (product in products) {
                    loadedSku.add(product.sku)
                }

                val failedSkus = LinkedList<String?>()
                for (sku in request.items) {
                    if (!loadedSku.contains(sku.first)) {
                        failedSkus.add(sku.first)
                    }
                }

                // Products are cached before this is posted, so the delegate and auto-restore see
                // a filled cache.
                postProductsResponse(BankProductsResponse.newInstance(products, failedSkus))
            }

            override fun onProductsError(error: MRGSError?) {
                // An error discards any products already loaded and caches none from this request.
                postProductsError(BankProductsResponse.newInstance(error!!))
            }
        }).getNext()
    }

    override fun getBillingName(): String? {
        return "google"
    }

    /**
     * Processes the purchases one by one
     */
    private fun processPurchaseList(purchases: LinkedList<Purchase>) {
        for (purchase in purchases) {
            processPurchase(purchase)
        }
    }

    // Defers the availability check to the UI thread; it is used after a connection attempt
    // finishes.
    private fun postAvailability(callback: MRGSBillingAvailableCallback?) {
        runOnUiThread(object: Runnable {
            override fun run() {
                notifyAvailability(callback)
            }
        })
    }

    // Routes each purchase by state. UNSPECIFIED reports a failure. PENDING reports a pending
    // result and sends nothing to the server. PURCHASED either finishes from a stored record or
    // sends the receipt for a server check.
    private fun processPurchase(purchase: Purchase) {
        MRGSLog.function()

        when (purchase.purchaseState) {
            Purchase.PurchaseState.UNSPECIFIED_STATE -> handleBillingError(MRGSBillingError.MRGSBillingError(0,
                    "proceedPurchase UNSPECIFIED_STATE"), getProductInfo(purchase.skus[0]))
            // Uses a bare BillingProduct when the sku is uncached, so pending purchases are
            // reported even before products load.
            Purchase.PurchaseState.PENDING -> {
                val purchaseResult = BankTransaction.fromPurchase(purchase)
                val pendingProduct = getProductInfoInternal(purchase.skus[0])
                val productInfo = if (pendingProduct.isPresent) pendingProduct.get() else BillingProduct(purchase.skus[0])
                val payload = payloadStorage.getPayload(purchase.skus[0]!!)
                val pendingPurchaseResult: MRGSBankPurchaseResult = BankPurchaseResult(purchase.skus[0]!!, productInfo, purchaseResult, payload)
                postPendingPurchase(pendingPurchaseResult)
            }
            Purchase.PurchaseState.PURCHASED -> {
                MRGSLog.function()

                val sku = purchase.skus[0]!!
                val item = getProductInfoInternal(sku)
                // A PURCHASED purchase needs its product in the cache to build the receipt;
                // otherwise a failure is reported.
                if (item.isPresent) {
                    val product = item.get()
                    val purchaseInfo = product.purchaseInfo
                    val purchaseData = purchase.originalJson
                    val dataSignature = purchase.signature
                    val payload = payloadStorage.getPayload(sku)
                    MRGSLog.vp("purchaseData = $purchaseData")
                    MRGSLog.vp("dataSignature = $dataSignature")
                    MRGSLog.vp("purchaseInfo = $purchaseInfo")
                    MRGSLog.vp("payload = $payload")
                    // Passes the cached purchase info and Play's raw data and signature to the
                    // tracking dispatcher before any server check.
                    MRGSMobTrackingDispatcher.dispatchPurchase(purchaseInfo, purchaseData, dataSignature)
                    val purchaseResult = BankTransaction.fromPurchase(purchase)

                    // Writes the transaction details onto the cached product object, and the
                    // receipt reads its transaction id from there.
                    product.transactionId = purchaseResult.transactionId
                    product.rawPurchaseInfo = purchaseResult.rawPurchaseResult
                    product.purchaseToken = purchase.purchaseToken

                    val purchaseSku = product.sku
                    val success: Optional<MRGSBankPurchaseResult> = Optional.of(BankPurchaseResult(purchaseSku, product, purchaseResult, payload))

                    val transactionId = purchaseResult.transactionId
                    val identifier = MRGSUsers.getInstance().currentUserIdOptional.orElse("")
                    // A stored record means the server has already verified this transaction for
                    // this user.
                    val record: PurchaseRecord? = recordStorage.find(transactionId, identifier)

                    if (record != null) {
                        // Finishes locally from the stored answer, without sending the receipt
                        // again.
                        BillingUtils.mergeTransactionData(purchaseResult, ServerAnswer(record.toJson(), true))
                        handlePurchaseResult(success)
                        return
                    } else {
                        // Remembered so buildPurchaseResult can reuse this transaction and payload
                        // when the server answers.
                        pendingPurchaseResult = success
                    }

                    // When skipped, nothing else happens for this purchase here; it is finished
                    // only by the reply to the earlier send.
                    if (!(sendingSkus.contains(purchase.skus[0]!!))) { // skip if a receipt for this sku is already being sent
                        // The receipt is a JSON object holding Play's signature and original
                        // purchase JSON.
                        val signedData = MRGSJson.stringWithMap(
                            MRGSMap()
                            .addObject("signature", purchase.signature)
                            .addObject("data", purchase.originalJson)
                        )

                        val params = MRGSRequest.BankCheckReceipt(false)
                        params.setGooglePurchaseInfo(purchaseInfo, purchaseData, dataSignature)

                        // Micros are millionths of the currency unit. For example, 4990000 micros
                        // times 0.000001 gives 4.99 in the price currency. Without micros or a
                        // currency code, the product's own price is sent.
                        if (product.skuDetails.priceAmountMicros > 0 && !MRGSStringUtils.isEmpty(product.skuDetails.priceCurrencyCode)) {
                            params.setPrice((product.skuDetails.priceAmountMicros * 0.000001),
                                    product.skuDetails.priceCurrencyCode!!)
                        } else {
                            params.setPrice(product.price)
                        }

                        // The promo code saved when the flow launched, looked up by sku.
                        val promoCode = payloadStorage.getPromoCode(product.sku)
                        params.setProductDescription(product.description)
                            .setProductTitle(product.title)
                            .setProductSku(product.sku)
                            .setTransactionReceipt(signedData)
                            .setTransactionId(product.transactionId)
                            .setDeveloperPayload(payload)
                            .setQuantity(purchase.quantity)
                            .setPromoCode(promoCode)
                            .setBilling("google")

                        // Consumables take the user id from payloadStorage for this sku, with the
                        // current user id passed as the second argument. Other types send the
                        // current user id directly.
                        if (product.type == "cons") {
                            params.setUserId(payloadStorage.getUserId(purchase.skus[0]!!,
                                            MRGSUsers.getInstance().currentUserIdOptional.orElse("")))
                        } else {
                            params.setUserId(MRGSUsers.getInstance().currentUserIdOptional.orElse(""))
                        }

                        // A purchase without an order id is sent with the promo flag set.
                        if (MRGSStringUtils.isEmpty(purchase.orderId)) {
                            params.setPromoFlag(true)
                        }

                        // An offer price is added only when the introductory price, period and
                        // micros fields are all non-empty.
                        val isOfferPrice = !(MRGSStringUtils.isEmpty(product.introductoryPrice)
                                || MRGSStringUtils.isEmpty(product.introductoryPeriod)
                                || MRGSStringUtils.isEmpty(product.introductoryPriceMicros))
                        if (isOfferPrice) {
                            // Same micros conversion as the main price, with the introductory
                            // price string as fallback.
                            if (product.skuDetails.introductoryPriceAmountMicros > 0 && !MRGSStringUtils.isEmpty(product.skuDetails.priceCurrencyCode)) {
                                params.addOfferPrice((product.skuDetails.introductoryPriceAmountMicros * 0.000001),
                                    product.skuDetails.priceCurrencyCode)
                            } else {
                                params.addOfferPrice(product.skuDetails.introductoryPrice)
                            }
                        }

                        params.setProductType(product.type)

                        MRGSLog.d("billing params2Send = " + params.build())
                        // The sku is marked as sending before the request is queued.
                        // requestSuccess or requestFail removes it again.
                        sendingSkus.add(purchase.skus[0]!!)
                        MRGSTransferManager.addToSendingBuffer(params)
                        return
                    }
                } else {
                    // The product passed comes from the same cache lookup that just failed, so it
                    // is normally null.
                    handleBillingError(MRGSBillingError.MRGSBillingError(3,
                            "purchaseComplete failed, cause: Couldn't find product in cache."), getProductInfo(purchase.skus[0]))
                }
            }
        }
    }
}
