package com.mivorio.dev711926.app761212;

import android.app.Activity;
import android.view.View;

/**
 * Manager class that orchestrates the ad networks
 */
public final class FallbackAdManager implements FallbackListener {
    /**
     * The NoopAdNetworkA instance
     */
    private static NoopAdNetworkA firstNetwork = null;
    /**
     * The NoopAdNetworkC instance
     */
    private static NoopAdNetworkC secondNetwork = null;
    /**
     * The NoopAdNetworkD instance
     */
    private static NoopAdNetworkD thirdNetwork = null;
    /**
     * The NoopAdNetworkB instance
     */
    private static NoopAdNetworkB fourthNetwork = null;
    /**
     * the maximum fallback index
     */
    private static final int maxFallbackIndex = Math.max(FallbackAdManager.skipIndexCheck ? 1 : 0, 9);
    /**
     * helper variable to store our current network position
     */
    private static int currentFallbackIndex = 0;
    /**
     * the interstitial ad handler
     */
    private static InterstitialAdHandler interstitialHandler;
    /**
     * the AdLifecycleListener listener
     */
    private static AdLifecycleListener primaryListener;
    /**
     * the cross promo handler
     */
    private static CrossPromoHandler crossPromoHandler;
    /**
     * the video ad handler
     */
    private static VideoAdHandler videoHandler;
    /**
     * the popup ad handler
     */
    private static PopupAdHandler popupHandler;
    /**
     * the native ad network
     */
    private static NativeAdNetwork nativeNetwork;
    /**
     * the banner ad handler
     */
    private static BannerAdHandler bannerHandler;
    /**
     * ad slot value
     */
    private static int adSlotC = -1;
    /**
     * ad slot value
     */
    private static int adSlotD = -1;
    /**
     * ad slot value
     */
    private static int adSlotE = -1;
    /**
     * ad slot value
     */
    private static int adSlotF = -1;
    /**
     * ad slot value
     */
    private static int adSlotG = -1;
    /**
     * ad slot value
     */
    private static int adSlotH = 0;
    /**
     * ad slot value
     */
    private static int adSlotI = -1;
    /**
     * ad slot value
     */
    private static int adSlotJ = -1;
    /**
     * ad slot value
     */
    private static int adSlotK = -1;
    /**
     * ad slot value
     */
    private static int adSlotL = -1;
    /**
     * ad slot value
     */
    private static int adSlotM = -1;
    /**
     * ad slot value
     */
    private static int adSlotN = -1;
    /**
     * ad slot value
     */
    private static int adSlotO = -1;
    /**
     * ad slot value
     */
    private static int adSlotP = -1;
    /**
     * ad slot value
     */
    private static int adSlotQ = -1;
    /**
     * ad slot value
     */
    private static int adSlotR = -1;
    /**
     * ad slot value
     */
    private static int adSlotS = -1;
    /**
     * ad slot value
     */
    private static int adSlotT = -1;
    /**
     * ad slot value
     */
    private static int adSlotU = -1;
    /**
     * ad slot value
     */
    private static int adSlotV = -1;
    /**
     * ad slot value
     */
    private static int adSlotW = -1;
    /**
     * ad slot value
     */
    private static int adSlotX = -1;
    /**
     * state flag, initially false
     */
    private static boolean isActive = false;
    /**
     * when set, index -1 selects the native ad network
     */
    private static final boolean skipIndexCheck = false;
    /**
     * debug logging flag
     */
    private static final boolean logEnabled = false;

    /**
     * Sessions management methods : LIFECYCLE
     *
     * @param activity the current activity
     */
    static void dispatchCreate(final Activity activity) {
        // Any handler or network may still be null, so each is checked before use. Create, resume
        // and pause call them in the same order; keep the three lists in step when adding one.
        if (primaryListener != null) {
            primaryListener.dispatchCreate(activity);
        }
        if (firstNetwork != null) {
            firstNetwork.dispatchCreate(activity);
        }
        if (bannerHandler != null) {
            bannerHandler.dispatchCreate(activity);
        }
        if (crossPromoHandler != null) {
            crossPromoHandler.dispatchCreate(activity);
        }
        if (popupHandler != null) {
            popupHandler.dispatchCreate(activity);
        }
        if (nativeNetwork != null) {
            nativeNetwork.dispatchCreate(activity);
        }
        if (thirdNetwork != null) {
            thirdNetwork.dispatchCreate(activity);
        }
        if (interstitialHandler != null) {
            interstitialHandler.dispatchCreate(activity);
        }
        if (secondNetwork != null) {
            secondNetwork.dispatchCreate(activity);
        }
        if (fourthNetwork != null) {
            fourthNetwork.dispatchCreate(activity);
        }
        if (videoHandler != null) {
            videoHandler.dispatchCreate(activity);
        }
    }

    /**
     * prepare resume
     */
    static void prepareResume() {
    }

    /**
     * dispatch resuming event
     *
     * @param activity the current activity
     */
    static void dispatchResume(final Activity activity) {
        // Same order as dispatchCreate; null entries are skipped.
        if (primaryListener != null) {
            primaryListener.dispatchResume(activity);
        }
        if (firstNetwork != null) {
            firstNetwork.dispatchResume(activity);
        }
        if (bannerHandler != null) {
            bannerHandler.dispatchResume(activity);
        }
        if (crossPromoHandler != null) {
            crossPromoHandler.dispatchResume(activity);
        }
        if (popupHandler != null) {
            popupHandler.dispatchResume(activity);
        }
        if (nativeNetwork != null) {
            nativeNetwork.dispatchResume(activity);
        }
        if (thirdNetwork != null) {
            thirdNetwork.dispatchResume(activity);
        }
        if (interstitialHandler != null) {
            interstitialHandler.dispatchResume(activity);
        }
        if (secondNetwork != null) {
            secondNetwork.dispatchResume(activity);
        }
        if (fourthNetwork != null) {
            fourthNetwork.dispatchResume(activity);
        }
        if (videoHandler != null) {
            videoHandler.dispatchResume(activity);
        }
    }

    /**
     * prepare suspend
     */
    static void prepareSuspend() {
    }

    /**
     * dispatch pausing event
     *
     * @param activity the current activity
     */
    static void dispatchPause(final Activity activity) {
        // Same order as dispatchCreate and dispatchResume; null entries are skipped.
        if (primaryListener != null) {
            primaryListener.dispatchPause(activity);
        }
        if (firstNetwork != null) {
            firstNetwork.dispatchPause(activity);
        }
        if (bannerHandler != null) {
            bannerHandler.dispatchPause(activity);
        }
        if (crossPromoHandler != null) {
            crossPromoHandler.dispatchPause(activity);
        }
        if (popupHandler != null) {
            popupHandler.dispatchPause(activity);
        }
        if (nativeNetwork != null) {
            nativeNetwork.dispatchPause(activity);
        }
        if (thirdNetwork != null) {
            thirdNetwork.dispatchPause(activity);
        }
        if (interstitialHandler != null) {
            interstitialHandler.dispatchPause(activity);
        }
        if (secondNetwork != null) {
            secondNetwork.dispatchPause(activity);
        }
        if (fourthNetwork != null) {
            fourthNetwork.dispatchPause(activity);
        }
        if (videoHandler != null) {
            videoHandler.dispatchPause(activity);
        }
    }

    /**
     * prepare destruction
     */
    static void prepareDestroy() {
    }

    /**
     * The index is static, so a reset through any instance affects every instance. After a reset,
     * the next getNextFallbackNetwork call scans from index 1.
     */
    @Override
    public void resetFallbackIndex() {
        // Setting the index back to 0 makes the next scan start at the first fallback slot again.
        currentFallbackIndex = 0;
    }

    /**
     * A null target returns at once and leaves the index unchanged. Otherwise the index always
     * advances by one, whether or not a network is found.
     */
    @Override
    public void getNextFallbackNetwork(final Activity activity, final View target) {
        if (target != null) {
            AdNetworkBase fallbackAd = null;
            // The pre-increment moves the stored index before scanning. maxFallbackIndex is
            // Math.max(0, 9) = 9 while skipIndexCheck is false. For example, index 0 scans 1 to 9,
            // and the stored index becomes 1. Once the index passes 9, the loop body never runs,
            // but each call still increments the index.
            for (int i = ++currentFallbackIndex; i <= maxFallbackIndex; ++i) {
                if (skipIndexCheck) {
                    if (i == -1) {
                        currentFallbackIndex = i;
                        if (nativeNetwork == null) {
                            // The native network is created lazily and then reused on later calls.
                            nativeNetwork = new NativeAdNetwork();
                        }
                        fallbackAd = nativeNetwork;
                        break;
                    }
                }
            }
            // The listener and the readyToManage flag are set before showIn, so the chosen network
            // already points back to this manager when it displays.
            if (fallbackAd != null) {
                fallbackAd.fallbackListener = this;
                fallbackAd.readyToManage = true;
            }
            if (fallbackAd != null) {
                // The network is shown only if target contains a view matching its container id.
                // If no view matches, nothing is shown, but the index has already advanced.
                View subView = ViewFinder.findView(target, fallbackAd.getContainerId());
                if (subView != null) {
                    fallbackAd.showIn(activity, subView);
                }
            }
        }
    }

    /**
     * static initializer
     */
    static {
        isActive = false;
    }
}
