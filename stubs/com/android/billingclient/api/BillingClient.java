// Stand-in for the Google Play Billing client library (no Play Store here): the client connects at once and answers every
// call on the main thread, as the real client does. It serves each requested non-empty product id,
// of the type asked, priced by its place in the request ($1.99, $2.99, ...); an empty id is not
// found. It answers unpaid: the user owns nothing and a billing flow ends USER_CANCELED, unless a
// test's own call to givePurchase has put a purchase in the store, which is then owned and bought
// with the signature that the test gave. Acknowledge and consume answer OK.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** The store's purchases, each with its product type. */
    private static final Map<Purchase, String> store = new LinkedHashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /** For tests only: puts a purchase of the given product type in the store. */
    public static void givePurchase(String productType, Purchase purchase) {
        store.put(purchase, productType);
    }

    /** For tests only: empties the store. */
    public static void clearPurchases() {
        store.clear();
    }

    private static List<Purchase> owned(String productType, String productId) {
        List<Purchase> owned = new ArrayList<>();
        for (Map.Entry<Purchase, String> entry : store.entrySet()) {
            if (entry.getValue().equals(productType) && (productId == null || entry.getKey().getProducts().contains(productId))) {
                owned.add(entry.getKey());
            }
        }
        return owned;
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, "");
    }

    /**
     * The context is ignored.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        // Ready at once and setup never fails; the real client becomes ready only after a
        // successful setup.
        ready = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (int i = 0; i < params.productList.size(); i++) {
            QueryProductDetailsParams.Product product = params.productList.get(i);
            if (!product.productId.isEmpty()) {
                found.add(new ProductDetails(product.productId, product.productType, "$" + (i + 1) + ".99"));
            }
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK), found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases = owned(params.productType, null);
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Shows no purchase screen and ignores the activity; only the first product is looked at.
        ProductDetails product = params.productDetailsParamsList.get(0).productDetails;
        List<Purchase> bought = owned(product.productType, product.productId);
        int responseCode = bought.isEmpty() ? BillingResponseCode.USER_CANCELED : BillingResponseCode.OK;
        List<Purchase> purchases = bought.isEmpty() ? null : bought;
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(responseCode), purchases));
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK)));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        mainHandler.post(() -> listener.onConsumeResponse(result(BillingResponseCode.OK), params.purchaseToken));
    }
}
