/*
 * Tracks whether the user holds the subscription whose sku comes from a string resource, using the
 * Play Billing client. setup must run first: it stores the context, builds the client with a
 * purchase-update listener and starts an asynchronous connection that then queries owned
 * subscriptions. The update listener and the connection callback both write the shared
 * subscriptionActive flag, which isPremiumUser reads. openSubscriptionPurchaseFlow uses the
 * lateinit client and context, so calling it before setup throws.
 */
package com.pelveno.suite.app.word2pdfconverter.backend.subscription

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.pelveno.suite.app.word2pdfconverter.R

class SubscriptionService {
    private lateinit var billingClient: BillingClient
    private lateinit var context: Context
    /**
     * Starts false and changes only inside billing callbacks, so it reads false until the
     * asynchronous query or a purchase update has found the sku.
     */
    private var subscriptionActive = false

    /**
     * Validate if user is subscribed.
     */
    fun setup(context: Context) {
        this.context = context

        // Matched against each purchase's sku ignoring case, so "Premium" and "premium" count as
        // the same subscription.
        val subscriptionSku = context.getString(R.string.subscription_sku)

        val purchasesUpdatedListener =
            PurchasesUpdatedListener { responseCode, purchases ->
                when (responseCode) {
                    BillingClient.BillingResponse.OK -> {
                        if (purchases != null) {
                            // Without a matching purchase the current state is kept
                            if (purchases.any { purchase ->
                                    subscriptionSku.equals(purchase.sku, ignoreCase = true)
                                }) {
                                subscriptionActive = true
                            }
                        } else {
                            subscriptionActive = false
                        }
                    }

                    else -> subscriptionActive = false
                }
            }

        billingClient =
            BillingClient.newBuilder(context)
                .setListener(purchasesUpdatedListener)
                .build()

        // The purchase query runs only once the connection reports OK; if setup fails, the flag
        // keeps its current value.
        billingClient.startConnection(object : BillingClientStateListener {
            // A dropped connection neither reconnects nor changes the flag.
            override fun onBillingServiceDisconnected() {
                /* nothing */
            }

            override fun onBillingSetupFinished(responseCode: Int) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    SkuDetailsParams.newBuilder()
                        .setSkusList(listOf(context.getString(R.string.subscription_sku)))
                        .setType(BillingClient.SkuType.SUBS)
                        .build()

                    // Its response code and list are checked the same way as in the update
                    // listener: OK with a matching sku sets true, a null list or another code sets
                    // false.
                    val purchases = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
                    val purchasesResult = purchases.responseCode
                    val purchasesList = purchases.purchasesList

                    when (purchasesResult) {
                        BillingClient.BillingResponse.OK -> {
                            if (purchasesList != null) {
                                // TODO check if subscription is active
                                if (purchasesList.any { purchase ->
                                        subscriptionSku.equals(purchase.sku, ignoreCase = true)
                                    }) {
                                    subscriptionActive = true
                                }
                            } else {
                                subscriptionActive = false
                            }
                        }

                        else -> subscriptionActive = false
                    }
                }
            }
        })
    }

    /**
     * Returns the cached flag without querying billing, so an early call before the connection
     * finishes gives false.
     */
    fun isPremiumUser(): Boolean {
        return subscriptionActive
    }

    /**
     * The outcome of the flow is delivered to purchasesUpdatedListener, which updates the flag;
     * this method itself returns nothing about it.
     */
    fun openSubscriptionPurchaseFlow(activity: Activity) {
        val flowParams = BillingFlowParams.newBuilder()
            .setSku(context.getString(R.string.subscription_sku))
            .setType(BillingClient.SkuType.SUBS)
            .build()
        billingClient.launchBillingFlow(activity, flowParams)
    }

}
