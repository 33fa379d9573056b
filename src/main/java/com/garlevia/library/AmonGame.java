/*
 * Bridges a Cocos2d-x game's script layer to Google Mobile Ads, Google Play Billing and the
 * analytics SDK through one lazily created singleton. Init(Context) must run first: it stores the
 * context, which must be an Activity, and restores persisted flags. InitGame then stores product
 * ids, ad unit ids and the billing key on the UI thread and starts ads and billing. Platform work
 * runs on the UI thread via runOnUiThread, and results are sent back as JavaScript strings built
 * with String.format and evaluated on the GL thread. Ad state lives in shared fields that
 * callbacks clear and reload.
 */
package com.garlevia.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.garlevia.library.billing.BillingConnector;
import com.garlevia.library.billing.BillingEventListener;
import com.garlevia.library.billing.enums.ErrorType;
import com.garlevia.library.billing.enums.ProductType;
import com.garlevia.library.billing.enums.SkuProductType;
import com.garlevia.library.billing.models.BillingResponse;
import com.garlevia.library.billing.models.PurchaseInfo;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.ProductDetails;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class AmonGame {
    private static final String TAG = "AmonGame";
    /**
     * SharedPreferences file name and the two boolean keys; Init reads them and the purchase and
     * rate callbacks write them, so the flags survive restarts.
     */
    private final String preferenceFileKey = "preference_file_key";
    private final String rateUsKey = "rate_us_key";
    private final String payUserKey = "pay_user_key";

    private static AmonGame mInstance = null;
    private Context mContext = null;
    private SharedPreferences mSharedPreferences;

    /**
     * Only gates Debug; ERROR logs whatever this is set to.
     */
    public static boolean isDebug = true;
    /**
     * When true, ad show, close and no-fill paths also send analytics events with position,
     * adapter and show-time details.
     */
    public static boolean autoUMEvent = true;
    public static boolean isShowAllHouseAds = false;
    public static boolean showBannerAd = false;

    /**
     * Set before a rewarded request starts and cleared in both load callbacks, so at most one
     * rewarded load is in flight.
     */
    boolean isLoadingRewardAd;


    private BillingConnector mBillingConnector;

    /**
     * Product id lists; their combined size is the price count that onProductsFetched waits for
     * before reporting to the game.
     */
    List<String> mConsumableIds = new ArrayList<>();
    List<String> mNonConsumableIds = new ArrayList<>();
    List<String> mSubscriptionIds = new ArrayList<>();


    private String mAndroidId = "";
    private int mVersionCode = 0;

    /**
     * Reset to false when a rewarded ad is shown and set true by the earn-reward listener; the
     * dismiss callback reads it to report 1 or 0.
     */
    private boolean getReward = false;
    /**
     * Set at the start of InitGame and checked by every ad load path, so ads are never requested
     * before InitGame has been called.
     */
    private boolean isInitGame = false;

    /**
     * A non-null value means an ad is loaded and ready; callbacks null it on dismiss or failed
     * show, which lets the next load through.
     */
    private InterstitialAd mInterstitialAd;
    private RewardedAd mRewardedAd;

    /**
     * Set by the acknowledge and consume callbacks and persisted; it is never reset to false
     * anywhere in this class.
     */
    private boolean isPayUser = false;
    private boolean isRateUs = false;

    /**
     * Show time is stamped in onAdShowedFullScreenContent and position in the show methods, then
     * both are copied into the close event, so they describe the most recent show.
     */
    private String showInterstitialAdTime = "";
    private String showRewardedAdTime = "";
    private String interstitialAdPosition = "";
    private String rewardedAdPosition = "";

    /**
     * Maps product id to its formatted store price; entries are only added, and the first price
     * seen for an id is kept.
     */
    Map<String, String> mOnlinePrices = new HashMap<String, String>();

    /**
     * Static so they outlive any instance; InitGame writes them and the load methods read them
     * when each request is built.
     */
    private static String AdMobInterstitialId = "";
    private static String AdMobRewardedId = "";

    /**
     * Must be assigned before InitBillingClient runs, because that is the only place it is passed
     * to the connector.
     */
    private static String BASE_64_ENCODED_PUBLIC_KEY;

    /**
     * Logs at error level under an "AmonGame_" prefix, so debug lines show up under error filters;
     * nothing is written when isDebug is false.
     */
    public static void Debug(String tag, String log) {
        if (isDebug) {
            Log.e("AmonGame_" + tag, log);
        }
    }

    /**
     * Same tag prefix as Debug but with no isDebug check.
     */
    public static void ERROR(String tag, String log) {
        Log.e("AmonGame_" + tag, log);
    }

    /**
     * Takes comma-joined strings and splits them before delegating; the interstitial and rewarded
     * unit ids and the key are passed through unchanged.
     */
    public static void InitGameCallByJs(String SKUS, String NON_CONSUMABLE_SKUS, String SUBS_SKUS, String adMobInterstitialId, String adMobRewardedId, String publicKey) {
        Debug(TAG, "InitGameCallByJs=====>" + "SKUS " + SKUS);
        Debug(TAG, "InitGameCallByJs=====>" + "SUBS_SKUS " + SUBS_SKUS);
        Debug(TAG, "InitGameCallByJs=====>" + "adMobInterstitialId " + adMobInterstitialId);
        Debug(TAG, "InitGameCallByJs=====>" + "adMobRewardedId " + adMobRewardedId);
        Debug(TAG, "InitGameCallByJs=====>" + "gpPublicKey " + publicKey);

        // String.split drops trailing empty parts: "a,b," gives ["a","b"], while "" gives [""], a
        // one-element array holding an empty id, which still counts toward the expected price
        // total.
        getInstance().InitGame(SKUS.split(","), NON_CONSUMABLE_SKUS.split(","), SUBS_SKUS.split(","), adMobInterstitialId, adMobRewardedId, publicKey);
    }

    public static boolean IsInterstitialLoadedCallByJs() {
        Debug(TAG, "IsInterstitialLoadedCallByJs=====>");
        return getInstance().IsInterstitialLoaded();
    }

    public static boolean IsRewardedVideoLoadedCallByJs() {
        Debug(TAG, "IsRewardedVideoLoadedCallByJs=====>");
        return getInstance().IsRewardedVideoLoaded();
    }

    public static void ShowInterstitialCallByJs(String adPosition) {
        Debug(TAG, "ShowInterstitialCallByJs=====>" + "adPosition " + adPosition);
        getInstance().ShowInterstitial(adPosition);
    }

    public static void ShowRewardedVideoCallByJs(String adPosition) {
        Debug(TAG, "ShowRewardedVideoCallByJs=====>" + "adPosition " + adPosition);
        getInstance().ShowRewardedVideo(adPosition);
    }

    public static void BuyItemCallByJs(String itemID) {
        Debug(TAG, "BuyItemCallByJs=====>");
        getInstance().BuyItem(itemID);
    }

    /**
     * Returns the cached flag restored by Init and set by purchase callbacks, without touching
     * SharedPreferences.
     */
    public static boolean IsPayUserCallByJs() {
        return getInstance().isPayUser;
    }

    public static boolean IsRateUsCallByJs() {
        return getInstance().isRateUs;
    }

    public static void RateUsCallByJs() {
        getInstance().RateUs();
    }

    /**
     * Two overloads: with a label the event is recorded with that label, without one it is
     * recorded by id alone.
     */
    public static void EventCallByJs(String eventID, String label) {
        Debug(TAG, "EvnetCallByJs=====>" + eventID);
        Debug(TAG, "EvnetCallByJs=====>" + label);
        getInstance().UMEvent(eventID, label);
    }

    public static void EventCallByJs(String eventID) {
        Debug(TAG, "EventCallByJs=====>" + eventID);
        getInstance().UMEvent(eventID);
    }

    /**
     * Builds a new formatter on every call, so it holds no shared mutable state between callers.
     */
    public static String GetCurrentTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        // A fixed +08:00 offset, so the stamp does not depend on the device's time zone; the ad
        // close events use it as their show time.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+08"));

        return sdf.format(new Date());
    }

    public static void LoadAllAdsCallByJs() {
        Debug(TAG, "LoadAllAds=====>");
        getInstance().LoadAllAds();
    }

    public static void StartLevelCallByJs(String level) {
        Debug(TAG, "StartLevelCallByJs=====>" + level);
        getInstance().UMStartLevel(level);
    }

    public static void FinishLevelCallByJs(String level) {
        Debug(TAG, "FinishLevelCallByJs=====>" + level);
        getInstance().UMFinishLevel(level);
    }

    public static void FailLevelCallByJs(String level) {
        Debug(TAG, "FailLevelCallByJs=====>" + level);
        getInstance().UMFailLevel(level);
    }

    /**
     * Creates the instance on first call and returns the same one afterwards; Init must still be
     * called on it before any method that uses the context.
     */
    public static AmonGame getInstance() {
        if (mInstance == null) {
            mInstance = new AmonGame();
        }

        return mInstance;
    }

    /**
     * Returns early before InitGame, otherwise starts the Mobile Ads SDK and requests ads.
     */
    private void InitAds() {
        if (!this.isInitGame) {
            Debug(TAG, "InitAds Please initGame");
            return;
        }

        // Initialize the Google Mobile Ads SDK
        MobileAds.initialize(mContext, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                for (String adapterClass : statusMap.keySet()) {
                    AdapterStatus status = statusMap.get(adapterClass);
                    Debug(TAG, String.format(
                            "Adapter name: %s, Description: %s, Latency: %d",
                            adapterClass, status.getDescription(), status.getLatency()));
                }
            }
        });

        // Loading is requested straight after initialize rather than from the completion callback,
        // and LoadAllAds itself posts to the UI thread.
        LoadAllAds();
    }

    /**
     * Casts the stored context to Activity, so Init must have received an Activity; the outcome
     * arrives later through the billing listener, not as a return value.
     */
    public void BuyItem(String itemID) {
        Debug(TAG, "BuyItem: " + itemID);

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBillingConnector.purchase((Activity) mContext, itemID);
            }
        });
    }


    /**
     * Called once from InitGame after the consumable ids and key are set; the listener below turns
     * every billing outcome into a script call.
     */
    private void InitBillingClient() {
        // Only the consumable id list is passed to the connector, with automatic acknowledge and
        // consume enabled, so success reaches the game through onPurchaseAcknowledged or
        // onPurchaseConsumed.
        mBillingConnector = new BillingConnector(mContext, BASE_64_ENCODED_PUBLIC_KEY)
                .setConsumableIds(mConsumableIds)
                .autoAcknowledge()
                .autoConsume()
                .connect();

        mBillingConnector.setBillingEventListener(new BillingEventListener() {
            @Override
            public void onProductsFetched(@NonNull List<ProductDetails> productDetailsList) {
                String prices = "";
                for (ProductDetails productDetails : productDetailsList) {
                    String productId = productDetails.getProductId();

                    // Products already in the map are skipped, so a later fetch of the same id
                    // does not replace its price.
                    if (!mOnlinePrices.containsKey(productId)) {
                        // A subscription uses the first pricing phase of its first offer; one-time
                        // products use their single offer price.
                        if (productDetails.getSubscriptionOfferDetails() != null) {
                            prices = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice(); // sub
                        } else if (null != productDetails.getOneTimePurchaseOfferDetails()) {
                            prices = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice(); // non sub
                        }

                        mOnlinePrices.put(productId, prices);
                        Debug(TAG, "Product fetched: " + productId + " price: " + prices);
                    }
                }

                // Get the SKUs detais
                int expectedSkuDetailsCount = mConsumableIds.size() + mNonConsumableIds.size() + mSubscriptionIds.size();
                Debug(TAG, "onlinePrices: Expected " + expectedSkuDetailsCount + ", Found " + mOnlinePrices.size() + " ProductDetails.");

                // Fires only on the fetch where the map size exactly equals the id total: with 3
                // consumable ids and none of the other kinds, the call is sent once the third
                // distinct price arrives.
                if (mOnlinePrices.size() == expectedSkuDetailsCount) {
                    // prepare IAPs on game
                    Cocos2dxHelper.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Debug(TAG, "prudectids: " + mOnlinePrices.keySet().toArray(new String[expectedSkuDetailsCount]));
                            // Sends two comma-joined lists, ids first and prices second, both read
                            // from the same map.
                            String eval = String.format("window.MLYSDK.onSkuDetailsResponse('%s', '%s');",
                                    String.join(",", mOnlinePrices.keySet()), String.join(",", mOnlinePrices.values()));
                            Cocos2dxJavascriptJavaBridge.evalString(eval);
                        }
                    });
                }
            }

            @Override
            public void onProductsPurchased(@NonNull List<PurchaseInfo> purchases) {
                // Only logs; the game is told of success later by the acknowledge or consume
                // callbacks.
                for (PurchaseInfo purchase : purchases) {
                    Debug(TAG, "Product purchased: " + purchase.getProduct());
                }
            }

            /**
             * Called after a purchase has been acknowledged
             */
            @Override
            public void onPurchaseAcknowledged(@NonNull PurchaseInfo purchase) {
                // Runs for acknowledged purchases; the flag update and script calls are queued on
                // the GL thread.
                final String acknowledgedProduct = purchase.getProduct();

                Debug(TAG, "Purchase Acknowledged: " + acknowledgedProduct);

                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        isPayUser = true;
                        // apply writes asynchronously; the in-memory flag is what
                        // IsPayUserCallByJs reads.
                        mSharedPreferences.edit().putBoolean(payUserKey, isPayUser).apply();

                        // Subscriptions get an extra state update before the generic success call.
                        if (purchase.getSkuProductType() == SkuProductType.SUBSCRIPTION) {
                            // Auto-renew is sent as 1 or 0 and purchase time is divided by 1000 to
                            // turn milliseconds into seconds, for example 5,000 ms becomes 5.
                            String eval = String.format("window.MLYSDK.onSubsItemStateUpdate('%s', '%d', '%s');",
                                    acknowledgedProduct, purchase.isAutoRenewing() ? 1 : 0, purchase.getPurchaseTime()/1000);
                            Cocos2dxJavascriptJavaBridge.evalString(eval);
                        }

                        // Success is reported with code 1 and the product id as the second
                        // argument.
                        String eval = String.format("window.MLYSDK.onBuyItemResponse('%d', '%s');",
                                1, acknowledgedProduct);
                        Cocos2dxJavascriptJavaBridge.evalString(eval);
                    }
                });
            }

            /**
             * Called after consume products when consume products are successful
             */
            @Override
            public void onPurchaseConsumed(@NonNull PurchaseInfo purchase) {
                // Runs after a consumable is consumed; unlike the acknowledge path, the pay-user
                // flag is set on the callback thread before posting to GL.
                final String consumedProduct = purchase.getProduct();

                Debug(TAG, "Purchase Consumed: " + consumedProduct);

                isPayUser = true;
                mSharedPreferences.edit().putBoolean(payUserKey, isPayUser).apply();

                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        String eval = String.format("window.MLYSDK.onBuyItemResponse('%d', '%s');",
                                1, consumedProduct);
                        Cocos2dxJavascriptJavaBridge.evalString(eval);
                    }
                });
            }

            /**
             * Response with the purchases information
             *
             * @param productType The SKU type
             * @param purchases   The list of purchases
             */
            @Override
            public void onPurchasedProductsFetched(@NonNull ProductType productType, @NonNull List<PurchaseInfo> purchases) {
                // Reports purchases that already exist, such as on reconnect, as successes to the
                // game; this path does not set the pay-user flag.
                Debug(TAG, "Purchased product fetched: " + productType + " purchases: " + purchases.size());

                // check all purchases.
                for (PurchaseInfo purchasedInfo : purchases) {
                    final String product = purchasedInfo.getProduct();
                    boolean isAcknowledged = purchasedInfo.isAcknowledged();
                    Purchase purchase = purchasedInfo.getPurchase();

                    Debug(TAG, "Purchased product fetched: " + product + " isAcknowledged: " + isAcknowledged);

                    // Unacknowledged purchases send nothing here.
                    if (isAcknowledged) {
                        Cocos2dxHelper.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                // Uses the productType argument rather than the per-purchase type
                                // used in onPurchaseAcknowledged.
                                if (productType == ProductType.SUBS) {
                                    String eval = String.format("window.MLYSDK.onSubsItemStateUpdate('%s', '%d', '%s');",
                                            product, purchase.isAutoRenewing() ? 1 : 0, purchase.getPurchaseTime() / 1000);
                                    Cocos2dxJavascriptJavaBridge.evalString(eval);
                                }

                                String eval = String.format("window.MLYSDK.onBuyItemResponse('%d', '%s');",
                                        1, product);
                                Cocos2dxJavascriptJavaBridge.evalString(eval);
                            }
                        });
                    }
                }
            }

            @Override
            public void onBillingError(@NonNull BillingConnector billingConnector, @NonNull BillingResponse response) {

                // Every mapped error is reported as code 0 with a readable message through the
                // same callback used for success.
                Debug(TAG, "onBillingError: " + response.getErrorType());

                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        // Starts empty so that an error type with no case below sends no script
                        // call.
                        String eval = "";
                        ErrorType errorType = response.getErrorType();
                        switch (errorType) {
                            case BILLING_UNAVAILABLE:
                                eval = String.format("window.MLYSDK.onBuyItemResponse('%d', '%s');",
                                        0, "billing unavailable");
                                break;
                            case SERVICE_UNAVAILABLE:
                                eval = String.format("window.MLYSDK.onBuyItemResponse('%d', '%s');",
                                        0, "service unavailable");
                                break;
                            case ERROR:
                                eval = String.format("window.MLYSDK.onBuyItemResponse('%d', '%s');",
                                        0, "error");
                                break;
                            case USER_CANCELED:
                                eval = String.format("window.MLYSDK.onBuyItemResponse('%d', '%s');",
                                        0, "user canceled");
                                break;
                            case ITEM_UNAVAILABLE:
                                eval = String.format("window.MLYSDK.onBuyItemResponse('%d', '%s');",
                                        0, "requested product is not available for purchase");
                                break;
                            case PRODUCT_NOT_EXIST:
                                eval = String.format("window.MLYSDK.onBuyItemResponse('%d', '%s');",
                                        0, "the product was not found");
                                break;
                            case DEVELOPER_ERROR:
                                eval = String.format("window.MLYSDK.onBuyItemResponse('%d', '%s');",
                                        0, "developer error");
                                break;
                            case ITEM_ALREADY_OWNED:
                                eval = String.format("window.MLYSDK.onBuyItemResponse('%d', '%s');",
                                        0, "The user already owns this item");
                                break;
                            case ITEM_NOT_OWNED:
                                eval = String.format("window.MLYSDK.onBuyItemResponse('%d', '%s');",
                                        0, "item not owned");
                                break;
                            case INVALID_SIGNATURE:
                                eval = String.format("window.MLYSDK.onBuyItemResponse('%d', '%s');",
                                        0, "Invalid signature");
                                break;
                            case CLIENT_NOT_READY:
                                eval = String.format("window.MLYSDK.onBuyItemResponse('%d', '%s');",
                                        0, "service unavailable on device");
                                break;
                            case PURCHASED_ERROR:
                                eval = String.format("window.MLYSDK.onBuyItemResponse('%d', '%s');",
                                        0, "purchase error");
                                break;
                            case PURCHASE_LIST_NULL:
                                eval = String.format("window.MLYSDK.onBuyItemResponse('%d', '%s');",
                                        0, "null purchase list");
                                break;
                        }

                        // Guards the case where the switch matched nothing.
                        if (eval.isEmpty()) return;
                        Cocos2dxJavascriptJavaBridge.evalString(eval);
                    }
                });

                if(isDebug) {
                    Debug(TAG, "Error type: " + response.getErrorType() + " Response code: " + response.getResponseCode() + " Message: " + response.getDebugMessage());
                }
            }
        });
    }

    /**
     * Must run before any other instance method, since all of them use mContext and some use
     * mSharedPreferences.
     */
    public void Init(Context context) {
        Debug(TAG, "Init=====>" + "context " + context);
        this.mContext = context;

        // Starts the analytics SDK with the phone device type and automatic page collection.
        UMConfigure.init(this.mContext, UMConfigure.DEVICE_TYPE_PHONE, null);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);

        // Restores the two persisted flags; both default to false on a first run.
        mSharedPreferences = this.mContext.getSharedPreferences(preferenceFileKey, Context.MODE_PRIVATE);
        isRateUs = mSharedPreferences.getBoolean(rateUsKey, false);
        isPayUser = mSharedPreferences.getBoolean(payUserKey, false);

        mAndroidId = Settings.System.getString(this.mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        // If the package lookup fails, the exception is only logged and mVersionCode stays 0.
        try {
            mVersionCode = this.mContext.getPackageManager().
                    getPackageInfo(this.mContext.getPackageName(), 0).versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            Debug(TAG, e.toString());
        }

        Debug(TAG, "mVersionCode===> " + mVersionCode);
    }


    /**
     * Marks the game initialised at once on the calling thread, then does the rest on the UI
     * thread.
     */
    public void InitGame(String[] SKUS, String[] NON_CONSUMABLE_SKUS, String[] SUBS_SKUS, String adMobInterstitialId, String adMobRewardedId, String publicKey) {
        isInitGame = true;
        Log.d(TAG, "InitGame=====>" + "adMobRewardedId " + adMobRewardedId);

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Debug(TAG, "SKUS:" + SKUS.length);
                Debug(TAG, "NON_CONSUMABLE_SKUS:" + NON_CONSUMABLE_SKUS.length);
                Debug(TAG, "SUBS_SKUS:" + SUBS_SKUS.length);
                // Arrays.asList gives a fixed-size list backed by the array, replacing the empty
                // ArrayList.
                mConsumableIds = Arrays.asList(SKUS);
                Debug(TAG, "mConsumableIds:" + mConsumableIds.size());
                Debug(TAG, "mNonConsumableIds:" + mNonConsumableIds.size());
                Debug(TAG, "mSubscriptionIds:" + mSubscriptionIds.size());

                // Key and ad ids are stored before InitAds and InitBillingClient because both read
                // these static fields.
                BASE_64_ENCODED_PUBLIC_KEY = publicKey;

                AmonGame.AdMobInterstitialId = adMobInterstitialId;
                AmonGame.AdMobRewardedId = adMobRewardedId;

                InitAds();
                InitBillingClient();
            }
        });
    }

    /**
     * True only while a loaded ad is cached; it turns false again on dismiss, failed show or
     * failed load.
     */
    public boolean IsInterstitialLoaded() {
        return mInterstitialAd != null;
    }

    public boolean IsRewardedVideoLoaded() {
        return mRewardedAd != null;
    }

    /**
     * Requests the interstitial and the rewarded ad. Each load returns early while its ad is
     * cached.
     */
    public void LoadAllAds() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoadInterstitialAd();
                LoadRewardedAd();
            }
        });
    }

    /**
     * Requires InitGame and returns early if an ad is already cached; unlike the rewarded path
     * there is no loading flag, so only a cached ad stops a new request.
     */
    public void LoadInterstitialAd() {
        Debug(TAG, "LoadInterstitialAd: " + AdMobInterstitialId);

        if (!isInitGame) {
            Debug(TAG, "Please initGame");
            return;
        }

        if (this.mInterstitialAd != null) {
            Debug(TAG, "the interstitial ad was ready yet");
            return;
        }

        AdRequest adRequest = new AdRequest.Builder().build();

        // Load callbacks come back asynchronously; the cached field is set only in onAdLoaded.
        InterstitialAd.load(this.mContext, AdMobInterstitialId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                // The adapter class name is captured once and reused in the close callback and
                // analytics events.
                final String mediationAdapter = interstitialAd.getResponseInfo().getMediationAdapterClassName();
                Debug(TAG, "InterstitialAd AdLoaded: " + mediationAdapter);
                mInterstitialAd = interstitialAd;

                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Cleared first so the reload at the end of this callback is not blocked
                        // by the cached-ad check.
                        mInterstitialAd = null;
                        Debug(TAG, "The InterstitialAd was dismissed.");

                        // The game gets a close callback only on dismiss; a failed show sends
                        // none.
                        Cocos2dxHelper.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                String eval = String.format("window.MLYSDK.onInterstitialAdClosed('%s');", mediationAdapter);
                                Cocos2dxJavascriptJavaBridge.evalString(eval);
                            }
                        });

                        if (autoUMEvent) {
                            Map<String, String> map = new HashMap<>();

                            // showTime comes from the show callback, so it is empty if analytics
                            // was off when the ad was shown.
                            map.put("showTime", showInterstitialAdTime);
                            map.put("adPosition", interstitialAdPosition);
                            map.put("mediationAdapter", mediationAdapter);

                            UMEvent("MLU_InterstitialAdClosed", map);
                        }

                        // Preload the next interstitial ad.
                        LoadInterstitialAd();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Clears the ad without notifying the game or reloading; the next
                        // ShowInterstitial call finds it null and requests a new one.
                        mInterstitialAd = null;
                        Debug(TAG, "The InterstitialAd failed to show.");
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        Debug(TAG, "The InterstitialAd was shown.");

                        if (autoUMEvent) {
                            // Records the show moment so the close event can report when the ad
                            // was shown.
                            showInterstitialAdTime = GetCurrentTime();

                            Map<String, String> map = new HashMap<>();

                            map.put("adPosition", interstitialAdPosition);
                            map.put("mediationAdapter", mediationAdapter);

                            UMEvent("MLU_InterstitialAdShowed", map);
                        }
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                // Handle the error.
                Debug(TAG, loadAdError.getMessage());
                // Leaves nothing cached, so the next load or show request tries again.
                mInterstitialAd = null;
            }
        });
    }


    /**
     * Passes three guards in order: InitGame called, no cached ad, no load in flight; only then is
     * a request made.
     */
    private void LoadRewardedAd() {
        Debug(TAG, "LoadRewardedAd:" + AdMobRewardedId);

        if (!isInitGame) {
            Debug(TAG, "Please initGame");
            return;
        }

        if (this.mRewardedAd != null) {
            Debug(TAG, "the reward ad was ready yet");
            return;
        }

        if(isLoadingRewardAd) {
            Debug(TAG, "the reward ad is loading");
            return;
        }

        // Set before RewardedAd.load so a second call made before either callback runs is
        // rejected.
        isLoadingRewardAd = true;

        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(this.mContext, AdMobRewardedId, adRequest, new RewardedAdLoadCallback() {

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                // Handle the error.
                Debug(TAG, loadAdError.getMessage());
                mRewardedAd = null;
                // Cleared on failure so a later call can retry.
                isLoadingRewardAd = false;
            }

            @Override
            public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                mRewardedAd = rewardedAd;

                final String mediationAdapter = rewardedAd.getResponseInfo().getMediationAdapterClassName();
                Debug(TAG, "RewardedAd AdLoaded: " + mediationAdapter);
                // Cleared after the ad is cached, so a following load call stops at the cached-ad
                // check instead.
                isLoadingRewardAd = false;

                mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Cleared before the reload below so that load is not rejected as already
                        // cached.
                        mRewardedAd = null;

                        Debug(TAG, "RewardedAd onAdDismissedFullScreenContent");

                        Cocos2dxHelper.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                // Reports 1 when the earn listener fired before dismissal and 0
                                // when the ad was closed early.
                                String eval = String.format("window.MLYSDK.onRewardedAdClosed('%d', '%s');", getReward ? 1 : 0, mediationAdapter);
                                Cocos2dxJavascriptJavaBridge.evalString(eval);
                            }
                        });

                        if (autoUMEvent) {
                            Map<String, String> map = new HashMap<>();

                            // The reward flag is sent as the text "true" or "false".
                            map.put("getReward", "" + getReward);
                            map.put("showTime", showRewardedAdTime);
                            map.put("adPosition", rewardedAdPosition);
                            map.put("mediationAdapter", mediationAdapter);

                            UMEvent("MLU_RewardedAdClosed", map);
                        }

                        // Requests the next rewarded ad straight after dismissal.
                        LoadRewardedAd();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        Debug(TAG, "RewardedAd onAdFailedToShowFullScreenContent");
                        // A failed show clears the ad and closes it for the game with reward 0, but
                        // does not reload it. The next show or LoadAllAds call requests a new one.
                        mRewardedAd = null;

                        Cocos2dxHelper.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                String eval = String.format("window.MLYSDK.onRewardedAdClosed('%d', '%s');", 0, mediationAdapter);
                                Cocos2dxJavascriptJavaBridge.evalString(eval);
                            }
                        });
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        Debug(TAG, "RewardedAd onAdShowedFullScreenContent");

                        if (autoUMEvent) {
                            // The stamp is taken only when analytics is on, and the close event
                            // reads it.
                            showRewardedAdTime = GetCurrentTime();

                            Map<String, String> map = new HashMap<>();

                            map.put("adPosition", rewardedAdPosition);
                            map.put("mediationAdapter", mediationAdapter);

                            UMEvent("MLU_ShowRewardedAdShowed", map);
                        }
                    }
                });
            }

        });
    }

    /**
     * Releases billing only if InitBillingClient has created the connector.
     */
    public void OnDestroy() {
        if(null != mBillingConnector) {
            mBillingConnector.release();
        }
    }

    /**
     * Opens the store listing for this package on the UI thread.
     */
    public void RateUs() {
        Debug(TAG, "RateUs");

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The market URI names this app's own package.
                    Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(goToMarket);

                    // Set only after startActivity returns without throwing, so a failed launch
                    // leaves the flag false.
                    isRateUs = true;
                    mSharedPreferences.edit().putBoolean(rateUsKey, isRateUs).apply();
                } catch (Exception e) {
                    // Any exception, including no app handling the URI, shows a toast instead of
                    // propagating.
                    Toast.makeText(mContext, "Market Not Found", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The position is kept only when an ad is shown, for the show and close analytics events.
     */
    public void ShowInterstitial(String adPosition) {
        Debug(TAG, "ShowInterstitial:" + adPosition);

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mInterstitialAd != null) {
                    interstitialAdPosition = adPosition;
                    mInterstitialAd.show((Activity) mContext);
                } else {
                    // With no ad cached the game receives no callback; a no-fill event is sent and
                    // all ads are reloaded.
                    if (autoUMEvent) {
                        Map<String, String> map = new HashMap<>();
                        map.put("adPosition", adPosition);
                        map.put("adType", "interstitial");

                        UMEvent("MLU_NoAdsFill", map);
                    }

                    // LoadAllAds also tries the rewarded ad, which is skipped if it is already
                    // cached or loading.
                    Debug(TAG, "The interstitial ad wasn't ready yet.");

                    // Preload the ads.
                    LoadAllAds();
                }
            }
        });
    }

    /**
     * Every call ends in either showing the cached ad or sending an immediate close with reward 0.
     */
    public void ShowRewardedVideo(String adPosition) {
        Debug(TAG, "ShowRewardedVideo: " + adPosition);

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without a cached ad, a reload is requested, the no-fill event is sent, and the
                // game is told the ad closed.
                if (mRewardedAd == null) {
                    Debug(TAG, "The rewarded ad wasn't ready yet.");

                    // Preload video.
                    LoadAllAds();

                    if (autoUMEvent) {
                        Map<String, String> map = new HashMap<>();
                        map.put("adPosition", adPosition);
                        map.put("adType", "rewardedVideo");

                        UMEvent("MLU_NoAdsFill", map);
                    }

                    Cocos2dxHelper.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            // Reward 0 is sent with the literal text "mediationAdapter" in place
                            // of an adapter name, because no ad was loaded.
                            String eval = String.format("window.MLYSDK.onRewardedAdClosed('%d', '%s');", 0, "mediationAdapter");
                            Cocos2dxJavascriptJavaBridge.evalString(eval);
                        }
                    });

                    return;
                }

                // Resetting here means a reward from an earlier ad cannot carry over into this
                // one.
                getReward = false;
                rewardedAdPosition = adPosition;

                // The earn listener only sets the flag; the game hears about it from the dismiss
                // callback.
                mRewardedAd.show((Activity) mContext, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                        Debug(TAG, "The user earned the reward.");

                        // Handle the reward.
                        getReward = true;
                    }
                });
            }
        });
    }

    /**
     * Each overload logs right away and posts the SDK call to the UI thread, so events are
     * recorded after the call returns.
     */
    public void UMEvent(String eventId) {
        Debug(TAG, "UMEvent 1: " + eventId);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MobclickAgent.onEvent(mContext, eventId);
            }
        });
    }

    public void UMEvent(String eventId, String label) {
        Debug(TAG, "UMEvent 2: " + eventId);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MobclickAgent.onEvent(mContext, eventId, label);
            }
        });

    }

    /**
     * The map is read when the posted runnable runs, so callers should not change it afterwards.
     */
    public void UMEvent(String eventId, Map<String, String> map) {
        Debug(TAG, "UMEvent 3: " + eventId);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MobclickAgent.onEvent(mContext, eventId, map);
            }
        });

    }

    /**
     * The three level helpers record fixed event ids with the level string as the label.
     */
    public void UMStartLevel(String level) {
        Debug(TAG, "UMStartLevel: " + level);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MobclickAgent.onEvent(mContext, "MLU_StartLevel", level);
            }
        });
    }

    public void UMFinishLevel(String level) {
        Debug(TAG, "UMFinishLevel: " + level);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MobclickAgent.onEvent(mContext, "MLU_FinishLevel", level);
            }
        });
    }

    /**
     * Records the failure event with the level as its label.
     */
    public void UMFailLevel(String level) {
        Debug(TAG, "level: " + level);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MobclickAgent.onEvent(mContext, "MLU_FailLevel", level);
            }
        });
    }
}
