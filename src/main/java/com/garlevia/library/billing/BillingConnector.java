/*
 * Wraps one Play BillingClient: connect() builds it and, once setup answers OK, requests the
 * details of the consumable ids and the owned in-app and subscription purchases, while purchase()
 * launches a flow for a product whose details have arrived. Owned purchases and flow results take
 * one path: verifyPurchases drops bad signatures, the listener is told, then consumeOrAcknowledge
 * acts if autoConsume or autoAcknowledge was set. Every failure, Play's or found here, goes
 * through onError to onBillingError. Set the listener before connect(), since every callback calls
 * it, and call connect() before purchase() or release(), which use the client it creates.
 */
package com.garlevia.library.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.garlevia.library.billing.enums.ErrorType;
import com.garlevia.library.billing.enums.ProductType;
import com.garlevia.library.billing.enums.SkuProductType;
import com.garlevia.library.billing.models.BillingResponse;
import com.garlevia.library.billing.models.PurchaseInfo;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Drives the Play Billing client: fetches the consumable products and the owned purchases on
 * connect, launches purchases, verifies each purchase's signature against the app's public key,
 * and consumes or acknowledges the verified purchases. Everything is reported to the
 * BillingEventListener.
 */
public class BillingConnector implements PurchasesUpdatedListener {
    private static final String TAG = "BillingConnector";
    /**
     * The response code of an error that the connector finds itself, not Play.
     */
    private static final int NO_PLAY_RESPONSE = 99;

    private final Context mContext;
    private final String mBase64PublicKey;
    /**
     * Ids whose details are fetched on connect and whose purchases verifyPurchases marks
     * CONSUMABLE; setConsumableIds keeps the caller's list itself, not a copy, so later changes to
     * that list show here.
     */
    private List<String> mConsumableIds = new ArrayList<>();
    /**
     * Both flags start off and are read each time purchases arrive, so turning one on after
     * connect() affects only purchases that arrive later.
     */
    private boolean shouldAutoAcknowledge = false;
    private boolean shouldAutoConsume = false;

    private BillingClient mBillingClient;
    private BillingEventListener mBillingEventListener;
    /**
     * Product id to details, filled only by the answer to fetchProductDetails; until that answer
     * arrives, purchase() reports every id as PRODUCT_NOT_EXIST.
     */
    private final Map<String, ProductDetails> mFetchedProductDetails = new HashMap<>();

    /**
     * The key string is kept as given and decoded only in isSignatureValid, so a malformed key
     * shows up as an INVALID_SIGNATURE error for every purchase, not here.
     */
    public BillingConnector(Context context, String base64PublicKey) {
        this.mContext = context;
        this.mBase64PublicKey = base64PublicKey;
    }

    /**
     * Call before connect() so the ids join the details query; returns this so the setup calls
     * chain.
     */
    public BillingConnector setConsumableIds(List<String> consumableIds) {
        this.mConsumableIds = consumableIds;
        return this;
    }

    public BillingConnector autoAcknowledge() {
        shouldAutoAcknowledge = true;
        return this;
    }

    public BillingConnector autoConsume() {
        shouldAutoConsume = true;
        return this;
    }

    /**
     * Returns void, so it can't sit in the chain, but it must still come before connect().
     */
    public void setBillingEventListener(BillingEventListener billingEventListener) {
        this.mBillingEventListener = billingEventListener;
    }

    public BillingConnector connect() {
        mBillingClient = BillingClient.newBuilder(mContext)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A failed setup is reported through succeeded and nothing is fetched, so the
                // details map stays empty.
                if (!succeeded(billingResult)) {
                    return;
                }

                // The three queries run at once and answer separately, so the listener may get the
                // details and the two purchase lists in any order.
                fetchProductDetails();
                fetchPurchases(ProductType.INAPP);
                fetchPurchases(ProductType.SUBS);
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only reported; nothing in this class reconnects, so later calls go to the
                // disconnected client.
                onError(ErrorType.SERVICE_DISCONNECTED, BillingResponseCode.SERVICE_DISCONNECTED, "Billing service disconnected");
            }
        });

        return this;
    }

    public void release() {
        // Ends the connection but keeps the fetched details, so a purchase() after this stops at
        // the isReady check rather than on a missing product.
        mBillingClient.endConnection();
    }

    public void purchase(Activity activity, String productId) {
        if (!mBillingClient.isReady()) {
            onError(ErrorType.CLIENT_NOT_READY, NO_PLAY_RESPONSE, "Billing client is not ready");
            return;
        }

        ProductDetails productDetails = mFetchedProductDetails.get(productId);
        if (productDetails == null) {
            onError(ErrorType.PRODUCT_NOT_EXIST, NO_PLAY_RESPONSE, "No product details fetched for " + productId);
            return;
        }

        BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .build();
        // A flow that fails to launch is reported here; its purchases come to onPurchasesUpdated.
        succeeded(mBillingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productDetailsParams))
                .build()));
    }

    /**
     * The purchases of a billing flow, which buys only fetched in-app products.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A canceled flow arrives here as USER_CANCELED and goes out as that error, with no
        // purchases reported.
        if (!succeeded(billingResult)) {
            return;
        }

        // An OK answer with a null list is reported as PURCHASE_LIST_NULL, carrying Play's OK code
        // and message.
        if (purchases == null) {
            onError(ErrorType.PURCHASE_LIST_NULL, billingResult);
        } else {
            // Verified as INAPP because purchase() launches only with details fetched as INAPP;
            // ids outside mConsumableIds therefore come out NON_CONSUMABLE, never SUBSCRIPTION.
            List<PurchaseInfo> verified = verifyPurchases(ProductType.INAPP, purchases);
            // The listener sees the purchases before any consume or acknowledge starts, and gets
            // an empty list when every purchase failed its signature.
            mBillingEventListener.onProductsPurchased(verified);
            consumeOrAcknowledge(verified);
        }
    }

    private void fetchProductDetails() {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String productId : mConsumableIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }

        mBillingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        if (!succeeded(billingResult)) {
                            return;
                        }

                        // Ids that Play does not return are never added, so purchase() reports
                        // them as PRODUCT_NOT_EXIST; an id returned twice keeps its last details.
                        for (ProductDetails productDetails : productDetailsList) {
                            mFetchedProductDetails.put(productDetails.getProductId(), productDetails);
                        }
                        mBillingEventListener.onProductsFetched(productDetailsList);
                    }
                });
    }

    private void fetchPurchases(ProductType productType) {
        String playProductType = productType == ProductType.SUBS ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;

        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(playProductType).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        if (!succeeded(billingResult)) {
                            return;
                        }

                        List<PurchaseInfo> verified = verifyPurchases(productType, purchases);
                        mBillingEventListener.onPurchasedProductsFetched(productType, verified);
                        consumeOrAcknowledge(verified);
                    }
                });
    }

    /**
     * Keeps the purchases whose signature holds, and reports each other one as INVALID_SIGNATURE.
     */
    private List<PurchaseInfo> verifyPurchases(ProductType productType, List<Purchase> purchases) {
        List<PurchaseInfo> verified = new ArrayList<>();

        for (Purchase purchase : purchases) {
            if (!isSignatureValid(purchase)) {
                onError(ErrorType.INVALID_SIGNATURE, NO_PLAY_RESPONSE, "Invalid signature for " + purchase.getProducts());
                continue;
            }

            // Only the first product id is classified, so a purchase of several products takes the
            // type of its first.
            String productId = purchase.getProducts().get(0);
            // With consumable ids [coin1]: in-app coin1 gives CONSUMABLE, in-app noads gives
            // NON_CONSUMABLE, and vip from the subscription query gives SUBSCRIPTION; a consumable
            // id found by the subscription query is still CONSUMABLE, since that test comes first.
            SkuProductType skuProductType = mConsumableIds.contains(productId) ? SkuProductType.CONSUMABLE
                    : productType == ProductType.SUBS ? SkuProductType.SUBSCRIPTION : SkuProductType.NON_CONSUMABLE;
            verified.add(new PurchaseInfo(skuProductType, purchase));
        }

        return verified;
    }

    /**
     * Consume takes precedence: a CONSUMABLE with autoConsume on is consumed even if already
     * acknowledged, while one with autoConsume off but autoAcknowledge on is acknowledged.
     * Anything else already acknowledged is skipped.
     */
    private void consumeOrAcknowledge(List<PurchaseInfo> purchases) {
        for (PurchaseInfo purchaseInfo : purchases) {
            if (shouldAutoConsume && purchaseInfo.getSkuProductType() == SkuProductType.CONSUMABLE) {
                consume(purchaseInfo);
            } else if (shouldAutoAcknowledge && !purchaseInfo.isAcknowledged()) {
                acknowledge(purchaseInfo);
            }
        }
    }

    private void consume(PurchaseInfo purchaseInfo) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseInfo.getPurchase().getPurchaseToken())
                .build();

        // The callback keeps the PurchaseInfo it was started for, so the listener gets the same
        // object that the earlier purchase report carried.
        mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                // Only OK counts; any other code goes out as PURCHASED_ERROR with Play's code and
                // message, not through fromResponseCode, as in acknowledge.
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    mBillingEventListener.onPurchaseConsumed(purchaseInfo);
                } else {
                    onError(ErrorType.PURCHASED_ERROR, billingResult);
                }
            }
        });
    }

    private void acknowledge(PurchaseInfo purchaseInfo) {
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseInfo.getPurchase().getPurchaseToken())
                .build();

        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    mBillingEventListener.onPurchaseAcknowledged(purchaseInfo);
                } else {
                    onError(ErrorType.PURCHASED_ERROR, billingResult);
                }
            }
        });
    }

    /**
     * True only when the purchase's original JSON carries a SHA1withRSA signature made with the
     * private half of the app's public key. A key or signature that does not decode fails.
     */
    private boolean isSignatureValid(Purchase purchase) {
        try {
            byte[] keyBytes = Base64.decode(mBase64PublicKey, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));

            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(publicKey);
            // The signature covers the exact bytes of the original JSON, so that string must be
            // used as Play returned it, encoded as UTF-8.
            signature.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            // The failure goes only to Logcat; the caller sees false and reports
            // INVALID_SIGNATURE, so a bad key and a forged purchase look the same to the listener.
            Log.e(TAG, "Signature check failed: " + e);
            return false;
        }
    }

    /**
     * Whether Play answered OK; any other answer is reported as the error of its response code.
     */
    private boolean succeeded(BillingResult billingResult) {
        // Used as both guard and reporter: for example USER_CANCELED (1) becomes
        // ErrorType.USER_CANCELED, is sent to onBillingError, and the caller stops on false.
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            return true;
        }

        onError(ErrorType.fromResponseCode(billingResult.getResponseCode()), billingResult);
        return false;
    }

    private void onError(ErrorType errorType, BillingResult billingResult) {
        onError(errorType, billingResult.getResponseCode(), billingResult.getDebugMessage());
    }

    private void onError(ErrorType errorType, int responseCode, String debugMessage) {
        // The connector passes itself so one listener can serve several connectors;
        // BillingResponse takes the message before the code.
        mBillingEventListener.onBillingError(this, new BillingResponse(errorType, debugMessage, responseCode));
    }
}
