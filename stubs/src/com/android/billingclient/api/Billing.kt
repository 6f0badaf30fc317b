/*
 * Stand-in for the Google Play Billing Library 1.x (com.android.billingclient.api), which is not
 * served here and whose store can't be reached. It answers unpaid: the store holds no purchases,
 * and a purchase flow ends cancelled. Only a test's own call (BillingClient.purchaseForTest) gives
 * it a purchase, reported as a completed purchase flow would be.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class Purchase(val sku: String) {
    class PurchasesResult(val responseCode: Int, val purchasesList: List<Purchase>?)
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(responseCode: Int)
    fun onBillingServiceDisconnected()
}

class SkuDetailsParams private constructor() {
    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }

    class Builder {
        fun setSkusList(skusList: List<String>) = this
        fun setType(skuType: String) = this
        fun build() = SkuDetailsParams()
    }
}

class BillingFlowParams private constructor() {
    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }

    class Builder {
        fun setSku(sku: String) = this
        fun setType(skuType: String) = this
        fun build() = BillingFlowParams()
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    object BillingResponse {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    object SkuType {
        const val SUBS = "subs"
    }

    companion object {
        private val purchases = ArrayList<Purchase>()
        private var latestListener: PurchasesUpdatedListener? = null

        @JvmStatic
        fun newBuilder(context: Context) = Builder()

        /** Test hook: the store records the purchase and reports it to the newest client's listener. */
        @JvmStatic
        fun purchaseForTest(purchase: Purchase) {
            purchases += purchase
            latestListener?.onPurchasesUpdated(BillingResponse.OK, listOf(purchase))
        }
    }

    class Builder {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener!!).also { latestListener = listener }
    }

    private val main = Handler(Looper.getMainLooper())

    fun startConnection(stateListener: BillingClientStateListener) {
        main.post { stateListener.onBillingSetupFinished(BillingResponse.OK) }
    }

    fun queryPurchases(skuType: String) = Purchase.PurchasesResult(BillingResponse.OK, ArrayList(purchases))

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {
        main.post { listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null) }
        return BillingResponse.OK
    }
}
